/*
 * Reports a failure to create a credential under code 4407. One constructor puts the same prefix
 * before a cause's message, and the other puts it before a caller's message.
 */
package au.gov.selreto.akm.exceptions;

public class CredentialFactoryException extends KeyStoreException {

	private static final long serialVersionUID = 1L;

	/**
	 * The cause's message is read here, so the cause must not be null.
	 */
	public CredentialFactoryException(Throwable e) {
		super(4407, "An exception has occured during the creation of a credential: "+e.getMessage(), e);
	}
	
	public CredentialFactoryException(String message) {
		super(4407, "An exception has occured during the creation of a credential: "+message, null);
	}

}

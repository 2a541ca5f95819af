/*
 * Reports a missing keystore under code 4424. The one-argument constructor supplies a default
 * message, and the two-argument one lets callers supply their own text.
 */
package au.gov.selreto.akm.exceptions;

public class KeyStoreDoesNotExistException extends KeyStoreException {

	private static final long serialVersionUID = 1L;

	public KeyStoreDoesNotExistException(Throwable e) {
		this("The keystore was not found.", e);
	}

	public KeyStoreDoesNotExistException(String msgStr, Throwable e) {
		super(4424, msgStr, e); 
	}

}

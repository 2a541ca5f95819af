/*
 * Reports an invalid P7C under code 4410 and appends the cause's message, so the cause must be
 * non-null.
 */
package au.gov.selreto.akm.exceptions;

public class InvalidP7CException extends KeyStoreException {

	private static final long serialVersionUID = 1L;

	public InvalidP7CException(Throwable e) {
		super(4410, "The given P7c is not valid: "+e.getMessage(), e);
	}

}

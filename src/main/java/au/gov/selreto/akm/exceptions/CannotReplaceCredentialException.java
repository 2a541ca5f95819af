/*
 * Reports a failed credential replacement with code 4416 and a fixed message, and keeps the given
 * throwable as the cause.
 */
package au.gov.selreto.akm.exceptions;

public class CannotReplaceCredentialException extends KeyStoreException {

	private static int errorNumber = 4416;
	private static final long serialVersionUID = 1L;

	public CannotReplaceCredentialException(Throwable e) {
		super(errorNumber, "Cannot replace credential", e);
	}

}

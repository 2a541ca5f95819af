/*
 * Wraps a failed password change under code 4406 and keeps the given cause.
 */
package au.gov.selreto.akm.exceptions;

public class ChangePasswordException extends KeyStoreException {

	private static final long serialVersionUID = 1L;

	public ChangePasswordException(Throwable e) {
		super(4406,"attempt to change password failed: ", e);
	}

}

/*
 * Reports a credential type other than user or device, using code 4409 and keeping the given
 * cause.
 */
package au.gov.selreto.akm.exceptions;

public class InvalidCredentialTypeException extends KeyStoreException {

	private static final long serialVersionUID = 1L;

	public InvalidCredentialTypeException(Throwable e) {
		super(4409, "The credential type was not valid, must be either a User (\"U\") or a Device (\"D\") credential", e);
	}

}

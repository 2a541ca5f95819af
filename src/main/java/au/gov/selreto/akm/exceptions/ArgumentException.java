/*
 * Reports an invalid argument with error code 4430 and no cause, so getCause returns null.
 */
package au.gov.selreto.akm.exceptions;

/**
 * a Generic Exception for when any of the arguments passed to a function are invalid.
 *
 */
public class ArgumentException extends KeyStoreException {

	private static final long serialVersionUID = 1L;

	public ArgumentException(String message) {
		super(4430, message, null);
	}

}

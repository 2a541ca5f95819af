/*
 * Carries code 4431 with the caller's own message and cause, so each throw site states which
 * keystore state blocked the call.
 */
package au.gov.selreto.akm.exceptions;

/**
 * Exception to tell the user that a method is being called when the 
 * state of the keystore makes the method invalid.
 *
 */
public class InvalidStateException extends KeyStoreException {

	private static final long serialVersionUID = 1L;

	public InvalidStateException(String message, Throwable cause) {
		super(4431, message, cause);
	}
}

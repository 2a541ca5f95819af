/*
 * Reports a failed certificate renewal exchange under code 4413 with the caller's message and
 * an optional cause.
 */
package au.gov.selreto.akm.exceptions;

public class RenewalException extends KeyStoreException {

	private static final long serialVersionUID = 1L;

	public RenewalException(String message, Throwable cause) {
		super(4413, message, cause);
	}
}

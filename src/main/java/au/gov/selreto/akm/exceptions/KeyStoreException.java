/*
 * Abstract layer between ABRException and the keystore exceptions that adds no state of its own.
 */
package au.gov.selreto.akm.exceptions;

public abstract class KeyStoreException extends ABRException {


	private static final long serialVersionUID = 1L;	

	public KeyStoreException(int code, String message, Throwable e) {
		super(code, message, e);
	}

}

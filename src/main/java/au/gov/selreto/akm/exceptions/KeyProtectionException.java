/*
 * Wraps a failed key encryption or decryption under code 4411, with a fixed message and the given
 * cause.
 */
package au.gov.selreto.akm.exceptions;

public class KeyProtectionException extends KeyStoreException {

	private static final long serialVersionUID = 1L;
	

	public KeyProtectionException(Throwable e) {
		super(4411,"an exception occured during a key encryption/decryption operation: ", e);
	}

}

/*
 * Carries code 4421 with a fixed message and the given cause, so callers tell it apart by its type
 * or code.
 */
package au.gov.selreto.akm.exceptions;

public class RenewalNotCalledException extends KeyStoreException {

	private static final long serialVersionUID = 1L;
	
	public RenewalNotCalledException(Throwable e) {
		super(4421, "an exception occured during a key encryption/decryption operation: ", e);
	}
	

}

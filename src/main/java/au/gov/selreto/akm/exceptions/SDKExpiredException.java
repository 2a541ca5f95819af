/*
 * Reports use of a test-only build past its expiry under code 4498, keeping the given cause.
 */
package au.gov.selreto.akm.exceptions;

public class SDKExpiredException extends KeyStoreException {

	private static final long serialVersionUID = 1L;

	public SDKExpiredException(Throwable e) {
		super(4498, "This is a test only version of this API that has expired: ", e);
	}


}

/*
 * Wraps a failure to build the public certificate chain under code 4405 and appends the cause's
 * own message, so the cause must not be null.
 */
package au.gov.selreto.akm.exceptions;

public class CertificateChainException extends KeyStoreException {

	private static final long serialVersionUID = 1L;

	public CertificateChainException(Throwable e) {
		super(4405, "There was an exception while trying to generate the public certificate chain: "+e.getMessage(), e);
	}

}

/*
 * Reports a returned P7 that does not match the request data, always under code 4485.
 */
package au.gov.selreto.akm.exceptions;

/**
 * Exception that tells the callee that the P7 returned by ABR is not
 * from the CSR that the client request.
 *
 */
public class MismatchedP7Exception extends KeyStoreException {

	private static final long serialVersionUID = 1L;
	/**
	 * Prefix shared by both constructors. The Throwable form appends the cause's message, so that
	 * cause must be non-null, while the String form has no cause.
	 */
	private static final String m_message = "A certificate was received that does not match the request data: ";
	private static final int m_code = 4485;

	public MismatchedP7Exception(Throwable e) {
		super(m_code, m_message+e.getMessage(), e);
	}
	
	public MismatchedP7Exception(String message) {
		super(m_code, m_message+message, null);
	}

}

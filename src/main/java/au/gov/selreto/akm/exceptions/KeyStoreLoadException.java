/*
 * Reports a failed keystore load. Both the code and the default message come from
 * ExceptionMessages constants, and a caller-supplied message still keeps the same code.
 */
package au.gov.selreto.akm.exceptions;

import au.gov.selreto.akm.properties.ExceptionMessages;

public class KeyStoreLoadException extends KeyStoreException {

	private static final long serialVersionUID = 1L;
	private static final String m_message = ExceptionMessages.KEYSTORE_LOAD_EXCEPTION;
	private static final int m_code = ExceptionMessages.KEYSTORE_LOAD_EXCEPTION_CODE;

	public KeyStoreLoadException(Throwable e) {
		this(m_message, e);
	}

	public KeyStoreLoadException(String msgStr, Throwable e) {
		super(m_code, msgStr, e); 
	}
}

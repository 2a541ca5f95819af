/*
 * Reports a failed keystore write. The default message and code are read once from
 * ExceptionMessages constants into static fields.
 */
package au.gov.selreto.akm.exceptions;

import au.gov.selreto.akm.properties.ExceptionMessages;

/**
 *  a Generic Exception For When A Write To The Keystore Fails.
 *
 */
public class KeyStoreWriteException extends KeyStoreException {

	private static final long serialVersionUID = 1L;
	private static final String m_message = ExceptionMessages.KEYSTORE_WRITE_EXCEPTION;
	private static final int m_code = ExceptionMessages.KEYSTORE_WRITE_EXCEPTION_CODE;

	public KeyStoreWriteException(Throwable e) {
		this(m_message, e);
	}

	public KeyStoreWriteException(String msgStr, Throwable e) {
		super(m_code, msgStr, e); 
	}

	/**
	 * Protected so that subclasses can keep this type under a different code, while both public
	 * constructors always use the ExceptionMessages code.
	 */
	protected KeyStoreWriteException(int code, String msgStr, Throwable e) {
		super(code, msgStr, e); 
	}
}

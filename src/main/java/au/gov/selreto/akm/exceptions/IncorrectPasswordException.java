/*
 * Reports a wrong password. The default code and message come from ExceptionMessages constants, so
 * changing those constants changes what this throws.
 */
package au.gov.selreto.akm.exceptions;

import au.gov.selreto.akm.properties.ExceptionMessages;

public class IncorrectPasswordException extends KeyStoreException {

	private static final long serialVersionUID = 1L;
	private static final String m_message = ExceptionMessages.INCORRECT_PASSWORD_EXCEPTION;
	private static final int m_code = ExceptionMessages.INCORRECT_PASSWORD_EXCEPTION_CODE;

	public IncorrectPasswordException(Throwable e) {
		this(m_code, m_message, e);
	}
	
	/**
	 * Package-private, so only classes in this package, such as the source and target password
	 * subclasses, can supply their own code and message.
	 */
	IncorrectPasswordException(int code, String message, Throwable cause) {
		super(code, message, cause);
	}
	

	
}

/*
 * Reports a missing alias with a code and message template taken from ExceptionMessages.
 */
package au.gov.selreto.akm.exceptions;

import au.gov.selreto.akm.properties.ExceptionMessages;

/**
 * Exception Detailing That There Is No Credential Under The Given Alias.
 *
 */
public class NoSuchAliasException extends KeyStoreException {

	private static final long serialVersionUID = 1L;
	private static final String m_message = ExceptionMessages.NO_SUCH_ALIAS_EXCEPTION;
	private static final int m_code = ExceptionMessages.NO_SUCH_ALIAS_EXCEPTION_CODE;

	public NoSuchAliasException(Throwable e) {
		// The message is used as a String.format template. Here the argument is an empty string,
		// whereas the other constructor passes the alias.
		super(m_code, String.format(m_message,""), e);
	}

	public NoSuchAliasException(String alias, Throwable e) {
		super(m_code, String.format(m_message,alias), e);
	}

}

/*
 * Reports a password that failed the policy checks. The code and message both come from
 * ExceptionMessages, and the only constructor takes the underlying cause.
 */
package au.gov.selreto.akm.exceptions;

import au.gov.selreto.akm.properties.ExceptionMessages;

/**
 * an internal exception during a case where a password failed the password policy tests.
 *
 */
public class PasswordPolicyException extends KeyStoreException {
	
	private static final long serialVersionUID = 1L;
	private static final String m_message = ExceptionMessages.PASSWORD_POLICY_EXCEPTION;
	private static final int m_code = ExceptionMessages.PASSWORD_POLICY_EXCEPTION_CODE;


    public PasswordPolicyException(Throwable e) {
        super(m_code, m_message, e);
    }
}

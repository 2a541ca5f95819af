/*
 * Messages and error codes shared by the keystore exceptions.
 */
package au.gov.selreto.akm.properties;

/**
 * Message texts and numeric codes for keystore exceptions, each message paired with the code
 * constant after it; the private constructor keeps the class from being instantiated. Codes 4413
 * and 4499 are taken directly by RenewalException and ABRUnhandledException, not listed here.
 */
public final class ExceptionMessages {

	public static final String INCORRECT_PASSWORD_EXCEPTION = "The password entered was not correct";
	public static final int INCORRECT_PASSWORD_EXCEPTION_CODE = 4401;

	public static final String KEYSTORE_LOAD_EXCEPTION = "The keystore could not be loaded";
	public static final int KEYSTORE_LOAD_EXCEPTION_CODE = 4402;

	public static final String KEYSTORE_WRITE_EXCEPTION = "The keystore could not be written";
	public static final int KEYSTORE_WRITE_EXCEPTION_CODE = 4403;

	/**
	 * The %s is a format placeholder for the alias that was not found.
	 */
	public static final String NO_SUCH_ALIAS_EXCEPTION = "There is no credential under the alias '%s'";
	public static final int NO_SUCH_ALIAS_EXCEPTION_CODE = 4404;

	public static final String PASSWORD_POLICY_EXCEPTION = "The password does not meet the password policy";
	public static final int PASSWORD_POLICY_EXCEPTION_CODE = 4414;

	private ExceptionMessages() {
	}
}

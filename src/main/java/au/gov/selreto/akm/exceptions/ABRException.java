/*
 * Root of the SDK's checked exceptions. Its only constructor takes an integer error code, a
 * message and an optional cause, and keeps the code beside a message that embeds both.
 */
package au.gov.selreto.akm.exceptions;

/**
 * Defines the root class for the custom exceptions.
 *
 */
public abstract class ABRException extends Exception {

	private static final long serialVersionUID = 1L;
	private int m_errorCode = 0;

	public ABRException(int errorCode, String message, Throwable causeException) {
		// getMessage and getDescription both return this wrapped text. For example, code 4430 with
		// message "x" gives "[message=x, errorCode=4430]".
		super("[message=" + message+ ", errorCode=" + errorCode + "]", causeException);
		m_errorCode = errorCode;
	}

	public int getErrorCode() {
		return m_errorCode;
	}

	public String getDescription() {
		return getMessage();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ABRException ["); 
		sb.append("actualException=").append(this.getClass().getName()).append(",");
		sb.append("errorCode=").append(m_errorCode).append(",");
		// The cause's class name is added only when a cause was given, because several subclasses
		// pass null.
		if (getCause()!=null) sb.append("causeException=").append(getCause().getClass().getName()).append(",");
		sb.append("message=").append(getMessage());
		sb.append("]");
		return sb.toString();
	}
}

/*
 * Checked exception carrying the fixed error code 5001, with an optional cause. The constructors
 * store a message of the form [message=..., errorCode=5001]. getErrorCode and getDescription
 * return the code and that message, and toString wraps them with the class name and the cause's
 * class when there is one.
 */
package brileNex.exceptions;

public class NotAvailableException extends Exception {

    private static final long serialVersionUID = 1L;
    private static int m_errorCode = 5001;

    public NotAvailableException(String message, Throwable ex) {
        super("[" + "message=" + message + ", errorCode=" + m_errorCode
                + "]", ex);
    }

    public NotAvailableException(String message) {
        // The explicit null cause leaves getCause null and makes a later initCause call fail under
        // Throwable's rules.
        super("[" + "message=" + message + ", errorCode=" + m_errorCode
                + "]", null);

    }

    public int getErrorCode() {
        return (m_errorCode);
    }

    public String getDescription() {
        return (getMessage());
    }

    @Override
    public String toString() {
        // make meaningful string from class name and member variables
        StringBuilder sb = new StringBuilder();
        sb.append("Exception [").append("actualException=")
                .append(this.getClass().getName()).append(",")
                .append("errorCode=").append(m_errorCode).append(",");
        // The causeException entry is added only when a cause was given, so the one-argument
        // constructor never produces it.
        if (this.getCause() != null) {
            sb.append("causeException=")
                    .append(this.getCause().getClass().getName()).append(",");
        }
        sb.append("message=").append(getMessage()).append("]");
        return sb.toString();
    }

}

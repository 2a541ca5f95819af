/*
 * Checked exception that tags its message with the fixed error code 5000 and can wrap a cause.
 * Both constructors fold the caller's text and the code into the stored message. getErrorCode and
 * getDescription expose the code and that message, and toString builds a bracketed summary of the
 * class name, the code, the optional cause class and the stored message.
 */
package brileNex.exceptions;

public class FailedToCompleteRequestException extends Exception {

    private static final long serialVersionUID = 1L;
    /**
     * Static, so every instance shares it. The constructors read it when they build the message,
     * while getErrorCode and toString read it at call time.
     */
    private static int m_errorCode = 5000;

    public FailedToCompleteRequestException(String message, Throwable ex) {
        super("[" + "message=" + message + ", errorCode=" + m_errorCode
                + "]", ex);
    }

    public FailedToCompleteRequestException(String message) {
        // Passes an explicit null cause, so getCause returns null, and Throwable then rejects any
        // later initCause call.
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
        // For message "x" with no cause this yields Exception
        // [actualException=brileNex.exceptions.FailedToCompleteRequestException,errorCode=5000,message=[message=x,
        // errorCode=5000]]. The code appears twice because getMessage already carries it.
        sb.append("Exception [").append("actualException=")
                .append(this.getClass().getName()).append(",")
                .append("errorCode=").append(m_errorCode).append(",");
        if (this.getCause() != null) {
            sb.append("causeException=")
                    .append(this.getCause().getClass().getName()).append(",");
        }
        sb.append("message=").append(getMessage()).append("]");
        return sb.toString();
    }

}

/*
 * Checked exception carrying the fixed error code 5002, with an optional wrapped cause. Its
 * message is built at construction as [message=..., errorCode=5002]. getErrorCode returns the
 * shared static code, getDescription returns the built message, and toString lists the class name,
 * the code, the cause class if present and that message.
 */
package brileNex.exceptions;

public class ProxyAuthenticationRequiredException extends Exception {

    private static final long serialVersionUID = 1L;
    /**
     * Shared by all instances as a non-final static, and read at call time by getErrorCode and
     * toString.
     */
    private static int m_errorCode = 5002;

    public ProxyAuthenticationRequiredException(String message, Throwable ex) {
        super("[" + "message=" + message + ", errorCode=" + m_errorCode
                + "]", ex);
    }

    public ProxyAuthenticationRequiredException(String message) {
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
        // With message "m" and an IOException cause, the output is Exception
        // [actualException=...ProxyAuthenticationRequiredException,errorCode=5002,causeException=java.io.IOException,message=[message=m,
        // errorCode=5002]].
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

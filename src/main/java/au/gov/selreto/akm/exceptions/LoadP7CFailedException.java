/*
 * Unlike the other exceptions here it is unchecked and has no error code, so callers need not
 * declare it and it has no getErrorCode.
 */
package au.gov.selreto.akm.exceptions;

/**
 * A Generic exception to be thrown if, but only if, any of the load functions
 * that will load a P7c from a byte array fail.
 *
 */
public class LoadP7CFailedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LoadP7CFailedException(Throwable cause) {
        super("Failure to load the P7C from the byte array ", cause);
    }

}

/*
 * Wraps an unexpected lower-level failure (I/O, provider or cipher errors) under code 4499,
 * keeping the original as the cause.
 */
package au.gov.selreto.akm.exceptions;

public class ABRUnhandledException extends KeyStoreException {

	private static final long serialVersionUID = 1L;

	public ABRUnhandledException(Throwable e) {
		super(4499, "An unhandled exception occurred: " + e, e);
	}
}

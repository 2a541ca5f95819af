/*
 * Wraps a failed preferences file write under code 4425, with a fixed message and the given cause.
 */
package au.gov.selreto.akm.exceptions;

public class PreferencesWriteException extends KeyStoreException {

	private static final long serialVersionUID = 1L;

	public PreferencesWriteException(Throwable e) {
		super(4425, "Prefereces file write operation failed failed", e);
	}

}

/*
 * Wraps a failed preferences read under code 4408, with a fixed message and the given cause.
 */
package au.gov.selreto.akm.exceptions;

public class PreferencesFileException extends KeyStoreException {

	private static final long serialVersionUID = 1L;

	public PreferencesFileException(Throwable e) {
		super(4408, "Read preferences operation failed", e);
	}

}

/*
 * Wraps a failed preferences load under code 4426, with a fixed message and the given cause.
 */
package au.gov.selreto.akm.exceptions;

public class PreferencesLoadException extends KeyStoreException {

	private static final long serialVersionUID = 1L;

	public PreferencesLoadException(Throwable e) {
		super(4426, "Preferences Load operation failed", e);
	}

}

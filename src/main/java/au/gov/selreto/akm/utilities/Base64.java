/*
 * Base64 helper of the SDK; it encodes with the standard alphabet and padding, without line
 * breaks, by handing on to java.util.Base64.
 */
package au.gov.selreto.akm.utilities;

public final class Base64 {

	private Base64() {
	}

	public static String encodeToString(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}

/*
 * Static helpers for the key store: writes strings as UTF-8 bytes into integrity-check buffers.
 */
package au.gov.selreto.akm.credential.store;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Utility methods shared by the key store classes.
 */
public final class ABRKeyStoreUtilities {

	private ABRKeyStoreUtilities() {
	}

	/**
	 * Appends the UTF-8 encoding of a string to the buffer. A null string writes nothing.
	 *
	 * @param out the buffer to append to
	 * @param value the string to write, may be null
	 * @throws IOException if the write fails
	 */
	public static void writeAsUTF8Bytes(ByteArrayOutputStream out, String value) throws IOException {
		if (value == null) {
			return;
		}
		out.write(value.getBytes(StandardCharsets.UTF_8));
	}
}

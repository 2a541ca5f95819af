/*
 * Checks that a request time given in epoch seconds is formatted in the default time zone and
 * locale, which the test pins to Brisbane and US.
 */
package brileNex.containers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class AuthReqContainerTest {

	@Test
	void requestTimeIsShownOnceInTheLocalTimeZone() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		Locale locale = Locale.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Australia/Brisbane"));
		Locale.setDefault(Locale.US);
		try {
			// 1,700,000,000 s is 22:13:20 UTC on 14 Nov 2023, 08:13:20 the next morning in Brisbane (UTC+10).
			assertEquals("15-Nov-23 8:13:20 AM", new AuthReqContainer(1, "", 3, 2, 1700000000, "", null).getRequestTimeString());
		} finally {
			// Restored in finally so that later tests see the machine's own zone and locale.
			TimeZone.setDefault(zone);
			Locale.setDefault(locale);
		}
	}
}

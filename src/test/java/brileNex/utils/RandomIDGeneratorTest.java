/*
 * Checks the formats RandomIDGenerator produces: device tokens that round-trip as UUIDs and differ
 * per call, ten-digit recovery codes that RecoveryCodeAttribute accepts, and registration tokens
 * of "testUser" plus thirteen digits.
 */
package brileNex.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class RandomIDGeneratorTest {

	private final RandomIDGenerator gen = new RandomIDGenerator();

	@Test
	void deviceTokenIsAFreshUuid() {
		String t = gen.getDeviceToken();
		assertEquals(t, UUID.fromString(t).toString());
		assertNotEquals(t, gen.getDeviceToken());
	}

	@Test
	void codesAreDigitStringsOfFixedLength() {
		RecoveryCodeAttribute validator = new RecoveryCodeAttribute();
		// 300 draws make a rare bad length or character likely to show up.
		for (int i = 0; i < 300; i++) {
			String code = gen.getRecoveryCode();
			assertTrue(code.matches("[0-9]{10}") && validator.isValid(code), code);
			String reg = gen.getRandomRegToken();
			assertTrue(reg.matches("testUser[0-9]{13}"), reg);
		}
	}
}

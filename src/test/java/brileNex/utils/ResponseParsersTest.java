/*
 * Checks that both account reply parsers read each field by its JSON name, and how bad replies
 * fail. Malformed or non-object JSON throws JsonException at construction, while a wrong type or a
 * missing key only fails when that getter is called.
 */
package brileNex.utils;

import static org.junit.jupiter.api.Assertions.*;

import javax.json.JsonException;

import org.junit.jupiter.api.Test;

class ResponseParsersTest {

	@Test
	void accountDetailsReadsEachField() {
		AccountDetailsResponseParser p = new AccountDetailsResponseParser("{\"levelOfAssurance\":2,"
				+ "\"userAccountName\":\"uan\",\"email\":\"a@b.c\",\"phone\":\"0400\",\"givenNames\":\"Ann May\","
				+ "\"familyName\":\"Lee\",\"birthDate\":\"1990-03-05\",\"recoveryCode\":\"ABCDE12345\"}");
		assertEquals(2, p.getLevelOfAssurance());
		assertEquals("uan", p.getUserAccountName());
		assertEquals("a@b.c", p.getEmail());
		assertEquals("0400", p.getPhone());
		assertEquals("Ann May", p.getGivenNames());
		assertEquals("Lee", p.getFamilyName());
		assertEquals("1990-03-05", p.getBirthDate());
		assertEquals("ABCDE12345", p.getRecoveryCode());
	}

	@Test
	void accountRecoveryReadsEachCount() {
		AccountRecoveryResponseParser p = new AccountRecoveryResponseParser(
				"{\"retryCount\":3,\"levelOfAssuranceRequired\":2,\"levelOfAssuranceReached\":1}");
		assertEquals(3, p.getRetryCount());
		assertEquals(2, p.getLevelOfAssuranceRequired());
		assertEquals(1, p.getLevelOfAssuranceReached());
	}

	@Test
	void badRepliesThrow() {
		assertThrows(JsonException.class, () -> new AccountDetailsResponseParser("[1]"));
		assertThrows(JsonException.class, () -> new AccountRecoveryResponseParser("{\"retryCount\":"));
		// A levelOfAssurance given as a string still parses, but its getter throws
		// ClassCastException.
		AccountDetailsResponseParser d = new AccountDetailsResponseParser("{\"levelOfAssurance\":\"2\"}");
		assertThrows(ClassCastException.class, d::getLevelOfAssurance);
		// email is absent here, so its getter throws NullPointerException.
		assertThrows(NullPointerException.class, d::getEmail);
		// The same holds for a missing retryCount in a recovery reply.
		assertThrows(NullPointerException.class, new AccountRecoveryResponseParser("{}")::getRetryCount);
	}
}

/*
 * Checks the JSON messages SignDataInput builds for signing, by parsing each one back and
 * comparing its names and values.
 */
package brileNex.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.Test;

class SignDataInputTest {

	private final SignDataInput in = new SignDataInput();

	private static JsonObject parse(String s) {
		return Json.createReader(new StringReader(s)).readObject();
	}

	/** Asserts that j holds exactly the given name/value pairs, every value a JSON string. */
	private static void assertStrings(JsonObject j, String... nameValue) {
		// Pairs are read two at a time, name then value; an odd count would index past the end.
		Map<String, String> expected = new HashMap<>();
		for (int i = 0; i < nameValue.length; i += 2) {
			expected.put(nameValue[i], nameValue[i + 1]);
		}
		Map<String, String> actual = new HashMap<>();
		// getString throws on a value that is not a JSON string, so a number fails the helper.
		j.keySet().forEach(k -> actual.put(k, j.getString(k)));
		assertEquals(expected, actual);
	}

	@Test
	void loginMessageCarriesEachArgumentUnderItsName() {
		assertStrings(parse(in.getLoginMessage("ref", "cred", "dev", "tok", "ok")), "referenceCode", "ref",
				"credentialId", "cred", "deviceId", "dev", "deviceToken", "tok", "status", "ok");
	}

	@Test
	void accountUpdateMessageWritesIdsAsNumbersAndAddsDetails() {
		HashMap<String, String> details = new HashMap<>();
		details.put("email", "a@b.c");
		details.put("phone", "0400");
		// The int ids 7 and 9 come out as JSON numbers, and the account device id 11 is not among
		// the keys.
		JsonObject j = parse(in.getAccountUpdateMessage(7, "tok", 9, 11, details));
		assertEquals(Set.of("deviceId", "deviceToken", "credentialId", "email", "phone"), j.keySet());
		assertEquals(7, j.getInt("deviceId"));
		assertEquals(9, j.getInt("credentialId"));
		assertEquals("tok", j.getString("deviceToken"));
		assertEquals("a@b.c", j.getString("email"));
		assertEquals("0400", j.getString("phone"));
		// a detail under a fixed name replaces the fixed value
		details.put("deviceId", "x");
		assertEquals("x", parse(in.getAccountUpdateMessage(7, "tok", 9, 11, details)).getString("deviceId"));
	}

	@Test
	void uanAndDetailsMessagesKeepIdsAsStrings() {
		// Ids passed in as strings stay JSON strings in both messages.
		assertStrings(parse(in.getAccountUANMessage("uan", "1", "2", "tok")), "userAccountName", "uan",
				"credentialId", "1", "deviceId", "2", "deviceToken", "tok");
		assertStrings(parse(in.getAccountDetailsMessage("7", "tok", "9", "11")), "deviceId", "7",
				"deviceToken", "tok", "credentialId", "9", "accountDeviceId", "11");
	}
}

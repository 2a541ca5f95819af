/*
 * Checks the two error-array parsers against hand-written replies: ErrorContainer's structure
 * check and getAllErrors, and ResponseErrorContainer.parseJson. TWO holds one complete entry and
 * one with only code and title. The structure check rejects TWO, but both parsers read it, filling
 * the missing keys with empty strings.
 */
package brileNex.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javax.json.JsonException;

import org.junit.jupiter.api.Test;

import brileNex.containers.ErrorContainer;
import brileNex.containers.ResponseErrorContainer;

/** The errors-array parsers of brileNex.containers that no service call reaches. */
class ErrorContainersTest {

	private static final String FULL = "{\"code\":\"400\",\"type\":\"t\",\"title\":\"Bad\",\"description\":\"d\",\"parameter\":\"p\"}";
	private static final String TWO = "{\"errors\":[" + FULL + ",{\"code\":\"401\",\"title\":\"Auth\"}]}";
	/**
	 * The expected code, type, title, description and parameter for each entry of TWO, in order.
	 */
	private static final List<List<String>> EXPECTED = List.of(List.of("400", "t", "Bad", "d", "p"),
			List.of("401", "", "Auth", "", ""));

	@Test
	void expectedStructureNeedsANonEmptyArrayOfFullEntries() throws Exception {
		assertTrue(ErrorContainer.isExpectedErrorStructure("{\"errors\":[" + FULL + "," + FULL + "]}"));
		assertFalse(ErrorContainer.isExpectedErrorStructure("{}"));
		assertFalse(ErrorContainer.isExpectedErrorStructure("{\"errors\":[]}"));
		// A single entry that lacks keys is enough to fail the whole array.
		assertFalse(ErrorContainer.isExpectedErrorStructure(TWO));
		for (String key : new String[] { "code", "type", "title", "description", "parameter" }) {
			// Renaming a key, for example "code" to "xcode", leaves it absent, and each of the
			// five alone fails the check.
			String missing = FULL.replace("\"" + key + "\"", "\"x" + key + "\"");
			assertFalse(ErrorContainer.isExpectedErrorStructure("{\"errors\":[" + missing + "]}"), key);
		}
	}

	@Test
	void getAllErrorsKeepsOrderAndBlanksMissingKeys() {
		assertEquals(EXPECTED, ErrorContainer.getAllErrors(TWO).stream().map(e -> List.of(e.getCode(), e.getType(),
				e.getTitle(), e.getDescription(), e.getParameter())).toList());
	}

	@Test
	void parseJsonKeepsOrderBlanksMissingKeysAndToleratesNoErrors() {
		assertEquals(EXPECTED, ResponseErrorContainer.parseJson(TWO).stream().map(e -> List.of(e.getCode(),
				e.getType(), e.getTitle(), e.getDescription(), e.getParameter())).toList());
		assertTrue(ResponseErrorContainer.parseJson("{\"other\":1}").isEmpty());
		// Truncated JSON throws instead of giving an empty list.
		assertThrows(JsonException.class, () -> ResponseErrorContainer.parseJson("{\"errors\":"));
	}
}

/*
 * Checks the rules and messages of InputValidation, where each validate method returns a message
 * for bad input and the matching isValid method gives a boolean. Each bound is tested on both
 * sides of its edge, such as 100 and 101 characters.
 */
package brileNex.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

class InputValidationTest {

	private final InputValidation v = new InputValidation();

	@Test
	void userNameIsOneToHundredCharsAndNotThePassword() {
		String len = "Must be between 1 to 100 characters only";
		assertTrue(v.isValidUserName("a"));
		assertTrue(v.isValidUserName("a".repeat(100)));
		assertEquals(len, v.validateUserName(""));
		assertEquals(len, v.validateUserName("a".repeat(101)));
		// The password is given as a char[] in one overload and as a String in the other; both
		// refuse a match.
		assertEquals("Your password cannot match your username", v.validateUserName("bob", "bob".toCharArray()));
		assertFalse(v.isValidUserName("bob", "bob"));
		assertTrue(v.isValidUserName("bob", "secret"));
		// A null password skips the match check.
		assertTrue(v.isValidUserName("bob", (char[]) null));
		// the length rule is reported first
		String longName = "a".repeat(101);
		assertEquals(len, v.validateUserName(longName, longName.toCharArray()));
	}

	@Test
	void firstNameMayBeEmptySecondNameMayNot() {
		assertTrue(v.isValidName1(""));
		assertTrue(v.isValidName1("a".repeat(40)));
		assertEquals("Maximum of 40 characters", v.validateName1("a".repeat(41)));
		assertFalse(v.isValidName2(""));
		assertTrue(v.isValidName2("a".repeat(40)));
		assertEquals("Must be between 1 to 40 characters only", v.validateName2("a".repeat(41)));
		assertEquals("Must be between 1 to 40 characters only", v.validateName2(""));
	}

	@Test
	void dateOfBirthLengthFormatAndParse() throws Exception {
		assertTrue(v.isValidDobString("1/1/1900"));
		// A two-digit year fails the format check.
		assertEquals("Date must be in dd/mm/yyyy format", v.validateDobString("1/1/90"));
		// Backslashes and slashes both become dashes, and single-digit parts are kept as given.
		assertEquals("1-2-1990", v.doDobFormat("1\\2/1990"));
		assertEquals("05-03-1990", v.doDobFormat("05/03/1990"));
		assertEquals(LocalDate.of(1990, 3, 5), v.getDobDate("05-03-1990").toLocalDate());
		// doDobFormat output can be passed to getDobDate, which reads it day first: 05-03-1990 is
		// 5 March.
		assertEquals(LocalDate.of(1990, 3, 5), v.getDobDate(v.doDobFormat("05/03/1990")).toLocalDate());
	}

	@Test
	void emailNeedsThreeCharsAndAnAt() {
		assertTrue(v.isValidEmail("a@b"));
		// "@b" is too short and "abc" has no @, so both fail.
		assertEquals("Email address is not valid", v.validateEmailAddress("@b"));
		assertEquals("Email address is not valid", v.validateEmailAddress("abc"));
	}

	@Test
	void passwordChecksRunInOrder() {
		String req = "password and password confirm are both required fields";
		// The checks run in order: both fields present, then matching, then different from the
		// username. So "x"/"y" with username "x" reports the mismatch, not the username.
		assertEquals(req, v.validatePassword("", "", "bob"));
		assertEquals(req, v.validatePassword("x", "", "bob"));
		assertEquals("Passwords do not match", v.validatePassword("x", "y", "x"));
		assertEquals("Your password cannot match your username", v.validatePassword("bob", "bob", "bob"));
		assertTrue(v.isValidPassword("pw1", "pw1", "bob"));
		// A null username skips the username check.
		assertTrue(v.isValidPassword("pw1", "pw1", null));
	}
}

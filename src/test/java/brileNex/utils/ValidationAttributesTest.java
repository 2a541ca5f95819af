/*
 * Checks the input validators of brileNex.utils by giving each one strings and comparing the error
 * message it holds after isValid. The helpers msg and ok assert the verdict and then read
 * getErrorMessage straight away, so every check depends on the message describing only the latest
 * isValid call. Several tests reuse one instance across inputs to prove that. Expected multi-rule
 * messages are built with the platform line separator.
 */
package brileNex.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;

class ValidationAttributesTest {

	/**
	 * Messages from several rules are expected to be joined with this, so the expected strings
	 * match on any operating system.
	 */
	private static final String NL = System.lineSeparator();

	/**
	 * Fails the test if the input is accepted, using the input as the failure text, then returns
	 * the message left by that same call.
	 */
	private static String msg(ValidationAttribute a, String input) {
		assertFalse(a.isValid(input), input);
		return a.getErrorMessage();
	}

	private static void ok(ValidationAttribute a, String input) {
		assertTrue(a.isValid(input), () -> input + ": " + a.getErrorMessage());
		// A passing input must leave an empty message, so text from an earlier failing call on the
		// same instance must not carry over.
		assertEquals("", a.getErrorMessage());
	}

	@Test
	void requiredSilencesLaterRulesUntilTheNextCall() {
		EmailAttribute email = new EmailAttribute();
		// An empty email gives only the required message, not the format one; the later ok call on
		// this same instance expects the message cleared.
		assertEquals("Email is required", msg(email, ""));
		assertEquals("Username is required", msg(new UsernameAttribute(), null));
		ok(email, "john.smith@example.com.au");
		assertEquals("Email is not valid", msg(email, "a@b"));
		assertEquals("Password is required", msg(new EnterPasswordAttribute(), ""));
		ok(new EnterPasswordAttribute(), "x");
		assertEquals("Family/surname is required", msg(new FamilyNameAttribute(), ""));
		// Given names may be empty, unlike the family name just above.
		ok(new GivenNamesAttribute(), "");
	}

	@Test
	void messagesAreJoinedByLineSeparatorInRuleOrder() {
		// The rules are listed in a fixed order, not by position in the input: the $ comes last in
		// the input but is reported first.
		assertEquals("Cannot contain the character $" + NL + "Cannot have consecutive spaces" + NL
				+ "Space cannot be at the start", msg(new GivenNamesAttribute(), " Ann  M$"));
		// Sixty letters plus a space is 61 characters, so both the length rule and the
		// trailing-space rule fire.
		assertEquals("Must be less than 60 characters" + NL + "Space cannot be at the end",
				msg(new FamilyNameAttribute(), "a".repeat(60) + " "));
		ok(new FamilyNameAttribute(), "O'Neil-Smith, Jr. 2nd");
	}

	@Test
	void canOnlyContainListsSpacesAndEachBadCharacterOnce() {
		UsernameAttribute user = new UsernameAttribute();
		// The # appears twice but is named only once.
		assertEquals("Cannot contain the character #", msg(user, "a##"));
		String[] lines = msg(user, "a b#%").split(NL);
		assertEquals(2, lines.length);
		assertEquals("Cannot contain spaces", lines[0]);
		// The regex accepts the two characters in either order, and the contains checks make sure
		// both are really present.
		assertTrue(lines[1].matches("Cannot contain the characters [#%] [#%]") && lines[1].contains("#")
				&& lines[1].contains("%"), lines[1]);
	}

	@Test
	void usernameLengthCharactersAndDots() {
		UsernameAttribute user = new UsernameAttribute();
		// Exactly 60 characters passes and 61 fails, so the limit is 60 inclusive despite the
		// wording.
		ok(user, "a".repeat(60));
		ok(user, "J.Smith(x)-_!@y");
		assertEquals("Must be less than 60 characters", msg(user, "a".repeat(61)));
		assertEquals("Cannot have the character . at the end", msg(user, "a.b."));
		// A lone dot is at both the start and the end, so both messages appear, with the start one
		// first.
		assertEquals("Cannot have the character . at the start" + NL + "Cannot have the character . at the end",
				msg(user, "."));
	}

	@Test
	void passwordLengthAndComposition() {
		PasswordAttribute pw = new PasswordAttribute();
		ok(pw, "Abcdefghi1");
		ok(pw, "Abcdefghi!");
		// Three plus 57 characters is exactly 60 and passes; one more fails, as does 9 characters.
		ok(pw, "Ab1" + "c".repeat(57));
		assertEquals("Must be between 10 and 60 characters", msg(pw, "Abcdefgh1"));
		assertEquals("Must be between 10 and 60 characters", msg(pw, "Ab1" + "c".repeat(58)));
		assertEquals("Must contain at least one uppercase letter" + NL
				+ "Must contain at least one number or special character", msg(pw, "abcdefghij"));
		assertEquals("Must contain at least one lowercase letter", msg(pw, "ABCDEFGHI1"));
		// Only the space message appears, so the rule for a number or special character is not met
		// by the space itself.
		assertEquals("Cannot contain spaces", msg(pw, "Abcde fghi1"));
	}

	@Test
	void recoveryAndReferenceCodes() {
		RecoveryCodeAttribute rc = new RecoveryCodeAttribute();
		ok(rc, "ABCDE12345");
		assertEquals("Must be 10 characters", msg(rc, "ABCDE1234"));
		assertEquals("Cannot contain the character a", msg(rc, "aBCDE12345"));
		assertEquals("Recovery code is required", msg(rc, ""));
		ReferenceCodeAttribute ref = new ReferenceCodeAttribute();
		ok(ref, "0123");
		assertEquals("Must be 4 characters", msg(ref, "12345"));
		assertEquals("Cannot contain the character A", msg(ref, "12A4"));
		assertEquals("Reference Code is required", msg(ref, ""));
	}

	@Test
	void emailFormat() {
		EmailAttribute email = new EmailAttribute();
		ok(email, "o'brien+tag@mail-1.example.org");
		assertEquals("Email is not valid", msg(email, "a..b@example.com"));
		assertEquals("Email is not valid", msg(email, "a@example.c"));
		assertEquals("Email is not valid", msg(email, "a@example.com x"));
	}

	@Test
	void dateOfBirthRules() {
		DateOfBirthAttribute dob = new DateOfBirthAttribute();
		// This pattern writes unpadded days and months, so the today and tomorrow checks cover
		// that form, while the 05/03/1990 input covers the padded one.
		DateTimeFormatter f = DateTimeFormatter.ofPattern("d/M/yyyy");
		ok(dob, "1/1/1900");
		ok(dob, "05/03/1990");
		assertEquals("Date of birth is required", msg(dob, ""));
		// The 31st of February is not a real date and gets the format message, not a range
		// message.
		assertEquals("Must be in dd/mm/yyyy format", msg(dob, "31/2/2000"));
		assertEquals("Must be in dd/mm/yyyy format", msg(dob, "1990-03-05"));
		assertEquals("Cannot be before 1/1/1900", msg(dob, "31/12/1899"));
		assertEquals("Cannot be today's date", msg(dob, LocalDate.now().format(f)));
		assertEquals("Cannot be a future date", msg(dob, LocalDate.now().plusDays(1).format(f)));
	}
}

/*
 * Checks that JsonWebToken signs claims with the secret held in the system property named by
 * SECRET_PROPERTY, and reads them back from a JSON object's "request" value. The property is set
 * before all tests and cleared after them. One test clears it mid-run and restores it in finally,
 * so the other tests still find it.
 */
package brileNex;

import static org.junit.jupiter.api.Assertions.*;

import java.security.SignatureException;
import java.util.HashMap;
import java.util.Map;

import javax.json.Json;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.auth0.jwt.JWTSigner;

class JsonWebTokenTest {

	/**
	 * Returns a fresh map on each call, so a test can change its copy; n is an int, which shows
	 * that numbers survive the round trip too.
	 */
	private static Map<String, Object> claims() {
		Map<String, Object> c = new HashMap<>();
		c.put("sub", "bob");
		c.put("refCode", "1234");
		c.put("n", 5);
		return c;
	}

	@BeforeAll
	static void setSecret() {
		System.setProperty(JsonWebToken.SECRET_PROPERTY, "test-secret");
	}

	@AfterAll
	static void clearSecret() {
		System.clearProperty(JsonWebToken.SECRET_PROPERTY);
	}

	private static JsonWebToken wrap(String token) {
		return new JsonWebToken(Json.createObjectBuilder().add("request", token).build());
	}

	@Test
	void createdTokenGivesItsClaimsBack() {
		String token = JsonWebToken.createToken(claims());
		assertEquals(3, token.split("\\.").length);
		assertEquals(claims(), wrap(token).getClaims());
		// The string constructor reads the same JSON as the object form and gives the same claims.
		assertEquals(claims(), new JsonWebToken("{\"request\":\"" + token + "\"}").getClaims());
	}

	@Test
	void noTokenIsMadeOrReadWithoutTheSecretSetting() {
		String token = JsonWebToken.createToken(claims());
		// The token was made while the secret was set. Without the secret, creating a token throws
		// NullPointerException and reading one throws a RuntimeException.
		clearSecret();
		try {
			assertThrows(NullPointerException.class, () -> JsonWebToken.createToken(claims()));
			assertThrows(RuntimeException.class, () -> wrap(token).getClaims());
		} finally {
			setSecret();
		}
	}

	@Test
	void foreignOrTamperedTokenIsRejected() {
		// Signed with another secret through JWTSigner directly; reading it throws a
		// RuntimeException that wraps a SignatureException.
		String foreign = new JWTSigner("not-the-secret").sign(claims());
		RuntimeException e = assertThrows(RuntimeException.class, () -> wrap(foreign).getClaims());
		assertInstanceOf(SignatureException.class, e.getCause());

		String[] parts = JsonWebToken.createToken(claims()).split("\\.");
		Map<String, Object> other = claims();
		other.put("sub", "eve");
		String otherPayload = JsonWebToken.createToken(other).split("\\.")[1];
		// Keeps the original header and signature but swaps in the payload of a token for "eve",
		// so the signature no longer matches.
		String tampered = parts[0] + "." + otherPayload + "." + parts[2];
		e = assertThrows(RuntimeException.class, () -> wrap(tampered).getClaims());
		assertInstanceOf(SignatureException.class, e.getCause());

		assertThrows(RuntimeException.class, () -> wrap("not.a.token").getClaims());
		// An object with no "request" value fails in the constructor itself.
		assertThrows(NullPointerException.class, () -> new JsonWebToken(Json.createObjectBuilder().build()));
	}
}

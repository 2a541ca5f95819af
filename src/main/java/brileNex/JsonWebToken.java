package brileNex;

import com.auth0.jwt.JWTSigner;
import com.auth0.jwt.JWTVerifier;

import java.io.StringReader;
import java.util.Map;
import java.util.Objects;

import javax.json.Json;
import javax.json.JsonObject;

/**
 * Recovers or creates a JSON Web Token object from a string.
 */
public class JsonWebToken
{
  /**
   * The system property that holds the key tokens are signed and verified with.
   */
  public static final String SECRET_PROPERTY = "brileNex.jwt.secret";

  private static String secret()
  {
    return Objects.requireNonNull(System.getProperty(SECRET_PROPERTY), SECRET_PROPERTY + " is not set");
  }

  /**
   * The base-64 encoded version of the web token.
   */
  private String base64;

  public JsonWebToken(JsonObject json)
  {
    base64 = json.getString("request");
  }

  public static String createToken(Map<String, Object> claims)
  {
    JWTSigner signer = new JWTSigner(secret());
    return signer.sign(claims);
  }

  /**
   * Verifies the signature of the token and returns the claims it contains.
   *
   * @return map of claims.
   */
  public Map<String, Object> getClaims()
  {
    try
    {
      JWTVerifier verifier = new JWTVerifier(secret());
      return verifier.verify(base64);
    } catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  public JsonWebToken(String base64Token)
  {
    this(Json.createReader(new StringReader(base64Token)).readObject());
  }
}

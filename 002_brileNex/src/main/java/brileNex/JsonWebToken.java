package brileNex;

import com.auth0.jwt.JWTSigner;
import com.auth0.jwt.JWTVerifier;

import java.io.StringReader;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;

/**
 * Recovers or creates a JSON Web Token object from a string.
 */
public class JsonWebToken
{
  private static final String SECRET = "secret";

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
    JWTSigner signer = new JWTSigner(SECRET);
    String      jwtString = signer.sign(claims);
    return      jwtString;
  }

  /**
   * Verifies the signature of the token and returns the claims it contains.
   *
   * @return map of claims.
   */
  public Map<String, Object> getClaims()
  {
    Map<String, Object> claims = null;
    try
    {
      JWTVerifier verifier = new JWTVerifier(SECRET);
      claims = verifier.verify(base64);
      return claims;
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

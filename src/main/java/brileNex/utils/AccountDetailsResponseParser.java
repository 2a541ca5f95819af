/*
 * Parses a JSON object response once at construction and exposes account fields through typed
 * getters: the level of assurance as an int, and the name, contact, birth date and recovery code
 * values as strings.
 */
package brileNex.utils;

import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

public class AccountDetailsResponseParser {
	
	private JsonObject json;
	
	public AccountDetailsResponseParser(String rawResponse) {
        // Malformed text, or a top level that is not a JSON object, makes readObject throw here,
        // so a parser that was constructed always holds an object.
        JsonReader readerJson = Json.createReader(new StringReader(rawResponse));
        json = readerJson.readObject();
	}
	
	public int getLevelOfAssurance() {
		// javax.json throws NullPointerException when a key is absent and ClassCastException when
		// the value has the wrong type, and each getter here behaves this way.
		return  json.getInt("levelOfAssurance");
	}
	
	public String getUserAccountName() {
		return  json.getString("userAccountName");
	}
	
	public String getEmail() {
		return  json.getString("email");
	}
	
	public String getPhone() {
		return  json.getString("phone");
	}

	public String getGivenNames() {
		return json.getString("givenNames");
	}

	public String getFamilyName() {
		return json.getString("familyName");
	}
	
	public String getBirthDate() {
		return json.getString("birthDate");
	}

	public String getRecoveryCode() {
		return json.getString("recoveryCode");
	}

}

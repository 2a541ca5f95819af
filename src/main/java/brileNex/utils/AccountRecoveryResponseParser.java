/*
 * Parses a JSON object response once in the constructor, then reads three integer fields from it:
 * the retry count and the required and reached levels of assurance.
 */
package brileNex.utils;

import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

public class AccountRecoveryResponseParser {
	
	private JsonObject json;
	
	public AccountRecoveryResponseParser(String rawResponse) {
        JsonReader readerJson = Json.createReader(new StringReader(rawResponse));
        json = readerJson.readObject();
	}
	
	public int getRetryCount() {

		// A missing key throws NullPointerException and a non-numeric value throws
		// ClassCastException.
		return  json.getInt("retryCount");
	}
	
	public int getLevelOfAssuranceRequired() {
		return  json.getInt("levelOfAssuranceRequired");
	}
	
	public int getLevelOfAssuranceReached() {
		return  json.getInt("levelOfAssuranceReached");
	}
	
}

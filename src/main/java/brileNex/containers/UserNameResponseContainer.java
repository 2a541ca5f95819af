/*
 * Carries a user-name lookup result. getUserName parses rawResponse on each call and returns its
 * userAccountName; it throws when the key is missing or the body is not a JSON object.
 */
package brileNex.containers;

import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonObject;

public class UserNameResponseContainer {

	public boolean succeeded;
	public String rawResponse;
	
	public UserNameResponseContainer(boolean succeeded, String rawResponse){
		this.succeeded=succeeded;
		this.rawResponse=rawResponse;
	}

	public String getUserName(){
		JsonObject js=Json.createReader(new StringReader(rawResponse)).readObject();
		return js.getString("userAccountName");
	}
}

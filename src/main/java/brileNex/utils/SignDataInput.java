/*
 * Builds JSON request bodies with javax.json and returns them as strings: the login, account
 * update, user-account-name and account details messages. Each method adds its fields to an object
 * builder, builds it and serialises it with toString, and no state is kept between calls.
 */
package brileNex.utils;

import java.util.HashMap;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class SignDataInput {
	public SignDataInput() {
	}

	/**
	 * Builds the JSON login message from the reference code, credential id,
	 * device id, device token and status.
	 */

	public String getLoginMessage(String referenceCode, String credentialId,
			String deviceID, String deviceToken, String status) {
		// JsonObjectBuilder.add rejects null names and values with NullPointerException, so every
		// argument here must be non-null. The ids are written as JSON strings.
		JsonObject jsOb = Json.createObjectBuilder()
				.add("referenceCode", referenceCode)
				.add("credentialId", credentialId).add("deviceId", deviceID)
				.add("deviceToken", deviceToken).add("status", status).build();

		return jsOb.toString();

	}

	/*
	 * Builds the JSON account update message from the device id, device token,
	 * credential id and every entry of the details map.
	 */
	
	public String getAccountUpdateMessage(int deviceId, String deviceToken, int credentialId,
			int accountDeviceId, HashMap<String, String> details) {
		
		JsonObjectBuilder builder = Json.createObjectBuilder();
		// Unlike the other messages, deviceId and credentialId are written here as JSON numbers.
		builder.add("deviceId", deviceId);
		builder.add("deviceToken", deviceToken);
		builder.add("credentialId", credentialId);
		
		Object[] keys = details.keySet().toArray();
		
		// Map entries are added after the fixed fields. A map key such as "deviceId" replaces the
		// earlier value, because the builder keeps the last value added for a name. Entry order
		// follows HashMap iteration.
		for (int i = 0; i < details.size(); i++) {
			builder.add((String)keys[i],details.get(keys[i]));
		}
		JsonObject jsOb = builder.build();
		return jsOb.toString();

	}

	public String getAccountUANMessage(String uan, String credentialId,
			String deviceId, String deviceToken) {
		JsonObject jsOb = Json.createObjectBuilder()
				.add("userAccountName", uan)
				.add("credentialId", credentialId).add("deviceId", deviceId)
				.add("deviceToken", deviceToken).build();

		return jsOb.toString();
	}

	public String getAccountDetailsMessage(String deviceId, String deviceToken,
			String credentialId, String accountDeviceId) {
		// The ids arrive as strings and stay JSON strings, so deviceId "7" is written as
		// "deviceId":"7" rather than 7.
		JsonObject jsOb = Json.createObjectBuilder()
				.add("deviceId", deviceId).add("deviceToken", deviceToken)
				.add("credentialId", credentialId)
				.add("accountDeviceId", accountDeviceId).build();

		return jsOb.toString();
	}

}

/*
 * Builds request parameters for a remote device, account, credential and authentication-request
 * service, and sends each request through FidsConnection. Each public method fills a fresh map,
 * may log a copy with the device token masked, and posts it to serverAddress plus a resource path.
 * The status and raw body come back wrapped in a container, and only 200 or 204 counts as success.
 * Ids read from replies, such as deviceId, accountDeviceId and credentialId, are taken as
 * arguments by later methods together with the caller's deviceToken. The only state shared between
 * calls is the ignoreSecurity flag, which is fixed when the object is built.
 */
package brileNex;

import au.gov.selreto.akm.utilities.LoggingUtilities;
import au.gov.selreto.akm.utilities.LoggingUtilities.Level;

import brileNex.containers.CompleteAuthReqContainer;
import brileNex.containers.CreateDeviceContainer;
import brileNex.containers.GetP7Container;
import brileNex.containers.ReferenceCodeCheckContainer;
import brileNex.containers.RegisterAccountDeviceContainer;
import brileNex.containers.RegisterCredentialCertRequestContainer;
import brileNex.containers.ResponseContainer;
import brileNex.containers.RetrieveAuthReqContainer;
import brileNex.containers.UserNameResponseContainer;
import brileNex.exceptions.NotAvailableException;
import brileNex.exceptions.ProxyAuthenticationRequiredException;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.sql.Date;
import java.util.HashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonException;
import javax.json.JsonObject;
import javax.json.JsonValue;

import org.bouncycastle.operator.OperatorCreationException;

public class FidsServiceRequests {

	/**
	 * Set once in the constructor and handed to FidsConnection.post on every request, so one
	 * instance applies the same setting to all its calls.
	 */
	private boolean ignoreSecurity;

	public FidsServiceRequests(boolean ignoreSecurity) {
		this.ignoreSecurity = ignoreSecurity;
	}

	/**
	 * No parameters are logged here. The only field sent is the "op" marker, and the body comes
	 * back unparsed whatever the status.
	 */
	public ResponseContainer getVersionInfo(String serverAddress) throws NotAvailableException, ProxyAuthenticationRequiredException {
        HashMap<String,Object> params = new HashMap<String,Object>();        
        params.put("op", "PUT");
        
        // The operation travels as an "op" field inside the posted parameters. Every request still
        // goes through the same post helper.
        Response response = post(serverAddress, "Versions/Apps/1", params, ignoreSecurity);
        if (isSuccessCode(response.code)) {
			return new ResponseContainer(true, response.text);        	
        } else {
        	return new ResponseContainer(false, response.text);        	        	
        }
	}
	
	/**
	 * Same request as createDevice, except that no pushNotificationToken key is added to the map.
	 */
	public CreateDeviceContainer createDeviceNoNotificationToken(String serverAddress,String deviceName, String tokenType, String os, String osVersion, String deviceToken) throws NotAvailableException, ProxyAuthenticationRequiredException {
		LoggingUtilities.log(Level.INFO, this.getClass(), "createDeviceNoNotificationToken");
		HashMap<String,Object> params = new HashMap<String,Object>();
		params.put("deviceName", deviceName);
		params.put("deviceToken", deviceToken);			
		params.put("pushNotificationTokenType", tokenType);			
		params.put("os", os);			
		params.put("osVersion", osVersion);			
		LoggingUtilities.log(Level.INFO, this.getClass(), "params="+maskedForLog(params));

		Response response = post(serverAddress,"Devices", params, ignoreSecurity);
		
		LoggingUtilities.log(Level.INFO, this.getClass(), "response.text: "+response.text);		
		// The body is parsed as a JSON object before the status is checked; a failure reply that
		// holds no object, or no numeric deviceId, gives a failed container with deviceId -1.
		JsonObject json = readReply(response);
		LoggingUtilities.log(Level.INFO, this.getClass(), "json="+json);
		// The deviceId is read on both paths, so the failure container still carries whatever id
		// the reply held (-1 when it held none).
		if (isSuccessCode(response.code)) {
			return new CreateDeviceContainer(true, json.getInt("deviceId"), response.text, deviceToken);        	
        } else {
        	return new CreateDeviceContainer(false, json.getInt("deviceId", -1), response.text, deviceToken);        	        	
        }
	}

	/**
	 * Registers a device together with its push notification token. The deviceId in the reply is
	 * what the later device, account and credential calls take as their deviceId argument.
	 */
	public CreateDeviceContainer createDevice(String serverAddress, String deviceName, String tokenType, String notificationToken, String os, String osVersion, String deviceToken) throws NotAvailableException, ProxyAuthenticationRequiredException {
		LoggingUtilities.log(Level.INFO, this.getClass(), "createDevice");
		HashMap<String,Object> params = new HashMap<String,Object>();
		params.put("deviceName", deviceName);
		params.put("deviceToken", deviceToken);			
		params.put("pushNotificationTokenType", tokenType);			
		params.put("pushNotificationToken", notificationToken);			
		params.put("os", os);			
		params.put("osVersion", osVersion);			
		LoggingUtilities.log(Level.INFO, this.getClass(), "params="+maskedForLog(params));

		Response response = post(serverAddress,"Devices", params, ignoreSecurity);
		
		LoggingUtilities.log(Level.INFO, this.getClass(), "response.text: "+response.text);		
		JsonObject json = readReply(response);
		LoggingUtilities.log(Level.INFO, this.getClass(), "json="+json);
		// As in the variant without a token, a failure reply lacking deviceId gives -1.
		if (isSuccessCode(response.code)) {
			return new CreateDeviceContainer(true, json.getInt("deviceId"), response.text, deviceToken);        	
        } else {
        	return new CreateDeviceContainer(false, json.getInt("deviceId", -1), response.text, deviceToken);        	        	
        }
	}
	
	/**
	 * The id goes both into the path, for example deviceId 42 gives "Devices/42", and into the
	 * body alongside the token.
	 */
	public ResponseContainer updateDevice(String serverAddress, String osVersion, int deviceId, String deviceToken) throws NotAvailableException, ProxyAuthenticationRequiredException{
		LoggingUtilities.log(Level.INFO, this.getClass(), "updateDevice");
		HashMap<String,Object> params = new HashMap<String,Object>();

		params.put("osVersion", osVersion);
		params.put("deviceId", deviceId);
		params.put("deviceToken", deviceToken);
		
		LoggingUtilities.log(Level.INFO, this.getClass(), "params="+maskedForLog(params));

		Response response = post(serverAddress,"Devices/"+deviceId, params, ignoreSecurity);
		if (isSuccessCode(response.code)) {
			return new ResponseContainer(true, response.text);        	
        } else {
        	return new ResponseContainer(false, response.text);        	        	
        }
	}

	/**
	 * Links an account name to a registered device. On success it returns the accountDeviceId that
	 * the credential and account calls later use in their paths.
	 */
	public RegisterAccountDeviceContainer registerAccountDevice(String serverAddress, String uan, int deviceId, String deviceToken) throws NotAvailableException, ProxyAuthenticationRequiredException {
        LoggingUtilities.log(Level.INFO, this.getClass(), "registerAccountDevice");        
		HashMap<String,Object> params = new HashMap<String,Object>();

        params.clear();        
        params.put("userAccountName", uan);
		params.put("deviceId", deviceId);
		params.put("deviceToken", deviceToken);
		
		LoggingUtilities.log(Level.INFO, this.getClass(), "params="+maskedForLog(params));

		Response response = post(serverAddress,"AccountDevs", params, ignoreSecurity);
		// The body is parsed whatever the status; a failure reply that is not a JSON object reads
		// as an empty one.
		JsonObject json = readReply(response);

		LoggingUtilities.log(Level.INFO, this.getClass(), "json="+json);		
		// Both values stay at -1 unless the status is 200 or 204, so callers can tell an unset id
		// from a real one.
		int accountDeviceId = -1;
		int levelOfAssuranceRequired = -1;
		if (isSuccessCode(response.code)) {
			accountDeviceId = json.getInt("accountDeviceId");
			levelOfAssuranceRequired = json.getInt("levelOfAssuranceRequired");
			return new RegisterAccountDeviceContainer(true, accountDeviceId, levelOfAssuranceRequired, response.text);        	
		} else {
			return new RegisterAccountDeviceContainer(false, accountDeviceId, levelOfAssuranceRequired, response.text);        	        	
		}
	}

	public RegisterCredentialCertRequestContainer registerCredentialCertRequest(String serverAddress, String deviceToken, int deviceId, int accountDeviceId, String pkcs10) throws NoSuchAlgorithmException, NoSuchProviderException, OperatorCreationException, IOException, NotAvailableException, ProxyAuthenticationRequiredException {
		LoggingUtilities.log(Level.INFO, this.getClass(), "registerCredentialCertRequest");
		// Passes null for all four name and identity fields and keeps the PKCS#10 request.
		return registerCredentialCertRequest(serverAddress, null, null, null, null, deviceToken, deviceId, accountDeviceId, pkcs10);
	}
	
	public RegisterCredentialCertRequestContainer registerCredentialCertRequest(String serverAddress, String firstName, String lastName, String abn, String personId, String deviceToken, int deviceId, int accountDeviceId) throws NoSuchAlgorithmException, NoSuchProviderException, OperatorCreationException, IOException, NotAvailableException, ProxyAuthenticationRequiredException {
        LoggingUtilities.log(Level.INFO, this.getClass(), "registerCredentialCertRequest");
		// Passes null for the name fields and for the PKCS#10 request, so the map sent carries a
		// null p10 value.
		return registerCredentialCertRequest(serverAddress, null, null, null, null, deviceToken, deviceId, accountDeviceId, null);
	}

	/**
	 * Only p10, deviceId and deviceToken go into the map. The accountDeviceId is placed in the
	 * path, for example 7 gives "AccountDevs/7/Credentials".
	 */
	public RegisterCredentialCertRequestContainer registerCredentialCertRequest(String serverAddress, String firstName, String lastName, String abn, String personId, String deviceToken, int deviceId, int accountDeviceId, String pkcs10) throws NoSuchAlgorithmException, NoSuchProviderException, OperatorCreationException, IOException, NotAvailableException, ProxyAuthenticationRequiredException {
		LoggingUtilities.log(Level.INFO, this.getClass(), "registerCredentialCertRequest");
		HashMap<String,Object> params = new HashMap<String,Object>();

        params.clear();        
 		params.put("p10", pkcs10);
 		params.put("deviceId", deviceId);
 		params.put("deviceToken", deviceToken);
 		
 		LoggingUtilities.log(Level.INFO, this.getClass(), "params="+maskedForLog(params));

 		Response response = post(serverAddress,"AccountDevs/"+accountDeviceId+"/Credentials", params, ignoreSecurity);
		JsonObject json = readReply(response);

		LoggingUtilities.log(Level.INFO, this.getClass(), "json="+json);		
		// A reply with no numeric credentialId gives -1.
		int credentialId = json.getInt("credentialId", -1);
		// Success needs both a 200 or 204 status and a non-negative id. A 200 reply with
		// credentialId -1 is therefore reported as a failure.
		if (isSuccessCode(response.code) && (credentialId >= 0)) {
			return new RegisterCredentialCertRequestContainer(true, credentialId, 0L, response.text);        	
		} else {
			return new RegisterCredentialCertRequestContainer(false, credentialId, 0L, response.text);        	        	
		}
	}

	public ResponseContainer registerNewDeviceToExistingAccountRecoveryCode(String serverAddress, int deviceId, int accountDeviceId, String deviceToken, String givenNames, String familyName, Date dob, String recoveryCode) throws NotAvailableException, ProxyAuthenticationRequiredException {
		LoggingUtilities.log(Level.INFO, this.getClass(), "registerNewDeviceToExistingAccountRecoveryCode");
		// Fixes the document type to "RecCode" and uses the recovery code as the document value,
		// then delegates to the general proofing call.
		return registerNewDeviceToExistingAccount(serverAddress, deviceId, accountDeviceId, deviceToken, givenNames, familyName, dob, "RecCode", recoveryCode);
	}

	public ResponseContainer registerNewDeviceToExistingAccount(String serverAddress, int deviceId, int accountDeviceId, String deviceToken, String givenNames, String familyName, Date dob, String docType, String docValue) throws NotAvailableException, ProxyAuthenticationRequiredException {
        LoggingUtilities.log(Level.INFO, this.getClass(), "registerNewDeviceToExistingAccount");
		HashMap<String,Object> params = new HashMap<String,Object>();
        
		params.put("op", "PUT");
		// The java.sql.Date object itself is stored. How it is turned into text is left to
		// FidsConnection.post.
		params.put("birthDate", dob);			
		params.put("givenNames", givenNames);			
		params.put("familyName", familyName);			
		params.put("documentType", docType);			
		params.put("documentValue", docValue);			
 		params.put("deviceId", deviceId);
 		params.put("deviceToken", deviceToken);
 		
 		// Unlike most calls here, these parameters are not logged, and the reply body is returned
 		// without being parsed.
 		Response response = post(serverAddress,"Accounts/Proof/"+accountDeviceId, params, ignoreSecurity);
		if (isSuccessCode(response.code)) {
			return new ResponseContainer(true, response.text);        	
		} else {
			return new ResponseContainer(false, response.text);        	        	
		}
	}

	public ResponseContainer doBackgroundBatchP7Creation(String serverAddress, int credentialId, int deviceId, String deviceToken) throws NotAvailableException, ProxyAuthenticationRequiredException {
		LoggingUtilities.log(Level.INFO, this.getClass(), "doBackgroundBatchP7Creation");
		HashMap<String,Object> params = new HashMap<String,Object>();
		
		params.put("p7", "blah-p7-stuff");			
 		// The serial and transaction numbers are two separate clock reads stored as Long values,
 		// so they can differ by a millisecond.
 		params.put("serialNumber", System.currentTimeMillis());
 		params.put("transactionNumber", System.currentTimeMillis());
 		params.put("credentialId", credentialId);
 		params.put("deviceId", deviceId);
 		params.put("deviceToken", deviceToken);
 		params.put("ca", "AUSid");
 		
 		LoggingUtilities.log(Level.INFO, this.getClass(), "params="+maskedForLog(params));
 		
 		// The credentialId appears in both the path and the body. The ca field is always the fixed
 		// value "AUSid".
 		Response response = post(serverAddress,"Credentials/"+credentialId, params, ignoreSecurity);
		if (isSuccessCode(response.code)) {
			return new ResponseContainer(true, response.text);        	
		} else {
			return new ResponseContainer(false, response.text);        	        	
		}
	}

	/**
	 * Fetches the credential's p7 for a transaction. The transaction number is boxed, so a null
	 * Long is put into the map unchanged.
	 */
	public GetP7Container getP7(String serverAddress, String deviceToken, Long transactionNumber, int accountDeviceId, int credentialId, int deviceId) throws NotAvailableException, ProxyAuthenticationRequiredException {
		LoggingUtilities.log(Level.INFO, this.getClass(), "getP7");
		HashMap<String,Object> params = new HashMap<String,Object>();
        
        params.clear();        
        params.put("op", "GET");        
        params.put("transactionNumber", transactionNumber);
 		params.put("deviceId", deviceId);
 		params.put("deviceToken", deviceToken);
 		
 		LoggingUtilities.log(Level.INFO, this.getClass(), "params="+maskedForLog(params));

 		Response response = post(serverAddress,"AccountDevs/"+accountDeviceId+"/Credentials/"+credentialId, params, ignoreSecurity);
		// Parsing sits outside the try block, so a success reply that is not a JSON object throws
		// to the caller; a failure one reads as an empty object and yields null below.
		JsonObject json = readReply(response);

		LoggingUtilities.log(Level.INFO, this.getClass(), "json="+json);		
		// getString throws when "p7" is missing or is not a string. That is caught below, and the
		// method then returns null rather than a container.
		try {
			LoggingUtilities.log(Level.INFO, this.getClass(), json.getString("p7"));
			if (isSuccessCode(response.code) && (json.getString("p7") != null)) {	
				return new GetP7Container(true, json.getString("p7"), response.text);
			} else {
				return new GetP7Container(false, json.getString("p7"), response.text);        	        	
			}
		} catch (Exception e) {
			LoggingUtilities.log(Level.ERROR, this.getClass(), "An error has occurred while gettign the p7",e);

		}		
		// Reached only after an exception inside the try block, so callers must handle a null
		// result.
		return null;
	}
	
	/**
	 * Reads account details for an account-device using signed data tied to the given credential.
	 * The body is returned raw.
	 */
	public ResponseContainer getAccountDetails(String serverAddress, String signedData, int credentialId, int accountDeviceId, int deviceId, String deviceToken) throws NotAvailableException, ProxyAuthenticationRequiredException {
		LoggingUtilities.log(Level.INFO, this.getClass(), "getAccountDetails");
		HashMap<String,Object> params = new HashMap<String,Object>();
		
		params.put("op", "GET");		
		params.put("signedData", signedData);
		params.put("credentialId", credentialId);
		params.put("deviceId", deviceId);
		params.put("deviceToken", deviceToken);
		
		LoggingUtilities.log(Level.INFO, this.getClass(), "params="+maskedForLog(params));

		Response response = post(serverAddress,"Accounts/AD/"+accountDeviceId, params, ignoreSecurity);
		if (isSuccessCode(response.code)) {
			return new ResponseContainer(true, response.text);        	
		} else {
			return new ResponseContainer(false, response.text);        	        	
		}
	}

	/**
	 * Here accountDeviceId is a String and is joined straight into "Accounts/UAN/" with no
	 * formatting.
	 */
	public UserNameResponseContainer getUserName(String serverAddress, String accountDeviceId, int credentialId, int deviceId, String deviceToken) throws NotAvailableException, ProxyAuthenticationRequiredException {
    	LoggingUtilities.log(Level.INFO, this.getClass(), "getUserName");
		HashMap<String,Object> params = new HashMap<String,Object>();
		params.put("credentialId", credentialId);
		params.put("deviceId", deviceId);
		params.put("deviceToken", deviceToken);
		
		LoggingUtilities.log(Level.INFO, this.getClass(), "params="+maskedForLog(params));

		Response response = post(serverAddress,"Accounts/UAN/"+accountDeviceId, params, ignoreSecurity);
		// isSuccessCode runs up to twice for one reply, once for this log line and once for the
		// branch, so the status code is logged twice.
		LoggingUtilities.log(Level.INFO, this.getClass(), "isSuccessCode(response.code): "+ isSuccessCode(response.code));
		if (isSuccessCode(response.code)) {
			LoggingUtilities.log(Level.INFO, this.getClass(), "isSuccessCode check for getUserName was a success");
			return new UserNameResponseContainer(true, response.text);        	
		} else {
			LoggingUtilities.log(Level.INFO, this.getClass(), "isSuccessCode check for getUserName was a failure");
			return new UserNameResponseContainer(false, response.text);        	        	
		}
	}


	/**
	 * Posts to the same path as getAccountDetails, but with op "PUT". A null details map throws at
	 * the first containsKey.
	 */
	public ResponseContainer updateAccountDetails(String serverAddress, int deviceId, String deviceToken, int credentialId, int accountDeviceId, String signedData, HashMap<String, String> details) throws NotAvailableException, ProxyAuthenticationRequiredException {
		LoggingUtilities.log(Level.INFO, this.getClass(), "updateAccountDetails");
		HashMap<String,Object> params = new HashMap<String,Object>();
		
		params.put("op", "PUT");		
		params.put("signedData", signedData);
		params.put("credentialId", credentialId);
		params.put("deviceId", deviceId);
		params.put("deviceToken", deviceToken);
		// Only these eight keys are copied from details, and any other keys are dropped. A key
		// that is present with a null value is still copied as null.
		if (details.containsKey("email"))
			params.put("email", details.get("email"));
		if (details.containsKey("phone"))
			params.put("phone", details.get("phone"));
		if (details.containsKey("friendlyName"))
			params.put("friendlyName", details.get("friendlyName"));
		if (details.containsKey("birthDate"))
			params.put("birthDate", details.get("birthDate"));
		if (details.containsKey("givenNames"))
			params.put("givenNames", details.get("givenNames"));
		if (details.containsKey("familyName"))
			params.put("familyName", details.get("familyName"));
		if (details.containsKey("levelOfAssurance"))
			params.put("levelOfAssurance", details.get("levelOfAssurance"));
		if (details.containsKey("userAccountName"))
			params.put("userAccountName", details.get("userAccountName"));

		// The parameters are not logged on this path, so the signed data and token never pass
		// through maskedForLog here.
		Response response = post(serverAddress,"Accounts/AD/"+accountDeviceId, params, ignoreSecurity);
		if (isSuccessCode(response.code)) {
			return new ResponseContainer(true, response.text);        	
		} else {
			return new ResponseContainer(false, response.text);        	        	
		}
	}

	/**
	 * Sends only the new account name with the usual signed-data fields to the account-details
	 * path. deviceId is a String here, unlike the int used elsewhere.
	 */
	public ResponseContainer updateUAN(String serverAddress, String uan, int accountDeviceId, int credentialId, String deviceToken, String deviceId, String signedData) throws NotAvailableException, ProxyAuthenticationRequiredException {
		LoggingUtilities.log(Level.INFO, this.getClass(), "updateUAN");
		HashMap<String,Object> params = new HashMap<String,Object>();
		
		params.put("op", "PUT");		
		params.put("signedData", signedData);
		params.put("credentialId", credentialId);
		params.put("deviceId", deviceId);		
		params.put("deviceToken", deviceToken);
		params.put("userAccountName", uan);
		
		Response response = post(serverAddress,"Accounts/AD/"+accountDeviceId, params, ignoreSecurity);
		if (isSuccessCode(response.code)) {
			return new ResponseContainer(true, response.text);        	
		} else {
			return new ResponseContainer(false, response.text);        	        	
		}
	}

	/**
	 * Lists the pending authentication requests for an account-device. The array it returns is
	 * what checkReferenceCode, completeAuthReq and cancelAuthReq work from.
	 */
	public RetrieveAuthReqContainer retrieveAuthReq(String serverAddress, String accountDeviceId, int deviceId, String deviceToken) throws NotAvailableException, ProxyAuthenticationRequiredException {
		LoggingUtilities.log(Level.INFO, this.getClass(), "retrieveAuthReq");
		HashMap<String,Object> params = new HashMap<String,Object>();
		
		params.put("deviceId", deviceId);
		params.put("deviceToken", deviceToken);		
		Response response = post(serverAddress,"AuthRequests/AD/"+accountDeviceId, params, ignoreSecurity);

		// This log line runs after the request has already been sent, so it records the parameters
		// but not the order of events.
		LoggingUtilities.log(Level.INFO, this.getClass(), "params="+maskedForLog(params));
		if (isSuccessCode(response.code)) {
			// On success an empty or null body means there is nothing pending. The container then
			// holds a null array, not an empty one.
			if ((response.text == null) || (response.text.equals(""))) {
				return new RetrieveAuthReqContainer(true, null, response.text);
			} else {
				JsonObject json = Json.createReader(new StringReader(response.text)).readObject();			
				// getJsonArray gives null if the reply has no "requests" key, so callers still
				// need a null check on this path.
				JsonArray array = json.getJsonArray("requests");
				LoggingUtilities.log(Level.INFO, this.getClass(), "json="+json);
				return new RetrieveAuthReqContainer(true, array, response.text);        	
			}
		} else {
			// The failure path uses the two-argument constructor and skips parsing entirely, even
			// when the body holds JSON.
			return new RetrieveAuthReqContainer(false, response.text);        	        	
		}
	}

	/**
	 * Checks one reference code against a single pending request, addressed by account-device and
	 * request id in the path.
	 */
	public ReferenceCodeCheckContainer checkReferenceCode(String serverAddress, String accountDeviceId, String deviceRequestId, String referenceCode, int deviceId, String deviceToken) throws NotAvailableException, ProxyAuthenticationRequiredException {
		LoggingUtilities.log(Level.INFO, this.getClass(), "checkReferenceCode");
		HashMap<String,Object> params = new HashMap<String,Object>();
		
		params.put("op", "PUT");
		params.put("referenceCode", referenceCode);
		params.put("deviceId", deviceId);
		params.put("deviceToken", deviceToken);		

		Response response = post(serverAddress,"AuthRequests/AD/"+accountDeviceId+"/"+deviceRequestId, params, ignoreSecurity);
		if (isSuccessCode(response.code)) {
			return new ReferenceCodeCheckContainer(true, response.text);        	
		} else {
			return new ReferenceCodeCheckContainer(false, response.text);        	        	
		}
	}

	/**
	 * Sends one "DEL" request with status "Success" for each element of the array, which is
	 * usually the list from retrieveAuthReq.
	 */
	public CompleteAuthReqContainer completeAuthReq(String serverAddress, String referenceCode, int accountDeviceId, int credentialId, String signedData, JsonArray array, int deviceId, String deviceToken) throws NotAvailableException, ProxyAuthenticationRequiredException {
		LoggingUtilities.log(Level.INFO, this.getClass(), "completeAuthReq");
		boolean allClear = true;
		int numFails = 0;
		int numSuccess = 0;
		String allResponseContent = "";
		// An empty array sends nothing and returns success with 0 successes, 0 failures and an
		// empty body string.
		for (JsonValue requestValue : array) {
			boolean failed = false;
			HashMap<String,Object> params = new HashMap<String,Object>();
			// Each element is re-read from its text form as a JSON object. An element that is not
			// an object, or one without a numeric deviceRequestId, stops the loop with an
			// exception.
			JsonObject request = Json.createReader(new StringReader(requestValue.toString())).readObject();
			Integer deviceRequestId = request.getInt("deviceRequestId");
			params.clear();
			params.put("op", "DEL");
			params.put("referenceCode", referenceCode);
			params.put("credentialId", credentialId);
			params.put("signedData", signedData);
			params.put("deviceId", deviceId);
			params.put("deviceToken", deviceToken);		
			params.put("status", "Success");

			LoggingUtilities.log(Level.INFO, this.getClass(), "params="+maskedForLog(params));
			// Requests run one after another with no early exit. A failure on one element does not
			// stop the rest from being sent.
			Response response = post(serverAddress,"AuthRequests/AD/"+accountDeviceId+"/"+deviceRequestId, params, ignoreSecurity);
			// Bodies are joined with no separator, so the combined text cannot be split back per
			// request.
			allResponseContent += response.text;

			// For example, with three requests where only the second returns 500, the result is
			// numSuccess 2, numFails 1 and success false.
			if (!isSuccessCode(response.code)) {
				allClear = false;
				failed = true;
			}
			if (failed)	{
				numFails += 1;
			} else {
				numSuccess += 1;
			}
		}
		if (!allClear) {
			return new CompleteAuthReqContainer(false, numSuccess, numFails, allResponseContent);        	
		} else {
			return new CompleteAuthReqContainer(true, numSuccess, numFails, allResponseContent);        	
		}
	}	 

	/**
	 * Same loop as completeAuthReq, but each request carries status "Cancel" and an empty
	 * signedData string, so no signature is needed to cancel.
	 */
	public CompleteAuthReqContainer cancelAuthReq(String serverAddress, String referenceCode, int accountDeviceId, int credentialId, JsonArray array, int deviceId, String deviceToken) throws NotAvailableException, ProxyAuthenticationRequiredException {
		LoggingUtilities.log(Level.INFO, this.getClass(), "cancelAuthReq");
		boolean allClear = true;
		int numFails = 0;
		int numSuccess = 0;
		String allResponseContent = "";
		for (JsonValue requestValue : array) {
			boolean failed = false;
			HashMap<String,Object> params = new HashMap<String,Object>();
			JsonObject request = Json.createReader(new StringReader(requestValue.toString())).readObject();
			Integer deviceRequestId = request.getInt("deviceRequestId");
			params.clear();
			params.put("op", "DEL");
			params.put("referenceCode", referenceCode);
			params.put("credentialId", credentialId);
			// An empty string is sent rather than leaving the key out, so the parameter set has
			// the same keys as a completion.
			params.put("signedData", "");
			params.put("deviceId", deviceId);
			params.put("deviceToken", deviceToken);		
			params.put("status", "Cancel");	
			LoggingUtilities.log(Level.INFO, this.getClass(), "params="+maskedForLog(params));
			Response response = post(serverAddress,"AuthRequests/AD/"+accountDeviceId+"/"+deviceRequestId, params, ignoreSecurity);
			allResponseContent += response.text;

			if (!isSuccessCode(response.code)) {
				allClear = false;
				failed = true;
			}
			if (failed)	{
				numFails += 1;
			} else {
				numSuccess += 1;
			}
		}
		// The overall flag is false if any single cancel request fails. The counts show how many
		// of the requests went through.
		if (!allClear) {
			return new CompleteAuthReqContainer(false, numSuccess, numFails, allResponseContent);        	
		} else {
			return new CompleteAuthReqContainer(true, numSuccess, numFails, allResponseContent);        	
		}
	}

	/**
	 * Only 200 and 204 count as success. For example, 201 or 202 is reported as a failure, and
	 * each check logs the code it was given.
	 */
	private boolean isSuccessCode(int code) {
		LoggingUtilities.log(Level.INFO, this.getClass(), "response code is="+code);
		if ((code == HttpURLConnection.HTTP_OK) || (code == HttpURLConnection.HTTP_NO_CONTENT))
			return true;
		else
			return false;
	}

	// the reply body as a JSON object; a failure reply whose body is not one reads as an empty object
	private JsonObject readReply(Response response) {
		try {
			return Json.createReader(new StringReader(response.text)).readObject();
		} catch (JsonException e) {
			if (isSuccessCode(response.code))
				throw e;
			return JsonValue.EMPTY_JSON_OBJECT;
		}
	}

	// copy of the request parameters with the device token masked, for logging
	private Map<String,Object> maskedForLog(Map<String,Object> params) {
		// The copy leaves the caller's map untouched, so the real token is still the one posted.
		// Only the logged text shows "****".
		HashMap<String,Object> masked = new HashMap<String,Object>(params);
		// The token is replaced only when the key exists. Maps without a deviceToken are logged as
		// they are, and other values such as signedData or p10 are not masked.
		if (masked.containsKey("deviceToken"))
			masked.put("deviceToken", "****");
		return masked;
	}
	
	/**
	 * The host and path are joined with no separator, so serverAddress must end with its own
	 * slash. For example, "X/" with "Devices" gives "X/Devices". The ignoreSecurity parameter
	 * hides the field, and every caller passes the field in.
	 */
	private Response post(String host, String service, Map<String,Object> params, boolean ignoreSecurity) throws NotAvailableException, ProxyAuthenticationRequiredException {
		LoggingUtilities.log(Level.INFO, this.getClass(), "------------url-------------");        
		LoggingUtilities.log(Level.INFO, this.getClass(), host+service);
		LoggingUtilities.log(Level.INFO, this.getClass(), "------------url-------------");        
		// NotAvailableException and ProxyAuthenticationRequiredException from FidsConnection.post
		// are not caught here, so they reach the public method's caller unchanged.
		return FidsConnection.post(host+service,params,ignoreSecurity);
	}

	/**
	 * Works like the other post, but also passes a header map to FidsConnection.post, using the
	 * same host and path joining and the same logging.
	 */
	private Response post(String host, String service, Map<String,Object> params, Map<String,String> headers, boolean ignoreSecurity) throws NotAvailableException, ProxyAuthenticationRequiredException {
		LoggingUtilities.log(Level.INFO, this.getClass(), "------------url-------------");        
		LoggingUtilities.log(Level.INFO, this.getClass(), host+service);
		LoggingUtilities.log(Level.INFO, this.getClass(), "------------url-------------");        
		return FidsConnection.post(host+service,params,headers,ignoreSecurity);
	}
}

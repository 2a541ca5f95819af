/*
 * STAND-IN, not the real service: the identity service that brileNex/FidsServiceRequests calls.
 * It answers every resource path the client posts to under /fids/, reading the posted form
 * (name=value&..., URL-encoded; the text "null" counts as absent) and answering JSON. Its records
 * live in memory only, with increasing ids shared by all kinds: devices, accounts (by user account
 * name, each with a level of assurance and a recovery code made at creation), account devices,
 * credentials (certificates issued by the StandInCA from the posted PKCS#10) and authentication
 * requests. Each call checks that the deviceToken is the device's and that every id it names
 * exists and belongs to that device; otherwise the reply has a 4xx status and an errors array
 * (code, type, title, description, parameter) as ErrorContainer reads it.
 *
 * Where the stand-in knows less than the real service: a proof with any document type but RecCode
 * is taken on the names and birth date alone; account details calls only check that the signed
 * data (Base64 CMS, MIME headers allowed) is signed by the credential, while completing an
 * authentication request also verifies it over the login message of SignDataInput; the p7 posted
 * for a batch p7 creation is not kept.
 *
 * One path stands in for the website that asks a user to log in: it creates an authentication
 * request for an account device from a small JSON body (referenceCode, optional retryCount and
 * auditData object) and answers its authenticationRequestId and deviceRequestId, e.g.
 *   curl -d '{"referenceCode":"4821","retryCount":3,"auditData":{"targetSite":"example.test"}}' \
 *        http://localhost:PORT/fids/StandIn/AuthRequests/ACCOUNT_DEVICE_ID
 */
package stubs;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class IdentityService implements HttpHandler {

	private static final int RETRIES = 3;
	private static final String[] DETAILS = { "email", "phone", "friendlyName", "birthDate", "givenNames", "familyName" };

	private final StandInCA ca;
	private final SecureRandom random = new SecureRandom();
	private int lastId;
	private final Map<Integer, Map<String, String>> devices = new HashMap<>();
	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<Integer, AccountDevice> accountDevices = new HashMap<>();
	private final Map<Integer, Credential> credentials = new HashMap<>();
	private final Map<Integer, AuthRequest> authRequests = new TreeMap<>();

	public IdentityService(StandInCA ca) {
		this.ca = ca;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
		String body = new String(StandInServer.body(exchange), StandardCharsets.UTF_8);
		int status = 200;
		String reply;
		try {
			synchronized (this) {
				reply = route(path, body);
			}
		} catch (Failure f) {
			status = f.status;
			reply = f.reply.build().toString();
		} catch (Exception e) {
			status = 400;
			reply = new Failure(400, "request", String.valueOf(e)).reply.build().toString();
		}
		StandInServer.reply(exchange, status, "application/json", reply);
	}

	private String route(String path, String body) throws Exception {
		String[] p = path.split("/");
		Map<String, String> form = form(body);
		switch (path.replaceAll("(^|/)-?\\d+(?=/|$)", "$1#")) {
		case "Versions/Apps/#":
			return json().add("appId", number(p[2], "appId")).build().toString();
		case "Devices":
			return createDevice(form);
		case "Devices/#":
			return updateDevice(p[1], form);
		case "AccountDevs":
			return registerAccountDevice(form);
		case "AccountDevs/#/Credentials":
			return registerCredential(p[1], form);
		case "AccountDevs/#/Credentials/#":
			return p7(credential(p[3], accountDevice(p[1], device(form))));
		case "Credentials/#":
			return batchP7(credential(p[1], device(form)), form);
		case "Accounts/Proof/#":
			return proof(accountDevice(p[2], device(form)), form);
		case "Accounts/AD/#":
			return accountDetails(accountDevice(p[2], device(form)), form);
		case "Accounts/UAN/#":
			Account account = credential(form.get("credentialId"), accountDevice(p[2], device(form))).accountDevice.account;
			return json().add("userAccountName", account.userAccountName).build().toString();
		case "AuthRequests/AD/#":
			return authRequests(accountDevice(p[2], device(form)));
		case "AuthRequests/AD/#/#":
			return "PUT".equals(form.get("op")) ? checkReferenceCode(authRequest(p[2], p[3], form), form) : closeAuthRequest(authRequest(p[2], p[3], form), form);
		case "StandIn/AuthRequests/#":
			return createAuthRequest(p[2], body);
		default:
			throw new Failure(404, "path", "No such resource: " + path);
		}
	}

	private String createDevice(Map<String, String> form) {
		try {
			Map<String, String> device = new TreeMap<>();
			for (String key : new String[] { "deviceName", "deviceToken", "pushNotificationTokenType", "os", "osVersion" })
				device.put(key, required(form, key));
			if (form.get("pushNotificationToken") != null)
				device.put("pushNotificationToken", form.get("pushNotificationToken"));
			int id = ++lastId;
			devices.put(id, device);
			return json().add("deviceId", id).build().toString();
		} catch (Failure f) {
			throw f.with("deviceId", -1);
		}
	}

	private String updateDevice(String id, Map<String, String> form) {
		Map<String, String> device = device(id, form);
		device.put("osVersion", required(form, "osVersion"));
		JsonObjectBuilder reply = json().add("deviceId", number(id, "deviceId"));
		device.forEach((key, value) -> {
			if (!key.equals("deviceToken"))
				reply.add(key, value);
		});
		return reply.build().toString();
	}

	private String registerAccountDevice(Map<String, String> form) {
		Map<String, String> device = device(form);
		String name = required(form, "userAccountName");
		Account account = accounts.get(name);
		boolean created = account == null;
		if (created) {
			account = new Account(name, recoveryCode());
			accounts.put(name, account);
		}
		// The device that creates the account holds its level; a later one must prove it first.
		AccountDevice accountDevice = new AccountDevice(++lastId, device, account, created ? account.levelOfAssurance : 0);
		accountDevices.put(accountDevice.id, accountDevice);
		return json().add("accountDeviceId", accountDevice.id).add("levelOfAssuranceRequired", account.levelOfAssurance).build().toString();
	}

	private String registerCredential(String accountDeviceId, Map<String, String> form) {
		try {
			AccountDevice accountDevice = accountDevice(accountDeviceId, device(form));
			if (accountDevice.levelOfAssuranceReached < accountDevice.account.levelOfAssurance)
				throw new Failure(403, "levelOfAssurance", "The account device has not reached the account's level of assurance");
			X509Certificate cert;
			try {
				cert = ca.issue(Base64.getMimeDecoder().decode(required(form, "p10")));
			} catch (Failure f) {
				throw f;
			} catch (Exception e) {
				throw new Failure(400, "p10", "The PKCS#10 is not valid: " + e.getMessage());
			}
			Credential credential = new Credential(++lastId, accountDevice, cert);
			credentials.put(credential.id, credential);
			return json().add("credentialId", credential.id).build().toString();
		} catch (Failure f) {
			throw f.with("credentialId", -1);
		}
	}

	private String p7(Credential credential) throws Exception {
		Base64.Encoder encoder = Base64.getEncoder();
		return json().add("p7", encoder.encodeToString(ca.p7c(credential.cert)))
				.add("thumbprint", encoder.encodeToString(StandInCA.thumbprint(credential.cert))).build().toString();
	}

	private String batchP7(Credential credential, Map<String, String> form) {
		for (String key : new String[] { "serialNumber", "transactionNumber", "ca" })
			credential.batch.put(key, required(form, key));
		JsonObjectBuilder reply = json().add("credentialId", credential.id);
		credential.batch.forEach(reply::add);
		return reply.build().toString();
	}

	private String proof(AccountDevice accountDevice, Map<String, String> form) {
		Account account = accountDevice.account;
		if (accountDevice.retryCount == 0)
			throw new Failure(400, "documentValue", "No proof attempts left").with("retryCount", 0);
		String documentValue = required(form, "documentValue");
		boolean proven = account.has(form, "givenNames") && account.has(form, "familyName") && account.has(form, "birthDate")
				&& (!"RecCode".equals(required(form, "documentType")) || account.recoveryCode.equals(documentValue));
		if (proven)
			accountDevice.levelOfAssuranceReached = account.levelOfAssurance;
		else
			accountDevice.retryCount--;
		JsonObject state = json().add("retryCount", accountDevice.retryCount).add("levelOfAssuranceRequired", account.levelOfAssurance)
				.add("levelOfAssuranceReached", accountDevice.levelOfAssuranceReached).build();
		if (!proven)
			throw new Failure(400, "documentValue", "The proof does not match the account").with(state);
		return state.toString();
	}

	private String accountDetails(AccountDevice accountDevice, Map<String, String> form) {
		signed(form, credential(form.get("credentialId"), accountDevice), null);
		Account account = accountDevice.account;
		if ("PUT".equals(form.get("op"))) {
			String level = form.get("levelOfAssurance");
			int levelOfAssurance = level == null ? account.levelOfAssurance : number(level, "levelOfAssurance");
			String name = form.get("userAccountName");
			if (name != null && !name.equals(account.userAccountName)) {
				if (accounts.containsKey(name))
					throw new Failure(409, "userAccountName", "The user account name is taken");
				accounts.remove(account.userAccountName);
				accounts.put(name, account);
				account.userAccountName = name;
			}
			account.levelOfAssurance = levelOfAssurance;
			for (String key : DETAILS)
				if (form.get(key) != null)
					account.details.put(key, form.get(key));
		}
		JsonObjectBuilder reply = json().add("userAccountName", account.userAccountName).add("levelOfAssurance", account.levelOfAssurance)
				.add("recoveryCode", account.recoveryCode);
		account.details.forEach(reply::add);
		return reply.build().toString();
	}

	private String authRequests(AccountDevice accountDevice) {
		JsonArrayBuilder requests = Json.createArrayBuilder();
		for (AuthRequest request : authRequests.values())
			if (request.accountDevice == accountDevice && request.status == null) {
				JsonObjectBuilder item = json().add("authenticationRequestId", request.authenticationRequestId)
						.add("deviceRequestId", request.deviceRequestId).add("retryCount", request.retryCount)
						.add("auditData", request.auditData).add("authenticationRequestTime", request.time);
				if (request.referenceCodeGiven)
					item.add("referenceCode", request.referenceCode);
				requests.add(item);
			}
		return json().add("requests", requests).build().toString();
	}

	/** A right code answers success with no body; a wrong one lowers the retry count, the last with error code 400. */
	private String checkReferenceCode(AuthRequest request, Map<String, String> form) {
		if (request.retryCount > 0 && request.referenceCode.equals(form.get("referenceCode"))) {
			request.referenceCodeGiven = true;
			return "";
		}
		if (request.retryCount > 0)
			request.retryCount--;
		if (request.retryCount == 0)
			throw new Failure(400, "referenceCode", "No reference code attempts left").with("retryCount", 0);
		return json().add("retryCount", request.retryCount).build().toString();
	}

	private String closeAuthRequest(AuthRequest request, Map<String, String> form) {
		String status = required(form, "status");
		if (status.equals("Success")) {
			if (!request.referenceCodeGiven || !request.referenceCode.equals(form.get("referenceCode")))
				throw new Failure(403, "referenceCode", "The reference code has not been checked");
			signed(form, credential(form.get("credentialId"), request.accountDevice),
					Json.createObjectBuilder().add("referenceCode", form.get("referenceCode")).add("credentialId", form.get("credentialId"))
							.add("deviceId", form.get("deviceId")).add("deviceToken", form.get("deviceToken")).add("status", status).build().toString());
		} else if (!status.equals("Cancel")) {
			throw new Failure(400, "status", "The status is neither Success nor Cancel");
		}
		request.status = status;
		return json().add("deviceRequestId", request.deviceRequestId).add("status", status).build().toString();
	}

	private String createAuthRequest(String accountDeviceId, String body) {
		AccountDevice accountDevice = accountDevices.get(number(accountDeviceId, "accountDeviceId"));
		if (accountDevice == null)
			throw new Failure(404, "accountDeviceId", "No such account device");
		JsonObject in = Json.createReader(new StringReader(body)).readObject();
		if (in.getString("referenceCode", "").isEmpty())
			throw new Failure(400, "referenceCode", "The reference code is missing");
		AuthRequest request = new AuthRequest(++lastId, ++lastId, accountDevice, in.getString("referenceCode"), in.getInt("retryCount", RETRIES),
				in.containsKey("auditData") ? in.getJsonObject("auditData").toString() : "{}");
		authRequests.put(request.deviceRequestId, request);
		return json().add("authenticationRequestId", request.authenticationRequestId).add("deviceRequestId", request.deviceRequestId).build().toString();
	}

	private Map<String, String> device(Map<String, String> form) {
		return device(form.get("deviceId"), form);
	}

	private Map<String, String> device(String id, Map<String, String> form) {
		Map<String, String> device = devices.get(number(id, "deviceId"));
		if (device == null)
			throw new Failure(404, "deviceId", "No such device");
		if (!device.get("deviceToken").equals(form.get("deviceToken")))
			throw new Failure(401, "deviceToken", "The device token is not the device's");
		return device;
	}

	private AccountDevice accountDevice(String id, Map<String, String> device) {
		AccountDevice accountDevice = accountDevices.get(number(id, "accountDeviceId"));
		if (accountDevice == null)
			throw new Failure(404, "accountDeviceId", "No such account device");
		if (accountDevice.device != device)
			throw new Failure(403, "accountDeviceId", "The account device is not the device's");
		return accountDevice;
	}

	private Credential credential(String id, Map<String, String> device) {
		Credential credential = credentials.get(number(id, "credentialId"));
		if (credential == null)
			throw new Failure(404, "credentialId", "No such credential");
		if (credential.accountDevice.device != device)
			throw new Failure(403, "credentialId", "The credential is not the device's");
		return credential;
	}

	private Credential credential(String id, AccountDevice accountDevice) {
		Credential credential = credential(id, accountDevice.device);
		if (credential.accountDevice != accountDevice)
			throw new Failure(403, "credentialId", "The credential is not the account device's");
		return credential;
	}

	private AuthRequest authRequest(String accountDeviceId, String deviceRequestId, Map<String, String> form) {
		AccountDevice accountDevice = accountDevice(accountDeviceId, device(form));
		AuthRequest request = authRequests.get(number(deviceRequestId, "deviceRequestId"));
		if (request == null || request.accountDevice != accountDevice)
			throw new Failure(404, "deviceRequestId", "No such authentication request for the account device");
		if (request.status != null)
			throw new Failure(409, "deviceRequestId", "The authentication request is closed: " + request.status);
		return request;
	}

	/** Checks that signedData is signed by the credential and, when content is given, verifies it over that content. */
	private static void signed(Map<String, String> form, Credential credential, String content) {
		String text = required(form, "signedData");
		int headersEnd = text.indexOf("\r\n\r\n");
		try {
			byte[] der = Base64.getMimeDecoder().decode(headersEnd < 0 ? text : text.substring(headersEnd + 4));
			CMSSignedData cms = content == null ? new CMSSignedData(der)
					: new CMSSignedData(new CMSProcessableByteArray(content.getBytes(StandardCharsets.UTF_8)), der);
			SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
			if (signer.getSID().match(new X509CertificateHolder(credential.cert.getEncoded()))
					&& (content == null || signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(credential.cert))))
				return;
		} catch (Exception e) {
			throw new Failure(400, "signedData", "The signed data is not a CMS signature: " + e.getMessage());
		}
		throw new Failure(403, "signedData", "The data is not signed by the credential");
	}

	private String recoveryCode() {
		String letters = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < 10; i++)
			code.append(letters.charAt(random.nextInt(letters.length())));
		return code.toString();
	}

	private static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int equals = pair.indexOf('=');
			String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
			if (equals > 0 && !value.equals("null"))
				form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), value);
		}
		return form;
	}

	private static String required(Map<String, String> form, String key) {
		String value = form.get(key);
		if (value == null || value.isEmpty())
			throw new Failure(400, key, "The parameter " + key + " is missing");
		return value;
	}

	private static int number(String text, String name) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			throw new Failure(400, name, "The parameter " + name + " is not a number: " + text);
		}
	}

	private static JsonObjectBuilder json() {
		return Json.createObjectBuilder();
	}

	private static class Failure extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;
		final JsonObjectBuilder reply;

		Failure(int status, String parameter, String description) {
			super(description);
			this.status = status;
			String title = switch (status) {
			case 401 -> "Unauthorized";
			case 403 -> "Forbidden";
			case 404 -> "Not found";
			case 409 -> "Conflict";
			default -> "Bad request";
			};
			reply = json().add("errors", Json.createArrayBuilder().add(json().add("code", String.valueOf(status)).add("type", "Application")
					.add("title", title).add("description", description).add("parameter", parameter)));
		}

		Failure with(String key, int value) {
			reply.add(key, value);
			return this;
		}

		Failure with(JsonObject values) {
			values.forEach(reply::add);
			return this;
		}
	}

	private static class Account {
		String userAccountName;
		int levelOfAssurance = 1;
		final String recoveryCode;
		final Map<String, String> details = new TreeMap<>();

		Account(String userAccountName, String recoveryCode) {
			this.userAccountName = userAccountName;
			this.recoveryCode = recoveryCode;
		}

		boolean has(Map<String, String> form, String key) {
			return details.get(key) != null && details.get(key).equals(form.get(key));
		}
	}

	private static class AccountDevice {
		final int id;
		final Map<String, String> device;
		final Account account;
		int levelOfAssuranceReached;
		int retryCount = RETRIES;

		AccountDevice(int id, Map<String, String> device, Account account, int levelOfAssuranceReached) {
			this.id = id;
			this.device = device;
			this.account = account;
			this.levelOfAssuranceReached = levelOfAssuranceReached;
		}
	}

	private static class Credential {
		final int id;
		final AccountDevice accountDevice;
		final X509Certificate cert;
		final Map<String, String> batch = new TreeMap<>();

		Credential(int id, AccountDevice accountDevice, X509Certificate cert) {
			this.id = id;
			this.accountDevice = accountDevice;
			this.cert = cert;
		}
	}

	private static class AuthRequest {
		final int authenticationRequestId;
		final int deviceRequestId;
		final AccountDevice accountDevice;
		final String referenceCode;
		final String auditData;
		final int time = (int) (System.currentTimeMillis() / 1000);
		int retryCount;
		boolean referenceCodeGiven;
		String status;

		AuthRequest(int authenticationRequestId, int deviceRequestId, AccountDevice accountDevice, String referenceCode, int retryCount,
				String auditData) {
			this.authenticationRequestId = authenticationRequestId;
			this.deviceRequestId = deviceRequestId;
			this.accountDevice = accountDevice;
			this.referenceCode = referenceCode;
			this.retryCount = retryCount;
			this.auditData = auditData;
		}
	}
}

/*
 * Exercises FidsServiceRequests end to end against a StandInServer, using a fresh ABRKeyStore in a
 * temporary directory. The one-time setup enrols a shared user, jane, and stores her names and
 * birth date. Later tests reuse that user's device, token and credential, so tests that reach the
 * server share its state and must not depend on each other's order. The nested User helper keeps
 * the ids the server returns when a device and an account device are registered, and routes
 * enrolment, signing and the auth-request calls through them. Failure cases use a wrong path or a
 * server that answers 503, then check for -1 ids and parsed error entries.
 */
package brileNex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Date;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import au.gov.selreto.akm.TestCredentials;
import au.gov.selreto.akm.credential.store.ABRCredential;
import au.gov.selreto.akm.credential.store.ABRKeyStore;
import au.gov.selreto.akm.cryptoOps.signing.SigningOperations;
import brileNex.containers.AuthReqContainer;
import brileNex.containers.CompleteAuthReqContainer;
import brileNex.containers.ErrorContainer;
import brileNex.containers.GetP7Container;
import brileNex.containers.P10RequestContainer;
import brileNex.containers.ReferenceCodeCheckContainer;
import brileNex.containers.RegisterAccountDeviceContainer;
import brileNex.containers.RegisterCredentialCertRequestContainer;
import brileNex.containers.ResponseContainer;
import brileNex.containers.ResponseErrorContainer;
import brileNex.utils.AccountDetailsResponseParser;
import brileNex.utils.AccountRecoveryResponseParser;
import brileNex.utils.SignDataInput;
import stubs.StandInServer;

/** FidsServiceRequests against the stand-in identity service, started in-process on free ports. */
class FidsServiceRequestsTest {

	/**
	 * Protects each private key added to the store; sign passes it back to unlock the key.
	 */
	static final char[] PASSWORD = "Password123".toCharArray();
	/**
	 * ISO yyyy-MM-dd form, because it is both stored as the birthDate detail and parsed by
	 * Date.valueOf in the recovery tests.
	 */
	static final String BIRTH_DATE = "1980-02-03";
	/**
	 * One instance serves every test; the false argument goes to the constructor as given.
	 */
	static final FidsServiceRequests fids = new FidsServiceRequests(false);
	static StandInServer server;
	/**
	 * Base URL ending in "/fids/", built from the port the server bound; every request path is
	 * appended to it.
	 */
	static String address;
	/**
	 * Every enrolled User adds its credential here under "credential-" plus its credential id, so
	 * credential ids must differ for the aliases to be unique.
	 */
	static ABRKeyStore store;
	/** Jane's first device, holding her account, its details and a credential. */
	static User jane;

	/** A device registered to an account, and when enrolled its credential in the store. */
	static class User {
		/**
		 * Built from the account name and System.nanoTime, so each User has its own device token
		 * even when several share an account name.
		 */
		final String token;
		final int deviceId;
		/**
		 * Returned by registerAccountDevice for this device; one test expects it to be larger than
		 * the device id.
		 */
		final int accountDeviceId;
		/**
		 * Zero and null until enrol succeeds; sign and the account-details calls need both.
		 */
		int credentialId;
		ABRCredential credential;

		/**
		 * The device is created first because registerAccountDevice needs the device id that the
		 * first call returns. If either call fails it gives an id of -1 rather than throwing, and
		 * later calls would then send that -1.
		 */
		User(String uan) throws Exception {
			token = "token-" + uan + "-" + System.nanoTime();
			deviceId = fids.createDevice(address, "Phone of " + uan, "FCM", "push-" + uan, "Android", "14", token).deviceId;
			accountDeviceId = fids.registerAccountDevice(address, uan, deviceId, token).accountDeviceId;
		}

		/** The request made with RequestOperations for this user, to send as a PKCS#10. */
		P10RequestContainer request() throws Exception {
			// The names, number and password are the same for every User whatever its account
			// name, which is why the jane.work credential is checked for CN=Jane Citizen.
			return TestCredentials.request(store, "Jane", "Citizen", "51824753556", "1234", PASSWORD);
		}

		/** Sends a PKCS#10, fetches its p7 and adds the credential to the store. */
		User enrol() throws Exception {
			P10RequestContainer request = request();
			// The order of steps matters. Registering the PKCS#10 yields the credential id and
			// transaction number that getP7 needs. The p7 and its fingerprint must then be set on
			// the request before addCredential receives it.
			RegisterCredentialCertRequestContainer registered = fids.registerCredentialCertRequest(address, token, deviceId, accountDeviceId,
					request.p10Base64);
			// Failing here, with the raw reply as the message, stops a bad enrolment before a
			// credential id of -1 reaches later calls.
			assertTrue(registered.succeeded, registered.rawResponse);
			credentialId = registered.getCredentialId();
			GetP7Container p7 = fids.getP7(address, token, registered.getTransactionNumber(), accountDeviceId, credentialId, deviceId);
			assertTrue(p7.succeeded, p7.rawResponse);
			request.setP7(p7.PKCS_7);
			request.setFingerPrint(p7.getFingerPrint());
			// The alias is unique per credential id; the two following arguments are passed
			// unchanged.
			credential = store.addCredential("credential-" + credentialId, "U", "Citizen Holdings Pty Ltd", request);
			return this;
		}

		/**
		 * Signs the message with the credential's p7 and its private key unlocked with PASSWORD,
		 * and turns the signed bytes into a UTF-8 string for the request. It requires enrol to
		 * have run first.
		 */
		String sign(String message) throws Exception {
			credential.isReadyForRenewal();
			return new String(SigningOperations.signForCSIAuthentication(message, credential.getP7C(), credential.getPrivateKey(PASSWORD),
					store.getPBEMapper()), StandardCharsets.UTF_8);
		}

		String signedDetailsMessage() throws Exception {
			// The ids go in as strings here, unlike getAccountUpdateMessage, which takes ints and
			// writes them as JSON numbers.
			return sign(new SignDataInput().getAccountDetailsMessage("" + deviceId, token, "" + credentialId, "" + accountDeviceId));
		}

		ResponseContainer updateDetails(HashMap<String, String> details) throws Exception {
			// The same details map is signed inside the message and also sent alongside it, so the
			// two copies match.
			return fids.updateAccountDetails(address, deviceId, token, credentialId, accountDeviceId,
					sign(new SignDataInput().getAccountUpdateMessage(deviceId, token, credentialId, accountDeviceId, details)), details);
		}

		AccountDetailsResponseParser details() throws Exception {
			// Fails the test on any unsuccessful reply, so callers only ever get a parser over a
			// successful body.
			ResponseContainer reply = fids.getAccountDetails(address, signedDetailsMessage(), credentialId, accountDeviceId, deviceId, token);
			assertTrue(reply.succeeded, reply.rawResponse);
			return new AccountDetailsResponseParser(reply.rawResponse);
		}

		/** Has the stand-in website ask this account device for a login, returning the pending request. */
		AuthReqContainer authRequest(String referenceCode) throws Exception {
			// Posts straight to the server's StandIn/AuthRequests path, not through
			// FidsServiceRequests. This creates a pending login request with the given reference
			// code, three retries and target site tax.example.
			Response created = FidsConnection.post(address + "StandIn/AuthRequests/" + accountDeviceId,
					"{\"referenceCode\":\"" + referenceCode + "\",\"retryCount\":3,\"auditData\":{\"targetSite\":\"tax.example\"}}", false);
			int deviceRequestId = created.getJsonObject().getInt("deviceRequestId");
			// Finds the new request by its deviceRequestId among those listed for the account
			// device; orElseThrow fails the test if it is not listed.
			return pending().stream().filter(r -> r.devReqId == deviceRequestId).findFirst().orElseThrow();
		}

		List<AuthReqContainer> pending() throws Exception {
			return fids.retrieveAuthReq(address, "" + accountDeviceId, deviceId, token).getRequests();
		}

		ReferenceCodeCheckContainer check(AuthReqContainer request, String referenceCode) throws Exception {
			return fids.checkReferenceCode(address, "" + accountDeviceId, "" + request.devReqId, referenceCode, deviceId, token);
		}
	}

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception {
		// Zero ports ask for free ports, and httpPort reads back the HTTP one used to build
		// address.
		server = new StandInServer(0, 0);
		address = "http://localhost:" + server.httpPort() + "/fids/";
		store = ABRKeyStore.create(dir.resolve("store.akm").toFile());
		// Must run after address and store are set, because the User constructor and enrol read
		// both.
		jane = new User("jane.citizen").enrol();
		HashMap<String, String> details = new HashMap<>();
		details.put("givenNames", "Jane");
		details.put("familyName", "Citizen");
		details.put("birthDate", BIRTH_DATE);
		// These stored details are later sent back as proof by the recovery tests and read back by
		// accountDetailsAreReturnedAsStored.
		assertTrue(jane.updateDetails(details).succeeded);
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	@Test
	void versionInfoIsAnsweredForTheApp() throws Exception {
		ResponseContainer reply = fids.getVersionInfo(address);
		assertTrue(reply.succeeded);
		// The whole body is compared, so any extra field in the reply fails the test.
		assertEquals("{\"appId\":1}", reply.rawResponse);
	}

	@Test
	void deviceIsCreatedWithItsNotificationTokenAndUpdated() throws Exception {
		int deviceId = fids.createDevice(address, "Tablet", "APNS", "push-77", "iOS", "16", "t-77").deviceId;
		ResponseContainer updated = fids.updateDevice(address, "17.1", deviceId, "t-77");
		assertTrue(updated.succeeded);
		// Every device field is echoed back, with osVersion now "17.1" in place of "16".
		assertEquals("{\"deviceId\":" + deviceId + ",\"deviceName\":\"Tablet\",\"os\":\"iOS\",\"osVersion\":\"17.1\","
				+ "\"pushNotificationToken\":\"push-77\",\"pushNotificationTokenType\":\"APNS\"}", updated.rawResponse);
	}

	@Test
	void deviceIsCreatedWithoutNotificationToken() throws Exception {
		int deviceId = fids.createDeviceNoNotificationToken(address, "Laptop", "none", "Linux", "6.1", "t-78").deviceId;
		ResponseContainer updated = fids.updateDevice(address, "6.2", deviceId, "t-78");
		assertTrue(updated.succeeded);
		// Matching up to the closing quote separates "pushNotificationToken" from
		// "pushNotificationTokenType", which the reply may still contain.
		assertFalse(updated.rawResponse.contains("pushNotificationToken\""));
	}

	@Test
	void accountDeviceIsRegisteredWithTheAccountsLevel() throws Exception {
		int deviceId = fids.createDevice(address, "Phone", "FCM", "p", "Android", "14", "t-79").deviceId;
		RegisterAccountDeviceContainer registered = fids.registerAccountDevice(address, "jane.citizen", deviceId, "t-79");
		assertTrue(registered.succeeded);
		// Only the ordering of the two ids is checked, not their values.
		assertTrue(registered.accountDeviceId > deviceId);
		assertEquals(1, registered.loaRequred);
	}

	@Test
	void credentialIsIssuedFromThePkcs10AndAddedToTheStore() throws Exception {
		User user = new User("jane.work").enrol();
		// server.ca.issued confirms that the server's CA signed the certificate the store now
		// holds.
		assertTrue(server.ca.issued(user.credential.getX509Certificate()));
		assertTrue(user.credential.getSubjectX500Principal().getName().contains("CN=Jane Citizen"));
	}

	@Test
	void credentialRequestWithNamesSendsThePkcs10() throws Exception {
		User user = new User("ann.citizen");
		// This overload sends the names and numbers along with the p10; the credential id it
		// returns is expected to exceed the account device id.
		RegisterCredentialCertRequestContainer registered = fids.registerCredentialCertRequest(address, "Ann", "Citizen", "51824753556", "9",
				user.token, user.deviceId, user.accountDeviceId, user.request().p10Base64);
		assertTrue(registered.succeeded, registered.rawResponse);
		assertTrue(registered.getCredentialId() > user.accountDeviceId);
	}

	@Test
	void credentialRequestWithoutPkcs10Fails() throws Exception {
		// With no p10 argument the request fails, and the first error entry names "p10" as its
		// parameter.
		RegisterCredentialCertRequestContainer registered = fids.registerCredentialCertRequest(address, "Jane", "Citizen", "51824753556", "1234",
				jane.token, jane.deviceId, jane.accountDeviceId);
		assertFalse(registered.succeeded);
		// -1 is what getCredentialId gives when the reply carries no id.
		assertEquals(-1, registered.getCredentialId());
		assertEquals("p10", ErrorContainer.getAllErrors(registered.rawResponse).get(0).getParameter());
	}

	@Test
	void newDeviceProvesTheAccountWithADocument() throws Exception {
		// A second User for jane.citizen, meaning a new device on the account that already holds
		// jane's stored details.
		User phone = new User("jane.citizen");
		ResponseContainer proof = fids.registerNewDeviceToExistingAccount(address, phone.deviceId, phone.accountDeviceId, phone.token, "Jane",
				"Citizen", Date.valueOf(BIRTH_DATE), "Passport", "PA1234567");
		assertTrue(proof.succeeded, proof.rawResponse);
		// Proving the account with a document reaches level of assurance 1.
		assertEquals(1, new AccountRecoveryResponseParser(proof.rawResponse).getLevelOfAssuranceReached());
	}

	@Test
	void newDeviceProvesTheAccountWithItsRecoveryCode() throws Exception {
		User phone = new User("jane.citizen");
		// The wrong code goes first. Its failed reply still parses, with 2 retries left.
		ResponseContainer wrong = fids.registerNewDeviceToExistingAccountRecoveryCode(address, phone.deviceId, phone.accountDeviceId, phone.token,
				"Jane", "Citizen", Date.valueOf(BIRTH_DATE), "WRONG00000");
		assertFalse(wrong.succeeded);
		assertEquals(2, new AccountRecoveryResponseParser(wrong.rawResponse).getRetryCount());
		// The right code is read from jane's account details, so this step relies on the setup
		// having stored them.
		ResponseContainer right = fids.registerNewDeviceToExistingAccountRecoveryCode(address, phone.deviceId, phone.accountDeviceId, phone.token,
				"Jane", "Citizen", Date.valueOf(BIRTH_DATE), jane.details().getRecoveryCode());
		assertTrue(right.succeeded, right.rawResponse);
		AccountRecoveryResponseParser state = new AccountRecoveryResponseParser(right.rawResponse);
		// Success is judged by comparing two values from the same reply, not by fixed numbers.
		assertEquals(state.getLevelOfAssuranceRequired(), state.getLevelOfAssuranceReached());
	}

	@Test
	void batchP7CreationIsRecordedForTheCredential() throws Exception {
		ResponseContainer reply = fids.doBackgroundBatchP7Creation(address, jane.credentialId, jane.deviceId, jane.token);
		assertTrue(reply.succeeded, reply.rawResponse);
		// The reply is checked only for a "ca" field equal to "AUSid".
		assertTrue(reply.rawResponse.contains("\"ca\":\"AUSid\""), reply.rawResponse);
	}

	@Test
	void accountDetailsAreReturnedAsStored() throws Exception {
		AccountDetailsResponseParser details = jane.details();
		assertEquals("jane.citizen", details.getUserAccountName());
		assertEquals("Jane", details.getGivenNames());
		assertEquals(BIRTH_DATE, details.getBirthDate());
		assertEquals(1, details.getLevelOfAssurance());
		// Ten characters, each a digit or a capital letter.
		assertTrue(details.getRecoveryCode().matches("[0-9A-Z]{10}"));
	}

	@Test
	void accountDetailsUpdateIsStored() throws Exception {
		User user = new User("bob.citizen").enrol();
		HashMap<String, String> details = new HashMap<>();
		details.put("email", "bob@example.test");
		details.put("phone", "0400000000");
		assertTrue(user.updateDetails(details).succeeded);
		// Each details() call fetches and parses a fresh reply.
		assertEquals("bob@example.test", user.details().getEmail());
		assertEquals("0400000000", user.details().getPhone());
	}

	@Test
	void userAccountNameIsUpdated() throws Exception {
		User user = new User("sam.citizen").enrol();
		// The signed UAN message takes the credential id as a string, while updateUAN and
		// getUserName take it as an int.
		String credentialId = "" + user.credentialId;
		assertEquals("sam.citizen", fids.getUserName(address, "" + user.accountDeviceId, user.credentialId, user.deviceId, user.token).getUserName());
		// The signed message already names the new account name "sam.c" before updateUAN sends it.
		String signed = user.sign(new SignDataInput().getAccountUANMessage("sam.c", credentialId, "" + user.deviceId, user.token));
		assertTrue(fids.updateUAN(address, "sam.c", user.accountDeviceId, user.credentialId, user.token, "" + user.deviceId, signed).succeeded);
		assertEquals("sam.c", fids.getUserName(address, "" + user.accountDeviceId, user.credentialId, user.deviceId, user.token).getUserName());
	}

	@Test
	void authRequestsAreListedForTheAccountDevice() throws Exception {
		// authRequest posts with retryCount 3, which is why refCodeCount is expected to be 3.
		AuthReqContainer request = jane.authRequest("1111");
		assertTrue(request.requiresRefCode());
		assertEquals(3, request.refCodeCount);
		assertEquals("tax.example", request.getTargetSite());
	}

	@Test
	void wrongReferenceCodeLowersTheRetryCount() throws Exception {
		// Checking "9999" against a request made with "2222" uses up one of the 3 tries, leaving
		// 2.
		ReferenceCodeCheckContainer check = jane.check(jane.authRequest("2222"), "9999");
		assertFalse(check.getIsCorrectRefCodeResponse());
		assertEquals(2, check.getRefCodeResponseReturned());
	}

	@Test
	void rightReferenceCodeIsAccepted() throws Exception {
		AuthReqContainer request = jane.authRequest("3333");
		assertTrue(jane.check(request, "3333").getIsCorrectRefCodeResponse());
		// After a correct code the request stays listed but no longer asks for a reference code.
		assertFalse(jane.pending().stream().filter(r -> r.devReqId == request.devReqId).findFirst().orElseThrow().requiresRefCode());
	}

	@Test
	void authRequestIsCompletedWithSignedData() throws Exception {
		AuthReqContainer request = jane.authRequest("4444");
		// The code is checked first. The signed login message then repeats the code and ids with
		// status "Success".
		jane.check(request, "4444");
		String signed = jane.sign(new SignDataInput().getLoginMessage("4444", "" + jane.credentialId, "" + jane.deviceId, jane.token, "Success"));
		// request.array is passed back exactly as it was listed.
		CompleteAuthReqContainer completed = fids.completeAuthReq(address, "4444", jane.accountDeviceId, jane.credentialId, signed, request.array,
				jane.deviceId, jane.token);
		assertTrue(completed.succeeded, completed.rawResponse);
		assertEquals(1, completed.numSuccess);
		// A completed request no longer appears in the pending list.
		assertTrue(jane.pending().stream().noneMatch(r -> r.devReqId == request.devReqId));
	}

	@Test
	void authRequestIsCancelled() throws Exception {
		AuthReqContainer request = jane.authRequest("5555");
		// Cancelling sends an empty reference code; the request is still removed from the pending
		// list.
		CompleteAuthReqContainer cancelled = fids.cancelAuthReq(address, "", jane.accountDeviceId, jane.credentialId, request.array, jane.deviceId,
				jane.token);
		assertTrue(cancelled.succeeded, cancelled.rawResponse);
		assertTrue(jane.pending().stream().noneMatch(r -> r.devReqId == request.devReqId));
	}

	@Test
	void failureRepliesWithoutIdsGiveFailedContainers() throws Exception {
		// Appending "v2/" makes the server reply without any ids, so each container falls back to
		// -1.
		String elsewhere = address + "v2/";
		assertEquals(-1, fids.createDevice(elsewhere, "Tablet", "APNS", "push", "iOS", "16", "t-80").deviceId);
		assertEquals(-1, fids.createDeviceNoNotificationToken(elsewhere, "Tablet", "none", "iOS", "16", "t-80").deviceId);
		RegisterCredentialCertRequestContainer credential = fids.registerCredentialCertRequest(elsewhere, jane.token, jane.deviceId,
				jane.accountDeviceId, jane.request().p10Base64);
		assertFalse(credential.succeeded);
		assertEquals(-1, credential.getCredentialId());

		// Binds to loopback on a free port and answers every path with 503; a response length of
		// -1 means no body is sent.
		HttpServer down = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		down.createContext("/", exchange -> {
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		down.start();
		try {
			RegisterAccountDeviceContainer registered = fids.registerAccountDevice("http://localhost:" + down.getAddress().getPort() + "/",
					"jane.citizen", jane.deviceId, jane.token);
			assertFalse(registered.succeeded);
			assertEquals(-1, registered.accountDeviceId);
		} finally {
			// Stopping in finally frees the port even when an assertion above fails.
			down.stop(0);
		}
	}

	@Test
	void wrongDeviceTokenGivesTheError() throws Exception {
		// A wrong device token gives a reply that passes the full error-structure check, with code
		// "401" on parameter "deviceToken".
		ResponseContainer reply = fids.updateDevice(address, "15", jane.deviceId, "not-the-token");
		assertFalse(reply.succeeded);
		assertTrue(ErrorContainer.isExpectedErrorStructure(reply.rawResponse));
		ErrorContainer error = ErrorContainer.getAllErrors(reply.rawResponse).get(0);
		assertEquals("401", error.getCode());
		assertEquals("deviceToken", error.getParameter());
	}

	@Test
	void unknownAccountDeviceGivesTheError() throws Exception {
		// No User was given account device 999999, so the error comes back as "404" on
		// "accountDeviceId" and is read with ResponseErrorContainer.
		ResponseContainer reply = fids.getAccountDetails(address, jane.signedDetailsMessage(), jane.credentialId, 999999, jane.deviceId, jane.token);
		assertFalse(reply.succeeded);
		ResponseErrorContainer error = ResponseErrorContainer.parseJson(reply.rawResponse).get(0);
		assertEquals("404", error.getCode());
		assertEquals("accountDeviceId", error.getParameter());
	}
}

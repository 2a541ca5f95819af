package au.gov.selreto.akm.credential.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import au.gov.selreto.akm.TestCredentials;
import au.gov.selreto.akm.exceptions.RenewalException;
import stubs.StandInCA;
import stubs.StandInServer;

class RenewalTest {

	static final char[] PASSWORD = "Password123".toCharArray();
	/**
	 * Shared by every test; stopped once in stopStandIn.
	 */
	static StandInServer server;

	@TempDir
	Path dir;
	/**
	 * Set by store() and read afterwards to reload the same file.
	 */
	File file;

	@BeforeAll
	static void startStandIn() throws Exception {
		server = new StandInServer(0, 0);
	}

	@AfterAll
	static void stopStandIn() {
		server.stop();
	}

	private String renewalUri() {
		// The /test path shows up in the renewed legal name checked in assertRenewedOnReload.
		return "http://localhost:" + server.httpPort() + "/renew/test";
	}

	/** A saved store holding one credential issued by the CA, its renewal URI set for that issuer. */
	private File store(StandInCA ca) throws Exception {
		file = dir.resolve("store.akm").toFile();
		ABRKeyStore store = ABRKeyStore.create(file);
		TestCredentials.add(store, ca, "jane", PASSWORD);
		store.save();
		Properties settings = new Properties();
		settings.setProperty("renewal.uri." + store.getCredential("jane").getIssuerX500Principal().getName(), renewalUri());
		// The settings go in the store's path with ".properties" appended, beside the store file.
		try (OutputStream out = new FileOutputStream(file.getPath() + ".properties")) {
			settings.store(out, null);
		}
		return file;
	}

	/** Saves the store and checks that, reloaded, it holds a credential renewed by the stand-in that opens with the password. */
	private void assertRenewedOnReload(ABRKeyStore store, BigInteger oldSerial) throws Exception {
		store.save();
		ABRCredential renewed = ABRKeyStore.load(file).getCredential("jane");
		assertNotEquals(oldSerial, renewed.getSerialNumber());
		assertTrue(server.ca.issued(renewed.getX509Certificate()));
		assertEquals("Citizen Holdings Pty Ltd (renewal by /test)", renewed.getLegalName());
		assertTrue(renewed.isIntegrityValid());
		renewed.isReadyForRenewal();
		// The private key's modulus must equal the certificate's, so the stored key belongs to the
		// renewed certificate and still opens with the same password.
		RSAPrivateCrtKey key = (RSAPrivateCrtKey) renewed.getPrivateKey(PASSWORD);
		assertEquals(((RSAPublicKey) renewed.getPublicKey()).getModulus(), key.getModulus());
	}

	@Test
	void renewGetsANewCertificateOnce() throws Exception {
		ABRKeyStore store = ABRKeyStore.load(store(server.ca));
		ABRCredential credential = store.getCredential("jane");
		assertTrue(credential.isReadyForRenewal());
		// The first renew returns true; a second call on the same credential returns false.
		assertTrue(credential.renew(PASSWORD));
		assertFalse(credential.renew(PASSWORD));
		assertRenewedOnReload(store, credential.getSerialNumber());
	}

	@Test
	void tmpRenewOverACallersConnection() throws Exception {
		ABRKeyStore store = ABRKeyStore.load(store(server.ca));
		ABRCredential credential = store.getCredential("jane");
		// tmpRenew takes a connection the caller opened to the same URI and, like renew, reports
		// false on a second call.
		assertTrue(credential.tmpRenew(PASSWORD, new URL(renewalUri()).openConnection()));
		assertFalse(credential.tmpRenew(PASSWORD, new URL(renewalUri()).openConnection()));
		assertRenewedOnReload(store, credential.getSerialNumber());
	}

	@Test
	void renewalRequestAndResponseSplit() throws Exception {
		ABRKeyStore store = ABRKeyStore.load(store(server.ca));
		ABRCredential credential = store.getCredential("jane");
		// The request is text; it is posted as text/xml and the raw reply bytes go to
		// processResponse.
		String request = credential.getRenewalRequest(PASSWORD);
		HttpURLConnection connection = (HttpURLConnection) new URL(renewalUri()).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/xml");
		connection.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
		byte[] response;
		try (InputStream in = connection.getInputStream()) {
			response = in.readAllBytes();
		}
		assertTrue(credential.processResponse(response));
		assertRenewedOnReload(store, credential.getSerialNumber());
	}

	@Test
	void wrongPasswordLeavesTheStoreAsItWas() throws Exception {
		ABRKeyStore store = ABRKeyStore.load(store(server.ca));
		BigInteger serial = store.getCredential("jane").getSerialNumber();
		// A wrong password makes renew return false rather than throw, and the saved store keeps
		// the old serial.
		assertFalse(store.getCredential("jane").renew("Wrong12345".toCharArray()));
		store.save();
		assertEquals(serial, ABRKeyStore.load(file).getCredential("jane").getSerialNumber());
	}

	@Test
	void errorReplyRenewsNothing() throws Exception {
		// a credential from another CA is refused by the stand-in with an error reply
		ABRKeyStore store = ABRKeyStore.load(store(new StandInCA()));
		ABRCredential credential = store.getCredential("jane");
		BigInteger serial = credential.getSerialNumber();
		assertFalse(credential.renew(PASSWORD));
		// After the failed renewal the credential reports no modification, so saving leaves the
		// old certificate.
		assertFalse(credential.isModified());
		store.save();
		assertEquals(serial, ABRKeyStore.load(file).getCredential("jane").getSerialNumber());
		credential = ABRKeyStore.load(file).getCredential("jane");
		// A request is made first, as in the split flow; processResponse then returns false for a
		// reply holding an error element.
		credential.getRenewalRequest(PASSWORD);
		assertFalse(credential.processResponse("<response><error>refused</error></response>".getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void errorStatusIsARenewalError() throws Exception {
		ABRKeyStore store = ABRKeyStore.load(store(server.ca));
		store.getProperties().setRenewalOverrideUri("http://localhost:" + server.httpPort() + "/missing");
		ABRCredential credential = store.getCredential("jane");
		HTTPRenewer renewer = new HTTPRenewer(credential.getRenewalRequest(PASSWORD));
		renewer.setHttpPost(credential, PASSWORD);
		assertThrows(RenewalException.class, renewer::checkResponse);
	}

	@Test
	void responseCodeIsTheServersStatus() throws Exception {
		ABRKeyStore store = ABRKeyStore.load(store(server.ca));
		ABRCredential credential = store.getCredential("jane");
		assertEquals(200, credential.getResponseCode());
		int closedPort;
		// Opening and closing a socket on port 0 yields a port with no listener.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		store.getProperties().setRenewalOverrideUri("http://localhost:" + closedPort + "/renew");
		assertThrows(IOException.class, credential::getResponseCode);
	}
}

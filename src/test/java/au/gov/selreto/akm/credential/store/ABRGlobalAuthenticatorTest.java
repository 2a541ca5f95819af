/*
 * Tests that proxy credentials for a connection made by RenewalConnectionFactory come from a
 * callback appended to ABRGlobalAuthenticator, and that a callback answers only the requests it
 * supports. A local HttpServer plays the proxy: it replies 407 with a Basic challenge until the
 * Proxy-Authorization header matches, then 200. The settings file points the factory's proxy at
 * that server's port, so the request for the renewal URL passes through it. Both callbacks are
 * removed at the end so they are not asked by later connections.
 */
package au.gov.selreto.akm.credential.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class ABRGlobalAuthenticatorTest {

	/** Answers proxy password requests for one port with fixed credentials, recording the requests it supports. */
	static class ProxyCallback implements ABRAuthenticatorCallback {
		/**
		 * Port this callback answers for; building one with a different port gives a callback that
		 * is never supported, to test a non-matching entry.
		 */
		final int port;
		final List<Authenticator.RequestorType> asked = new ArrayList<>();

		ProxyCallback(int port) {
			this.port = port;
		}

		@Override
		public boolean supportsAuthentication(String host, InetAddress site, int port, String protocol, String prompt, String scheme,
				URL url, Authenticator.RequestorType type) {
			// Accepts only proxy requests for its own port; server requests and other ports get
			// false, so getPasswordAuthentication is not reached.
			return type == Authenticator.RequestorType.PROXY && port == this.port;
		}

		@Override
		public PasswordAuthentication getPasswordAuthentication(String host, InetAddress site, int port, String protocol, String prompt,
				String scheme, URL url, Authenticator.RequestorType type) {
			// Records each call so the test can tell which callbacks were actually asked.
			asked.add(type);
			return new PasswordAuthentication("proxyuser", "proxypass".toCharArray());
		}
	}

	@Test
	void proxyPasswordComesFromTheAppendedCallback(@TempDir Path dir) throws Exception {
		// a local proxy that wants Basic proxy credentials and otherwise answers 200
		String expected = "Basic " + Base64.getEncoder().encodeToString("proxyuser:proxypass".getBytes(StandardCharsets.US_ASCII));
		HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		proxy.createContext("/", exchange -> {
			// Exact string match: "Basic " followed by the Base64 of "proxyuser:proxypass", which
			// is what ProxyCallback supplies.
			boolean authorised = expected.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"));
			if (!authorised)
				exchange.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"stand-in proxy\"");
			// A length of -1 sends the status with no response body.
			exchange.sendResponseHeaders(authorised ? 200 : 407, -1);
			exchange.close();
		});
		proxy.start();
		try {
			int port = proxy.getAddress().getPort();
			File settings = dir.resolve("store.properties").toFile();
			Files.writeString(settings.toPath(), "proxy.enabled=true\nproxy.host=localhost\nproxy.port=" + port + "\n");
			RenewalConnectionFactory factory = RenewalConnectionFactory.getInstance(ABRKeyStoreProperties.load(settings));
			// The reserved .invalid host is never reached; the reply comes from the local proxy,
			// which answers every path.
			URL url = new URL("http://renewal.invalid/renew");

			ABRGlobalAuthenticator authenticator = ABRGlobalAuthenticator.getGlobalSingleton();
			// A callback for port + 1 is appended first; it does not support the proxy's port, so
			// with only it present the request still ends in 407.
			ProxyCallback other = new ProxyCallback(port + 1);
			authenticator.appendAuthenticator(other);
			assertEquals(407, ((HttpURLConnection) factory.createURLConnection(url)).getResponseCode());

			ProxyCallback callback = new ProxyCallback(port);
			assertTrue(authenticator.appendAuthenticator(callback));
			// With the matching callback appended, the 407 challenge is answered with proxyuser's
			// credentials and the proxy replies 200; asked then holds exactly one PROXY entry.
			assertEquals(200, ((HttpURLConnection) factory.createURLConnection(url)).getResponseCode());
			assertEquals(List.of(Authenticator.RequestorType.PROXY), callback.asked);
			assertTrue(other.asked.isEmpty());

			// The first removal returns true, the second false because the callback is already
			// gone.
			assertTrue(authenticator.removeAuthenticator(callback));
			assertFalse(authenticator.removeAuthenticator(callback));
			authenticator.removeAuthenticator(other);
		} finally {
			proxy.stop(0);
		}
	}
}

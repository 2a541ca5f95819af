/*
 * Tests FidsConnection's GET and POST against a StandInServer's self-signed https port and against
 * small local servers that give set replies. The boolean argument decides whether security checks
 * are ignored: with true the self-signed server is accepted, with false the request fails as
 * NotAvailableException. Non-success replies such as 401 and 201 come back as Response objects
 * with code and text, while a 407 proxy challenge throws ProxyAuthenticationRequiredException. A
 * closed port shows FidsServiceRequests reporting an unreachable server as NotAvailableException.
 */
package brileNex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import brileNex.exceptions.NotAvailableException;
import brileNex.exceptions.ProxyAuthenticationRequiredException;
import stubs.StandInServer;

/** FidsConnection over the stand-in's self-signed https port and against servers that refuse it. */
class FidsConnectionTest {

	/**
	 * Started once for the class; https is built from the port it reports.
	 */
	static StandInServer server;
	static String https;

	@BeforeAll
	static void start() throws Exception {
		server = new StandInServer(0, 0);
		https = "https://localhost:" + server.httpsPort() + "/fids/";
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	@Test
	void getOverHttpsIgnoringSecurityReadsTheReply() throws Exception {
		Response response = FidsConnection.get(https + "Versions/Apps/3", true);
		assertEquals(200, response.code);
		// The JSON reply carries appId 3, the id in the request path.
		assertEquals(3, response.getJsonObject().getInt("appId"));
	}

	@Test
	void getOverHttpsCheckingSecurityRefusesTheSelfSignedServer() {
		assertThrows(NotAvailableException.class, () -> FidsConnection.get(https + "Versions/Apps/3", false));
	}

	@Test
	void postOverHttpsIgnoringSecuritySendsTheForm() throws Exception {
		// The map is sent as the request's form fields.
		Response response = FidsConnection.post(https + "Devices", Map.of("deviceName", "Phone", "deviceToken", "t", "pushNotificationTokenType", "FCM",
				"os", "Android", "osVersion", "14"), true);
		assertEquals(200, response.code);
		assertTrue(response.getJsonObject().getInt("deviceId") > 0);
	}

	@Test
	void proxyAuthenticationReplyThrows() throws Exception {
		HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		proxy.createContext("/", exchange -> {
			// Every path gets 407 with a Basic proxy challenge; the URL points straight at this
			// server, yet FidsConnection still treats the 407 as proxy authentication required.
			exchange.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"test\"");
			exchange.sendResponseHeaders(407, -1);
			exchange.close();
		});
		proxy.start();
		try {
			assertThrows(ProxyAuthenticationRequiredException.class,
					() -> FidsConnection.post("http://localhost:" + proxy.getAddress().getPort() + "/fids/Devices", Map.of("os", "Android"), false));
		} finally {
			proxy.stop(0);
		}
	}

	@Test
	void serverChallengeAndCreatedRepliesAreReadAsReplies() throws Exception {
		// The JDK server would send the header as "Www-authenticate", so the challenge is written by hand.
		try (ServerSocket login = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// A single-use thread accepts one connection, reads request headers up to the blank
			// line, then writes a raw 401 reply; I/O errors there are not reported because only
			// the client's result is checked.
			new Thread(() -> {
				try (Socket socket = login.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					while (!request.readLine().isEmpty()) {
					}
					socket.getOutputStream().write(("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"site\"\r\n"
							+ "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes());
				} catch (IOException e) {
				}
			}).start();
			// The 401 comes back as a Response with its code rather than as an exception.
			assertEquals(401, FidsConnection.post("http://localhost:" + login.getLocalPort() + "/login", Map.of(), false).code);
		}

		HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		site.createContext("/created", exchange -> {
			byte[] body = "{\"id\":7}".getBytes();
			exchange.sendResponseHeaders(201, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		site.start();
		try {
			String base = "http://localhost:" + site.getAddress().getPort();
			// Posts a String body; the 201 reply's body is returned unchanged in text.
			Response created = FidsConnection.post(base + "/created", "{}", false);
			assertEquals(201, created.code);
			assertEquals("{\"id\":7}", created.text);
		} finally {
			site.stop(0);
		}
	}

	@Test
	void unreachableServerIsNotAvailable() throws Exception {
		int port;
		// The socket is closed before use, so the port has no listener.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		assertThrows(NotAvailableException.class, () -> new FidsServiceRequests(false).getVersionInfo("http://localhost:" + port + "/fids/"));
	}
}

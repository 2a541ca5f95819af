package brileNex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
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
		assertEquals(3, response.getJsonObject().getInt("appId"));
	}

	@Test
	void getOverHttpsCheckingSecurityRefusesTheSelfSignedServer() {
		assertThrows(NotAvailableException.class, () -> FidsConnection.get(https + "Versions/Apps/3", false));
	}

	@Test
	void postOverHttpsIgnoringSecuritySendsTheForm() throws Exception {
		Response response = FidsConnection.post(https + "Devices", Map.of("deviceName", "Phone", "deviceToken", "t", "pushNotificationTokenType", "FCM",
				"os", "Android", "osVersion", "14"), true);
		assertEquals(200, response.code);
		assertTrue(response.getJsonObject().getInt("deviceId") > 0);
	}

	@Test
	void proxyAuthenticationReplyThrows() throws Exception {
		HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		proxy.createContext("/", exchange -> {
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
	void unreachableServerIsNotAvailable() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		assertThrows(NotAvailableException.class, () -> new FidsServiceRequests(false).getVersionInfo("http://localhost:" + port + "/fids/"));
	}
}

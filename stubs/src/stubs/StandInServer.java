/*
 * STAND-IN, not the real services: one small program standing in for both the identity service
 * that brileNex/FidsServiceRequests calls (IdentityService, under /fids/) and the credential
 * renewal service that akm's HTTPRenewer posts to (RenewalService, under /renew). It listens on
 * localhost only, on the ports given on its command line (http, then https with a self-signed
 * certificate made at start; 0 picks a free port), with one test CA (StandInCA) for both.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class StandInServer {

	public final StandInCA ca;
	private final HttpServer http;
	private final HttpsServer https;

	public StandInServer(int httpPort, int httpsPort) throws Exception {
		ca = new StandInCA();
		InetAddress localhost = InetAddress.getLoopbackAddress();
		http = HttpServer.create(new InetSocketAddress(localhost, httpPort), 0);
		https = HttpsServer.create(new InetSocketAddress(localhost, httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
		IdentityService identity = new IdentityService(ca);
		RenewalService renewal = new RenewalService(ca);
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/fids/", identity);
			server.createContext("/renew", renewal);
			server.start();
		}
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public int httpsPort() {
		return https.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}

	static byte[] body(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = exchange.getRequestBody()) {
			in.transferTo(out);
		}
		return out.toByteArray();
	}

	static void reply(HttpExchange exchange, int status, String contentType, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static SSLContext selfSignedContext() throws Exception {
		KeyPair keys = StandInCA.rsaKeys();
		X509Certificate cert = StandInCA.selfSigned(keys, "CN=localhost", System.currentTimeMillis());
		char[] password = "stand-in".toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry("server", keys.getPrivate(), password, new Certificate[] { cert });
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(store, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);
		return context;
	}

	/** Arguments: http port, https port (0 picks a free one). Runs until stopped. */
	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("Stand-in identity service: http://localhost:" + server.httpPort() + "/fids/  https://localhost:"
				+ server.httpsPort() + "/fids/");
		System.out.println("Stand-in renewal service:  http://localhost:" + server.httpPort() + "/renew");
	}
}

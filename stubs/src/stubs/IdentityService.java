/*
 * STAND-IN, not the real service: the identity service that brileNex/FidsServiceRequests calls.
 */
package stubs;

import java.io.IOException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class IdentityService implements HttpHandler {

	private final StandInCA ca;

	public IdentityService(StandInCA ca) {
		this.ca = ca;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		StandInServer.reply(exchange, 404, "application/json", "{}");
	}
}

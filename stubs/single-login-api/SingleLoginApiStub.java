// Stands in for the Single Login API, a server that cannot be had here. It knows the policies given
// as POLICY:IDENTITY, registers each once, and answers every POST with JSON {"code", "message"}.
// Start: java stubs/single-login-api/SingleLoginApiStub.java PORT POLICY:IDENTITY...

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SingleLoginApiStub {

	private static final String[] FIELDS = {"phoneNumber", "identityNo", "policyNumber", "dob", "gender"};

	public static HttpServer start(int port, String... policies) throws IOException {
		Map<String, String> identities = new HashMap<>();

		for (String policy : policies) {
			String[] parts = policy.split(":", 2);
			identities.put(parts[0], parts[1]);
		}

		Set<String> registered = ConcurrentHashMap.newKeySet();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);

		server.createContext("/", exchange -> {
			Map<String, String> form = new HashMap<>();

			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] parts = pair.split("=", 2);

				if (parts.length == 2 && !parts[1].isEmpty()) {
					form.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
				}
			}

			String missing = Arrays.stream(FIELDS).filter(field -> !form.containsKey(field)).findFirst().orElse(null);
			String policyNumber = form.get("policyNumber");
			int code = 200;
			String message = "Policy added";

			if (missing != null) {
				code = 400;
				message = "Missing field " + missing;
			}
			else if (!form.get("identityNo").equals(identities.get(policyNumber))) {
				code = 404;
				message = "Policy not found";
			}
			else if (!registered.add(policyNumber)) {
				code = 409;
				message = "Policy already registered";
			}

			byte[] body = ("{\"code\":\"" + code + "\",\"message\":\"" + message + "\"}").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});

		server.start();

		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
		System.out.println("Single Login API stand-in on http://127.0.0.1:" + args[0] + "/");
	}

}

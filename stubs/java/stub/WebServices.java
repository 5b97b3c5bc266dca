package stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the provider's web services (the *.ashx endpoints on the .example hosts): a small
 * HTTP server on loopback that answers the form posts the app sends. Sign-in and billing parts
 * are plain stand-ins. start() points the app at it through FastPostHttp's "webservice.url"
 * setting; every request is recorded by path.
 */
public class WebServices {

	/**
	 * Answers one endpoint: the form fields and headers in, the reply body out.
	 */
	public interface Endpoint {
		String answer(Map<String, String> form, Headers headers);
	}

	private final HttpServer mServer;
	private final Map<String, Endpoint> mEndpoints = new HashMap<String, Endpoint>();
	private final Map<String, List<Map<String, String>>> mReceived = new HashMap<String, List<Map<String, String>>>();

	private WebServices() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
	}

	/**
	 * Starts the services on a free loopback port and points the app's web-service setting at them.
	 */
	public static WebServices start() throws IOException {
		WebServices services = new WebServices();
		SignInService.install(services);
		services.mServer.start();
		Billing.install(services);
		AccountRemoval.install(services);
		UserSearch.install(services);
		SocialService.install(services);
		Recommendations.install(services);
		System.setProperty("webservice.url", services.getUrl());
		return services;
	}

	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
		System.clearProperty("webservice.url");
	}

	/**
	 * Serves the endpoint at path (for example "/register.ashx").
	 */
	public void on(String path, Endpoint endpoint) {
		synchronized (mEndpoints) {
			mEndpoints.put(path, endpoint);
		}
	}

	/**
	 * @return the forms posted to path so far, oldest first
	 */
	public List<Map<String, String>> received(String path) {
		synchronized (mReceived) {
			List<Map<String, String>> forms = mReceived.get(path);
			return forms == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(forms);
		}
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
		synchronized (mReceived) {
			if (!mReceived.containsKey(path)) {
				mReceived.put(path, new ArrayList<Map<String, String>>());
			}
			mReceived.get(path).add(form);
		}
		Endpoint endpoint;
		synchronized (mEndpoints) {
			endpoint = mEndpoints.get(path);
		}
		if (endpoint == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = endpoint.answer(form, exchange.getRequestHeaders()).getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	private static Map<String, String> parseForm(String body) throws IOException {
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			form.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return form;
	}

}

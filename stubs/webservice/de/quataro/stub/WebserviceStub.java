/*
 * Stand-in for the laboratory's webservice, which can't be had here. A small HTTP server on
 * 127.0.0.1 that reads the JSON that WebserviceConnection posts, dispatches on its "action" and
 * answers {"Result": ..., "Body": [...]} from the sample data in sample-data.json beside it.
 * Registered users live in memory while it runs.
 */
package de.quataro.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WebserviceStub {

	private final HttpServer server;
	private final JSONObject data;
	private final Map<String, String> users = new ConcurrentHashMap<String, String>();

	private WebserviceStub(int port) throws IOException, JSONException {
		data = new JSONObject(new String(read(WebserviceStub.class.getResourceAsStream("/sample-data.json")),
				StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body;
				try {
					body = answer(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8))
							.getBytes(StandardCharsets.UTF_8);
				} catch (JSONException e) {
					body = ("{\"Result\":\"FAILED\"}").getBytes(StandardCharsets.UTF_8);
				}
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}

	/** Starts on a free port of 127.0.0.1. */
	public static WebserviceStub start() throws IOException, JSONException {
		return new WebserviceStub(0);
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/app/get.htm";
	}

	public void stop() {
		server.stop(0);
	}

	/** The answer to one posted request. */
	public String answer(String requestJson) throws JSONException {
		JSONObject request = new JSONObject(requestJson);
		String action = request.optString("action");
		String email = request.optString("email");
		String password = request.optString("password");
		JSONArray body = new JSONArray();
		String result = "OK";
		if (action.equals("getNews")) {
			body = changedSince(data.getJSONArray("news"), "tstamp", request);
		} else if (action.equals("getNewsCategories")) {
			body = data.getJSONArray("newsCategories");
		} else if (action.equals("getDepartments")) {
			body = data.getJSONArray("departments");
		} else if (action.equals("getAdvancedEducation")) {
			body = changedSince(data.getJSONArray("coursesDoctor"), "tstamp", request);
		} else if (action.equals("getAdvancedTeamEducation")) {
			body = changedSince(data.getJSONArray("coursesTeam"), "tstamp", request);
		} else if (action.equals("getAnalysis")) {
			body = data.getJSONArray("analyses");
		} else if (action.equals("getContactLocations")) {
			body = data.getJSONArray("contactLocations");
		} else if (action.equals("getDocuments")) {
			JSONArray documents = data.getJSONArray("documents");
			for (int i = 0; i < documents.length(); i++) {
				if (documents.getJSONObject(i).getInt("type") == request.optInt("type")) {
					body.put(documents.getJSONObject(i));
				}
			}
		} else if (action.equals("createUser")) {
			result = users.putIfAbsent(email, password) == null ? "OK" : "EMAIL_EXISTS";
		} else if (action.equals("login")) {
			result = password.equals(users.get(email)) ? "OK" : "FAILED";
		} else if (action.equals("recoverPassword")) {
			result = users.containsKey(email) ? "OK" : "FAILED";
		} else if (action.equals("getExternalContacts")) {
			if (!password.equals(users.get(email))) {
				result = "ACCESS_DENIED";
			} else {
				String zip = request.optString("zip");
				JSONArray contacts = data.getJSONArray("externalContacts");
				for (int i = 0; i < contacts.length(); i++) {
					JSONObject contact = new JSONObject(contacts.getJSONObject(i).toString());
					if (!zip.isEmpty() && contact.getString("zip").charAt(0) == zip.charAt(0)) {
						body.put(contact.put("for_zip", zip));
					}
				}
			}
		} else {
			result = "FAILED";
		}
		return new JSONObject().put("Result", result).put("Body", body).toString();
	}

	/** The rows whose time field lies after the request's updateDate, both in seconds. */
	private static JSONArray changedSince(JSONArray rows, String field, JSONObject request) throws JSONException {
		long since = Long.parseLong(request.optString("updateDate", "0"));
		JSONArray changed = new JSONArray();
		for (int i = 0; i < rows.length(); i++) {
			if (rows.getJSONObject(i).getLong(field) > since) {
				changed.put(rows.getJSONObject(i));
			}
		}
		return changed;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/** Runs the stand-in alone until the process is ended. */
	public static void main(String[] args) throws Exception {
		System.out.println("Webservice stand-in at " + start().url());
	}
}

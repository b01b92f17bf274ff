/*
 * STAND-IN for the device's management REST service (a device's own service, not rebuilt here).
 * A plain server on localhost:8080, where AdapiContext looks for it: it grants tokens for user
 * "admin" with an empty password and for the client id and secret it is started with, answers 401
 * to calls without a valid token, and keeps the state of the calls that the player makes.
 */
package com.norrelio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one in-process HTTP server on the loopback address, started by start and ended by stop,
 * whose handler runs each request under the instance lock so the shared JSON state and token set
 * change one call at a time. The token path parses a form body and issues a random UUID bearer
 * token. Any other path needs a held token, is logged to the call list that calls() copies, and is
 * routed by call. POSTs edit display and light entries by id, and user preferences are swapped
 * only when a commitId from an earlier import is committed. Unknown routes answer 404, malformed
 * JSON 400.
 */
public class DeviceRestService {
	public static final int PORT = 8080;

	private final HttpServer mServer;
	private final String mClientId;
	private final String mClientSecret;
	private final Set<String> mTokens = new HashSet<String>();
	private final JSONArray mDisplays = new JSONArray();
	private final JSONArray mLights = new JSONArray();
	private JSONArray mUserPref = new JSONArray();
	private final Map<Integer, JSONArray> mPendingUserPref = new HashMap<Integer, JSONArray>();
	private int mNextCommitId = 1;
	private final List<String> mCalls = Collections.synchronizedList(new ArrayList<String>());

	private DeviceRestService(String clientId, String clientSecret) throws IOException, JSONException {
		mClientId = clientId;
		mClientSecret = clientSecret;
		mDisplays.put(new JSONObject("{\"id\":0,\"power\":\"on\",\"brightness\":80,\"contrast\":50,\"temperatures\":[41,43]}"));
		mLights.put(new JSONObject("{\"id\":0,\"state\":\"off\",\"color\":\"#ffffff\"}"));
		mUserPref.put(new JSONObject("{\"name\":\"player.volume\",\"value\":\"50\"}"));
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	/** Starts the service; the client id and secret may be null. */
	public static DeviceRestService start(String clientId, String clientSecret) throws IOException {
		try {
			return new DeviceRestService(clientId, clientSecret);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public void stop() {
		mServer.stop(0);
	}

	/** The calls made with a valid token, each as "METHOD /path body". */
	public List<String> calls() {
		synchronized (mCalls) {
			return new ArrayList<String>(mCalls);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String body = read(exchange.getRequestBody());
		int status = 200;
		String answer;
		try {
			synchronized (this) {
				if (path.equals("/v2/oauth2/token")) {
					answer = token(form(body));
					if (answer == null) {
						status = 401;
						answer = "{\"error\":\"invalid_grant\"}";
					}
				} else if (!mTokens.contains(bearer(exchange))) {
					status = 401;
					answer = "{\"error\":\"invalid_token\"}";
				} else {
					mCalls.add(method + " " + path + (query == null ? "" : "?" + query) + " " + body);
					answer = call(method, path, body);
					if (answer == null) {
						status = 404;
						answer = "{\"error\":\"not found\"}";
					}
				}
			}
		} catch (JSONException e) {
			status = 400;
			answer = "{\"error\":\"bad request\"}";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String token(Map<String, String> form) throws JSONException {
		String grant = form.get("grant_type");
		boolean granted = ("password".equals(grant) && "admin".equals(form.get("username"))
				&& "".equals(form.get("password")))
				|| ("client_credentials".equals(grant) && mClientId != null && mClientId.equals(form.get("client_id"))
						&& mClientSecret != null && mClientSecret.equals(form.get("client_secret")));
		if (!granted) {
			return null;
		}
		String token = UUID.randomUUID().toString();
		mTokens.add(token);
		return new JSONObject().put("access_token", token).put("token_type", "bearer").toString();
	}

	private String call(String method, String path, String body) throws JSONException {
		boolean post = method.equals("POST");
		switch (path) {
		case "/v2/hardware/display":
			if (post) {
				update(mDisplays, new JSONObject(body));
			}
			return mDisplays.toString();
		case "/v2/hardware/light":
			if (post) {
				update(mLights, new JSONObject(body));
			}
			return mLights.toString();
		case "/v2/task/exportConfiguration":
			return new JSONObject().put("userPref", mUserPref).toString();
		case "/v2/task/importConfiguration": {
			int commitId = mNextCommitId++;
			mPendingUserPref.put(commitId, new JSONObject(body).getJSONArray("userPref"));
			return new JSONObject().put("commitId", commitId).toString();
		}
		case "/v2/task/commitConfiguration": {
			JSONArray pending = mPendingUserPref.remove(new JSONObject(body).getInt("commitId"));
			if (pending == null) {
				return null;
			}
			mUserPref = pending;
			return "{}";
		}
		case "/v2/app/switch":
		case "/v2/task/reboot":
		case "/v2/task/powerOff":
		case "/v2/android.hardware.usb.UsbManager/setCurrentFunction":
			return post ? "{}" : null;
		default:
			return post && path.startsWith("/v2/android.os.storage.StorageManager/") ? "{}" : null;
		}
	}

	/** Copies the fields of change into the entry of the same id (0 when none is named). */
	private static void update(JSONArray entries, JSONObject change) throws JSONException {
		int id = change.optInt("id", 0);
		for (int i = 0; i < entries.length(); i++) {
			JSONObject entry = entries.getJSONObject(i);
			if (entry.optInt("id") == id) {
				for (Iterator<String> keys = change.keys(); keys.hasNext();) {
					String key = keys.next();
					entry.put(key, change.get(key));
				}
				return;
			}
		}
		throw new JSONException("no entry " + id);
	}

	private static String bearer(HttpExchange exchange) {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
	}

	private static Map<String, String> form(String body) {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	private static String read(InputStream in) throws IOException {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}
}

/*
 * Sends requests to the management service over HttpURLConnection and reports each outcome through
 * a RESTApiCallbackInterface on the thread that sent it. The two login methods post a form-encoded
 * grant to the token path without a bearer token. call sends every other request, GET parameters
 * as a query string and any other method's as a JSON body. All of them go through send, which
 * opens the connection (optionally past any proxy), writes the body, reads the whole answer and
 * picks onSuccess or onError by status.
 */
package com.norrelio.adapi.util;

import com.norrelio.adapi.client.AdapiContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HTTP client of the device's management REST service. Tokens come from its OAuth2 token
 * endpoint; every other call carries the access token as a bearer token.
 */
public class RESTApiUtil {
	private static final String TOKEN_PATH = "/v2/oauth2/token";

	private final String mBaseUrl;
	private boolean mProxyDisabled = false;

	public RESTApiUtil(String protocol, String host, int port) {
		mBaseUrl = protocol + "://" + host + ":" + port;
	}

	/**
	 * Read by every later send: while set, connections use Proxy.NO_PROXY instead of the default
	 * proxy selection.
	 */
	public void setProxyDisabled(boolean disabled) {
		mProxyDisabled = disabled;
	}

	public void loginByClientCredential(String clientId, String clientSecret, RESTApiCallbackInterface callback) {
		// Values are URL-encoded so that an '&' or '=' in them can't split the form; a null value
		// is sent as an empty one.
		send("POST", TOKEN_PATH, "application/x-www-form-urlencoded",
				AdapiContext.KEY_GRANT_TYPE + "=client_credentials&" + AdapiContext.KEY_CLIENT_ID + "=" + encode(clientId)
						+ "&" + AdapiContext.KEY_CLIENT_SECRET + "=" + encode(clientSecret), null, callback);
	}

	public void loginByPassword(String username, String password, RESTApiCallbackInterface callback) {
		send("POST", TOKEN_PATH, "application/x-www-form-urlencoded", AdapiContext.KEY_GRANT_TYPE
				+ "=password&username=" + encode(username) + "&password=" + encode(password), null, callback);
	}

	/**
	 * params is a JSON object: the body of a POST, the query of a GET. With async the call runs on
	 * a thread of its own and the callback is called there.
	 */
	public void call(final String path, final String method, final String params, final String accessToken,
			final RESTApiCallbackInterface callback, boolean async) {
		Runnable request = new Runnable() {
			@Override
			public void run() {
				if ("GET".equals(method)) {
					// A null, unparsable or empty params adds nothing to the path, so the GET goes
					// out bare.
					send(method, path + toQuery(params), null, null, accessToken, callback);
				} else {
					// A null params still sends an empty body, so every non-GET request gets a
					// Content-Type header.
					send(method, path, "application/json", params == null ? "" : params, accessToken, callback);
				}
			}
		};
		if (async) {
			// The caller returns at once; the callback then runs on this new thread, not the
			// caller's.
			new Thread(request, "RESTApiUtil").start();
		} else {
			request.run();
		}
	}

	public static boolean isJSONString(String string) {
		return parseJSONString(string) != null;
	}

	public static JSONObject parseJSONString(String string) {
		try {
			return new JSONObject(string);
		} catch (JSONException | NullPointerException e) {
			return null;
		}
	}

	public static String getJSONValue(JSONObject jsonObject, String key) {
		// A missing key or a JSON null both give null; any other value comes back as text, e.g. 5
		// as "5".
		return jsonObject.isNull(key) ? null : jsonObject.optString(key);
	}

	private void send(String method, String path, String contentType, String body, String accessToken,
			RESTApiCallbackInterface callback) {
		int code;
		String answer;
		try {
			URL url = new URL(mBaseUrl + path);
			HttpURLConnection connection = (HttpURLConnection) (mProxyDisabled ? url.openConnection(Proxy.NO_PROXY)
					: url.openConnection());
			try {
				connection.setRequestMethod(method);
				if (accessToken != null) {
					connection.setRequestProperty("Authorization", "Bearer " + accessToken);
				}
				// Only requests with a body switch the connection to output; a GET arrives here
				// with null and sends headers only.
				if (body != null) {
					byte[] bytes = body.getBytes("UTF-8");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", contentType);
					try (OutputStream out = connection.getOutputStream()) {
						out.write(bytes);
					}
				}
				code = connection.getResponseCode();
				// Below 400 the answer is read from the input stream, otherwise from the error
				// stream, which can be null and then reads as "".
				answer = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			callback.onError(-1, e.toString());
			return;
		}
		// Only 2xx counts as success: 204 gives onSuccess with "", while 302 or 404 give onError
		// with whatever body was read.
		if (code >= 200 && code < 300) {
			callback.onSuccess(code, answer);
		} else {
			callback.onError(code, answer);
		}
	}

	private static String toQuery(String params) {
		JSONObject json = parseJSONString(params);
		if (json == null || json.length() == 0) {
			return "";
		}
		StringBuilder query = new StringBuilder();
		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String key = keys.next();
			// Example: {"a":"x y","b":1} gives "?a=x+y&b=1", URLEncoder turning the space into
			// '+'; pairs follow the JSONObject's key order.
			query.append(query.length() == 0 ? '?' : '&').append(encode(key)).append('=')
					.append(encode(json.optString(key)));
		}
		return query.toString();
	}

	private static String encode(String value) {
		try {
			// UTF-8 is a standard charset, so this only turns an exception that can't occur into
			// an unchecked one.
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// The answer is decoded as UTF-8 whatever charset the server declares.
			for (int count; (count = in.read(buffer)) > 0;) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}

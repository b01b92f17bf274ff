package com.norrelio.adapi.util;

/**
 * Receives the answer of a REST call: a 2xx status through onSuccess, any other status through
 * onError, and -1 when no answer came.
 */
public interface RESTApiCallbackInterface {
	public void onSuccess(int code, String body);

	public void onError(int code, String body);
}

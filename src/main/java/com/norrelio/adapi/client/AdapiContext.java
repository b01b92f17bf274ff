/*
 * Holds the server address, a grant-type setting and credentials for a REST API, and sends every
 * request through one RESTApiUtil. ResolveGrantType turns the chosen grant type, or under AUTO
 * whichever credentials are set, into mEffectiveGrantType. login uses that type to request an
 * access token by client credentials or by password, and its callbacks store either the token or a
 * ServerErrorException in shared fields. start and startAsync resolve the type again and send only
 * when it is ACCESS_TOKEN, so under AUTO a call goes out only once mAccessToken is non-null.
 */
package com.norrelio.adapi.client;

import com.norrelio.adapi.util.RESTApiCallbackInterface;
import com.norrelio.adapi.util.RESTApiUtil;

import org.json.JSONObject;

public class AdapiContext {
	public static final String KEY_GRANT_TYPE = "grant_type";
	public static final String KEY_CLIENT_ID = "client_id";	
	public static final String KEY_CLIENT_SECRET = "client_secret";	
	public static final String KEY_REFRESH_TOKEN = "refresh_token";
	public static final String KEY_ACCESS_TOKEN = "access_token";
	
	public enum GrantType {NONE, AUTO, PASSWORD, CLIENT_CREDENTIALS, REFRESH_TOKEN, ACCESS_TOKEN};
	
	protected String mProtocol = "http";
	protected String mHost = "localhost";
	protected int mPort = 8080;

	protected GrantType mGrantType;
	protected GrantType mEffectiveGrantType;	// resolved from the set fields when mGrantType is AUTO
		
	protected String mClientId;
	protected String mClientSecret;
	
	// Not set anywhere yet
	protected String mRefreshToken;

	protected String mUsername;
	protected String mPassword;
	
	protected String mAccessToken;
	protected ServerErrorException mLastError = null;
			
	/**
	 * Field initializers run in declaration order, so the util is built with http, localhost and
	 * 8080; later changes to mProtocol, mHost or mPort do not reach it.
	 */
	protected RESTApiUtil mApiUtil = new RESTApiUtil(mProtocol,mHost,mPort);
	
	public String mResponseString;
	
	
	
	protected AdapiContext() {
		loadFromPreferences();
	}

	// Reset all fields to their defaults
	protected void loadFromPreferences() {
		mGrantType = GrantType.AUTO;

		mEffectiveGrantType = GrantType.NONE;
		
		mClientId = null;
		mClientSecret = null;
		
		mRefreshToken = null;

		mUsername = null;
		mPassword = null;
		
		mAccessToken = null;
	}
	
	protected void saveToPreferences() {
	}

	/**
	 * Under AUTO the checks run in priority order: an access token wins over client id plus
	 * secret, which wins over username plus password. For example, with client id, secret and
	 * username all set, the result is CLIENT_CREDENTIALS. Only AUTO can throw; any other type,
	 * NONE included, is copied unchanged.
	 */
	protected void ResolveGrantType() throws GrantTypeNotResolvedException {
		if (mGrantType == GrantType.AUTO) {
			if (mAccessToken != null) {
				mEffectiveGrantType = GrantType.ACCESS_TOKEN;
			} else if (mClientId != null && mClientSecret != null) {
				mEffectiveGrantType = GrantType.CLIENT_CREDENTIALS;
			} else if (mUsername != null && mPassword != null){
				mEffectiveGrantType = GrantType.PASSWORD;
			} else {
				// Set to NONE before throwing, so an earlier resolved value does not linger.
				mEffectiveGrantType = GrantType.NONE;
				throw new GrantTypeNotResolvedException();
			}
		} else {
			mEffectiveGrantType = mGrantType;
		}
	}

	// Retrieve access token
	public void login() throws GrantTypeNotResolvedException {
		// Cleared first so that getLastError reflects only this login; the error callbacks set it
		// again on failure.
		mLastError = null;
		ResolveGrantType();

		switch (mEffectiveGrantType) {
		
		case CLIENT_CREDENTIALS:
			
			mApiUtil.loginByClientCredential(mClientId, mClientSecret, new RESTApiCallbackInterface() {
			    @Override
				public void onSuccess(int httpCode,String json) {
					// A body that is not JSON leaves mAccessToken as it was, even though the call
					// succeeded.
					if (RESTApiUtil.isJSONString(json)) {
				        JSONObject jsonObj = RESTApiUtil.parseJSONString(json);
				        mAccessToken = RESTApiUtil.getJSONValue(jsonObj,KEY_ACCESS_TOKEN);
					}					
				}
				@Override
				public void onError(int errorCode,String ex) {
					System.out.println("http:"+errorCode +",value:"+ ex);
					// A failure drops any earlier token, so under AUTO the next resolution falls
					// back to the stored credentials.
					mAccessToken = null;
					mLastError = new ServerErrorException(errorCode,ex);
				}
			});
	
			break;
		
		case PASSWORD:
			mApiUtil.loginByPassword(mUsername, mPassword, new RESTApiCallbackInterface() {
			    @Override
				public void onSuccess(int httpCode,String json) {
					if (RESTApiUtil.isJSONString(json)) {
				        JSONObject jsonObj = RESTApiUtil.parseJSONString(json);
				        mAccessToken = RESTApiUtil.getJSONValue(jsonObj,KEY_ACCESS_TOKEN);
					}					
				}
				@Override
				public void onError(int errorCode,String ex) {
					System.out.println("http:"+errorCode +",value:"+ ex);
					mAccessToken = null;
					mLastError = new ServerErrorException(errorCode,ex);
				}
			});
			
			break;
			
		// ACCESS_TOKEN, REFRESH_TOKEN and NONE send nothing; under AUTO with a token already set,
		// login therefore makes no request.
		default:
			
			break;
		}
	}
	
	/**
	 * Takes postFields before httpMethod, the reverse of the five-argument overload, and passes
	 * them on in that overload's order; it runs with async set to false.
	 */
	public void start(String apiRequest, String postFields, String httpMethod, RESTApiCallbackInterface callback) throws GrantTypeNotResolvedException {
		start(apiRequest, httpMethod, postFields, callback, false);
	}
	
	public void startAsync(String apiRequest, String postFields, String httpMethod, RESTApiCallbackInterface callback) throws GrantTypeNotResolvedException {
		start(apiRequest, httpMethod, postFields, callback, true);
	}

	public void start(String apiRequest, String httpMethod, String postFields, RESTApiCallbackInterface callback, boolean async) throws GrantTypeNotResolvedException {
		ResolveGrantType();
		
		// Only ACCESS_TOKEN sends the call; for any other effective type the callback is never
		// invoked, so the caller gets neither a response nor an error.
		switch (mEffectiveGrantType) {
		case ACCESS_TOKEN:
			mApiUtil.call(apiRequest, httpMethod, postFields, mAccessToken, callback, async);
			break;	
			
		default:
			break;
		}
	}
	
	public void setGrantType(GrantType grantType) {
		mGrantType = grantType;
		
	}

	public void setClientCredentials(String clientId,String clientSecret,String clientToken) {
		mClientId = clientId;
		mClientSecret = clientSecret;
	}

	public void setUserCredentials(String username,String password) {
		mUsername = username;
		mPassword =  password;
	}

	public void setAccessToken(String accessToken) {
		mAccessToken = accessToken;
	}

	
	public GrantType getGrantType() {
		return mGrantType;
	}

	public GrantType getEffectiveGrantType() {
		return mEffectiveGrantType;
	}

	public String getClientId() {
		return mClientId;
	}
	
	public String getClientSecret() {
		return mClientSecret;
	}

	public String getRefreshToken() {
		return mRefreshToken;
	}
	
	public String getUsername() {
		return mUsername;
	}

	public String getPassword() {
		return mPassword;
	}
	
	public String getAccessToken() {
		return mAccessToken;
	}
	
	public ServerErrorException getLastError() {
		return mLastError;
	}
	

	public class GrantTypeNotResolvedException extends Exception {
		public GrantTypeNotResolvedException() {
			super();
		}
		public GrantTypeNotResolvedException(String message) {
	        super(message);
	    }
	}
	
	public class ServerErrorException extends Exception {
		private int mErrorCode = 0;
		
		public ServerErrorException() {
			super();
		}
		/**
		 * Keeps the code passed to onError; the no-argument constructor leaves it at 0.
		 */
		public ServerErrorException(int code,String message) {
	        super(message);
	        mErrorCode = code;
	    }

		public int getErrorCode() {
			return mErrorCode;
		}
	}
	
	public void setProxyDisabled(boolean b) {
		mApiUtil.setProxyDisabled(b);
	}
	
};

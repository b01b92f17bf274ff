package com.norrelio.player;

import android.webkit.WebView;

/**
 * Values a WebView can query. Each call names the WebView that asks.
 */
public interface AdapiWebViewPlugin {
	
	/**
	 * @param webView the calling browser
	 */
	public String getSmilRefreshStatus(WebView webView);
	
	/**
	 * @param webView the calling browser
	 */
	public String getToken(WebView webView);
	
}

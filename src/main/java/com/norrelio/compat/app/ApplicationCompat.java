/*
 * Wraps the default ProxySelector so that chosen hosts go direct. bypassProxyForHosts turns each
 * pattern into a case-insensitive regex kept in a list; the selector from getProxySelector checks
 * a URI's host against that list before deferring to whatever ProxySelector.getDefault() returns
 * at call time.
 */
package com.norrelio.compat.app;

import android.app.Application;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The player's application base. Hosts given to bypassProxyForHosts are reached directly; the
 * patterns take '|' between hosts and '*' as a wildcard, as http.nonProxyHosts does.
 */
public class ApplicationCompat extends Application {
	public static final String LOCALHOST = "localhost|127.*|[::1]";
	public static final String MULTICAST_DNS_HOSTS = "*.local";

	private final List<Pattern> mBypassedHosts = new ArrayList<Pattern>();

	private final ProxySelector mProxySelector = new ProxySelector() {
		@Override
		public List<Proxy> select(URI uri) {
			String host = uri.getHost();
			if (host != null) {
				for (Pattern pattern : mBypassedHosts) {
					if (pattern.matcher(host).matches()) {
						return Collections.singletonList(Proxy.NO_PROXY);
					}
				}
			}
			// A URI without a host, or with one that matches no pattern, gets the default
			// selector's answer.
			return ProxySelector.getDefault().select(uri);
		}

		@Override
		public void connectFailed(URI uri, SocketAddress address, IOException e) {
			ProxySelector.getDefault().connectFailed(uri, address, e);
		}
	};

	public void bypassProxyForHosts(String... hostPatterns) {
		for (String hosts : hostPatterns) {
			for (String host : hosts.split("\\|")) {
				mBypassedHosts.add(Pattern.compile(Pattern.quote(host).replace("*", "\\E.*\\Q"),
						Pattern.CASE_INSENSITIVE));
			}
		}
	}

	public ProxySelector getProxySelector() {
		return mProxySelector;
	}
}

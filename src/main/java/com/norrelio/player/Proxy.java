package com.norrelio.player;

/**
 * The proxy that SmilPlayer.selectProxy hands to the native engine: the type is the name of a
 * java.net.Proxy.Type ("DIRECT", "HTTP", "SOCKS"), or "" when none was found.
 */
public class Proxy {
	public final String type;
	public final String host;
	public final int port;

	public Proxy(String type, String host, int port) {
		this.type = type;
		this.host = host;
		this.port = port;
	}
}

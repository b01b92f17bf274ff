/*
 * Calls bypassProxyForHosts with LOCALHOST and MULTICAST_DNS_HOSTS whenever the application
 * instance is constructed.
 */
package com.norrelio.player;

import com.norrelio.compat.app.ApplicationCompat;

public class SignagePlayerApp extends ApplicationCompat {
	{
		bypassProxyForHosts(LOCALHOST, MULTICAST_DNS_HOSTS);
	}
}

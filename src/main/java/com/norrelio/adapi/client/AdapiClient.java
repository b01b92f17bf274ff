package com.norrelio.adapi.client;

/**
 * The client of the device's management REST service that the player creates.
 */
public class AdapiClient extends AdapiContext {
	public AdapiClient() {
		super();
	}
}

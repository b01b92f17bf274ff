package com.norrelio.player;

/*
 * Internal class for GPIO hardware interface. 
 * 
 */
public final class GPIO 
{
	private static final String LOG_TAG = "GPIO";
	
	static native int nativeGPIOQuery(int id);

	/**
	 * Passes id straight to the native query and returns its result unchanged.
	 */
	public static int GetId(int id)
	{
		return nativeGPIOQuery(id);
	}
}

package com.norrelio.player;

/** Something shared among messages */
public class SyncMessageResult {

	/** The message was aborted instead of actually executed. */
	public boolean aborted = false;

	/** Obj returned (optional) */
	public Object obj = null;
}

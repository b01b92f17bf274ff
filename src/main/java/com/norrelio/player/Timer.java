/*
 * Measures wall-clock milliseconds since construction from calendar time, so changes to the system
 * clock shift the result.
 */
package com.norrelio.player;

import java.util.Calendar;

public class Timer {
	private Calendar mStartTime;

	public Timer() {
		mStartTime = Calendar.getInstance();
	}

	public long elapsedTimeInMillis() {
		Calendar currentTime = Calendar.getInstance();

		long diffInMillis = currentTime.getTimeInMillis()
				- mStartTime.getTimeInMillis();

		return diffInMillis;
	}
}

package com.zenvero.engine2d;

import android.os.SystemClock;

/**
 * The frame clock.
 */
public final class Time {

	/**
	 * Set when the class loads, so the first StartFrame measures from then unless Reset is called
	 * first.
	 */
	private static long sFrameStartMillis = SystemClock.uptimeMillis();

	/**
	 * Starts a new frame.
	 *
	 * @return the seconds since the previous StartFrame (or Reset)
	 */
	public static float StartFrame() {
		long now = SystemClock.uptimeMillis();
		float deltaTime = (now - sFrameStartMillis) / 1000.0f;
		sFrameStartMillis = now;
		return deltaTime;
	}

	/**
	 * Restarts the frame clock, so the next frame does not see the time spent away.
	 */
	public static void Reset() {
		sFrameStartMillis = SystemClock.uptimeMillis();
	}
}

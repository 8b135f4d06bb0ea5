/*
 * Checks Time's frame deltas under Robolectric. There, SystemClock.sleep advances the simulated
 * clock exactly, so 40 ms reads as 0.040 seconds.
 */
package com.zenvero.engine2d;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeTest {

	@Test
	public void frameDeltaIsTheTimeSinceThePreviousFrameOrReset() {
		Time.StartFrame();
		SystemClock.sleep(40);
		assertEquals(0.040f, Time.StartFrame(), 1e-6f);

		SystemClock.sleep(500);
		// Reset discards the 500 ms before it, leaving only the 20 after.
		Time.Reset();
		SystemClock.sleep(20);
		assertEquals(0.020f, Time.StartFrame(), 1e-6f);
	}
}

/*
 * Feeds gestures into a running wallpaper engine and checks the preferences it writes back and the
 * torpedoes it fires. start makes a fresh engine and lets it settle. gesture and fling each wait
 * 400 ms so the result lands before the asserts, and tearDown destroys the last engine. Nothing is
 * stored at first, so the first write-back shows the starting values: intermediate depth, normal
 * speed and normal zoom.
 */
package com.garvivo.nautilus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;
import android.service.wallpaper.WallpaperService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchControlsTest {

	private LWPService mService;
	private SharedPreferences mPrefs;
	private WallpaperService.Engine mEngine;

	@Before
	public void setUp() {
		mService = Robolectric.setupService(LWPService.class);
		mPrefs = mService.getSharedPreferences(LWPService.SHARED_PREFS_NAME, 0);
	}

	@After
	public void tearDown() {
		if (mEngine != null) {
			mEngine.onDestroy();
		}
	}

	@Test
	public void gesturesSteerTheSubmarineAndAreWrittenBack() {
		start();
		gesture("flingright");
		gesture("flingdown");
		gesture("doubletap");
		assertPrefs("abyssal", "fast", "far");
	}

	@Test
	public void flingsOffAxisShortOrSlowDoNothing() {
		start();
		// Each of these breaks one rule: 30 degrees off an axis is too far, 30 units is under the
		// 40 minimum, and 150 units in one second is under 400 a second. So nothing is written.
		fling(30, 150, 100); // 30 degrees off the horizontal
		fling(120, 150, 100); // 30 degrees off the vertical
		fling(0, 30, 20); // shorter than 40
		fling(0, 150, 1000); // slower than 400 a second
		assertPrefs(null, null, null);

		// At 20 degrees off the horizontal, 150 units in 100 ms (1500 a second) counts as a right
		// fling. Speed goes to fast, and the other two keys are written with their starting
		// values.
		fling(20, 150, 100);
		assertPrefs("intermediate", "fast", "normal");
		fling(110, 150, 100);
		assertPrefs("surface", "fast", "normal");
	}

	@Test
	public void speedAndDepthStayWithinTheirFourSteps() {
		start();
		// Two flings up from intermediate reach surface and two left from normal reach slow, and
		// both then stay at their ends. Four more steps the other way likewise stop at seabed and
		// ultrafast.
		gesture("flingup");
		gesture("flingup");
		gesture("flingleft");
		gesture("flingleft");
		assertPrefs("surface", "slow", "normal");
		for (int i = 0; i < 4; i++) {
			gesture("flingdown");
			gesture("flingright");
		}
		assertPrefs("seabed", "ultrafast", "normal");
	}

	@Test
	public void doubleTapCyclesTheZoom() {
		start();
		gesture("doubletap");
		assertEquals("far", mPrefs.getString("zoom", null));
		gesture("doubletap");
		assertEquals("close", mPrefs.getString("zoom", null));
		gesture("doubletap");
		assertEquals("normal", mPrefs.getString("zoom", null));
	}

	@Test
	public void eachGestureWaitsForItsSwitch() {
		String[][] cases = { { "speedTouchControl", "flingright", "speed", "fast" },
				{ "depthTouchControl", "flingdown", "depth", "abyssal" },
				{ "zoomTouchControl", "doubletap", "zoom", "far" } };
		for (String[] c : cases) {
			// The file is cleared with the switch off, so the gesture must write nothing. Turning
			// the switch on in the running engine must then make the same gesture work without a
			// restart.
			mPrefs.edit().clear().putBoolean(c[0], false).commit();
			start();
			gesture(c[1]);
			assertNull(c[0], mPrefs.getString(c[2], null));
			mPrefs.edit().putBoolean(c[0], true).commit();
			gesture(c[1]);
			assertEquals(c[0], c[3], mPrefs.getString(c[2], null));
			mEngine.onDestroy();
		}
		mPrefs.edit().clear().putBoolean("torpedoTouchControl", false).commit();
		start();
		// The count starts from whatever the scene already shows, so only the change made by the
		// tap is checked.
		int base = torpedoesInFlight();
		gesture("tap");
		assertEquals(base, torpedoesInFlight());
		mPrefs.edit().putBoolean("torpedoTouchControl", true).commit();
		gesture("tap");
		assertEquals(base + 1, torpedoesInFlight());
	}

	@Test
	public void theWriteBackIsOneChangeThatDoesNotComeBack() {
		start();
		List<String> changed = new ArrayList<String>();
		SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> changed.add(key);
		mPrefs.registerOnSharedPreferenceChangeListener(listener);
		// One fling writes depth, speed and zoom once each. Sorting removes their order, and a
		// further second of idling must add no more changes.
		gesture("flingright");
		WallpaperHost.idle(1000);
		changed.sort(null);
		assertEquals(Arrays.asList("depth", "speed", "zoom"), changed);
		mPrefs.unregisterOnSharedPreferenceChangeListener(listener);
	}

	@Test
	public void atMostFourTorpedoesFly() {
		start();
		int base = torpedoesInFlight();
		for (int i = 1; i <= 5; i++) {
			gesture("tap");
			// The fifth tap adds nothing. Four seconds later every torpedo is gone, and a tap
			// fires one again.
			assertEquals(base + Math.min(i, 4), torpedoesInFlight());
		}
		WallpaperHost.idle(4000);
		assertEquals(base, torpedoesInFlight());
		gesture("tap");
		assertEquals(base + 1, torpedoesInFlight());
	}

	private void start() {
		mEngine = WallpaperHost.start(mService, 800, 480);
		WallpaperHost.idle(100);
	}

	private void gesture(String gesture) {
		WallpaperHost.deliver(mEngine, gesture, 800, 480);
		WallpaperHost.idle(400);
	}

	/** A fling from the centre at the angle given (0 right, 90 up), over the distance and time given. */
	private void fling(double degrees, float distance, long millis) {
		// Screen y grows downward, so the sine is negated to make 90 degrees point up; the fling
		// starts at the centre of the 800x480 surface.
		float dx = (float) (distance * Math.cos(Math.toRadians(degrees)));
		float dy = (float) (-distance * Math.sin(Math.toRadians(degrees)));
		WallpaperHost.touch(mEngine, 400, 240, 400 + dx, 240 + dy, millis);
		WallpaperHost.idle(400);
	}

	/** Each torpedo's trail sets its own blend function and puts it back: two calls a torpedo. */
	private int torpedoesInFlight() {
		return ((GLWallpaperService.GLEngine) mEngine).getLastFrameCalls("glBlendFunc") / 2;
	}

	private void assertPrefs(String depth, String speed, String zoom) {
		assertEquals(depth, mPrefs.getString("depth", null));
		assertEquals(speed, mPrefs.getString("speed", null));
		assertEquals(zoom, mPrefs.getString("zoom", null));
	}
}

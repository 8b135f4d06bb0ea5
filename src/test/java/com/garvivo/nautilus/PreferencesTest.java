/*
 * Writes the wallpaper's preferences directly and checks that a running engine picks them up.
 * setUp makes the service and opens its preferences file by the name the engine uses. Each test
 * starts its own engines through WallpaperHost and destroys them.
 */
package com.garvivo.nautilus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.service.wallpaper.WallpaperService;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	private LWPService mService;
	private SharedPreferences mPrefs;

	@Before
	public void setUp() {
		mService = Robolectric.setupService(LWPService.class);
		mPrefs = mService.getSharedPreferences(LWPService.SHARED_PREFS_NAME, 0);
	}

	@Test
	public void storedPreferencesReachTheSceneAtTheNextFrame() {
		WallpaperService.Engine engine = WallpaperHost.start(mService, 800, 480);
		WallpaperHost.idle(100);
		// seabed, slow and far each sit one step from the expected result. A fling up gives
		// abyssal, a fling right gives normal, and a double tap wraps far round to close.
		mPrefs.edit().putString("depth", "seabed").putString("speed", "slow").putString("zoom", "far").commit();
		WallpaperHost.idle(20);
		// Each gesture steps from the stored value, so the scene must hold it.
		WallpaperHost.deliver(engine, "flingup", 800, 480);
		WallpaperHost.deliver(engine, "flingright", 800, 480);
		WallpaperHost.deliver(engine, "doubletap", 800, 480);
		WallpaperHost.idle(400);
		assertEquals("abyssal", mPrefs.getString("depth", null));
		assertEquals("normal", mPrefs.getString("speed", null));
		assertEquals("close", mPrefs.getString("zoom", null));
		engine.onDestroy();
	}

	@Test
	public void objectSwitchesStopThoseObjectsBeingDrawn() {
		// Each kind of object at a depth where it shows.
		String[][] cases = { { "surfaceFishObjects", "surface" }, { "mineObjects", "intermediate" },
				{ "abyssalFishObjects", "abyssal" } };
		for (String[] c : cases) {
			int on = drawCallsAfterOneSecond(c[1], c[0], true);
			int off = drawCallsAfterOneSecond(c[1], c[0], false);
			// Fewer draw calls in the last frame with the switch off shows those objects were left
			// out of the scene.
			assertTrue(c[0] + ": " + off + " draw calls off, " + on + " on", off < on);
		}
	}

	private int drawCallsAfterOneSecond(String depth, String objectSwitch, boolean on) {
		// Clearing first leaves only the depth and the one switch under test, so the on and off
		// runs differ in nothing else.
		mPrefs.edit().clear().putString("depth", depth).putBoolean(objectSwitch, on).commit();
		WallpaperService.Engine engine = WallpaperHost.start(mService, 800, 480);
		WallpaperHost.idle(1000);
		int drawCalls = ((GLWallpaperService.GLEngine) engine).getLastFrameDrawCalls();
		engine.onDestroy();
		return drawCalls;
	}
}

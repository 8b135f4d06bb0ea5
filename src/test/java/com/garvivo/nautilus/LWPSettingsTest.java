/*
 * Opens the settings screen beside a running wallpaper engine and checks that every listed
 * preference exists. Depth must start at intermediate, with four values ordered from shallow to
 * deep. A depth chosen on the screen must reach the renderer through the preferences file that
 * both sides open by name.
 */
package com.garvivo.nautilus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LWPSettingsTest {

	private static final String[] KEYS = { "depth", "speed", "zoom", "depthTouchControl", "speedTouchControl",
			"zoomTouchControl", "torpedoTouchControl", "surfaceFishObjects", "mineObjects", "abyssalFishObjects",
			"depthLevel" };

	@SuppressWarnings("deprecation")
	@Test
	public void aDepthChosenOnTheScreenReachesTheRunningWallpaper() {
		LWPService service = Robolectric.setupService(LWPService.class);
		WallpaperService.Engine engine = WallpaperHost.start(service, 800, 480);
		LWPSettings settings = Robolectric.buildActivity(LWPSettings.class).setup().get();
		for (String key : KEYS) {
			assertNotNull(key, settings.findPreference(key));
		}
		ListPreference depth = (ListPreference) settings.findPreference("depth");
		assertEquals("intermediate", depth.getValue());
		assertArrayEquals(new CharSequence[] { "surface", "intermediate", "abyssal", "seabed" },
				depth.getEntryValues());

		// setValue stores the value, and the service's handle on the same file reads it back
		// straight away.
		depth.setValue("seabed");
		SharedPreferences prefs = service.getSharedPreferences(LWPService.SHARED_PREFS_NAME, 0);
		assertEquals("seabed", prefs.getString("depth", null));
		WallpaperHost.idle(100);
		// The renderer took seabed: a fling up from there is abyssal.
		WallpaperHost.deliver(engine, "flingup", 800, 480);
		WallpaperHost.idle(400);
		assertEquals("abyssal", prefs.getString("depth", null));
		engine.onDestroy();
	}
}

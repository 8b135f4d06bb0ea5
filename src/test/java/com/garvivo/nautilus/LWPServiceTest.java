/*
 * Runs a real LWPService engine through WallpaperHost and checks that it draws frames while
 * visible. It also checks that onDestroy stops it for good: afterwards, neither main-looper time
 * nor a preference write changes the frame count.
 */
package com.garvivo.nautilus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.service.wallpaper.WallpaperService;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LWPServiceTest {

	@Test
	public void engineDrawsWhileVisibleAndLetsGoOnDestroy() {
		LWPService service = Robolectric.setupService(LWPService.class);
		WallpaperService.Engine engine = WallpaperHost.start(service, 800, 480);
		GLWallpaperService.GLEngine glEngine = (GLWallpaperService.GLEngine) engine;
		WallpaperHost.idle(1000);
		// More than 30 frames in one simulated second, with draw calls in the last one.
		assertTrue(glEngine.getFramesDrawn() > 30);
		assertTrue(glEngine.getLastFrameDrawCalls() > 0);

		engine.onDestroy();
		int frames = glEngine.getFramesDrawn();
		// The listener is gone with the renderer: this change reaches nothing.
		service.getSharedPreferences(LWPService.SHARED_PREFS_NAME, 0).edit().putString("depth", "seabed").commit();
		WallpaperHost.idle(1000);
		assertEquals(frames, glEngine.getFramesDrawn());
	}
}

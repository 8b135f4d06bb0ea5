/*
 * Provides the live wallpaper service. Each engine owns one LWPRenderer, forwards touch events to
 * it, and relays every shared-preference change into its packed preference value.
 */
package com.garvivo.nautilus;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

public class LWPService extends GLWallpaperService {
	public static final String SHARED_PREFS_NAME = "nautiluspreferences";

	@Override
	public WallpaperService.Engine onCreateEngine() {
		return new LWPEngine();
	}

	class LWPEngine extends GLEngine implements
			SharedPreferences.OnSharedPreferenceChangeListener {
		LWPRenderer mRenderer;
		private SharedPreferences mPrefs;

		public LWPEngine() {
			super();

			setTouchEventsEnabled(true);
			mRenderer = new LWPRenderer(LWPService.this);
			setRenderer(mRenderer);
			setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

			// This is the same preferences file LWPRenderer writes to, so changes made by the
			// scene also come back through this listener.
			mPrefs = LWPService.this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			mPrefs.registerOnSharedPreferenceChangeListener(this);

			// Manually trigger the first prefs sync.
			onSharedPreferenceChanged(mPrefs, null);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Unregistering before release keeps preference callbacks from reaching a released
			// renderer.
			mPrefs.unregisterOnSharedPreferenceChangeListener(this);
			if (mRenderer != null) {
				mRenderer.release();
			}
			mRenderer = null;
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
			// The renderer only stores the event for its next frame.
			mRenderer.onTouchEvent(event);
			
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs,
				String key) {
			mRenderer.onPreferencesChanged(prefs, key);
		}

	}
}

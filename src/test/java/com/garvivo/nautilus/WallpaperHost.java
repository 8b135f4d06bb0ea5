package com.garvivo.nautilus;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.time.Duration;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the host's part for a live wallpaper and prints what happens. Run by the
 * README's start command; -Dsize=WxH (800x480), -Dseconds=N (5) and -Dgestures=a,b,... (tap,
 * doubletap, flingleft, flingright, flingup, flingdown; one a second) pick the run.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperHost {

	@Test
	public void run() {
		String[] size = System.getProperty("size", "800x480").split("x");
		int width = Integer.parseInt(size[0]);
		int height = Integer.parseInt(size[1]);
		int seconds = Integer.parseInt(System.getProperty("seconds", "5"));
		String gestureList = System.getProperty("gestures", "");
		// An empty property would split into one empty gesture, which deliver rejects.
		String[] gestures = gestureList.isEmpty() ? new String[0] : gestureList.split(",");

		LWPService service = Robolectric.setupService(LWPService.class);
		WallpaperService.Engine engine = start(service, width, height);
		System.out.println("Wallpaper " + width + "x" + height + " visible");

		GLWallpaperService.GLEngine glEngine = (GLWallpaperService.GLEngine) engine;
		for (int second = 1; second <= seconds; second++) {
			// One gesture at the start of each second; gestures beyond the last second are never
			// sent.
			if (second <= gestures.length) {
				String gesture = gestures[second - 1].trim();
				deliver(engine, gesture, width, height);
				System.out.println("Gesture: " + gesture);
			}
			idle(1000);
			System.out.println("Second " + second + ": " + glEngine.getFramesDrawn() + " frames drawn, "
					+ glEngine.getLastFrameDrawCalls() + " draw calls in the last frame");
		}
		System.out.println("Preferences: " + service.getSharedPreferences(LWPService.SHARED_PREFS_NAME, 0).getAll());
		engine.onDestroy();
	}

	/** Asks the service for an engine, gives it a surface of the size asked and shows it. */
	static WallpaperService.Engine start(LWPService service, int width, int height) {
		WallpaperService.Engine engine = service.onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		// The order a host uses: created, surface created, sized, then shown.
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		engine.onVisibilityChanged(true);
		return engine;
	}

	/** Lets the main looper, and so the frames, run for the time given. */
	static void idle(long millis) {
		// Advances the paused main looper's clock and runs whatever falls due, so no real time
		// passes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Delivers one gesture as real MotionEvents, at the surface's centre. */
	static void deliver(WallpaperService.Engine engine, String gesture, int width, int height) {
		float x = width * 0.5f;
		float y = height * 0.5f;
		float dx = 0;
		float dy = 0;
		switch (gesture) {
		case "tap":
			touch(engine, x, y, x, y, 50);
			return;
		case "doubletap":
			touch(engine, x, y, x, y, 50);
			// 100 ms between taps, well inside the usual double-tap timeout.
			idle(100);
			touch(engine, x, y, x, y, 50);
			return;
		case "flingleft": dx = -1; break;
		case "flingright": dx = 1; break;
		case "flingup": dy = -1; break;
		case "flingdown": dy = 1; break;
		default:
			throw new IllegalArgumentException("Unknown gesture " + gesture);
		}
		// Flings cover 30% of the short side, centred. At 800x480 that is 144 px in 100 ms, or
		// 1440 px a second.
		float distance = 0.3f * Math.min(width, height);
		touch(engine, x - dx * distance * 0.5f, y - dy * distance * 0.5f,
				x + dx * distance * 0.5f, y + dy * distance * 0.5f, 100);
	}

	/** A finger goes down at (x0, y0), moves to (x1, y1) in steps and goes up there. */
	static void touch(WallpaperService.Engine engine, float x0, float y0, float x1, float y1, long millis) {
		long downTime = SystemClock.uptimeMillis();
		send(engine, downTime, downTime, MotionEvent.ACTION_DOWN, x0, y0);
		int steps = 5;
		for (int i = 1; i <= steps; i++) {
			// millis / steps truncates: 50 ms in 5 steps gives 10 ms each.
			idle(millis / steps);
			float t = (float) i / steps;
			// The last step is the UP, at the end point.
			send(engine, downTime, SystemClock.uptimeMillis(), i < steps ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
					x0 + (x1 - x0) * t, y0 + (y1 - y0) * t);
		}
	}

	private static void send(WallpaperService.Engine engine, long downTime, long time, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
		engine.onTouchEvent(event);
		// Recycled once delivered; the event must not be used afterwards.
		event.recycle();
	}
}

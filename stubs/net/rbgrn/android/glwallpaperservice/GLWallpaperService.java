/*
 * Stand-in for the published GLWallpaperService library, which no registry serves. It has no EGL
 * and no GL thread: it hands the renderer a GL10 stand-in that accepts every call, gives out fresh
 * texture ids and counts the calls of each frame, and drives the renderer on the main looper.
 * Written from the callers in this project only.
 */
package net.rbgrn.android.glwallpaperservice;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class GLWallpaperService extends WallpaperService {

	public interface Renderer {
		void onSurfaceCreated(GL10 gl, EGLConfig config);
		void onSurfaceChanged(GL10 gl, int width, int height);
		void onDrawFrame(GL10 gl);
	}

	public class GLEngine extends Engine {
		private static final long FRAME_MILLIS = 16;

		private final Handler mHandler = new Handler(Looper.getMainLooper());
		private final GL10 mGl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
				new Class<?>[] { GL10.class }, (proxy, method, args) -> onGlCall(method.getName(), args,
						method.getReturnType()));
		private Renderer mRenderer;
		private int mRenderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
		private boolean mVisible;
		private int mNextTextureId = 1;
		private Map<String, Integer> mCalls = new HashMap<String, Integer>();
		private Map<String, Integer> mLastFrameCalls = new HashMap<String, Integer>();
		private int mFramesDrawn;

		private final Runnable mDrawFrame = new Runnable() {
			public void run() {
				mCalls = new HashMap<String, Integer>();
				mRenderer.onDrawFrame(mGl);
				mLastFrameCalls = mCalls;
				mFramesDrawn++;
				scheduleFrame();
			}
		};

		public void setRenderer(Renderer renderer) {
			mRenderer = renderer;
		}

		public void setRenderMode(int renderMode) {
			mRenderMode = renderMode;
			scheduleFrame();
		}

		/** Frames drawn so far. */
		public int getFramesDrawn() {
			return mFramesDrawn;
		}

		/** Draw calls (glDrawArrays, glDrawElements) that the last frame issued. */
		public int getLastFrameDrawCalls() {
			return getLastFrameCalls("glDrawArrays") + getLastFrameCalls("glDrawElements");
		}

		/** Calls of the GL10 method named that the last frame issued. */
		public int getLastFrameCalls(String glMethod) {
			return mLastFrameCalls.getOrDefault(glMethod, 0);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			// A null EGLConfig is passed; the library passes the renderer its chosen config.
			mRenderer.onSurfaceCreated(mGl, null);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			mRenderer.onSurfaceChanged(mGl, width, height);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			mVisible = visible;
			scheduleFrame();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			mVisible = false;
			mHandler.removeCallbacks(mDrawFrame);
		}

		private void scheduleFrame() {
			mHandler.removeCallbacks(mDrawFrame);
			// Frames are posted every 16 ms on the main looper, where the library draws them on
			// its own GL thread.
			if (mVisible && mRenderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
				mHandler.postDelayed(mDrawFrame, FRAME_MILLIS);
			}
		}

		private Object onGlCall(String name, Object[] args, Class<?> returnType) {
			if (name.equals("glGenTextures")) {
				int[] ids = (int[]) args[1];
				int offset = (Integer) args[2];
				for (int i = 0; i < (Integer) args[0]; i++) {
					ids[offset + i] = mNextTextureId++;
				}
			}
			mCalls.merge(name, 1, Integer::sum);
			if (returnType == int.class) {
				return 0;
			} else if (returnType == boolean.class) {
				return false;
			}
			return null;
		}
	}
}

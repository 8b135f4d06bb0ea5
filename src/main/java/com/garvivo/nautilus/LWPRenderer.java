/*
 * Drives an OpenGL ES 1.x live wallpaper. It sets fixed GL state when a surface is created, and on
 * each size change it picks one of four texture and sprite sets by screen size, loads that set,
 * and builds a new Nautilus scene over the sprite list. Touch, gesture and preference input arrive
 * from other threads, are stored in volatile fields, and are replayed into the scene at the start
 * of each onDrawFrame, before update and draw. Preferences travel as one packed int in both
 * directions: onPreferencesChanged encodes the stored settings, and updateSharedPreferences writes
 * back the depth, speed and zoom fields when the scene changes them.
 */
package com.garvivo.nautilus;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.opengl.GLES11;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.zenvero.engine2d.Time;
import com.zenvero.engine2d.graphics.Texture;
import com.zenvero.engine2d.graphics.drawable.Drawable;
import com.zenvero.engine2d.graphics.drawable.Sprite;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

import org.xmlpull.v1.XmlPullParser;

public class LWPRenderer implements GLWallpaperService.Renderer {

	// These hold data only used in/modified during the rendering phase, and
	// are thus only touched by the renderer thread.
	private Context mContext;
	private int mResXML;
	private int mResPNG;
	private List<Texture> mTexture;
	private List<Sprite> mSprite;
	private int mSurfaceWidth;
	private int mSurfaceHeight;
	/**
	 * Height of the chosen resource set (320, 480, 800 or 1150), handed to every new Nautilus
	 * scene.
	 */
	private int mResBaseHeight;
	private int mCurrentPreferencesValue; // Used to know when preferences
											// changed.
	private Nautilus mScene;
	/**
	 * The detector reports to mGestureListener on the thread that calls onTouchEvent; onDrawFrame
	 * later reads the listener's flags and clears them.
	 */
	private GestureDetector mGestureDetector;
	private GestureListener mGestureListener;

	// These hold data modified from outside but only used in the rendering
	// phase. They are synchronized by the use of volatile. This will
	// guarantee that the changes made elsewhere also become visible to the
	// renderer thread.
	private volatile boolean mTouching;
	private volatile int mTouchAction;
	private volatile float mTouchX;
	private volatile float mTouchY;
	/**
	 * Packed preference value last requested from outside or by the scene; each frame compares it
	 * with mCurrentPreferencesValue.
	 */
	private volatile int mNewPreferencesValue;

	@SuppressWarnings("deprecation")
	public LWPRenderer(Context context) {
        mContext = context;
        mResXML = 0; // Default to no resources loaded
        mResPNG = 0;
        mTexture = new ArrayList<Texture>();
        mSprite = new ArrayList<Sprite>();
        mSurfaceWidth = 0;
        mSurfaceHeight = 0;
        mCurrentPreferencesValue = 0;
        mNewPreferencesValue = 0; // Overridden in onPreferencesChanged().
        mScene = null;
        mGestureListener = new GestureListener( context );
        mGestureDetector = new GestureDetector( context , mGestureListener );
 	}

	@Override
	public void onDrawFrame(GL10 gl) {
		float dt = Time.StartFrame();
		// Bounds the frame time to 0.005..0.05, so a single long gap between frames advances the
		// scene by at most one 0.05 step.
		dt = com.zenvero.math.Math.Clamp( 0.005f , 0.05f , dt );

        gl.glClear( GLES11.GL_COLOR_BUFFER_BIT );
        // Model-view mode is selected on every frame because onSurfaceChanged leaves the matrix
        // mode on projection.
        gl.glMatrixMode( GLES11.GL_MODELVIEW );
        gl.glEnableClientState( GLES11.GL_VERTEX_ARRAY );
        gl.glEnableClientState( GLES11.GL_TEXTURE_COORD_ARRAY );
        Drawable.SetGLArrays( gl );
        
		if (mScene != null) {
			// Preference changes reach the scene only here, on the renderer thread, so the scene
			// never sees them mid-frame.
			if (mNewPreferencesValue != mCurrentPreferencesValue) {
				mCurrentPreferencesValue = mNewPreferencesValue;
				mScene.onPreferencesChanged(mCurrentPreferencesValue);
			}
			// Only the latest touch event since the previous frame is delivered, because each
			// event overwrites the volatile fields. Its Y was already flipped to a bottom-left
			// origin in onTouchEvent.
			if (mTouching) {
				switch (mTouchAction) {
				case MotionEvent.ACTION_DOWN:
					mScene.onTouchDown(mTouchX, mTouchY);
					break;
				case MotionEvent.ACTION_MOVE:
					mScene.onTouchMove(mTouchX, mTouchY);
					break;
				case MotionEvent.ACTION_UP:
					mScene.onTouchUp(mTouchX, mTouchY);
					break;
				case MotionEvent.ACTION_CANCEL:
					mScene.onTouchCancel();
					break;
				default:
					break;
				}
				mTouching = false;
			}
			// Tap positions come straight from MotionEvent, so, unlike the touch fields, their Y
			// is measured from the top of the view.
			if (mGestureListener.tapping) {
				mScene.onTap( mGestureListener.tapX , mGestureListener.tapY );
				mGestureListener.tapping = false;
			}
			if (mGestureListener.doubleTapping) {
				mScene.onDoubleTap( mGestureListener.tapX , mGestureListener.tapY );
				mGestureListener.doubleTapping = false;
			}
			if (mGestureListener.flinging) {
				// The four windows are ±25° around 0/360 (right), 180 (left), 90 (up) and 270
				// (down). For example, 100 calls onFlingUp, while 45 matches no window and the
				// fling is dropped, although the flag is still cleared below.
				float angleThreshold = 25.0f; // In degrees
				if ( mGestureListener.flingAngle <= angleThreshold || mGestureListener.flingAngle >= 360-angleThreshold ) {
                	mScene.onFlingRight( mGestureListener.flingDistance , mGestureListener.flingSpeed );
            	}
            	else if ( mGestureListener.flingAngle <= 180+angleThreshold && mGestureListener.flingAngle >= 180-angleThreshold ) {
                	mScene.onFlingLeft( mGestureListener.flingDistance , mGestureListener.flingSpeed );
            	}
            	else if ( mGestureListener.flingAngle <= 90+angleThreshold && mGestureListener.flingAngle >= 90-angleThreshold ) {
                	mScene.onFlingUp( mGestureListener.flingDistance , mGestureListener.flingSpeed );
            	}
            	else if ( mGestureListener.flingAngle <= 270+angleThreshold && mGestureListener.flingAngle >= 270-angleThreshold ) {
                	mScene.onFlingDown( mGestureListener.flingDistance , mGestureListener.flingSpeed );
            	}
				mGestureListener.flinging = false;
			}
			// The preference value is read after update and draw, so a change made by this frame's
			// input is written back in the same frame.
			mScene.update(dt);
			mScene.draw(gl);
			updateSharedPreferences();
		}

	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Adjust the viewport based on geometry changes,
		// such as screen rotation
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GLES11.GL_PROJECTION);
		gl.glLoadIdentity();
		// One unit maps to one pixel with the origin at the bottom-left, which is why onTouchEvent
		// flips Y.
		gl.glOrthof(0, width, 0, height, 0, 1);

		if (width != mSurfaceWidth || height != mSurfaceHeight) {
			// Only recreate the resources and the scene when
			// there is a real change in surface dimensions.
			if (mResXML == 0) {
				// After selection, mResXML holds a resource id, so resources load at most once per
				// renderer. Later size changes, rotation included, keep the set chosen for the
				// first surface.
				this.loadResources(gl, width, height);
			}

            if ( mScene != null ) {
                mScene.release();
            }
            
			// The new scene starts from mNewPreferencesValue, so it uses the latest settings
			// without waiting for a frame.
			mScene = new Nautilus(mSprite, gl, mResBaseHeight,
					width, height, mNewPreferencesValue);

			mSurfaceWidth = width;
			mSurfaceHeight = height;
		}

		// Resetting Time keeps the gap before this call out of the next frame's dt. Preferences
		// are re-applied on every call, even when the size was unchanged.
		Time.Reset();
		mScene.onPreferencesChanged(mNewPreferencesValue);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// This state stays fixed for the GL context; onDrawFrame relies on texturing and blending
		// staying enabled.
		gl.glHint( GLES11.GL_PERSPECTIVE_CORRECTION_HINT , GLES11.GL_FASTEST );
		gl.glShadeModel( GLES11.GL_FLAT ); // Flat shading
		gl.glDisable( GLES11.GL_DEPTH_TEST ); // No depth buffer
		gl.glEnable( GLES11.GL_DITHER ); // Dithering enabled
        gl.glDisable( GLES11.GL_LIGHTING ); // No lighting is used
        gl.glEnable( GLES11.GL_TEXTURE_2D ); // Texturing is ON
        gl.glTexEnvf( GLES11.GL_TEXTURE_ENV , GLES11.GL_TEXTURE_ENV_MODE , GLES11.GL_MODULATE );
        gl.glEnable( GLES11.GL_BLEND ); // Enable blending (for alpha)
        // A source factor of GL_ONE means texture colours are expected to be premultiplied by
        // their alpha.
        gl.glBlendFunc( GLES11.GL_ONE , GLES11.GL_ONE_MINUS_SRC_ALPHA ); // Typical alpha blending for texture alpha
        gl.glColor4f( 1.0f , 1.0f , 1.0f , 1.0f ); // Set color to white, as color modulates texture
		gl.glClearColor((float) 111 / 255, (float) 65 / 255,
				(float) 57 / 255, 0.0f); // Background color
		gl.glClear(GLES11.GL_COLOR_BUFFER_BIT);
	}

	/**
	 * Runs on the thread that delivers touch events. It keeps only the latest event for
	 * onDrawFrame and also passes the event to the gesture detector.
	 */
	public void onTouchEvent(MotionEvent event) {
		mTouchAction = event.getAction();
		mTouchX = event.getX();
		// Flips Y to the projection's bottom-left origin; for example, on an 800-pixel-high
		// surface, getY() of 100 becomes 700.
		mTouchY = mSurfaceHeight - event.getY();
		// The flag is written last, so by volatile ordering a renderer that sees it true also sees
		// this event's action and position.
		mTouching = true;
		mGestureDetector.onTouchEvent( event );
	}

	/**
	 * Releases the scene before the sprites it was built on. Afterwards onDrawFrame does nothing,
	 * because mScene is null.
	 */
	public void release() {
		mContext = null;
		if ( mScene != null ) {
			mScene.release();
			mScene = null;
		}
		this.unloadResources();
	}

	/**
	 * Packs the settings into one int. Bits 0–3 hold depth (intermediate 1, abyssal 2, seabed 3),
	 * bits 4–7 speed (normal 1, fast 2, ultrafast 3), bits 8–11 zoom (normal 1, far 2), and bits
	 * 12–18 one flag each for the four touch controls and three object types. Any other string
	 * leaves its field at 0. With every default the result is 0x7F111. The key is ignored, so it
	 * may be null. Only the final volatile write is visible to the renderer thread.
	 */
	public void onPreferencesChanged(SharedPreferences prefs, String key) {
		int newPrefsValue = 0;

		String depthValue = prefs.getString("depth", "intermediate");
		if (depthValue.equals("intermediate")) {
			newPrefsValue += 1;
		} else if (depthValue.equals("abyssal")) {
			newPrefsValue += 2;
		} else if (depthValue.equals("seabed")) {
			newPrefsValue += 3;
		}

		String speedValue = prefs.getString("speed", "normal");
		if (speedValue.equals("normal")) {
			newPrefsValue += (1 << 4);
		} else if (speedValue.equals("fast")) {
			newPrefsValue += (2 << 4);
		} else if (speedValue.equals("ultrafast")) {
			newPrefsValue += (3 << 4);
		}

		String zoomValue = prefs.getString("zoom", "normal");
		if (zoomValue.equals("normal")) {
			newPrefsValue += (1 << 8);
		} else if (zoomValue.equals("far")) {
			newPrefsValue += (2 << 8);
		}

		boolean depthTouchControlValue = prefs.getBoolean("depthTouchControl",
				true);
		if (depthTouchControlValue) {
			newPrefsValue += (1 << 12);
		}

		boolean speedTouchControlValue = prefs.getBoolean("speedTouchControl",
				true);
		if (speedTouchControlValue) {
			newPrefsValue += (1 << 13);
		}

		boolean zoomTouchControlValue = prefs.getBoolean("zoomTouchControl",
				true);
		if (zoomTouchControlValue) {
			newPrefsValue += (1 << 14);
		}

		boolean torpedoTouchControlValue = prefs.getBoolean(
				"torpedoTouchControl", true);
		if (torpedoTouchControlValue) {
			newPrefsValue += (1 << 15);
		}

		boolean surfaceFishValue = prefs.getBoolean("surfaceFishObjects", true);
		if (surfaceFishValue) {
			newPrefsValue += (1 << 16);
		}

		boolean mineObjectsValue = prefs.getBoolean("mineObjects", true);
		if (mineObjectsValue) {
			newPrefsValue += (1 << 17);
		}

		boolean abyssalFishValue = prefs.getBoolean("abyssalFishObjects", true);
		if (abyssalFishValue) {
			newPrefsValue += (1 << 18);
		}

		mNewPreferencesValue = newPrefsValue;
	}

	/**
	 * Runs on the renderer thread after each draw. Both the current and new values take the
	 * scene's value, so the next frame does not send that value back to the scene. Only the depth,
	 * speed and zoom fields are written. A field of 0 maps to surface, slow or close, the names
	 * that onPreferencesChanged encodes as 0. Field value 1 and any unlisted value map to the
	 * default name.
	 */
	private void updateSharedPreferences() {
		int scenePrefsValue = mScene.getPreferencesValue();
		if (scenePrefsValue != mCurrentPreferencesValue) {
			// The prefs value has changed. Keep track of it,
			// and update the shared preferences to keep them
			// in sync.
			mCurrentPreferencesValue = scenePrefsValue;
			mNewPreferencesValue = scenePrefsValue;
			SharedPreferences prefs = mContext.getSharedPreferences(
					LWPService.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = prefs.edit();

			switch (scenePrefsValue & 0x0000000F) {
			case 0:
				prefsEditor.putString("depth", "surface");
				break;
			case 2:
				prefsEditor.putString("depth", "abyssal");
				break;
			case 3:
				prefsEditor.putString("depth", "seabed");
				break;
			default:
				prefsEditor.putString("depth", "intermediate");
				break;
			}

			switch ((scenePrefsValue & 0x000000F0) >> 4) {
			case 0:
				prefsEditor.putString("speed", "slow");
				break;
			case 2:
				prefsEditor.putString("speed", "fast");
				break;
			case 3:
				prefsEditor.putString("speed", "ultrafast");
				break;
			default:
				prefsEditor.putString("speed", "normal");
				break;
			}

			switch ((scenePrefsValue & 0x00000F00) >> 8) {
			case 0:
				prefsEditor.putString("zoom", "close");
				break;
			case 2:
				prefsEditor.putString("zoom", "far");
				break;
			default:
				prefsEditor.putString("zoom", "normal");
				break;
			}

			// commit writes synchronously and notifies registered listeners, so LWPEngine
			// re-encodes the stored settings into mNewPreferencesValue.
			prefsEditor.commit();
		}
	}

	/**
	 * Turns each sprite element of the XML resource into a Sprite over tex and appends it to
	 * mSprite. Attributes are read by position, not by name: 0 is the name, 1 to 4 are integers
	 * and 5 is the rotated flag. For rotated sprites, attributes 3 and 4 are passed in swapped
	 * order. Any exception is printed and ends parsing, keeping the sprites added so far; the
	 * parser is closed in every case.
	 */
	private void loadSpriteData(int resXML, Texture tex) {
		XmlResourceParser xrp = null;
		try {
			xrp = mContext.getResources().getXml(resXML);

			xrp.next();
			int eventType = xrp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String elementName = xrp.getName();
					if (elementName.equalsIgnoreCase("sprite")) {
						Sprite sprData;
						boolean rotatedFlag = xrp.getAttributeBooleanValue(5,
								false);
						if (rotatedFlag) {
							sprData = new Sprite(xrp.getAttributeValue(0),
									tex, xrp.getAttributeIntValue(1, 0),
									xrp.getAttributeIntValue(2, 0),
									xrp.getAttributeIntValue(4, 0),
									xrp.getAttributeIntValue(3, 0), true);
						} else {
							sprData = new Sprite(xrp.getAttributeValue(0),
									tex, xrp.getAttributeIntValue(1, 0),
									xrp.getAttributeIntValue(2, 0),
									xrp.getAttributeIntValue(3, 0),
									xrp.getAttributeIntValue(4, 0), false);
						}
						mSprite.add(sprData);
					}
				}
				eventType = xrp.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (xrp != null)
				xrp.close();
		}
	}

	private void loadResources(GL10 gl, int screenWidth, int screenHeight) {
		// Select the best matching set of resources
		selectBestMatchingResourcesPackage(screenWidth, screenHeight);

		// Then load them.
		Texture tex = new Texture(gl, mContext, mResPNG, "main_texture");
		// Every sprite parsed below is built over this one texture.
		mTexture.add(tex);
		loadSpriteData(mResXML, tex);
		Runtime.getRuntime().gc();
	}

	/**
	 * Sprites are released one by one and both lists set to null, so a second call finds null
	 * lists and does nothing.
	 */
	private void unloadResources() {
		if (mSprite != null) {
			Iterator<Sprite> iter = mSprite.iterator();
			while (iter.hasNext()) {
				iter.next().release();
			}
			mSprite.clear();
			mSprite = null;
		}
		if (mTexture != null) {
			mTexture.clear();
			mTexture = null;
		}
	}

	/**
	 * Picks the candidate closest to the larger surface dimension, comparing squared differences
	 * so the sign does not matter. Only a strictly smaller distance replaces the current choice,
	 * so a tie keeps the smaller candidate. Examples: 1280x720 selects 1150 (130 away); 854x480
	 * selects 800 (54 away); 640 is 160 from both 480 and 800 and keeps 480.
	 */
	private void selectBestMatchingResourcesPackage(int screenWidth, int rawScreenHeight) {
		// Use the larger surface dimension, so the choice does not
		// depend on the orientation.
		int actualScreenHeight = ( screenWidth >= rawScreenHeight ? screenWidth : rawScreenHeight );
		int delta;

		// Default to the smallest texture. That way we make sure
		// it will work even in the worst case.
		mResBaseHeight = 320;
		mResPNG = R.drawable.res_small;
		mResXML = R.xml.res_small;
		delta = actualScreenHeight - mResBaseHeight;
		int minDelta = delta * delta;

		// Now find out if a closer sized version exists
		int resolution = 480;
		delta = actualScreenHeight - resolution;
		if (delta * delta < minDelta) {
			mResBaseHeight = resolution;
			mResPNG = R.drawable.res_normal;
			mResXML = R.xml.res_normal;
			minDelta = delta * delta;
		}

		resolution = 800;
		delta = actualScreenHeight - resolution;
		if (delta * delta < minDelta) {
			mResBaseHeight = resolution;
			mResPNG = R.drawable.res_large;
			mResXML = R.xml.res_large;
			minDelta = delta * delta;
		}

		resolution = 1150;
		delta = actualScreenHeight - resolution;
		if (delta * delta < minDelta) {
			mResBaseHeight = resolution;
			mResPNG = R.drawable.res_xlarge;
			mResXML = R.xml.res_xlarge;
		}
	}

	/**
	 * Runs on the thread that feeds the detector and only raises flags with their values.
	 * onDrawFrame consumes each flag and clears it. Tap and double tap share tapX and tapY.
	 */
	private static final class GestureListener extends GestureDetector.SimpleOnGestureListener {

	    /**
	     * Minimum fling speed and distance, in density-independent pixels per second and
	     * density-independent pixels.
	     */
	    private static final float FLING_SPEED_THRESHOLD = 400.0f;
	    private static final float FLING_DISTANCE_THRESHOLD = 40.0f;
	    public final float densityScaleFactor;
	    public volatile boolean tapping;
	    public volatile boolean doubleTapping;
	    public volatile float tapX;
	    public volatile float tapY;
	    public volatile boolean flinging;
	    public volatile float flingAngle;
	    public volatile float flingDistance;
	    public volatile float flingSpeed;

	    public GestureListener( Context context ) {
	        // Results are multiplied by 1/density and so compared with the thresholds in
	        // density-independent units: at density 2 a fling must cover 80 pixels.
	        densityScaleFactor = 1.0f / context.getResources().getDisplayMetrics().density;
	    }
	    
	    @Override
	    public boolean onSingleTapConfirmed( MotionEvent event ) {
	        tapping = true;
	        tapX = event.getX();
	        tapY = event.getY();
	        return true;
	    }
	    
	    @Override
	    public boolean onDoubleTap( MotionEvent event ) {
	        doubleTapping = true;
	        tapX = event.getX();
	        tapY = event.getY();
	        return true;
	    }
	    
        @Override
        public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY ) {
            // dx and dy point from the end back to the start, with Y turned upward. Adding 180° to
            // atan2 gives the movement direction in 0..360. A swipe to the right gives atan2(0,
            // negative) = 180, so 360; an upward swipe gives -90 + 180 = 90.
            float dx = e1.getX() - e2.getX();
            float dy = e2.getY() - e1.getY();
            // Radians to degrees, shifted into the 0..360 range
            flingAngle = com.zenvero.math.Math.RAD2DEG * (float)Math.atan2( dy , dx ) + 180.0f;
            flingDistance = (float)Math.sqrt( dx*dx + dy*dy );
            flingDistance *= densityScaleFactor;
            flingSpeed = (float)Math.sqrt( velocityX*velocityX + velocityY*velocityY );
            flingSpeed *= densityScaleFactor;
            // A slow or short fling leaves flinging unchanged, although the values above are still
            // overwritten.
            if ( flingDistance >= FLING_DISTANCE_THRESHOLD && flingSpeed >= FLING_SPEED_THRESHOLD ) {
                flinging = true;
            }
            return true;
        }
	}
}

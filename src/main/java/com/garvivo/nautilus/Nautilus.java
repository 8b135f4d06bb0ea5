/*
 * Drives an underwater scene: it builds an ocean gradient, a submarine, fog layers, sunbeams,
 * plankton, fish, mines and particle swarms once, then advances and renders them every frame. The
 * host calls update and then draw each frame. update reads the submarine's depth, inclination and
 * speed, feeds the depth into each depth-driven layer, and sets the four mUpdateAndDraw flags that
 * draw reads to choose which layers appear. Gesture callbacks and onPreferencesChanged share one
 * packed int, mPreferencesValue, which holds depth, speed and zoom choices plus enable bits for
 * scene elements and touch controls.
 */
package com.garvivo.nautilus;

import com.zenvero.engine2d.graphics.Color;
import com.zenvero.engine2d.graphics.ColorF;
import com.zenvero.engine2d.graphics.drawable.GravityParticleSystem;
import com.zenvero.engine2d.graphics.drawable.ParticleSystem;
import com.zenvero.engine2d.graphics.drawable.Sprite;
import com.zenvero.engine2d.math.Transform;

import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class Nautilus
{
	/**
	 * Zoom levels chosen by setZoomPreference; draw scales the submarine by the current factor, so
	 * 1.0 is unscaled and smaller values shrink it.
	 */
	public static final float ZOOM_CLOSE =	1.0f;
	public static final float ZOOM_NORMAL =	0.51f;
	public static final float ZOOM_FAR =	0.3f;

	/**
	 * GL texture taken from the cloned Fog1 sprite in initBaseScene; draw binds it once before all
	 * the blended layers.
	 */
	private int mTextureId;

	/**
	 * Per-drawable world transforms passed to draw; the fish and mine transforms stay at their
	 * defaults, while update moves the three particle-system transforms vertically.
	 */
	private Transform mSubmarineWorldTr;
	private Transform mSunbeamsWorldTr;
	private Transform mSurfaceFishesWorldTr;
	private Transform mFishWorldTr;
	private Transform mAbyssalFishesWorldTr;
	private Transform mMineWorldTr;
	private Transform mMinesSystemWorldTr;
	private Transform mPlanktonWorldTr;
	private Transform mFog1WorldTr;
	private Transform mFog2WorldTr;
	
	private Submarine mSubmarine;
	private OceanGradient mOcean;
	private Fog mFog1;
	private Fog mFog2;
	private float mFogElapsedTime;
	private GravityParticleSystem mPlankton;	
	private Sunbeams mSunbeams;
	private Fish mFishA, mFishB, mFishC, mFishD;
	private GravityParticleSystem mSurfaceFishes;
	private GravityParticleSystem mAbyssalFishes;
	private Mine mMineA, mMineB, mMineC, mMineD;
	private GravityParticleSystem mMinesSystem;
	
	/**
	 * Vertical travel of the particle swarms, set in initBaseScene from the submarine height and
	 * scaled by depth in update.
	 */
	private float mMaxSurfaceFishesYOffset;
	private float mMaxAbyssalFishesYOffset;
	private float mMinesSystemYOffset;
	
	/**
	 * Set by update from the submarine's depth band and read by draw, so draw must come after
	 * update; before the first update all four are false and only the ocean, sunbeams, submarine
	 * and plankton are drawn.
	 */
	private boolean mUpdateAndDrawSurfaceFishes;
	private boolean mUpdateAndDrawFog;
	private boolean mUpdateAndDrawMines;
	private boolean mUpdateAndDrawAbyssalFishes;
	
	/**
	 * Packed settings: bits 0-3 depth, 4-7 speed, 8-11 zoom, 12-15 enable depth, speed, zoom and
	 * torpedo gestures, and 16-18 enable surface fishes, mines and abyssal fishes.
	 */
	private int mPreferencesValue;
	private boolean mSurfaceFishesEnabled;
	private boolean mMinesEnabled;
	private boolean mAbyssalFishesEnabled;
	private boolean mDepthTouchControlEnabled;
	private boolean mSpeedTouchControlEnabled;
	private boolean mZoomTouchControlEnabled;
	private boolean mTorpedoTouchControlEnabled;
	
	/**
	 * mZoomFactor eases toward mZoomFactorTarget in update, so a zoom change animates instead of
	 * jumping.
	 */
	private float mZoomFactor;
	private float mZoomFactorTarget;
	private float mScreenWidth;
	private float mScreenHeight;

	public Nautilus(List<Sprite> sprites, GL10 gl, int baseHeight, int surfaceWidth, int surfaceHeight, int preferencesValue)
	{
		// The enable flags all start true here whatever preferencesValue holds; they only follow
		// its bits after onPreferencesChanged is called.
		mPreferencesValue = preferencesValue;
		mSurfaceFishesEnabled = true;
		mMinesEnabled = true;
		mAbyssalFishesEnabled = true;
		mDepthTouchControlEnabled = true;
		mSpeedTouchControlEnabled = true;
		mZoomTouchControlEnabled = true;
		mTorpedoTouchControlEnabled = true;
		
		float aspectRatio = 16.0f / 9.0f;
		float baseWidth = baseHeight * aspectRatio;
		
		// The cast forces float division; with baseHeight 480 and surfaceHeight 720 the scene
		// scale is 1.5, the speed scale 720/800 = 0.9 and the system scale 720/480 = 1.5.
		float sceneScaleFactor = (float)surfaceHeight / baseHeight;
		float speedScaleFactor = surfaceHeight / 800.0f;
		float systemScaleFactor = surfaceHeight / 480.0f;
		
		// Scene width keeps a 16:9 shape at the surface height: 480 * 16/9 ≈ 853.33, times 1.5
		// gives (int)1280.
		int sceneWidth = (int)(baseWidth * sceneScaleFactor);
		int sceneHeight = surfaceHeight;
		initBaseScene(sprites, gl, surfaceWidth, surfaceHeight, sceneWidth, sceneHeight, sceneScaleFactor, speedScaleFactor, systemScaleFactor);
		
		mZoomFactor = ZOOM_CLOSE;
		mZoomFactorTarget = ZOOM_CLOSE;
		mScreenWidth = surfaceWidth;
		mScreenHeight = surfaceHeight;
	}

	/**
	 * Releases each drawable and drops its reference; afterwards update or draw would throw
	 * NullPointerException because they dereference these fields unchecked.
	 */
	public void release()
	{
		mMinesSystemWorldTr = null;
		mMinesSystem.release(); mMinesSystem = null;
		mMineWorldTr = null;
		mMineD.release(); mMineD = null;
		mMineC.release(); mMineC = null;
		mMineB.release(); mMineB = null;
		mMineA.release(); mMineA = null;
		mSurfaceFishesWorldTr = null;
		mSurfaceFishes.release(); mSurfaceFishes = null;
		mAbyssalFishesWorldTr = null;
		mAbyssalFishes.release(); mAbyssalFishes = null;
		mFishWorldTr = null;
		mFishD.release(); mFishD = null;
		mFishC.release(); mFishC = null;
		mFishB.release(); mFishB = null;
		mFishA.release(); mFishA = null;
		mSunbeamsWorldTr = null;
		mSunbeams.release(); mSunbeams = null;
		mPlanktonWorldTr = null;
		mPlankton.release(); mPlankton = null;
		mFog1WorldTr = null;
		mFog1.release(); mFog1 = null;
		mSubmarineWorldTr = null;
		mSubmarine.release(); mSubmarine = null;
		mFog2WorldTr = null;
		mFog2.release(); mFog2 = null;
		mOcean.release(); mOcean = null;
	}

	public void update(float deltaTime)
	{
		// The blend weight is 10 * deltaTime, so at 60 frames per second (deltaTime ≈ 0.0167) each
		// frame closes about a sixth of the remaining gap to the target.
		mZoomFactor = com.zenvero.math.Math.Lerp(mZoomFactor, mZoomFactorTarget, 10.0f * deltaTime);
		
		// The submarine updates first because its new depth, inclination and speed drive every
		// layer below.
		mSubmarine.update(deltaTime);
		float depth = mSubmarine.getDepth();
		mOcean.setDepth(depth);
		mSunbeams.setDepth(depth);
		mSunbeams.update(deltaTime);
		float inclination = mSubmarine.getInclination();
		float speed = mSubmarine.getSpeed();
		float gravityY;
		// Inclination maps to a vertical plankton gravity of up to 50 in magnitude, with the sign
		// flipped: an inclination of -3 gives a weight of -3 / -6 = 0.5 and gravity 25, while +3
		// gives -25.
		if (inclination <= 0.0f)
			gravityY = com.zenvero.math.Math.Lerp(0.0f, 50.0f, mSubmarine.getInclination() / -6.0f);
		else
			gravityY = -com.zenvero.math.Math.Lerp(0.0f, 50.0f, mSubmarine.getInclination() / 6.0f);
		mPlankton.setGravity(0.0f, gravityY);
		// Plankton time is scaled by submarine speed, so the cloud moves faster as the submarine
		// speeds up and freezes at speed 0.
		mPlankton.update(deltaTime * speed);
		
		// Each band is tested against the submarine depth every frame; the bands can overlap, so
		// several groups may be active at once.
		mUpdateAndDrawSurfaceFishes = mSubmarine.isAboveDepth(Submarine.DEPTH_INTERMEDIATE);
		mUpdateAndDrawMines = mSubmarine.isBetweenDepths(Submarine.DEPTH_ABYSSAL, Submarine.DEPTH_SURFACE);
		mUpdateAndDrawFog = mSubmarine.isBetweenDepths(Submarine.DEPTH_SEABED, Submarine.DEPTH_INTERMEDIATE);
		mUpdateAndDrawAbyssalFishes = mSubmarine.isBelowDepth(Submarine.DEPTH_INTERMEDIATE);
		if (mUpdateAndDrawFog)
		{
			// The fog timer only advances while the fog band is active, and both layers restart
			// together once both have stopped and at least 10 seconds have built up.
			mFogElapsedTime += deltaTime;
			if (!mFog1.isPlaying() && !mFog2.isPlaying() && mFogElapsedTime >= 10.0f)
			{
				mFog1.play();
				mFog2.play();
				mFogElapsedTime = 0.0f;
			}
			mFog1.setDepth(depth);
			mFog2.setDepth(depth);
			mFog1.update(deltaTime * speed);
			mFog2.update(deltaTime * speed);
		}
		if (mUpdateAndDrawAbyssalFishes && mAbyssalFishesEnabled)
		{
			mFishA.setDepth(depth);
			mFishA.update(deltaTime, speed);
			mFishB.setDepth(depth);
			mFishB.update(deltaTime, speed);
			mFishC.setDepth(depth);
			mFishC.update(deltaTime, speed);
			mFishD.setDepth(depth);
			mFishD.update(deltaTime, speed);
			float seabedDepth = 1.0f;
			// The swarm's offset is zero at depth 1.0 and grows linearly away from it without
			// clamping: with a maximum offset of 265, depth 0.8 gives 265 * (0.8 - 1.0) = -53.
			mAbyssalFishesWorldTr.setWorldPosition(0.0f, com.zenvero.math.Math.LerpNoClamp(0.0f, mMaxAbyssalFishesYOffset, depth - seabedDepth));
			// The 0.35 factor makes this swarm move at about a third of the speed-scaled rate of
			// the plankton.
			mAbyssalFishes.update(deltaTime * speed * 0.35f);
		}
		if (mSurfaceFishesEnabled && mUpdateAndDrawSurfaceFishes)
		{
			float surfaceDepth = 0.0f;
			// The offset here is depth times the submarine height, so at depth 0 the swarm sits at
			// its base position and deeper values move it further.
			mSurfaceFishesWorldTr.setWorldPosition(0.0f, com.zenvero.math.Math.LerpNoClamp(0.0f, mMaxSurfaceFishesYOffset, depth - surfaceDepth));
			mSurfaceFishes.update(deltaTime * speed);
		}
		if (mMinesEnabled && mUpdateAndDrawMines)
		{
			mMineA.setDepth(depth);
			mMineA.update(deltaTime * speed);
			mMineB.setDepth(depth);
			mMineB.update(deltaTime * speed);
			mMineC.setDepth(depth);
			mMineC.update(deltaTime * speed);
			mMineD.setDepth(depth);
			mMineD.update(deltaTime * speed);
			float intermediateDepth = 0.4f;
			// The mine swarm sits at its base position when depth is 0.4 and shifts by
			// mMinesSystemYOffset for each unit of depth away from it.
			mMinesSystemWorldTr.setWorldPosition(0.0f, com.zenvero.math.Math.LerpNoClamp(0.0f, mMinesSystemYOffset, depth - intermediateDepth));
			mMinesSystem.update(deltaTime * speed * 0.35f);
		}
	}
	
	public void draw(GL10 gl)
	{
		// The opaque background goes first with blending off, so it fills every pixel before the
		// blended layers are drawn over it.
		gl.glDisable(GL10.GL_BLEND);
		gl.glLoadIdentity();
		mOcean.draw(gl);
		
		gl.glEnable(GL10.GL_BLEND);
		// GL_ONE with GL_ONE_MINUS_SRC_ALPHA is the blend for premultiplied-alpha colour, matching
		// what each particle system sets in its create method.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureId);
		// Layers are drawn back to front: swarms, sunbeams, the smaller fish and mines, the rear
		// fog, the submarine, the front fog, the larger fish and mines, then plankton on top.
		if (mSurfaceFishesEnabled && mUpdateAndDrawSurfaceFishes)
		{
			gl.glLoadIdentity();
			mSurfaceFishes.draw(mSurfaceFishesWorldTr, gl);
		}
		if (mAbyssalFishesEnabled && mUpdateAndDrawAbyssalFishes)
		{
			gl.glLoadIdentity();
			mAbyssalFishes.draw(mAbyssalFishesWorldTr, gl);
		}
		if (mMinesEnabled && mUpdateAndDrawMines)
		{
			gl.glLoadIdentity();
			mMinesSystem.draw(mMinesSystemWorldTr, gl);
		}
		// glLoadIdentity before each draw clears any matrix left by the previous drawable, which
		// keeps the submarine's zoom transform from reaching other layers.
		gl.glLoadIdentity();
		mSunbeams.draw(mSunbeamsWorldTr, gl);
		if (mAbyssalFishesEnabled && mUpdateAndDrawAbyssalFishes)
		{
			gl.glLoadIdentity(); mFishD.draw(mFishWorldTr, gl);
			gl.glLoadIdentity(); mFishC.draw(mFishWorldTr, gl);
		}
		if (mMinesEnabled && mUpdateAndDrawMines)
		{
			gl.glLoadIdentity(); mMineD.draw(mMineWorldTr, gl);
			gl.glLoadIdentity(); mMineC.draw(mFishWorldTr, gl);
		}
		if (mUpdateAndDrawFog)
		{
			gl.glLoadIdentity();
			mFog2.draw(mFog2WorldTr, gl);
		}
		float zoomTargetX = mScreenWidth * 0.5f;
		// The zoom pivot sits at the horizontal centre and follows depth vertically: with a height
		// of 800 and depth 0.25 it is 800 * 0.75 * 0.9 = 540.
		float zoomTargetY = mScreenHeight * (1.0f - mSubmarine.getDepth()) * 0.9f;
		gl.glLoadIdentity();
		// Translate, scale, translate back: this scales the submarine about the pivot, so the
		// pivot point stays in place while the rest shrinks toward it.
		gl.glTranslatef(zoomTargetX, zoomTargetY, 0.0f);
		gl.glScalef(mZoomFactor, mZoomFactor, 1.0f);
		gl.glTranslatef(-zoomTargetX, -zoomTargetY, 0.0f);
		mSubmarine.draw(mSubmarineWorldTr, gl);
		if (mUpdateAndDrawFog)
		{
			gl.glLoadIdentity();
			mFog1.draw(mFog1WorldTr, gl);
		}
		if (mMinesEnabled && mUpdateAndDrawMines)
		{
			gl.glLoadIdentity(); mMineB.draw(mFishWorldTr, gl);
			gl.glLoadIdentity(); mMineA.draw(mFishWorldTr, gl);
		}
		if (mAbyssalFishesEnabled && mUpdateAndDrawAbyssalFishes)
		{
			gl.glLoadIdentity(); mFishB.draw(mFishWorldTr, gl);
			gl.glLoadIdentity(); mFishA.draw(mFishWorldTr, gl);
		}
		gl.glLoadIdentity();
		mPlankton.draw(mPlanktonWorldTr, gl);
	}

	/**
	 * The raw touch callbacks do nothing; input only acts through the tap, double-tap and fling
	 * handlers below.
	 */
	public void onTouchDown(float x, float y)
	{
	}
	
	public void onTouchMove(float x, float y)
	{
	}

	public void onTouchUp(float x, float y)
	{
	}
	
	public void onTouchCancel()
	{
	}
	
	public void onTap(float x, float y)
	{
		if (mTorpedoTouchControlEnabled)
			mSubmarine.launchTorpedo();
	}
	
	public void onDoubleTap(float x, float y)
	{
		if (mZoomTouchControlEnabled)
		{
			// Zoom cycles 0, 1, 2 and back to 0; a stored 3 or more also wraps to 0. For example,
			// settings 0x0123 give zoom 1, then 2 (far), and the value becomes 0x0223.
			int zoomPreference = (mPreferencesValue & 0x0f00) >> 8;
			zoomPreference++;
			if (zoomPreference >= 3)
				zoomPreference = 0;
			setZoomPreference(zoomPreference);
			mPreferencesValue = (mPreferencesValue & ~0x0f00) | (zoomPreference << 8);
		}
	}
	
	public void onFlingRight(float distance, float speed)
	{
		if (mSpeedTouchControlEnabled)
		{
			// Bits 4-7 hold the speed; a fling right raises it by one, clamped to 0..3, so a speed
			// already at 3 stays at 3. Only bits 4-7 of the stored value change.
			int speedPreference = com.zenvero.math.Math.Clamp(0, 3, ((mPreferencesValue & 0xf0) >> 4) + 1);
			mSubmarine.setSpeedPreference(speedPreference);
			mPreferencesValue = (mPreferencesValue & ~0xf0) | (speedPreference << 4);
		}
	}
	
	public void onFlingLeft(float distance, float speed)
	{
		if (mSpeedTouchControlEnabled)
		{
			// A fling left lowers the speed by one; at 0 the clamp keeps it at 0.
			int speedPreference = com.zenvero.math.Math.Clamp(0, 3, ((mPreferencesValue & 0xf0) >> 4) - 1);
			mSubmarine.setSpeedPreference(speedPreference);
			mPreferencesValue = (mPreferencesValue & ~0xf0) | (speedPreference << 4);
		}
	}
	
	public void onFlingUp(float distance, float speed)
	{
		if (mDepthTouchControlEnabled)
		{
			// Bits 0-3 hold the depth preference. A fling up lowers the value, clamped to 0..3,
			// which means shallower.
			int depthPreference = com.zenvero.math.Math.Clamp(0, 3, (mPreferencesValue & 0x0f) - 1);
			mSubmarine.setDepthPreference(depthPreference);
			mPreferencesValue = (mPreferencesValue & ~0x0f) | depthPreference;
		}
	}
	
	public void onFlingDown(float distance, float speed)
	{
		if (mDepthTouchControlEnabled)
		{
			// A fling down raises the depth value by one, clamped to 0..3, the opposite of a fling
			// up.
			int depthPreference = com.zenvero.math.Math.Clamp(0, 3, (mPreferencesValue & 0x0f) + 1);
			mSubmarine.setDepthPreference(depthPreference);
			mPreferencesValue = (mPreferencesValue & ~0x0f) | depthPreference;
		}
	}

	public void onPreferencesChanged(int preferencesValue)
	{
		mPreferencesValue = preferencesValue;

		// Each flag tests a single bit; for example, 0x7F000 sets bits 12-18 and turns on all
		// three scene elements and all four touch controls.
		mSurfaceFishesEnabled = ((mPreferencesValue & 0x10000) >> 16) == 1;
		mMinesEnabled = ((mPreferencesValue & 0x20000) >> 17) == 1;
		mAbyssalFishesEnabled = ((mPreferencesValue & 0x40000) >> 18) == 1;

		mDepthTouchControlEnabled = ((mPreferencesValue & 0x1000) >> 12) == 1;
		mSpeedTouchControlEnabled = ((mPreferencesValue & 0x2000) >> 13) == 1;
		mZoomTouchControlEnabled = ((mPreferencesValue & 0x4000) >> 14) == 1;
		mTorpedoTouchControlEnabled = ((mPreferencesValue & 0x8000) >> 15) == 1;
		// The stored depth and speed fields go to the submarine as they are, without the 0..3
		// clamp the fling handlers apply.
		mSubmarine.setDepthPreference(mPreferencesValue & 0x0f);
		mSubmarine.setSpeedPreference((mPreferencesValue & 0xf0) >> 4);
		
		// Only the target changes here; update then eases the current zoom toward it.
		setZoomPreference((mPreferencesValue & 0x0f00) >> 8);
	}

	public int getPreferencesValue()
	{
		return mPreferencesValue;
	}

	private void setZoomPreference(int zoomPreference)
	{
		// Preference 0 maps to close and 2 to far; 1 and any other value, such as 3, fall through
		// to normal.
		switch (zoomPreference)
		{
		case 0: mZoomFactorTarget = ZOOM_CLOSE; break;
		case 2: mZoomFactorTarget = ZOOM_FAR; break;
		default: mZoomFactorTarget = ZOOM_NORMAL; break;
		}
	}

	//
	// Particle systems
	//
	
	private GravityParticleSystem createPlanktonSystem(Sprite particle, float systemScale, boolean isPortrait)
	{
		// Portrait screens get a smaller plankton pool (180 particles instead of 300), a different
		// emitter area, a shorter lifespan and larger particles.
		GravityParticleSystem ps;
		if (isPortrait)
			ps = new GravityParticleSystem(180, particle);
		else
			ps = new GravityParticleSystem(300, particle);
    	
    	ps.setSystemScale(systemScale);
    	// A duration of -1 keeps the system emitting until it is stopped.
    	ps.setSystemDuration(-1.0f);
    	// Grouped positioning passes the world transform given to draw to the whole swarm, which
    	// is how update's vertical offsets move the swarms.
    	ps.setPositionType(ParticleSystem.POSITION_TYPE_GROUPED);
    	if (isPortrait)
    	{
    		ps.setSourcePosition(450.0f, 0.0f, 240.0f, 300.0f);
    		ps.setParticlesLifespan(5.5f, 0.5f);
        	ps.setParticlesSize(2.0f, 0.0f, 2.0f, 2.0f);
        	ps.setEmitSpeed(150.0f, 72.67f);
    	}
    	else
    	{
    		ps.setSourcePosition(600.0f, 0.0f, 160.0f, 200.0f);
    		ps.setParticlesLifespan(7.0f, 0.5f);
        	ps.setParticlesSize(1.5f, 0.0f, 1.5f, 1.5f);
        	ps.setEmitSpeed(130.0f, 60.0f);
    	}
    	// Variances are all zero, so every particle runs the same colour ramp.
    	ColorF startColor = new ColorF(0.9f, 1.0f, 1.0f, 1.0f);
    	ColorF startColorVariance = new ColorF(0.0f, 0.0f, 0.0f, 0.0f);
    	ColorF finishColor = new ColorF(0.0f, 1.0f, 1.0f, 1.0f);
    	ColorF finishColorVariance = new ColorF(0.0f, 0.0f, 0.0f, 0.0f);
    	ps.setParticlesColor(startColor, startColorVariance, finishColor, finishColorVariance);
    	ps.setBlendFunction(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
    	ps.setEmitAngle(180.0f, 0.0f);
    	ps.setGravity(0.0f, 0.0f);
    	ps.setRadialAcceleration(0.0f, 0.0f);
    	// Plankton gets a tangential variance of 40 against 5 for the other swarms, giving it more
    	// sideways scatter.
    	ps.setTangentialAcceleration(0.0f, 40.0f);
    	
    	return ps;
	}

	/**
	 * Same layout as the plankton system with a 15-particle pool, larger sprites and a thin
	 * emitter band.
	 */
	private GravityParticleSystem createSurfaceFishesSystem(Sprite particle, float systemScale, boolean isPortrait)
	{
		GravityParticleSystem ps;
		if (isPortrait)
			ps = new GravityParticleSystem(15, particle);
		else
			ps = new GravityParticleSystem(15, particle);
    	
    	ps.setSystemScale(systemScale);
    	ps.setSystemDuration(-1.0f);
    	ps.setPositionType(ParticleSystem.POSITION_TYPE_GROUPED);
    	if (isPortrait)
    	{
    		ps.setSourcePosition(330.0f, 0.0f, 395.0f, 40.0f);
    		ps.setParticlesLifespan(5.5f, 0.5f);
        	ps.setParticlesSize(12.0f, 6.0f, 8.0f, 6.0f);
        	ps.setEmitSpeed(150.0f, 72.67f);
    	}
    	else
    	{
    		ps.setSourcePosition(490.0f, 0.0f, 245.0f, 36.0f);
    		ps.setParticlesLifespan(7.0f, 0.5f);
        	ps.setParticlesSize(10.0f, 4.0f, 6.0f, 4.0f);
        	ps.setEmitSpeed(130.0f, 60.0f);
    	}
    	ColorF startColor = new ColorF(1.0f, 1.0f, 1.0f, 1.0f);
    	ColorF startColorVariance = new ColorF(0.0f, 0.0f, 0.0f, 0.0f);
    	ColorF finishColor = new ColorF(0.0f, 1.0f, 1.0f, 1.0f);
    	ColorF finishColorVariance = new ColorF(0.0f, 0.0f, 0.0f, 0.0f);
    	ps.setParticlesColor(startColor, startColorVariance, finishColor, finishColorVariance);
    	ps.setBlendFunction(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
    	ps.setEmitAngle(180.0f, 0.0f);
    	ps.setGravity(0.0f, 0.0f);
    	ps.setRadialAcceleration(0.0f, 0.0f);
    	ps.setTangentialAcceleration(0.0f, 5.0f);
    	
    	return ps;
	}

	/**
	 * Abyssal swarm: an 18-particle pool, a taller emitter area and a lower emit-speed variance
	 * than the surface swarm.
	 */
	private GravityParticleSystem createAbyssalFishesSystem(Sprite particle, float systemScale, boolean isPortrait)
	{
		GravityParticleSystem ps;
		if (isPortrait)
			ps = new GravityParticleSystem(18, particle);
		else
			ps = new GravityParticleSystem(18, particle);
    	
    	ps.setSystemScale(systemScale);
    	ps.setSystemDuration(-1.0f);
    	ps.setPositionType(ParticleSystem.POSITION_TYPE_GROUPED);
    	if (isPortrait)
    	{
    		ps.setSourcePosition(362.0f, 0.0f, 230.0f, 210.0f);
    		ps.setParticlesLifespan(5.5f, 0.5f);
        	ps.setParticlesSize(14.0f, 9.0f, 12.0f, 15.0f);
        	ps.setEmitSpeed(150.0f, 43.67f);
    	}
    	else
    	{
    		ps.setSourcePosition(540.0f, 0.0f, 150.0f, 136.0f);
    		ps.setParticlesLifespan(7.0f, 0.5f);
        	ps.setParticlesSize(10.0f, 6.0f, 8.0f, 12.0f);
        	ps.setEmitSpeed(130.0f, 36.0f);
    	}
    	ColorF startColor = new ColorF(1.0f, 1.0f, 1.0f, 1.0f);
    	ColorF startColorVariance = new ColorF(0.0f, 0.0f, 0.0f, 0.0f);
    	ColorF finishColor = new ColorF(0.0f, 1.0f, 1.0f, 1.0f);
    	ColorF finishColorVariance = new ColorF(0.0f, 0.0f, 0.0f, 0.0f);
    	ps.setParticlesColor(startColor, startColorVariance, finishColor, finishColorVariance);
    	ps.setBlendFunction(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
    	ps.setEmitAngle(180.0f, 0.0f);
    	ps.setGravity(0.0f, 0.0f);
    	ps.setRadialAcceleration(0.0f, 0.0f);
    	ps.setTangentialAcceleration(0.0f, 5.0f);

    	return ps;
	}

	/**
	 * Mine swarm: a 10-particle pool with the largest size settings of the four systems.
	 */
	private GravityParticleSystem createMinesSystem(Sprite particle, float systemScale, boolean isPortrait)
	{
		GravityParticleSystem ps;
		if (isPortrait)
			ps = new GravityParticleSystem(10, particle);
		else
			ps = new GravityParticleSystem(10, particle);
    	
    	ps.setSystemScale(systemScale);
    	ps.setSystemDuration(-1.0f);
    	ps.setPositionType(ParticleSystem.POSITION_TYPE_GROUPED);
    	if (isPortrait)
    	{
    		ps.setSourcePosition(362.0f, 0.0f, 210.0f, 150.0f);
    		ps.setParticlesLifespan(5.5f, 0.5f);
        	ps.setParticlesSize(16.0f, 7.0f, 17.0f, 12.0f);
        	ps.setEmitSpeed(150.0f, 43.67f);
    	}
    	else
    	{
    		ps.setSourcePosition(540.0f, 0.0f, 140.0f, 100.0f);
    		ps.setParticlesLifespan(7.0f, 0.5f);
        	ps.setParticlesSize(11.0f, 5.0f, 12.0f, 7.0f);
        	ps.setEmitSpeed(130.0f, 36.0f);
    	}
    	ColorF startColor = new ColorF(1.0f, 1.0f, 1.0f, 1.0f);
    	ColorF startColorVariance = new ColorF(0.0f, 0.0f, 0.0f, 0.0f);
    	ColorF finishColor = new ColorF(0.0f, 1.0f, 1.0f, 1.0f);
    	ColorF finishColorVariance = new ColorF(0.0f, 0.0f, 0.0f, 0.0f);
    	ps.setParticlesColor(startColor, startColorVariance, finishColor, finishColorVariance);
    	ps.setBlendFunction(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
    	ps.setEmitAngle(180.0f, 0.0f);
    	ps.setGravity(0.0f, 0.0f);
    	ps.setRadialAcceleration(0.0f, 0.0f);
    	ps.setTangentialAcceleration(0.0f, 5.0f);
    	
    	return ps;
	}

	private void initBaseScene(List<Sprite> sprites, GL10 gl, int surfaceWidth, int surfaceHeight, float sceneWidth, float sceneHeight, float textureScaleFactor, float speedScaleFactor, float systemScaleFactor)
	{
		// Compute a global system scale according to base dimensions
		
		boolean isPortrait = true;
		// A square surface counts as portrait because only a height strictly less than the width
		// switches to landscape.
		if (surfaceHeight < surfaceWidth)
			isPortrait = false;
		
		float systemScaleA;
		float systemScaleB;
		
		if (isPortrait)
		{
			systemScaleA = surfaceHeight / 480.0f;
			systemScaleB = surfaceWidth / 320.0f;
		}
		else
		{
			systemScaleA = surfaceHeight / 320.0f;
			systemScaleB = surfaceWidth / 480.0f;
		}

		// The larger of the two ratios wins: portrait 480x800 gives max(800/480, 480/320) ≈ 1.667,
		// and landscape 1280x720 gives max(720/320, 1280/480) ≈ 2.667.
		float systemScale = systemScaleA;
		if (systemScaleB > systemScaleA)
			systemScale = systemScaleB;
		
		// Create the background
		
		int surfaceTop = Color.Argb(255, 176, 208, 211);
		int surfaceBottom = Color.Argb(255, 28, 119, 131);
		int floorTop = Color.Argb(255, 16, 74, 82);
		int floorBottom = Color.Argb(255, 1, 3, 3);
		mOcean = new OceanGradient(surfaceWidth, surfaceHeight, surfaceTop, surfaceBottom, floorTop, floorBottom);
		// The gradient starts at 0.5 until the first update replaces it with the submarine depth.
		mOcean.setDepth(0.5f);

		// Create the submarine
		
		mSubmarine = new Submarine(sprites, textureScaleFactor, speedScaleFactor, systemScaleFactor, sceneWidth, sceneHeight, surfaceWidth, surfaceHeight);
		// This centres a width of 1.15 times the submarine width: a 1280-wide surface and a
		// 200-wide submarine give (1280 - 230) * 0.5 = 525.
		mSubmarineWorldTr = new Transform((surfaceWidth - mSubmarine.width * 1.15f) * 0.5f, 0.0f, 0.0f);
		
		// Create the fog layers
		
		Sprite spr = Sprite.CloneAndScaleSprite("Fog1", sprites, 2.0f * textureScaleFactor);
		// The submarine must exist before this point because the fog heights and later offsets are
		// derived from mSubmarine.height.
		mTextureId = spr.texture.glTextureId;
		mFog1 = new Fog(spr, surfaceWidth * 1.8f, 495.0f, mSubmarine.height * 3.75f);
		// Both fog layers are centred horizontally; Fog1 is 1.8 times the surface width and is
		// shifted down by 40% of its height, Fog2 by 20%.
		mFog1WorldTr = new Transform(surfaceWidth * 0.5f, surfaceHeight * 0.3f - mFog1.height * 0.4f, 0.0f);
		
		spr = Sprite.CloneAndScaleSprite("Fog2", sprites, 2.0f * textureScaleFactor);
		mFog2 = new Fog(spr, surfaceWidth, 300.0f, mSubmarine.height * 3.75f);
		mFog2WorldTr = new Transform(surfaceWidth * 0.5f, surfaceHeight * 0.3f - mFog2.height * 0.2f, 0.0f);
		
		mFogElapsedTime = 0.0f;
		
		// Create plankton scattered around

		mPlankton = createPlanktonSystem(new Sprite(Sprite.FindSprite("Blob", sprites)), systemScale, isPortrait);
		mPlanktonWorldTr = new Transform();
		
		// Create sunrays controlled by depth
		
		mSunbeams = new Sunbeams(sprites, textureScaleFactor, speedScaleFactor, sceneWidth, sceneHeight, surfaceWidth, surfaceHeight);
		mSunbeamsWorldTr = new Transform(surfaceWidth * 0.5f - mSunbeams.width * 0.15f, surfaceHeight - mSunbeams.height, 0.0f);
		
		// Create abyssal fishes, free and in school
		
		mFishA = new Fish("AbyssalFish", sprites, textureScaleFactor, speedScaleFactor, 0.0f, surfaceWidth, surfaceHeight * 0.083333336f, surfaceHeight * 0.9166667f, 160.0f, 0.8f, mSubmarine.height * 2.65f, 12.0f);
		mFishB = new Fish("AbyssalFish", sprites, textureScaleFactor * 0.8f, speedScaleFactor, 0.0f, surfaceWidth, surfaceHeight * 0.083333336f, surfaceHeight * 0.9166667f, 100.0f, 0.1f, mSubmarine.height * 2.65f, 15.0f);
		mFishC = new Fish("AbyssalFish", sprites, textureScaleFactor * 0.6f, speedScaleFactor, 0.0f, surfaceWidth, surfaceHeight * 0.083333336f, surfaceHeight * 0.9166667f, 70.0f, 0.3f, mSubmarine.height * 2.65f, 18.0f);
		mFishD = new Fish("AbyssalFish", sprites, textureScaleFactor * 0.6f, speedScaleFactor, 0.0f, surfaceWidth, surfaceHeight * 0.083333336f, surfaceHeight * 0.9166667f, 70.0f, 0.6f, mSubmarine.height * 2.65f, 19.0f);
		mFishWorldTr = new Transform();
		mAbyssalFishes = createAbyssalFishesSystem(new Sprite(Sprite.FindSprite("AbyssalFish", sprites)), systemScale, isPortrait);
		mAbyssalFishesWorldTr = new Transform();
		// Uses the same 2.65 times the submarine height that the fish constructors receive; update
		// scales it by depth minus 1.0.
		mMaxAbyssalFishesYOffset = mSubmarine.height * 2.65f;

		// Create surface fishes	
		
		mSurfaceFishes = createSurfaceFishesSystem(new Sprite(Sprite.FindSprite("SurfaceFish", sprites)), systemScale, isPortrait);
		mSurfaceFishesWorldTr = new Transform();
		mMaxSurfaceFishesYOffset = mSubmarine.height;
		
		// Create mines

		mMineA = new Mine("Mine", sprites, textureScaleFactor * 1.333f, speedScaleFactor, 0.0f, surfaceWidth, surfaceHeight * 0.25f, surfaceHeight * 0.75f, 120.0f, 0.8f, mSubmarine.height * 3.75f);
		mMineB = new Mine("Mine", sprites, textureScaleFactor * 0.8f * 1.333f, speedScaleFactor, 0.0f, surfaceWidth, surfaceHeight * 0.25f, surfaceHeight * 0.75f, 67.5f, 0.1f, mSubmarine.height * 3.75f);
		mMineC = new Mine("Mine", sprites, textureScaleFactor * 0.55f * 1.333f, speedScaleFactor, 0.0f, surfaceWidth, surfaceHeight * 0.25f, surfaceHeight * 0.75f, 40.0f, 0.3f, mSubmarine.height * 3.75f);
		mMineD = new Mine("Mine", sprites, textureScaleFactor * 0.55f * 1.333f, speedScaleFactor, 0.0f, surfaceWidth, surfaceHeight * 0.25f, surfaceHeight * 0.75f, 40.0f, 0.6f, mSubmarine.height * 3.75f);
		mMineWorldTr = new Transform();
		mMinesSystem = createMinesSystem(new Sprite(Sprite.FindSprite("MineSystem", sprites)), systemScale, isPortrait);
		mMinesSystemWorldTr = new Transform();
		// Uses the same 3.75 times the submarine height passed to the mines; update scales it by
		// depth minus 0.4.
		mMinesSystemYOffset = mSubmarine.height * 3.75f;
	}	
}

/*
 * Animates a composite submarine whose depth, sideways surge, tilt and bobbing are eased toward
 * targets set through setDepthPreference and setSpeedPreference. Each update first moves the
 * depth, inertia, inclination and flotation transforms and the depth-based tint. It then compares
 * current and target depth to start, stop, deploy or launch the parts, and advances every part.
 * draw composes the four local transforms onto the parent and passes the result to each part; the
 * buoy, lifeboat and torpedoes change state inside draw and capture that transform there. release
 * tears everything down in reverse creation order.
 */
package com.garvivo.nautilus;

import com.zenvero.engine2d.graphics.Color;
import com.zenvero.engine2d.graphics.ColorF;
import com.zenvero.engine2d.graphics.drawable.Animation;
import com.zenvero.engine2d.graphics.drawable.Drawable;
import com.zenvero.engine2d.graphics.drawable.GravityParticleSystem;
import com.zenvero.engine2d.graphics.drawable.ParticleSystem;
import com.zenvero.engine2d.graphics.drawable.Sprite;
import com.zenvero.engine2d.math.Transform;
import com.zenvero.math.Math;

import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Uses the inherited width and height fields for its own layout. The parts are private nested
 * classes, so they are built, updated, drawn and released only from here.
 */
public class Submarine extends Drawable {
    
    /** Depth presets. Depth changes interpolate the current depth to reach the preset value. */
    public static final int DEPTH_SURFACE = 0;
    /**
     * Targets are stored as these integers and divided by 100 wherever they meet mCurrentDepth, so
     * the presets become 0, 0.4, 0.7 and 1.0 on the normalized scale that update, getDepth and the
     * part triggers use.
     */
    public static final int DEPTH_INTERMEDIATE = 40;
    public static final int DEPTH_ABYSSAL = 70;
    public static final int DEPTH_SEABED = 100;
    
    /** Speed factors for the speed presets. */
    public static final float SPEED_FACTOR_ULTRA_FAST = 4.0f;
    /**
     * mTargetSpeedFactor takes one of these values. mCurrentSpeedFactor eases toward it and scales
     * the turbine and propeller time step and the value from getSpeed.
     */
    public static final float SPEED_FACTOR_FAST = 2.0f;
    public static final float SPEED_FACTOR_NORMAL = 1.0f;
    public static final float SPEED_FACTOR_SLOW = 0.5f;
    
    /** Maximum number of torpedoes */
    private static final int MAX_TORPEDOS = 4;
    
    /** Helper function to transform scene coordinates to submarine space. */
    public static float SceneToSubmarineCoordX(int objectX, float submarineWidth) {
        // Shifts the scene x by 365 and rescales 1099 units to the submarine width. For the
        // turbine at 825 this gives 460 / 1099, about 0.419 of the width.
        return (objectX - 365) / 1099.0f * submarineWidth;
    }
    
    /** Helper function to transform scene coordinates to submarine space. */
    public static float SceneToSubmarineCoordY(int objectY, int objectHeight, float submarineHeight) {
        // Flips the axis by taking the object's bottom edge, objectY + objectHeight, offsetting it
        // by 307 and subtracting it from 640. 640 units then map to the submarine height. For the
        // turbine (469, 150): 640 - 312 = 328, so 0.5125 of the height; a larger objectY gives a
        // smaller result.
        return (640 - (objectY + objectHeight - 307)) / 640.0f * submarineHeight;
    }
    
    /* Submarine components */
    private Sprite mHull;
    private Turbine mTurbine;
    private Propeller mPropeller;
    private Lights mLights;
    private Legs mLegs;
    private LightBeam mLightBeam;
    private Buoy mBuoy;
    private Lifeboat mLifeboat;
    private Tower mTower;
    private Elevators mElevators;
    private Periscope mPeriscope;
    /**
     * Fixed pool of MAX_TORPEDOS. launchTorpedo fires the first idle one, so at most four
     * torpedoes can be in flight at once.
     */
    private Torpedo[] mTorpedo;
    
    /* Depth state */
    private int mTargetDepth;
    /**
     * Normalized eased depth; it drives the vertical position, the tint, getSpeed and every part
     * trigger in update.
     */
    private float mCurrentDepth;
    /**
     * Holds only a vertical translation, rebuilt each update from mCurrentDepth between
     * mMinVerticalPos and mMaxVerticalPos.
     */
    private Transform mLocalDepthTr;
    private float mMinVerticalPos;
    private float mMaxVerticalPos;
    
    /* Speed state */
    private Transform mLocalSpeedInertiaTr;
    /**
     * Signed surge factor. update pushes it toward +1 while slowing down and toward -1 while
     * speeding up, and otherwise eases it back toward 0. It is multiplied by mMaxHorizontalPos to
     * give the x offset.
     */
    private float mHorizontalPosFactor;
    private float mMaxHorizontalPos;
    private float mTargetSpeedFactor;
    private float mCurrentSpeedFactor;
    /**
     * Target in force before the latest speed change. Together with mTargetSpeedFactor it fixes
     * the size of the change that update uses to normalize the remaining speed gap.
     */
    private float mPreviousSpeedFactor;
    /**
     * Time accumulated in the centering branch of update; reset whenever a surge branch runs.
     */
    private float mEaseInTime;
    
    /* Flotation state */
    private Transform mLocalFlotationTr;
    private float mFlotationAmplitude;
    private float mFlotationTime;
    /**
     * Scales both bob offset and bob angle. update raises it while holding an intermediate or
     * abyssal target and lowers it while travelling.
     */
    private float mFlotationAttenuation;
    
    /* Inclination state */
    private Transform mLocalInclinationTr;
    private float mCurrentInclination;
    /**
     * Pivot shared by the inclination tilt and the flotation rotation, given as fractions of this
     * object's scene-derived width and height.
     */
    private float mPivotX;
    private float mPivotY;
    
    /**
     * Scratch transform, overwritten at the start of every draw.
     */
    private Transform mWorldTr;

    /**
     * Builds the hull first because each part is positioned from the hull sprite's width and
     * height. The inherited width and height are set afterwards from the scene size and feed only
     * this class's depth range, surge range, bob amplitude and pivot. Every part looks up its own
     * sprites by name in sprites.
     */
    public Submarine(List<Sprite> sprites, float textureScaleFactor, float speedScaleFactor, float systemScaleFactor,
            float sceneWidth, float sceneHeight, int surfaceWidth, int surfaceHeight) {
        // Create submarine hull
        mHull = Sprite.CloneAndScaleSprite("Hull", sprites, textureScaleFactor);
        
        // Create submarine components
        mTurbine = new Turbine(sprites, textureScaleFactor, mHull.width, mHull.height);
        mPropeller = new Propeller(sprites, textureScaleFactor, systemScaleFactor, mHull.width, mHull.height);
        mLights = new Lights(sprites, textureScaleFactor, mHull.width, mHull.height);
        mLegs = new Legs(sprites, textureScaleFactor, mHull.width, mHull.height);
        mLightBeam = new LightBeam(sprites, textureScaleFactor, mHull.width, mHull.height);
        mBuoy = new Buoy(sprites, textureScaleFactor, speedScaleFactor, systemScaleFactor, mHull.width, mHull.height,
                sceneWidth, sceneHeight);
        mLifeboat = new Lifeboat(sprites, textureScaleFactor, speedScaleFactor, systemScaleFactor, mHull.width,
                mHull.height, sceneWidth);
        mTower = new Tower(sprites, textureScaleFactor, systemScaleFactor, mHull.width, mHull.height);
        mElevators = new Elevators(sprites, textureScaleFactor, mHull.width, mHull.height);
        mPeriscope = new Periscope(sprites, textureScaleFactor, speedScaleFactor, mHull.width, mHull.height);
        // All torpedoes get the same arguments, so they share one respawn point, speed and travel
        // distance.
        mTorpedo = new Torpedo [MAX_TORPEDOS];
        for (int i = 0; i < MAX_TORPEDOS; i++) {
            mTorpedo[i] = new Torpedo(sprites, textureScaleFactor, systemScaleFactor, speedScaleFactor, mHull.width,
                    mHull.height, sceneWidth);
        }
        
        // Set submarine size derived from scene size
        width = 0.55626225f * sceneWidth;
        height = 0.7069565f * sceneHeight;
        
        // Depth initialization
        mTargetDepth = DEPTH_INTERMEDIATE;
        // Starts equal to the target, so the first frames neither travel nor tilt.
        mCurrentDepth = mTargetDepth / 100.0f;
        mLocalDepthTr = new Transform();
        mMinVerticalPos = height * 0.05412f;
        // The depth step in update uses fraction 1 - mCurrentDepth between these two bounds:
        // fraction 1 at depth 0 and fraction 0 at depth 1. surfaceHeight is used only here.
        mMaxVerticalPos = surfaceHeight - height * 1.07500f;
        
        // Speed and inertia initialization
        mLocalSpeedInertiaTr = new Transform();
        mHorizontalPosFactor = 0.0f;
        mMaxHorizontalPos = width * 0.75000f;
        mTargetSpeedFactor = SPEED_FACTOR_NORMAL;
        mCurrentSpeedFactor = mTargetSpeedFactor;
        // Current, previous and target factors are all equal, so the change size is zero and
        // update starts in the centering branch with no surge.
        mPreviousSpeedFactor = mTargetSpeedFactor;
        mEaseInTime = 0;
        
        // Flotation initialization
        mLocalFlotationTr = new Transform();
        mFlotationAmplitude = height * 0.075f;
        mFlotationTime = 0;
        // Flotation starts at zero strength. Because the start depth already equals its
        // intermediate target, the first updates raise it and the bob fades in.
        mFlotationAttenuation = 0;
        
        // Inclination initialization
        mLocalInclinationTr = new Transform();
        mCurrentInclination = 0.0f;
        mPivotX = width * 0.60861915f;
        mPivotY = height * 0.399754f;
        
        mWorldTr = new Transform();
    }

    /**
     * Drops every transform and releases parts in reverse creation order, hull last. After this,
     * update, draw or setColor would dereference null fields.
     */
    @Override
    public void release() {
        mWorldTr = null;
        
        mLocalInclinationTr = null;
        
        mLocalFlotationTr = null;
        
        mLocalSpeedInertiaTr = null;
        
        mLocalDepthTr = null;
        
        // Released from the highest index down, mirroring the construction loop.
        for (int i = MAX_TORPEDOS - 1; i >= 0; i--) {
            mTorpedo[i].release();
            mTorpedo[i] = null;
        }
        mTorpedo = null;
        mPeriscope.release();
        mPeriscope = null;
        mElevators.release();
        mElevators = null;
        mTower.release();
        mTower = null;
        mLifeboat.release();
        mLifeboat = null;
        mBuoy.release();
        mBuoy = null;
        mLightBeam.release();
        mLightBeam = null;
        mLegs.release();
        mLegs = null;
        mLights.release();
        mLights = null;
        mPropeller.release();
        mPropeller = null;
        mTurbine.release();
        mTurbine = null;
        mHull.release();
        mHull = null;
    }
    
    /**
     * Call once per frame before draw. deltaDepth is measured before mCurrentDepth moves, and that
     * pre-step value also chooses the inclination below. The buoyancy test and the part triggers
     * read the updated depth.
     */
    public void update(float deltaTime) {
        // Update depth
        float targetDepth = mTargetDepth / 100.0f;
        // Positive when mCurrentDepth is larger than the target, negative when smaller; exactly
        // zero takes the second branch.
        float deltaDepth = mCurrentDepth - targetDepth;
        // The two branches put the target at opposite ends of Lerp, each with fraction 0.4 *
        // deltaTime measured from the current-depth end.
        if (deltaDepth < 0) {
            // Descend
            mCurrentDepth = Math.Lerp(mCurrentDepth, targetDepth, 0.4f * deltaTime);
        } else {
            // Ascend
            mCurrentDepth = Math.Lerp(targetDepth, mCurrentDepth, 1.0f - 0.4f * deltaTime);
        }
        // Depth sets only y. x stays 0 here because the sideways surge lives in
        // mLocalSpeedInertiaTr.
        mLocalDepthTr.setWorldPosition(0.0f, Math.Lerp(mMinVerticalPos, mMaxVerticalPos, 1.0f - mCurrentDepth));
        
        // Update speed and inertia
        float deltaSpeedFactor = mCurrentSpeedFactor - mTargetSpeedFactor;
        // deltaSpeedFactor is the part of the change still remaining, and speedFactorChangeAmount
        // is the whole change. After the division and the sign flip below, the result has the sign
        // of the whole change whenever the remainder is nonzero, and magnitude remaining / whole.
        // Going from 1.0 to 2.0 with current 1.0 gives -1 / -1 = 1, flipped to -1, so the left
        // branch runs until current passes about 1.667.
        float speedFactorChangeAmount = mPreviousSpeedFactor - mTargetSpeedFactor;
        float normalizedDeltaSpeedFactor = 0.0f;
        // Float.MIN_VALUE is the smallest positive float, so this guard only skips a zero or
        // subnormal change. That happens after construction, or when setSpeedPreference copies the
        // new target into mPreviousSpeedFactor. The ratio then stays 0 and the centering branch
        // runs.
        if (speedFactorChangeAmount > Float.MIN_VALUE || speedFactorChangeAmount < -Float.MIN_VALUE) {
            normalizedDeltaSpeedFactor = deltaSpeedFactor / speedFactorChangeAmount;
        }
        if (deltaSpeedFactor < 0) {
            normalizedDeltaSpeedFactor = -normalizedDeltaSpeedFactor;
        }
        
        float newHorizontalPos;
        // Thresholds of one third split the change. With more than a third of it remaining,
        // slowing drives the surge right and speeding up drives it left; within the last third the
        // surge eases back toward center. Slowing from 1.0 to 0.5 stays in the right branch until
        // current drops below about 0.667.
        if (normalizedDeltaSpeedFactor > 0.333f) {
            // Right
            mHorizontalPosFactor = Math.Lerp(mHorizontalPosFactor, 1.0f, 0.650f * deltaTime);
            // Resetting the timer makes every return to center restart its ease-in from zero.
            mEaseInTime = 0;
        } else if (normalizedDeltaSpeedFactor < -0.333f) {
            // Left
            mHorizontalPosFactor = Math.Lerp(-1.0f, mHorizontalPosFactor, 1.0f - 0.650f * deltaTime);
            mEaseInTime = 0;
        } else {
            // Center;
            mEaseInTime += deltaTime;
            // The eased value from mEaseInTime scales how much of this frame's step toward zero is
            // applied to mHorizontalPosFactor.
            float easeIn = Math.EaseInLinear(1.5f, mEaseInTime);
            // Choosing the Lerp argument order by sign keeps the step aimed at zero from either
            // side; a factor of exactly 0 takes the second form.
            if (mHorizontalPosFactor < 0) {
                // Left to Center
                newHorizontalPos = Math.Lerp(mHorizontalPosFactor, 0.0f, 0.550f * deltaTime);
            } else {
                // Right to Center
                newHorizontalPos = Math.Lerp(0.0f, mHorizontalPosFactor, 1.0f - 0.550f * deltaTime);
            }
            mHorizontalPosFactor += (newHorizontalPos - mHorizontalPosFactor) * easeIn;
        }
        // Rebuilt from identity each frame, so the translation does not accumulate across frames.
        mLocalSpeedInertiaTr.identity();
        mLocalSpeedInertiaTr.translateLocal(mMaxHorizontalPos * mHorizontalPosFactor, 0.0f);
        
        
        // Interpolate current speed
        if (deltaSpeedFactor < 0) {
            // Same pattern as the depth step, with fraction 0.5 * deltaTime from the current end.
            // deltaSpeedFactor was captured before this step, so the surge decision above used the
            // pre-step gap.
            mCurrentSpeedFactor = Math.Lerp(mCurrentSpeedFactor, mTargetSpeedFactor, 0.5f * deltaTime);
        } else {
            mCurrentSpeedFactor = Math.Lerp(mTargetSpeedFactor, mCurrentSpeedFactor, 1.0f - 0.5f * deltaTime);
        }
        
        // Update inclination
        float inclination;
        // Uses deltaDepth from before this frame's depth step. More than 0.1 deeper than the
        // target tilts toward +18, more than 0.1 shallower tilts toward -18, and inside that band
        // the tilt levels toward 0. Holding 0.4 and switching to the seabed gives -0.6, so the
        // tilt heads for -18 until the gap shrinks to 0.1.
        if (deltaDepth > 0.1f) {
            // Ascend;
            inclination = 18;
            mCurrentInclination = Math.Lerp(mCurrentInclination, inclination, deltaTime);
        } else if (deltaDepth < -0.1f) {
            // Descend;
            inclination = -18;
            mCurrentInclination = Math.Lerp(inclination, mCurrentInclination, 1.0f - deltaTime);
        } else {
            // Level off;
            inclination = 0;
            // Argument order is chosen by sign, as in the depth code; an angle of exactly 0 goes
            // through the second form.
            if (mCurrentInclination < 0) {
                mCurrentInclination = Math.Lerp(mCurrentInclination, inclination, deltaTime);
            } else {
                mCurrentInclination = Math.Lerp(inclination, mCurrentInclination, 1.0f - deltaTime);
            }
        }
        // Rebuilt from identity, so rotateAroundLocal applies only the current angle around the
        // shared pivot.
        mLocalInclinationTr.identity();
        mLocalInclinationTr.rotateAroundLocal(mCurrentInclination, mPivotX, mPivotY);
        
        // Update buoyancy
        if (Math.Distance(mCurrentDepth, targetDepth) > 0.05f) {
            // Not on depth target, flotation deactivated
            mFlotationAttenuation = Math.Lerp(mFlotationAttenuation, 0.0f, deltaTime);
        } else {
            // Strength rises only for intermediate and abyssal targets. On target at the surface
            // or seabed it is left at whatever value the travel decay reached.
            if (mTargetDepth != DEPTH_SURFACE && mTargetDepth != DEPTH_SEABED) {
                // On depth target, flotation activated
                mFlotationAttenuation = Math.Lerp(mFlotationAttenuation, 1.0f, deltaTime);
            }
        }
        float flotationPos;
        float flotationAngle;
        // The time only grows, so both waves keep advancing even while the strength scales them
        // down.
        mFlotationTime += deltaTime;
        flotationPos = Math.SineWaveFast(0.250f, mFlotationTime) * mFlotationAmplitude * mFlotationAttenuation;
        // The wave term is scaled by 2.5 and shifted by -0.5 before the strength multiplies it, so
        // the tilt swings around a -0.5 offset rather than around zero.
        flotationAngle = (Math.SineWaveFast(1.0f / 6.0f, mFlotationTime) * 2.5f - 0.5f) * mFlotationAttenuation;
        // Rebuilt each frame: the bob angle around the shared pivot, then the vertical bob offset.
        mLocalFlotationTr.identity();
        mLocalFlotationTr.rotateAroundLocal(flotationAngle, mPivotX, mPivotY);
        mLocalFlotationTr.translateWorld(0, flotationPos);
        
        // Update submarine color
        setColor(Color.Lerp(0xFF808080, 0xFFFFFFFF, 1.0f - mCurrentDepth),
                Color.Lerp(0xFFD0D0D0, 0xFFFFFFFF, mCurrentDepth));
        
        // Update submarine components
        if ((mTargetDepth == DEPTH_SURFACE && mCurrentDepth < 0.03f) ||
                (mTargetDepth == DEPTH_SEABED && mCurrentDepth > 0.97f)) {
            mTurbine.stop();
        } else {
            mTurbine.start();
        }
        // Turbine and propeller are switched every frame by the same parked test: within 0.03 of
        // the surface or seabed target. Both advance with deltaTime scaled by mCurrentSpeedFactor,
        // so higher speed presets move them further per frame.
        mTurbine.update(deltaTime * mCurrentSpeedFactor);
        if ((mTargetDepth == DEPTH_SURFACE && mCurrentDepth < 0.03f) ||
                (mTargetDepth == DEPTH_SEABED && mCurrentDepth > 0.97f)) {
            mPropeller.stop();
        } else {
            mPropeller.start();
        }
        mPropeller.update(deltaTime * mCurrentSpeedFactor);
        // Lights, light beam and elevators advance every frame regardless of depth.
        mLights.update(deltaTime);
        // Legs unfold only while the seabed target is held deeper than 0.95; every other frame
        // calls retract, and the leg clamp turns a repeated call in a finished state into a zero
        // rotation.
        if (mTargetDepth == DEPTH_SEABED && mCurrentDepth > 0.95f) {
            mLegs.deploy();
        } else {
            mLegs.retract();
        }
        mLegs.update(deltaTime);
        mLightBeam.update(deltaTime);
        // The buoy fires while the abyssal target is held within 0.05 or the surface target above
        // 0.1. readyToRelaunch on any other frame re-arms it, so one stretch of trigger frames
        // fires it at most once.
        if ((mTargetDepth == DEPTH_ABYSSAL && Math.Distance(targetDepth, mCurrentDepth) < 0.05f) ||
                (mTargetDepth == DEPTH_SURFACE && mCurrentDepth < 0.1f)) {
            mBuoy.launch();
        } else {
            mBuoy.readyToRelaunch();
        }
        mBuoy.update(deltaTime);
        // The lifeboat uses the same arming, triggered within 0.03 of the seabed target.
        if (mTargetDepth == DEPTH_SEABED && Math.Distance(targetDepth, mCurrentDepth) < 0.03f) {
            mLifeboat.launch();
        } else {
            mLifeboat.readyToRelaunch();
        }
        mLifeboat.update(deltaTime);
        // The tower follows current depth only, opening past 0.65 whatever the target.
        if (mCurrentDepth > 0.65f) {
            mTower.open();
        } else {
            mTower.close();
        }
        mTower.update(deltaTime);
        mElevators.update(deltaTime);
        // The periscope extends only while the surface target is held shallower than 0.1.
        if (mTargetDepth == DEPTH_SURFACE && mCurrentDepth < 0.1f) {
            mPeriscope.deploy();
        } else {
            mPeriscope.retract();
        }
        mPeriscope.update(deltaTime);
        // Every torpedo is updated, idle ones included; only a moving one changes anything.
        for (int i = 0; i < MAX_TORPEDOS; i++) {
            mTorpedo[i].update(deltaTime);
        }
    }
    
    /**
     * The parent transform is composed with depth, speed inertia, flotation and inclination, in
     * that order. Inclination is innermost, so tilt and bob pivot in the frame that depth and
     * inertia have already placed. Reordering the concat calls changes where the pivot lands.
     */
    @Override
    public void draw(Transform parent, GL10 gl) {
        mWorldTr.copy(parent);
        mWorldTr.concat(mLocalDepthTr);
        mWorldTr.concat(mLocalSpeedInertiaTr);
        mWorldTr.concat(mLocalFlotationTr);
        mWorldTr.concat(mLocalInclinationTr);
        
        // Parts are drawn in this fixed sequence, torpedoes first and elevators last, all with the
        // same mWorldTr. Moving a call changes which part is drawn over which. A launching buoy,
        // lifeboat or torpedo captures this transform during its draw.
        for (int i = 0; i < MAX_TORPEDOS; i++) {
            mTorpedo[i].draw(mWorldTr, gl);
        }
        mLegs.draw(mWorldTr, gl);
        mLightBeam.draw(mWorldTr, gl);
        mPropeller.draw(mWorldTr, gl);
        mLifeboat.draw(mWorldTr, gl);
        mBuoy.draw(mWorldTr, gl);
        mPeriscope.draw(mWorldTr, gl);
        mTurbine.draw(mWorldTr, gl);
        mTower.draw(mWorldTr, gl);
        mHull.draw(mWorldTr, gl);
        mLights.draw(mWorldTr, gl);
        mElevators.draw(mWorldTr, gl);
    }
    
    /** Sets the color of the submarine and its components. */
    public void setColor(int materialColor, int lightColor) {
        // update calls this every frame with depth-based tints, so a color set from outside lasts
        // only until the next update. Parts with lamps take lightColor for them.
        mHull.setColor(materialColor);
        mLegs.setColor(materialColor);
        mPropeller.setColor(materialColor);
        mLifeboat.setColor(materialColor, lightColor);
        mBuoy.setColor(materialColor, lightColor);
        mPeriscope.setColor(materialColor);
        mTurbine.setColor(materialColor);
        mTower.setColor(materialColor, lightColor);
        mElevators.setColor(materialColor);
        mLights.setColor(lightColor);
        mLightBeam.setColor(lightColor);
    }
    
    /** Launches a torpedo if any available. */
    public void launchTorpedo() {
        // Scans in index order and stops at the first torpedo that accepts. If all four are busy,
        // the request is dropped. Two quick calls fire torpedoes 0 and 1.
        for (int i = 0; i < MAX_TORPEDOS; i++) {
            if (mTorpedo[i].launch()) {
                break;
            }
        }
    }
    
    /** Sets the depth to a predefined value. */
    public void setDepthPreference(int depthPreference) {
        // Maps 0, 2 and 3 to the surface, abyssal and seabed presets; 1 and any other value fall
        // back to intermediate. Only the target changes, and update eases toward it.
        switch (depthPreference) {
            case 0:
                mTargetDepth = DEPTH_SURFACE;
                break;
            case 2:
                mTargetDepth = DEPTH_ABYSSAL;
                break;
            case 3:
                mTargetDepth = DEPTH_SEABED;
                break;
            default:
                mTargetDepth = DEPTH_INTERMEDIATE;
                break;
        }
    }
    
    /** Gets the current depth as a normalized value. */
    public float getDepth() {
        // Returns the eased value, which lags a new target by the easing in update.
        return mCurrentDepth;
    }
    
    /** Sets a predefined speed level. */
    public void setSpeedPreference(int speedPreference) {
        // The old target, not the eased current value, becomes the baseline, so a change made
        // mid-ease can start with a ratio above 1 in update.
        float prevTarget = mTargetSpeedFactor;
        // 0 is slow, 2 fast and 3 ultra fast; 1 and any other value give normal.
        switch (speedPreference) {
            case 0:
                mTargetSpeedFactor = SPEED_FACTOR_SLOW;
                break;
            case 2:
                mTargetSpeedFactor = SPEED_FACTOR_FAST;
                break;
            case 3:
                mTargetSpeedFactor = SPEED_FACTOR_ULTRA_FAST;
                break;
            default:
                mTargetSpeedFactor = SPEED_FACTOR_NORMAL;
                break;
        }
        // When parked within 0.05 of the surface or seabed target, the baseline is set to the new
        // target. The change size is then zero and update stays in the centering branch with no
        // surge. Elsewhere the old target is the baseline: at the intermediate depth, going from
        // normal to fast gives baseline 1.0 and target 2.0, a surge to the left.
        if (Math.Distance(mCurrentDepth, mTargetDepth / 100.0f) <= 0.05f &&
                (mTargetDepth == DEPTH_SURFACE || mTargetDepth == DEPTH_SEABED)) {
            mPreviousSpeedFactor = mTargetSpeedFactor;
        } else {
            mPreviousSpeedFactor = prevTarget;
        }
    }
    
    /** Gets the current speed, scaled by the current speed factor. */
    public float getSpeed() {
        // The depth term comes from TriangularWindow over mCurrentDepth with both parameters 0.5.
        // It is multiplied by the eased factor, so the result follows mCurrentSpeedFactor rather
        // than the target.
        float currentSpeed = 0.5f + 0.5f * Math.TriangularWindow(0.5f, 0.5f, mCurrentDepth);
        return currentSpeed * mCurrentSpeedFactor;
    }
    
    /** Gets the current vertical inclination. */
    public float getInclination() {
        return mCurrentInclination;
    }
    
    /** Checks if the submarine is above a given depth. */
    public boolean isAboveDepth(int depth) {
        // True only when mCurrentDepth is smaller than depth / 100 by more than 0.015. For 40 that
        // means below 0.385; equal or within the margin returns false.
        if ((depth / 100.0f) - mCurrentDepth > 0.015f) {
            return true;
        } else {
            return false;
        }
    }
    
    /** Checks if the submarine is below a given depth. */
    public boolean isBelowDepth(int depth) {
        // Mirror test: true when mCurrentDepth exceeds depth / 100 by more than 0.015, for example
        // above 0.715 for 70.
        if (mCurrentDepth - (depth / 100.0f) > 0.015f) {
            return true;
        } else {
            return false;
        }
    }
    
    /** Checks if the submarine is between two given depth. */
    public boolean isBetweenDepths(int lowerDepth, int upperDepth) {
        // Requires mCurrentDepth to be more than 0.015 under lowerDepth / 100 and more than 0.015
        // over upperDepth / 100, so lowerDepth is the larger number. isBetweenDepths(70, 40) is
        // true only between 0.415 and 0.685.
        if (((lowerDepth / 100.0f) - mCurrentDepth > 0.015f) && (mCurrentDepth - (upperDepth / 100.0f) > 0.015f)) {
            return true;
        } else {
            return false;
        }
    }
    
    
    /**
     * Draws and updates the submarine turbine, which keeps spinning while started.
     */
    private static final class Turbine extends Drawable {
        private Motor mTurbineMotor;
        private Transform mLocalTr;
        private Transform mWorldTr;
        
        /**
         * Gates only update: a stopped turbine is still drawn, but its motor is not advanced.
         */
        private boolean mStarted;
        
        public Turbine(List<Sprite> sprites, float textureScaleFactor, float submarineWidth, float submarineHeight) {
            float x = SceneToSubmarineCoordX(825, submarineWidth);
            float y = SceneToSubmarineCoordY(469, 150, submarineHeight);
            // Offset from the submarine origin, computed once from the hull sprite size.
            mLocalTr = new Transform(x, y, 0);
            mWorldTr = new Transform();
            
            Sprite spr = Sprite.CloneAndScaleSprite("Turbine", sprites, textureScaleFactor);
            // The motor pivots at the sprite's center.
            float pivotX = spr.width * 0.5f;
            float pivotY = spr.height * 0.5f;
            mTurbineMotor = new Motor(spr, pivotX, pivotY, 110.0f, 0.0f, 0.0f, 0.0f, 0.0f);
            
            mStarted = true;
        }
        
        @Override
        public void release() {
            mTurbineMotor.release();
            mTurbineMotor = null;
            mWorldTr = null;
            mLocalTr = null;
        }
        
        public void update(float deltaTime) {
            if (mStarted) {
                mTurbineMotor.update(deltaTime);
            }
        }
        
        @Override
        public void draw(Transform parent, GL10 gl) {
            // Recomputes mWorldTr from the parent and the fixed offset on every draw.
            Transform.Concat(parent, mLocalTr, mWorldTr);
            mTurbineMotor.draw(mWorldTr, gl);
        }
        
        public void setColor(int color) {
            mTurbineMotor.setColor(color);
        }
        
        public void start() {
            mStarted = true;
        }
        
        public void stop() {
            mStarted = false;
        }
    }
    
    /**
     * Draws and updates a submarine propeller. Works like a state machine in charge of showing
     * a propeller and the call for the propeller rendering.
     */
    private static final class Propeller extends Drawable {
        private Animation mPropellerAnimation;
        private Transform mLocalTr;
        private Transform mWorldTr;
        
        private ParticleSystem mBubbles;
        private Transform mBubblesLocalTr;
        
        /**
         * start and stop act only when this flag changes. That matters because Submarine.update
         * calls one of them every frame, and the bubble emitter should not be played or stopped
         * again each time.
         */
        private boolean mStarted;
        
        public Propeller(List<Sprite> sprites, float textureScaleFactor, float systemScaleFactor,
                float submarineWidth, float submarineHeight) {
            float x = SceneToSubmarineCoordX(673, submarineWidth);
            float y = SceneToSubmarineCoordY(640, 74, submarineHeight);
            
            // Loads six frames with suffixes 0 to 5 and plays them in that order. The part's width
            // and height come from frame 0.
            Sprite[] frames = new Sprite[6];
            for (int i = 0; i < 6; i++) {
                frames[i] = Sprite.CloneAndScaleSprite("Propeller" + i, sprites, textureScaleFactor);
            }
            int[] sequence = new int[] {0, 1, 2, 3, 4, 5};
            mPropellerAnimation = new Animation(frames, sequence, 30.0f);
            
            width = frames[0].width;
            height = frames[0].height;
            sequence = null;
            frames = null;
            
            Sprite spr = new Sprite(Sprite.FindSprite("Blob", sprites));
            mBubbles = createBubblesSystem(new Sprite(spr), systemScaleFactor);
            
            mLocalTr = new Transform(x, y, 0);
            // The bubble source is offset by half the propeller height on y from the propeller's
            // own offset.
            mBubblesLocalTr = new Transform(0, height * 0.500f, 0);
            mWorldTr = new Transform();
            
            mStarted = true;
        }
        
        @Override
        public void release() {
            mWorldTr = null;
            mBubblesLocalTr = null;
            mLocalTr = null;
            mBubbles.release();
            mBubbles = null;
            mPropellerAnimation.release();
            mPropellerAnimation = null;
        }
        
        public void update(float deltaTime) {
            // Bubbles keep updating while stopped, so particles already emitted play out; only the
            // blade animation stops advancing.
            mBubbles.update(deltaTime);
            if (mStarted) {
                mPropellerAnimation.update(deltaTime);
            }
        }
        
        @Override
        public void draw(Transform parent, GL10 gl) {
            // mWorldTr is rebuilt twice: first with the bubble offset for the particles, then
            // without it for the blades, which are drawn after the bubbles.
            mWorldTr.copy(parent);
            mWorldTr.concat(mLocalTr);
            mWorldTr.concat(mBubblesLocalTr);
            mBubbles.draw(mWorldTr, gl);
            
            mWorldTr.copy(parent);
            mWorldTr.concat(mLocalTr);
            mPropellerAnimation.draw(mWorldTr, gl);
        }
        
        public void setColor(int color) {
            mPropellerAnimation.setColor(color);
        }
        
        public void start() {
            if (!mStarted) {
                mBubbles.play();
                mStarted = true;
            }
        }
        
        public void stop() {
            if (mStarted) {
                mBubbles.stop();
                mStarted = false;
            }
        }
        
        /**
         * A continuous bubble emitter. Duration -1 makes it run until stopped. The blend function
         * is GL_ONE with GL_ONE_MINUS_SRC_ALPHA.
         */
        private GravityParticleSystem createBubblesSystem(Sprite particle, float systemScale) {
            GravityParticleSystem ps = new GravityParticleSystem(45, particle);
            ps.setSystemScale(systemScale);
            ps.setSystemDuration(-1);
            ps.setPositionType(ParticleSystem.POSITION_TYPE_FREE);
            ps.setSourcePosition(0, 0, 0, 0);
            // Lifespan and size here differ from the lifeboat and tower bubble systems, which
            // otherwise use the same settings as this one.
            ps.setParticlesLifespan(2.5f, 0.5f);
            ps.setParticlesSize(4.0f, 1.0f, 3.0f, 7.0f);
            ps.setEmitSpeed(80, 0);
            ColorF startColor = new ColorF(1, 1, 1, 1);
            ColorF startColorVariance = new ColorF(0, 0, 0, 0);
            ColorF finishColor = new ColorF(0, 0.37f, 0.71f, 0.85f);
            ColorF finishColorVariance = new ColorF(0, 0, 0, 0);
            ps.setParticlesColor(startColor, startColorVariance, finishColor, finishColorVariance);
            ps.setBlendFunction(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
            ps.setEmitAngle(180, 20);
            ps.setGravity(0, 50);
            ps.setRadialAcceleration(0, 0);
            ps.setTangentialAcceleration(0, 0);
            
            return ps;
        }
    }
    
    /**
     * Draws and updates a submarine lights. Works like a state machine in charge of showing
     * four independent lights and the call for the lights rendering.
     */
    private static final class Lights extends Drawable {
        private Sprite mLights1Spr;
        private Sequencer mLights1;
        private Transform mLocalTr1;
        
        private Fader mLights2;
        private Transform mLocalTr2;
        
        private Fader mLights3;
        private Transform mLocalTr3;
        
        private Sprite mLights4Spr;
        private Sequencer mLights4;
        private Transform mLocalTr4;
        
        private Transform mWorldTr;
        
        public Lights(List<Sprite> sprites, float textureScaleFactor, float submarineWidth, float submarineHeight) {
            // Four lights, each at its own offset. Lights 1 and 4 run through Sequencers holding
            // sprites kept as fields. Lights 2 and 3 are Faders with the same fade-in, plateau and
            // fade-out times, differing only in their last argument.
            float x = SceneToSubmarineCoordX(334, submarineWidth);
            float y = SceneToSubmarineCoordY(167, 720, submarineHeight);
            mLocalTr1 = new Transform(x, y, 0);
            mLights1 = new Sequencer(2, 1.0f, 1);
            mLights1Spr = Sprite.CloneAndScaleSprite("Lights1", sprites, textureScaleFactor);
            mLights1.addElement(mLights1Spr, new Transform(), 1);
            
            x = SceneToSubmarineCoordX(775, submarineWidth);
            y = SceneToSubmarineCoordY(638, 233, submarineHeight);
            mLocalTr2 = new Transform(x, y, 0);
            float fadeInTime = 0.333f;
            float plateauTime = 1.0f;
            float fadeOutTime = 2.0f;
            mLights2 = new Fader("Lights2", sprites, textureScaleFactor, fadeInTime, plateauTime, fadeOutTime, 0);
            
            x = SceneToSubmarineCoordX(841, submarineWidth);
            y = SceneToSubmarineCoordY(432, 151, submarineHeight);
            mLocalTr3 = new Transform(x, y, 0);
            mLights3 = new Fader("Lights3", sprites, textureScaleFactor, fadeInTime, plateauTime, fadeOutTime, 0.5f);
            
            x = SceneToSubmarineCoordX(895, submarineWidth);
            y = SceneToSubmarineCoordY(446, 276, submarineHeight);
            mLocalTr4 = new Transform(x, y, 0);
            mLights4 = new Sequencer(32, 10.0f, 1);
            mLights4Spr = Sprite.CloneAndScaleSprite("Lights4", sprites, textureScaleFactor);
            mLights4.addElement(mLights4Spr, new Transform(), -6);
            
            mWorldTr = new Transform();
        }
        
        @Override
        public void release() {
            // The kept sprites are only dereferenced here; the sequencers holding them are
            // released below.
            mLights1Spr = null;
            mLights4Spr = null;
            mWorldTr = null;
            
            mLights4.release();
            mLights4 = null;
            mLocalTr4 = null;
            
            mLights3.release();
            mLights3 = null;
            mLocalTr3 = null;
            
            mLights2.release();
            mLights2 = null;
            mLocalTr2 = null;
            
            mLights1.release();
            mLights1 = null;
            mLocalTr1 = null;
        }
        
        public void update(float deltaTime) {
            mLights1.update(deltaTime);
            mLights2.update(deltaTime);
            mLights3.update(deltaTime);
            mLights4.update(deltaTime);
        }
        
        @Override
        public void draw(Transform parent, GL10 gl) {
            // One scratch transform serves all four lights and is recomputed from the parent
            // before each draw.
            Transform.Concat(parent, mLocalTr1, mWorldTr);
            mLights1.draw(mWorldTr, gl);
            
            Transform.Concat(parent, mLocalTr2, mWorldTr);
            mLights2.draw(mWorldTr, gl);
            
            Transform.Concat(parent, mLocalTr3, mWorldTr);
            mLights3.draw(mWorldTr, gl);
            
            Transform.Concat(parent, mLocalTr4, mWorldTr);
            mLights4.draw(mWorldTr, gl);
        }
        
        public void setColor(int color) {
            // Lights 1 and 4 are colored through the sprite references kept at construction,
            // lights 2 and 3 through their Faders.
            mLights1Spr.setColor(color);
            mLights2.setColor(color);
            mLights3.setColor(color);
            mLights4Spr.setColor(color);
        }
    }
    
    /**
     * Draws and updates a submarine legs. Works like a state machine in charge of showing
     * the legs deployment and holding and the call for the legs rendering.
     */
    private static final class Legs extends Drawable {
        private static final int STATE_RETRACTED = 0;
        private static final int STATE_DEPLOYING = 1;
        private static final int STATE_DEPLOYED = 2;
        private static final int STATE_RETRACTING = 3;
        
        /**
         * Leg 1's rotation moves between MAX_ANGLE, set at construction, and MIN_ANGLE at
         * LEGS_SPEED per unit of deltaTime. 120 / 80 gives 1.5 time units for a full swing.
         */
        private static final float MAX_ANGLE = 120.0f;
        private static final float MIN_ANGLE = 0.0f;
        private static final float LEGS_SPEED = 80.0f;
        
        private Sprite mLeg1;
        private Transform mLocalTr1;
        private float mAnchorX1;
        private float mAnchorY1;
        
        private Sprite mLeg2;
        private Transform mLocalTr2;
        private float mAnchorX2;
        private float mAnchorY2;
        
        private Transform mWorldTr;
        
        private int mState;
        
        public Legs(List<Sprite> sprites, float textureScaleFactor, float submarineWidth, float submarineHeight) {
            float x = SceneToSubmarineCoordX(734, submarineWidth);
            float y = SceneToSubmarineCoordY(772, 219, submarineHeight);
            mLocalTr1 = new Transform(x, y, 0);
            mLeg1 = Sprite.CloneAndScaleSprite("Leg1", sprites, textureScaleFactor);
            mAnchorX1 = mLeg1.width * 0.7977528f;
            mAnchorY1 = mLeg1.height * 0.913242f;
            // Starts at the retracted angle. Leg 2 gets the negative angle, so the pair moves as
            // mirror images.
            mLocalTr1.rotateAroundLocal(MAX_ANGLE, mAnchorX1, mAnchorY1);
            
            x = SceneToSubmarineCoordX(1226, submarineWidth);
            y = SceneToSubmarineCoordY(772, 219, submarineHeight);
            mLocalTr2 = new Transform(x, y, 0);
            mLeg2 = Sprite.CloneAndScaleSprite("Leg2", sprites, textureScaleFactor);
            mAnchorX2 = mLeg2.width * 0.2f;
            mAnchorY2 = mLeg2.height * 0.913242f;
            mLocalTr2.rotateAroundLocal(-MAX_ANGLE, mAnchorX2, mAnchorY2);
            
            mWorldTr = new Transform();
            
            mState = STATE_RETRACTED;
        }
        
        @Override
        public void release() {
            mWorldTr = null;
            
            mLeg2.release();
            mLeg2 = null;
            mLocalTr2 = null;
            
            mLeg1.release();
            mLeg1 = null;
            mLocalTr1 = null;
        }
        
        public void update(float deltaTime) {
            if (mState == STATE_DEPLOYING) {
                float deltaRot = LEGS_SPEED * deltaTime;
                // Only leg 1's angle is tested; leg 2 gets the mirrored step, so its angle stays
                // the negative of leg 1's. Near the end the step is cut to the remaining angle so
                // rot lands exactly on MIN_ANGLE: from 10 with a step of 16 it turns by 10.
                // Already at 0, the step is 0 and the state returns to DEPLOYED.
                if (mLocalTr1.rot - deltaRot <= MIN_ANGLE) {
                    deltaRot = mLocalTr1.rot - MIN_ANGLE;
                    mState = STATE_DEPLOYED;
                }
                mLocalTr1.rotateAroundLocal(-deltaRot, mAnchorX1, mAnchorY1);
                mLocalTr2.rotateAroundLocal(deltaRot, mAnchorX2, mAnchorY2);
            } else if (mState == STATE_RETRACTING) {
                float deltaRot = LEGS_SPEED * deltaTime;
                // Same clamp toward MAX_ANGLE. retract on an already folded pair ends in RETRACTED
                // within the same update, with no rotation.
                if (mLocalTr1.rot + deltaRot >= MAX_ANGLE) {
                    deltaRot = MAX_ANGLE - mLocalTr1.rot;
                    mState = STATE_RETRACTED;
                }
                mLocalTr1.rotateAroundLocal(deltaRot, mAnchorX1, mAnchorY1);
                mLocalTr2.rotateAroundLocal(-deltaRot, mAnchorX2, mAnchorY2);
            }
        }
        
        @Override
        public void draw(Transform parent, GL10 gl) {
            // Hidden only in RETRACTED. Submarine.update calls retract and then update each frame,
            // so a fully folded pair is back in RETRACTED before draw.
            if (mState != STATE_RETRACTED) {
                Transform.Concat(parent, mLocalTr1, mWorldTr);
                mLeg1.draw(mWorldTr, gl);
                Transform.Concat(parent, mLocalTr2, mWorldTr);
                mLeg2.draw(mWorldTr, gl);
            }
        }
        
        public void setColor(int color) {
            mLeg1.setColor(color);
            mLeg2.setColor(color);
        }
        
        public void deploy() {
            mState = STATE_DEPLOYING;
        }
        
        public void retract() {
            mState = STATE_RETRACTING;
        }
    }
    
    /**
     * Draws and updates a submarine light beam. Works like a state machine in charge of showing
     * a submarine light beam and the call for the light beam rendering.
     */
    private static final class LightBeam extends Drawable {
        private Motor mLightBeam;
        private Transform mLocalTr;
        private Transform mWorldTr;
        
        public LightBeam(List<Sprite> sprites, float textureScaleFactor, float submarineWidth, float submarineHeight) {
            float x = SceneToSubmarineCoordX(1168, submarineWidth);
            float y = SceneToSubmarineCoordY(754, 272, submarineHeight);
            mLocalTr = new Transform(x, y, 0);
            mWorldTr = new Transform();
            
            Sprite spr = Sprite.CloneAndScaleSprite("LightBeam", sprites, textureScaleFactor);
            // The beam motor pivots at about 10.5% of the sprite width and half its height.
            float pivotX = spr.width * 0.1051051f;
            float pivotY = spr.height * 0.49632353f;
            mLightBeam = new Motor(spr, pivotX, pivotY, 20.0f, -35.0f, 15.0f, 5.0f, 0.0f);
        }
        
        @Override
        public void release() {
            mLightBeam.release();
            mLightBeam = null;
            mWorldTr = null;
            mLocalTr = null;
        }
        
        public void update(float deltaTime) {
            mLightBeam.update(deltaTime);
        }
        
        @Override
        public void draw(Transform parent, GL10 gl) {
            Transform.Concat(parent, mLocalTr, mWorldTr);
            mLightBeam.draw(mWorldTr, gl);
        }
        
        public void setColor(int color) {
            mLightBeam.setColor(color);
        }
    }
    
    /**
     * Draws and updates a submarine elevators. Works like a state machine in charge of showing
     * the rotation of two submarine elevators and the call for the elevators rendering.
     */
    private static final class Elevators extends Drawable {
        private Motor mUpperElevatorMotor;
        private Transform mUpperElevatorLocalTr;
        
        private Motor mLowerElevatorMotor;
        private Transform mLowerElevatorLocalTr;
        
        private Transform mWorldTr;
        
        public Elevators(List<Sprite> sprites, float textureScaleFactor, float submarineWidth, float submarineHeight) {
            // Two motors that differ only in position, pivot and numeric arguments; both advance
            // and draw every frame.
            float x = SceneToSubmarineCoordX(952, submarineWidth);
            float y = SceneToSubmarineCoordY(408, 59, submarineHeight);
            mUpperElevatorLocalTr = new Transform(x, y, 0);
            Sprite spr = Sprite.CloneAndScaleSprite("ElevatorTop", sprites, textureScaleFactor);
            float pivotX = spr.width * 0.8820513f;
            float pivotY = spr.height * 0.45762712f;
            mUpperElevatorMotor = new Motor(spr, pivotX, pivotY, 10.0f, -10.0f, 15.0f, 2.0f, 0.0f);
            
            x = SceneToSubmarineCoordX(798, submarineWidth);
            y = SceneToSubmarineCoordY(552, 94, submarineHeight);
            mLowerElevatorLocalTr = new Transform(x, y, 0);
            spr = Sprite.CloneAndScaleSprite("ElevatorBottom", sprites, textureScaleFactor);
            pivotX = spr.width * 0.82857144f;
            pivotY = spr.height * 0.5212766f;
            mLowerElevatorMotor = new Motor(spr, pivotX, pivotY, 10.0f, -15.0f, 10.0f, 2.0f, 0.0f);
            
            mWorldTr = new Transform();
        }
        
        @Override
        public void release() {
            mWorldTr = null;
            
            mLowerElevatorMotor.release();
            mLowerElevatorMotor = null;
            mLowerElevatorLocalTr = null;
            
            mUpperElevatorMotor.release();
            mUpperElevatorMotor = null;
            mUpperElevatorLocalTr = null;
        }
        
        public void update(float deltaTime) {
            mUpperElevatorMotor.update(deltaTime);
            mLowerElevatorMotor.update(deltaTime);
        }
        
        @Override
        public void draw(Transform parent, GL10 gl) {
            Transform.Concat(parent, mUpperElevatorLocalTr, mWorldTr);
            mUpperElevatorMotor.draw(mWorldTr, gl);
            
            Transform.Concat(parent, mLowerElevatorLocalTr, mWorldTr);
            mLowerElevatorMotor.draw(mWorldTr, gl);
        }
        
        public void setColor(int color) {
            mUpperElevatorMotor.setColor(color);
            mLowerElevatorMotor.setColor(color);
        }
    }
    
    /**
     * Draws and updates a submarine buoy. Works like a state machine in charge of showing
     * the launching of the submarine buoy and the call for the buoy rendering.
     */
    private static final class Buoy extends Drawable {
        /**
         * States run RELOAD, IDLE, LAUNCH, IMPULSE, FREE and back to RELOAD. IDLE waits for
         * launch, and LAUNCH is left inside draw, not update.
         */
        private static final int STATE_RELOAD = 0;
        private static final int STATE_IDLE = 1;
        private static final int STATE_LAUNCH = 2;
        private static final int STATE_IMPULSE = 3;
        private static final int STATE_FREE = 4;
        
        private float mReloadDistance;
        private float mReloadSpeed;
        
        private float mImpulseDistance;
        private float mImpulseSpeed;
        
        private float mFreeDistance;
        private float mFreeSpeed;
        
        /**
         * Distance covered in the current phase. It is reset to 0 on entering IMPULSE, FREE and
         * RELOAD, and held at mReloadDistance while IDLE.
         */
        private float mCurrentDistance;
        
        private Sprite mBuoySprite;
        private Transform mRespawnLocalTr;
        /**
         * In RELOAD and IDLE this is an offset relative to mRespawnLocalTr. From LAUNCH on it
         * holds a full world transform captured in draw, so a launched buoy no longer follows the
         * submarine.
         */
        private Transform mBuoyWorldTr;
        
        private Sprite mLightSprite;
        private Sequencer mLightSequencer;
        
        /**
         * Scratch transform for composing parent, respawn point and offset.
         */
        private Transform mAuxTr;
        
        /**
         * Cleared by launch and set by readyToRelaunch, so a single stretch of trigger frames
         * fires at most once.
         */
        private boolean mLaunchable;
        
        private int mState;
        
        public Buoy(List<Sprite> sprites, float textureScaleFactor, float speedScaleFactor, float systemScaleFactor,
                float submarineWidth, float submarineHeight, float sceneWidth, float sceneHeight) {
            mBuoySprite = Sprite.CloneAndScaleSprite("Buoy", sprites, textureScaleFactor);
            width = mBuoySprite.width;
            height = mBuoySprite.height;
            
            float x = SceneToSubmarineCoordX(718, submarineWidth);
            float y = SceneToSubmarineCoordY(495, 159, submarineHeight);
            
            // Set physics as function of submarine height
            mReloadDistance = 0.22500f * submarineHeight;
            mReloadSpeed = 150.0f * speedScaleFactor;
            
            mImpulseDistance = mBuoySprite.width * 1.2f;
            mImpulseSpeed = 600.0f * speedScaleFactor;
            
            // Set physics as function of scene width
            mFreeDistance = 0.5f * sceneWidth * (1720 / 516.0f);
            mFreeSpeed = 200.0f * speedScaleFactor;
            
            
            mRespawnLocalTr = new Transform(x, y, 0);
            mBuoyWorldTr = new Transform();
            
            mAuxTr = new Transform();
            
            x = mBuoySprite.width * 0.24087591f;
            y = mBuoySprite.height * 0.5849057f;
            mLightSequencer = new Sequencer(2, 4.0f, 1);
            mLightSprite = Sprite.CloneAndScaleSprite("BuoyLight", sprites, textureScaleFactor);
            mLightSequencer.addElement(mLightSprite, new Transform(x, y, 0), 1);
            
            mLaunchable = true;
            
            mCurrentDistance = 0;
            
            mState = STATE_RELOAD;
        }

        @Override
        public void release() {
            mLightSequencer.release();
            mLightSequencer = null;
            mLightSprite = null;
            
            mAuxTr = null;
            
            mBuoyWorldTr = null;
            mRespawnLocalTr = null;
            
            mBuoySprite.release();
            mBuoySprite = null;
        }
        
        public void update(float deltaTime) {
            switch (mState) {
                case STATE_RELOAD:
                    // Slides out along y at mReloadSpeed and clamps at mReloadDistance. The
                    // transform is rebuilt from identity each frame, so it always equals the
                    // current offset.
                    mCurrentDistance += mReloadSpeed * deltaTime;
                    if (mCurrentDistance >= mReloadDistance) {
                        mCurrentDistance = mReloadDistance;
                        mState = STATE_IDLE;
                    }
                    mBuoyWorldTr.identity();
                    mBuoyWorldTr.translateLocal(0, mCurrentDistance);
                    break;
                // Nothing happens here: draw performs the switch so it can capture the parent
                // transform it is given.
                case STATE_LAUNCH:
                    break;
                case STATE_IMPULSE:
                {
                    // Advances by the impulse step along y, with x at -0.15 of it; the light
                    // sequence animates only from this state on.
                    float previousDistance = mCurrentDistance;
                    mCurrentDistance += mImpulseSpeed * deltaTime;
                    float deltaDistance = mCurrentDistance - previousDistance;
                    if (mCurrentDistance >= mImpulseDistance) {
                        deltaDistance = mCurrentDistance - mImpulseDistance;
                        mCurrentDistance = 0;
                        mState = STATE_FREE;
                    }
                    mBuoyWorldTr.translateLocal(-deltaDistance * 0.15f, deltaDistance);
                    mLightSequencer.update(deltaTime);
                    break;
                }
                case STATE_FREE:
                {
                    // Drifts at mFreeSpeed, x by the full step and y by 0.333 of it. Once
                    // mFreeDistance is reached, the next RELOAD update resets the transform to
                    // identity, snapping the buoy back to its respawn point.
                    float deltaSpeed = mFreeSpeed * deltaTime;
                    mCurrentDistance += deltaSpeed;
                    if (mCurrentDistance >= mFreeDistance) {
                        mCurrentDistance = 0;
                        mState = STATE_RELOAD;
                    }
                    mBuoyWorldTr.translateLocal(-deltaSpeed, 0.333f * deltaSpeed);
                    mLightSequencer.update(deltaTime);
                    break;
                }
                default:
                    break;
            }
        }
        
        @Override
        public void draw(Transform parent, GL10 gl) {
            switch (mState) {
                // RELOAD and IDLE draw the buoy relative to the current parent, without its light.
                case STATE_RELOAD:
                case STATE_IDLE:
                    mAuxTr.copy(parent);
                    mAuxTr.concat(mRespawnLocalTr);
                    mAuxTr.concat(mBuoyWorldTr);
                    mBuoySprite.draw(mAuxTr, gl);
                    break;
                case STATE_LAUNCH:
                    mAuxTr.copy(parent);
                    mAuxTr.concat(mRespawnLocalTr);
                    mAuxTr.concat(mBuoyWorldTr);
                    // Overwrites the local offset with the composed world transform. IMPULSE and
                    // FREE then move it in place and draw it without the parent.
                    mBuoyWorldTr.copy(mAuxTr); // Store for later use
                    mBuoySprite.draw(mBuoyWorldTr, gl);
                    mLightSequencer.draw(mBuoyWorldTr, gl);
                    // Because the switch happens in draw, a launched buoy that is never drawn
                    // stays in LAUNCH and its update does nothing.
                    mCurrentDistance = 0;
                    mState = STATE_IMPULSE;
                    break;
                case STATE_IMPULSE:
                case STATE_FREE:
                    mBuoySprite.draw(mBuoyWorldTr, gl);
                    mLightSequencer.draw(mBuoyWorldTr, gl);
                    break;
                default:
                    break;
            }
        }
        
        public void setColor(int color, int lightColor) {
            mBuoySprite.setColor(color);
            mLightSprite.setColor(lightColor);
        }
        
        public void launch() {
            // Ignored unless armed and idle. A launch during reload is dropped but leaves the buoy
            // armed, so it fires on the first idle frame if the trigger still holds.
            if (mLaunchable && mState == STATE_IDLE) {
                mLaunchable = false;
                mState = STATE_LAUNCH;
            }
        }
        
        public void readyToRelaunch() {
            mLaunchable = true;
        }
    }
    
    /**
     * Draws and updates a submarine lifeboat. Works like a state machine in charge of showing
     * a submarine lifeboat and the call for the boat rendering.
     */
    private static final class Lifeboat extends Drawable {
        /**
         * Same state sequence and arming as the buoy, but the lifeboat moves along +x and carries
         * a light sprite and a bubble trail.
         */
        private static final int STATE_RELOAD = 0;
        private static final int STATE_IDLE = 1;
        private static final int STATE_LAUNCH = 2;
        private static final int STATE_IMPULSE = 3;
        private static final int STATE_FREE = 4;
        
        private float mReloadDistance;
        private float mReloadSpeed;
        
        private float mImpulseDistance;
        private float mImpulseSpeed;
        
        private float mFreeDistance;
        private float mFreeSpeed;
        
        private float mCurrentDistance;
        
        private Sprite mLifeboatSprite;
        private Transform mRespawnLocalTr;
        private Transform mLifeboatWorldTr;
        
        private Sprite mLifeboatLightSprite;
        private Transform mLifeboatLightLocalTr;
        
        private Transform mAuxTr;
        
        private ParticleSystem mBubbles;
        private Transform mBubblesLocalTr;
        
        private boolean mLaunchable;
        
        private int mState;
        
        public Lifeboat(List<Sprite> sprites, float textureScaleFactor, float speedScaleFactor, float systemScaleFactor,
                float submarineWidth, float submarineHeight, float sceneWidth) {
            mLifeboatSprite = Sprite.CloneAndScaleSprite("Lifeboat", sprites, textureScaleFactor);
            width = mLifeboatSprite.width;
            height = mLifeboatSprite.height;
            
            float x = SceneToSubmarineCoordX(976, submarineWidth);
            float y = SceneToSubmarineCoordY(616, 225, submarineHeight);
            
            // Set physics as function of submarine width
            mReloadDistance = 0.19381256f * submarineWidth;
            mReloadSpeed = 150.0f * speedScaleFactor;
            
            mImpulseDistance = mLifeboatSprite.width * 1.6f;
            mImpulseSpeed = 600.0f * speedScaleFactor;
            
            // Set physics as function of scene width
            mFreeDistance = 0.5f * sceneWidth * (1720 / 516.0f);
            mFreeSpeed = 250.0f * speedScaleFactor;
            
            
            mRespawnLocalTr = new Transform(x, y, 0);
            mLifeboatWorldTr = new Transform();
            
            x = mLifeboatSprite.width * 0.780083f;
            y = mLifeboatSprite.height * (52 / 150.0f);
            mLifeboatLightSprite = Sprite.CloneAndScaleSprite("LifeboatLight", sprites, textureScaleFactor);
            mLifeboatLightLocalTr = new Transform(x, y, 0);
            
            mAuxTr = new Transform();
            
            Sprite spr = new Sprite(Sprite.FindSprite("Blob", sprites));
            mBubbles = createBubblesSystem(new Sprite(spr), systemScaleFactor);
            // The bubble source offset is applied on top of the launched lifeboat's world
            // transform.
            mBubblesLocalTr = new Transform(width * 0.05f, height * 0.5f, 0);
            
            mLaunchable = true;
            
            mCurrentDistance = 0;
            
            mState = STATE_RELOAD;
        }

        @Override
        public void release() {
            mBubblesLocalTr = null;
            mBubbles.release();
            mBubbles = null;
           
            mAuxTr = null;
            
            mLifeboatLightLocalTr = null;
            mLifeboatLightSprite.release();
            mLifeboatLightSprite = null;
            
            mLifeboatWorldTr = null;
            mRespawnLocalTr = null;
            
            mLifeboatSprite.release();
            mLifeboatSprite = null;
        }
        
        public void update(float deltaTime) {
            switch (mState) {
                case STATE_RELOAD:
                    // Slides along +x during reload and clamps at mReloadDistance, rebuilt from
                    // identity each frame.
                    mCurrentDistance += mReloadSpeed * deltaTime;
                    if (mCurrentDistance >= mReloadDistance) {
                        mCurrentDistance = mReloadDistance;
                        mState = STATE_IDLE;
                    }
                    mLifeboatWorldTr.identity();
                    mLifeboatWorldTr.translateLocal(mCurrentDistance, 0);
                    break;
                case STATE_LAUNCH:
                    break;
                case STATE_IMPULSE:
                {
                    float previousDistance = mCurrentDistance;
                    mCurrentDistance += mImpulseSpeed * deltaTime;
                    if (mCurrentDistance >= mImpulseDistance) {
                        mLifeboatWorldTr.translateLocal(mCurrentDistance - mImpulseDistance, 0);
                        mCurrentDistance = 0;
                        mState = STATE_FREE;
                    } else {
                        // Moves by this frame's impulse step along x only.
                        mLifeboatWorldTr.translateLocal(mCurrentDistance - previousDistance, 0);
                    }
                    // Bubbles are updated and drawn only in IMPULSE and FREE, so the trail stops
                    // once reloading begins.
                    mBubbles.update(deltaTime);
                    break;
                }
                case STATE_FREE:
                {
                    float deltaSpeed = mFreeSpeed * deltaTime;
                    mCurrentDistance += deltaSpeed;
                    if (mCurrentDistance >= mFreeDistance) {
                        mCurrentDistance = 0;
                        mState = STATE_RELOAD;
                    }
                    // Drifts toward +x with y at 0.333 of the step, where the buoy drifts toward
                    // -x.
                    mLifeboatWorldTr.translateLocal(deltaSpeed, 0.333f * deltaSpeed);
                    mBubbles.update(deltaTime);
                    break;
                }
                default:
                    break;
            }
        }
        
        @Override
        public void draw(Transform parent, GL10 gl) {
            switch (mState) {
                case STATE_RELOAD:
                case STATE_IDLE:
                    mAuxTr.copy(parent);
                    mAuxTr.concat(mRespawnLocalTr);
                    mAuxTr.concat(mLifeboatWorldTr);
                    mLifeboatSprite.draw(mAuxTr, gl);
                    // The light is composed onto the boat transform already in mAuxTr, so it moves
                    // with the boat.
                    mAuxTr.concat(mLifeboatLightLocalTr);
                    mLifeboatLightSprite.draw(mAuxTr, gl);
                    break;
                case STATE_LAUNCH:
                    mAuxTr.copy(parent);
                    mAuxTr.concat(mRespawnLocalTr);
                    mAuxTr.concat(mLifeboatWorldTr);
                    // From here mLifeboatWorldTr is a world transform and no longer follows the
                    // submarine.
                    mLifeboatWorldTr.copy(mAuxTr); // Store for later use
                    mLifeboatSprite.draw(mLifeboatWorldTr, gl);
                    mAuxTr.concat(mLifeboatLightLocalTr);
                    mLifeboatLightSprite.draw(mAuxTr, gl);
                    mCurrentDistance = 0;
                    mState = STATE_IMPULSE;
                    break;
                case STATE_IMPULSE:
                case STATE_FREE:
                    // Bubbles are drawn first, from the captured transform plus their offset; then
                    // the hull, then the light.
                    mAuxTr.copy(mLifeboatWorldTr);
                    mAuxTr.concat(mBubblesLocalTr);
                    mBubbles.draw(mAuxTr, gl);
                    mLifeboatSprite.draw(mLifeboatWorldTr, gl);
                    mAuxTr.copy(mLifeboatWorldTr);
                    mAuxTr.concat(mLifeboatLightLocalTr);
                    mLifeboatLightSprite.draw(mAuxTr, gl);
                    break;
                default:
                    break;
            }
        }
        
        public void setColor(int colorMaterial, int colorLights) {
            mLifeboatSprite.setColor(colorMaterial);
            mLifeboatLightSprite.setColor(colorLights);
        }
        
        public void launch() {
            if (mLaunchable && mState == STATE_IDLE) {
                mLaunchable = false;
                mState = STATE_LAUNCH;
            }
        }
        
        public void readyToRelaunch() {
            mLaunchable = true;
        }
        
        private GravityParticleSystem createBubblesSystem(Sprite particle, float systemScale) {
            GravityParticleSystem ps = new GravityParticleSystem(45, particle);
            ps.setSystemScale(systemScale);
            ps.setSystemDuration(-1);
            ps.setPositionType(ParticleSystem.POSITION_TYPE_FREE);
            ps.setSourcePosition(0, 0, 0, 0);
            ps.setParticlesLifespan(2.0f, 0.4f);
            ps.setParticlesSize(3.0f, 1.0f, 1.0f, 6.0f);
            ps.setEmitSpeed(80, 0);
            ColorF startColor = new ColorF(1, 1, 1, 1);
            ColorF startColorVariance = new ColorF(0, 0, 0, 0);
            ColorF finishColor = new ColorF(0, 0.37f, 0.71f, 0.85f);
            ColorF finishColorVariance = new ColorF(0, 0, 0, 0);
            ps.setParticlesColor(startColor, startColorVariance, finishColor, finishColorVariance);
            ps.setBlendFunction(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
            ps.setEmitAngle(180, 20);
            ps.setGravity(0, 50);
            ps.setRadialAcceleration(0, 0);
            ps.setTangentialAcceleration(0, 0);
            
            return ps;
        }
    }
    
    /**
     * Draws and updates a submarine tower. Works like a state machine in charge of showing
     * a submarine tower and the call for the tower rendering.
     */
    private static final class Tower extends Drawable {
        /**
         * Starts OPEN with the shields rotated to MAX_ANGLE. close swings shield 1 to MIN_ANGLE at
         * SHIELD_SPEED: 50 / 20 = 2.5 time units for a full swing.
         */
        private static final int STATE_OPEN = 0;
        private static final int STATE_CLOSING = 1;
        private static final int STATE_CLOSED = 2;
        private static final int STATE_OPENING = 3;
        
        private static final float MAX_ANGLE = 50.0f;
        private static final float MIN_ANGLE = 0.0f;
        private static final float SHIELD_SPEED = 20.0f;
        
        private Sprite mTowerSprite;
        private Transform mTowerLocalTr;
        
        private Sprite mTowerGlassSprite;
        private Transform mTowerGlassLocalTr;
        
        private Sprite mShield1Sprite;
        private Transform mShield1LocalTr;
        private float mAnchorX1;
        private float mAnchorY1;
        
        private Sprite mShield2Sprite;
        private Transform mShield2LocalTr;
        private float mAnchorX2;
        private float mAnchorY2;
        private Transform mShieldWorldTr;
        
        private ParticleSystem mBubbles;
        private Transform mBubblesLocalTr;
        private Transform mWorldTr;
        
        private int mState;
        
        public Tower(List<Sprite> sprites, float textureScaleFactor, float systemScaleFactor, float submarineWidth,
                float submarineHeight) {
            float x = SceneToSubmarineCoordX(966, submarineWidth);
            float y = SceneToSubmarineCoordY(158, 212, submarineHeight);
            
            mTowerLocalTr = new Transform(x, y, 0);
            
            mTowerSprite = Sprite.CloneAndScaleSprite("Tower", sprites, textureScaleFactor);
            width = mTowerSprite.width;
            height = mTowerSprite.height;
            
            x = SceneToSubmarineCoordX(915, submarineWidth);
            y = SceneToSubmarineCoordY(220, 201, submarineHeight);
            
            mTowerGlassLocalTr = new Transform(x, y, 0);
            
            mTowerGlassSprite = Sprite.CloneAndScaleSprite("TowerGlass", sprites, textureScaleFactor);
            
            x = mTowerSprite.width * 0.41317365f;
            // Shield offsets use negative y fractions of the tower sprite. The shields are drawn
            // through the tower's world transform, so they move with the tower.
            y = mTowerSprite.height * -(75 / 212.0f);
            mShield1LocalTr = new Transform(x, y, 0);
            mShield1Sprite = Sprite.CloneAndScaleSprite("TowerShield1", sprites, textureScaleFactor);
            mAnchorX1 = mShield1Sprite.width * (10 / 73.0f);
            mAnchorY1 = mShield1Sprite.height * 0.025723472f;
            mShield1LocalTr.rotateAroundLocal(MAX_ANGLE, mAnchorX1, mAnchorY1);
            
            x = mTowerSprite.width * 0.9520958f;
            y = mTowerSprite.height * -(51 / 212.0f);
            mShield2LocalTr = new Transform(x, y, 0);
            mShield2Sprite = Sprite.CloneAndScaleSprite("TowerShield2", sprites, textureScaleFactor);
            mAnchorX2 = mShield2Sprite.width * -0.375f;
            mAnchorY2 = mShield2Sprite.height * -0.121212125f;
            mShield2LocalTr.rotateAroundLocal(-MAX_ANGLE, mAnchorX2, mAnchorY2);
            
            mShieldWorldTr = new Transform();
            
            Sprite spr = new Sprite(Sprite.FindSprite("Blob", sprites));
            mBubbles = createBubblesSystem(new Sprite(spr), systemScaleFactor);
            mBubblesLocalTr = new Transform(width * 0.1f, height * 0.3f, 0);
            mWorldTr = new Transform();
            
            mState = STATE_OPEN;
        }
        
        @Override
        public void release() {
            mWorldTr = null;
            
            mBubblesLocalTr = null;
            mBubbles.release();
            mBubbles = null;
            
            mShieldWorldTr = null;
            
            mShield2Sprite.release();
            mShield2Sprite = null;
            mShield2LocalTr = null;
            
            mShield1Sprite.release();
            mShield1Sprite = null;
            mShield1LocalTr = null;
            
            mTowerGlassSprite.release();
            mTowerGlassSprite = null;
            mTowerGlassLocalTr = null;
            
            mTowerSprite.release();
            mTowerSprite = null;
            mTowerLocalTr = null;
        }

        public void update(float deltaTime) {
            if (mState == STATE_CLOSING) {
                float deltaRot = SHIELD_SPEED * deltaTime;
                // Same clamp pattern as the legs: shield 1's angle is tested and shield 2 gets the
                // mirrored step.
                if (mShield1LocalTr.rot - deltaRot <= MIN_ANGLE) {
                    deltaRot = mShield1LocalTr.rot - MIN_ANGLE;
                    mState = STATE_CLOSED;
                }
                mShield1LocalTr.rotateAroundLocal(-deltaRot, mAnchorX1, mAnchorY1);
                mShield2LocalTr.rotateAroundLocal(deltaRot, mAnchorX2, mAnchorY2);
            } else if (mState == STATE_OPENING) {
                float deltaRot = SHIELD_SPEED * deltaTime;
                if (mShield1LocalTr.rot + deltaRot >= MAX_ANGLE) {
                    deltaRot = MAX_ANGLE - mShield1LocalTr.rot;
                    mState = STATE_OPEN;
                }
                mShield1LocalTr.rotateAroundLocal(deltaRot, mAnchorX1, mAnchorY1);
                mShield2LocalTr.rotateAroundLocal(-deltaRot, mAnchorX2, mAnchorY2);
            }
            // Bubbles update in every state, unlike the lifeboat's trail.
            mBubbles.update(deltaTime);
        }

        @Override
        public void draw(Transform parent, GL10 gl) {
            // Bubbles first, then the glass from its own offset on the parent, then the tower. The
            // shields are concatenated onto the tower transform left in mWorldTr, so the tower
            // draw must stay directly before them.
            mWorldTr.copy(parent);
            mWorldTr.concat(mTowerLocalTr);
            mWorldTr.concat(mBubblesLocalTr);
            mBubbles.draw(mWorldTr, gl);
            
            Transform.Concat(parent, mTowerGlassLocalTr, mWorldTr);
            mTowerGlassSprite.draw(mWorldTr, gl);
            Transform.Concat(parent, mTowerLocalTr, mWorldTr);
            mTowerSprite.draw(mWorldTr, gl);
            
            Transform.Concat(mWorldTr, mShield2LocalTr, mShieldWorldTr);
            mShield2Sprite.draw(mShieldWorldTr, gl);
            
            Transform.Concat(mWorldTr, mShield1LocalTr, mShieldWorldTr);
            mShield1Sprite.draw(mShieldWorldTr, gl);
        }
        
        /**
         * The glass takes the light color; the body and both shields take the material color.
         */
        public void setColor(int colorMaterial, int colorLights) {
            mTowerSprite.setColor(colorMaterial);
            mTowerGlassSprite.setColor(colorLights);
            mShield2Sprite.setColor(colorMaterial);
            mShield1Sprite.setColor(colorMaterial);
        }
        
        public void close() {
            mState = STATE_CLOSING;
        }
        
        public void open() {
            mState = STATE_OPENING;
        }
        
        private GravityParticleSystem createBubblesSystem(Sprite particle, float systemScale) {
            GravityParticleSystem ps = new GravityParticleSystem(45, particle);
            ps.setSystemScale(systemScale);
            ps.setSystemDuration(-1);
            ps.setPositionType(ParticleSystem.POSITION_TYPE_FREE);
            ps.setSourcePosition(0, 0, 0, 0);
            ps.setParticlesLifespan(2.0f, 0.4f);
            ps.setParticlesSize(3.0f, 1.0f, 1.0f, 6.0f);
            ps.setEmitSpeed(80, 0);
            ColorF startColor = new ColorF(1, 1, 1, 1);
            ColorF startColorVariance = new ColorF(0, 0, 0, 0);
            ColorF finishColor = new ColorF(0, 0.37f, 0.71f, 0.85f);
            ColorF finishColorVariance = new ColorF(0, 0, 0, 0);
            ps.setParticlesColor(startColor, startColorVariance, finishColor, finishColorVariance);
            ps.setBlendFunction(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
            ps.setEmitAngle(180, 20);
            ps.setGravity(0, 50);
            ps.setRadialAcceleration(0, 0);
            ps.setTangentialAcceleration(0, 0);
            
            return ps;
        }
    }
    
    /**
     * Draws and updates a submarine periscope. Works like a state machine in charge of showing
     * a submarine periscope and the call for the periscope rendering.
     */
    private static final class Periscope extends Drawable {
        private static final int STATE_RETRACTED = 0;
        private static final int STATE_DEPLOYING = 1;
        private static final int STATE_DEPLOYED = 2;
        private static final int STATE_RETRACTING = 3;
        
        private static final float PERISCOPE_SPEED = 80.0f;
        
        private Sprite mPeriscopeSprite;
        private Transform mLocalTr;
        private Transform mWorldTr;
        
        /**
         * Extension stays between 0 and mPeriscopeMaxExtension, 0.425 of the sprite height, and
         * draw applies it as a local y shift.
         */
        private float mPeriscopeMaxExtension;
        private float mPeriscopeCurrentExtension;
        private float mPeriscopeSpeed;
        
        private int mState;
        
        public Periscope(List<Sprite> sprites, float textureScaleFactor, float speedScaleFactor, float submarineWidth,
                float submarineHeight) {
            float x = SceneToSubmarineCoordX(976, submarineWidth);
            float y = SceneToSubmarineCoordY(135, 246, submarineHeight);
            mLocalTr = new Transform(x, y, 0);
            mPeriscopeSprite = Sprite.CloneAndScaleSprite("Periscope", sprites, textureScaleFactor);
            width = mPeriscopeSprite.width;
            height = mPeriscopeSprite.height;
            
            mWorldTr = new Transform();
            
            mPeriscopeMaxExtension = height * 0.425f;
            mPeriscopeCurrentExtension = 0;
            mPeriscopeSpeed = PERISCOPE_SPEED * speedScaleFactor;
            
            mState = STATE_RETRACTED;
        }
        
        @Override
        public void release() {
            mWorldTr = null;
            
            mPeriscopeSprite.release();
            mPeriscopeSprite = null;
            mLocalTr = null;
        }

        /**
         * deploy and retract are called every frame. The clamps end each move exactly at its
         * limit, so repeated calls at a limit change nothing.
         */
        public void update(float deltaTime) {
            if (mState == STATE_DEPLOYING) {
                mPeriscopeCurrentExtension += mPeriscopeSpeed * deltaTime;
                if (mPeriscopeCurrentExtension >= mPeriscopeMaxExtension) {
                    mPeriscopeCurrentExtension = mPeriscopeMaxExtension;
                    mState = STATE_DEPLOYED;
                }
            } else if (mState == STATE_RETRACTING) {
                mPeriscopeCurrentExtension -= mPeriscopeSpeed * deltaTime;
                if (mPeriscopeCurrentExtension <= 0) {
                    mPeriscopeCurrentExtension = 0;
                    mState = STATE_RETRACTED;
                }
            }
        }
        
        @Override
        public void draw(Transform parent, GL10 gl) {
            mWorldTr.copy(parent);
            mWorldTr.concat(mLocalTr);
            // Always drawn, shifted by the current extension, which is 0 when retracted.
            mWorldTr.translateLocal(0, mPeriscopeCurrentExtension);
            mPeriscopeSprite.draw(mWorldTr, gl);
        }
        
        public void setColor(int color) {
            mPeriscopeSprite.setColor(color);
        }
        
        public void deploy() {
            mState = STATE_DEPLOYING;
        }
        
        public void retract() {
            mState = STATE_RETRACTING;
        }
    }
    
    /**
     * Draws and updates a submarine torpedo. Works like a state machine in charge of showing
     * and launching a submarine torpedo and the call for the torpedo rendering.
     */
    private static final class Torpedo extends Drawable {
        /**
         * IDLE waits for launch, draw turns LAUNCH into MOVING, and MOVING returns to IDLE, or to
         * LAUNCH when mAutoLaunch is set, once travel exceeds mMaxDistance.
         */
        private static final int STATE_IDLE = 0;
        private static final int STATE_LAUNCH = 1;
        private static final int STATE_MOVING = 2;
        
        private ParticleSystem mTorpedoPSys;
        private Transform mRespawnLocalTr;
        private Transform mTorpedoWorldTr;
        
        /** Maximum distance torpedo travels after launch */
        private float mMaxDistance;
        private float mCurrentDistance;
        
        /** Torpedo travel speed */
        private float mSpeed;
        
        /** Flag to indicate if the torpedo relaunches after reaching its maximum distance */
        private boolean mAutoLaunch;
        
        private int mState;
        
        public Torpedo(List<Sprite> sprites, float textureScaleFactor, float systemScaleFactor, float speedScaleFactor,
                float submarineWidth, float submarineHeight, float sceneWidth) {
            
            float x = SceneToSubmarineCoordX(1305, submarineWidth);
            // With height 0 only objectY counts: (640 - 200) / 640 gives 0.6875 of the height.
            float y = SceneToSubmarineCoordY(507, 0, submarineHeight);
            
            Sprite spr = new Sprite(Sprite.FindSprite("Torpedo", sprites));
            mTorpedoPSys = createTorpedoSystem(new Sprite(spr), systemScaleFactor);
            mRespawnLocalTr = new Transform(x, y, 0);
            mTorpedoWorldTr = new Transform();
            
            // About 1.957 scene widths: 0.587 times 3.333.
            mMaxDistance = 0.5870842f * sceneWidth * (1720 / 516.0f);
            mCurrentDistance = 0;
            mSpeed = 700.0f * speedScaleFactor;
            mAutoLaunch = false;
            
            mState = STATE_IDLE;
        }
        
        @Override
        public void release() {
            mTorpedoWorldTr = null;
            mRespawnLocalTr = null;
            mTorpedoPSys.release();
            mTorpedoPSys = null;
        }

        public void update(float deltaTime) {
            switch (mState) {
                case STATE_LAUNCH:
                    break;
                case STATE_MOVING:
                    // The trail advances only while moving; an idle torpedo is neither updated nor
                    // drawn.
                    mTorpedoPSys.update(deltaTime);
                    float deltaDistance = mSpeed * deltaTime;
                    mCurrentDistance += deltaDistance;
                    mTorpedoWorldTr.translateLocal(deltaDistance, 0);
                    // Strict >, so travel ends on the first frame past mMaxDistance. The transform
                    // is left as is here and replaced at the next LAUNCH.
                    if (mCurrentDistance > mMaxDistance) {
                        if (mAutoLaunch) {
                            mState = STATE_LAUNCH;
                        } else {
                            mState = STATE_IDLE;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        
        @Override
        public void draw(Transform parent, GL10 gl) {
            switch (mState) {
                case STATE_LAUNCH:
                    // Relaunch resets the trail and distance and captures parent plus respawn
                    // point. Each shot starts from where the submarine is at that draw, then
                    // travels in that fixed frame.
                    mTorpedoPSys.reset();
                    mCurrentDistance = 0;
                    mTorpedoWorldTr.copy(parent);
                    mTorpedoWorldTr.concat(mRespawnLocalTr);
                    mTorpedoPSys.draw(mTorpedoWorldTr, gl);
                    mState = STATE_MOVING;
                    break;
                case STATE_MOVING:
                    mTorpedoPSys.draw(mTorpedoWorldTr, gl);
                    break;
                default:
                    break;
            }
        }
        
        /**
         * Accepts only from IDLE and reports whether it did, which launchTorpedo uses to stop
         * scanning.
         */
        public boolean launch() {
            boolean launched = false;
            if (mState == STATE_IDLE) {
                mState = STATE_LAUNCH;
                launched = true;
            }
            return launched;
        }
        
        private GravityParticleSystem createTorpedoSystem(Sprite particle, float systemScale) {
            GravityParticleSystem ps = new GravityParticleSystem(230, particle);
            ps.setSystemScale(systemScale);
            ps.setSystemDuration(-1);
            ps.setPositionType(ParticleSystem.POSITION_TYPE_FREE);
            ps.setSourcePosition(0, 0, 0, 0);
            ps.setParticlesLifespan(1.0f, 1.0f);
            ps.setParticlesSize(12, 0, 0, 19);
            ps.setEmitSpeed(200, 32);
            ColorF startColor = new ColorF(0.40f, 0.85f, 0.90f, 0.9f);
            ColorF startColorVariance = new ColorF(0, 0, 0, 0);
            ColorF finishColor = new ColorF(0, 1.0f, 1.0f, 1.0f);
            ColorF finishColorVariance = new ColorF(0, 0, 0, 0);
            ps.setParticlesColor(startColor, startColorVariance, finishColor, finishColorVariance);
            // Blend (GL_ONE, GL_ONE) is additive, so overlapping trail particles brighten rather
            // than occlude each other.
            ps.setBlendFunction(GL10.GL_ONE, GL10.GL_ONE);
            ps.setEmitAngle(180, 2);
            ps.setGravity(0, 0);
            ps.setRadialAcceleration(0, 0);
            ps.setTangentialAcceleration(0, 0);
            
            return ps;
        }
    }
}

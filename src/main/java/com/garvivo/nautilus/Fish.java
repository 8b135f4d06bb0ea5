/*
 * A fish that swims from beyond the right bound toward mMinX along a randomly tilted line, then
 * hides for IDLE_TIME before respawning with a new random height, tilt and speed. Touch events can
 * grab it: onTouchDown hit-tests its local rectangle, onTouchMove records the finger, and update
 * then keeps the fish under the finger at the grab offset instead of moving it. setDepth shifts
 * the drawn position vertically and tints the fish by height. The fish is drawn only while it is
 * moving.
 */
package com.garvivo.nautilus;

import android.util.FloatMath;

import com.zenvero.engine2d.graphics.Color;
import com.zenvero.engine2d.graphics.drawable.Animation;
import com.zenvero.engine2d.graphics.drawable.Drawable;
import com.zenvero.engine2d.graphics.drawable.Sprite;
import com.zenvero.engine2d.math.Transform;

import java.util.List;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class Fish extends Drawable {

	private static final int STATE_IDLE		=  0;
	private static final int STATE_MOVING	=  1;
	
	private static final float IDLE_TIME	=  2.0f;
	
	private Random mRnd	= new Random();
	private Animation mFishAnim;
	
	private Transform mLocalTr;
	private Transform mWorldTr;
	
	private float mMinX;
	private float mMaxX;
	private float mMinY;
	private float mMaxY;
	private float mScaledSpeed;
	private float mDeltaX;
	private float mDeltaY;
	private float mDepthYOffset;
	private float mMaxDepthYOffset;
	private boolean mIsBeingDragged;
	private float mDragX;
	private float mDragY;
	private float mDragOffsetX;
	private float mDragOffsetY;
	private int mState;
	private float mRemainingIdleTime;
	
	public Fish(String sprBaseName, List<Sprite> atlas, float textureScaleFactor, float speedScaleFactor, float minX, float maxX, float minY, float maxY, float speed,
			float startPosition, float maxDepthYOffset, float animationSpeed) {
		
		// Frames are looked up as the base name followed by a digit from 0 to 5.
		final Sprite frames[] = new Sprite[6]; 
		for(int i=0; i<frames.length; i++)
			frames[i] = Sprite.CloneAndScaleSprite(sprBaseName + i, atlas, textureScaleFactor);
		
		// Entry 0 stays at 0, and entries 1 to 9 rise to 5 and fall back to 1.
		final int animSpeeds[] = new int[10];
		animSpeeds[1] = 1;
		animSpeeds[2] = 2;
		animSpeeds[3] = 3;
		animSpeeds[4] = 4;
		animSpeeds[5] = 5;
		animSpeeds[6] = 4;
		animSpeeds[7] = 3;
		animSpeeds[8] = 2;
		animSpeeds[9] = 1;
		mFishAnim = new Animation(frames, animSpeeds, animationSpeed);
		// Advances the animation by startPosition, so fish created with different start positions
		// animate out of step.
		mFishAnim.update(startPosition);
		
		width = mFishAnim.width;
		height = mFishAnim.height;
		mLocalTr = new Transform();
		mWorldTr = new Transform();
		mMinX = minX;
		mMaxX = maxX;
		mMinY = minY;
		mMaxY = maxY;
		mScaledSpeed = speed * speedScaleFactor;
		mDepthYOffset = 0.0f;
		mMaxDepthYOffset = maxDepthYOffset;
		mIsBeingDragged = false;
		
		mState = STATE_MOVING;
		initMovingState(startPosition);
	}
	
	public void release() {
		
		mWorldTr = null;
		mLocalTr = null;
		
		mFishAnim.release();
		mFishAnim = null;
		
		mRnd = null;
	}
	
	public void update(float dt, float speedScaleFactor) {

		if(mState == STATE_IDLE) {
			mRemainingIdleTime -= dt;
			if(mRemainingIdleTime <= 0.0f) {
				mState = STATE_MOVING;
				// A respawn always starts at the beginning of its path.
				initMovingState(0.0f);
			}
		}
		else {
			// Update the fish animation
			mFishAnim.update(dt);
			
			// Handle user dragging and fish movement
			if(mIsBeingDragged) {
				// A dragged fish never reaches the exit check below, so it cannot go idle while it
				// is held.
				mLocalTr.x = mDragX - mDragOffsetX;
				mLocalTr.y = mDragY - mDragOffsetY;
			}
			else {
				mLocalTr.x += mDeltaX * dt * speedScaleFactor;
				mLocalTr.y += mDeltaY * dt * speedScaleFactor;
				// The fish goes idle only once its right edge has passed mMinX, that is, once it
				// is entirely past the left bound.
				if(mLocalTr.x + width < mMinX) {
					mState = STATE_IDLE;
					mRemainingIdleTime = IDLE_TIME;
				}
			}
		}
	}
	
	public void draw(Transform worldTransform, GL10 gl) {
		
		if(mState == STATE_MOVING) {
			mWorldTr.copy(worldTransform);
			mWorldTr.concat(mLocalTr);
			// The depth offset is applied to the world transform only and leaves mLocalTr
			// unchanged, so the hit test in onTouchDown ignores it.
			mWorldTr.translateLocal(0.0f, mDepthYOffset);
			mFishAnim.draw(mWorldTr, gl);
		}
	}
	
	public void setColor(int col) {
		
		mFishAnim.setColor(col);
	}
	
	public void onTouchDown(float x, float y) {
		
		mIsBeingDragged = false;
		
		// Check if we hit this fish
		mDragX = x;
		mDragY = y;
		final float fishX = mLocalTr.x;
		final float fishY = mLocalTr.y;
		// Half-open test against the local rectangle; a touch at (fishX+10, fishY+5) stores the
		// offset (10, 5), so the fish does not jump to the finger.
		if(mDragX >= fishX && mDragX < fishX+width && mDragY >= fishY && mDragY < fishY+height) {
			mIsBeingDragged = true;
			mDragOffsetX = mDragX - fishX;
			mDragOffsetY = mDragY - fishY;
		}
	}
	
	public void onTouchMove(float x, float y) {
		
		mDragX = x; 
		mDragY = y;
	}
	
	public void onTouchUp(float x, float y) {
		
		mIsBeingDragged = false;
	}
	
	public void onTouchCancel() {
		
		mIsBeingDragged = false;
	}
	
	public void setDepth(float relativeDepth) {
		
		// The weight is relativeDepth minus 1, so a relativeDepth of 1 gives weight 0 and 2 gives
		// weight 1; the unclamped call passes other values through.
		mDepthYOffset = com.zenvero.math.Math.LerpNoClamp(0.0f, mMaxDepthYOffset, relativeDepth-1.0f);
		
		// Adjust fish color
		final int minColor = 0xff606060;
		// The tint weight comes from the current height within [mMinY, mMaxY] and is computed only
		// when setDepth is called, so the fish keeps this tint as it drifts until the next call.
		final int color = Color.Lerp(minColor, 0xffffffff, com.zenvero.math.Math.InverseLerp(mMinY, mMaxY, mLocalTr.y));
		setColor(color);
	}
	
	private void initMovingState(float startPosition) {
		
		// Pick a random starting up/down position
		mLocalTr.x = mMaxX + width;
		mLocalTr.y = com.zenvero.math.Math.Lerp(mMinY, mMaxY, mRnd.nextFloat());
		
		// From this new starting position, pick a random destination (to the left)
		final float dstX = mMinX;
		// The vertical drift is uniform within a quarter of the vertical range either way; with a
		// range of 400, the target is up to 100 above or below the start.
		final float dstY = mLocalTr.y + (mMaxY-mMinY)*0.25f * (-1.0f + mRnd.nextFloat()*2.0f); // Random up or down: <= 25% of the vertical range
		mDeltaX = dstX - mLocalTr.x;
		mDeltaY = dstY - mLocalTr.y;

		// Scale these deltas to meet the prescribed speed
		final float deltaLength = FloatMath.sqrt(mDeltaX*mDeltaX + mDeltaY*mDeltaY);
		// Normalising turns the deltas into a unit direction: deltas of (-400, 300) have length
		// 500 and become (-0.8, 0.6).
		mDeltaX /= deltaLength;
		mDeltaY /= deltaLength;
		
		// Add some speed variation (up to 5%)
		final float variation = mRnd.nextFloat()*mScaledSpeed * 0.05f;
		// With mScaledSpeed at 100, the speed falls in [100, 105); update later multiplies by dt
		// and by its own speedScaleFactor.
		final float speed = mScaledSpeed + variation;
		
		mDeltaX *= speed;
		mDeltaY *= speed;
		
		// Adjust starting position along the path
		mLocalTr.x = com.zenvero.math.Math.Lerp(dstX, mLocalTr.x, 1.0f - startPosition);
		mLocalTr.y = com.zenvero.math.Math.Lerp(dstY, mLocalTr.y, 1.0f - startPosition);
	}
}

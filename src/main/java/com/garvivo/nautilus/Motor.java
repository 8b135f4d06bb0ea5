/*
 * Rotates a sprite about an anchor point, either spinning continuously or swinging back and forth
 * between two angles, slowing down near each end. The constructor sets the starting angle in the
 * local transform. update advances that angle by elapsed time. draw combines the local transform
 * with the parent's before drawing the sprite.
 */
package com.garvivo.nautilus;

import com.zenvero.engine2d.graphics.drawable.Drawable;
import com.zenvero.engine2d.graphics.drawable.Sprite;
import com.zenvero.engine2d.math.Transform;

import javax.microedition.khronos.opengles.GL10;

public class Motor extends Drawable{
	private Sprite mSprite;
	private float mAnchorX, mAnchorY;
	private Transform mLocalTr, mWorldTr;
	private float mAngularVelocity;
	private boolean mPingpongRotation;
	private float mMaxAngle, mMinAngle, mEaseAngle;
	private boolean mRotatingUpwards;
	
	public Motor(Sprite spr, float anchorX, float anchorY, float angularVelocity,
			float minAngle, float maxAngle, float easeAngle,
			float initialAngle){
		mSprite = spr;
		width = spr.width;
		height = spr.height;
		mAnchorX = anchorX;
		mAnchorY = anchorY;
		mLocalTr = new Transform();
		mWorldTr = new Transform();
		
		mAngularVelocity = angularVelocity;
		
		if(maxAngle == minAngle){
			mPingpongRotation = false;
			// Equal limits mean continuous spin, and initialAngle is taken as a fraction of a full
			// turn, so 0.25 starts at 90.
			mLocalTr.rotateAroundLocal(360*initialAngle, mAnchorX, mAnchorY);
		}else{
			mPingpongRotation = true;
			mMaxAngle = maxAngle;
			mMinAngle = minAngle;
			mEaseAngle = easeAngle;
			
			final float initAngle = com.zenvero.math.Math.Lerp(minAngle, maxAngle, initialAngle);
			mLocalTr.rotateAroundLocal(initAngle, mAnchorX, mAnchorY);
			
			// The starting direction follows the sign of the velocity, and a zero velocity counts
			// as rotating downwards.
			if(angularVelocity > 0)
				mRotatingUpwards = true;
			else
				mRotatingUpwards = false;
		}
	}
	
	public void release(){
		mSprite.release();
		mSprite = null;
		mWorldTr = null;
		mLocalTr = null;
	}
	public void update(float deltaTime){
		if(mPingpongRotation){				
			float easeFactor = 1;
			if(mRotatingUpwards){
				if(mLocalTr.rot >= mMaxAngle){
					mAngularVelocity = -mAngularVelocity;
					mRotatingUpwards = false;
				}
			}else{
				if(mLocalTr.rot <= mMinAngle){
					mAngularVelocity = -mAngularVelocity;
					mRotatingUpwards = true;
				}
			}
			
			// Inside the ease band, speed scales with the remaining distance to a limit: with max
			// 30, ease 10 and rot 25 the factor is 0.5. The 0.1 floor keeps the motor moving, even
			// past a limit where the factor would turn negative.
			if(mEaseAngle > Float.MIN_VALUE){
				if(mMaxAngle - mLocalTr.rot < mEaseAngle)
					easeFactor *= (mMaxAngle - mLocalTr.rot)/mEaseAngle;
				if(mLocalTr.rot - mMinAngle < mEaseAngle)
					easeFactor *= (mLocalTr.rot - mMinAngle)/mEaseAngle;
				if(easeFactor < 0.1f)
					easeFactor = 0.1f;
			}
			mLocalTr.rotateAroundLocal(mAngularVelocity * deltaTime * easeFactor, mAnchorX, mAnchorY);
		}else
			mLocalTr.rotateAroundLocal(mAngularVelocity * deltaTime, mAnchorX, mAnchorY);
	}
	
	@Override
	public void draw(Transform parent, GL10 gl) {
		Transform.Concat(parent, mLocalTr, mWorldTr);
		mSprite.draw(mWorldTr, gl);
	}
	
	public void setColor(int color){
		mSprite.setColor(color);
	}
}

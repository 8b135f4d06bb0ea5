/*
 * A fog drawable that, once play is called, slides left from mMaxX to mMinX at a fixed speed, then
 * stops and is no longer drawn until it is played again. setDepth moves it vertically, and update
 * and draw do nothing while it is not moving.
 */
package com.garvivo.nautilus;

import com.zenvero.engine2d.graphics.drawable.Drawable;
import com.zenvero.engine2d.math.Transform;

import javax.microedition.khronos.opengles.GL10;

public class Fog extends Drawable {

	private Drawable mDrawable;
	private Transform mWorldTr;
	private float mMinX;
	private float mMaxX;
	private float mSpeed;
	private float mMaxYOffset;
	private float mCurrentX;
	private float mCurrentY;
	private boolean mIsMoving;
	
	public Fog(Drawable fogSprite, float screenWidth, float speed, float maxYOffset) {
		
		mDrawable = fogSprite;
		width = mDrawable.width;
		height = mDrawable.height;
		mWorldTr = new Transform();
		// The start lies 5/3 of the screen width to the right of the origin; with screenWidth 480,
		// mMaxX is 800 and mMinX is -800 minus the sprite width.
		mMaxX = 0.5f * screenWidth * (10.0f/3.0f);
		mMinX = -mMaxX - width;
		mSpeed = speed;
		mMaxYOffset = maxYOffset;
		mCurrentY = 0.0f;
		
		mIsMoving = false;
	}
	
	public void release() {
		
		mWorldTr = null;
		mDrawable.release();
		mDrawable = null;
	}
	
	public void update(float dt) {
		
		if(mIsMoving) {
			mCurrentX -= mSpeed*dt;
			if(mCurrentX <= mMinX)
				mIsMoving = false;
		}
	}
	
	public void draw(Transform worldTransform, GL10 gl) {
		
		if(mIsMoving) {
			mWorldTr.copy(worldTransform);
			mWorldTr.translateLocal(mCurrentX, mCurrentY);
			mDrawable.draw(mWorldTr, gl);
		}
	}
	
	public void setDepth(float relativeDepth) {
		
		// The weight is relativeDepth minus 0.7, so a relativeDepth of 0.7 gives weight 0.
		mCurrentY = com.zenvero.math.Math.LerpNoClamp(0.0f, mMaxYOffset, relativeDepth-0.7f);
	}
	
	public void play() {
		
		// A call made while the fog is already passing is ignored instead of restarting it.
		if(!mIsMoving) {
			mIsMoving = true;
			mCurrentX = mMaxX;
		}
	}
	
	public boolean isPlaying() {
		
		return mIsMoving;
	}
}

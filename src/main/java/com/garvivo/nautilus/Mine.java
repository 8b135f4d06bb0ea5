/*
 * Animates one mine sprite that crosses a band from right to left on a slightly sloped straight
 * path, then stays hidden for IDLE_TIME before starting again from the right. While a touch that
 * began on the mine is held, the mine follows the finger instead of its path. setDepth shifts it
 * vertically and tints it by its height in the band, and draw places it under the parent
 * transform.
 */
package com.garvivo.nautilus;

import com.zenvero.engine2d.graphics.Color;
import com.zenvero.engine2d.graphics.drawable.Drawable;
import com.zenvero.engine2d.graphics.drawable.Sprite;
import com.zenvero.engine2d.math.Transform;

import java.util.List;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class Mine extends Drawable {

	private static final int STATE_IDLE = 0;
	private static final int STATE_MOVING = 1;
	private static final float IDLE_TIME = 2.0f;

	private Sprite mMineSprite;
	private Transform mLocalTr;
	private Transform mWorldTr;

	private Random mRnd = new Random();
	private float mMinX;
	private float mMaxX;
	private float mMinY;
	private float mMaxY;
	private float mScaledSpeed;
	private float mRemainingIdleTime;
	private float mDepthYOffset;
	private float mMaxDepthYOffset;

	private boolean mIsBeingDragged;
	private float mDragX;
	private float mDragY;
	private float mDragOffsetX;
	private float mDragOffsetY;
	
	private int mState;
	private float mDeltaX;
	private float mDeltaY;

	/**
	 * startPosition is the fraction of the first path already travelled; for example, 0.5 starts
	 * the mine halfway across.
	 */
	public Mine( String sprName , List<Sprite> sprites , float textureScaleFactor , float speedScaleFactor ,
			float minX , float maxX , float minY , float maxY , float speed ,
			float startPosition , float maxDepthYOffset ) {
		mMineSprite = Sprite.CloneAndScaleSprite( sprName , sprites , textureScaleFactor );
		width = mMineSprite.width;
		height = mMineSprite.height;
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
		initMovingState( startPosition );
	}
	
	@Override
	public void release() {
		mWorldTr = null;
        mLocalTr = null;
        mMineSprite.release();
        mMineSprite = null;
        mRnd = null;
	}

	public void update( float dt ) {
		if ( mState == STATE_IDLE ) {
			mRemainingIdleTime -= dt;
			if ( mRemainingIdleTime <= 0 ) {
				mState = STATE_MOVING;
				initMovingState( 0.0f );
			}
		}
		else {
			// Moving state
	        if ( mIsBeingDragged ) {
	            mLocalTr.x = mDragX - mDragOffsetX;
	            mLocalTr.y = mDragY - mDragOffsetY;
	        }
	        else {
	            mLocalTr.x += mDeltaX * dt;
	            mLocalTr.y += mDeltaY * dt;
	            // The mine goes idle only once its right edge is left of mMinX. This check is
	            // skipped while the mine is dragged.
	            if ( mLocalTr.x + width < mMinX ) {
	                mState = STATE_IDLE;
	                mRemainingIdleTime = IDLE_TIME;
	            }
	        }
		}
	}

	@Override
	public void draw( Transform tr , GL10 gl ) {
		if ( mState == STATE_MOVING ) {
			mWorldTr.copy( tr );
			mWorldTr.concat( mLocalTr );
			mWorldTr.translateLocal( 0.0f , mDepthYOffset );
			mMineSprite.draw( mWorldTr , gl );
		}
	}

	public void setColor( int color ) {
		mMineSprite.setColor( color );
	}

	/**
	 * The hit test uses the local position and size, without the parent transform or depth offset.
	 * The stored grab offset keeps the mine from jumping to the finger.
	 */
	public void onTouchDown( float x , float y ) {
        mIsBeingDragged = false;
        mDragX = x;
        mDragY = y;
        float posX = mLocalTr.x;
        float posY = mLocalTr.y;
        if ( mDragX >= posX && mDragX < posX + width
                && mDragY >= posY && mDragY < posY + height ) {
            mIsBeingDragged = true;
            mDragOffsetX = mDragX - posX;
            mDragOffsetY = mDragY - posY;
        }

    }

    public void onTouchMove( float x , float y ) {
        mDragX = x;
        mDragY = y;
    }

    public void onTouchUp( float x , float y ) {
        mIsBeingDragged = false;
    }

    public void onTouchCancel() {
        mIsBeingDragged = false;
    }

	public void setDepth( float depth ) {
		float intermediateDepth = 0.4f;
		// At depth 0.4 there is no offset, and each unit above it adds mMaxDepthYOffset without
		// clamping. Depth 0.9 gives half of it; depth 0 gives -0.4 times it.
		mDepthYOffset = com.zenvero.math.Math.LerpNoClamp( 0.0f , mMaxDepthYOffset , depth - intermediateDepth );
		// The tint runs from grey at mMinY to white at mMaxY, using y as it is at the time of this
		// call.
		setColor(
			Color.Lerp( 0xffa0a0a0 , 0xffffffff ,
			com.zenvero.math.Math.InverseLerp( mMinY , mMaxY , mLocalTr.y ) )
		);
	}

	/**
	 * Aims from one sprite width beyond mMaxX toward mMinX, at a height within a third of the band
	 * height above or below the start. Velocity is that direction normalised and scaled to
	 * mScaledSpeed plus up to 5% more. The start then moves initialPos of the way toward the
	 * target; with start x 120, target 0 and initialPos 0.25, x becomes 90.
	 */
	private void initMovingState( float initialPos ) {
		mLocalTr.x = mMaxX + width;
		mLocalTr.y = com.zenvero.math.Math.Lerp( mMinY , mMaxY , mRnd.nextFloat() );
		float dstX = mMinX;
		float dstY = mLocalTr.y + ( mMaxY - mMinY ) * 0.33f * ( -1.0f + mRnd.nextFloat() * 2.0f );
		mDeltaX = dstX - mLocalTr.x;
		mDeltaY = dstY - mLocalTr.y;
		float length = (float)java.lang.Math.sqrt( mDeltaX * mDeltaX + mDeltaY * mDeltaY );
		mDeltaX /= length;
		mDeltaY /= length;
		float speedVariance = mRnd.nextFloat();
		speedVariance *= mScaledSpeed;
		speedVariance *= 0.05f;
		float speed = mScaledSpeed + speedVariance;
		mDeltaX *= speed;
		mDeltaY *= speed;
		mLocalTr.x = com.zenvero.math.Math.Lerp( dstX , mLocalTr.x , 1.0f-initialPos );
		mLocalTr.y = com.zenvero.math.Math.Lerp( dstY , mLocalTr.y , 1.0f-initialPos );
	}

}

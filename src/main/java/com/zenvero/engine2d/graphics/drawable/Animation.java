package com.zenvero.engine2d.graphics.drawable;

import com.zenvero.engine2d.math.Transform;

import javax.microedition.khronos.opengles.GL10;

public class Animation extends Drawable {
	Sprite[] mFrame;
	int[] mSequence;
	float mFPS;
	int mCurrentSequenceIndex;
	float mAccumTime;
	float mFramePeriod; // Period in seconds decided by mFPS (1.0 / mFPS)
	
	
	/**
	 * @param frames Frames of animation
	 * @param sequence Sequence of animation frames. Each frame index should be present in frames. A sequence index of -1 indicates a pause. 
	 * @param fps Frames-per-second
	 */
	public Animation(Sprite[] frames, int[] sequence, float fps) {
		name = "animation";
		// frames must hold at least one sprite; width and height are taken from the first frame.
		width = frames[0].width;
		height = frames[0].height;
		mFrame = frames;
		mSequence = sequence;
		mFPS = fps;
		mCurrentSequenceIndex = 0;
		mAccumTime = 0.0f;
		// A rate of zero or less gives period 0, which update treats as a frozen animation.
		if (mFPS > Float.MIN_VALUE) {
			mFramePeriod = 1.0f / mFPS;
		} else {
			mFramePeriod = 0.0f;
		}
	}
	
	
	@Override
	public void release() {
		for (int i = mFrame.length - 1; i >= 0; --i) {
			mFrame[i].release();
			mFrame[i] = null;
		}
		mFrame = null;
		mSequence = null;
	}
	
	
	@Override
	public void draw(Transform world, GL10 g) {
		// A sequence value of -1 (any negative) draws nothing for that step.
		int frameIdx = mSequence[mCurrentSequenceIndex];
		if (frameIdx >= 0) 
			mFrame[frameIdx].draw(world, g);
	}
	
	
	public void update(float timeStepSec) {
		if (mFramePeriod > 0) {
			mAccumTime += timeStepSec;
			// A long time step can advance several frames at once, and the leftover time carries
			// into the next update.
			while (mAccumTime >= mFramePeriod) {
				mAccumTime -= mFramePeriod;
				mCurrentSequenceIndex++;
				if (mCurrentSequenceIndex >= mSequence.length) mCurrentSequenceIndex = 0;
			}
		}
	}
	
	
	public void setColor(int color) {
		for (int i = 0; i < mFrame.length; ++i) {
			mFrame[i].setColor(color);
		}
	}
	
	
	public void setCurrentSequenceIndex(int currentSequenceIndex) {
		// The index is not range-checked; draw will throw if it is outside the sequence.
		mCurrentSequenceIndex = currentSequenceIndex;
		mAccumTime = 0.0f;
	}
}

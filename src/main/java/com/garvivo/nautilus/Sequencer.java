/*
 * Advances a looping step counter at a fixed rate. On draw, it shows only the child drawables
 * whose bit mask has the current step's bit set, each placed by its own transform under the
 * parent. update turns accumulated time into whole steps, addElement fills a fixed-capacity array,
 * and release frees each added child.
 */
package com.garvivo.nautilus;

import com.zenvero.engine2d.graphics.drawable.Drawable;
import com.zenvero.engine2d.math.Transform;

import javax.microedition.khronos.opengles.GL10;

public class Sequencer extends Drawable {
	Transform mWorldTr;
	
	private float mFPS;		//	Steps/second
	private float mAccumTime;
	private float mFramePeriod;
	
	private int mNumSteps, mCurrentStep;
	
	private int mNumElements, mMaxElements;
	SequencerDrawable[] mElements;
	
	public Sequencer(int numSteps, float stepsPerSecond, int maxElements){
		mWorldTr = new Transform();
		
		mFPS = stepsPerSecond;
		mAccumTime = 0;
		
		// A rate of zero or below leaves the period at 0, which update treats as paused.
		if(mFPS > Float.MIN_VALUE){
			mFramePeriod = 1/mFPS;
		}else{
			mFramePeriod = 0;
		}
		
		// Masks are ints read by an unsigned shift, so negative or over-32 counts fall back to 32.
		mNumSteps = numSteps < 0 || numSteps > 32?32:numSteps;
		mCurrentStep = 0;
		mNumElements = 0;
		mMaxElements = maxElements;
		mElements = new SequencerDrawable[maxElements];
	}
	
	@Override
	public void release() {
		for(int i=0; i<mNumElements; i++){
			mElements[i].release();
			mElements[i] = null;
		}
		mElements = null;
		mWorldTr = null;
	}

	public void update(float deltaTime) {
		if(mFramePeriod > 0){
			mAccumTime += deltaTime;
			// Several steps may pass in one call: with a 0.1 s period and 0.25 s elapsed, two
			// steps advance and 0.05 s carries over.
			while(mAccumTime >= mFramePeriod){
				mAccumTime -= mFramePeriod;
				
				mCurrentStep++;
				if(mCurrentStep >= mNumSteps){
					mCurrentStep = 0;
				}
			}
		}
	}
	
	@Override
	public void draw(Transform parent, GL10 gl) {
		for(int i=0; i<mNumElements; i++){
			if(mElements[i].isEnabledForStep(mCurrentStep)){				
				Transform.Concat(parent, mElements[i].mLocalTr, mWorldTr);
				mElements[i].mDrawable.draw(mWorldTr, gl);
			}
		}
	}
	
	public void addElement(Drawable drawable, Transform transform, int sequence){
		// Elements beyond maxElements are dropped without notice.
		if(mNumElements < mMaxElements){
			mElements[mNumElements] = new SequencerDrawable(drawable, transform, sequence);
			mNumElements++;
		}
	}

	//	Auxiliary class to hold all the properties of a child element
	private final static class SequencerDrawable{
		private Drawable mDrawable;
		private Transform mLocalTr;
		private int mSequence;
		
		private SequencerDrawable(Drawable drawable, Transform transform, int sequence){
			mDrawable = drawable;
			mLocalTr = transform;
			mSequence = sequence;
		}
		
		private void release(){
			mDrawable.release();
			mDrawable = null;
			mLocalTr = null;
		}
		
		private boolean isEnabledForStep(int step){
			// Step n reads bit n, so sequence 5 (binary 101) shows on steps 0 and 2.
			return ((mSequence >>> step) & 0x1) == 1;
		}
	}
}

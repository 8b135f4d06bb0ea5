/*
 * Draws one cloned sprite whose alpha rises from mMinAlpha toward mMaxAlpha and falls back once
 * per period, while its RGB can be changed separately. update advances a phase clock and rewrites
 * only the alpha byte, and setColor rewrites only the RGB bytes, so neither overwrites the other.
 */
package com.garvivo.nautilus;

import android.util.FloatMath;

import com.zenvero.engine2d.graphics.Color;
import com.zenvero.engine2d.graphics.drawable.Drawable;
import com.zenvero.engine2d.graphics.drawable.Sprite;
import com.zenvero.engine2d.math.Transform;

import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class Fader extends Drawable {

	private Sprite mSpr;
	private float mMinAlpha;
	private float mMaxAlpha;
	private float mPeriod;
	private float mOscillationTime;
	
	public Fader(String spriteName, List<Sprite> atlas, float textureScaleFactor, float minAlpha, float maxAlpha, float period, float startPos) {
		
		mSpr = Sprite.CloneAndScaleSprite(spriteName, atlas, textureScaleFactor);
		width = mSpr.width;
		height = mSpr.height;
		mMinAlpha = minAlpha;
		mMaxAlpha = maxAlpha;
		mPeriod = period;
		// startPos is a fraction of the period, so 0.5 starts halfway through the cycle, where the
		// weight is highest.
		mOscillationTime = mPeriod * startPos;
	}
	
	public void release() {
		
		mSpr.release();
		mSpr = null;
	}
	
	public void update(float dt) {
		
		mOscillationTime += dt;
		// Keeps the time within (0, mPeriod], even when dt spans several periods.
		while(mOscillationTime > mPeriod)
			mOscillationTime -= mPeriod;
		
		// Half a sine wave: t is 0 at the start and end of the period and 1 in the middle, so the
		// weight goes up and then down and never turns negative.
		final float t = FloatMath.sin(mOscillationTime/mPeriod * com.zenvero.math.Math.PI);
		final float alpha = com.zenvero.math.Math.Lerp(mMinAlpha, mMaxAlpha, t);
		
		int color = mSpr.color;
		mSpr.setColor(Color.Argb((int)(alpha * 255.0f), Color.GetRed(color), Color.GetGreen(color), Color.GetBlue(color)));
	}
	
	@Override
	public void draw(Transform worldTransform, GL10 gl) {
		
		mSpr.draw(worldTransform, gl);
	}
	
	public void setColor(int col) {
		
		mSpr.setColor(Color.Argb(Color.GetAlpha(mSpr.color), Color.GetRed(col), Color.GetGreen(col), Color.GetBlue(col)));
	}
}

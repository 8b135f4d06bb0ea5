/*
 * Draws four light-beam sprites that slide sideways in a loop while their alpha changes, all
 * shifted together by a depth-dependent vertical offset. The constructor clones each sprite by
 * name from the resource list and gives each beam its own period, start fraction and horizontal
 * offset. update moves every beam, and draw applies the parent and local transforms, then draws
 * the beams in a fixed order.
 */
package com.garvivo.nautilus;

import com.zenvero.engine2d.graphics.Color;
import com.zenvero.engine2d.graphics.drawable.Drawable;
import com.zenvero.engine2d.graphics.drawable.Sprite;
import com.zenvero.engine2d.math.Transform;

import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class Sunbeams extends Drawable {
	private Beam mBeamLarge, mBeamSmall1, mBeamSmall2, mBeamMedium;
	private Transform mLocalTr;
	private Transform mWorldTr;
	
	public Sunbeams(List<Sprite> resources, float textureScaleFactor, float speedScaleFactor, float sceneWidth, float sceneHeight, int surfaceWidth, int surfaceHeight){
		Sprite spr;
		
		spr = Sprite.CloneAndScaleSprite("BeamLarge", resources, textureScaleFactor);
		// Each beam travels a distance of 17.5% of the scene width, while height comes from the
		// large beam's sprite and sets the range of the depth shift.
		width = sceneWidth * 0.175f;
		height = spr.height;
		mBeamLarge = new Beam(spr, 3.97f, width, 0, width * 0.03f);
		
		spr = Sprite.CloneAndScaleSprite("BeamSmall1", resources, textureScaleFactor);
		mBeamSmall1 = new Beam(spr, 3.11f, width, 0.17f, width * 0.11f);
		spr = Sprite.CloneAndScaleSprite("BeamSmall2", resources, textureScaleFactor);
		mBeamSmall2 = new Beam(spr, 1.77f, width, 0.37f, -width * 0.13f);
		spr = Sprite.CloneAndScaleSprite("BeamMedium", resources, textureScaleFactor);
		mBeamMedium = new Beam(spr, 3.41f, width, 0.43f, -width * 0.07f);
		mLocalTr = new Transform();
		mWorldTr = new Transform();
	}
	
	@Override
	public void release(){
		mWorldTr = null;
		mLocalTr = null;
		mBeamLarge.release();
		mBeamLarge = null;
		mBeamMedium.release();
		mBeamMedium = null;
		mBeamSmall2.release();
		mBeamSmall2 = null;
		mBeamSmall1.release();
		mBeamSmall1 = null;
	}
	
	public void update(float deltaTime){		
		mBeamSmall1.update(deltaTime);
		mBeamSmall2.update(deltaTime);
		mBeamMedium.update(deltaTime);
		mBeamLarge.update(deltaTime);
	}
	
	@Override
	public void draw(Transform parent, GL10 gl){
		mWorldTr.copy(parent);
		mWorldTr.concat(mLocalTr);
		
		mBeamSmall1.draw(mWorldTr, gl);
		mBeamSmall2.draw(mWorldTr, gl);
		mBeamMedium.draw(mWorldTr, gl);
		mBeamLarge.draw(mWorldTr, gl);
	}
	
	public void setDepth(float depth){
		mLocalTr.identity();
		// The vertical shift is interpolated between 0 and 0.65 times height by depth.
		mLocalTr.translateLocal(0, com.zenvero.math.Math.Lerp(0, height*0.65f, depth));
	}
	
	private static final class Beam extends Drawable{
		private Sprite mSprite;
		private Transform mLocalTr, mWorldTr;
		private float mMaxDistance, mCurrentDistance, mSpeed;
		
		public Beam(Sprite sprite, float period, float distance, float startPos, float offset){
			mSprite = sprite;
			width = sprite.width;
			height = sprite.height;
			mLocalTr = new Transform(-width*0.5f + offset, 0, 0);
			mWorldTr = new Transform();
			mMaxDistance = distance;
			mCurrentDistance = com.zenvero.math.Math.Lerp(0, mMaxDistance, startPos);
			// Speed covers the full distance once per period, so the large beam moves
			// distance/3.97 per time unit.
			mSpeed = distance/period;
		}
		
		public void release(){
			mWorldTr = null;
			mLocalTr = null;
			mSprite.release();
			mSprite = null;
		}
		
		public void update(float deltaTime){
			mCurrentDistance += mSpeed * deltaTime;
			// Wrapping keeps the position within [0, distance), even when a large delta skips more
			// than one lap.
			while(mCurrentDistance >= mMaxDistance)
				mCurrentDistance -= mMaxDistance;
			
			// Alpha is taken from a triangular window centred at half the distance, evaluated at
			// the current position.
			mSprite.setColor(Color.Argb(com.zenvero.math.Math.TriangularWindow(mMaxDistance*0.5f, mMaxDistance*0.5f, mCurrentDistance), 1, 1, 1));
		}
		
		public void draw(Transform parent, GL10 gl){
			mWorldTr.copy(parent);
			mWorldTr.concat(mLocalTr);
			// Subtracting the position from half the distance slides the beam from +half to −half
			// of the distance as it travels.
			mWorldTr.translateLocal(mMaxDistance*0.5f - mCurrentDistance, 0);
			mSprite.draw(mWorldTr, gl);
		}
	}
}

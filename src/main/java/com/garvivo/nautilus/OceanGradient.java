/*
 * Draws a square sized to 1.25 times the larger surface side, placed by a transform built from the
 * surface centre with angle 45. Its vertex colours blend from the surface colours to the seabed
 * colours as depth changes. setDepth recolours the square and returns the blended middle colour,
 * and the constructor calls it with depth 0.
 */
package com.garvivo.nautilus;

import android.util.FloatMath;

import com.zenvero.engine2d.graphics.Color;
import com.zenvero.engine2d.graphics.drawable.Rectangle;
import com.zenvero.engine2d.math.Transform;

import javax.microedition.khronos.opengles.GL10;

public class OceanGradient extends Rectangle {
	private Transform mGradientTr;
	private int mSurfaceTopColor, mSurfaceBottomColor, mSeabedTopColor, mSeabedBottomColor;
	
	public OceanGradient(int surfaceWidth, int surfaceHeight,
						 int surfaceTopColor, int surfaceBottomColor,
						 int seabedTopColor, int seabedBottomColor){
		super("Ocean Gradient",
			  (int) ((surfaceWidth>surfaceHeight?surfaceWidth:surfaceHeight) *1.25f),
			  (int) ((surfaceWidth>surfaceHeight?surfaceWidth:surfaceHeight) *1.25f),
			  0, 0, 0, 0);
		
		// gradientSize is the square's diagonal, width times root 2: a width of 1000 gives 1414,
		// and half of it is subtracted from the centre y.
		final int gradientSize = (int) FloatMath.sqrt(2*width*width);
		mGradientTr = new Transform(surfaceWidth>>1, (surfaceHeight>>1) - (gradientSize>>1), 45);
		
		mSurfaceTopColor = surfaceTopColor;
		mSurfaceBottomColor = surfaceBottomColor;
		mSeabedTopColor = seabedTopColor;
		mSeabedBottomColor = seabedBottomColor;
		
		setDepth(0);
	}
	
	public void release(){
		mGradientTr=null;
		
		super.release();
	}
	
	public int setDepth(float depth){			
		//	First we set the vertice colors to the needed gradient
		int topColor = Color.Lerp(mSurfaceTopColor, mSeabedTopColor, depth);
		int bottomColor = Color.Lerp(mSurfaceBottomColor, mSeabedBottomColor, depth);
		int averageColor = Color.Lerp(topColor, bottomColor, 0.5f);
		// The two side vertices get the average colour, so the blend runs from the top colour to
		// the bottom colour.
		super.setColor(averageColor, topColor, averageColor, bottomColor);
		
		return averageColor;
	}
	
	public void draw(GL10 gl){
		super.draw(mGradientTr, gl);
	}
}

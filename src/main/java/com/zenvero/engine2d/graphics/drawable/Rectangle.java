/*
 * Draws a filled, untextured quad whose four corners can each have their own colour, blended
 * smoothly across it. Its four vertices are written into a 64-byte block of the shared mBuffer at
 * mBufferPos, and draw() points GL at that block by vertex index.
 */
package com.zenvero.engine2d.graphics.drawable;

import com.zenvero.engine2d.math.Transform;

import javax.microedition.khronos.opengles.GL10;

public class Rectangle extends Drawable
{
	/**
	 * Colours are stored as packed ints and written raw into the vertex buffer. Both constructors
	 * and setColor take them in the order UL, UR, BR, BL.
	 */
	protected int colorUL, colorUR, colorBL, colorBR;
	protected int mBufferPos;
	
	public Rectangle( String name, int width, int height, int color )
	{
		this.name = name;
		this.width = width;
		this.height = height;
		this.colorUL = this.colorUR = this.colorBL = this.colorBR = color;
		// 4 vertices of 16 bytes each: x and y floats, a colour int and 4 unused bytes.
		this.mBufferPos = AllocateMemory(16 * 4);
		buildMeshBuffer();
	}
	
	public Rectangle( String name, int width, int height, int colorUL, int colorUR, int colorBR, int colorBL )
	{
		this.name = name;
		this.width = width;
		this.height = height;
		this.colorUL = colorUL;
		this.colorUR = colorUR;
		this.colorBL = colorBL;
		this.colorBR = colorBR;
		this.mBufferPos = AllocateMemory(16 * 4);
		buildMeshBuffer();
	}
	
	public void release()
	{
		name = null;
		FreeMemory( mBufferPos );
	}
	
	public void draw( Transform world, GL10 gl )
	{
		gl.glShadeModel(GL10.GL_SMOOTH);
		// Texturing is switched off and per-vertex colour on only for this draw. The texture state
		// is restored and flat shading set at the end.
		gl.glDisable( GL10.GL_TEXTURE_2D );
		gl.glDisableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
		gl.glEnableClientState( GL10.GL_COLOR_ARRAY );
		gl.glPushMatrix();
		// The rotation is applied before the translation, so the offset is moved inside the
		// rotated frame.
		gl.glRotatef( world.rot, 0.0f, 0.0f, 1.0f );
		gl.glTranslatef( world.x, world.y, 0.0f );
		// Dividing the byte offset by the 16-byte vertex size gives the index of the first vertex.
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, mBufferPos>>4, 4 );
		gl.glPopMatrix();
		gl.glDisableClientState( GL10.GL_COLOR_ARRAY );
		gl.glEnableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glShadeModel(GL10.GL_FLAT);
	}
	
	public void setColor( int colorUL )
	{
		this.colorUL = this.colorUR = this.colorBL = this.colorBR = colorUL;
		buildMeshBuffer();
	}
	
	public void setColor( int colorUL, int colorUR, int colorBR, int colorBL)
	{
		this.colorUL = colorUL;
		this.colorUR = colorUR;
		this.colorBL = colorBL;
		this.colorBR = colorBR;
		buildMeshBuffer();
	}
	
	// Utility methods
	private void buildMeshBuffer()
	{
		// The vertex order bottom-left, bottom-right, upper-left, upper-right forms a triangle
		// strip of two triangles that cover the quad.
		mBuffer.putFloat(mBufferPos, 0.0f);
		mBuffer.putFloat(mBufferPos+4, 0.0f);
		mBuffer.putInt(mBufferPos+8, colorBL );
		mBuffer.putFloat(mBufferPos+16, width);
		mBuffer.putFloat(mBufferPos+20, 0.0f);
		mBuffer.putInt(mBufferPos+24, colorBR );
		mBuffer.putFloat(mBufferPos+32, 0.0f);
		mBuffer.putFloat(mBufferPos+36, height);
		mBuffer.putInt(mBufferPos+40, colorUL);
		mBuffer.putFloat(mBufferPos+48, width);
		mBuffer.putFloat(mBufferPos+52, height);
		mBuffer.putInt(mBufferPos+56, colorUR);
	}
}

package com.zenvero.engine2d.graphics.drawable;

import com.zenvero.engine2d.graphics.Color;
import com.zenvero.engine2d.graphics.Texture;
import com.zenvero.engine2d.math.Transform;

import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * A Sprite is a Drawable with a texture applied to it.
 */
public class Sprite extends Drawable {

	/** The texture applied to the sprite. */
	public Texture texture;

	/**
	 * <code>true</code> if {@link #texture} is an atlas holding several
	 * sprites, <code>false</code> otherwise.
	 */
	private boolean mTextureIsAtlas ;

	/**
	 * <code>true</code> if the {@link Sprite} appears rotated in the
	 * {@link #texture}, <code>false</code> otherwise.
	 */
	private boolean mIsRotated;
	
	/** The X position of the {@link Sprite} in its atlas. */
	private int mAtlasX;

	/** The Y position of the {@link Sprite} in its atlas. */
	private int mAtlasY;

	public int color;

	/** The byte position in mBuffer where the geometry information is stored. */
	private int mBufferPos;

	/**
	 * Returns a new copy, so scaling never touches the listed original. A missing name makes
	 * FindSprite return null, and the copy constructor then fails on it.
	 */
	public static Sprite CloneAndScaleSprite(String spriteName, List<Sprite> spriteList, float scaleFactor) {
		Sprite spr = new Sprite(FindSprite(spriteName, spriteList));
		spr.scale(scaleFactor, scaleFactor);
		return spr;
	}

	/**
	 * Linear search that returns the first sprite whose name matches. It returns null when nothing
	 * matches or the list is empty, and a null spriteName throws.
	 */
	public static Sprite FindSprite(String spriteName, List<Sprite> spriteList) {
		final int count = spriteList.size();
		Sprite spr;
		for(int i=0; i<count; i++) {
			spr = spriteList.get(i);
			if(spriteName.equals(spr.name)) {
				return spr;
			}
		}
		return null;
	}

	/**
	 * Maps the whole texture onto the quad, with s running 0..1 and t running 1..0.
	 */
	public Sprite(String name, Texture tex, float sprWidth, float sprHeight) {
		this.name = name;
		this.texture = tex;
		mTextureIsAtlas = false;
		mIsRotated = false;
		mAtlasX = 0;
		mAtlasY = 0;
		width = sprWidth;
		height = sprHeight;

		color = Color.Argb(1.0f, 1.0f, 1.0f, 1.0f);
		buildMeshBuffer();
	}
	
	/**
	 * Atlas coordinates and size are in texels. When isRotated is set, the sprite occupies
	 * sprHeight x sprWidth texels in the atlas.
	 */
	public Sprite(String name, Texture atlas, int atlasX, int atlasY, int sprWidth, int sprHeight, boolean isRotated) {
		this.name = name;
		this.texture = atlas;
		mTextureIsAtlas = true;
		mIsRotated = isRotated;
		mAtlasX = atlasX;
		mAtlasY = atlasY;
		width = sprWidth;
		height = sprHeight;

		color = Color.Argb(1.0f, 1.0f, 1.0f, 1.0f);
		buildMeshBuffer();
	}

	public Sprite(Sprite spr) {
		name = spr.name;
		texture = spr.texture;
		mTextureIsAtlas = spr.mTextureIsAtlas;
		mIsRotated = spr.mIsRotated;
		mAtlasX = spr.mAtlasX;
		mAtlasY = spr.mAtlasY;
		width = spr.width;
		height = spr.height;

		color = spr.color;

		// Takes a fresh 64-byte block: 4 vertices x (x, y, s, t) x 4 bytes. Sharing the source
		// block would let scale() on one sprite resize both.
		mBufferPos = Drawable.AllocateMemory(64);
		for(int i=0; i<64; i+=4) {
			mBuffer.putFloat(mBufferPos+i, mBuffer.getFloat(spr.mBufferPos+i));
		}
	}

	public void copy(Sprite spr) {
		name = spr.name;
		texture = spr.texture;
		mTextureIsAtlas = spr.mTextureIsAtlas;
		mIsRotated = spr.mIsRotated;
		mAtlasX = spr.mAtlasX;
		mAtlasY = spr.mAtlasY;
		width = spr.width;
		height = spr.height;

		color = spr.color;

		// Reuses this sprite's existing block, so it must already hold a live allocation.
		for(int i=0; i<64; i+=4) {
			mBuffer.putFloat(mBufferPos+i, mBuffer.getFloat(spr.mBufferPos+i));
		}
	}

	@Override
	public void release() {
		name = null;
		texture = null;
		// After this call mBufferPos points to freed memory, so the sprite must not be drawn,
		// scaled or copied again.
		Drawable.FreeMemory(mBufferPos);
	}
	
	@Override
	public void draw(Transform worldTransform, GL10 gl) {
		gl.glPushMatrix();
		// A rotated sprite's quad is built with width and height swapped. Turning it 90 degrees
		// and shifting it by width puts it back upright over the same area.
		if (mIsRotated) {
			gl.glRotatef(worldTransform.rot, 0.0f, 0.0f, 1.0f);
			gl.glTranslatef(worldTransform.x + width, worldTransform.y, 0.0f);
			gl.glRotatef(90.0f, 0.0f, 0.0f, 1.0f);
		} else {
			gl.glRotatef(worldTransform.rot, 0.0f, 0.0f, 1.0f);
			gl.glTranslatef(worldTransform.x, worldTransform.y, 0.0f);
		}
		
		float a = Color.GetNormalizedAlpha(color);
		float r = Color.GetNormalizedRed(color);
		float g = Color.GetNormalizedGreen(color);
		float b = Color.GetNormalizedBlue(color);
		// Premultiplies RGB by alpha. For example, 50% alpha with red 1.0 sends (0.5, 0, 0, 0.5).
		gl.glColor4f(r*a,g*a,b*a,a);
		
		// The vertex index is the byte offset divided by 16, since each vertex is 16 bytes. This
		// requires AllocateMemory to return 16-byte-aligned offsets.
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, mBufferPos >> 4, 4);
		gl.glPopMatrix();
	}

	public void setColor(int c) {
		color = c;
	}

	/**
	 * Multiplies the current size, so repeated calls compound: 2x followed by 2x gives 4x. Texture
	 * coordinates stay as they are, so the same texels stretch over the new size.
	 */
	public void scale(float scaleX, float scaleY) {
		width *= scaleX;
		height *= scaleY;

		// The quad's vertex axes are swapped for rotated sprites, so height goes into x and width
		// goes into y.
		if (mIsRotated) {
			mBuffer.putFloat(mBufferPos  +16, height); // x2 vertex coord
			mBuffer.putFloat(mBufferPos  +36, width); // y3 vertex coord
			mBuffer.putFloat(mBufferPos  +48, height); // x4 vertex coord
			mBuffer.putFloat(mBufferPos  +52, width); // y4 vertex coord
		} else {
			mBuffer.putFloat(mBufferPos  +16, width); // x2 vertex coord
			mBuffer.putFloat(mBufferPos  +36, height); // y3 vertex coord
			mBuffer.putFloat(mBufferPos  +48, width); // x4 vertex coord
			mBuffer.putFloat(mBufferPos  +52, height); // y4 vertex coord
		}
	}

	/**
	 * Sets an absolute size, unlike scale(). Only the four non-zero vertex coordinates change.
	 */
	public void resize(float newWidth, float newHeight) {
		width = newWidth;
		height = newHeight;

		if (mIsRotated) {
			mBuffer.putFloat(mBufferPos  +16, height); // x2 vertex coord
			mBuffer.putFloat(mBufferPos  +36, width); // y3 vertex coord
			mBuffer.putFloat(mBufferPos  +48, height); // x4 vertex coord
			mBuffer.putFloat(mBufferPos  +52, width); // y4 vertex coord
		} else {
			mBuffer.putFloat(mBufferPos  +16, width); // x2 vertex coord
			mBuffer.putFloat(mBufferPos  +36, height); // y3 vertex coord
			mBuffer.putFloat(mBufferPos  +48, width); // x4 vertex coord
			mBuffer.putFloat(mBufferPos  +52, height); // y4 vertex coord
		}
	}

	private void buildMeshBuffer() {
		float textureRight = 1.0f;
		float textureLeft  = 0.0f;
		float textureTop   = 0.0f;
		float textureBottom = 1.0f;

		float vertexWidth  = width;
		float vertexHeight = height;

		// The atlas region and the quad are laid out in the texture's unrotated orientation.
		if (mIsRotated) {
			vertexWidth  = height;
			vertexHeight = width;
		}
	
		if (mTextureIsAtlas) {
			// Converts texels to 0..1 coordinates. For example, x 64 with width 32 on a 256-wide
			// atlas gives s from 0.25 to 0.375.
			textureLeft  = (float) mAtlasX / texture.width;
			textureRight = (mAtlasX + vertexWidth)  / texture.width;
			textureTop   = (float) mAtlasY / texture.height;
			textureBottom = (mAtlasY + vertexHeight) / texture.height;
		}


		// Callers must release() later to return this 64-byte block.
		mBufferPos = Drawable.AllocateMemory(64);

		// x1 y1 s1 t1
		mBuffer.putFloat(mBufferPos+0, 0.0f);                // x1 vertex coord
		mBuffer.putFloat(mBufferPos+4, 0.0f);                // y1 vertex coord
		mBuffer.putFloat(mBufferPos+8, textureLeft);   // s texture coord
		mBuffer.putFloat(mBufferPos+12, textureBottom); // t texture coord

		// x2 y2 s2 t2
		mBuffer.putFloat(mBufferPos+16, vertexWidth);    // x2 vertex coord
		mBuffer.putFloat(mBufferPos+20, 0.0f);                // y2 vertex coord
		mBuffer.putFloat(mBufferPos+24, textureRight); // s texture coord
		mBuffer.putFloat(mBufferPos+28, textureBottom);  // t texture coord

		// x3 y3 s3 t3
		mBuffer.putFloat(mBufferPos+32, 0.0f);                 // x3 vertex coord
		mBuffer.putFloat(mBufferPos+36, vertexHeight);   // y3 vertex coord
		mBuffer.putFloat(mBufferPos+40, textureLeft);    // s texture coord
		mBuffer.putFloat(mBufferPos+44, textureTop);     // t texture coord

		// x4 y4 s4 t4
		mBuffer.putFloat(mBufferPos+48, vertexWidth);     // x4 vertex coord
		mBuffer.putFloat(mBufferPos+52, vertexHeight);   // y4 vertex coord
		mBuffer.putFloat(mBufferPos+56, textureRight);  // s texture coord
		mBuffer.putFloat(mBufferPos+60, textureTop);     // t texture coord
	}
}

package com.zenvero.engine2d.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

/**
 * Encapsulates an OpenGL texture
 */
public class Texture {
	
	public String name;
	public int glTextureId;
	public int width;
	public int height;
	
	/**
	 * Shared static workspace makes construction and release not safe to run from several threads
	 * at once; they are expected on the GL thread.
	 */
	private static final int[] sTexIdWorkspace = new int[1]; // Used for texture creation/deletion (single instance shared amongst all textures)
	
	
	/**
	 * Creates a texture from a bitmap resource. 
	 * 
	 * @param g - OpenGL ES context
	 * @param context - Application context
	 * @param resId - The resource id of the bitmap
	 * @param textureName - The texture name
	 */
	public Texture(GL10 g, Context context, int resId, String textureName) {
		name = textureName;
		
		// Generate a global texture id
		g.glGenTextures(1, sTexIdWorkspace, 0);
		glTextureId = sTexIdWorkspace[0];
		
		// Setup the texture
		g.glBindTexture(GL10.GL_TEXTURE_2D, glTextureId);
		g.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		g.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		g.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		g.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

		// Load the bitmap and get its dimensions
		Bitmap bmp = loadBitmap(context, resId);
		width = bmp.getWidth();
		height = bmp.getHeight();
		
		// Upload the bitmap to the bound texture
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
		// The bitmap is recycled after upload because GL now holds its own copy of the pixels.
		bmp.recycle();
	}
	
	
	public void release(GL10 g) {
		// After release the id is deleted but glTextureId still holds it, so it must not be drawn
		// or released again.
		sTexIdWorkspace[0] = glTextureId;
		g.glDeleteTextures(1, sTexIdWorkspace, 0);
		this.name = null;
	}

	
	private Bitmap loadBitmap(Context context, int resId) {
		InputStream is = context.getResources().openRawResource(resId);
		Bitmap bitmap;
		
		try {
			bitmap = BitmapFactory.decodeStream(is, null, null);
		} finally {
			// Close errors are ignored because the bitmap has already been decoded or the decode
			// exception is propagating.
			try { 
				is.close(); 
			} catch(IOException e) {
				;
			}
		}
		
		return bitmap;
	}
}

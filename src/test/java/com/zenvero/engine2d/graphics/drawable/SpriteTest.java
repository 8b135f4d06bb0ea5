/*
 * Checks the quad a Sprite writes into the shared vertex buffer: the far corner in pixels, and
 * texture corners as fractions of the 512-texel atlas. It covers plain and rotated regions and
 * copies scaled by CloneAndScaleSprite, reading the floats back from Drawable.mBuffer.
 */
package com.zenvero.engine2d.graphics.drawable;

import static org.junit.Assert.assertEquals;

import com.garvivo.nautilus.R;
import com.zenvero.engine2d.GLRecorder;
import com.zenvero.engine2d.graphics.Texture;
import com.zenvero.engine2d.math.Transform;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpriteTest {

	private final GLRecorder mRecorder = new GLRecorder();
	// res_small.png is 512 x 512.
	private final Texture mAtlas = new Texture(mRecorder.gl, RuntimeEnvironment.getApplication(), R.drawable.res_small,
			"atlas");

	@Test
	public void cutsItsRegionFromTheAtlasAndScalesACopy() {
		// The region starts at atlas texel (64, 32) and is 32 by 16, so u runs from 64 to 96 and v
		// from 32 to 48.
		Sprite sprite = new Sprite("s", mAtlas, 64, 32, 32, 16, false);
		assertQuad(sprite, 32, 16, 64, 96, 32, 48);

		// Scaling by 2 doubles the quad but keeps the texture corners. The next check shows that
		// the source sprite is unchanged.
		Sprite copy = Sprite.CloneAndScaleSprite("s", Arrays.asList(sprite), 2.0f);
		assertEquals(64.0f, copy.width, 0.0f);
		assertEquals(32.0f, copy.height, 0.0f);
		assertQuad(copy, 64, 32, 64, 96, 32, 48);
		assertQuad(sprite, 32, 16, 64, 96, 32, 48);
		copy.release();
		sprite.release();
	}

	@Test
	public void rotatedSpriteLiesSidewaysInTheAtlas() {
		// 16 wide and 32 high on screen, 32 x 16 in the atlas.
		Sprite sprite = new Sprite("r", mAtlas, 64, 32, 16, 32, true);
		// The quad's far corner is 32 by 16, the region's size in the atlas, even though the
		// sprite is 16 wide and 32 high on screen.
		assertQuad(sprite, 32, 16, 64, 96, 32, 48);

		Sprite copy = Sprite.CloneAndScaleSprite("r", Arrays.asList(sprite), 2.0f);
		assertEquals(32.0f, copy.width, 0.0f);
		assertEquals(64.0f, copy.height, 0.0f);
		assertQuad(copy, 64, 32, 64, 96, 32, 48);
		copy.release();
		sprite.release();
	}

	/** Checks the far corner of the quad and its texture corners, in atlas texels. */
	private void assertQuad(Sprite sprite, float quadWidth, float quadHeight, int left, int right, int top,
			int bottom) {
		sprite.draw(new Transform(), mRecorder.gl);
		int pos = mRecorder.lastDrawnOffset();
		// Each vertex spans 16 bytes. Bytes 48 and 52 hold the last vertex's position, 8 and 12
		// hold the first vertex's texture corner (left, bottom), and 56 and 60 hold the last
		// vertex's (right, top).
		assertEquals(quadWidth, Drawable.mBuffer.getFloat(pos + 48), 0.0f);
		assertEquals(quadHeight, Drawable.mBuffer.getFloat(pos + 52), 0.0f);
		assertEquals(left / 512.0f, Drawable.mBuffer.getFloat(pos + 8), 0.0f);
		assertEquals(bottom / 512.0f, Drawable.mBuffer.getFloat(pos + 12), 0.0f);
		assertEquals(right / 512.0f, Drawable.mBuffer.getFloat(pos + 56), 0.0f);
		assertEquals(top / 512.0f, Drawable.mBuffer.getFloat(pos + 60), 0.0f);
	}
}

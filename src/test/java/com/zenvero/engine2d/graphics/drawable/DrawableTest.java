/*
 * Each Drawable gets a byte offset (mBufferPos) in a static vertex buffer that every test shares.
 * These tests check that a freed slot is reused before fresh space, that a bad free and a full
 * buffer both throw, and that draw calls come in order. Each test releases what it takes, so later
 * tests start with a clear buffer.
 */
package com.zenvero.engine2d.graphics.drawable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zenvero.engine2d.GLRecorder;
import com.zenvero.engine2d.math.Transform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The shared vertex buffer's allocator, and how a Rectangle draws. */
public class DrawableTest {

	@Test
	public void freedGapIsReusedBeforeTheEnd() {
		Rectangle a = new Rectangle("a", 1, 1, 0);
		Rectangle b = new Rectangle("b", 1, 1, 0);
		Rectangle c = new Rectangle("c", 1, 1, 0);
		// Releasing b leaves a hole; d must land in it rather than past c.
		int freed = b.mBufferPos;
		b.release();
		Rectangle d = new Rectangle("d", 1, 1, 0);
		try {
			assertEquals(freed, d.mBufferPos);
			assertTrue(d.mBufferPos < c.mBufferPos);
		} finally {
			a.release();
			c.release();
			d.release();
		}
	}

	@Test
	public void freeingAnOffsetNeverHandedOutThrows() {
		// No allocation ever started at offset 3, so FreeMemory rejects it.
		assertThrows(IllegalArgumentException.class, () -> Drawable.FreeMemory(3));
	}

	@Test
	public void fillingTheBufferThrowsOutOfMemory() {
		List<Rectangle> taken = new ArrayList<Rectangle>();
		try {
			assertThrows(OutOfMemoryError.class, () -> {
				// The loop stops only after 2049 rectangles, so the test passes only if allocation
				// runs out first.
				while (taken.size() <= 131072 / 64) {
					taken.add(new Rectangle("r", 1, 1, 0));
				}
			});
		} finally {
			for (Rectangle r : taken) {
				r.release();
			}
		}
		// Everything taken is free again.
		new Rectangle("after", 1, 1, 0).release();
	}

	@Test
	public void aRectangleDrawsUnderTheViewTransformAndLeavesItAsFound() {
		GLRecorder recorder = new GLRecorder();
		Rectangle r = new Rectangle("r", 4, 4, 0);
		r.draw(new Transform(10, 0, 30), recorder.gl);
		r.release();
		// Only matrix and draw calls are kept. glLoadIdentity must not appear, and the push/pop
		// pair must enclose the rotate, translate and draw, so the caller's matrix comes back
		// unchanged.
		List<String> matrixCalls = new ArrayList<String>(recorder.calls);
		matrixCalls.retainAll(Arrays.asList("glLoadIdentity", "glPushMatrix", "glPopMatrix", "glRotatef",
				"glTranslatef", "glDrawArrays"));
		assertEquals(Arrays.asList("glPushMatrix", "glRotatef", "glTranslatef", "glDrawArrays", "glPopMatrix"),
				matrixCalls);
	}
}

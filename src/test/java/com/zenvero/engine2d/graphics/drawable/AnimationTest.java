/*
 * Checks that an Animation draws the sprite named by each entry of its index sequence in turn,
 * draws nothing for an entry of -1, and wraps back to the start once time runs past the last
 * entry.
 */
package com.zenvero.engine2d.graphics.drawable;

import static org.junit.Assert.assertEquals;

import com.zenvero.engine2d.GLRecorder;
import com.zenvero.engine2d.math.Transform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AnimationTest {

	@Test
	public void stepsThroughItsSequenceAndDrawsNothingOnMinusOne() {
		GLRecorder recorder = new GLRecorder();
		Sprite a = new Sprite("a", null, 1, 1);
		Sprite b = new Sprite("b", null, 1, 1);
		Animation animation = new Animation(new Sprite[] { a, b }, new int[] { 0, -1, 1 }, 10.0f);
		List<Integer> drawn = new ArrayList<Integer>();
		// Each draw comes before its update, so the first record is at time 0. At 0.1 s per entry,
		// the times 0, 0.1, 0.2, 0.3 and 0.5 select entries 0, 1, 2, then 0 after wrapping, then
		// 2.
		float[] steps = { 0.1f, 0.1f, 0.1f, 0.2f, 0.0f };
		for (float step : steps) {
			recorder.drawnVertices.clear();
			animation.draw(new Transform(), recorder.gl);
			drawn.add(recorder.lastDrawnOffset());
			animation.update(step);
		}
		int frameA = drawn.get(0);
		int frameB = drawn.get(2);
		// The long step (0.2 s) skips the pause.
		assertEquals(Arrays.asList(frameA, -1, frameB, frameA, frameB), drawn);
		animation.release();
	}
}

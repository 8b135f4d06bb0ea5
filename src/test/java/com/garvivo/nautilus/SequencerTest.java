/*
 * Checks that a Sequencer draws each sprite only on the steps its bit mask sets. It counts
 * glDrawArrays calls and reads the last drawn offset from a GLRecorder.
 */
package com.garvivo.nautilus;

import static org.junit.Assert.assertEquals;

import com.zenvero.engine2d.GLRecorder;
import com.zenvero.engine2d.graphics.drawable.Sprite;
import com.zenvero.engine2d.math.Transform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SequencerTest {

	@Test
	public void drawsEachElementOnTheStepsItsMaskSets() {
		GLRecorder recorder = new GLRecorder();
		Sequencer sequencer = new Sequencer(4, 10.0f, 2);
		sequencer.addElement(new Sprite("a", null, 1, 1), new Transform(), 0b0101);
		sequencer.addElement(new Sprite("b", null, 1, 1), new Transform(), 0b0010);
		List<Integer> drawsPerStep = new ArrayList<Integer>();
		List<Integer> offsets = new ArrayList<Integer>();
		// Each 0.1-second update moves one step. Mask 0101 draws a on steps 0 and 2, and 0010
		// draws b on step 1. Step 3 draws nothing, giving offset -1, and step 4 wraps back to a.
		for (int step = 0; step < 5; step++) {
			recorder.drawnVertices.clear();
			sequencer.draw(new Transform(), recorder.gl);
			drawsPerStep.add(recorder.drawnVertices.size());
			offsets.add(recorder.lastDrawnOffset());
			sequencer.update(0.1f);
		}
		assertEquals(Arrays.asList(1, 1, 1, 0, 1), drawsPerStep);
		int a = offsets.get(0);
		int b = offsets.get(1);
		assertEquals(Arrays.asList(a, b, a, -1, a), offsets);
		sequencer.release();
	}
}

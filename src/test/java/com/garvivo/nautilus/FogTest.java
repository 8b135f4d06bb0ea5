package com.garvivo.nautilus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvero.engine2d.GLRecorder;
import com.zenvero.engine2d.graphics.drawable.Sprite;
import com.zenvero.engine2d.math.Transform;

import org.junit.Test;

public class FogTest {

	@Test
	public void crossesOnceAfterPlayThenStopsDrawing() {
		GLRecorder recorder = new GLRecorder();
		// Starts at x 500 and ends once its right edge is left of -500: 1100 units at 100 a second.
		Fog fog = new Fog(new Sprite("fog", null, 100, 10), 300, 100, 50);
		fog.draw(new Transform(), recorder.gl);
		assertEquals(0, recorder.drawnVertices.size());

		fog.play();
		// Ten seconds covers 1000 of the 1100 units, so the fog is still playing and drawn.
		fog.update(5.0f);
		fog.play(); // does not restart the pass
		fog.update(5.0f);
		assertTrue(fog.isPlaying());
		fog.draw(new Transform(), recorder.gl);
		assertEquals(1, recorder.drawnVertices.size());

		// The eleventh second completes the 1100 units and ends the pass.
		fog.update(1.0f);
		assertFalse(fog.isPlaying());
		fog.draw(new Transform(), recorder.gl);
		assertEquals(1, recorder.drawnVertices.size());
		fog.release();
	}
}

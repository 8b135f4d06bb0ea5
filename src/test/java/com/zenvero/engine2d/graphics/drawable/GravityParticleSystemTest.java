package com.zenvero.engine2d.graphics.drawable;

import static org.junit.Assert.assertEquals;

import com.zenvero.engine2d.GLRecorder;
import com.zenvero.engine2d.math.Transform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GravityParticleSystemTest {

	@Test
	public void emitsToKeepItsMaximumAliveAndRetiresParticlesAtTheirLifespan() {
		GravityParticleSystem system = new GravityParticleSystem(8, new Sprite("p", null, 1, 1));
		// 8 particles living 2 s each: one every 0.25 s.
		system.setParticlesLifespan(2.0f, 0.0f);
		// Zero variance on lifespan and size keeps every count below exact.
		system.setParticlesSize(4.0f, 0.0f);

		system.update(1.0f);
		// 4 emitted at one per 0.25 s, none yet 2 s old.
		assertEquals(4, system.mParticleCount);
		system.update(1.0f); // 4 more, and the first 4 reach their 2 s
		assertEquals(4, system.mParticleCount);
		system.update(0.5f);
		// Two more emitted in 0.5 s, 4 + 2 = 6.
		assertEquals(6, system.mParticleCount);

		GLRecorder recorder = new GLRecorder();
		system.draw(new Transform(), recorder.gl);
		// One drawn entry per live particle.
		assertEquals(6, recorder.drawnVertices.size());

		system.stop(); // no more emission; the 4 oldest have 0.5 s left, the 2 newest 1.5 s
		system.update(1.0f);
		// The 4 oldest passed 2 s; the 2 newest have 0.5 s left.
		assertEquals(2, system.mParticleCount);
		system.update(1.0f);
		assertEquals(0, system.mParticleCount);
		system.release();
	}
}

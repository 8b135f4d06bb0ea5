/*
 * Builds an LWPRenderer on a recording GL10 under Robolectric, at a chosen surface size. It checks
 * which sprite set the renderer picks, which sprites it loads and how two scene objects are posed.
 * rendererAt runs surface creation, a size change and one frame before anything is read. The tests
 * then reach private fields through the field helper and release every renderer they make.
 */
package com.garvivo.nautilus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.zenvero.engine2d.GLRecorder;
import com.zenvero.engine2d.graphics.drawable.Sprite;
import com.zenvero.engine2d.math.Transform;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class LWPRendererTest {

	/** Every sprite that the scene looks up by name. */
	private static final String[] SCENE_SPRITES = { "Hull", "Turbine", "Propeller0", "Propeller1", "Propeller2",
			"Propeller3", "Propeller4", "Propeller5", "Blob", "Lights1", "Lights2", "Lights3", "Lights4", "Leg1",
			"Leg2", "LightBeam", "ElevatorTop", "ElevatorBottom", "Buoy", "BuoyLight", "Lifeboat", "LifeboatLight",
			"Tower", "TowerGlass", "TowerShield1", "TowerShield2", "Periscope", "Torpedo", "Fog1", "Fog2",
			"BeamLarge", "BeamMedium", "BeamSmall1", "BeamSmall2", "AbyssalFish", "AbyssalFish0", "AbyssalFish1",
			"AbyssalFish2", "AbyssalFish3", "AbyssalFish4", "AbyssalFish5", "SurfaceFish", "Mine", "MineSystem" };

	private final Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void picksTheSetNearestTheLargerSide() throws Exception {
		// Each expectation is the set nearest the larger side. For 360x560, 560 is 80 from 480 and
		// 240 from 800, so 480 wins. 400 is 80 from both 320 and 480, and the smaller one is
		// expected.
		assertEquals(1150, baseHeightAt(1280, 720));
		assertEquals(320, baseHeightAt(400, 240));
		assertEquals(480, baseHeightAt(480, 320));
		assertEquals(480, baseHeightAt(360, 560));
		assertEquals(800, baseHeightAt(480, 854));
	}

	private int baseHeightAt(int width, int height) throws Exception {
		LWPRenderer renderer = rendererAt(width, height);
		int baseHeight = field(renderer, "mResBaseHeight");
		renderer.release();
		return baseHeight;
	}

	@Test
	public void everySceneSpriteLoadsFromEverySetAtItsXmlSize() throws Exception {
		// Each row is a surface size and the sprite-sheet XML that size should load; the loop
		// compares the loaded sprites against that file.
		int[][] sizes = { { 400, 240, R.xml.res_small }, { 480, 320, R.xml.res_normal },
				{ 800, 480, R.xml.res_large }, { 1280, 720, R.xml.res_xlarge } };
		for (int[] size : sizes) {
			LWPRenderer renderer = rendererAt(size[0], size[1]);
			List<Sprite> sprites = field(renderer, "mSprite");
			for (String name : SCENE_SPRITES) {
				assertNotNull(name, Sprite.FindSprite(name, sprites));
			}
			XmlResourceParser xml = mContext.getResources().getXml(size[2]);
			for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
				// Walks every sprite tag in the file. A rotated entry has its sides swapped, so
				// its expected width comes from the height attribute and the other way round. A
				// missing attribute reads as -1, which cannot match.
				if (event == XmlPullParser.START_TAG && xml.getName().equals("sprite")) {
					Sprite sprite = Sprite.FindSprite(xml.getAttributeValue(null, "name"), sprites);
					boolean rotated = xml.getAttributeBooleanValue(null, "rotated", false);
					int width = xml.getAttributeIntValue(null, rotated ? "height" : "width", -1);
					int height = xml.getAttributeIntValue(null, rotated ? "width" : "height", -1);
					assertEquals(sprite.name, width, sprite.width, 0.0f);
					assertEquals(sprite.name, height, sprite.height, 0.0f);
				}
			}
			renderer.release();
		}
	}

	@Test
	public void submarineTiltsAboutItsOwnPivot() throws Exception {
		LWPRenderer renderer = rendererAt(800, 480);
		Submarine submarine = field(field(renderer, "mScene"), "mSubmarine");
		// Twenty updates of 0.05 seconds give the submarine one simulated second to tilt past -5
		// degrees after the depth preference changes.
		submarine.setDepthPreference(3);
		for (int i = 0; i < 20; i++) {
			submarine.update(0.05f);
		}
		assertTrue(submarine.getInclination() < -5.0f);
		float[] tilted = pivotInWorld(submarine);
		// With the tilt transform reset to identity, a tilt about the submarine's own pivot leaves
		// that pivot in place, so both world positions must agree within 0.01.
		this.<Transform>field(submarine, "mLocalInclinationTr").identity();
		float[] level = pivotInWorld(submarine);
		assertEquals(level[0], tilted[0], 0.01f);
		assertEquals(level[1], tilted[1], 0.01f);
		renderer.release();
	}

	private float[] pivotInWorld(Submarine submarine) throws Exception {
		// Draws under a parent offset by (100, 20) before reading mWorldTr, so the pivot comes
		// from this pose. The copy keeps translateLocal from moving the submarine's own transform.
		submarine.draw(new Transform(100, 20, 0), new GLRecorder().gl);
		Transform pivot = new Transform(this.<Transform>field(submarine, "mWorldTr"));
		pivot.translateLocal(this.<Float>field(submarine, "mPivotX"), this.<Float>field(submarine, "mPivotY"));
		return new float[] { pivot.getWorldPositionX(), pivot.getWorldPositionY() };
	}

	@Test
	public void aSpinningMotorStartsTurnedAboutItsAnchor() throws Exception {
		LWPRenderer renderer = rendererAt(800, 480);
		Sprite turbine = Sprite.FindSprite("Turbine", this.<List<Sprite>>field(renderer, "mSprite"));
		// The two motors differ only in their last constructor argument. After one second of
		// update, the one built with 0 must match the one built with 0.25 in rotation and
		// position, both read from mLocalTr.
		Motor started = new Motor(new Sprite(turbine), 30, 10, 90, 0, 0, 0, 0.25f);
		Motor spun = new Motor(new Sprite(turbine), 30, 10, 90, 0, 0, 0, 0);
		spun.update(1);
		Transform startedTr = field(started, "mLocalTr");
		Transform spunTr = field(spun, "mLocalTr");
		assertEquals(spunTr.rot, startedTr.rot, 0.01f);
		assertEquals(spunTr.getWorldPositionX(), startedTr.getWorldPositionX(), 0.01f);
		assertEquals(spunTr.getWorldPositionY(), startedTr.getWorldPositionY(), 0.01f);
		started.release();
		spun.release();
		renderer.release();
	}

	private LWPRenderer rendererAt(int width, int height) {
		LWPRenderer renderer = new LWPRenderer(mContext);
		GLRecorder recorder = new GLRecorder();
		renderer.onSurfaceCreated(recorder.gl, null);
		renderer.onSurfaceChanged(recorder.gl, width, height);
		renderer.onDrawFrame(recorder.gl);
		return renderer;
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the owner's runtime class, so the named field must be
		// declared there and not inherited; setAccessible opens it even when private.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner);
	}
}

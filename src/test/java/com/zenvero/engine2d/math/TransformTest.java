/*
 * Checks how Transforms combine. Concat and concat place a child's offset in its parent's rotated
 * frame, and rotateAroundLocal turns a transform so that a point given in its local frame stays
 * where it is in the world.
 */
package com.zenvero.engine2d.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TransformTest {

	private static final float EPS = 1e-4f;

	@Test
	public void concatPlacesTheChildInTheParentsFrame() {
		Transform parent = new Transform(10, 0, 90);
		Transform child = new Transform(5, 0, 0);
		Transform out = new Transform();
		// The parent's 90° turn moves the child's 5 along x to 5 along y, giving (10, 5) at 90°.
		Transform.Concat(parent, child, out);
		assertEquals(10.0f, out.getWorldPositionX(), EPS);
		assertEquals(5.0f, out.getWorldPositionY(), EPS);
		assertEquals(90.0f, out.rot, EPS);

		// A copy of the parent concatenated with the child lands in the same place.
		Transform concatenated = new Transform(parent);
		concatenated.concat(child);
		assertEquals(10.0f, concatenated.getWorldPositionX(), EPS);
		assertEquals(5.0f, concatenated.getWorldPositionY(), EPS);
		assertEquals(90.0f, concatenated.rot, EPS);
	}

	@Test
	public void rotateAroundLocalKeepsThePivotInPlace() {
		Transform t = new Transform(3, 4, 30);
		Transform pivot = new Transform(t);
		pivot.translateLocal(2, 1);
		float pivotX = pivot.getWorldPositionX();
		float pivotY = pivot.getWorldPositionY();

		// The rotation becomes 30 + 45 = 75. The pivot's world position is then found again from
		// the rotated t and must match the one taken before.
		t.rotateAroundLocal(45, 2, 1);

		pivot.copy(t);
		pivot.translateLocal(2, 1);
		assertEquals(75.0f, t.rot, EPS);
		assertEquals(pivotX, pivot.getWorldPositionX(), EPS);
		assertEquals(pivotY, pivot.getWorldPositionY(), EPS);
	}
}

package com.zenvero.engine2d.math;

import android.util.FloatMath;

import com.zenvero.math.Math;

/**
 * Position and rotation.
 */
public final class Transform {
	/** The identity transform. */
	public static final Transform Identity = new Transform();

	/** The transform's X coordinate. */
	public float x;

	/** The transform's Y coordinate. */
	public float y;

	/** Angular rotation in degrees. */
	public float rot;

	/** The cosine of the angular rotation, converted to radians. */
	private float mCos;

	/** The sine of the angular rotation, converted to radians. */
	private float mSin;

	/**
	 * Concatenates two transforms (equivalent to
	 * <code>resultTransform = transformA * transformB</code>).
	 * @param transformA transform A
	 * @param transformB transform B
	 * @param output resulting transform (A * B)
	 */
	public static void Concat(Transform transformA, Transform transformB, Transform output) {
		// Starts from B's local values, then applies A's rotation and A's world offset on top.
		output.copy(transformB);
		output.rotateWorld(transformA.rot);
		output.translateWorld(transformA.getWorldPositionX(), transformA.getWorldPositionY());
	}

	/** Creates a Transform at the origin with no rotation. */
	public Transform() {
		x = 0.0f;
		y = 0.0f;
		rot = 0.0f;
		mCos = 1.0f;
		mSin = 0.0f;
	}

	/**
	 * Creates a Transform with a given position and rotation.
	 * @param x
	 * @param y
	 * @param rot
	 */
	public Transform(float x, float y, float rot) {
		// Rotation must be set first, because setWorldPosition uses mCos and mSin. In this
		// constructor x and y are only assigned by that call.
		setWorldRotation(rot);
		setWorldPosition(x, y);
	}

	/**
	 * Creates a Transform by copying another Transform.
	 * @param transform
	 */
	public Transform(Transform transform) {
		x = transform.x;
		y = transform.y;
		rot = transform.rot;
		mCos = transform.mCos;
		mSin = transform.mSin;
	}

	/**
	 * Copies the parameter into self.
	 * @param transform
	 */
	public void copy(Transform transform) {
		x = transform.x;
		y = transform.y;
		rot = transform.rot;
		mCos = transform.mCos;
		mSin = transform.mSin;
	}

	/** Resets the Transform to the origin, and clears rotation. */
	public void identity() {
		x = 0.0f;
		y = 0.0f;
		rot = 0.0f;
		mCos = 1.0f;
		mSin = 0.0f;
	}

	/**
	 * Sets the position such that the world position will be the parameter
	 * coordinates.
	 * @param worldX The absolute world X position you want.
	 * @param worldY The corresponding to worldX absolute world Y position you
	 *        want.
	 */
	public void setWorldPosition(float worldX, float worldY) {
		// This is the inverse of the rotation in getWorldPositionX/Y, so the stored x and y are
		// local coordinates in the rotated frame.
		x = mCos * worldX + mSin * worldY;
		y = -mSin * worldX + mCos * worldY;
	}

	/**
	 * Get this transform's absolute world X position.
	 * @return This transform's absolute world X position.
	 */
	public float getWorldPositionX() {
		// Rotates the local (x, y) by rot. For example, rot 90 and local (1, 0) give world (0, 1).
		return mCos * x - mSin * y;
	}

	/**
	 * Get this transform's absolute world Y position.
	 * @return This transform's absolute world Y position.
	 */
	public float getWorldPositionY() {
		return mSin * x + mCos * y;
	}

	/**
	 * Translates this transform along its own coordinate system.
	 * @param localDeltaX
	 * @param localDeltaY
	 */
	public void translateLocal(float localDeltaX, float localDeltaY) {
		x += localDeltaX;
		y += localDeltaY;
	}

	/**
	 * Translates this transform along the absolute world coordinate system.
	 * @param deltaX
	 * @param deltaY
	 */
	public void translateWorld(float deltaX, float deltaY) {
		// Converts the world delta into the local frame before adding it, so the world position
		// moves by exactly (deltaX, deltaY).
		x += mCos * deltaX + mSin * deltaY;
		y += -mSin * deltaX + mCos * deltaY;
	}

	/**
	 * Sets the Transform's (absolute) world angle. Local rotation will be
	 * identical.
	 * @param worldRotation the absolute world angle in degrees.
	 */
	public void setWorldRotation(float worldRotation) {
		rot = worldRotation;
		float rotRad = Math.DEG2RAD * rot;	// degrees to radians
		mCos = FloatMath.cos(rotRad);
		mSin = FloatMath.sin(rotRad);
	}

	/**
	 * Increases this transform's absolute world angle by the parameter (in
	 * degrees), without altering the transform's position.
	 * @param deltaRotDegrees The difference in degrees between the
	 *        Transform's current absolute world angle and the new absolute
	 *        world angle.
	 */
	public void rotateWorld(float deltaRotDegrees) {
		// Local x and y are kept, so the world position swings around the world origin.
		rot += deltaRotDegrees;
		float rotRad = Math.DEG2RAD * rot;
		mCos = FloatMath.cos(rotRad);
		mSin = FloatMath.sin(rotRad);
	}

	/**
	 * Rotates this transform by <code>deltaRotation</code> degrees around the
	 * world point (<code>deltaX</code>, <code>deltaY</code>), using
	 * translateWorld and rotateWorld.
	 * @param deltaRotation
	 * @param deltaX
	 * @param deltaY
	 */
	public void rotateAroundWorld(float deltaRotation, float deltaX, float deltaY) {
		// The pivot sign follows the code: a world offset of -delta is applied first and then
		// undone after the rotation.
		translateWorld(-deltaX, -deltaY); // move the pivot to the origin
		rotateWorld(deltaRotation);
		translateWorld(deltaX, deltaY);
	}

	/**
	 * Increases this transform's absolute world angle by the parameter (in
	 * degrees), without altering the transform's absolute world position.
	 * Similar to rotateWorld, but the position will be adjusted to keep the
	 * rotation 'around' the local origin.
	 * @param localDeltaRotation The difference in degrees between the
	 *        Transform's current absolute world angle and the new absolute
	 *        world angle.
	 */
	public void rotateLocal(float localDeltaRotation) {
		// The world position is captured before rotating and written back afterwards, so only the
		// angle changes.
		float oldWorldX = getWorldPositionX();
		float oldWorldY = getWorldPositionY();
		rotateWorld(localDeltaRotation);
		setWorldPosition(oldWorldX, oldWorldY);
	}

	/**
	 * Rotates this transform by <code>deltaRotation</code> degrees around the
	 * local point (<code>deltaX</code>, <code>deltaY</code>), keeping the
	 * world position of that point.
	 * @param deltaRotation
	 * @param deltaX
	 * @param deltaY
	 */
	public void rotateAroundLocal(float deltaRotation, float deltaX, float deltaY) {
		// Temporarily shifts the local origin to the pivot, so the pivot keeps its world position
		// through the rotation.
		x += deltaX;
		y += deltaY;
		float oldWorldX = getWorldPositionX();
		float oldWorldY = getWorldPositionY();
		rotateWorld(deltaRotation);
		setWorldPosition(oldWorldX, oldWorldY);
		x -= deltaX;
		y -= deltaY;
	}

	/**
	 * Concats this transform with another Transform and stores the result in
	 * this transform (equivalent to <code>thisTransform = thisTransform *
	 * otherTransform</code>, as in Concat(this, otherTransform, this))
	 * @param otherTransform
	 */
	public void concat(Transform otherTransform) {
		// read this transform's values before they are overwritten by the copy
		float worldRotation = rot;
		// These reads must happen before copy(), because copy() replaces this transform's rotation
		// and position.
		float worldX = getWorldPositionX();
		float worldY = getWorldPositionY();
		copy(otherTransform);
		rotateWorld(worldRotation);
		translateWorld(worldX, worldY);
	}
}

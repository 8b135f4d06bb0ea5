package com.zenvero.engine2d.graphics.drawable;

import android.util.FloatMath;

public final class GravityParticleSystem extends ParticleSystem {
	private float mEmitAngle;
	private float mEmitAngleVariance;
	private float mEmitSpeed;
	private float mEmitSpeedVariance;
	private float mGravityX;
	private float mGravityY;
	private float mRadialAccl;
	private float mRadialAcclVariance;
	private float mTangentialAccl;
	private float mTangentialAcclVariance;
	protected GravityParticle[] mGravityParticle;
	
	private boolean mHasRadialAccl;
	private boolean mHasTangentialAccl;
	
	
	/**
	 * GravityParticleSystem constructor
	 * 
	 * @param maxParticles Maximum number of particles to be stored in the system
	 * @param particleSpr The sprite to render for each particle
	 */
	public GravityParticleSystem(int maxParticles, Sprite particleSpr) {
		super(particleSpr);
		
		// Particles are preallocated once, so no objects are created while the system runs.
		mMaxParticles = maxParticles;
		mGravityParticle = new GravityParticle[mMaxParticles];
		// The base class sees the same array through mParticle, so both names must be cleared
		// together on release.
		mParticle = mGravityParticle;
		
		for (int i = 0; i < mMaxParticles; ++i) 
			mGravityParticle[i] = new GravityParticle();
		
		mHasRadialAccl = false;
		mHasTangentialAccl = false;
	}
	
	
	/**
	 * Frees resources held by the particle system
	 */
	@Override
	public void release() {
		for (int i = 0; i < mMaxParticles; ++i) {
			mGravityParticle[i].release();
			mGravityParticle[i] = null;
		}
		
		mGravityParticle = null;
		mParticle = null;
		
		super.release();
	}
	
	
	/**
	 * Updates the particle system states
	 * 
	 * @param timeStepSec Time step in seconds since last update call
	 */
	@Override
	public void update(float timeStepSec) {
		super.update(timeStepSec);
		
		// Each flag combination gets its own loop so the per-particle work skips unused terms.
		if (mHasRadialAccl && mHasTangentialAccl) {
			updateWithRadialAndTangential(timeStepSec);
		} else if (mHasRadialAccl && !mHasTangentialAccl) {
			updateWithRadial(timeStepSec);
		} else if (!mHasRadialAccl && mHasTangentialAccl) {
			updateWithTangential(timeStepSec);
		} else {
			updateWithoutRadialOrTangential(timeStepSec);
		}
	}
	
	
	/**
	 * Sets the particle emit angle and the angle variance
	 *  
	 * @param emitAngle Particle emit angle in degrees
	 * @param emitAngleVariance Particle emit angle variance in degrees
	 */
	public void setEmitAngle(float emitAngle, float emitAngleVariance) {
		mEmitAngle = emitAngle;
		mEmitAngleVariance = emitAngleVariance;
	}
	
	
	/**
	 * Sets the particle emit speed and the speed variance
	 *  
	 * @param emitSpeed Particle emit speed in pixels-per-second
	 * @param emitSpeedVariance Particle emit speed variance in pixels-per-second
	 */
	public void setEmitSpeed(float emitSpeed, float emitSpeedVariance) {
		mEmitSpeed = emitSpeed;
		mEmitSpeedVariance = emitSpeedVariance;
	}
	
	
	/**
	 * Sets the gravity force applied to all the particles
	 * 
	 * @param gravityX The x gravity in in pixels-per-second^2
	 * @param gravityY The y gravity in in pixels-per-second^2
	 */
	public void setGravity(float gravityX, float gravityY) {
		mGravityX = gravityX;
		mGravityY = gravityY;
	}
	
	
	/**
	 * Sets the radial acceleration to be applied to each particle and the variance
	 * 
	 * @param radialAccl Radial accleration in pixels-per-second^2
	 * @param radialAcclVariance Radial acceleration variance in pixels-per-second^2
	 */
	public void setRadialAcceleration(float radialAccl, float radialAcclVariance) {
		mRadialAccl = radialAccl;
		mRadialAcclVariance = radialAcclVariance;
		
		// Radial acceleration is treated as off only when both the base value and the variance are
		// zero.
		if (mRadialAccl == 0.0f && radialAcclVariance == 0.0f) {
			mHasRadialAccl = false;
		} else {
			mHasRadialAccl = true;
		}
	}
	
	
	/**
	 * Sets the tangential acceleration to be applied to each particle and the variance
	 * 
	 * @param tangentialAccl Tangential accleration in pixels-per-second^2
	 * @param tangentialAcclVariance Tangential acceleration variance in pixels-per-second^2
	 */
	public void setTangentialAcceleration(float tangentialAccl, float tangentialAcclVariance) {
		mTangentialAccl = tangentialAccl;
		mTangentialAcclVariance = tangentialAcclVariance;
		
		if (mTangentialAccl == 0.0f && mTangentialAcclVariance == 0.0f) {
			mHasTangentialAccl = false;
		} else {
			mHasTangentialAccl = true;
		}
	}
	
	
	/**
	 * Initializes the particle velocity, acceleration, and other variables
	 * @param particleIndex Index of the particle to initialize
	 */
	@Override
	protected void initParticle(int particleIndex) {
		super.initParticle(particleIndex);
		
		GravityParticle p = mGravityParticle[particleIndex];
		
		// Set the particle velocity (angle converted from degrees to radians)
		float emitAngle = com.zenvero.math.Math.DEG2RAD * (mEmitAngle + mEmitAngleVariance * randomMinus1To1());
		float speed = mEmitSpeed + mEmitSpeedVariance * randomMinus1To1();
		// Velocity is set here, so the update loops below only integrate it and never reset it.
		p.velocityX = FloatMath.cos(emitAngle) * speed;
		p.velocityY = FloatMath.sin(emitAngle) * speed;
		
		// Set the radial and tangential acceleration
		if (mHasRadialAccl) {
			p.radialAccel = mRadialAccl + mRadialAcclVariance * randomMinus1To1();
		} else {
			p.radialAccel = 0.0f;
		}
		
		if (mHasTangentialAccl) {
			p.tangentialAccel = mTangentialAccl + mTangentialAcclVariance * randomMinus1To1();
		} else {
			p.tangentialAccel = 0.0f;
		}
	}
	
	
	private void updateWithRadialAndTangential(float timeStepSec) {
		for (int particleIdx = 0; particleIdx < mParticleCount; ++particleIdx) {
			final GravityParticle p = mGravityParticle[particleIdx];
			
			float radialX, radialY;
			// The radial direction is the particle position normalized, so positions are relative
			// to the emitter origin; at the origin the direction is undefined and is set to zero
			// to avoid dividing by zero.
			if (p.posX > Float.MIN_VALUE || p.posX < -Float.MIN_VALUE || p.posY > Float.MIN_VALUE || p.posY < -Float.MIN_VALUE) {
				float tmp = 1.0f / FloatMath.sqrt(p.posX * p.posX + p.posY * p.posY);
				radialX = p.posX * tmp;
				radialY = p.posY * tmp;
			} else {
				radialX = 0.0f;
				radialY = 0.0f;
			}
			// The unit radial vector is saved before scaling because the tangential direction is
			// built from it.
			float tangentialX = radialX;
			float tangentialY = radialY;
			
			radialX *= p.radialAccel;
			radialY *= p.radialAccel;
			
			// Rotating the radial unit vector 90 degrees, (x, y) to (-y, x), gives the tangential
			// direction.
			float tmpX = -tangentialY;
			float tmpY = tangentialX;
			tangentialX = tmpX * p.tangentialAccel;
			tangentialY = tmpY * p.tangentialAccel;
			
			// Semi-implicit Euler: velocity is updated first and the new velocity moves the
			// position.
			float accelX = (mGravityX + radialX + tangentialX) * timeStepSec;
			float accelY = (mGravityY + radialY + tangentialY) * timeStepSec;
			
			p.velocityX += accelX;
			p.velocityY += accelY;
			
			// For example, velocity 100 px/s over 0.016 s moves the particle 1.6 px.
			p.posX += p.velocityX * timeStepSec;
			p.posY += p.velocityY * timeStepSec;
		}
	}
	
	
	private void updateWithRadial(float timeStepSec) {
		for (int particleIdx = 0; particleIdx < mParticleCount; ++particleIdx) {
			final GravityParticle p = mGravityParticle[particleIdx];
			
			float radialX, radialY;
			if (p.posX > Float.MIN_VALUE || p.posX < -Float.MIN_VALUE || p.posY > Float.MIN_VALUE || p.posY < -Float.MIN_VALUE) {
				float tmp = 1.0f / FloatMath.sqrt(p.posX * p.posX + p.posY * p.posY);
				radialX = p.posX * tmp;
				radialY = p.posY * tmp;
				// Scaling happens inside the branch, so a particle at the origin gets gravity
				// only.
				radialX *= p.radialAccel;
				radialY *= p.radialAccel;
			} else {
				radialX = 0.0f;
				radialY = 0.0f;
			}
			
			float accelX = (mGravityX + radialX) * timeStepSec;
			float accelY = (mGravityY + radialY) * timeStepSec;
			
			p.velocityX += accelX;
			p.velocityY += accelY;
			
			p.posX += p.velocityX * timeStepSec;
			p.posY += p.velocityY * timeStepSec;
		}
	}
	
	
	private void updateWithTangential(float timeStepSec) {
		for (int particleIdx = 0; particleIdx < mParticleCount; ++particleIdx) {
			final GravityParticle p = mGravityParticle[particleIdx];
			
			float tangentialX, tangentialY;
			if (p.posX > Float.MIN_VALUE || p.posX < -Float.MIN_VALUE || p.posY > Float.MIN_VALUE || p.posY < -Float.MIN_VALUE) {
				float tmp = 1.0f / FloatMath.sqrt(p.posX * p.posX + p.posY * p.posY);
				// The tangent is the radial unit vector turned 90 degrees counter-clockwise.
				tangentialX = -p.posY * tmp;
				tangentialY = p.posX * tmp;
				
				tangentialX *= p.tangentialAccel;
				tangentialY *= p.tangentialAccel;
			} else {
				tangentialX = 0.0f;
				tangentialY = 0.0f;
			}
			
			float accelX = (mGravityX + tangentialX) * timeStepSec;
			float accelY = (mGravityY + tangentialY) * timeStepSec;
			
			p.velocityX += accelX;
			p.velocityY += accelY;
			
			p.posX += p.velocityX * timeStepSec;
			p.posY += p.velocityY * timeStepSec;
		}
	}
	
	
	private void updateWithoutRadialOrTangential(float timeStepSec) {
		for (int particleIdx = 0; particleIdx < mParticleCount; ++particleIdx) {
			final GravityParticle p = mGravityParticle[particleIdx];
			
			// Gravity alone is the same for every particle, so only the loop over particles
			// remains.
			float accelX = (mGravityX) * timeStepSec;
			float accelY = (mGravityY) * timeStepSec;
			
			p.velocityX += accelX;
			p.velocityY += accelY;
			
			p.posX += p.velocityX * timeStepSec;
			p.posY += p.velocityY * timeStepSec;
		}
	}
	
	
	protected static class GravityParticle extends Particle {
		public float velocityX;
		public float velocityY;
		
		public float radialAccel;
		public float tangentialAccel;
		
		public GravityParticle() {}
		
		@Override
		public void release() {
			super.release();
		}
	}
}

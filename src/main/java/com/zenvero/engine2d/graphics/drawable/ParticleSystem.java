/*
 * Emits, ages and draws 2D particles that all share one sprite. The emission rate comes from the
 * maximum particle count divided by the lifespan. Each update() emits new particles into the front
 * of the mParticle pool, then ages the live ones and changes their size and colour. Dead particles
 * are swapped out behind the live count. draw() reuses the one sprite and one transform for every
 * live particle and then restores the GL blend and colour state. Setters for size, colour,
 * lifespan and scale only take effect for particles emitted after the call.
 */
package com.zenvero.engine2d.graphics.drawable;

import com.zenvero.engine2d.graphics.ColorF;
import com.zenvero.engine2d.math.Transform;

import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public abstract class ParticleSystem extends Drawable
{
	protected static class Particle
	{
		/**
		 * Positions are in system units and are scaled by mPixelsPerUnit when drawn, while size
		 * and deltaSize are already in pixels. deltaSize is in pixels per second and timeToLive is
		 * in seconds remaining.
		 */
		public float posX, posY, startPosX, startPosY, size, deltaSize, timeToLive;
		/**
		 * While a colour transition is active, deltaColor holds the per-second change of each
		 * channel, not a finish colour.
		 */
		public ColorF color = new ColorF( 0, 0, 0, 0 ), deltaColor = new ColorF( 0, 0, 0, 0 );
		
		public Particle()
		{
		}
		
		public void release()
		{
			deltaColor = null; 
			color = null;
		}
	}
	
	public final static int POSITION_TYPE_GROUPED = 0;
	public final static int POSITION_TYPE_FREE = 1;
	
	// System variables
	private Sprite mSprite = null;
	/**
	 * When false, emission stops but live particles still age and are drawn.
	 */
	protected boolean mActive = true;
	/**
	 * Slots [0, mParticleCount) hold live particles, and the slots beyond hold dead ones kept for
	 * reuse.
	 */
	protected Particle mParticle[];
	protected Random mRandom = null;
	/**
	 * A negative duration means the system emits until stop() is called; the default -1 is such a
	 * value.
	 */
	protected float mDuration = -1.0f;
	protected float mElapsedTime = 0.0f;
	/**
	 * mEmitCounter collects seconds of unspent emission time between updates.
	 */
	protected float mEmissionRate = 0.0f, mEmitCounter = 0.0f;
	protected int mParticleCount = 0;
	protected float mPixelsPerUnit = 1.0f;
	
	protected int mPositionType = POSITION_TYPE_GROUPED;
	
	// Particle information variables
	protected int mMaxParticles;
	protected float mLifespan, mLifespanVariance, mStartSize, mStartSizeVariance;
	protected float mFinishSize, mFinishSizeVariance, mSourcePosX, mSourcePosXVariance;
	protected float mSourcePosY, mSourcePosYVariance;	
	protected int mBlendSource, mBlendDestination;
	
	// Particle's sprite transformation
	private Transform mSpriteTransform = null;
	
	// Particle's start and finish size
	protected boolean mParticleStartSizeEqualToEndSize;
	
	// Particle's start and finish color
	protected ColorF mStartColor = null, mStartColorVariance = null;
	protected ColorF mFinishColor = null, mFinishColorVariance = null;
	protected boolean mParticleStartColorEqualToEndColor;
	
	// Public Interface
	public ParticleSystem( Sprite particleSpr )
	{
		mSprite = particleSpr;
		mSpriteTransform = new Transform();
		
		mParticleStartSizeEqualToEndSize = true;
		
		mStartColor = new ColorF( 0.0f, 0.0f, 0.0f, 0.0f );
		mStartColorVariance = new ColorF( 0.0f, 0.0f, 0.0f, 0.0f );
		mFinishColor = new ColorF( 0.0f, 0.0f, 0.0f, 0.0f );
		mFinishColorVariance = new ColorF( 0.0f, 0.0f, 0.0f, 0.0f );
		mParticleStartColorEqualToEndColor = true;
		
		mRandom = new Random();
		// Seeding from the nanosecond clock gives each system a different random sequence, even
		// for systems built within the same millisecond.
		mRandom.setSeed( System.nanoTime( ) );
	}

	public void release()
	{
		mRandom = null;
		mStartColor = null;
		mStartColorVariance = null;
		mFinishColor = null;
		mFinishColorVariance = null;
		mSpriteTransform = null;
		// After this the system must not be drawn, and no particle may be emitted, because the
		// sprite and random generator are gone.
		mSprite.release();
		mSprite = null;
	}
	
	public void draw( Transform world, GL10 gl )
	{		
		// Define particle blending mode
		gl.glBlendFunc( mBlendSource, mBlendDestination );
		
		// Draw all active particles
		Particle currParticle;
		int currParticleIdx = 0;
		
		// Free particles stay where the source was when they were emitted, through startPosX/Y.
		// Grouped particles are placed relative to the current source, so moving the source moves
		// all of them.
		if( mPositionType == POSITION_TYPE_FREE )
		{
			for( currParticleIdx = 0; currParticleIdx<mParticleCount; currParticleIdx++ )
			{
				currParticle = mParticle[currParticleIdx];
				
				// Set sprite size based on particle's size
				mSprite.resize( currParticle.size, currParticle.size );
				
				// Setup sprite's color and transformation
				mSprite.setColor( currParticle.color.toColor() );
				mSpriteTransform.rot = world.rot;
				mSpriteTransform.x = world.x + ( ( currParticle.posX + currParticle.startPosX ) * mPixelsPerUnit );
				mSpriteTransform.y = world.y + ( ( currParticle.posY + currParticle.startPosY ) * mPixelsPerUnit );
				
				// Draw particle's sprite
				mSprite.draw( mSpriteTransform, gl );
			}
		}
		else
		{
			for( currParticleIdx = 0; currParticleIdx<mParticleCount; currParticleIdx++ )
			{
				currParticle = mParticle[currParticleIdx];
				
				// Set sprite size based on particle's size
				mSprite.resize( currParticle.size, currParticle.size );
				
				// Setup sprite's color and transformation
				mSprite.setColor( currParticle.color.toColor() );
				mSpriteTransform.rot = world.rot;
				mSpriteTransform.x = world.x + ( ( mSourcePosX + currParticle.posX ) * mPixelsPerUnit );
				mSpriteTransform.y = world.y + ( ( mSourcePosY + currParticle.posY ) * mPixelsPerUnit );
				
				// Draw particle's sprite
				mSprite.draw( mSpriteTransform, gl );
			}
		}
		
		// Restore GL state
		gl.glColor4f( 1.0f, 1.0f, 1.0f, 1.0f );
		// Leaves premultiplied-alpha blending and white colour in place for whatever draws next.
		gl.glBlendFunc( GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA );
	}
	
	public void stop()
	{
		mActive = false;
		// Setting the elapsed time to the duration makes the system count as finished. The live
		// particles are not removed, so they fade out over their remaining life.
		mElapsedTime = mDuration;
		mEmitCounter = 0.0f;
	}
	
	public void play()
	{
		// Unlike reset(), this keeps live particles and any leftover emit counter.
		mElapsedTime = 0.0f;
		mActive = true;
	}
	
	public void reset()
	{
		mElapsedTime = 0.0f;
		mEmitCounter = 0.0f;
		mParticleCount = 0;
		mActive = true;
	}
	
	public boolean isFull()
	{
		return ( mParticleCount >= mMaxParticles ); 
	}
	
	public void update( float deltaTime )
	{
		if( mActive && mEmissionRate > 0.0f )
		{
			// With 100 max particles and a 2 s lifespan, the rate is 50 per second, so one
			// particle is emitted every 0.02 s. A 0.05 s frame then emits 2 particles and leaves
			// 0.01 s in the counter.
			float rate = 1.0f / mEmissionRate;
			// Time counts only while there is room, so a full system does not save up a burst.
			if( !isFull() )
				mEmitCounter += deltaTime;
			// The pool bound is checked on every loop, so one long frame can never emit past
			// mMaxParticles.
			while( mParticleCount < mMaxParticles && mEmitCounter >= rate )
			{
				initParticle( mParticleCount );
				mParticleCount += 1;
				mEmitCounter -= rate;
			}
			
			mElapsedTime += deltaTime;
			if( ( mDuration >= 0.0f ) && ( mElapsedTime > mDuration ) )
			{
				stop( );
			}
		}
		
		// Update particles
		if( (!mParticleStartColorEqualToEndColor) && (!mParticleStartSizeEqualToEndSize) )		// Color & Size
		{
			updateWithSizeAndColor( deltaTime );
		}
		else if( (!mParticleStartColorEqualToEndColor) && mParticleStartSizeEqualToEndSize )	// Color Only
		{
			updateWithColor( deltaTime );
		}
		else if( mParticleStartColorEqualToEndColor && (!mParticleStartSizeEqualToEndSize) )	// Size Only
		{
			updateWithSize( deltaTime );
		}
		else																					// None
		{
			updateWithoutSizeOrColor( deltaTime );
		}
	}

	public void setSystemScale( float pixelsPerUnit )
	{
		mPixelsPerUnit = pixelsPerUnit;
	}
	
	public float getSystemScale()
	{
		return mPixelsPerUnit;
	}
	
	public void setSystemDuration( float duration )
	{
		mDuration = duration;
	}
	
	public void setParticlesLifespan( float lifespan, float lifespanVariance )
	{
		mLifespan = lifespan;
		mLifespanVariance = lifespanVariance;
		
		mEmitCounter = 0;
		// Any positive lifespan passes this check, since Float.MIN_VALUE is the smallest positive
		// float. Zero or negative lifespans turn emission off instead of dividing by zero.
		if( mLifespan >= Float.MIN_VALUE )
		{
			// This rate refills the whole pool in exactly one average lifespan.
			mEmissionRate = mMaxParticles / mLifespan;
		}
		else
		{
			mEmissionRate = 0.0f;
		}
	}
	
	public void setPositionType( int posType )
	{
		mPositionType = posType;
	}

	public void setSourcePosition( float xPos, float xVariance, float yPos, float yVariance )
	{
		mSourcePosX = xPos;
		mSourcePosXVariance = xVariance;
		mSourcePosY = yPos;
		mSourcePosYVariance = yVariance;
	}

	public void setSourcePosition( float xPos, float yPos )
	{
		mSourcePosX = xPos;
		mSourcePosY = yPos;
	}
	
	public void setSourcePositionInPixels( float xPixelPos, float yPixelPos )
	{
		// Divides by the current scale, so set the scale with setSystemScale() before calling
		// this.
		mSourcePosX = xPixelPos / mPixelsPerUnit;
		mSourcePosY = yPixelPos / mPixelsPerUnit;
	}
	
	public void setParticlesSize( float startSize, float startSizeVariance )
	{
		mStartSize = startSize;
		mStartSizeVariance = startSizeVariance;
		mParticleStartSizeEqualToEndSize = true;
	}

	public void setParticlesSize( float startSize, float startSizeVariance, float finishSize, float finishSizeVariance )
	{
		mStartSize = startSize;
		mStartSizeVariance = startSizeVariance;
		mFinishSize = finishSize;
		mFinishSizeVariance = finishSizeVariance;
		// A negative finish size keeps particles at their start size.
		mParticleStartSizeEqualToEndSize = mFinishSize < 0.0f;
	}

	public void setParticlesColor( ColorF startColor, ColorF startColorVariance )
	{
		mStartColor.copy( startColor );
		mStartColorVariance.copy( startColorVariance );
		mParticleStartColorEqualToEndColor = true;
	}

	public void setParticlesColor( ColorF startColor, ColorF startColorVariance, ColorF finishColor, ColorF finishColorVariance )
	{
		mStartColor.copy( startColor );
		mStartColorVariance.copy( startColorVariance );
		mFinishColor.copy( finishColor );
		mFinishColorVariance.copy( finishColorVariance );
		mParticleStartColorEqualToEndColor = false;
	}

	public void setBlendFunction( int source, int destination )
	{
		this.mBlendSource = source;
		this.mBlendDestination = destination;
	}

	// Utility methods
	protected void initParticle( int particleIndex )
	{
		Particle currParticle = mParticle[ particleIndex ];
		
		// Initialize particle's position and lifespan
		currParticle.timeToLive = Math.max( Float.MIN_VALUE, mLifespan + ( ( randomMinus1To1() * mLifespanVariance ) ) );
		// posX/Y are only the random offset within the variance box, and the source position is
		// added at draw time.
		currParticle.posX = mSourcePosXVariance * randomMinus1To1();
		currParticle.posY = mSourcePosYVariance * randomMinus1To1();
		currParticle.startPosX = mSourcePosX;
		currParticle.startPosY = mSourcePosY;
		
		// Initialize particle's size
		float startSize = Math.max( 0.0f, ( mStartSize + ( randomMinus1To1() * mStartSizeVariance ) ) * mPixelsPerUnit );
		currParticle.size = startSize;
		if( mParticleStartSizeEqualToEndSize == false )
		{
			if( mFinishSize < 0.0f )
			{
				currParticle.deltaSize = 0.0f;
			}
			else
			{
				float finishSize = Math.max( 0.0f, ( mFinishSize + (randomMinus1To1() * mFinishSizeVariance ) ) * mPixelsPerUnit );
				// A particle that starts at 10 px and finishes at 30 px with 2 s to live grows by
				// 10 px per second.
				currParticle.deltaSize = ( finishSize - startSize ) / currParticle.timeToLive;
			}
		}
		else
		{
			currParticle.deltaSize = 0.0f;
		}
		
		// Initialize particle's color
		ColorF particleColor = currParticle.color;
		
		// Each channel gets its own random draw and is clamped to [0, 1]. Later updates do not
		// clamp colour again.
		particleColor.r = Math.min( 1.0f, Math.max( 0.0f, mStartColor.r + mStartColorVariance.r * randomMinus1To1() ) );
		particleColor.g = Math.min( 1.0f, Math.max( 0.0f, mStartColor.g + mStartColorVariance.g * randomMinus1To1() ) );
		particleColor.b = Math.min( 1.0f, Math.max( 0.0f, mStartColor.b + mStartColorVariance.b * randomMinus1To1() ) );
		particleColor.a = Math.min( 1.0f, Math.max( 0.0f, mStartColor.a + mStartColorVariance.a * randomMinus1To1() ) );
		
		ColorF particleFinishColor = currParticle.deltaColor;
		
		//Check if particle should transition between colors during its lifespan
		if( mParticleStartColorEqualToEndColor == false )
		{
			particleFinishColor.r = Math.min( 1.0f, Math.max( 0.0f, mFinishColor.r + mFinishColorVariance.r * randomMinus1To1() ) );
			particleFinishColor.g = Math.min( 1.0f, Math.max( 0.0f, mFinishColor.g + mFinishColorVariance.g * randomMinus1To1() ) );
			particleFinishColor.b = Math.min( 1.0f, Math.max( 0.0f, mFinishColor.b + mFinishColorVariance.b * randomMinus1To1() ) );
			particleFinishColor.a = Math.min( 1.0f, Math.max( 0.0f, mFinishColor.a + mFinishColorVariance.a * randomMinus1To1() ) );
			
			// The slot is reused to hold the per-second change. For example, alpha going from 1 to
			// 0 over 0.5 s gives -2 per second.
			particleFinishColor.r = ( particleFinishColor.r - particleColor.r ) / currParticle.timeToLive;
			particleFinishColor.g = ( particleFinishColor.g - particleColor.g ) / currParticle.timeToLive;
			particleFinishColor.b = ( particleFinishColor.b - particleColor.b ) / currParticle.timeToLive;
			particleFinishColor.a = ( particleFinishColor.a - particleColor.a ) / currParticle.timeToLive;
		}
		else
		{
			particleFinishColor.r = 0.0f;
			particleFinishColor.g = 0.0f;
			particleFinishColor.b = 0.0f;
			particleFinishColor.a = 0.0f;
		}
	}

	protected float randomMinus1To1( )
	{
		// Returns a value in [-1, 1), because nextFloat() returns a value in [0, 1).
		return ( mRandom.nextFloat() * 2.0f ) - 1.0f;
	}
	
	// Particle update methods
	private void updateWithSizeAndColor( float deltaTime )
	{
		int particleIdx = 0;
		while( particleIdx < mParticleCount )
		{
			Particle currParticle = mParticle[particleIdx];
			
			currParticle.timeToLive -= deltaTime;
			
			// Particle dead ?
			if( currParticle.timeToLive <= 0 )
			{
				// A dead particle is swapped with the last live one, which does not keep the
				// particles in order. The index is not advanced, so the particle swapped in is
				// aged during this same pass.
				mParticleCount--;
				if( particleIdx != mParticleCount )
				{
					Particle tmpParticle = mParticle[particleIdx];
					mParticle[particleIdx] = mParticle[mParticleCount];
					mParticle[mParticleCount] = tmpParticle;
				}
			}
			else
			{
				// Update size
				currParticle.size += ( currParticle.deltaSize * deltaTime );
				currParticle.size = Math.max( 0.0f, currParticle.size );
			
				// Update color
				currParticle.color.r += currParticle.deltaColor.r * deltaTime;
				currParticle.color.g += currParticle.deltaColor.g * deltaTime;
				currParticle.color.b += currParticle.deltaColor.b * deltaTime;
				currParticle.color.a += currParticle.deltaColor.a * deltaTime;

				particleIdx += 1;
			}
		}
	}
	
	private void updateWithSize( float deltaTime )
	{
		int particleIdx = 0;
		while( particleIdx < mParticleCount )
		{
			Particle currParticle = mParticle[particleIdx];
			
			currParticle.timeToLive -= deltaTime;
			
			// Particle dead ?
			if( currParticle.timeToLive <= 0 )
			{
				mParticleCount--;
				if( particleIdx != mParticleCount )
				{
					Particle tmpParticle = mParticle[particleIdx];
					mParticle[particleIdx] = mParticle[mParticleCount];
					mParticle[mParticleCount] = tmpParticle;
				}
			}
			else
			{
				// Update size
				currParticle.size += ( currParticle.deltaSize * deltaTime );
				currParticle.size = Math.max( 0.0f, currParticle.size );
			
				particleIdx += 1;
			}
		}
	}
	
	private void updateWithColor( float deltaTime )
	{
		int particleIdx = 0;
		while( particleIdx < mParticleCount )
		{
			Particle currParticle = mParticle[particleIdx];
			
			currParticle.timeToLive -= deltaTime;
			
			// Particle dead ?
			if( currParticle.timeToLive <= 0 )
			{
				mParticleCount--;
				if( particleIdx != mParticleCount )
				{
					Particle tmpParticle = mParticle[particleIdx];
					mParticle[particleIdx] = mParticle[mParticleCount];
					mParticle[mParticleCount] = tmpParticle;
				}
			}
			else
			{
				// Update color
				currParticle.color.r += currParticle.deltaColor.r * deltaTime;
				currParticle.color.g += currParticle.deltaColor.g * deltaTime;
				currParticle.color.b += currParticle.deltaColor.b * deltaTime;
				currParticle.color.a += currParticle.deltaColor.a * deltaTime;

				particleIdx += 1;
			}
		}
	}
	
	private void updateWithoutSizeOrColor( float deltaTime )
	{
		int particleIdx = 0;
		while( particleIdx < mParticleCount )
		{
			Particle currParticle = mParticle[particleIdx];
			currParticle.timeToLive -= deltaTime;
			
			// Particle dead ?
			if( currParticle.timeToLive <= 0 )
			{
				mParticleCount--;
				if( particleIdx != mParticleCount )
				{
					Particle tmpParticle = mParticle[particleIdx];
					mParticle[particleIdx] = mParticle[mParticleCount];
					mParticle[mParticleCount] = tmpParticle;
				}
			}
			else
			{
				particleIdx += 1;
			}
		}
	}
}

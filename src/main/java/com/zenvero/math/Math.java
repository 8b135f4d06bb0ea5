package com.zenvero.math;

import android.util.FloatMath;

/**
 * Assorted number and algebra things not found in android.util.FloatMath.
 */
public final class Math {
	/** Pi. */
	public final static float PI = 3.1415926537979323846f;
	
	/** Pi * 2. */
	public final static float TWO_PI = 6.2831853075958646153f;
	
	/** Pi/2. */
	public final static float HALF_PI = 1.5707963268989661539f;
	
	/** A constant to convert degrees to radians. */
	public final static float DEG2RAD = 0.01745329252f;	// pi(f)/180
	
	/** A constant to convert radians to degrees. */
	public final static float RAD2DEG = 57.29577951472568f;	// 180(f)/pi(f)

	/**
	 * Calculates the absolute value of the parameter.
	 * @param value
	 * @return The absolute value of <code>value</code>, which is always
	 *         positive.
	 */
	public static float Abs(float value) {
		// Float -0.0 compares >= 0, so it is returned unchanged as -0.0. NaN fails the test and
		// comes back as NaN.
		return (value >= 0.0f) ? value : -value;
	}

	/**
	 * Calculates the distance between two numbers, which is always positive.
	 * @param param1
	 * @param param2
	 * @return the difference between the two parameters, regardless of the
	 *         ordering.
	 */
	public static float Distance(float param1, float param2) {
		// The same NaN behaviour as Abs applies here.
		float deltaP = param1 - param2;
		return (deltaP >= 0.0f) ? deltaP : -deltaP;
	}

	/**
	 * Gives the distance between two points v1 and v2.
	 * @param v1x
	 * @param v1y
	 * @param v2x
	 * @param v2y
	 * @return the distance between v1 and v2.
	 */
	public static float Distance(float v1x, float v1y, float v2x, float v2y) {
		float vecX = v1x - v2x;
		float vecY = v1y - v2y;
		// For comparisons only, DistancePow2 avoids the sqrt.
		return FloatMath.sqrt(vecX * vecX + vecY * vecY);
	}

	/**
	 * Gives the <b>squared</b> distance between v1 and v2.
	 * @param v1x
	 * @param v1y
	 * @param v2x
	 * @param v2y
	 * @return the squared distance between v1 and v2.
	 */
	public static float DistancePow2(float v1x, float v1y, float v2x, float v2y) {
		float vecX = v1x - v2x;
		float vecY = v1y - v2y;
		return vecX * vecX + vecY * vecY;
	}

	/**
	 * (linearly) Interpolates a value Vt between lowerBound and upperBound,
	 * where <code>Vt = lowerBound * (1-t) + upperBound * t</code>.
	 * @param lowerBound The lower bound of the interval.
	 * @param upperBound The upper bound of the interval.
	 * @param valueT The 'position' within the interval, expected to be within
	 *        0.0f and 1.0f, inclusive.
	 * @return the value interpolated between lowerBound and upperBound,
	 *         dependent on valueT.
	 */
	public static float Lerp(float lowerBound, float upperBound, float valueT) {
		// Clamps t: t >= 1 returns exactly upperBound, and t <= 0 returns lowerBound. For example,
		// Lerp(10, 20, 0.25) = 12.5. A NaN t returns lowerBound.
		float resultValue = lowerBound;
		// clamp t to the range 0 - 1
		if(valueT >= 1.0f) {
			resultValue = upperBound;
		} else if(valueT > 0.0f) {
			resultValue += (upperBound - lowerBound) * valueT;
		}
		return resultValue;
	}

	/**
	 * (linearly) Interpolates a value Vt between lowerBound and upperBound,
	 * where <code>Vt = lowerBound * (1-t) + upperBound * t</code>.
	 * @param lowerBound The lower bound of the interval.
	 * @param upperBound The upper bound of the interval.
	 * @param valueT The 'position' within the interval. If valueT is not within
	 *        <code>0.0f</code> and <code>1.0f</code>, inclusive, you get a
	 *        'bad value' out, and this method will not clamp to that range for
	 *        any reason.
	 * @return the value interpolated between lowerBound and upperBound,
	 *         dependent on valueT.
	 */
	public static float LerpNoClamp(float lowerBound, float upperBound, float valueT) {
		// No clamping here, so t = 2 on 10..20 gives 30.
		return lowerBound + (upperBound - lowerBound) * valueT;
	}

	/**
	 * Gives value T in a linear interpolation where <code>Vt =
	 * lowerBound * (1-t) + upperBound * t</code>.
	 * @param lowerBound The lower bound of the allowed interval, typically set
	 *        to <code>0.0f</code>, but this is not required.
	 * @param upperBound The upper bound of the allowed interval, typically set
	 *        to <code>1.0f</code>, but this is not required.
	 * @param value The value in question.
	 * @return T; value interpolated between lowerBound and upperBound.
	 */
	public static float InverseLerp(float lowerBound, float upperBound, float value) {
		// Equal bounds divide by zero, which gives Infinity or NaN. A value outside the bounds
		// gives t below 0 or above 1.
		return (value - lowerBound) / (upperBound - lowerBound);
	}

	/**
	 * Ensures a value is within a particular range.
	 * @param lowerBound The lower bound of the allowed range.
	 * @param upperBound The upper bound of the allowed range.
	 * @param value The value that you want clamped.
	 * @return The clamped value.
	 */
	public static float Clamp(float lowerBound, float upperBound, float value) {
		// Assumes lowerBound <= upperBound. If the bounds are reversed, any value at or below
		// lowerBound returns lowerBound and every other value returns upperBound. A NaN value
		// passes through both tests unchanged.
		if(value <= lowerBound) {
			return lowerBound;
		}
		return (value >= upperBound) ? upperBound : value ;
	}

	/**
	 * Ensures an 'int' value is within a particular range.
	 * @param lowerBound The lower bound of the allowed range.
	 * @param upperBound The upper bound of the allowed range.
	 * @param value The value that you want clamped.
	 * @return The clamped value.
	 */
	public static int Clamp(int lowerBound, int upperBound, int value) {
		// Assumes lowerBound <= upperBound. If they are reversed, the result is lowerBound or
		// upperBound depending on the value.
		if(value <= lowerBound) {
			return lowerBound;
		}
		return (value >= upperBound) ? upperBound : value ;
	}

	/**
	 * Evaluates a full-period sine wave.
	 * @param amplitude The wave amplitude, or distance from the max to min.
	 * @param frequencyHz The rate of oscillation in cycles per second.
	 * @param phaseShiftRad The phase shift of the wave in radians.
	 * @param timeSeconds The time parameter used to evaluate the sinewave
	 *        function.
	 * @return The y value of the sinewave at the <i>x</i> value in time of the
	 *         parameter. The highest and lowest extents are limited to +/- the
	 *         value of amplitude.
	 */
	public static float SineWave(float amplitude, float frequencyHz, float phaseShiftRad, float timeSeconds) {
		// The output range is +/- amplitude, so the peak-to-peak span is twice amplitude. For
		// example, 1 Hz at t = 0.25 with no phase gives amplitude.
		return FloatMath.sin(TWO_PI * frequencyHz * timeSeconds + phaseShiftRad) * amplitude;
	}

	/**
	 * Evaluates a full-period, unit-amplitude sine wave.
	 * @param frequencyHz The rate of oscillation in cycles per second.
	 * @param timeSeconds The time parameter used to evaluate the sinewave
	 *        function.
	 * @return The y value of the sinewave at the <i>x</i> value in time of the
	 *         parameter. The highest and lowest values are +/-1.
	 */
	public static float SineWaveFast(float frequencyHz, float timeSeconds) {
		// Amplitude 1 and no phase shift.
		return FloatMath.sin(TWO_PI * frequencyHz * timeSeconds);
	}

	/**
	 * Evaluates a triangular window function.
	 * @param shiftX The X offset of the function's hump.
	 * @param width The half-width of the hump (full-height at
	 *        <code>shiftX</code>, and <code>0</code> at
	 *        <code>shiftX +/- width</code>, or any point outside).
	 * @param x The parameter of the function.
	 * @return 0 - 1
	 */
	public static float TriangularWindow(float shiftX, float width, float x) {
		// Tests the ends exclusively, so exactly +/- width gives 0 and shiftX gives 1. For
		// example, width 2 at tVal 0.5 gives 0.75. A width of 0 or less always returns 0.
		float tVal = x - shiftX;
		if(tVal >= width || tVal <= -width) {
			return 0.0f;
		} else {
			return (tVal >= 0.0f) ? (1.0f - tVal/width) : (1 + tVal/width);
		}
	}

	/**
	 * An equation to ease the animation of any value between 0 and 1,
	 * typically time (T).
	 * @param duration The duration of the easing.
	 * @param valueT Typically a quantity of time that cumulatively increases to
	 *        the parameter <code>duration</code>.
	 * @return 0 if the value is less than or equal to 0, and 1 if the value is
	 *         greater than or equal to the duration. In between these
	 *         parameter values, T is eased linearly.
	 */
	public static float EaseInLinear(float duration, float valueT) {
		float retVal = 0.0f;

		// The duration test comes first, so a duration of 0 or less returns 1 for any valueT >=
		// duration. This also avoids dividing by zero there.
		if(valueT >= duration) {
			retVal = 1.0f;
		} else if(valueT > 0.0f) {
			// 0 and negative values keep the result at 0
			retVal = valueT/duration;
		}

		return retVal;
	}

	/**
	 * An equation to ease the animation of any value between 0 and 1,
	 * typically time (T).
	 * @param duration The duration of the easing.
	 * @param valueT Typically a quantity of time that cumulatively increases to
	 *        the parameter <code>duration</code>.
	 * @return 0 if the value is less than or equal to 0, and 1 if the value is
	 *         greater than or equal to the duration. In between these
	 *         parameter values, T is eased quadratically.
	 */
	public static float EaseInQuadratic(float duration, float valueT) {
		float factor = 0.0f;

		// For example, half the duration gives 0.25.
		if(valueT >= duration) {
			factor = 1.0f;
		} else if(valueT > 0.0f) {
			// 0 and negative values keep the result at 0
			float quotient = valueT/duration;
			factor = quotient * quotient;
		}

		return factor;
	}
	

	/**
	 * An equation to ease the animation of any value between 0 and 1,
	 * typically time (T). This equation only makes sense when used as an easing function.
	 * @param duration The duration of the easing.
	 * @param valueT Typically a quantity of time that cumulatively increases to
	 *        the parameter <code>duration</code>.
	 * @return 0 if the value is less than or equal to 0, and 1 if the value is
	 *         greater than or equal to the duration. In between these
	 *         parameter values, T is eased by the mean of its linear and
	 *         quadratic forms.
	 */
	public static float EaseInLinearQuadratic(float duration, float valueT) {
		float factor = 0.0f;

		if(valueT >= duration) {
			factor = 1.0f;
		} else if(valueT > 0.0f) {
			// 0 and negative values keep the result at 0
			float quotient = valueT/duration;
			// The average of t^2 and t. For example, half the duration gives 0.5 * (0.25 + 0.5) =
			// 0.375. The endpoints stay at 0 and 1.
			factor = 0.5f * (quotient * quotient + quotient);
		}

		return factor;
	}
}

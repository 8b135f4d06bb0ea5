package com.zenvero.engine2d.graphics;

/**
 * Color stored as floats
 */
public final class ColorF {
	
	/**
	 * Components are meant to be in 0.0 to 1.0 when converted by toColor; nothing here clamps
	 * them.
	 */
	public float r;
	public float g;
	public float b;
	public float a;
	
	
	/**
	 * Creates and initializes an RGB color with alpha set to 1.0f
	 * 
	 * @param red red component
	 * @param green green component
	 * @param blue blue component
	 */
	public ColorF(float red, float green, float blue) {
		r = red;
		g = green;
		b = blue;
		a = 1.0f;
	}
	
	
	/**
	 * Creates and initializes an RGBA color
	 * 
	 * @param alpha alpha component
	 * @param red red component
	 * @param green green component
	 * @param blue blue component
	 */
	public ColorF(float alpha, float red, float green, float blue) {
		// Argument order is alpha first, matching Color.Argb, while the fields are stored r, g, b,
		// a.
		r = red;
		g = green;
		b = blue;
		a = alpha;
	}
	
	
	/**
	 * Copies the rgba components of ColorF c into this ColorF 
	 * 
	 * @param c another ColorF
	 * 
	 * @return this
	 */
	public ColorF copy(ColorF c) {
		// Passing this object as c is harmless; each field is copied onto itself.
		r = c.r;
		g = c.g;
		b = c.b;
		a = c.a;
		
		return this;
	}
	
	
	/**
	 * Returns an integer form of the r, g, b, a floats
	 */
	public int toColor() {
		// Out-of-range floats are not clamped, so a component above 1.0 corrupts the neighbouring
		// byte of the packed int.
		return Color.Argb(a, r, g, b);
	}
	
	
	/**
	 * Interpolates between two RGB colors (alpha set to 1.0f)
	 * @param startColor Start color
	 * @param endColor End color
	 * @param t Interpolation value
	 * @param dest Destination interpolated color
	 * @return dest
	 */
	public static ColorF LerpRGB(ColorF startColor, ColorF endColor, float t, ColorF dest) {
		// dest may be the same object as startColor or endColor; each component reads only its own
		// channel before writing it, so aliasing still gives the right result.
		if (t <= 0.0f) {
			dest.r = startColor.r;
			dest.g = startColor.g;
			dest.b = startColor.b;
		} else if (t >= 1.0f) {
			dest.r = endColor.r;
			dest.g = endColor.g;
			dest.b = endColor.b;
		} else {
			dest.r = startColor.r + (endColor.r - startColor.r) * t;
			dest.g = startColor.g + (endColor.g - startColor.g) * t;
			dest.b = startColor.b + (endColor.b - startColor.b) * t;
		}
		
		// Alpha is forced to 1.0 on every path, including t at or outside 0..1 where the inputs'
		// alpha is ignored.
		dest.a = 1.0f;
		
		return dest;
	}
	
	
	/**
	 * Linear interpolation between two RGBA colors
	 * 
	 * @param startColor starting color
	 * @param endColor ending color
	 * @param t interpolation value (0.0 to 1.0)
	 * @param dest destination color
	 * 
	 * @return A ColorF with the interpolated result
	 */
	public static ColorF Lerp(ColorF startColor, ColorF endColor, float t, ColorF dest) {
		// t at or below 0 and at or above 1 copy the endpoint exactly, so callers can pass
		// unclamped time ratios.
		if (t <= 0.0f) {
			dest.r = startColor.r;
			dest.g = startColor.g;
			dest.b = startColor.b;
			dest.a = startColor.a;
		} else if (t >= 1.0f) {
			dest.r = endColor.r;
			dest.g = endColor.g;
			dest.b = endColor.b;
			dest.a = endColor.a;
		} else {
			dest.r = startColor.r + (endColor.r - startColor.r) * t;
			dest.g = startColor.g + (endColor.g - startColor.g) * t;
			dest.b = startColor.b + (endColor.b - startColor.b) * t;
			dest.a = startColor.a + (endColor.a - startColor.a) * t;
		}
		
		return dest;
	}

}

/*
 * Packs and unpacks 32-bit colors with alpha in bits 24-31, blue in 16-23, green in 8-15 and red
 * in 0-7, and blends two such colors linearly. Integer creators take 0-255 components, and float
 * creators take 0.0-1.0 and scale by 255. The Lerp variants unpack both colors, blend each channel
 * and repack the result through Rgb or Argb.
 */
package com.zenvero.engine2d.graphics;

/**
 * RGBA Color (static helper functions)
 */
public final class Color {
	
	// Color component extraction
	public static int GetAlpha(int color) { return (color >>> 24); }
	/**
	 * Masking before the shift keeps the result within 0-255 for every input.
	 */
	public static int GetBlue(int color) { return ((0x00FF0000 & color) >> 16); }
	public static int GetGreen(int color) { return ((0x0000FF00 & color) >> 8); }
	public static int GetRed(int color) { return (0x000000FF & color); }
	/**
	 * The unsigned shift keeps alpha positive, so 0xFF000000 gives 255 / 255.0f = 1.0 rather than
	 * a negative value.
	 */
	public static float GetNormalizedAlpha(int color) { return ((color >>> 24) / 255.0f); }
	public static float GetNormalizedBlue(int color) { return (((0x00FF0000 & color) >> 16) / 255.0f); }
	public static float GetNormalizedGreen(int color) { return (((0x0000FF00 & color) >> 8) / 255.0f); }
	public static float GetNormalizedRed(int color) { return ((0x000000FF & color) / 255.0f); }
	
	// Color creation
	public static int Rgb(int r, int g, int b) { return (0xFF000000 | (b << 16) | (g << 8) | r); }
	/**
	 * Components are shifted but not masked, so each must already lie in 0-255 for the channels to
	 * stay apart.
	 */
	public static int Argb(int a, int r, int g, int b) { return ((a << 24) | (b << 16) | (g << 8) | r); }
	/**
	 * Each float is scaled by 255 and truncated, so 1.0 maps to 255 and 0.5 to 127; alpha is
	 * forced to 255.
	 */
	public static int Rgb(float r, float g, float b) { return (0xFF000000 | ((int)(b * 255.0f) << 16) | ((int)(g * 255.0f) << 8) | (int)(r * 255.0f)); }
	public static int Argb(float a, float r, float g, float b) { return ((int)(a * 255.0f) << 24) | ((int)(b * 255.0f) << 16) | ((int)(g * 255.0f) << 8) | (int)(r * 255.0f); }
	
	// Color interpolation (RGB only)
	public static int LerpRGB(int startColor, int endColor, float t) {
		// For t outside 0..1 an endpoint is returned unchanged with its own alpha, while blended
		// results go through Rgb and are always fully opaque.
		if (t <= 0.0f) {
			return startColor;
		} else if (t >= 1.0f) {
			return endColor;
		} else {
			int b1 = (startColor & 0x00FF0000) >> 16;
			int g1 = (startColor & 0x0000FF00) >> 8;
			int r1 = (startColor & 0x000000FF);
			int b2 = (endColor & 0x00FF0000) >> 16;
			int g2 = (endColor & 0x0000FF00) >> 8;
			int r2 = (endColor & 0x000000FF);
			
			// Each channel truncates toward zero: red from 0 to 255 at t = 0.5 gives (int)127.5 =
			// 127.
			return Rgb( (int)(r1 + (r2 - r1) * t), (int)(g1 + (g2 - g1) * t), (int)(b1 + (b2 - b1) * t));
		}
	}
	
	// Color interpolation (RGB only) - no bound check on parameter t
	public static int LerpRGBNoClamp(int startColor, int endColor, float t) {
		int b1 = (startColor & 0x00FF0000) >> 16;
		int g1 = (startColor & 0x0000FF00) >> 8;
		int r1 = (startColor & 0x000000FF);
		int b2 = (endColor & 0x00FF0000) >> 16;
		int g2 = (endColor & 0x0000FF00) >> 8;
		int r2 = (endColor & 0x000000FF);
		
		return Rgb( (int)(r1 + (r2 - r1) * t), (int)(g1 + (g2 - g1) * t), (int)(b1 + (b2 - b1) * t) );
	}
	
	// Color interpolation (RGBA)
	public static int Lerp(int startColor, int endColor, float t) {
		if (t <= 0.0f) {
			return startColor;
		} else if (t >= 1.0f) {
			return endColor;
		} else {
			int a1 = startColor >>> 24;
			int b1 = (startColor & 0x00FF0000) >> 16;
			int g1 = (startColor & 0x0000FF00) >> 8;
			int r1 = (startColor & 0x000000FF);
			int a2 = endColor >>> 24;
			int b2 = (endColor & 0x00FF0000) >> 16;
			int g2 = (endColor & 0x0000FF00) >> 8;
			int r2 = (endColor & 0x000000FF);
			
			// Alpha is blended as well, so alpha 255 to 0 at t = 0.25 gives (int)191.25 = 191.
			return Argb( (int)(a1 + (a2 - a1) * t), (int)(r1 + (r2 - r1) * t), (int)(g1 + (g2 - g1) * t), (int)(b1 + (b2 - b1) * t) );
		}
	}
	
	// Color interpolation (RGBA) - no bound check on parameter t
	public static int LerpNoClamp(int startColor, int endColor, float t) {
		int a1 = startColor >>> 24;
		int b1 = (startColor & 0x00FF0000) >> 16;
		int g1 = (startColor & 0x0000FF00) >> 8;
		int r1 = (startColor & 0x000000FF);
		int a2 = endColor >>> 24;
		int b2 = (endColor & 0x00FF0000) >> 16;
		int g2 = (endColor & 0x0000FF00) >> 8;
		int r2 = (endColor & 0x000000FF);
		
		return Argb( (int)(a1 + (a2 - a1) * t), (int)(r1 + (r2 - r1) * t), (int)(g1 + (g2 - g1) * t), (int)(b1 + (b2 - b1) * t) );
	}
}

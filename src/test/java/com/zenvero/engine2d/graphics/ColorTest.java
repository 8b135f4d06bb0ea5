/*
 * Checks Color's packing and blending. Argb puts alpha in the top byte, then blue, green and red,
 * so 0x80, 0x11, 0x22, 0x33 pack as 0x80332211.
 */
package com.zenvero.engine2d.graphics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ColorTest {

	@Test
	public void packsAlphaBlueGreenRedFromTheTop() {
		int c = Color.Argb(0x80, 0x11, 0x22, 0x33);
		assertEquals(0x80332211, c);
		assertEquals(0x80, Color.GetAlpha(c));
		assertEquals(0x11, Color.GetRed(c));
		assertEquals(0x22, Color.GetGreen(c));
		assertEquals(0x33, Color.GetBlue(c));
		assertEquals(0xFF332211, Color.Rgb(0x11, 0x22, 0x33));
	}

	@Test
	public void lerpKeepsTheEndsAndBlendsBetween() {
		int start = Color.Argb(0, 0, 100, 255);
		int end = Color.Argb(255, 200, 0, 55);
		// A t below 0 or above 1 clamps to the ends. At 0.5, alpha going from 0 to 255 gives
		// 127.5, which comes out as 127.
		assertEquals(start, Color.Lerp(start, end, -1.0f));
		assertEquals(start, Color.Lerp(start, end, 0.0f));
		assertEquals(end, Color.Lerp(start, end, 1.0f));
		assertEquals(end, Color.Lerp(start, end, 2.0f));
		assertEquals(Color.Argb(127, 100, 50, 155), Color.Lerp(start, end, 0.5f));
	}
}

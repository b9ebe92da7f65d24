/*
 * Checks TrantorGraphics and TrantorImage against real pixels of Robolectric's native-mode
 * Bitmaps. Each test draws through the wrapper and then reads the backing bitmap with getPixel.
 * The tests cover four things: whether a clip is replaced or narrowed, where an anchored image
 * lands, whether alpha survives in RGB data, and whether drawing still reaches an image after it
 * is scaled.
 */
package com.mellato.core.Wrappers;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrantorGraphicsTest {
	/**
	 * JUnit builds a new instance for each test, so each test starts on a blank, fully transparent
	 * 20x20 screen.
	 */
	private final Bitmap screen = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
	private final TrantorGraphics g = new TrantorGraphics(new Canvas(screen));

	@Test
	public void setClipReplacesTheClipAndClipRectNarrowsIt() {
		// The colour is given without an alpha byte, yet the assertions expect 0xFF alpha, so
		// setColor must make it opaque.
		g.setColor(0x00FF00);
		g.setClip(0, 0, 5, 5);
		g.setClip(10, 10, 10, 10);
		g.fillRect(0, 0, 20, 20);
		assertEquals(0, screen.getPixel(2, 2));
		assertEquals(0xFF00FF00, screen.getPixel(10, 10));
		g.setClip(0, 0, 20, 20);
		// After the clip is reset to the whole screen, clipRect must intersect rather than
		// replace. Red must then reach only (0..2, 0..2) and leave the earlier green at (10,10).
		g.clipRect(0, 0, 3, 3);
		g.setColor(0xFF0000);
		g.fillRect(0, 0, 20, 20);
		assertEquals(0xFFFF0000, screen.getPixel(2, 2));
		assertEquals(0xFF00FF00, screen.getPixel(10, 10));
	}

	@Test
	public void imagesAreDrawnFromTheirTopLeftAndRgbDataKeepsItsAlpha() {
		Bitmap image = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
		image.eraseColor(0xFF123456);
		// With TOP|LEFT the 3x3 image covers x 7..9 and y 8..10, so (9,10) is inside and (10,10)
		// is just outside.
		g.drawImage(new TrantorImage(image), 7, 8, TrantorGraphics.TOP | TrantorGraphics.LEFT);
		assertEquals(0xFF123456, screen.getPixel(7, 8));
		assertEquals(0xFF123456, screen.getPixel(9, 10));
		assertEquals(0, screen.getPixel(10, 10));
		// The second entry is fully transparent, and with the final flag true it must leave (1,0)
		// at 0.
		g.drawRGB(new int[] {0xFF00FF00, 0x00000000}, 0, 2, 0, 0, 2, 1, true);
		assertEquals(0xFF00FF00, screen.getPixel(0, 0));
		assertEquals(0, screen.getPixel(1, 0));
	}

	@Test
	public void rgbImagesWithAlphaKeepTheirColourAndScaledImagesAreDrawnOn() {
		assertEquals(0xFF123456, TrantorImage.createRGBImage(new int[] {0xFF123456}, 1, 1, true).getImage().getPixel(0, 0));
		TrantorImage image = TrantorImage.createImage(2, 2);
		image.getGraphics().fillRect(0, 0, 2, 2);
		// Bitmap.getPixel throws outside its bounds, so reading (3,3) later proves that the image
		// grew to 4x4 and that its graphics draw on the scaled bitmap.
		image.scaleImage(2f, 2f);
		image.getGraphics().setColor(0x00FF00);
		image.getGraphics().fillRect(0, 0, 4, 4);
		assertEquals(0xFF00FF00, image.getImage().getPixel(3, 3));
	}
}

/*
 * Checks two Sprite behaviours under Robolectric's native graphics, so real Bitmap pixels can be
 * read back. The first test draws an alpha sprite through one clip region area onto a 10x3 screen.
 * The second turns a one-image sprite around.
 */
package com.mellato.core;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.mellato.core.Wrappers.TrantorGraphics;
import com.mellato.core.Wrappers.TrantorImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpriteTest {
	@Test
	public void anAlphaSpriteCutByItsRegionKeepsItsPlace() {
		Bitmap screen = Bitmap.createBitmap(10, 3, Bitmap.Config.ARGB_8888);
		// The region areas must exist before an area can be set up and before drawing through it.
		Sprite.createClipRegionAreas(1);
		Sprite.initClipRegionArea(0, 4, 1, 6, 2);
		// The low bytes 01..04 and 11..14 make each expected pixel show which entry of the array
		// landed there.
		int[] rows = {0xFF000001, 0xFF000002, 0xFF000003, 0xFF000004, 0xFF000011, 0xFF000012, 0xFF000013, 0xFF000014};
		Sprite.drawAlphaSprite(new TrantorGraphics(new Canvas(screen)), rows, 0, 4, 2, 0, 4, 2, 0);
		// Pixels (4,1) and (5,1) must hold the seventh and eighth entries unchanged, and (6,1)
		// must stay transparent, so the cut removes pixels without shifting the rest.
		assertEquals(0xFF000013, screen.getPixel(4, 1));
		assertEquals(0xFF000014, screen.getPixel(5, 1));
		assertEquals(0, screen.getPixel(6, 1));
	}

	@Test
	public void aSpriteOfOneImageTurnsAround() {
		Sprite sprite = new Sprite(TrantorImage.createImage(2, 2));
		sprite.switchDirection();
		sprite.setDirection(Sprite.SPRITE_DIRECTION_TO_LEFT);
		// With only one image, neither switching nor setting the direction may move the phase away
		// from 0.
		assertEquals(0, sprite.getCurrentPhase());
	}
}

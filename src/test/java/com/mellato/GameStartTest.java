package com.mellato;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mellato.core.GameMainCanvas;
import com.mellato.jeweltowersdeluxeia.JewelTowersDeluxeIA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class GameStartTest {
	@Test
	public void launcherActivityStartsTheGameThreadWhichDrawsFrames() throws Exception {
		ActivityController<JewelTowersDeluxeIA> controller = Robolectric.buildActivity(JewelTowersDeluxeIA.class).setup();
		ShadowGameSurface.BitmapHolder holder = ShadowGameSurface.holderOf(GameMainCanvas.getInstance());
		holder.create(480, 800);
		GameMain game = GameMain.getInstance();
		long end = System.currentTimeMillis() + 10000;
		while ((game.loopMode == -1 || holder.frames < 3) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertNotEquals(-1, game.loopMode);
		assertTrue(holder.frames >= 3);
		controller.pause().stop().destroy();
	}
}

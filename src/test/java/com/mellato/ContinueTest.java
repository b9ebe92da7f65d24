package com.mellato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mellato.core.OnlineScore;
import com.mellato.jeweltowersdeluxeia.JewelTowersDeluxeIA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The floor that a pause saves waits only for Continue after a relaunch; play that goes on starts floors afresh. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContinueTest {
	@Test
	public void aPauseMidFloorSavesTheFloorForContinueWhileTheNextStartIsFresh() {
		ActivityController<JewelTowersDeluxeIA> controller = Robolectric.buildActivity(JewelTowersDeluxeIA.class);
		try {
			GameMain game = AssetPacksTest.loadGlobalPacks(480, 800);
			AssetPacksTest.startLevel(game, 2, 0);
			game.doAction(25, 0, 0); // OK in the floor intro: Death Race floor 1 begins
			game.levelInterMode = 0; // the floor is in play
			int bombs = game.sdBombCount;
			game.sdBombCount = 0; // all bombs went off
			game.funcRef.saveConfig(OnlineScore.getInstance().userLogin, false); // as onPause does
			game.doAction(25, 0, 0); // the life is lost and the floor begins again
			assertEquals("bombs of the floor begun afresh", bombs, game.sdBombCount);

			game.sdBombCount = 1;
			game.funcRef.loadConfig(null); // a relaunch reads the paused floor back
			assertTrue(game.loadGameState);
			game.doAction(25, 0, 0); // Continue
			assertEquals("bombs of the continued floor", 0, game.sdBombCount);
			assertFalse(game.loadGameState);
		} finally {
			controller.destroy();
		}
	}

	@Test
	public void aProfileLoadsItsSettingsWhileThereIsNoSound() {
		ActivityController<JewelTowersDeluxeIA> controller = Robolectric.buildActivity(JewelTowersDeluxeIA.class);
		try {
			GameMain game = AssetPacksTest.loadGlobalPacks(480, 800);
			game.optionsData[15][0] = 1;
			game.funcRef.saveConfig(OnlineScore.getInstance().userLogin, false);
			game.soundRef = null;
			game.difficultyLevel = 0;
			game.funcRef.loadConfig(null);
			assertEquals("difficulty of the saved option", 1, game.difficultyLevel);
		} finally {
			controller.destroy();
		}
	}
}

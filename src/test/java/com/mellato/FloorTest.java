/*
 * Loads the 480×800 tier's global packs and starts a level through the helpers in AssetPacksTest,
 * then drives a floor directly, without a running game thread. The clock test calls the game's
 * per-frame step inGame twice, with a real second between the calls. The bomb test reaches the
 * private proceedBonus by reflection and checks the field cell it changes.
 */
package com.mellato;

import static org.junit.Assert.assertEquals;

import com.mellato.jeweltowersdeluxeia.JewelTowersDeluxeIA;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** A floor in play, through the game's own step (inGame) and bonus rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloorTest {
	@Test
	public void theClockOfATimeChallengeFloorTicksEverySecond() throws Exception {
		ActivityController<JewelTowersDeluxeIA> controller = Robolectric.buildActivity(JewelTowersDeluxeIA.class);
		try {
			GameMain game = AssetPacksTest.loadGlobalPacks(480, 800);
			AssetPacksTest.startLevel(game, 1, 0);
			game.doAction(25, 0, 0); // OK in the floor intro: Time Challenge floor 1 begins
			game.levelInterMode = 0; // the floor is in play
			// Clock value before any step. The first inGame call ticks at once, so a clock reading
			// 60 reads 59 after it and 58 after the call a second later.
			int time = game.currentStepValue;
			game.inGame();
			assertEquals("the first tick", time - 1, game.currentStepValue);
			Thread.sleep(1000);
			game.inGame();
			assertEquals("the tick a second later", time - 2, game.currentStepValue);
		} finally {
			controller.destroy();
		}
	}

	@Test
	public void aRingBombSetsOffItsOwnCellFirst() throws Exception {
		// proceedBonus is private to GameMain, so it is looked up by its three int parameters and
		// opened with setAccessible before invoke can call it.
		Method proceedBonus = GameMain.class.getDeclaredMethod("proceedBonus", int.class, int.class, int.class);
		proceedBonus.setAccessible(true);
		ActivityController<JewelTowersDeluxeIA> controller = Robolectric.buildActivity(JewelTowersDeluxeIA.class);
		try {
			GameMain game = AssetPacksTest.loadGlobalPacks(480, 800);
			AssetPacksTest.startLevel(game, 0, 0);
			// initGame fills GameField, so cell [4][4] holds the int array whose slots the test
			// then sets.
			game.initGame();
			int[] bomb = game.GameField[4][4];
			bomb[16] = 4; // the small ring bomb
			// Clearing the timeout first means a value of 1 after the call can only come from
			// proceedBonus setting off this cell itself.
			bomb[13] = 0;
			proceedBonus.invoke(game, 4, 4, 10);
			assertEquals("the bomb cell's timeout", 1, bomb[13]);
		} finally {
			controller.destroy();
		}
	}
}

/*
 * For each of three screen sizes, loads the global packs, then starts every level 0 to 49 in each
 * game type 0 to 2 and runs initGame on it. It checks that the field's edges lie within a 9 by 9
 * grid, that every cell but a wall fits on screen, that at least one cell holds a stone, that the
 * rotator's start place passes the game's own check, and that each of the four keys moves the
 * rotator. The two private GameMain methods are reached by reflection, and the rotator is put back
 * after each move.
 */
package com.mellato;

import static org.junit.Assert.assertTrue;

import com.mellato.core.Core;
import com.mellato.jeweltowersdeluxeia.JewelTowersDeluxeIA;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts each of the 50 levels in each game type through the game's own initGame (which lays
 * the map out with prepareLevelMap) and checks the field and the rotator (LEVELS.md §2, §3).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LevelsTest {
	/** The rotator's key bits, as proceedControls reads them. */
	private static final int[] MOVES = {Core.GAME_KEY_UP, Core.GAME_KEY_DOWN, Core.GAME_KEY_LEFT, Core.GAME_KEY_RIGHT};
	/**
	 * Index-aligned with MOVES and used only in failure messages.
	 */
	private static final String[] MOVE_NAMES = {"up", "down", "left", "right"};

	@Test
	public void everyLevelLaysOutOnScreenWithStonesAndARotatorThatMovesEveryWay() throws Exception {
		// Both methods are private, so setAccessible is needed before invoke; without it invoke
		// throws IllegalAccessException.
		Method proceedControls = GameMain.class.getDeclaredMethod("proceedControls", boolean.class);
		Method rotatorPlaceOk = GameMain.class.getDeclaredMethod("checkRotatorPlaceforEmpty", int.class, int.class, int.class, boolean.class);
		proceedControls.setAccessible(true);
		rotatorPlaceOk.setAccessible(true);
		for (int[] screen : new int[][] {{480, 800}, {320, 480}, {240, 320}}) {
			ActivityController<JewelTowersDeluxeIA> controller = Robolectric.buildActivity(JewelTowersDeluxeIA.class);
			try {
				GameMain game = AssetPacksTest.loadGlobalPacks(screen[0], screen[1]);
				// Stone size comes from static constants, so every tier checks with the same width
				// and height.
				int sw = GameMain.STONE_WIDTH;
				int sh = GameMain.STONE_HEIGHT;
				for (int level = 0; level < 50; level++) {
					for (int type = 0; type < 3; type++) {
						// startLevel loads the level's background pack first; initGame then lays
						// the map out on that state.
						AssetPacksTest.startLevel(game, type, level);
						game.initGame();
						String where = game.assetsSizeFolder + " level " + level + " type " + type;
						// Edges are half-open, so left 2 and right 7 covers columns 2 to 6; left <
						// right ensures at least one column and one row.
						assertTrue(where + ": empty field", 0 <= game.fieldLeftEdge && game.fieldLeftEdge < game.fieldRightEdge && game.fieldRightEdge <= 9
								&& 0 <= game.fieldTopEdge && game.fieldTopEdge < game.fieldBottomEdge && game.fieldBottomEdge <= 9);
						int stones = 0;
						for (int row = game.fieldTopEdge; row < game.fieldBottomEdge; row++) {
							for (int col = game.fieldLeftEdge; col < game.fieldRightEdge; col++) {
								int[] cell = game.GameField[row][col];
								String at = where + " cell " + row + "," + col;
								// every cell but a wall (status 128) holds or will hold a stone
								assertTrue(at + " at " + cell[0] + "," + cell[1] + " is off screen", cell[5] == 128
										|| cell[0] >= 0 && cell[0] + sw <= game.deviceScreenWidth && cell[1] >= 0 && cell[1] + sh <= game.deviceScreenHeight);
								// Only status 2 counts as a stone, though any non-wall status must
								// still lie on screen.
								if (cell[5] == 2) {
									stones++;
								}
							}
						}
						assertTrue(where + ": no stones", stones > 0);
						// The message prints y before x, matching row, col in the cell messages.
						assertTrue(where + ": the rotator cannot rotate at its start " + game.frameFieldY + "," + game.frameFieldX,
								(Boolean) rotatorPlaceOk.invoke(game, game.frameEdgeDirection, game.frameFieldX, game.frameFieldY, true));
						// Six rotator fields saved so each move starts from the same place;
						// otherwise "down" would start where "up" ended.
						int[] start = {game.frameX, game.frameY, game.frameFieldX, game.frameFieldY, game.framePhase, game.frameEdgeDirection};
						for (int move = 0; move < MOVES.length; move++) {
							game.coreRef.keyCode = MOVES[move];
							proceedControls.invoke(game, true);
							// A move counts if either screen coordinate changed.
							assertTrue(where + ": the rotator cannot move " + MOVE_NAMES[move], game.frameX != start[0] || game.frameY != start[1]);
							game.frameX = start[0];
							game.frameY = start[1];
							game.frameFieldX = start[2];
							game.frameFieldY = start[3];
							game.framePhase = start[4];
							game.frameEdgeDirection = start[5];
						}
						// Cleared so the last move key is not still set for the next level.
						game.coreRef.keyCode = 0;
					}
				}
			} finally {
				controller.destroy();
			}
		}
	}
}

package com.mellato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.mellato.core.Sprite;
import com.mellato.jeweltowersdeluxeia.JewelTowersDeluxeIA;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Reads every generated pack of each screen tier through the game's own loader, as the game does,
 * and checks what SPRITES.md §7 and LEVELS.md §6 require of the result.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AssetPacksTest {
	/** Calls of the loader a pack may take without finishing: a bad entry never finishes. */
	private static final int MAX_CALLS = 500;
	/** SPRITES.md §7: frames each global sprite must have; a negative value -n means at least n. */
	private static final int[] FRAMES = new int[100];

	static {
		Arrays.fill(FRAMES, 10, 38, -1);
		need(-1, 54, 55, 56, 57, 58, 62);
		need(-3, 59);
		need(1, 68, 69, 88, 89, 90);
		need(2, 47, 48, 91, 92);
		need(3, 93);
		need(4, 53, 64, 65, 71, 80);
		need(5, 83);
		need(6, 72, 73, 81, 82, 84);
		need(9, 66);
		need(12, 60);
		need(24, 67);
		need(224, 86, 87, 94);
	}

	@Test
	public void everyTierLoadsAllItsPacksToTheEndWithEverySpriteArrayAndLanguage() {
		for (int[] screen : new int[][] {{480, 800}, {320, 480}, {240, 320}}) {
			ActivityController<JewelTowersDeluxeIA> controller = Robolectric.buildActivity(JewelTowersDeluxeIA.class);
			try {
				GameMain game = loadGlobalPacks(screen[0], screen[1]);
				String tier = game.assetsSizeFolder;
				for (int id = 0; id < FRAMES.length; id++) {
					if (FRAMES[id] != 0) {
						int frames = frameCount(game, tier, id);
						assertTrue(tier + " sprite " + id + " has " + frames + " frames", FRAMES[id] > 0 ? frames == FRAMES[id] : frames >= -FRAMES[id]);
					}
				}
				// a cell's phase is shared by its stone and bonus sprites (SPRITES.md §3.2 a)
				for (int id : new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 38, 39, 40, 41, 42, 43, 44, 45}) {
					assertEquals(tier + " sprite " + id + " frames", frameCount(game, tier, 0), frameCount(game, tier, id));
				}
				// each colour's goal counter (two digits, font 1) fits its own slot of 67, apart from the
				// others and from the overall counter (three digits) at the box centre (SPRITES.md §3.3)
				Sprite goals = game.mainSprites[67];
				Sprite goal = game.winRasterFontSet[1], total = game.winRasterFontSet[game.deviceScreenWidth < 320 ? 1 : 0];
				int goalWidth = game.coreRef.getStringWidth(goal, new StringBuffer("88"), 0, false);
				int totalWidth = game.coreRef.getStringWidth(total, new StringBuffer("888"), 0, false);
				for (int a = 1; a <= 7; a++) {
					assertTrue(tier + " slot " + a + " of 67 is smaller than its counter",
							goals.getSpriteInfo(6, a) >= goalWidth && goals.getSpriteInfo(7, a) >= goal.frameHeight);
					assertFalse(tier + " slot " + a + " of 67 meets the overall counter", overlap(goals, a, (goals.frameWidth - totalWidth) / 2,
							(goals.frameHeight - total.frameHeight) / 2, totalWidth, total.frameHeight));
					for (int b = a + 1; b <= 7; b++) {
						assertFalse(tier + " slots " + a + " and " + b + " of 67 overlap", overlap(goals, a, goals.getSpriteInfo(3, b),
								goals.getSpriteInfo(5, b), goals.getSpriteInfo(6, b), goals.getSpriteInfo(7, b)));
					}
				}
				// a text measured whole is as wide as its widest line
				assertEquals(tier + " two lines", goalWidth, game.coreRef.getStringWidth(goal, new StringBuffer("88\n8"), -1, false));
				// the shop window takes this tier's width, widened for its markers
				assertEquals(tier + " shop width", GameMain.SHOP_WIDTH + game.mainSprites[92].getSpriteInfo(6, 0) * 2, game.windowPropSet[19][3]);
				assertEquals(tier + " sin length", 629, game.sin.length);
				assertEquals(tier + " cos length", 629, game.cos.length);
				assertEquals(tier + " sin[0]", 0, game.sin[0]);
				assertEquals(tier + " sin[144], where the stones land", 99, game.sin[144]);
				assertEquals(tier + " cos[0]", 100, game.cos[0]);
				assertTrue(tier + " level data holds 50 maps", game.resArrayMapping[2].length >= 50 * 81);
				for (int language = 0; language < 6; language++) {
					StringBuffer[] items = game.languageItems[language];
					assertTrue(tier + " language " + language + " has " + items.length + " items", items.length >= 136);
					for (int item = 0; item < 136; item++) {
						assertNotNull(tier + " language " + language + " item " + item, items[item]);
					}
				}
				for (int level = 0; level < 50; level += 13) {
					Sprite[] before = {game.mainSprites[49], game.mainSprites[50], game.mainSprites[51]};
					startLevel(game, 0, level);
					String pack = tier + "/res" + (10 + level / 13) + ".dat";
					for (int id = 49; id <= 51; id++) {
						assertNotSame(pack + " sets sprite " + id, before[id - 49], game.mainSprites[id]);
						assertEquals(pack + " sprite " + id + " frames", id == 50 ? 3 : 1, frameCount(game, pack, id));
					}
				}
			} finally {
				controller.destroy();
			}
		}
	}

	/**
	 * Sets the screen size as the surface reports it, lets init() pick the tier, then loads the
	 * global list as mode 1 does, one loader call per frame, until the game leaves mode 1.
	 */
	static GameMain loadGlobalPacks(int width, int height) {
		GameMain game = GameMain.getInstance();
		game.preInit();
		game.deviceScreenWidth = width;
		game.deviceScreenHeight = height;
		game.init();
		game.modePrepare(1);
		int calls = 0;
		while (game.loopMode == 1) {
			int index = game.resGlobalIndex;
			game.inPersistentResLoad();
			calls = game.resGlobalIndex == index ? calls + 1 : 0;
			assertTrue(game.resGlobalData[index] + " does not finish loading", calls < MAX_CALLS);
		}
		return game;
	}

	/** Starts a level of a game type by the menu's action 24, which loads the level's background pack. */
	static void startLevel(GameMain game, int gameType, int level) {
		game.startLevel[gameType] = level;
		game.doAction(24, gameType, 0);
		int calls = 0;
		do {
			game.inPreGame();
		} while (!game.resInitReady && ++calls < MAX_CALLS);
		assertTrue("the background pack of level " + level + " does not finish loading", game.resInitReady);
	}

	private static int frameCount(GameMain game, String pack, int id) {
		Sprite sprite = game.mainSprites[id];
		assertNotNull(pack + " sets sprite " + id, sprite);
		return sprite.getLastFrameIndex() + 1;
	}

	/** Whether the info rectangle of a frame meets the rectangle x, y, w, h. */
	private static boolean overlap(Sprite sprite, int frame, int x, int y, int w, int h) {
		int fx = sprite.getSpriteInfo(3, frame), fy = sprite.getSpriteInfo(5, frame);
		return fx < x + w && x < fx + sprite.getSpriteInfo(6, frame) && fy < y + h && y < fy + sprite.getSpriteInfo(7, frame);
	}

	private static void need(int count, int... ids) {
		for (int id : ids) {
			FRAMES[id] = count;
		}
	}
}

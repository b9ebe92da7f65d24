/*
 * Launches the real activity with a 480×800 surface before each test and waits until the game
 * thread reaches loop mode 2. A check opens a window under the canvas lock, lists the y of each
 * line the selector stops at, requires the same count in all six languages, then taps each line in
 * turn and waits for its Line.holds condition. Taps call gameLoop directly while holding the
 * canvas monitor, the same monitor the game thread's frames use. The fields exited and browser
 * carry what the last tap's steps did: the loop clearing stillWorkFlag, and an activity being
 * started.
 */
package com.mellato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.mellato.core.GameMainCanvas;
import com.mellato.core.Window;
import com.mellato.core.Wrappers.TrantorGraphics;
import com.mellato.jeweltowersdeluxeia.JewelTowersDeluxeIA;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Each window text lays out, through core/Window.java, the lines the window must offer, and a tap
 * on each line runs that line's action. The selector (the down key) finds the selectable lines;
 * a tap is a touch on the game's canvas followed by one game step, made while the game thread
 * waits between two frames.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class WindowsTest {
	/**
	 * Text items shown through dialogue window 9; each one's page count must equal its number of
	 * #W markers in every language.
	 */
	private static final int[] TUTORIALS = {84, 85, 86, 87, 88, 89, 90, 91, 92, 94, 95, 96, 97, 98, 99, 100};
	private ActivityController<JewelTowersDeluxeIA> controller;
	private GameMainCanvas canvas;
	private GameMain game;
	/**
	 * Target for drawMultiLineString, which is run only so the window sets its selector position;
	 * the picture itself is never read.
	 */
	private Bitmap scratch;
	/**
	 * Set by step when gameLoop cleared stillWorkFlag; tap resets it to false before each tap.
	 */
	private boolean exited;
	/**
	 * True when the last tap started an activity, which the more games and view online lines
	 * check.
	 */
	private boolean browser;

	/** A line a window must offer: before runs just before the tap on it, holds must be true after it. */
	private record Line(String what, Runnable before, BooleanSupplier holds) {
	}

	@Before
	public void loadGame() throws Exception {
		// Robolectric's media player needs media info for each data source it is given; every
		// source gets a 60000 ms clip with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		controller = Robolectric.buildActivity(JewelTowersDeluxeIA.class).setup();
		canvas = GameMainCanvas.getInstance();
		// Same size as the qualifiers and as the bounds onScreen checks.
		ShadowGameSurface.holderOf(canvas).create(480, 800);
		game = GameMain.getInstance();
		scratch = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// Mode 2 is reached only after the game thread has loaded the global packs, hence the long
		// limit.
		waitFor("the game loads", () -> game.loopMode == 2, 120000);
	}

	@After
	public void finish() throws Exception {
		controller.pause().stop().destroy();
		// step treats a cleared stillWorkFlag as the game exiting; clearing it here and idling 200
		// ms gives the game thread time to see it before the next test.
		game.stillWorkFlag = false;
		idle(200);
	}

	@Test
	public void menusOfferTheirLinesAndEachLineRunsItsAction() throws Exception {
		Line[] languages = new Line[6];
		for (int i = 0; i < 6; i++) {
			int l = i;
			// firstLaunch is set before each tap, since the language chosen on a first launch
			// leads to the sound question, window 1.
			languages[i] = new Line("language " + l + ", then the sound question", () -> game.firstLaunch = true,
					() -> speaks(l) && opens(1));
		}
		checkMenu("language (first launch)", () -> game.winRef.initWindow(25), languages);
		language(0);
		checkMenu("sound question", () -> menu(1),
				line("sound on, main menu", () -> game.optionsData[0][0] == 1 && opens(2)),
				line("sound off, main menu", () -> game.optionsData[0][0] == 0 && opens(2)));
		// Seven lines with no game running; the same window lists eight once a game is in
		// progress.
		selectableLines("main menu without a game, no Continue", () -> menu(2), 7);
		play(0);
		checkMenu("options", () -> menu(3), cycles(0), cycles(1), cycles(16), cycles(15), cycles(5),
				line("start floor", () -> opens(18)), line("language", () -> opens(25)), line("back", () -> opens(2)));
		checkMenu("start floor", () -> menu(18), floor(0), floor(1), floor(2), line("back", () -> opens(3)));
		// Rebuilt because, after the first launch, a language choice returns to options (3)
		// instead of the sound question.
		for (int i = 0; i < 6; i++) {
			int l = i;
			languages[i] = line("language " + l + ", options", () -> speaks(l) && opens(3));
		}
		checkMenu("language", () -> menu(25), languages);
		// The last line tapped above chose language 5, so language 0 is restored for the checks
		// that follow.
		language(0);
		checkMenu("help", () -> menu(5), part(0), part(1), part(2), part(3), part(4),
				line("about", () -> opens(6)), line("back", () -> opens(2)));
		// Opening About, pressing back and stepping once all happen under the lock, so the game
		// thread cannot run a frame in between.
		synchronized (canvas) {
			menu(6);
			controller.get().onBackPressed();
			step();
		}
		assertTrue("the back key in About goes where its Back key goes, to help", opens(5));
		checkMenu("exit question", () -> menu(4), line("exit", () -> exited), line("no", () -> opens(2)));
		checkMenu("game type", () -> menu(0), starts(0), starts(1), starts(2), line("back", () -> opens(2)));

		play(0);
		// The menu key goes through the activity, and the game thread acts on it, so the pause
		// window is waited for instead of asserted at once.
		controller.get().onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		waitFor("the menu key pauses the game", () -> opens(12), 5000);
		checkMenu("pause", this::pause, line("resume", () -> game.loopMode == 4 && !game.winRef.isActive),
				line("restart", () -> opens(0) && !game.continueMode), cycles(0), line("main menu", () -> opens(13)));
		play(0);
		checkMenu("quit question", () -> {
			pause();
			// Opens window 13, the same window the pause's main menu line opens, on top of the
			// pause.
			game.doAction(1, 13, 0);
		}, line("yes, main menu", () -> opens(2) && game.loopMode == 2), line("no, pause", () -> opens(12)));
		checkMenu("main menu with a game", () -> menu(2), line("continue", () -> game.loopMode == 4 && !game.winRef.isActive),
				line("new game", () -> opens(11)), line("options", () -> opens(3)), line("help", () -> opens(5)),
				line("high scores", () -> opens(7)), line("online", () -> opens(20)), line("more games", () -> browser),
				line("exit", () -> opens(4)));
		// With activity checking on, starting an intent that no installed activity resolves
		// throws, as a device without a browser would; the main menu must stay open.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		synchronized (canvas) {
			menu(2);
			game.doAction(16, 0, 0);
		}
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		assertTrue("more games with no browser leaves the main menu open", opens(2));
		checkMenu("game in progress", () -> menu(11), line("yes", () -> opens(0) && !game.continueMode), line("no", () -> opens(2)));

		play(0);
		// Try again must start the floor loading, loop mode 3, with a full three lives.
		checkMenu("game over", () -> loseLastLife(0), line("try again", () -> game.loopMode == 3 && game.lives == 3),
				line("main menu", () -> opens(2) && game.loopMode == 2));
		play(0);
		// One point above the stored best of the current game type, so losing the last life gives
		// a new high score.
		checkMenu("new high score", () -> loseLastLife(game.highScores[game.gameType] + 1),
				line("upload: log in first", () -> opens(20)), line("skip", () -> opens(14)));
	}

	@Test
	public void dialoguesShowTheirPagesAndCloseWithTheirAction() throws Exception {
		toMainMenu();
		start(0);
		assertEquals("floor 1 opens with a dialogue of two pages", 2, pages(80));
		assertTrue("after the dialogue the game plays", game.loopMode == 4 && !game.winRef.isActive);
		for (int l = 0; l < 6; l++) {
			language(l);
			for (int item : TUTORIALS) {
				synchronized (canvas) {
					// The first property of window 9 names the text item that the dialogue shows.
					game.windowPropSet[9][0] = item;
					game.winRef.initWindow(9);
				}
				// count splits on #W, so a text with two markers must show exactly two pages.
				assertEquals("pages of dialogue " + item + " in language " + l, count(game.textItems[item], "#W"), pages(item));
				assertTrue("dialogue " + item + " closes, the game plays", game.loopMode == 4 && !game.winRef.isActive);
			}
		}
		for (int l = 0; l < 6; l++) {
			language(l);
			synchronized (canvas) {
				// Floor index 49 is the last of the 50; action 22 after it must show the final
				// dialogue, item 54, and then the high scores.
				game.modePrepare(4);
				game.currentLevel = 49;
				game.doAction(22, 0, 0);
			}
			assertEquals("pages of the final dialogue in language " + l, 2, pages(54));
			assertTrue("after the final dialogue the high scores show", opens(7));
		}
	}

	@Test
	public void onlineWindowsOfferTheirLinesAndEachLineRunsItsAction() throws Exception {
		toMainMenu();
		// No login has been typed, so both requests end locally in notice 124 before any
		// connection is made.
		checkMenu("login", () -> menu(20), line("login", () -> inputs()), line("password", () -> inputs()),
				line("log in: the server's answer", () -> notice(124)), line("register: the server's answer", () -> notice(124)),
				line("cancel", () -> opens(2)));
		synchronized (canvas) {
			menu(20);
			game.doAction(30, 1, 0);
		}
		waitFor("the server's answer", () -> notice(124), 5000);
		// A tap near the top of the inner window closes the notice.
		tap(centreX(), game.winRef.innerWinYPos + 2);
		assertTrue("a tap closes the message, back to login", opens(20));
		synchronized (canvas) {
			// Action 97 with slot 0 opens text input for the login; the OK icon then closes it.
			game.doAction(97, 0, 9);
		}
		tap(Window.iconRightX + 2, Window.iconY + 2);
		assertTrue("OK ends the input, back to login", opens(20) && game.loopMode == 2);
		// No lives left, so cancelling the login before an upload leads to the game over window,
		// 14.
		game.lives = 0;
		checkMenu("login before an upload", () -> {
			menu(2);
			game.doAction(31, 0, 0);
		}, skip(), skip(), skip(), skip(), line("cancel: game over", () -> opens(14)));
		checkMenu("upload before exit", () -> {
			// A pending upload makes exit (action 32) first offer the upload, with three lines.
			game.uploadDoneFlag = 1;
			menu(2);
			game.doAction(32, 0, 0);
		}, line("upload: log in first", () -> opens(20)), line("exit", () -> exited), line("cancel", () -> opens(2)));
		checkMenu("account", () -> {
			// Marks the player as logged in, so action 30 opens the account window instead of the
			// login window.
			game.onlineScoreRef.isAutorized = true;
			game.hiddenLineData[8] = 1;
			menu(2);
			game.doAction(30, 0, 0);
		}, line("upload: the server's answer", () -> notice(124)), line("online scores", () -> browser && opens(21)),
				line("profile", () -> browser), line("change player", () -> opens(20) && !game.onlineScoreRef.isAutorized),
				line("back", () -> opens(2)));
		checkMenu("score uploaded", () -> result(0), line("view online", () -> browser && opens(14)),
				line("continue", () -> !browser && opens(14)));
		checkMenu("scores uploaded before exit", () -> {
			// hiddenLineData[9] differs between the two result windows and is set under the lock
			// before each opening.
			game.hiddenLineData[9] = 0;
			result(3);
		}, line("view online and exit", () -> browser && exited), line("exit", () -> !browser && exited));
		checkMenu("scores uploaded from the account", () -> {
			game.hiddenLineData[9] = 1;
			result(5);
		}, line("view online", () -> browser && opens(21)), line("back", () -> !browser && opens(21)));
	}

	@Test
	public void magicShopSellsEachSpellOfItsLines() throws Exception {
		toMainMenu();
		play(0);
		Line[] spells = new Line[9];
		for (int i = 0; i < 9; i++) {
			int s = i;
			// Count and pearls captured by before; a one-element array lets the lambdas write
			// them.
			int[] was = new int[2];
			spells[i] = new Line("buys spell " + s, () -> {
				was[0] = game.spellData[s][2];
				was[1] = game.bluePearlsCounter;
			}, () -> game.spellData[s][2] == was[0] + 1 && game.bluePearlsCounter == was[1] - game.spellData[s][0]);
		}
		Runnable shop = () -> {
			// Every opening starts from 40 pearls, so each purchase starts from the same balance.
			game.bluePearlsCounter = 40;
			game.doAction(28, 0, 0);
		};
		List<Integer> ys = selectableLines("shop in Face to Face", shop, spells.length);
		for (int i = 0; i < spells.length; i++) {
			synchronized (canvas) {
				shop.run();
				assertTrue("the shop opens", opens(19) && game.loopMode == 5);
			}
			spells[i].before().run();
			Window w = game.winRef;
			// The + control's x is not known here, so taps step left from the inner right edge 3
			// px at a time until the purchase shows, stopping at half the inner width.
			for (int x = w.innerWinXPos + w.innerWinWidth - 2; x > w.innerWinXPos + w.innerWinWidth / 2 && !spells[i].holds().getAsBoolean(); x -= 3) {
				tap(x, ys.get(i));
			}
			assertTrue("shop line " + (i + 1) + ": the + " + spells[i].what(), spells[i].holds().getAsBoolean());
		}
		int floor = game.currentLevel;
		tap(Window.iconRightX + 2, Window.iconY + 2);
		// The right icon leaves the shop; the next floor must begin loading, mode 3, with
		// currentLevel one higher.
		assertTrue("NEXT leaves the shop for the next floor", game.loopMode == 3 && game.currentLevel == floor + 1);
	}

	// ---- what lines do

	private Line line(String what, BooleanSupplier holds) {
		return new Line(what, () -> {}, holds);
	}

	/** A line that must be there but is not tapped here. */
	private Line skip() {
		// checkMenu counts a null line among the selectable lines but never taps it.
		return null;
	}

	private Line cycles(int row) {
		int[] was = new int[1];
		// The option's value before the tap; any change counts, so a row that cycles back to its
		// start value within one tap would fail.
		return new Line("cycles option row " + row, () -> was[0] = game.optionsData[row][0], () -> game.optionsData[row][0] != was[0]);
	}

	private Line floor(int type) {
		String[] was = new String[1];
		// Text item 20 + type shows the start floor; the tap must change that text and leave
		// startLevel above 0.
		return new Line("raises the start floor of game type " + type, () -> was[0] = game.textItems[20 + type].toString(),
				() -> !game.textItems[20 + type].toString().equals(was[0]) && game.startLevel[type] > 0);
	}

	private Line part(int p) {
		// Help part p opens window 10 with text item 75 + p, so part 2 shows item 77.
		return line("help part " + p, () -> opens(10) && game.windowPropSet[10][0] == 75 + p);
	}

	private Line starts(int type) {
		return line("starts game type " + type, () -> game.loopMode == 3 && game.gameType == type);
	}

	private boolean opens(int window) {
		return game.winRef.isActive && game.winRef.windowIndex == window;
	}

	private boolean speaks(int l) {
		// textItems must be the very array of that language, not merely equal text.
		return game.currentLanguage == l && game.textItems == game.languageItems[l];
	}

	private void language(int l) {
		// Under the lock, so the game thread never draws with the language and its items out of
		// step.
		synchronized (canvas) {
			game.currentLanguage = l;
			game.textItems = game.languageItems[l];
		}
	}

	private boolean inputs() {
		return game.loopMode == 6 && opens(22);
	}

	private boolean notice(int item) {
		return opens(23) && game.windowPropSet[23][0] == item;
	}

	// ---- getting there

	private void menu(int window) {
		// Puts the game in menu mode 2 before opening the window; callers run this under the
		// canvas lock.
		game.modePrepare(2);
		game.winRef.initWindow(window);
	}

	private void pause() {
		game.modePrepare(4);
		game.doAction(13, 0, 0);
	}

	private void result(int option) {
		// No lives left, so the result window leads on to game over.
		game.lives = 0;
		game.modePrepare(2);
		game.doAction(35, option, 0);
	}

	private void loseLastLife(int score) {
		game.modePrepare(4);
		// One life left with the given score, so action 26, a lost life, ends the game.
		game.lives = 1;
		game.score = score;
		game.doAction(26, 0, 0);
	}

	private void toMainMenu() throws Exception {
		// The first line of each window: language 0, then sound on, which leads to the main menu.
		press(selectableLines(() -> game.winRef.initWindow(25)).get(0));
		press(selectableLines(() -> game.winRef.initWindow(1)).get(0));
		assertTrue("main menu", opens(2));
	}

	/** Starts a game of the type from the game-type window and taps the floor's window (again while the floor loads). */
	private void start(int type) throws Exception {
		// Game type n is the n-th selectable line of the game-type window.
		press(selectableLines(() -> menu(0)).get(type));
		waitFor("the floor's window", () -> opens(8), 10000);
		long end = System.currentTimeMillis() + 10000;
		// Taps go on while the floor loads in mode 3, since the floor's window may still need a
		// tap once loading ends.
		while (game.loopMode == 3 && System.currentTimeMillis() < end) {
			idle(100);
			tap(centreX(), game.winRef.innerWinYPos + 2);
		}
		waitFor("the floor begins", () -> game.loopMode == 4 && game.levelInterMode == 0, 10000);
	}

	/** Starts a game and closes the floor's tip, if any: the game plays. */
	private void play(int type) throws Exception {
		start(type);
		// Closes each tip window until none is active.
		while (game.winRef.isActive) {
			tap(centreX(), game.winRef.innerWinYPos + 2);
		}
	}

	/** Taps through the open dialogue and returns the number of pages it showed. */
	private int pages(int item) throws Exception {
		int shown = 0;
		int window = game.winRef.windowIndex;
		// A limit of 10 pages ends the loop for a dialogue that never closes, and the page count
		// assert then fails.
		while (opens(window) && shown < 10) {
			Window w = game.winRef;
			assertEquals("dialogue " + item + " page " + shown, Window.WINDOW_TYPE_DIALOGUE, w.windowType);
			// All lines of the page must fit the window, and the window must lie on the screen.
			assertTrue("dialogue " + item + " page " + shown + " fits", w.winTotalHeightLines <= w.winHeightInLines && onScreen(w));
			tap(centreX(), w.innerWinYPos + 2);
			shown++;
		}
		return shown;
	}

	// ---- the window's own selection and taps

	private void checkMenu(String name, Runnable open, Line... lines) throws Exception {
		List<Integer> ys = selectableLines(name, open, lines.length);
		for (int i = 0; i < lines.length; i++) {
			if (lines[i] == null) {
				continue;
			}
			Line line = lines[i];
			// Opening and preparing under one lock, so no game frame runs between them and the
			// tap.
			synchronized (canvas) {
				open.run();
				line.before().run();
			}
			press(ys.get(i));
			waitFor(name + " line " + (i + 1) + ": " + line.what(), line.holds(), 5000);
		}
	}

	/** Checks the number of selectable lines in every language; returns their y in the current one. */
	private List<Integer> selectableLines(String name, Runnable open, int expected) {
		// Remembered and restored, because the count check switches through every language.
		int language = game.currentLanguage;
		for (int l = 0; l < 6; l++) {
			language(l);
			assertEquals(name + ": selectable lines in language " + l, expected, selectableLines(open).size());
		}
		language(language);
		return selectableLines(open);
	}

	/** Opens the window and moves the selector down through it; returns the y of each line it stops at. */
	private List<Integer> selectableLines(Runnable open) {
		List<Integer> ys = new ArrayList<>();
		synchronized (canvas) {
			open.run();
			Window w = game.winRef;
			assertEquals("window " + w.windowIndex + " is a menu", Window.WINDOW_TYPE_MENU, w.windowType);
			assertTrue("window " + w.windowIndex + " is on the screen", onScreen(w));
			// The selector wrapping back to index 0 after moving marks one full round; for a
			// three-line menu ys gets indexes 0, 1 and 2, then the loop stops. The limit of 20
			// bounds a selector that never wraps.
			for (int n = 0; n < 20; n++) {
				w.drawMultiLineString(new TrantorGraphics(new Canvas(scratch)));
				if (n > 0 && w.realSelectorIndex == 0) {
					break;
				}
				// The tap aims at the vertical middle of the line the selector is on.
				ys.add(w.spriteSelectorY + w.fontHeight / 2);
				// Key code 2 is the down key that processWindow reads to move the selector.
				game.coreRef.keyCode = 2;
				w.processWindow();
			}
		}
		return ys;
	}

	private boolean onScreen(Window w) {
		// The bounds of the 480×800 surface.
		return w.winXPos >= 0 && w.winYPos >= 0 && w.winXPos + w.winWidthPx <= 480 && w.winYPos + w.winHeightPx <= 800;
	}

	private int centreX() {
		return game.winRef.innerWinXPos + game.winRef.innerWinWidth / 2;
	}

	private void press(int y) throws Exception {
		tap(centreX(), y);
	}

	/** A tap as the game takes it: touch down, a game step (menus act on the press), touch up 40 ms later, a game step. */
	private void tap(int x, int y) throws Exception {
		// Drains activities started by earlier steps, so browser reflects only this tap.
		while (browser()) {
			// an intent of an earlier step
		}
		exited = false;
		synchronized (canvas) {
			touch(MotionEvent.ACTION_DOWN, x, y);
			step();
			// Down and up are two separate game steps 40 ms apart, as a finger's press and
			// release.
			Thread.sleep(40);
			touch(MotionEvent.ACTION_UP, x, y);
			step();
		}
		browser = browser();
	}

	private boolean browser() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null;
	}

	private void step() {
		game.gameLoop();
		// gameLoop clears stillWorkFlag when the game exits; the flag is recorded and set back so
		// the game keeps stepping for the checks that follow.
		if (!game.stillWorkFlag) {
			exited = true;
			game.stillWorkFlag = true;
		}
	}

	private void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same, and the meta state is 0.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		canvas.onTouchEvent(event);
		event.recycle();
	}

	private void waitFor(String what, BooleanSupplier condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// The condition is read under the lock, so it sees the state between two frames and
			// never midway through one.
			synchronized (canvas) {
				if (condition.getAsBoolean()) {
					return;
				}
			}
			// Fails with the description once the time is up.
			assertTrue(what, System.currentTimeMillis() < end);
			idle(20);
		}
	}

	private void idle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			// Runs what the game thread posted to the main looper while the test waits.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
	}

	private static int count(CharSequence text, String what) {
		// A limit of -1 keeps trailing empty parts, so a marker at the end still counts: "a#Wb#W"
		// splits into three parts, giving 2.
		return text.toString().split(what, -1).length - 1;
	}
}

package com.mellato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mellato.core.Core;
import com.mellato.core.GameMainCanvas;
import com.mellato.core.OnlineScore;
import com.mellato.core.Window;
import com.mellato.jeweltowersdeluxeia.JewelTowersDeluxeIA;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.ScoreServer;

/**
 * The online account and high scores against the stand-in server, through the game's own
 * actions: the running game thread picks up each answer (loop mode 7) as it does for a player.
 * The game is loaded once and shared by the tests; each test gets a fresh server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class OnlineTest {
	private static final long DAY = 24L * 60 * 60 * 1000;
	private static GameMain game;
	private static ShadowGameSurface.BitmapHolder surface;
	private ScoreServer server;

	@Before
	public void setUp() throws Exception {
		server = ScoreServer.start(0);
		System.setProperty("score.server.url", "http://127.0.0.1:" + server.port() + "/score/");
		if (game == null) {
			Robolectric.buildActivity(JewelTowersDeluxeIA.class).setup();
			surface = ShadowGameSurface.holderOf(GameMainCanvas.getInstance());
			surface.create(480, 800);
			GameMain g = GameMain.getInstance();
			await(90000, () -> g.loopMode == 2 && g.winRef != null);
			act(() -> { g.doAction(96, 0, 0); g.doAction(8, 98, 0); }); // English, no sound
			game = g;
		}
		act(() -> {
			// a test that failed may have left a request pending
			game.requestActionAfterAuth = -1;
			game.requestStringAfterAuth = "";
			game.uploadDoneFlag = 0;
			if (online().isAutorized || online().isPreAutorized) {
				game.doAction(30, 3, 0); // change player
			}
			game.doAction(19, 0, 0); // main menu
		});
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("score.server.url");
	}

	/** Exits the game and drops its singletons as onDestroy does, so later classes start their own. */
	@AfterClass
	public static void closeGame() throws Exception {
		if (game != null) {
			act(() -> game.doAction(15, 0, 0)); // "Exit"
			Core.killInstance();
			GameMainFunc.killInstance();
			OnlineScore.killInstance();
			GameMainCanvas.killInstance();
			GameMain.killInstance();
		}
	}

	@Test
	public void registerTypedInTheSymbolGridThenChangePlayerAndLogInAgain() throws Exception {
		openAccount();
		type(0, "anna42");
		type(1, "secret");
		assertEquals("anna42", game.textItems[114].toString());
		assertEquals("******", game.textItems[116].toString());
		request(2); // "Register"
		assertWindow(21);
		assertTrue(online().isAutorized);

		act(() -> game.doAction(30, 3, 0)); // "Change player"
		assertWindow(20);
		assertFalse(online().isAutorized);
		assertEquals(OnlineScore.DEFAULT_USER_PROFILE_NAME, game.textItems[114].toString());

		type(0, "anna42");
		type(1, "secret");
		request(1); // "Log in"
		assertWindow(21);
		assertEquals("anna42", online().userLogin);
	}

	@Test
	public void serverRefusalsShowTheirTextAndLeadBackToTheLoginWindow() throws Exception {
		openAccount();
		credentials("anna42", "secret");
		request(2);
		act(() -> game.doAction(30, 3, 0));
		String[][] cases = { // login, password, action (1 log in, 2 register), text item
				{"bob42", "secret", "1", "119"}, // E1 unknown login
				{"anna42", "wrong1", "1", "120"}, // E2 wrong password
				{"anna42", "other1", "2", "122"}}; // E4 login exists
		for (String[] c : cases) {
			credentials(c[0], c[1]);
			request(Integer.parseInt(c[2]));
			assertNotification(Integer.parseInt(c[3]));
			assertFalse(online().isAutorized);
			tapOk();
			assertWindow(20);
		}
	}

	@Test
	public void tooShortOrEmptyLoginAndPasswordAreRefusedBeforeAnyRequest() throws Exception {
		server.stop(); // the checks are local: a request would show the connection error
		openAccount();
		String[][] cases = {
				{OnlineScore.DEFAULT_USER_PROFILE_NAME, "secret", "124"}, // nothing typed as login
				{"anna42", "", "125"},
				{"anna42", OnlineScore.DEFAULT_USER_PROFILE_PASSWORD, "125"}, // nothing typed as password
				{"abc", "secret", "126"},
				{"anna42", "abc", "127"}};
		for (String[] c : cases) {
			credentials(c[0], c[1]);
			request(2);
			assertNotification(Integer.parseInt(c[2]));
		}
	}

	@Test
	public void newHighScoreIsUploadedAfterRegisteringAndThePlacesAreShown() throws Exception {
		long now = System.currentTimeMillis();
		server.addScore("5", 2, "rival", 50000, now); // ahead in every table
		server.addScore("5", 2, "rival", 40000, now - 10 * DAY); // ahead in 30 days and all time
		server.addScore("5", 2, "rival", 30000, now - 40 * DAY); // ahead in all time only
		act(() -> { game.gameType = 2; game.score = 12345; game.lives = 1; game.doAction(26, 0, 0); });
		assertWindow(15); // game over with a new high score, now waiting for upload
		assertEquals(4, game.uploadDoneFlag);

		act(() -> game.doAction(31, 0, 0)); // "Upload score"
		assertWindow(20); // nobody logged in yet
		credentials("anna42", "secret");
		request(2);
		assertNotification(130);
		assertEquals("2", game.textItems[131].toString());
		assertEquals("3", game.textItems[132].toString());
		assertEquals("4", game.textItems[133].toString());
		assertEquals(4, game.highScoresLastRecordId[2]);
		assertEquals(0, game.uploadDoneFlag);
		assertTrue(online().isAutorized);
	}

	@Test
	public void stoppedServerShowsTheConnectionErrorAndTheGameGoesOn() throws Exception {
		server.stop();
		openAccount();
		credentials("anna42", "secret");
		request(1);
		assertNotification(118);
		tapOk();
		assertWindow(20);
		act(() -> game.doAction(30, 4, 0)); // "Cancel"
		assertWindow(2);
		int frames = surface.frames;
		await(5000, () -> surface.frames > frames + 3);
	}

	/** The main menu's "Online scores" with nobody logged in: the login window. */
	private void openAccount() throws Exception {
		act(() -> game.doAction(30, 0, 0));
		assertWindow(20);
	}

	private static OnlineScore online() {
		return game.onlineScoreRef;
	}

	/** What the login window's "Log in" (1) or "Register" (2) line does; waits for the answer. */
	private void request(int gType) throws Exception {
		act(() -> game.doAction(30, gType, 0));
		await(10000, () -> game.loopMode != 7);
	}

	/** The login and password as the text input stores them (action 98) for all languages. */
	private void credentials(String login, String password) throws Exception {
		act(() -> {
			for (StringBuffer[] items : game.languageItems) {
				items[114] = new StringBuffer(login);
				items[115] = new StringBuffer(password);
			}
		});
	}

	/** Opens the text input for a slot (0 login, 1 password), taps the symbols, then OK. */
	private void type(int slot, String text) throws Exception {
		act(() -> game.doAction(97, slot, 9));
		await(2000, () -> game.loopMode == 6);
		while (game.textItems[117].length() > 0) {
			int before = game.textItems[117].length();
			tapSymbol('[');
			await(2000, () -> game.textItems[117].length() < before);
		}
		for (int i = 0; i < text.length(); i++) {
			String typed = text.substring(0, i + 1);
			tapSymbol(text.charAt(i));
			await(2000, () -> game.textItems[117].toString().equals(typed));
		}
		tapOk();
		await(2000, () -> game.loopMode == 2);
	}

	/** Taps the middle of a symbol as the grid draws it. */
	private void tapSymbol(char c) throws Exception {
		int index = GameMain.SYMBOL_DATA_LOWER_CASE.indexOf(String.valueOf(c));
		int x = game.symbolGridStartX + game.symbolGapX * (index % 6) + game.winRasterFontSet[0].frameWidth / 2;
		int y = game.symbolGridStartY + game.symbolGapY * (index / 6) + game.winRasterFontSet[0].frameHeight / 2;
		tap(x, y);
	}

	private void tapOk() throws Exception {
		tap(Window.iconRightX, Window.iconY);
	}

	private void tap(int x, int y) throws Exception {
		GameMainCanvas.getInstance().pointerPressed(x, y);
		run(80);
		GameMainCanvas.getInstance().pointerReleased(x, y);
		run(120);
	}

	private void assertWindow(int window) {
		assertEquals(2, game.loopMode);
		assertTrue(game.winRef.isActive);
		assertEquals(window, game.winRef.windowIndex);
	}

	private void assertNotification(int textItem) {
		assertWindow(23);
		assertEquals(textItem, game.windowPropSet[23][0]);
	}

	/** Runs a change of the game state as the game thread does, between two frames. */
	private static void act(Runnable change) throws Exception {
		synchronized (GameMainCanvas.getInstance()) {
			change.run();
		}
		run(100);
	}

	private static void await(long millis, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			run(20);
		}
	}

	private static void run(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
	}
}

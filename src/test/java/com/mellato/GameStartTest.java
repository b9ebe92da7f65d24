/*
 * Launches the real activity under Robolectric and gives GameMainCanvas a surface through
 * ShadowGameSurface, so the game thread starts and draws. start then polls until the thread has
 * left loop mode -1 and posted three frames, idling the main looper meanwhile. The landscape test
 * checks the canvas status and the picture it loads. The dialog test feeds the activity's dialog
 * handler its show and progress messages twice and checks that the current floor survives both
 * closes.
 */
package com.mellato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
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
		ShadowGameSurface.BitmapHolder holder = start(480, 800);
		// start gives up silently after 10 s, so these two asserts are what fail when the thread
		// never leaves mode -1 or draws fewer than 3 frames.
		assertNotEquals(-1, GameMain.getInstance().loopMode);
		assertTrue(holder.frames >= 3);
		controller.pause().stop().destroy();
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp")
	public void aWideScreenShowsTheWrongOrientationPictureFromTheFirstLaunch() throws Exception {
		// The test's qualifiers swap width and height, and the surface is created 800 wide, so
		// both the configuration and the surface report landscape.
		ActivityController<JewelTowersDeluxeIA> controller = Robolectric.buildActivity(JewelTowersDeluxeIA.class).setup();
		start(800, 480);
		GameMainCanvas canvas = GameMainCanvas.getInstance();
		assertEquals(GameMainCanvas.CANVAS_WRONG_ORIENTATION, canvas.canvasStatus);
		assertNotNull("wo.png of the chosen folder", canvas.wrongOrientationIcon);
		controller.pause().stop().destroy();
	}

	@Test
	public void theInternetRequestDialogGivesBackTheFloorEachTimeItCloses() throws Exception {
		ActivityController<JewelTowersDeluxeIA> controller = Robolectric.buildActivity(JewelTowersDeluxeIA.class).setup();
		GameMain game = GameMain.getInstance();
		// An unusual floor, so that any reset of currentLevel by the dialog's close shows up in
		// the last assert.
		game.currentLevel = 5;
		JewelTowersDeluxe activity = controller.get();
		Handler handler = activity.mDialogHandler;
		// Two showings, because the second one goes through onPrepareDialog again rather than
		// creation.
		for (int shown = 0; shown < 2; shown++) {
			handler.handleMessage(handler.obtainMessage(JewelTowersDeluxe.MSG_ID_INTERNET_CONNECTION_REQUEST_DIALOGUE));
			if (shown > 0) {
				// Android prepares a managed dialog at every show, Robolectric only when it creates it
				activity.onPrepareDialog(JewelTowersDeluxe.DIALOGUE_ID_INTERNET_CONNECTION_REQUEST, activity.progressDialog);
			}
			for (int progress : new int[] {99, 100, 101}) { // 101: the worker's message already on its way
				handler.handleMessage(handler.obtainMessage(JewelTowersDeluxe.MSG_ID_INTERNET_REQUEST_PROGRESS, progress, 0));
			}
		}
		assertEquals(5, game.currentLevel);
		controller.pause().stop().destroy();
	}

	/** Creates the surface and lets the game thread run until it has left mode -1 and posted frames. */
	private static ShadowGameSurface.BitmapHolder start(int width, int height) throws InterruptedException {
		ShadowGameSurface.BitmapHolder holder = ShadowGameSurface.holderOf(GameMainCanvas.getInstance());
		holder.create(width, height);
		GameMain game = GameMain.getInstance();
		// A 10 s limit for the thread to start and draw; the loop ends at it without failing.
		long end = System.currentTimeMillis() + 10000;
		while ((game.loopMode == -1 || holder.frames < 3) && System.currentTimeMillis() < end) {
			// Runs messages the game thread has posted to the main looper, which Robolectric's
			// paused looper would otherwise leave waiting.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return holder;
	}
}

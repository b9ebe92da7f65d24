/*
 * Runs the game's launcher activity and plays a script of user input against it. The screen size
 * and output folder come from system properties, and the resource qualifiers are set to that size
 * before launch. Every media source is given a 60000 ms duration so sound can play. Each script
 * line becomes one command, such as a touch, a key, a wait, a lifecycle step, a network switch or
 * a screenshot. After every command the game runs 60 ms, and one log line prints the step with any
 * intents or dialogs it caused.
 */
package com.mellato;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.mellato.core.GameMainCanvas;
import com.mellato.jeweltowersdeluxeia.JewelTowersDeluxeIA;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: runs the game's launcher activity under Robolectric and carries out a script of user
 * input, one command a line (see the README). It is the host's part; the game's own classes do
 * the rest. Run it with -Dtest=Play -Dplay.script=FILE [-Dplay.screen=WxH] [-Dplay.out=DIR].
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
	private ActivityController<JewelTowersDeluxeIA> controller;
	private ShadowGameSurface.BitmapHolder surface;
	private int width, height;
	/**
	 * Kept across relaunches; launch reapplies it to the new activity.
	 */
	private boolean netOn = true;
	/**
	 * Lets a dialog be reported once, not at every later step.
	 */
	private Dialog lastDialog;

	@Test
	public void play() throws Exception {
		// "320x480" gives 320 and 480; a value without "x" fails at size[1].
		String[] size = System.getProperty("play.screen", "480x800").split("x");
		width = Integer.parseInt(size[0]);
		height = Integer.parseInt(size[1]);
		File out = new File(System.getProperty("play.out", "target/play"));
		out.mkdirs();
		String script = System.getProperty("play.script");
		if (script == null) {
			throw new IllegalArgumentException("set -Dplay.script=FILE");
		}
		RuntimeEnvironment.setQualifiers("w" + width + "dp-h" + height + "dp");
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		launch();
		int step = 0;
		for (String line : Files.readAllLines(new File(script).toPath(), StandardCharsets.UTF_8)) {
			// A blank line splits to one empty word, so it and "//" lines are skipped without
			// counting a step.
			String[] w = line.trim().split("\\s+");
			if (w[0].isEmpty() || w[0].startsWith("//")) {
				continue;
			}
			// Counts commands only, so the "line" in the unknown-command error is the command
			// number, not the file line.
			step++;
			String note = "";
			switch (w[0]) {
				case "tap": touch(w, 100); break;
				case "longtap": touch(w, 600); break;
				case "down": motion(MotionEvent.ACTION_DOWN, w); break;
				case "move": motion(MotionEvent.ACTION_MOVE, w); break;
				case "up": motion(MotionEvent.ACTION_UP, w); break;
				// Any argument other than "menu" sends Back.
				case "key": key(w[1].equals("menu") ? KeyEvent.KEYCODE_MENU : KeyEvent.KEYCODE_BACK); break;
				case "wait": run(Long.parseLong(w[1])); break;
				case "pause": controller.pause(); break;
				case "resume": controller.resume(); break;
				case "stop": controller.stop(); break;
				// Finishes the running activity before building a new one with a new surface.
				case "relaunch": finish(); launch(); break;
				case "net": netOn = w[1].equals("on"); applyNet(); break;
				case "shot": note = shot(new File(out, w[1] + ".png")); break;
				default: throw new IllegalArgumentException("line " + step + ": unknown command " + line);
			}
			run(60);
			System.out.println("play " + step + ": " + line.trim() + note + events());
		}
		finish();
		System.out.println("play: done, " + step + " steps");
	}

	private void launch() throws InterruptedException {
		// setup() brings the activity up before the surface exists, so the game gets its surface
		// callbacks only when create is called below.
		controller = Robolectric.buildActivity(JewelTowersDeluxeIA.class).setup();
		applyNet();
		surface = ShadowGameSurface.holderOf(GameMainCanvas.getInstance());
		// Fires surfaceCreated and then surfaceChanged at the script's size.
		surface.create(width, height);
		run(200);
	}

	private void finish() throws InterruptedException {
		GameMain game = GameMain.getInstance();
		// The instance is taken before destroy; stillWorkFlag is cleared afterwards and the thread
		// gets 200 ms to see it.
		controller.pause().stop().destroy();
		game.stillWorkFlag = false;
		run(200);
	}

	private void applyNet() {
		ConnectivityManager manager = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how "net off" reaches the game.
		shadowOf(manager).setActiveNetworkInfo(netOn ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** Lets the game thread run for the given time while the main looper handles its messages. */
	private void run(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// Runs at least once, so even a 0 ms wait idles the main looper.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
	}

	/**
	 * "tap" holds 100 ms and "longtap" 600 ms, both at one point.
	 */
	private void touch(String[] w, long holdMillis) throws InterruptedException {
		motion(MotionEvent.ACTION_DOWN, w);
		run(holdMillis);
		motion(MotionEvent.ACTION_UP, w);
	}

	private void motion(int action, String[] w) {
		long now = SystemClock.uptimeMillis();
		// Down time equals event time for each event, so a move or up does not carry the time of
		// its down.
		MotionEvent event = MotionEvent.obtain(now, now, action, Float.parseFloat(w[1]), Float.parseFloat(w[2]), 0);
		GameMainCanvas.getInstance().onTouchEvent(event);
		event.recycle();
	}

	private void key(int keyCode) {
		// Only a down event is sent; no up follows.
		controller.get().onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	private String shot(File file) throws Exception {
		// Taken under the holder's lock, so a frame being drawn is not copied half done.
		Bitmap bitmap = surface.snapshot();
		try (FileOutputStream stream = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		GameMain game = GameMain.getInstance();
		// Window -1 means none is active.
		return " -> " + file + " (loop mode " + game.loopMode + ", window "
				+ (game.winRef != null && game.winRef.isActive ? game.winRef.windowIndex : -1) + ")";
	}

	/** Intents the game started and dialogs it showed since the last step. */
	private String events() {
		StringBuilder sb = new StringBuilder();
		Intent intent;
		// Drains the queue of started activities, so each intent is printed once.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			sb.append(" [intent ").append(intent.getAction()).append(' ').append(intent.getData()).append(']');
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog != lastDialog) {
			lastDialog = dialog;
			sb.append(" [dialog ").append(dialog.getClass().getSimpleName()).append(']');
		}
		return sb.toString();
	}
}

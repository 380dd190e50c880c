package ui;

import game.screen.GameController;
import game.screen.ScreenController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import ng.CrimeScene;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet once in MicroEmulator's headless mode and presses keys on its
 * canvas the way the phone does, waiting for the game loop to take each one.
 */
public class Phone {

	public static final int LEFT_SOFT = -1, RIGHT_SOFT = -4;
	public static final int UP = Canvas.KEY_NUM2, LEFT = Canvas.KEY_NUM4, FIRE = Canvas.KEY_NUM5,
			RIGHT = Canvas.KEY_NUM6, DOWN = Canvas.KEY_NUM8;

	public static CommandCanvas canvas;
	public static GameController game;

	/** Starts the MIDlet in MicroEmulator, with the game's Speed-factor of tests.jad (a tick of 10 ms). */
	public static void launch() throws Exception {
		String jad = new java.io.File(Phone.class.getResource("/tests.jad").toURI()).getPath();
		Headless.main(new String[] { "--rms", "memory", "--propertiesjad", jad, "--appclassloader", "system",
				"ng.CrimeScene" });
		for (int i = 0; i < 400 && !(CrimeScene.display.getCurrent() instanceof CommandCanvas); i++)
			Thread.sleep(25);
		canvas = (CommandCanvas) CrimeScene.display.getCurrent();
		game = canvas.controller;
	}

	/**
	 * Starts the MIDlet and waits for the blinking prompt after loading. From then on what the
	 * phone prints as an error (MicroEmulator prints what a paint throws) is kept for errors().
	 */
	public static void start() throws Exception {
		if (game == null)
			launch();
		for (int i = 0; i < 800 && game.introStep < 15; i++)
			Thread.sleep(25);
		ticks(2);
		System.setErr(new PrintStream(new TeeOutputStream(System.err, errors), true));
	}

	private static final ByteArrayOutputStream errors = new ByteArrayOutputStream();

	/** What was printed as an error since start(). */
	public static String errors() {
		return errors.toString();
	}

	private static class TeeOutputStream extends OutputStream {
		private final OutputStream a, b;

		TeeOutputStream(OutputStream a, OutputStream b) {
			this.a = a;
			this.b = b;
		}

		public void write(int c) throws IOException {
			a.write(c);
			b.write(c);
		}
	}

	/** Waits until the game loop has run n whole ticks. */
	public static void ticks(int n) {
		long last = game.lastTick;
		for (int seen = 0, i = 0; seen <= n && i < 2000; i++) {
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			if (game.lastTick != last) {
				last = game.lastTick;
				seen++;
			}
		}
	}

	/** Presses and releases keys one after another, as the phone sends them. */
	public static void press(int... keyCodes) {
		for (int i = 0; i < keyCodes.length; i++) {
			canvas.keyPressed(keyCodes[i]);
			canvas.keyReleased(keyCodes[i]);
			ticks(6);
		}
	}

	/** Presses a key that moves within the screen n times (one tick each). */
	public static void move(int keyCode, int n) {
		for (int i = 0; i < n; i++) {
			canvas.keyPressed(keyCode);
			canvas.keyReleased(keyCode);
			ticks(2);
		}
	}

	/** The in-game screen now showing: one of ScreenController's STATE_ values. */
	public static byte screen() {
		try {
			Field kind = ScreenController.class.getDeclaredField("kind");
			kind.setAccessible(true);
			return kind.getByte(game.screen);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

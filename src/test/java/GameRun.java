import java.io.File;
import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs PMMIDlet as the README starts it: MicroEmulator's headless mode with the suite on
 * --appclasspath, so the MIDlet and GameCanvas come from MicroEmulator's class loader. Keys go in
 * as the emulator gives them; the game's state is read from GameCanvas's static fields.
 */
public class GameRun {

	// key codes as MicroEmulator gives them
	static final int FIRE = -5, LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static Class<?> game;

	public interface Check {
		boolean ok() throws Exception;
	}

	/** Starts the MIDlet with a record store in memory. */
	static void start() throws Exception {
		start("memory");
	}

	/** Starts the MIDlet; rms is MicroEmulator's --rms value, memory or file. */
	static void start(final String rms) throws Exception {
		final String suite = new File("target/classes").getAbsolutePath();
		Thread emulator = new Thread(new Runnable() {
			public void run() {
				Headless.main(new String[] { "--rms", rms, "--appclasspath", suite, "PMMIDlet" });
			}
		});
		emulator.setDaemon(true);
		emulator.start();
		if (!waitFor(20000, new Check() {
			public boolean ok() {
				return MIDletBridge.getCurrentMIDlet() != null
						&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals("PMMIDlet");
			}
		})) {
			throw new AssertionError("PMMIDlet did not start");
		}
		game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCanvas");
	}

	static Object get(String name) throws Exception {
		Field f = game.getField(name);
		return f.get(null);
	}

	static void set(String name, Object value) throws Exception {
		game.getField(name).set(null, value);
	}

	static int num(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	static boolean flag(String name) throws Exception {
		return ((Boolean) get(name)).booleanValue();
	}

	static int state() throws Exception {
		return num("currentState");
	}

	/** The hero's centre (body 0) in whole world units. */
	static int heroX() throws Exception {
		return ((int[]) get("bodyX"))[0] >> 16;
	}

	static int heroY() throws Exception {
		return ((int[]) get("bodyY"))[0] >> 16;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static void press(int key) {
		display().keyPressed(key);
	}

	static void release(int key) {
		display().keyReleased(key);
	}

	/** A key press long enough for the game's frames to see it go down and up. */
	static void tap(int key) throws Exception {
		press(key);
		Thread.sleep(150);
		release(key);
		Thread.sleep(150);
	}

	static void hold(int key, long ms) throws Exception {
		press(key);
		Thread.sleep(ms);
		release(key);
		Thread.sleep(100);
	}

	static boolean waitFor(long ms, Check check) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (check.ok()) {
				return true;
			}
			Thread.sleep(20);
		}
		return check.ok();
	}

	static boolean waitState(final int want, long ms) throws Exception {
		return waitFor(ms, new Check() {
			public boolean ok() throws Exception {
				return state() == want;
			}
		});
	}

	/** Taps the key until the state is reached. */
	static boolean tapUntil(int key, final int want, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (state() == want) {
				return true;
			}
			tap(key);
		}
		return state() == want;
	}

	/** Holds the key until the check passes; false if it never did. */
	static boolean holdUntil(int key, long ms, Check check) throws Exception {
		press(key);
		try {
			return waitFor(ms, check);
		} finally {
			release(key);
			Thread.sleep(100);
		}
	}

	/** Turns the open carousel (language or audio) by steps, then chooses with fire. */
	static void chooseInCarousel(int steps) throws Exception {
		waitFor(3000, new Check() {
			public boolean ok() throws Exception {
				return num("carouselState") == 1;
			}
		});
		final int step = num("carouselStep");
		for (int i = 0; i < steps; i++) {
			final int from = num("carouselAngle");
			// the right key turns the carousel back; let go past half a step, it settles on the next
			holdUntil(RIGHT, 3000, new Check() {
				public boolean ok() throws Exception {
					int turned = (from - num("carouselAngle") + 360) % 360;
					return turned > step / 2 + 4;
				}
			});
			waitFor(3000, new Check() {
				public boolean ok() throws Exception {
					return num("carouselAngle") % step == 0;
				}
			});
		}
		tap(FIRE);
	}

	/** From the start: English, the given audio choice (0 off, 1 on), the logos skipped. */
	static void toTitle(int audio) throws Exception {
		waitState(0, 10000);
		chooseInCarousel(0);
		waitFor(5000, new Check() {
			public boolean ok() throws Exception {
				return state() == 0 && num("menuType") == 1;
			}
		});
		chooseInCarousel(audio);
		waitState(1, 5000);
		tapUntil(FIRE, 7, 20000);
	}

	/** From the title to the hub, with the chapter's intro script played through. */
	static void toHub(int audio) throws Exception {
		toTitle(audio);
		tapUntil(FIRE, 5, 10000);
		finishScripts();
	}

	/** Moves each script on with fire until the hub (state 2) is back and idle. */
	static void finishScripts() throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			if (state() == 2 && num("nextState") == 2 && !flag("introSkipped")) {
				Thread.sleep(500);
				if (state() == 2) {
					return;
				}
			}
			tap(FIRE);
		}
	}

	/** Walks the hero in the ship to x (world units): steps that shorten as it gets near. */
	static void walkTo(int x) throws Exception {
		for (int i = 0; i < 60; i++) {
			int dx = x - heroX();
			if (Math.abs(dx) <= 6) {
				return;
			}
			hold(dx > 0 ? RIGHT : LEFT, Math.min(Math.abs(dx) * 3, 400));
			waitStill();
		}
	}

	/** Waits until the hero stops moving sideways. */
	static void waitStill() throws Exception {
		int last = heroX();
		for (int i = 0; i < 40; i++) {
			Thread.sleep(100);
			int x = heroX();
			if (x == last) {
				return;
			}
			last = x;
		}
	}

	/** Walks under the ship icon of a hub item and jumps into it. */
	static void useItem(int item) throws Exception {
		// icons hang every 120 units from x 170, items 1..6, 8 and 9 (there is no item 7)
		int slot = item < 7 ? item - 1 : item - 2;
		walkTo(170 + 120 * slot);
		tap(UP);
	}
}

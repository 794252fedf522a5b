import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayAccess;
import org.microemu.Injected;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletThread;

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

	/**
	 * For tests of single rules: a second GameCanvas class, loaded by a MicroEmulator MIDlet class
	 * loader of its own over the same suite, next to the started MIDlet. It uses the emulator's
	 * resources and record stores as the game does, but its statics are apart from the running
	 * game's, and no thread runs it. get, set and call then work on it.
	 */
	static void startCopy() throws Exception {
		start();
		waitState(0, 15000);
		MIDletClassLoader loader = new MIDletClassLoader(GameRun.class.getClassLoader());
		loader.addURL(new File("target/classes").toURI().toURL());
		loader.disableClassPreporcessing(Injected.class);
		loader.disableClassPreporcessing(MIDletThread.class);
		game = loader.loadClass("GameCanvas");
		canvas = game.getConstructor().newInstance();
	}

	static Object canvas;

	/** Calls the method of that name whose parameters take the arguments (on the copy's canvas if not static). */
	static Object call(String name, Object... args) throws Exception {
		for (Method m : game.getMethods()) {
			if (m.getName().equals(name) && takes(m.getParameterTypes(), args)) {
				try {
					return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : canvas, args);
				} catch (InvocationTargetException e) {
					throw (Exception) e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	static boolean takes(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			if (args[i] == null ? types[i].isPrimitive() : !boxed(types[i]).isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	static Class<?> boxed(Class<?> type) {
		return type == int.class ? Integer.class : type == short.class ? Short.class : type == long.class ? Long.class
				: type == byte.class ? Byte.class : type == boolean.class ? Boolean.class : type;
	}

	static Object get(String name) throws Exception {
		Field f = game.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static void set(String name, Object value) throws Exception {
		Field f = game.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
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

	/**
	 * Waits for the state and then for two of its frames, so that its enter step, which may clear
	 * the keys while it loads, is over.
	 */
	static boolean waitState(final int want, long ms) throws Exception {
		return waitFor(ms, new Check() {
			public boolean ok() throws Exception {
				return state() == want;
			}
		}) && frames(2) && state() == want;
	}

	/** Waits until the game has finished n more frames. */
	static boolean frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			final long last = ((Long) get("lastFrameTime")).longValue();
			if (!waitFor(3000, new Check() {
				public boolean ok() throws Exception {
					return ((Long) get("lastFrameTime")).longValue() != last;
				}
			})) {
				return false;
			}
		}
		return true;
	}

	/** Polls the state until want is reached; gives the states passed through, want last. */
	static List<Integer> statesUntil(int want, long ms) throws Exception {
		List<Integer> seen = new ArrayList<Integer>();
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			int s = state();
			if (seen.isEmpty() || seen.get(seen.size() - 1) != s) {
				seen.add(s);
			}
			if (s == want) {
				break;
			}
			Thread.sleep(5);
		}
		return seen;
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

	/** Waits for a script (state 5) to show a line and gives the line. */
	static String line() throws Exception {
		waitFor(5000, new Check() {
			public boolean ok() throws Exception {
				return state() == 5 && num("dashCount") == 1;
			}
		});
		return state() == 5 ? (String) get("dashLabel") : null;
	}

	/** Moves the script on with fire once its line is shown in full. */
	static void moveOn() throws Exception {
		waitFor(5000, new Check() {
			public boolean ok() throws Exception {
				return flag("waitingForKey");
			}
		});
		tap(FIRE);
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

	/**
	 * Walks the hero in the ship to x (world units). The hero speeds up while a key is held and
	 * slides on for eight to nine times its speed per 100 ms once it is let go, so a long walk lets go
	 * early; short steps then close the gap.
	 */
	static void walkTo(int x) throws Exception {
		int way = x > heroX() ? 1 : -1;
		if (way * (x - heroX()) > 40) {
			press(way > 0 ? RIGHT : LEFT);
			int last = heroX();
			for (int i = 0; i < 200; i++) {
				Thread.sleep(100);
				int now = heroX();
				if (way * (x - now - 8 * (now - last)) < 10) {
					break;
				}
				last = now;
			}
			release(way > 0 ? RIGHT : LEFT);
			waitStill();
		}
		for (int i = 0; i < 40; i++) {
			int dx = x - heroX();
			if (Math.abs(dx) <= 6) {
				return;
			}
			hold(dx > 0 ? RIGHT : LEFT, Math.min(Math.abs(dx) * 3, 300));
			waitStill();
		}
	}

	/** Waits until the hero (nearly) stops moving sideways. */
	static void waitStill() throws Exception {
		int last = heroX();
		for (int i = 0; i < 50; i++) {
			Thread.sleep(100);
			int x = heroX();
			if (Math.abs(x - last) <= 1) {
				return;
			}
			last = x;
		}
	}

	/**
	 * Walks under the ship icon of a hub item and jumps into it. The icons (bodies of the item's
	 * type) swing on springs, so the hero goes under the spring's fixed end.
	 */
	static void useItem(int item) throws Exception {
		byte[] types = (byte[]) get("bodyType");
		int[] from = (int[]) get("jointStart");
		int[] to = (int[]) get("jointEnd");
		int x = -1;
		for (int j = 17; j < from.length; j++) { // the level file's joints come after the 17 of the hero
			if (types[to[j]] == item) {
				x = ((int[]) get("bodyX"))[from[j]] >> 16;
			}
		}
		if (x < 0) {
			throw new AssertionError("no icon for item " + item);
		}
		for (int i = 0; i < 3; i++) {
			walkTo(x);
			tap(UP);
			// a touched icon stores the item (pendingItem) until the hero lands, which then runs it
			if (waitFor(2000, new Check() {
				public boolean ok() throws Exception {
					return num("pendingItem") != 0 || num("menuAction") != 0 || state() != 2;
				}
			})) {
				return;
			}
		}
	}
}

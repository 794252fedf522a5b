/*
 * Drives the real MIDlet through the ship hub with emulator key events, the tests running in name
 * order so each starts where the last left off: from the title with audio on into the intro
 * scripts, then walking, jumping and item icons, the holodeck, credits, the sound and vibration
 * toggles, and pausing. State is read from GameCanvas's static fields while the game thread runs,
 * so most checks poll with waitFor rather than assert at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** The ship hub: scripts, music, walking and items, options, credits, holodeck, pause. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HubTest extends GameRun {

	@BeforeClass
	public static void toTheTitle() throws Exception {
		start();
		// Audio choice 1 turns sound on, which the music test relies on.
		toTitle(1);
	}

	@Test
	public void a_scriptLinesMoveOnWithKeysAndSkip() throws Exception {
		// State 5 is a script; fire is tapped until the title gives way to it.
		tapUntil(FIRE, 5, 5000);
		assertEquals("the chapter's intro", "Chapter 1. A new planet waits for us.", line());
		assertEquals("spoken by speaker 0", 0, num("dashSpeaker"));
		assertNotNull("with the speakers' portraits", get("dashImages"));
		moveOn();
		assertTrue("fire moves on to the next script", waitFor(5000, new Check() {
			public boolean ok() throws Exception {
				return "Walk with 4 and 6, jump with 2.".equals(line());
			}
		}));
		// Two frames let the new script's enter step pass, since it may clear the keys and swallow
		// the press.
		frames(2);
		press(SOFT_RIGHT);
		// The soft key is held while the state is polled every few ms, so the fade state 6 is
		// caught on the way to the hub state 2.
		List<Integer> seen = statesUntil(2, 5000);
		release(SOFT_RIGHT);
		assertTrue("the right soft key skips through a fade: " + seen, seen.contains(6));
		assertEquals("back in the hub", 2, state());
		assertNull("the script is over", get("script"));
	}

	@Test
	public void b_hubMusicPlays() throws Exception {
		assertTrue(waitState(2, 3000));
		assertTrue(flag("soundEnabled"));
		assertEquals("the hub asks for its music, slot 2 (ship.mid)", 2, num("currentMusic"));
	}

	@Test
	public void c_heroWalksJumpsAndRunsAnItem() throws Exception {
		// between icons 1 and 2, where a jump touches neither
		int x = heroX();
		walkTo(230);
		assertTrue("6 walks right", heroX() > x + 100);
		hold(LEFT, 300);
		// waitStill lets the slide after letting go end before x is read.
		waitStill();
		assertTrue("4 walks left", heroX() < 225);
		walkTo(230);
		final int y = heroY();
		press(UP);
		assertTrue("2 jumps", waitFor(2000, new Check() {
			public boolean ok() throws Exception {
				// Y shrinks upward, so a jump lowers heroY by more than 10.
				return heroY() < y - 10;
			}
		}));
		release(UP);
		useItem(2);
		// No level is in progress yet, so item 2 has nothing to restart.
		assertEquals("touching icon 2 runs item 2", "There is no level to restart.", line());
		finishScripts();
	}

	@Test
	public void d_holodeckAndBack() throws Exception {
		useItem(3);
		assertEquals("Off to the holodeck!", line());
		assertTrue("then the holodeck level", tapUntil(FIRE, 4, 10000));
		assertEquals("level -1", -1, num("currentLevel"));
		assertEquals("the level world", 1, num("activeLevel"));
		frames(2);
		tap(SOFT_RIGHT);
		assertTrue("the right soft key leaves it", waitState(2, 5000));
		assertEquals("for the ship world", 0, num("activeLevel"));
	}

	@Test
	public void e_creditsScrollAndGoBack() throws Exception {
		useItem(4);
		assertTrue("item 4 shows the credits", waitState(8, 5000));
		assertEquals("CREDITS", ((String[]) get("labels"))[0].trim());
		int page = num("menuPage");
		hold(UP, 600);
		assertTrue("2 scrolls the text down", num("menuPage") > page);
		page = num("menuPage");
		hold(DOWN, 600);
		assertTrue("8 scrolls it up", num("menuPage") < page);
		tap(SOFT_LEFT);
		assertTrue("the left soft key goes back to the hub", waitState(2, 5000));
	}

	@Test
	public void f_soundAndVibrationTurnOffAndOn() throws Exception {
		// Item 5 toggles sound: it is on from the title, so this first use turns it off.
		useItem(5);
		assertEquals("Sound off.", line());
		assertFalse(flag("soundEnabled"));
		finishScripts();
		useItem(5);
		assertEquals("Sound on.", line());
		assertTrue(flag("soundEnabled"));
		finishScripts();

		final List<Integer> vibrations = new ArrayList<Integer>();
		final Device device = DeviceFactory.getDevice();
		// A proxy stands in for the emulator's device, recording each vibrate duration and passing
		// every call on to the real device.
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] { Device.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (method.getName().equals("vibrate")) {
							vibrations.add((Integer) args[0]);
						}
						return method.invoke(device, args);
					}
				}));
		try {
			useItem(6);
			assertEquals("Vibration on.", line());
			assertTrue(flag("vibrationEnabled"));
			finishScripts();
			// The game's static vibrate is called directly, so the count shows whether the game
			// passes it on to the device.
			game.getMethod("vibrate", int.class).invoke(null, 200);
			assertEquals("the game's vibration reaches the display", 1, vibrations.size());
			useItem(6);
			assertEquals("Vibration off.", line());
			finishScripts();
			game.getMethod("vibrate", int.class).invoke(null, 200);
			assertEquals("and not once it is off", 1, vibrations.size());
		} finally {
			// Restored in finally, so the real device is back even if an assert fails.
			DeviceFactory.setDevice(device);
		}
	}

	@Test
	public void g_pauseStopsTheGameUntilResumed() throws Exception {
		finishScripts();
		Display display = display().getDisplay();
		Displayable canvas = display.getCurrent();
		// Showing another Displayable takes the canvas off screen, which is what pauses the game
		// here.
		display.setCurrent(new Form("away"));
		assertTrue("hiding the canvas pauses", waitFor(2000, new Check() {
			public boolean ok() throws Exception {
				return flag("paused");
			}
		}));
		display.setCurrent(canvas);
		assertFrozen();
		final long resumed = System.currentTimeMillis();
		// 53 is the key code of the 5 key.
		tap(53);
		assertTrue("key 5 resumes", waitFor(2000, new Check() {
			public boolean ok() throws Exception {
				return !flag("paused");
			}
		}));
		assertTrue("and the hub's music is asked for again", waitFor(2000, new Check() {
			public boolean ok() throws Exception {
				// startTime is compared with the time just before the tap; a value at or after it
				// means the music was started again.
				return (Long) get("startTime") >= resumed;
			}
		}));

		MIDletBridge.getMIDletAccess().pauseApp();
		// Checked at once, without waitFor: pauseApp must have set paused by the time it returns.
		assertTrue("pauseApp pauses", flag("paused"));
		assertFrozen();
		tap(SOFT_LEFT);
		assertTrue("the left soft key resumes", waitFor(2000, new Check() {
			public boolean ok() throws Exception {
				return !flag("paused");
			}
		}));
		int x = heroX();
		hold(RIGHT, 400);
		assertTrue("and the hero walks again", heroX() > x);
	}

	// While paused the overlay is drawn and the world stands still, even with a key held.
	static void assertFrozen() throws Exception {
		// The sleep gives the game frames to draw the overlay, which clears pauseRequested.
		Thread.sleep(300);
		assertFalse("the pause overlay is drawn", flag("pauseRequested"));
		int x = heroX();
		hold(RIGHT, 400);
		assertEquals("the hero stays put", x, heroX());
		assertTrue("still paused", flag("paused"));
	}
}

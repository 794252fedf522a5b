/*
 * Plays chapter 1's level on the real MIDlet, starting from the hub with audio off, the tests
 * running in name order so each begins where the last stopped: entering through the fly-in, moving
 * and reaching the level's script, losing all energy, then leaving, resuming and restarting.
 * startX, recorded when the level first starts, is the yardstick for every later restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Chapter 1's level: start it, play it, lose it, leave it and come back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest extends GameRun {

	static int startX; // where the level puts the hero

	@BeforeClass
	public static void toTheHub() throws Exception {
		start();
		toHub(0);
	}

	@Test
	public void a_item1StartsTheChapter() throws Exception {
		useItem(1);
		assertEquals("the start script", "Off we go to planet 1!", line());
		// State 3 is the fly-in, reached by tapping through the start script.
		assertTrue("then the fly-in", tapUntil(FIRE, 3, 10000));
		assertEquals("with the planet's name", "Planet 1", get("messageText"));
		assertTrue("the prompt comes up", waitFor(10000, new Check() {
			public boolean ok() throws Exception {
				// A bannerTimer past 120 is taken as the prompt being up, and the test waits for
				// it before pressing fire.
				return num("bannerTimer") > 120;
			}
		}));
		tap(FIRE);
		assertTrue("then the level", waitState(4, 5000));
		assertEquals("chapter 1's level", 0, num("currentLevel"));
		assertEquals("in the level world", 1, num("activeLevel"));
		startX = heroX();
	}

	@Test
	public void b_rocketDropsInAndKeysMoveTheHero() throws Exception {
		// Read right after entering: the timer is below 100 while the rocket drops, and skipping
		// sets it to 100 or more.
		assertTrue("the rocket drops in", num("dropInTimer") < 100);
		tap(SOFT_RIGHT);
		assertTrue("the right soft key skips it", num("dropInTimer") >= 100);
		waitLanded();
		int x = heroX();
		hold(RIGHT, 500);
		assertTrue("6 moves the hero right", heroX() > x + 10);
		final int y = heroY();
		press(UP);
		assertTrue("2 makes it jump", waitFor(2000, new Check() {
			public boolean ok() throws Exception {
				return heroY() < y - 10;
			}
		}));
		release(UP);
		// the level's spot, between the start and the exit, plays its script; short steps, so the
		// hero does not slide on into the exit
		for (int i = 0; i < 40 && state() == 4; i++) {
			// Each short step is followed by waitStill, and the loop stops as soon as the script
			// takes the state away from 4.
			hold(RIGHT, 150);
			waitStill();
		}
		assertEquals("A signpost on planet 1: the exit is to the right.", line());
		// A returnState of 4 sends the game back to the level once the script ends.
		assertEquals("over the level", 4, num("returnState"));
		assertTrue("which goes on after it", tapUntil(FIRE, 4, 10000));
	}

	@Test
	public void c_losingRestartsTheLevel() throws Exception {
		waitLanded();
		// the left wall is a hazard
		assertTrue("energy runs out", holdUntil(LEFT, 20000, new Check() {
			public boolean ok() throws Exception {
				return num("energy") < 1;
			}
		}));
		assertTrue("the blow-up runs", waitFor(3000, new Check() {
			public boolean ok() throws Exception {
				return num("restartCountdown") < 60;
			}
		}));
		assertTrue("and the level starts again", waitFor(10000, new Check() {
			public boolean ok() throws Exception {
				// 500 is the energy the level starts with, so reaching it marks the restart.
				return num("energy") == 500;
			}
		}));
		assertEquals(0, num("currentLevel"));
		assertEquals("from its start", startX, heroX(), 2);
		tapUntil(FIRE, 4, 10000);
	}

	@Test
	public void d_leaveForTheHubResumeAndRestart() throws Exception {
		tap(SOFT_RIGHT); // skip the rocket
		waitLanded();
		hold(RIGHT, 300);
		waitLanded();
		// x is read only after the hero has stopped, so the resumed level can be compared with it
		// to within 2 units.
		int x = heroX();
		tap(SOFT_RIGHT);
		assertTrue("the right soft key goes to the hub", waitState(2, 5000));
		assertTrue("with the level in progress", flag("levelInProgress"));

		useItem(1);
		assertTrue("item 1 resumes the level", waitState(4, 5000));
		assertEquals("where it was left", x, heroX(), 2);

		frames(2);
		tap(SOFT_RIGHT);
		assertTrue(waitState(2, 5000));
		useItem(2);
		assertEquals("item 2 asks", "Restart this level?", line());
		frames(2);
		// The left soft key answers yes.
		tap(SOFT_LEFT);
		assertTrue("yes restarts the level", waitState(4, 5000));
		assertTrue("from its start", waitFor(5000, new Check() {
			public boolean ok() throws Exception {
				return Math.abs(heroX() - startX) <= 2 && num("energy") == 500;
			}
		}));
	}

	/** Waits until the dropped-in hero stands still on the ground. */
	static void waitLanded() throws Exception {
		waitFor(10000, new Check() {
			public boolean ok() throws Exception {
				return num("dropInTimer") >= 100;
			}
		});
		// The sleep covers the fall after the drop-in before waitStill checks for sideways motion.
		Thread.sleep(1000);
		waitStill();
	}
}

/*
 * Starts the whole MIDlet once and drives it through its opening screens with simulated keys,
 * checking the game's fields after each step. Name order makes the tests one sequence: each begins
 * where the one before left the game, so they must run a_ to e_, and an early failure breaks the
 * ones after. Waits poll the game with a time limit instead of sleeping a fixed time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The first screens, in the order a player meets them: start, language, audio, logos, title. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameRun {

	@BeforeClass
	public static void startMidlet() throws Exception {
		start();
	}

	@Test
	public void a_startEntersTheLanguageChoice() throws Exception {
		assertTrue("the state loop enters state 0", waitState(0, 15000));
		assertEquals("the canvas is on the display", "GameCanvas", display().getCurrent().getClass().getName());
		assertTrue("the index is loaded", num("count") > 0);
		for (Object icon : (Object[]) get("softIcons")) {
			assertNotNull("every soft-key icon is loaded", icon);
		}
		assertEquals("four font slots", 4, ((Object[]) get("fontImages")).length);
		assertEquals("the carousel shows the languages", 0, num("menuType"));
	}

	@Test
	public void b_languageChoiceTurnsAndChooses() throws Exception {
		// Holds no key until carouselState reaches 1.
		waitFor(3000, new Check() {
			public boolean ok() throws Exception {
				return num("carouselState") == 1;
			}
		});
		// 200 ms of left turns the carousel less than half a flag, so after release it eases back
		// to angle 0 instead of moving on.
		hold(LEFT, 200);
		assertTrue("the left key turns the carousel", num("carouselAngle") > 0);
		assertTrue("short of half a flag it turns back", waitFor(3000, new Check() {
			public boolean ok() throws Exception {
				return num("carouselAngle") == 0;
			}
		}));
		// One step right from English selects French, index 1.
		chooseInCarousel(1);
		assertTrue("the audio choice follows", waitFor(5000, new Check() {
			public boolean ok() throws Exception {
				return state() == 0 && num("menuType") == 1;
			}
		}));
		assertEquals("one turn to the right is French", 1, num("language"));
		assertEquals("texts now come from text_fr.bin", -24943 /* crc16("text_fr.bin") */, ((Short) get("textResourceId")).shortValue());
		assertNull("no English text is kept", get("strings"));
	}

	@Test
	public void c_audioOnLoadsTheMusic() throws Exception {
		// Position 1 of the audio carousel turns sound on.
		chooseInCarousel(1);
		assertTrue("the logos follow", waitState(1, 5000));
		assertTrue("sound is on", flag("soundEnabled"));
		// players are made when first played (and may not open on a machine without a sound device)
		assertEquals("the hub's music is set up in slot 2", "ship", ((String[]) get("soundNames"))[2]);
	}

	@Test
	public void d_logoPhasesEndOnTheirOwnOrOnAKey() throws Exception {
		assertEquals(0, num("logoPhase"));
		long t = System.currentTimeMillis();
		assertTrue("phase 0 ends on its own", waitFor(5000, new Check() {
			public boolean ok() throws Exception {
				return num("logoPhase") == 1;
			}
		}));
		// More than 1500 ms must have passed, so phase 0 ended on its timer and not on a key.
		assertTrue("after its time", System.currentTimeMillis() - t > 1500);
		List<Integer> phases = new ArrayList<Integer>();
		phases.add(1);
		// Taps fire until the state leaves 1 or ten phases are recorded.
		while (state() == 1 && phases.size() < 10) {
			tap(FIRE);
			frames(2); // the release is seen before the phase is read
			int phase = num("logoPhase"); // phase 6 only leaves for the title
			// A phase read again after a tap is recorded once, so the list holds each phase in the
			// order the taps ended them.
			if (state() == 1 && phase < 6 && phase != phases.get(phases.size() - 1)) {
				phases.add(phase);
			}
		}
		assertEquals("a key ends each later phase in turn", Arrays.asList(1, 2, 3, 4, 5), phases);
		assertTrue("then the title", waitState(7, 3000));
	}

	@Test
	public void e_titleFadesIntoTheHub() throws Exception {
		assertTrue(waitState(7, 3000));
		assertEquals("the prompt in the chosen language", "Appuyez sur 5", get("pressKeyText"));
		// Fire is held while states are gathered up to 2, so the list holds every state passed on
		// the way, the fade state 6 among them.
		press(FIRE);
		List<Integer> seen = statesUntil(2, 5000);
		release(FIRE);
		assertTrue("fire starts the fade: " + seen, seen.contains(6));
		assertEquals("which ends in the hub: " + seen, 2, (int) seen.get(seen.size() - 1));
	}
}

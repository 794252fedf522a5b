/*
 * Runs small int arrays of script code through runScript from a given position, with or without
 * skipping, and checks the position it returns and the fields each opcode sets. The class setup
 * loads the resources, enters script 0 and sets the pending text id once for all tests. Each test
 * then starts from a script that is not waiting, in mode 0 on level 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** The script opcodes: runScript runs from a position until it must wait and gives the next one. */
public class ScriptRulesTest extends GameRun {

	// a misread in the game's readers can loop for ever (a short pack)
	@Rule
	public Timeout limit = Timeout.seconds(20);

	@BeforeClass
	public static void copy() throws Exception {
		startCopy();
		// as at the game's start and on entering a script: index, fonts, the script's font and images
		call("loadResources");
		set("script", new int[] { 0 });
		call("enterScript", 0);
		call("setPendingId", (short) 133); // text_en.bin
	}

	/**
	 * Without this reset a flag such as letterbox or waiting, left set by an earlier test, would
	 * make the later assertions meaningless.
	 */
	@Before
	public void freshScript() throws Exception {
		set("activeLevel", 1);
		set("scriptMode", 0);
		for (String f : new String[] { "waiting", "waitingForKey", "waitingForText", "letterbox", "scriptSuspended" }) {
			set(f, false);
		}
		set("stateChangePending", false);
	}

	/**
	 * Returns the position where runScript stopped: the slot after the opcode that made it wait,
	 * or the array's length.
	 */
	static int run(int pos, boolean skipping, int... code) throws Exception {
		return (Integer) call("runScript", code, pos, skipping);
	}

	@Test
	public void opcode0EndsTheFramesRunAndTheNextGoesOn() throws Exception {
		// 11 1 sets letterbox and 0 ends the run at 3; from 3, 11 0 clears it and the array ends
		// at 5.
		int[] code = { 11, 1, 0, 11, 0 };
		assertEquals(3, run(0, false, code));
		assertTrue(flag("letterbox"));
		assertEquals(5, run(3, false, code));
		assertFalse(flag("letterbox"));
	}

	@Test
	public void unknownOpcodeIsPassedOver() throws Exception {
		// 18 takes one slot here, so 11 1 still runs and the run ends at 3.
		assertEquals(3, run(0, false, 18, 11, 1));
		assertTrue(flag("letterbox"));
	}

	@Test
	public void waitsForATimeOrAKey() throws Exception {
		long now = System.currentTimeMillis();
		// 150 hundredths is 1500 ms from now, allowing 100 ms for the call itself; opcode 1 stops
		// at 2, after its argument.
		assertEquals(2, run(0, false, 1, 150));
		assertTrue(flag("waiting"));
		assertEquals("hundredths of a second", now + 1500, ((Long) get("waitUntil")).longValue(), 100);
		assertEquals(1, run(0, false, 2));
		assertTrue(flag("waitingForKey"));
	}

	@Test
	public void cameraTargetsTakeOneOrTwoArguments() throws Exception {
		set("originX", 7 << 16);
		// Traced: 3 40 50 is a point, 3 5 is origin code 5 and copies originX into targetX, 11 1
		// ends at 7; targets are 16.16 fixed point.
		assertEquals("a point is x and y, the origin one code", 7, run(0, false, 3, 40, 50, 3, 5, 11, 1));
		assertEquals(7 << 16, num("targetX"));
		assertTrue("so the next opcode is found", flag("letterbox"));
		assertEquals(3, run(0, false, 4, 40, 50));
		assertEquals(40 << 16, num("targetX"));
		assertEquals(50 << 16, num("targetY"));
		assertTrue("a move waits to arrive", flag("moving") && flag("waiting"));
		// once the story is flipped (after the last chapter), x counts from the world's right edge
		set("storyFlipped", true);
		set("worldWidth", 400 << 16);
		// Flipped, x 40 becomes 400 minus 40, so 360.
		run(0, false, 3, 40, 50);
		set("storyFlipped", false);
		assertEquals(360 << 16, num("targetX"));
	}

	@Test
	public void lineShowsTheTextOfItsIdAndWaitsForIt() throws Exception {
		// Opcode 5 takes a text id and a speaker and stops at 3 until the text is done.
		assertEquals(3, run(0, false, 5, 0x1000F, 2));
		assertEquals("Press 5", get("dashLabel"));
		assertEquals(2, num("dashSpeaker"));
		assertTrue(flag("waitingForText"));
	}

	@Test
	public void suspendGoesToAStateUnlessSkipping() throws Exception {
		// Not skipping, 8 103 sets state 6 with parameter 103 and stops at 2; skipping, it sets
		// neither and runs on through 11 1 to 4.
		int[] code = { 8, 103, 11, 1 };
		assertEquals("the script stops after it", 2, run(0, false, code));
		assertTrue(flag("scriptSuspended"));
		assertEquals(6, num("nextState"));
		assertEquals(103, num("stateParam"));
		set("scriptSuspended", false);
		set("nextState", 0);
		assertEquals("skipping passes over it", 4, run(0, true, code));
		assertFalse(flag("scriptSuspended"));
		assertEquals(0, num("nextState"));
		assertTrue(flag("letterbox"));
	}

	@Test
	public void closeupModeReadsItsThreeExtraArguments() throws Exception {
		// Mode 3 reads 50, 25 and 0 as well, so 11 1 starts at 5 and ends at 7; planetX is 50
		// percent of 72.
		assertEquals(7, run(0, false, 9, 3, 50, 25, 0, 11, 1));
		assertEquals(3, num("scriptMode"));
		assertEquals("a percentage of 72", 36, num("planetX"));
		assertTrue(flag("letterbox"));
	}
}

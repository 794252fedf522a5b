/*
 * Tests key edges on a thread-less GameCanvas copy: keyPressed and keyReleased are called by hand,
 * and each updateKeys call stands for one frame's sampling. Each test starts from clearKeys, so no
 * bits carry over between tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Key press and release edges: key callbacks set live bits, updateKeys samples them once a frame. */
public class InputRulesTest extends GameRun {

	@BeforeClass
	public static void copy() throws Exception {
		startCopy();
	}

	@Before
	public void noKeys() throws Exception {
		call("clearKeys");
	}

	static boolean is(String query, int bits) throws Exception {
		return (Boolean) call(query, bits);
	}

	@Test
	public void heldKeyGivesOnePressEdgeAndOneReleaseEdge() throws Exception {
		call("keyPressed", FIRE);
		call("updateKeys");
		// Fire maps to bit 1.
		assertTrue(is("isKeyJustPressed", 1));
		assertTrue(is("isKeyDown", 1));
		call("updateKeys");
		assertFalse("held, it is pressed only once", is("isKeyJustPressed", 1));
		assertTrue(is("isKeyDown", 1));
		call("keyReleased", FIRE);
		call("updateKeys");
		assertTrue(is("isKeyJustReleased", 1));
		assertFalse(is("isKeyDown", 1));
		call("updateKeys");
		assertFalse("released only once", is("isKeyJustReleased", 1));
	}

	@Test
	public void softKeyTappedBetweenFramesStillCountsOnce() throws Exception {
		// Pressed and released before any sample, the key still shows as pressed on the next
		// frame.
		call("keyPressed", SOFT_RIGHT);
		call("keyReleased", SOFT_RIGHT);
		call("updateKeys");
		// softKeyPressed gives its second value for the right soft key and its first for the left,
		// as the next test shows.
		assertEquals("the right soft key", 3, call("softKeyPressed", -1, 3));
		call("updateKeys");
		assertEquals("and only on that frame", -1, call("softKeyPressed", -1, 3));
	}

	@Test
	public void heldSoftKeyCountsOnceWhileOtherHeldKeysStayDown() throws Exception {
		call("keyPressed", SOFT_LEFT);
		call("keyPressed", RIGHT);
		call("updateKeys");
		assertEquals(2, call("softKeyPressed", 2, -1));
		assertTrue("the left soft key also acts as fire", is("isKeyJustPressed", 1));
		call("updateKeys");
		// The left soft key sets bit 0x800 as well as fire's bit 1; both are gone the frame after,
		// though the key was never released.
		assertFalse("held, it is dropped after one frame", is("isKeyDown", 0x800 | 1));
		// 16 is the right key's bit.
		assertTrue("while other held keys stay down", is("isKeyDown", 16));
	}
}

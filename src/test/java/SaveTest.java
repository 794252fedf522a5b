import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * What outlives a level or the MIDlet: winning saves the next chapter, exit ends the MIDlet,
 * and the chapter is there again when the MIDlet starts anew. The record store is MicroEmulator's
 * file store, kept under a fresh user.home.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest extends GameRun {

	@BeforeClass
	public static void toTheHub() throws Exception {
		File home = Files.createTempDirectory(new File("target").toPath(), "home").toFile();
		System.setProperty("user.home", home.getAbsolutePath());
		start("file");
		toHub(0);
	}

	@Test
	public void a_reachingTheExitSavesTheNextChapter() throws Exception {
		useItem(1);
		tapUntil(FIRE, 3, 10000);
		frames(2);
		tap(SOFT_RIGHT); // no need to wait for the prompt
		assertTrue(waitState(4, 5000));
		frames(2);
		tap(SOFT_RIGHT); // nor for the rocket
		// walk right to the exit, past the level's spot and its script
		String outro = "Planet 1 is done. Back to the ship!";
		for (int i = 0; i < 100 && !(state() == 5 && outro.equals(line())); i++) {
			if (state() == 5) {
				moveOn();
			} else {
				hold(RIGHT, 200);
			}
		}
		assertEquals("the outro plays", outro, line());
		assertEquals("the next chapter is set", 1, num("chapter"));
		assertEquals("and saved", 1, savedChapter());
		moveOn();
		assertTrue("back in the hub, the next intro plays", waitFor(30000, new Check() {
			public boolean ok() throws Exception {
				return "Chapter 2. A new planet waits for us.".equals(line());
			}
		}));
		assertEquals(2, num("returnState"));
	}

	@Test
	public void b_exitAsksAndEnds() throws Exception {
		finishScripts();
		useItem(8);
		assertEquals("item 8 asks", "Quit the game?", line());
		frames(2);
		press(SOFT_LEFT); // no release: the MIDlet may be gone before it
		assertTrue("yes ends the state loop", waitFor(5000, new Check() {
			public boolean ok() throws Exception {
				return state() == -1;
			}
		}));
		assertTrue("and the MIDlet", waitFor(5000, new Check() {
			public boolean ok() {
				return !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("PMMIDlet");
			}
		}));
	}

	@Test
	public void c_chapterSurvivesARestartAndResetClearsIt() throws Exception {
		start("file");
		assertTrue(waitState(0, 15000));
		assertEquals("the saved chapter is loaded", 1, num("chapter"));
		toHub(0);
		useItem(9);
		assertEquals("item 9 asks", "Erase all progress?", line());
		frames(2);
		tap(SOFT_LEFT);
		assertTrue("yes goes back to the title", waitState(7, 5000));
		assertEquals("with the chapter reset", 0, num("chapter"));
		assertEquals("and saved", 0, savedChapter());
		assertFalse(flag("levelInProgress"));
	}

	/** The chapter in the PMDATA record: bytes 4..7, little-endian. */
	static int savedChapter() throws Exception {
		RecordStore store = RecordStore.openRecordStore("PMDATA", false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return data[4] & 0xff | (data[5] & 0xff) << 8 | (data[6] & 0xff) << 16 | data[7] << 24;
	}
}

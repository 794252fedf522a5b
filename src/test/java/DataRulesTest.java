/*
 * Checks the game's data readers on a thread-less copy of GameCanvas: the pack index, seeks and
 * the per-entry cache of getBytes, the string table chosen by setPendingId, and the nine-byte
 * PMDATA save record. Expected bytes are cut straight from head.bfc and 0.bfc by the offsets and
 * sizes the game parsed, so the reader is compared with the raw pack. The seek test puts flags and
 * the cache back in a finally block, because the cache test may run after it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** The rules the game's data rests on: the packs' index, seek and cache, the string table, the save record. */
public class DataRulesTest extends GameRun {

	// a misread in the game's readers can loop for ever (a short pack)
	@Rule
	public Timeout limit = Timeout.seconds(20);

	static byte[] head, pack;

	@BeforeClass
	public static void loadIndex() throws Exception {
		// startCopy waits for the real MIDlet to reach state 0 before loading the copy, and
		// loadHeader must run before any test reads the copy's index fields.
		startCopy();
		call("loadHeader");
		head = Files.readAllBytes(Paths.get("target/classes/head.bfc"));
		pack = Files.readAllBytes(Paths.get("target/classes/0.bfc"));
	}

	/**
	 * Names are turned into ids by the game's own crc16, so no test hardcodes an id.
	 */
	static short id(String name) throws Exception {
		return (Short) call("crc16", name);
	}

	static int index(String name) throws Exception {
		return (Integer) call("indexOf", id(name));
	}

	/** The entry's bytes as the index places them in 0.bfc. */
	static byte[] slice(int index) throws Exception {
		int offset = ((int[]) get("fileOffsets"))[index];
		return Arrays.copyOfRange(pack, offset, offset + ((int[]) get("chunkSizes"))[index]);
	}

	@Test
	public void indexFindsEveryEntryByItsNamesCrc() throws Exception {
		// The count comes from the file's length: after a 2-byte count each entry takes 10 bytes,
		// so a 102-byte head would hold 10 entries.
		assertEquals("10 bytes an entry after the count", (head.length - 2) / 10, num("count"));
		int text = index("text_en.bin");
		assertTrue(text >= 0);
		assertEquals(id("text_en.bin"), ((short[]) get("ids"))[text]);
		assertEquals("a name not in the index", -1, index("nothing.bin"));
		assertNull(call("getBytes", id("nothing.bin")));
		assertFalse((Boolean) call("seek", id("nothing.bin")));
	}

	@Test
	public void seekReadsEachEntryFromItsOffsetEvenBackwards() throws Exception {
		// entries whose flag has bit 7 set are read from the pack on every seek, never cached
		byte[] flags = (byte[]) get("flags");
		// Byte -128 is 0x80, which sets bit 7 on every entry; initCache then drops anything
		// already cached, so each read below goes to the pack.
		Arrays.fill(flags, (byte) -128);
		call("initCache", num("count"));
		int last = num("count") - 1;
		short[] ids = (short[]) get("ids");
		try {
			// The order last, first, middle, last makes each seek after the first go backwards or
			// jump, so a reader that only moves forward would return wrong bytes.
			for (int index : new int[] { last, 0, last / 2, last }) {
				assertArrayEquals("entry " + index, slice(index), (byte[]) call("getBytes", ids[index]));
			}
		} finally {
			Arrays.fill(flags, (byte) 0);
			call("initCache", num("count"));
		}
	}

	@Test
	public void cachedEntriesAreReadOnceAndSharedBySameOffset() throws Exception {
		short[] ids = (short[]) get("ids");
		int[] offsets = (int[]) get("fileOffsets");
		int a = -1, b = -1;
		for (int i = 0; i < ids.length && b < 0; i++) {
			for (int j = i + 1; j < ids.length && b < 0; j++) {
				if (offsets[i] == offsets[j]) {
					a = i;
					b = j;
				}
			}
		}
		// b starts at -1 and any j found is at least 1, so b > 0 means a pair was found.
		assertTrue("the pack stores equal entries once", b > 0);
		assertArrayEquals(slice(a), (byte[]) call("getBytes", ids[a]));
		byte[] cached = ((byte[][]) get("cache"))[a];
		assertArrayEquals("read into the cache", slice(a), cached);
		// assertSame checks identity: the cached array itself is returned, not a copy of it.
		assertSame("later reads come from it", cached, call("getBytes", ids[a]));
		assertSame("as do those of the entry at the same offset", cached, call("getBytes", ids[b]));
	}

	@Test
	public void stringsComeFromTheGroupAndEntryOfTheirId() throws Exception {
		// Ids hold a group in the high 16 bits and an entry in the low 16: 0x60008 is group 6,
		// entry 8, and 0x560018 is group 0x56, entry 24, the 25th.
		call("setPendingId", id("text_en.bin"));
		assertEquals("Press 5", call("getString", 0x1000F));
		assertEquals("Start", call("getString", 0x60000));
		assertEquals("another group", "Continue", call("getString", 0x70000));
		assertEquals("and back", "Reset", call("getString", 0x60008));
		assertEquals("the last of 25", "Planet 25", call("getString", 0x560018));
		assertTrue(((String) call("getString", 0x30000)).startsWith("CREDITS\n"));
		call("setPendingId", id("text_fr.bin"));
		assertEquals("another language's table", "Appuyez sur 5", call("getString", 0x1000F));
	}

	@Test
	public void saveRecordHoldsTheProgressInNineBytes() throws Exception {
		set("pickupTotal", 0x80402010);
		set("chapter", 7);
		set("storyFlipped", true);
		call("saveState");
		call("saveState");
		RecordStore store = RecordStore.openRecordStore("PMDATA", false);
		assertEquals("one record, written over", 1, store.getNumRecords());
		// 0x80402010 written low byte first gives 10 20 40 80, chapter 7 gives 07 00 00 00, and
		// true gives 1.
		assertArrayEquals("little-endian ints, then the flag", new byte[] { 0x10, 0x20, 0x40, (byte) 0x80, 7, 0, 0, 0, 1 }, store.getRecord(1));
		store.closeRecordStore();
		set("pickupTotal", 0);
		set("chapter", 0);
		set("storyFlipped", false);
		// The fields were zeroed first, so the asserts below can pass only if loadState read them
		// back.
		assertTrue((Boolean) call("loadState"));
		assertEquals(0x80402010, num("pickupTotal"));
		assertEquals(7, num("chapter"));
		assertTrue(flag("storyFlipped"));

		store = RecordStore.openRecordStore("PMDATA", false);
		store.setRecord(1, new byte[5], 0, 5);
		store.closeRecordStore();
		assertFalse("a short record is no save", (Boolean) call("loadState"));
		RecordStore.deleteRecordStore("PMDATA");
		assertFalse("nor is none", (Boolean) call("loadState"));
	}
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** What the screens rest on: the carousel's choice, and text wrapped and drawn into a clip. */
public class ScreenRulesTest extends GameRun {

	static Image screen;

	@BeforeClass
	public static void copy() throws Exception {
		startCopy();
		call("loadResources");
		call("loadTrigTables");
		// the dialogue font, as a script loads it
		call("loadFont", 1, (short) -6024, (short) 9643, (short) -26430, (byte) 3, (short) -10722, 1, -1);
		screen = Image.createImage(128, 160);
		set("graphics", screen.getGraphics());
	}

	@Test
	public void carouselChoosesTheFlagNearestTheSelector() throws Exception {
		call("setupCarousel", new String[] { "flag_uk", "flag_france", "flag_germany", "flag_spain", "flag_italy" }, 0);
		set("carouselState", 3); // faded out with a key still held: the angle is between two flags
		set("carouselAngle", 10); // it creeps 2 back before the choice
		assertEquals("a tenth of a step past the first flag", 0, call("updateCarousel"));
		set("carouselAngle", 60);
		assertEquals("a sixth of a step short of the first flag: the last one", 4, call("updateCarousel"));
	}

	@Test
	public void shortLinesWrapOneLineEach() throws Exception {
		StringBuilder text = new StringBuilder("CREDITS");
		for (int i = 0; i < 20; i++) {
			text.append("\nTeam");
		}
		assertEquals(21, ((int[]) call("wrapText", 99, text.toString(), 1)).length);
	}

	@Test
	public void textStartingLeftOfAClipKeepsItsPlaces() throws Exception {
		int[] whole = drawn(0), clipped = drawn(40);
		int[] inside = new int[88 * 8], wholeInside = new int[88 * 8];
		for (int y = 0; y < 8; y++) {
			System.arraycopy(clipped, y * 128 + 40, inside, y * 88, 88);
			System.arraycopy(whole, y * 128 + 40, wholeInside, y * 88, 88);
		}
		assertFalse("the text reaches into the clip", allWhite(wholeInside));
		assertArrayEquals("the clip shows what the whole text shows there", wholeInside, inside);
	}

	/** Row 10 to 17 after drawing text from x 0 with the clip's left edge at clipX. */
	static int[] drawn(int clipX) throws Exception {
		Graphics g = screen.getGraphics();
		g.setColor(0xffffff);
		g.fillRect(0, 0, 128, 160);
		g.setClip(clipX, 0, 128 - clipX, 160);
		set("graphics", g);
		call("drawString", 0, 10, "Walk with 4 and 6, jump", 1);
		int[] rows = new int[128 * 8];
		screen.getRGB(rows, 0, 128, 0, 10, 128, 8);
		return rows;
	}

	static boolean allWhite(int[] pixels) {
		for (int p : pixels) {
			if ((p & 0xffffff) != 0xffffff) {
				return false;
			}
		}
		return true;
	}
}

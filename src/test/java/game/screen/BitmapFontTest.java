/*
 * Checks the game's loaded bitmap font on line wrapping, placeholder filling and truncation.
 * Widths come from the font itself, so the tests follow whatever advances were generated.
 */
package game.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import ui.Phone;

public class BitmapFontTest {

	/**
	 * Shared by all tests and taken from the running game, so Phone.start must come first.
	 */
	static BitmapFont font;

	@BeforeClass
	public static void loadTheFont() throws Exception {
		Phone.start();
		font = Phone.game.textLoader;
	}

	@Test
	public void wrapTextBreaksAtTheLastSpaceSplitsLongWordsAndKeepsLineBreaks() {
		// Two pixels more than "one two" holds those words but not " three", so the break falls at
		// the last space.
		int width = font.getTextWidth("one two") + 2;
		assertArrayEquals(new String[] { "one two", "three" }, font.wrapText("one two three", width, (byte) 2));

		String word = "abcdefghijklmnop";
		width = font.getTextWidth("abcd") + 1;
		String[] lines = font.wrapText(word, width, (byte) 2);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			// Each piece of the split word must be strictly narrower than the width.
			assertTrue(lines[i], font.getTextWidth(lines[i]) < width);
			joined.append(lines[i]);
		}
		assertEquals(word, joined.toString());

		assertArrayEquals(new String[] { "Blood sample.", "***", "Result: A" },
				font.wrapText("Blood sample.\n***\nResult: A", 200, (byte) 2));
		// An empty text gives null rather than an empty array.
		assertNull(font.wrapText("", 76, (byte) 2));
	}

	@Test
	public void fillPlaceholdersFillsEachMarkInTurn() {
		assertEquals("Blood sample: type A", font.fillPlaceholders("@: @", new String[] { "Blood sample", "type A" }));
		assertEquals("The culprit was Grey. -", font.fillPlaceholders("The culprit was @. @", new String[] { "Grey", "-" }));
		// Values beyond the last mark are ignored.
		assertEquals("no mark left", "x and y", font.fillPlaceholders("@ and @", new String[] { "x", "y", "z" }));
	}

	@Test
	public void truncateTextEndsWithTheSuffixWhereTheTextIsTooWide() {
		int width = font.getTextWidth("Blood") + font.getTextWidth("...") + 1;
		assertEquals("Blood...", font.truncateText("Blood sample", width, "..."));
		assertEquals("Blood", font.truncateText("Blood", 100, "..."));
	}
}

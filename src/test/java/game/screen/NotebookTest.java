/*
 * After the warehouse, opens each notebook page in turn and checks its screen state and text:
 * clues, evidence with a scrolled long detail, and the people list with a profile. Then, at the
 * lab location, it checks the five lab entries before any evidence is compared or any result
 * exists.
 */
package game.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ui.Phone;

public class NotebookTest {

	/**
	 * Set by the test and read by showsText.
	 */
	static GameController game;

	/**
	 * Checks the screen state and the text of all lines as joined by Play.text.
	 */
	static void showsText(byte screen, String text) {
		assertEquals(screen, Phone.screen());
		assertEquals(text, Play.text(game.textLines));
	}

	@Test
	public void cluesEvidencePeopleAndTheLabsFiveEntries() throws Exception {
		Play.newGame();
		game = Phone.game;
		Play.warehouse();
		Play.toMap();
		Phone.press(Phone.LEFT_SOFT);
		// Away from the lab location the notebook has four entries; there, Lab comes fifth.
		assertArrayEquals(new String[] { "Map", "Evidence", "Clues", "People" }, game.menuItems);

		// Down 2 from Map reaches Clues; up 1 from there is Evidence.
		Phone.move(Phone.DOWN, 2);
		Phone.press(Phone.FIRE);
		showsText(ScreenController.STATE_CLUES, "Missing ledger *** Forced lock *** Late meeting");
		Phone.press(Phone.LEFT_SOFT);

		Phone.move(Phone.UP, 1);
		Phone.press(Phone.FIRE);
		assertEquals(ScreenController.STATE_EVIDENCE, Phone.screen());
		assertEquals("Blood sample", game.menuItems[0]);
		assertEquals("Victor's phone", game.menuItems[6]);
		Phone.press(Phone.FIRE);
		showsText(ScreenController.STATE_EVIDENCE_ITEM, "Blood sample. *** Not analysed yet.");
		// Thirty copies of one line give more than a page, so one press down must move
		// scrollOffset.
		String[] longDetail = new String[30]; // more than a page: the down key scrolls it
		java.util.Arrays.fill(longDetail, "Blood sample.");
		game.textLines = longDetail;
		Phone.move(Phone.DOWN, 1);
		assertTrue("a long item detail scrolls", game.scrollOffset > 0);
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.LEFT_SOFT);

		// From Evidence, down 2 reaches People.
		Phone.move(Phone.DOWN, 2);
		Phone.press(Phone.FIRE);
		assertEquals(ScreenController.STATE_PEOPLE, Phone.screen());
		assertArrayEquals(new String[] { "Officer Reyes", "Nora Crane", "Dr. Lim" }, game.menuItems);
		Phone.move(Phone.DOWN, 1);
		Phone.press(Phone.FIRE);
		showsText(ScreenController.STATE_PROFILE, "Role: The widow *** Age: 52 *** Job: Teacher *** Home: Harbour"
				+ " Street *** Met at: Warehouse *** Nora found her husband at midnight when he did not come home.");
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.LEFT_SOFT);

		// Down from People, the last entry, wraps round to Map.
		Phone.move(Phone.DOWN, 1); // round to the map
		Phone.press(Phone.FIRE);
		Play.goTo(1);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals("Lab", game.menuItems[4]);
		Phone.move(Phone.DOWN, 4);
		Phone.press(Phone.FIRE);
		assertArrayEquals(new String[] { "Fingerprints", "Handwriting", "Records", "Statistics", "Progress" },
				game.menuItems);

		Phone.press(Phone.FIRE);
		// With nothing analysed, Fingerprints and Handwriting both answer with the same prompt
		// text.
		showsText(ScreenController.STATE_LAB_PROMPT, "Nothing to compare yet.");
		Phone.press(Phone.LEFT_SOFT);
		Phone.move(Phone.DOWN, 1);
		Phone.press(Phone.FIRE);
		showsText(ScreenController.STATE_LAB_ALTERNATE_PROMPT, "Nothing to compare yet.");
		Phone.press(Phone.LEFT_SOFT);

		Phone.move(Phone.DOWN, 1);
		Phone.press(Phone.FIRE);
		assertEquals(ScreenController.STATE_RECORDS, Phone.screen());
		assertArrayEquals(new String[] { "Eddie Moss", "Paul Grey", "Nora Crane", "Sam Bell" }, game.menuItems);
		Phone.press(Phone.FIRE);
		showsText(ScreenController.STATE_RECORD,
				"Born: 1961 *** Record: Gambling debts *** Note: Runs cards at the Anchor bar.");
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.LEFT_SOFT);

		Phone.move(Phone.DOWN, 1);
		Phone.press(Phone.FIRE);
		showsText(ScreenController.STATE_STATISTICS, "No results yet.");
		Phone.press(Phone.LEFT_SOFT);

		Phone.move(Phone.DOWN, 1);
		Phone.press(Phone.FIRE);
		assertEquals(ScreenController.STATE_PROGRESS, Phone.screen());
		// (3 + 7) of (13 + 21) is 10 of 34, 29.4 percent, shown as 29.
		assertEquals("3 of 13 clues and 7 of 21 items", 29, Play.menu().progressPercent());
		assertEquals("", Phone.errors());
	}
}

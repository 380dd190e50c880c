/*
 * Plays the shipped case end to end through simulated key presses using Play's helpers. solve
 * visits locations in the order in which each opens the next; the game is then saved, the last
 * question answered, and a wrong accusation resets the game. The saved record is written back and
 * the case finished again with the right accusation, with screen states, texts and the error log
 * checked throughout.
 */
package game.screen;

import static game.screen.Play.ask;
import static game.screen.Play.lab;
import static game.screen.Play.labToMap;
import static game.screen.Play.menu;
import static game.screen.Play.report;
import static game.screen.Play.show;
import static game.screen.Play.toMap;
import static game.screen.Play.visit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ui.Phone;

/** The whole shipped case, played from a new game to the accusation. */
public class CaseTest {

	/**
	 * Positions in the lab's entry list, in which Records is 2.
	 */
	static final int FINGERPRINTS = 0, HANDWRITING = 1, STATISTICS = 3;

	@Test
	public void theShippedCaseCanBeSolvedAndTheAccusationEndsTheGame() throws Exception {
		Play.newGame();
		GameController game = Phone.game;
		solve();

		// the game is saved before the last question: leave, close the notebook
		toMap();
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.LEFT_SOFT);
		Phone.ticks(40);
		byte[] saved = Play.record(2);

		Play.selectMainMenuItem("Continue");
		finish();
		assertTrue(menu().finished);
		assertEquals(ScreenController.STATE_CASE_SOLVED, Phone.screen());
		// The closing text is intro text 12 wrapped to 106 pixels.
		assertEquals(Play.text(game.textLoader.wrapText(game.resources.getIntroText(12), 106, (byte) 2)),
				Play.text(game.textLines));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(ScreenController.STATE_SUSPECTS, Phone.screen());
		assertEquals("Eddie Moss", game.menuItems[0]);
		assertEquals("Paul Grey", game.menuItems[1]);
		Phone.press(Phone.LEFT_SOFT); // Info: the suspect's statement
		assertEquals(ScreenController.STATE_SUSPECT, Phone.screen());
		assertTrue(Play.text(game.textLines).startsWith("Eddie Moss: \"He owed me."));
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.FIRE); // accuses Eddie Moss
		assertEquals(ScreenController.STATE_ACCUSATION, Phone.screen());
		assertTrue(Play.text(game.textLines).startsWith("Wrong. The culprit was Paul Grey. Paul Grey: \"Victor"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.ticks(40);
		// A wrong accusation wipes the progress: no finished or started case and a count of 0.
		assertEquals("the game was reset", "New game", game.menuItems[0]);
		assertFalse(menu().finished);
		assertFalse(menu().started);
		assertEquals(0, menu().getCount());

		// as after a restart with the saved game: load it, continue, and accuse the culprit
		game.resources.writeRecord(saved, 2);
		menu().init(true);
		Play.selectMainMenuItem("About");
		Phone.press(Phone.LEFT_SOFT);
		Phone.ticks(40);
		Play.selectMainMenuItem("Continue");
		finish();
		Phone.press(Phone.RIGHT_SOFT);
		// Paul Grey is the second suspect, and here the right soft key accuses him straight from
		// the list.
		Phone.move(Phone.DOWN, 1);
		Phone.press(Phone.RIGHT_SOFT); // accuses Paul Grey
		assertTrue(Play.text(game.textLines).startsWith("Right! The culprit was Paul Grey."));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.ticks(40);
		assertEquals("New game", game.menuItems[0]);
		// Every screen drawn during the whole run must have raised no error.
		assertEquals("", Phone.errors());
	}

	/** From the map: the chief's last question, which the report opened, ends the case. */
	static void finish() {
		visit(11);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals(5, menu().currentStep().getSlot(0).pickIndex(0));
		Phone.press(Phone.FIRE);
	}

	/** Plays the case from the first location's people list to the end. */
	static void solve() {
		GameController game = Phone.game;
		// the warehouse: 3 elements and 7 items open the lab
		Play.warehouse();
		toMap();
		assertTrue(Play.popups.contains("New location: Police lab"));
		visit(1);
		toMap(); // leaving the lab opens the flat and the precinct
		visit(2);
		ask("Mr. Ortiz", 1);
		ask("Mr. Ortiz", 3);
		ask("Mr. Ortiz", 5);
		toMap();
		visit(3);
		assertTrue(show("Det. Hall", 0).startsWith("Good. I have checked it"));
		toMap();
		// Two down to the item whose right soft key lists the help titles; three down reaches the
		// fourth record, which the right soft key opens.
		lab(2); // records: the fourth one opens the dock office
		Phone.move(Phone.DOWN, 3);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(ScreenController.STATE_RECORD, Phone.screen());
		Phone.press(Phone.LEFT_SOFT);
		labToMap();
		visit(4);
		show("Sam Bell", 3);
		ask("Sam Bell", 5);
		ask("Sam Bell", 6);
		ask("Sam Bell", 8);
		toMap();
		visit(5);
		assertTrue("the clue Hall checked is confirmed", Play.popups.contains("Clue confirmed: Missing ledger"));
		show("Paul Grey", 3);
		show("Paul Grey", 4);
		ask("Paul Grey", 4);
		ask("Paul Grey", 5);
		ask("Iris Vane", 1);
		assertTrue(report().contains(game.resources.strings[56]));
		toMap();
		lab(STATISTICS);
		labToMap();
		visit(5);
		assertTrue(report().contains("New clue: Company books"));
		assertTrue(report().contains(game.resources.strings[59]));
		toMap();
		visit(6);
		ask("Eddie Moss", 1);
		ask("Eddie Moss", 5);
		ask("Rita", 0);
		toMap();
		visit(8);
		ask("Mr. Finch", 1);
		assertTrue(show("Mr. Finch", 6).startsWith("That is the man who pawned"));
		// Showing the same item a second time gives a fixed reply instead of the first one.
		assertEquals("I told you already: that is the man.", show("Mr. Finch", 6));
		toMap();
		visit(9);
		ask("Joe Park", 0);
		ask("Mrs. Dale", 0);
		show("Mrs. Dale", 4);
		ask("Mrs. Dale", 4);
		toMap();
		visit(6);
		show("Eddie Moss", 9);
		toMap();
		visit(7);
		ask("Capt. Rook", 1);
		ask("Capt. Rook", 5);
		ask("Tim", 0);
		toMap();
		visit(10);
		toMap();
		lab(STATISTICS);
		labToMap();
		visit(10);
		report();
		toMap();
		lab(HANDWRITING); // opens headquarters
		labToMap();
		lab(FINGERPRINTS);
		labToMap();
		visit(5);
		show("Paul Grey", 10);
		ask("Paul Grey", 9);
		toMap();
		visit(3);
		// Shown one after another to Hall; clue 0, shown earlier, now draws the repeat reply.
		int[] clues = { 1, 2, 5, 7, 10, 11, 12 };
		for (int i = 0; i < clues.length; i++)
			show("Det. Hall", clues[i]);
		assertEquals("You showed me that already.", show("Det. Hall", 0));
		toMap();
		visit(11);
		assertTrue(report().contains(game.resources.strings[57]));
		toMap();
		// Progress counts the clues and items reached; 100 means all of them.
		assertEquals("every element and item reached", 100, menu().progressPercent());
		lab(STATISTICS);
		assertTrue(Play.text(game.textLines).endsWith("All evidence in"));
		labToMap();
		visit(11);
		assertTrue(report().contains(game.resources.strings[58]));
		// Every step of the case must be marked done once the last report is in.
		for (int i = 0; i < menu().steps.length; i++)
			assertTrue("step " + i + " done", menu().isStepDone(menu().steps[i]));
	}
}

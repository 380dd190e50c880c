/*
 * Starts a new game and walks the first location. It covers the intro, a question that yields a
 * clue, a second visit without intro, showing an unrelated item, the report and leaving to the
 * notebook.
 */
package game.screen;

import static game.screen.Play.ask;
import static game.screen.Play.menu;
import static game.screen.Play.report;
import static game.screen.Play.show;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import ui.Phone;

public class LocationTest {

	@Test
	public void introThenPeopleQuestionsCluesReportAndLeave() throws Exception {
		Phone.start();
		Play.openMainMenu();
		Play.selectMainMenuItem("New game");
		GameController game = Phone.game;
		assertEquals(ScreenController.STATE_INTRO, Phone.screen());
		// The intro is intro text 0 wrapped to 76 pixels.
		assertArrayEquals(game.textLoader.wrapText(game.resources.getIntroText(0), 76, (byte) 2), game.textLines);
		Phone.press(Phone.FIRE);
		assertEquals(ScreenController.STATE_GROUP_MENU, Phone.screen());
		assertEquals("Officer Reyes", menu().currentStep().getSlot(0).name);

		// Question 3 for Nora Crane records the clue Missing ledger, tied to item 3.
		assertEquals("His ledger. He carried it everywhere, and it is gone.", ask("Nora Crane", 3));
		assertArrayEquals(new String[] { "Missing ledger" }, menu().getNames());
		assertArrayEquals("the ledger's item", new short[] { 3 }, menu().getIndices());

		Play.toMap(); // the clue is there to show on the next visit
		Play.visit(0);
		assertEquals("a second visit has no intro", ScreenController.STATE_GROUP_MENU, Phone.screen());
		// Any of these replies is accepted, so the test does not depend on which one the game
		// picks.
		List<String> shrugs = Arrays.asList(new String[] {
				"I have never seen that before.", "That means nothing to me.", "Why show me that?",
				"I can't help you with that." });
		String shown = show("Officer Reyes", 0);
		assertTrue(shown, shrugs.contains(shown));

		// This location's report holds only string 60.
		assertEquals(Arrays.asList(game.resources.strings[60]), report());

		Phone.move(Phone.DOWN, 4); // Leave, past the three people and Report
		Phone.press(Phone.FIRE);
		assertEquals("left to the notebook", ScreenController.STATE_NOTEBOOK, Phone.screen());
		assertEquals("every screen painted without an error", "", Phone.errors());
	}
}

/*
 * Checks that closing the notebook on the map writes record 2, that Continue after a reload
 * resumes on the map at step 0 with the clue found, and that saving again writes identical bytes.
 */
package game.screen;

import static game.screen.Play.menu;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import ui.Phone;

public class SaveTest {

	@Test
	public void closingTheNotebookSavesAndContinueResumesAtTheMap() throws Exception {
		Play.newGame();
		Play.ask("Nora Crane", 3);
		Play.ask("Dr. Lim", 0);
		Play.toMap();
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.LEFT_SOFT); // Close
		Phone.ticks(40);
		byte[] saved = Play.record(2);

		menu().init(true); // as at the next start: the saved game is loaded
		Play.selectMainMenuItem("Continue");
		assertEquals(ScreenController.STATE_MAP, Phone.screen());
		assertEquals(0, menu().stage);
		assertArrayEquals(new String[] { "Missing ledger" }, menu().getNames());
		assertArrayEquals(new short[] { 1, 3 }, menu().getIndices());

		// Opens and closes the notebook again, as before, so the record is written once more from
		// the loaded state.
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.LEFT_SOFT);
		Phone.ticks(40);
		assertArrayEquals("the saved game reads back the same", saved, Play.record(2));
	}
}

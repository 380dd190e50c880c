/*
 * Plays a new game through Play and checks the texts that Play.popups collects as pop-ups are
 * dismissed: a question's event, the new location on leaving the warehouse, and an item's lab
 * result.
 */
package game.screen;

import static game.screen.Play.ask;
import static game.screen.Play.popups;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import ui.Phone;

public class PopupTest {

	@Test
	public void eachEventShowsItsTextOnceAndReturnsToTheScreen() throws Exception {
		Play.newGame();

		ask("Officer Reyes", 2);
		assertEquals(Arrays.asList("New clue: Forced lock"), popups);
		assertEquals(ScreenController.STATE_GROUP_MENU, Phone.screen());
		ask("Officer Reyes", 2);
		assertEquals("an event shows once", 1, popups.size());

		Play.warehouse();
		popups.clear();
		Play.toMap();
		assertEquals(Arrays.asList("New location: Police lab"), popups);
		Play.visit(1);
		Play.toMap();
		Play.visit(2);
		// Cleared so that only the next question's pop-ups are compared.
		popups.clear();
		ask("Mr. Ortiz", 5);
		assertEquals("an item's lab result",
				Arrays.asList("Blood sample: The blood on the desk is type A. Victor was type O."), popups);
	}
}

/*
 * Checks that New game starts at once when nothing is saved. Once a game is saved it first shows a
 * warning, where Back keeps the save and OK starts over.
 */
package game.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import ui.Phone;

public class NewGameTest {

	@Test
	public void newGameStartsAtOnceWithoutASaveAndWarnsFirstWithOne() throws Exception {
		Phone.start();
		GameController game = Phone.game;
		Play.openMainMenu();
		Play.selectMainMenuItem("New game");
		assertEquals(ScreenController.STATE_INTRO, Phone.screen());
		assertEquals(0, Play.menu().stage);
		Phone.press(Phone.FIRE);
		// One question asked gives a count of 1, which shows below whether the save survived.
		Play.ask("Officer Reyes", 2);
		assertEquals(1, Play.menu().getCount());
		Play.toMap();
		Phone.press(Phone.LEFT_SOFT); // the notebook
		Phone.press(Phone.LEFT_SOFT); // Close: saves
		Phone.ticks(40);
		assertEquals("Continue", game.menuItems[0]);

		Play.selectMainMenuItem("New game");
		// The warning is string 41 wrapped to 109 pixels.
		String[] warning = game.textLoader.wrapText(game.resources.strings[41], 109, (byte) 2);
		assertArrayEquals(warning, game.textLines);
		Phone.press(Phone.LEFT_SOFT); // Back
		Phone.ticks(40);
		assertEquals("Continue", game.menuItems[0]);
		assertEquals("the saved game is untouched", 1, Play.menu().getCount());

		Play.selectMainMenuItem("New game");
		assertArrayEquals(warning, game.textLines);
		Phone.press(Phone.RIGHT_SOFT); // OK: starts over
		assertEquals(ScreenController.STATE_INTRO, Phone.screen());
		// Starting over clears the count and the started flag.
		assertEquals(0, Play.menu().getCount());
		assertFalse(Play.menu().started);
	}
}

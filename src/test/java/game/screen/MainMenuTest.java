/*
 * Opens the main menu once for all tests. It checks the help texts behind two items and the sound
 * item, whose setting save writes as the first boolean of record 1. Both tests share this menu and
 * JUnit does not fix their order, so each leaves the cursor on the first item.
 */
package game.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import ui.Phone;

public class MainMenuTest {

	static GameController game;

	@BeforeClass
	public static void openTheMenu() throws Exception {
		Phone.start();
		game = Phone.game;
		Phone.press(Phone.FIRE);
		Phone.ticks(40); // the menu frame grows to full size before it takes keys
	}

	/**
	 * Leaves a sub-screen with the left soft key, waits for the menu frame, then checks that the
	 * first item is back.
	 */
	static void backToTheMenu() {
		Phone.press(Phone.LEFT_SOFT);
		Phone.ticks(40);
		assertEquals("New game", game.menuItems[0]);
	}

	@Test
	public void aboutAndInstructionsShowTheirTextAndGoBack() throws Exception {
		// The second item shows the help lines, which the down key scrolls.
		Phone.move(Phone.DOWN, 1);
		Phone.press(Phone.FIRE);
		assertArrayEquals(game.resources.getHelpLines(), game.textLines);
		assertEquals("Harbour Case", game.textLines[0]);
		Phone.move(Phone.DOWN, 1); // scrolls the text
		backToTheMenu();

		Phone.move(Phone.DOWN, 2);
		Phone.press(Phone.RIGHT_SOFT);
		assertArrayEquals(game.resources.getHelpTitles(), game.textLines);
		backToTheMenu();
	}

	@Test
	public void soundItemFlipsTheSettingThatSaveKeeps() throws Exception {
		// Sound starts on; the first press turns it off.
		assertTrue(OptionsMenu.persistent);
		Phone.move(Phone.UP, 1); // wraps round to the last item
		Phone.press(Phone.FIRE);
		assertFalse(OptionsMenu.persistent);
		game.menu.save();
		assertFalse(game.resources.readRecord(1).readBoolean());

		// The right soft key on the same item turns it back on.
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(OptionsMenu.persistent);
		game.menu.save();
		assertTrue(game.resources.readRecord(1).readBoolean());
		Phone.move(Phone.DOWN, 1); // back to the first item
	}
}

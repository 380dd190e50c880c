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

	static void backToTheMenu() {
		Phone.press(Phone.LEFT_SOFT);
		Phone.ticks(40);
		assertEquals("New game", game.menuItems[0]);
	}

	@Test
	public void aboutAndInstructionsShowTheirTextAndGoBack() throws Exception {
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertArrayEquals(game.resources.getHelpLines(), game.textLines);
		assertEquals("Harbour Case", game.textLines[0]);
		Phone.press(Phone.DOWN); // scrolls the text
		backToTheMenu();

		Phone.press(Phone.DOWN, 2);
		Phone.press(Phone.RIGHT_SOFT);
		assertArrayEquals(game.resources.getHelpTitles(), game.textLines);
		backToTheMenu();
	}

	@Test
	public void soundItemFlipsTheSettingThatSaveKeeps() throws Exception {
		assertTrue(OptionsMenu.persistent);
		Phone.press(Phone.UP); // wraps round to the last item
		Phone.press(Phone.FIRE);
		assertFalse(OptionsMenu.persistent);
		game.menu.save();
		assertFalse(game.resources.readRecord(1).readBoolean());

		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(OptionsMenu.persistent);
		game.menu.save();
		assertTrue(game.resources.readRecord(1).readBoolean());
		Phone.press(Phone.DOWN); // back to the first item
	}
}

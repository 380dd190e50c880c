/*
 * Drives start-up from launch: the splash while loading, all loading steps, then the blinking
 * prompt, and checks that only key 5 turns the prompt into the main menu.
 */
package game.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ui.Phone;

public class StartTest {

	@Test
	public void splashThenLoadingThenPromptAndKey5OpensTheMainMenu() throws Exception {
		Phone.launch();
		GameController game = Phone.game;
		// Polls up to 200 times at 5 ms, about a second, for the splash to be set.
		for (int i = 0; i < 200 && game.background == null; i++)
			Thread.sleep(5);
		assertEquals("the splash", 100, game.background.getWidth());

		Phone.start();
		assertEquals("every loading step ran", 15, game.introStep);
		assertEquals("the menu background", 132, game.background.getWidth());
		assertEquals(78, game.resources.strings.length);
		// the blinking prompt: "Press 5" in two colours
		assertEquals(2, game.menuIcons.length);
		// Each prompt image is one pixel wider than string 40 in font size 1, so the font is set
		// before measuring.
		game.textLoader.setFontSize((byte) 1);
		assertEquals(game.textLoader.getTextWidth(game.resources.strings[40]) + 1, game.menuIcons[0].getWidth());
		assertEquals(game.menuIcons[0].getWidth(), game.menuIcons[1].getWidth());
		assertTrue(game.menuItems == null);

		Phone.press(Phone.UP);
		assertTrue("only 5 leaves the prompt", game.menuItems == null);
		Phone.press(Phone.FIRE);
		assertNotNull(game.menuItems);
		assertArrayEquals(new String[] { "New game", "About", "Instructions", "Sound" }, game.menuItems);
	}
}

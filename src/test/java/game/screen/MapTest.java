/*
 * After the warehouse, moves the map cursor with the arrow keys and checks that it stops short of
 * unopened cells, then selects the lab and checks its intro.
 */
package game.screen;

import static game.screen.Play.menu;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import ui.Phone;

public class MapTest {

	@Test
	public void theCursorMovesBetweenOpenedLocationsOnlyAndSelectingOneGoesThere() throws Exception {
		Play.newGame();
		Play.warehouse();
		Play.toMap(); // the lab opens beside the warehouse
		// stage is the location under the cursor; with the warehouse and lab open, getProgress is
		// 2.
		assertEquals(0, menu().stage);
		assertEquals(2, menu().getProgress());

		Phone.move(Phone.DOWN, 1);
		assertEquals("nothing opened below", 0, menu().stage);
		Phone.move(Phone.LEFT, 1);
		assertEquals(1, menu().stage);
		Phone.move(Phone.LEFT, 1);
		assertEquals("the cells further left are not open", 1, menu().stage);
		Phone.move(Phone.RIGHT, 1);
		assertEquals(0, menu().stage);
		Phone.move(Phone.LEFT, 1);

		Phone.press(Phone.FIRE);
		assertEquals(ScreenController.STATE_INTRO, Phone.screen());
		GameController game = Phone.game;
		// The lab's intro is intro text 1 wrapped to 76 pixels.
		assertArrayEquals(game.textLoader.wrapText(game.resources.getIntroText(1), 76, (byte) 2), game.textLines);
	}
}

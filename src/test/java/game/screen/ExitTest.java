/*
 * Opens the main menu, presses the left soft key and checks that the CrimeScene MIDlet is gone and
 * the game loop's tick counter stops.
 */
package game.screen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ng.CrimeScene;

import org.junit.Test;
import org.microemu.MIDletBridge;

import ui.Phone;

public class ExitTest {

	@Test
	public void exitEndsTheMidlet() throws Exception {
		Phone.start();
		Phone.press(Phone.FIRE);
		Phone.ticks(40);
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof CrimeScene);
		Phone.press(Phone.LEFT_SOFT);
		Thread.sleep(500);
		assertFalse("the MIDlet was destroyed", MIDletBridge.getCurrentMIDlet() instanceof CrimeScene);
		// An unchanged lastTick over 300 ms shows the loop no longer runs.
		long tick = Phone.game.lastTick;
		Thread.sleep(300);
		assertTrue("the game loop ended", tick == Phone.game.lastTick);
	}
}

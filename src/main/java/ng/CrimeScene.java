/*
 * MIDlet entry point that caches the Display and starts one GameController thread.
 */
package ng;

import game.screen.GameController;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CrimeScene extends MIDlet {
	protected final void pauseApp() { }
	private static GameController controller;
	public static Display display;

	protected final void startApp() { 
        try {
        	if (display == null)
            	display = Display.getDisplay(this);
        	// The null check keeps a repeated startApp from launching a second game thread.
        	if (controller == null) {
        		controller = new GameController(this);
                new Thread(controller).start();
            }
        } catch (Throwable t) {
        	exit();
        }
	}

	protected final void destroyApp(boolean unconditional) {
		if (controller != null) controller.stopAudio();
	}
	
	public final void exit() { 
		destroyApp(true);
		notifyDestroyed();
		// Cleared after destruction, so any later startApp builds a fresh controller.
		controller = null;
	}
}

/*
 * Wraps one media player for the bundled looping MIDI track, prepared in the constructor. If
 * creation fails, the player stays null and every later call does nothing. Play is gated by the
 * options flag, and control errors are ignored.
 */
package audio;

import game.screen.OptionsMenu;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MidiPlayer {
	private Player player;
	
    public MidiPlayer() {
        try {
            player = Manager.createPlayer(getClass()
					.getResourceAsStream("/s.mid"), "audio/midi");
            // Prefetching up front takes on the loading cost at construction, so the first play
            // can start promptly.
            player.prefetch();
            // A loop count of -1 makes the track repeat indefinitely until stopped.
            player.setLoopCount(-1);            
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    public final boolean isAvailable() { return true; }
    
    public final void play() {
        if (player != null && OptionsMenu.persistent) {
            try {
                // Restart from the beginning if already playing
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }                            
                player.start();
            } catch (Exception ex) { 
            }
        }
    }
    
    public final void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ex) { 
            }
        }
    }
    
    public final void close() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ex) {
            }
            // Deallocate runs even if stop threw, so resources are released before the player is
            // closed.
            player.deallocate();
            player.close();
        }
    }
}

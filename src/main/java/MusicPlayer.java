import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * A sound effect or tune from a MIDI resource, or (no name) a short note. Nothing plays while
 * sound is off; a device without audio leaves the game silent.
 */
public final class MusicPlayer {
    private static final Vector players = new Vector();
    private static boolean soundOn = true;

    private Player player;
    private final boolean note;

    public MusicPlayer(final String name) {
        note = false;
        try {
            // A failed load leaves player null; play then fails inside its own try and stays
            // silent.
            player = Manager.createPlayer(getClass().getResourceAsStream(name), "audio/midi");
            player.realize();
            player.prefetch();
            // Listed so stopAll can reach it.
            players.addElement(player);
        } catch (Exception e) {}
    }

    // The note played when an item comes back
    public MusicPlayer() {
        note = true;
    }

    public final void play() {
        if (!soundOn) return;

        try {
            if (note) {
                // Note 84 for 100 ms at volume 60.
                Manager.playTone(84, 100, 60);
                return;
            }
            // Stop and rewind first, so each play starts from the beginning even in mid-tune.
            player.stop();
            player.setMediaTime(0);
            player.start();
        } catch (Exception e) {}
    }

    public static boolean isSoundOn() {
        return soundOn;
    }

    public static void setSoundOn(final boolean on) {
        soundOn = on;
        // Turning sound off also stops anything already playing.
        if (!on) stopAll();
    }

    public static void toggleSound() {
        setSoundOn(!soundOn);
    }

    public static void stopAll() {
        for (int i = 0; i < players.size(); i++) {
            try {
                ((Player) players.elementAt(i)).stop();
            } catch (Exception e) {}
        }
    }
}

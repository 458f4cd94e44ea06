/*
 * Turns sound off and the gore setting to 0 in Options, leaves by Exit with file-backed record
 * stores, and checks that rt_options holds both values. It then checks that a fresh start, in a
 * new class loader over the same files, reads them back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Options: sound and the gore setting toggle, and the next start finds them as they were left. */
public class OptionsTest {
    @Test
    public void soundAndGoreToggleAndAreKeptForTheNextStart() throws Exception {
        Game g = Game.startWithFiles();
        g.key(Game.DOWN);
        g.key(Game.DOWN);
        g.key(Game.FIRE);
        assertEquals(203, g.state());
        assertTrue(MusicPlayer.isSoundOn());
        g.key(Game.FIRE);
        assertFalse(MusicPlayer.isSoundOn());
        g.key(Game.DOWN);
        g.key(Game.FIRE);
        // settings[0] is the value the second Options line toggles; after one fire it is 0.
        assertEquals(0, ((int[]) g.get("settings"))[0]);
        g.soft(2);
        assertEquals(200, g.state());
        assertEquals("back on the same item", 3, g.getInt("selected"));

        g.key(Game.DOWN);
        g.key(Game.DOWN);
        g.key(Game.DOWN);
        g.exit();
        assertEquals("Exit", g.string(((int[]) g.get("menuItems"))[g.getInt("selected")]));
        // The first two bytes of rt_options are both 0, matching the two settings just turned off.
        assertArrayEquals(new byte[] {0, 0}, java.util.Arrays.copyOf(g.record("rt_options"), 2));

        // The restarted MIDlet has its own MusicPlayer class, so isSoundOn is read through the new
        // loader and not through this one, whose static would still be false.
        Game next = g.restart();
        assertEquals(Boolean.FALSE, next.loader.loadClass("MusicPlayer").getMethod("isSoundOn").invoke(null));
        assertEquals(0, ((int[]) next.get("settings"))[0]);
    }
}

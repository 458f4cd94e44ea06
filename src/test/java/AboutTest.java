/*
 * Opens About from the main menu, checks its seven lines with the first and fifth disabled, checks
 * that fire there selects nothing, then leaves by the right soft key.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** About: seven lines, the two headings disabled, nothing selectable, Back to the main menu. */
public class AboutTest {
    @Test
    public void showsSevenLinesAndGoesBack() throws Exception {
        Game g = Game.start();
        // Resume is disabled at start, so the cursor starts on item 1; four downs reach item 5,
        // the item Back lands on again.
        for (int i = 0; i < 4; i++) g.key(Game.DOWN);
        g.key(Game.FIRE);
        assertEquals(205, g.state());
        assertEquals(7, g.getInt("itemCount"));
        assertArrayEquals(new boolean[] {true, false, false, false, true, false, false}, (boolean[]) g.get("disabledItems"));
        g.key(Game.DOWN);
        g.key(Game.FIRE);
        assertEquals(205, g.state());
        assertEquals(-1, g.getInt("selected"));
        g.soft(2);
        assertEquals(200, g.state());
        assertEquals(5, g.getInt("selected"));
    }
}

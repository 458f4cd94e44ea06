import static org.junit.Assert.*;

import org.junit.Test;

/** Start: splash, loading, then the main menu with its items, Resume disabled at a first start. */
public class StartTest {
    @Test
    public void startsToTheMainMenuWhereMovesSkipTheDisabledItemAndWrap() throws Exception {
        Game g = Game.start();
        assertEquals(200, g.state());
        int[] items = (int[]) g.get("menuItems");
        String[] labels = new String[7];
        for (int i = 0; i < 7; i++) labels[i] = g.string(items[i]);
        assertArrayEquals(new String[] {"Resume", "Free for all", "Team game", "Options", "Instructions", "About", "Exit"}, labels);
        assertTrue(((boolean[]) g.get("disabledItems"))[0]);
        // Resume is disabled at a first start, so the selection begins on item 1.
        assertEquals(1, g.getInt("selected"));

        g.key(Game.UP);
        // Up from 1 passes the disabled item 0 and wraps to the last item, 6.
        assertEquals("up skips Resume and wraps to Exit", 6, g.getInt("selected"));
        g.key(Game.DOWN);
        assertEquals(1, g.getInt("selected"));
        g.key(Game.DOWN);
        assertEquals(2, g.getInt("selected"));
        // The highlight bar is painted behind the selected item
        int top = g.getInt("menuTop") + 2 * g.getInt("lineHeight");
        assertEquals(0x556644, g.pixel(1, top + 1));
        assertNotEquals(0x556644, g.pixel(1, top - 2));
    }
}

/*
 * Opens the in-game menu from a running match and checks that Orders is disabled and skipped and
 * that the match does not tick behind the menu. Back must resume it, and Main menu then Resume
 * must go on with the same actor array rather than start a new match.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The in-game menu: Orders disabled outside a 2-against-2 team match, Back to the match, Main menu then Resume. */
public class InGameMenuTest {
    @Test
    public void theMenuGoesBackToTheSameMatch() throws Exception {
        Game g = Game.start();
        g.key(Game.FIRE);
        g.play();
        Actor player = ((Actor[]) g.get("actors"))[0];

        g.soft(2);
        assertEquals(201, g.state());
        assertArrayEquals(new boolean[] {true, false, false}, (boolean[]) g.get("disabledItems"));
        assertEquals("Orders is skipped", 1, g.getInt("selected"));
        // With the menu up, tickCount must stay where it is for the 300 ms.
        int tick = g.getInt("tickCount");
        Thread.sleep(300);
        assertEquals("the match waits behind the menu", tick, g.getInt("tickCount"));
        g.soft(2);
        assertEquals(104, g.state());
        Thread.sleep(300);
        assertTrue(g.getInt("tickCount") > tick);

        g.soft(2);
        g.key(Game.DOWN);
        g.key(Game.FIRE);
        assertEquals(200, g.state());
        assertFalse("Resume is enabled", ((boolean[]) g.get("disabledItems"))[0]);
        assertEquals(0, g.getInt("selected"));
        int x = player.x, y = player.y;
        tick = g.getInt("tickCount");
        g.key(Game.FIRE);
        assertEquals(104, g.state());
        assertSame(player, ((Actor[]) g.get("actors"))[0]);
        // Resume neither restarts the match, which would put tickCount below the earlier value,
        // nor runs far ahead; the 40-tick and 40-pixel margins allow for the time the key presses
        // take.
        assertTrue("the same match goes on", g.getInt("tickCount") >= tick && g.getInt("tickCount") < tick + 40);
        assertTrue(Math.abs(player.x - x) < 40 && Math.abs(player.y - y) < 40);
    }
}

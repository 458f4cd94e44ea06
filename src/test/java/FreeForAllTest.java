/*
 * Sets up a four-player free-for-all with a frag limit of 5 and checks walking, the laser's ammo
 * and weapon switching. It then gives the player kills through hurtActor until the match leaves
 * state 104. Finally it checks the sorted results board, that no saved game is left, and that
 * Resume is disabled back on the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A free-for-all match of four players to a frag limit of 5, played to its results board. */
public class FreeForAllTest {
    @Test
    public void aMatchPlaysToItsResults() throws Exception {
        Game g = Game.start();
        g.key(Game.FIRE);
        assertEquals(202, g.state());
        // These downs and sideways presses change setup values, giving the four players and the
        // limit of 5 asserted after play.
        g.key(Game.DOWN);
        g.key(Game.LEFT);
        g.key(Game.LEFT);
        g.key(Game.DOWN);
        g.key(Game.RIGHT);
        g.key(Game.RIGHT);
        g.key(Game.DOWN);
        g.key(Game.RIGHT);
        g.play();
        assertEquals(4, g.getInt("actorCount"));
        assertEquals(5, g.getInt("scoreTarget"));
        assertEquals("the HUD panel is painted", 0x335533, g.pixel(1, 127));

        Actor[] actors = (Actor[]) g.get("actors");
        Actor player = actors[0];
        int[] start = {actors[1].x, actors[2].x, actors[3].x};
        int x = player.x;
        g.hold(Game.RIGHT, 500);
        assertTrue("the player walks", player.x > x);
        g.key(Game.FIRE);
        Thread.sleep(400);
        assertEquals("a laser shot uses ammo", 24, player.ammo[1]);
        g.key(Game.STAR);
        Thread.sleep(300);
        assertEquals("* takes the saw", 0, player.weapon);
        g.key(Game.POUND);
        Thread.sleep(300);
        assertEquals("no bazooka yet", 0, player.weapon);
        assertTrue("computer players move", actors[1].x != start[0] || actors[2].x != start[1] || actors[3].x != start[2]);

        int[] scores = (int[]) g.get("scores");
        // Damage stops once scores[0] reaches 5, so the limit is met exactly, and only living
        // opponents are hurt; the sleep lets ticks run so that the dead respawn and the match can
        // end.
        while (g.state() == 104) {
            for (int i = 1; i < 4 && scores[0] < 5; i++) {
                if (actors[i].health > 0) g.call("hurtActor", 0, actors[i], 200, false);
            }
            Thread.sleep(100);
        }
        g.waitState(208);
        assertEquals(5, scores[0]);
        for (int i = 1; i < 4; i++) assertTrue("sorted by frags", scores[i - 1] >= scores[i]);
        int[] rows = (int[]) g.get("scoreItems");
        // The top row is 63 plus settings[12]: with settings[12] at 2 it holds 65.
        assertEquals("the winner's colour heads the board", 63 + ((int[]) g.get("settings"))[12], rows[0]);
        assertNull("an ended match leaves no saved game", g.record("rt_save"));

        g.soft(2);
        assertEquals(200, g.state());
        assertTrue("nothing to resume", ((boolean[]) g.get("disabledItems"))[0]);
    }
}

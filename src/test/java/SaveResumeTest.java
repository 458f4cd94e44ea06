/*
 * Plays a four-actor match, ends it through the in-match menu and Exit, then checks that a
 * restarted game resumes the same match. Before saving, the test gives actor 0 weapon slot 2 with
 * 7 rounds by hand, so the resumed actor can be checked for exactly those values. After the
 * restart, Resume must be enabled and FIRE must bring the match back. The checks cover the scores,
 * a clock that goes on from where it stopped, each actor's side and weapon, actor positions, and
 * the platform.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Exit with a match in memory stores it; the next start resumes it. */
public class SaveResumeTest {
    @Test
    public void exitStoresTheMatchAndTheNextStartResumesIt() throws Exception {
        Game g = Game.startWithFiles();
        g.key(Game.FIRE);
        g.key(Game.DOWN);
        g.key(Game.DOWN);
        g.key(Game.RIGHT);
        g.key(Game.RIGHT);
        g.play();
        Actor[] actors = (Actor[]) g.get("actors");
        // Set directly on the live actor, so the saved data must carry this slot and its count.
        actors[0].weaponAvailable[2] = true;
        actors[0].ammo[2] = 7;
        // Lets the match run so that ticks and positions have moved before the save.
        Thread.sleep(1500);

        g.soft(2);
        g.key(Game.DOWN);
        g.key(Game.FIRE);
        assertEquals(200, g.state());
        // Cloned because the array is the live score field; the copy keeps the values as they were
        // at exit.
        int[] scores = ((int[]) g.get("scores")).clone();
        int tick = g.getInt("tickCount");
        g.key(Game.UP);
        g.exit();
        assertNotNull("Exit stores the match", g.record("rt_save"));

        Game next = g.restart();
        assertFalse("Resume is enabled", ((boolean[]) next.get("disabledItems"))[0]);
        next.key(Game.FIRE);
        next.waitState(104);
        assertEquals(0, next.getInt("gameMode"));
        assertEquals(4, next.getInt("actorCount"));
        assertArrayEquals(scores, (int[]) next.get("scores"));
        int resumed = next.getInt("tickCount");
        // The window of 40 ticks allows for the ticks run between the resume and this read.
        assertTrue("the clock goes on", resumed >= tick && resumed < tick + 40);
        Object[] loaded = (Object[]) next.get("actors");
        for (int i = 0; i < 4; i++) {
            assertEquals(actors[i].side, Game.field(loaded[i], "side"));
            assertEquals(actors[i].weaponAvailable[2], ((boolean[]) Game.field(loaded[i], "weaponAvailable"))[2]);
            // Actors keep moving after the resume, so positions are compared within 100 rather
            // than exactly.
            assertTrue(Math.abs(actors[i].x - (Integer) Game.field(loaded[i], "x")) < 100);
        }
        assertEquals(7, ((int[]) Game.field(loaded[0], "ammo"))[2]);
        int platformX = next.getInt("platformX");
        assertTrue("the platform stays on its track", platformX >= 880 && platformX <= 1072);
    }
}

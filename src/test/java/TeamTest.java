/*
 * Runs two tests in name order on one shared game; the second test depends on the menu state the
 * first one leaves. The first test starts a two-against-two team game and orders the mate to
 * attack. It then walks the player onto the other side's flag and back to its own flag, expecting
 * one capture to end the match on a two-team score board. The second test starts a team game with
 * the player alone and checks that the match runs with no order menu.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Team games: 2 against 2 to a capture limit of 1 with an order to the mate, then alone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TeamTest {
    /**
     * Shared by both tests; created once, so each test goes on from where the previous one
     * stopped.
     */
    static Game g;

    @BeforeClass
    public static void start() throws Exception {
        g = Game.start();
    }

    /**
     * Returns the first level item whose type matches, or -1 when the level has none.
     */
    static int itemOf(int type) throws Exception {
        byte[] types = (byte[]) g.get("itemType");
        for (int i = 0; i < g.getInt("levelItemCount"); i++) if (types[i] == type) return i;
        return -1;
    }

    /**
     * Resets health to 100 and places the player 30 to the left of the item at its height, then
     * holds RIGHT for 700 ms so the player walks over it.
     */
    static void walkOnto(Actor player, int item) throws Exception {
        short[] x = (short[]) g.get("itemX"), y = (short[]) g.get("itemY");
        player.setHealth(100);
        g.call("setupActor", player, x[item] - 30, (int) y[item]);
        g.hold(Game.RIGHT, 700);
    }

    @Test
    public void a_flagTakenAndBroughtHomeScoresAndOrdersMoveTheMate() throws Exception {
        g.key(Game.DOWN);
        g.key(Game.FIRE);
        assertEquals(204, g.state());
        for (int i = 0; i < 3; i++) g.key(Game.DOWN);
        g.key(Game.RIGHT);
        g.play();
        assertEquals(4, g.getInt("actorCount"));
        // Types 10 and 11 are the home flag and the other side's flag, each at its base when the
        // match begins.
        int homeFlag = itemOf(10), otherFlag = itemOf(11);
        assertTrue("both flags at their bases", homeFlag >= 0 && otherFlag >= 0);

        Actor[] actors = (Actor[]) g.get("actors");
        g.soft(1);
        assertEquals(209, g.state());
        // The order menu opens with the mate's current mode highlighted; DOWN then FIRE picks mode
        // 1, attack.
        assertEquals("the mate's order is preselected", actors[1].mode, g.getInt("selected"));
        g.key(Game.DOWN);
        g.key(Game.FIRE);
        assertEquals(104, g.state());
        assertEquals("attack", 1, actors[1].mode);
        // Polls for up to 40 seconds for the mate to pass x 392, the point the test takes as
        // leaving home.
        long end = System.currentTimeMillis() + 40000;
        while (actors[1].x < 392 && System.currentTimeMillis() < end) Thread.sleep(100);
        assertTrue("the mate leaves home to attack", actors[1].x >= 392);

        Actor player = actors[0];
        walkOnto(player, otherFlag);
        assertTrue("the other side's flag is taken", player.carrying);
        // A taken flag's item changes to type 21.
        assertEquals(21, ((byte[]) g.get("itemType"))[otherFlag]);
        assertTrue(((boolean[]) g.get("teamFlags"))[1]);

        walkOnto(player, homeFlag);
        // Bringing the taken flag to the home flag scores 1, which reaches the capture limit and
        // ends the match in state 208.
        g.waitState(208);
        assertEquals(1, ((int[]) g.get("scores"))[0]);
        int[] rows = (int[]) g.get("scoreItems");
        // Four score rows, where the first row holds the value 67.
        assertEquals("two teams on the board", 4, rows.length);
        assertEquals(67, rows[0]);
        g.soft(2);
        assertEquals(200, g.state());
    }

    @Test
    public void b_aloneTheMatchStartsAndPlays() throws Exception {
        // Relies on the first test returning to the main menu with Team game still selected.
        assertEquals("back on Team game", 2, g.getInt("selected"));
        g.key(Game.FIRE);
        g.key(Game.DOWN);
        g.key(Game.DOWN);
        // LEFT here lowers the number of actors, leaving only the player in the match.
        g.key(Game.LEFT);
        g.play();
        assertEquals(1, g.getInt("actorCount"));
        assertEquals(1, g.getInt("scoreCount"));
        g.soft(1);
        // With no mate to command, soft key 1 leaves the game in play at 104.
        assertEquals("no orders alone", 104, g.state());
        Actor player = ((Actor[]) g.get("actors"))[0];
        int tick = g.getInt("tickCount");
        Thread.sleep(300);
        // A growing tick count shows the match is still running.
        assertTrue(g.getInt("tickCount") > tick);
        assertTrue(player.health > 0);
    }
}

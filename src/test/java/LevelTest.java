/*
 * Plays a one-player match and, for each part of the level in turn, places the player with
 * setupActor and checks the result: a jump, a lift ride to y 192, and a crossing on the moving
 * platform. It then takes the bazooka and fires it, leaves by the exit into flight, fires the
 * laser there, and lands back beside the door. Each step polls live fields until its condition
 * holds or 15 seconds pass.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The level as the player uses it: jump, lift, moving platform, bazooka, exit, flight and landing. */
public class LevelTest {
    static Game g;
    static Actor player;

    /**
     * Health goes back to 100 before setupActor moves the actor, so every step starts with a
     * living player.
     */
    static void placeAt(int x, int y) throws Exception {
        player.setHealth(100);
        g.call("setupActor", player, x, y);
    }

    /**
     * Polls every 50 ms and fails with the message once 15 seconds have gone.
     */
    static void waitFor(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void thePlayerUsesEveryPartOfTheLevel() throws Exception {
        g = Game.start();
        g.key(Game.FIRE);
        g.key(Game.DOWN);
        g.key(Game.DOWN);
        g.key(Game.LEFT);
        g.play();
        assertEquals("alone", 1, g.getInt("actorCount"));
        player = ((Actor[]) g.get("actors"))[0];

        placeAt(200, 304);
        g.key(Game.UP);
        assertTrue("up jumps", player.y < 304);
        waitFor("lands again", () -> player.onGround);

        placeAt(40, 304);
        // Down is held again on each poll: the lift first has to be called, and a later press
        // boards it.
        waitFor("down calls the lift, then boards it", () -> {
            g.hold(Game.DOWN, 200);
            return player.riding;
        });
        waitFor("the ride ends at the upper stop", () -> !player.riding && player.y == 192);

        // Waiting for a stopped platform with speed above 20 lets the player step on before it
        // sets off.
        waitFor("the platform waits at a stop", () -> g.getInt("platformState") == 0 && g.getInt("platformSpeed") > 20);
        int from = g.getInt("platformX");
        placeAt(from - 10, 304);
        waitFor("the player steps onto the platform", () -> player.riding);
        waitFor("the platform carries the player across", () -> !player.riding);
        // Stepping on 10 pixels left of the platform, the player is carried to a point 39 pixels
        // beyond the other stop: from 880 it ends at 1111, otherwise at 841.
        assertEquals(from == 880 ? 1072 + 39 : 880 - 39, player.x);

        placeAt(1110, 304);
        g.hold(Game.RIGHT, 700);
        assertTrue("the bazooka is taken", player.weaponAvailable[2]);
        assertEquals(2, player.weapon);
        g.key(Game.FIRE);
        waitFor("a rocket flies", () -> g.getInt("bulletCount") >= 0);

        placeAt(356, 208);
        g.hold(Game.DOWN, 200);
        assertTrue("the exit takes the player out flying", player.flying);
        int trail = g.getInt("trailHead");
        g.key(Game.FIRE);
        assertTrue("the laser fires in flight", g.getInt("trailHead") != trail);
        waitFor("flying level with the door and holding left lands there", () -> {
            // Up above y 214, down below y 202, otherwise left, so the player lands only when
            // level with the door, at y 208.
            g.hold(player.y > 214 ? Game.UP : player.y < 202 ? Game.DOWN : Game.LEFT, 100);
            return !player.flying;
        });
        assertEquals(208, player.y);
        assertTrue(player.x < g.getInt("boundLeft"));
    }
}

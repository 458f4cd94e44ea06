/*
 * Runs on one shared game and relies on name order: each test leaves the game in the screen or
 * match the next one needs. The first test sets up and starts a match, later ones call GameCanvas
 * methods directly. Most of these calls hold the canvas lock, so no game tick changes fields
 * between a call and its checks.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules the jobs rest on, on the running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    static Game g;
    static Actor[] actors;

    @BeforeClass
    public static void start() throws Exception {
        g = Game.start();
    }

    /**
     * settings[6] starts at 2; three lefts go 1, 0, then wrap to 4; right from 4 wraps to 0; fire
     * raises 0 to 1.
     */
    @Test
    public void a_settingValuesWrapBothWays() throws Exception {
        g.key(Game.FIRE);
        g.key(Game.DOWN);
        int[] settings = (int[]) g.get("settings");
        assertEquals(2, settings[6]);
        g.key(Game.LEFT);
        g.key(Game.LEFT);
        g.key(Game.LEFT);
        assertEquals("down from the first value wraps to the last", 4, settings[6]);
        g.key(Game.RIGHT);
        assertEquals(0, settings[6]);
        g.key(Game.FIRE);
        assertEquals("fire raises the value", 1, settings[6]);
        g.key(Game.DOWN);
        g.key(Game.RIGHT);
        g.key(Game.RIGHT);
        g.play();
        actors = (Actor[]) g.get("actors");
    }

    @Test
    public void b_armourTakesPartOfTheDamage() throws Exception {
        // Holding the canvas lock keeps the paint thread from running a tick between the hit and
        // the reads.
        synchronized (GameCanvas.displayCanvas) { // no shot lands in between
            Actor target = actors[1];
            target.setHealth(100);
            target.armor = 100;
            g.call("hurtActor", 0, target, 40, false);
            // The armour lost is the share it absorbed; with 40 damage it must lie between 10 and
            // 30, and with 20 absorbed health ends at 80.
            int taken = 100 - target.armor;
            assertTrue("armour takes a quarter to three quarters", taken >= 10 && taken <= 30);
            assertEquals(100 - 40 + taken, target.health);
            target.armor = 0;
            target.setHealth(100);
            g.call("hurtActor", 0, target, 40, false);
            assertEquals(60, target.health);
        }
    }

    @Test
    public void c_aKillScoresAndASuicideCostsAFrag() throws Exception {
        int[] scores = (int[]) g.get("scores");
        int[] before = scores.clone();
        // killActor takes the killer's index, the victim and whether the death counts: 1 killing
        // actor 2 scores +1 for 1, actor 2 killing itself scores -1, and a death with false scores
        // nothing.
        g.call("killActor", 1, actors[2], true);
        assertEquals(before[1] + 1, scores[1]);
        g.call("killActor", 2, actors[2], true);
        assertEquals(before[2] - 1, scores[2]);
        g.call("killActor", 1, actors[3], false);
        assertEquals("a death that counts for no one", before[1] + 1, scores[1]);
    }

    @Test
    public void d_pickupsAreRefusedWhenFull() throws Exception {
        byte[] types = (byte[]) g.get("itemType");
        short[] x = (short[]) g.get("itemX"), y = (short[]) g.get("itemY");
        int ammo = 0;
        while (types[ammo] != 8) ammo++;
        Actor player = actors[0];
        player.ammo[1] = 99;
        // Standing on the item lets the next ticks try the pickup, which tryAddAmmo refuses at 99.
        g.call("setupActor", player, (int) x[ammo], (int) y[ammo]);
        Thread.sleep(300);
        assertEquals("the item stays", 8, types[ammo]);
        assertEquals(99, player.ammo[1]);
        // From 50 the pickup is taken: 50 + 30 = 80, and the item's type gains the 0x40 bit while
        // it is gone.
        player.ammo[1] = 50;
        Thread.sleep(300);
        assertEquals(80, player.ammo[1]);
        assertEquals("taken items hide until they come back", 8 | 0x40, types[ammo]);
    }

    @Test
    public void e_helpTextWrapsAtSpacesAndMarksIconLines() throws Exception {
        Font font = (Font) g.get("font");
        // Mixes \r and \n separators with a word wider than a line, so the test covers every way a
        // line can end.
        String text = "one two three four five six seven eight nine ten eleven twelve thirteen\r"
                + "fourteen fifteen\nsixteen Supercalifragilisticexpialidociouslylongword seventeen ";
        int[] starts = (int[]) g.call("wrapText", text);
        for (int i = 0; i + 1 < starts.length; i++) {
            // Each line ends one character before the next start; that character is the separator
            // that broke it.
            String line = text.substring(starts[i], starts[i + 1] - 1);
            // A line must fit 119 pixels unless it holds no space, as the long word cannot be
            // split.
            assertTrue("'" + line + "' fits", font.stringWidth(line) <= 119 || line.indexOf(' ') < 0);
            assertTrue("breaks after a separator", " \r\n".indexOf(text.charAt(starts[i + 1] - 1)) >= 0);
        }
        // The line that ends at the \r is the one recorded in markerLines[0], and the following
        // line begins with the text after it.
        int marked = ((int[]) g.get("markerLines"))[0];
        assertTrue(text.substring(starts[marked], starts[marked + 1] - 1).endsWith("thirteen"));
        assertTrue(text.substring(starts[marked + 1]).startsWith("fourteen"));
    }

    @Test
    public void f_aSavedTeamMatchReadsBackEqual() throws Exception {
        // Back out through the in-game menu to the main menu, where Resume is enabled and
        // selected; two downs and fire open the setup whose match is gameMode 1.
        g.soft(2);
        g.key(Game.DOWN);
        g.key(Game.FIRE);
        g.key(Game.DOWN);
        g.key(Game.DOWN);
        g.key(Game.FIRE);
        g.play();
        assertEquals(1, g.getInt("gameMode"));
        Thread.sleep(1000);
        synchronized (GameCanvas.displayCanvas) {
            // carrying and a rocket in flight put values into the snapshot that a fresh match
            // would not have, so the save must carry them.
            actors[0].carrying = true;
            launchRocket(actors[0].x, actors[0].y, actors[0].x + 96);
            List<String> saved = snapshot();
            g.call("saveGame");
            // Clearing bulletType means the rocket can only come back from the saved record.
            Arrays.fill((byte[]) g.get("bulletType"), (byte) 0); // as on a new start
            g.call("loadGame");
            assertEquals(saved, snapshot());
        }
    }

    @Test
    public void g_afterATeamMatchAFreeForAllStartsEveryComputerPlayerOnAPath() throws Exception {
        synchronized (GameCanvas.displayCanvas) {
            ((int[]) g.get("settings"))[9] = 3;
            // Alternating every actor's mode between 0 and 1 over 40 restarts makes each
            // free-for-all begin after either mode; every computer player must end with a node of
            // 0 or more.
            for (int round = 0; round < 40; round++) {
                for (Actor a : actors) a.mode = round % 2;
                g.set("gameMode", 0);
                g.call("startGame");
                for (int i = 1; i < 4; i++) assertTrue("actor " + i + " has a node", actors[i].currentNode >= 0);
            }
        }
    }

    @Test
    public void h_rocketDamageFallsOffWithDistanceForEachActorAlone() throws Exception {
        synchronized (GameCanvas.displayCanvas) {
            Actor far = actors[1], near = actors[2];
            // The rocket sits mid-map at the player's height; near is 5 pixels and far 25 pixels
            // to its right, each with 200 health and no armour.
            int x = g.getInt("mapPixW") / 2, y = actors[0].y;
            int rocket = launchRocket(x, y, x);
            far.setX(x + 5 + 20);
            near.setX(x + 5);
            far.y = near.y = y;
            far.armor = near.armor = 0;
            far.setHealth(200);
            near.setHealth(200);
            g.call("updateBullet", rocket);
            int nearTaken = 200 - near.health;
            assertTrue("a rocket does 60 to 100 close by", nearTaken >= 60 && nearTaken <= 100);
            // far takes nearTaken * 2 / 16, with no cut for near standing in between: 80 near
            // gives 10 far.
            assertEquals("20 pixels away, before the nearer actor", nearTaken * 2 / 16, 200 - far.health);
        }
    }

    @Test
    public void i_aFlyingComputerPlayerHeadsForAGoalAboveItAndBrakesNearIt() throws Exception {
        Actor bot = actors[1];
        int[] groups = new int[actors.length];
        synchronized (GameCanvas.displayCanvas) {
            for (int i = 0; i < actors.length; i++) {
                groups[i] = actors[i].group;
                // Putting every actor in the bot's group leaves it no opponent, so only the
                // steering to its goal decides the result.
                actors[i].group = bot.group; // no opponent about: the steering alone
            }
            bot.goalX = bot.x;
            bot.goalY = bot.y - 40;
            // 256 in 8.8 fixed point is one pixel per tick downward; the goal lies 40 pixels
            // above.
            bot.verticalSpeed = 256;
            int falling = (Integer) g.call("computeAi", bot);
            bot.goalY = bot.y - 10;
            // -1280 is five pixels per tick upward with the goal only 10 pixels above, fast enough
            // that it must brake.
            bot.verticalSpeed = -1280;
            int rising = (Integer) g.call("computeAi", bot);
            for (int i = 0; i < actors.length; i++) actors[i].group = groups[i];
            bot.verticalSpeed = 0;
            // The mask keeps bits 2 and 64 of the returned flags: only 2 when falling, only 64
            // when rising fast.
            assertEquals("moving down, it turns up", 2, falling & (2 | 64));
            assertEquals("rising fast 10 pixels short, it brakes", 64, rising & (2 | 64));
        }
    }

    /** Puts the player's rocket in flight to the right, as firing the bazooka does; returns its slot. */
    static int launchRocket(int x, int y, int targetX) throws Exception {
        // bulletCount is the highest slot in use, so the rocket takes the one after; type 56 with
        // vx 5 flies right.
        int rocket = g.getInt("bulletCount") + 1;
        g.set("bulletCount", rocket);
        ((byte[]) g.get("bulletType"))[rocket] = 56;
        ((byte[]) g.get("bulletOwner"))[rocket] = (byte) actors[0].group;
        ((byte[]) g.get("bulletVx"))[rocket] = 5;
        ((short[]) g.get("bulletX"))[rocket] = (short) x;
        ((short[]) g.get("bulletY"))[rocket] = (short) y;
        ((short[]) g.get("bulletTargetX"))[rocket] = (short) targetX;
        return rocket;
    }

    /**
     * Renders into comparable strings the globals, item and rocket arrays and the public fields of
     * each actor, turning arrays into text so that equal content compares equal.
     */
    static List<String> snapshot() throws Exception {
        List<String> s = new ArrayList<String>();
        for (String name : new String[] {"gameMode", "levelIndex", "tickCount", "scoreTarget", "difficulty", "platformX",
                "platformSpeed", "platformState", "platformRider", "levelItemCount", "scoreCount", "actorCount", "bulletCount"}) {
            s.add(name + "=" + g.get(name));
        }
        s.add(Arrays.toString((boolean[]) g.get("teamFlags")) + Arrays.toString((int[]) g.get("scores")));
        int items = g.getInt("levelItemCount"), rockets = g.getInt("bulletCount") + 1;
        for (String name : new String[] {"itemType", "itemY", "itemRow", "itemLink", "itemTimer"}) {
            Object a = g.get(name);
            for (int i = 0; i < items; i++) s.add(name + i + "=" + java.lang.reflect.Array.get(a, i));
        }
        for (String name : new String[] {"bulletType", "bulletOwner", "bulletTargetX", "bulletVx", "bulletX", "bulletY"}) {
            Object a = g.get(name);
            for (int i = 0; i < rockets; i++) s.add(name + i + "=" + java.lang.reflect.Array.get(a, i));
        }
        for (int i = 0; i < g.getInt("actorCount"); i++) {
            for (Field f : Actor.class.getFields()) {
                // Fields named from obj and offscreen are left out of the comparison.
                if (f.getName().startsWith("obj") || f.getName().equals("offscreen")) continue;
                Object v = f.get(actors[i]);
                if (v instanceof int[]) v = Arrays.toString((int[]) v);
                if (v instanceof boolean[]) v = Arrays.toString((boolean[]) v);
                if (v instanceof short[]) v = Arrays.toString((short[]) v);
                s.add(i + f.getName() + "=" + v);
            }
        }
        return s;
    }
}

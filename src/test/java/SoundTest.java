/*
 * Fires a shot with sound on and records what the laser's player is asked to do. It then turns
 * sound off through the in-match Options menu and fires again. The game is played alone, so any
 * recorded call comes from the player's own shot. The real Player inside the laser's MusicPlayer
 * is swapped by reflection for a proxy that logs method names.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.Test;

/** Sound: effects play through MusicPlayer while sound is on; Options in a match switches it off. */
public class SoundTest {
    @Test
    public void effectsPlayOnlyWhileSoundIsOn() throws Exception {
        Game g = Game.start();
        g.key(Game.FIRE);
        g.key(Game.DOWN);
        g.key(Game.DOWN);
        g.key(Game.LEFT);
        g.play();
        // With no other actor, a "start" in the log can only come from the player's shot.
        assertEquals("alone, so nothing else shoots", 1, g.getInt("actorCount"));

        // The laser's player records what the game asks of it; the host here has no audio device
        final List<String> calls = new ArrayList<String>();
        Object laser = g.get("laserMusic");
        Field player = MusicPlayer.class.getDeclaredField("player");
        player.setAccessible(true);
        player.set(laser, Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    // Methods returning a primitive long would throw on a null from the proxy, so
                    // 0 is returned for them.
                    return method.getReturnType() == long.class ? Long.valueOf(0) : null;
                }));

        g.key(Game.FIRE);
        assertTrue("the shot plays", calls.contains("start"));

        // From the match: soft key 2 opens menu state 203, FIRE toggles sound, and two more soft
        // key 2 presses go back through 201 to play in 104.
        g.soft(2);
        g.key(Game.FIRE);
        assertEquals(203, g.state());
        g.key(Game.FIRE);
        assertFalse(MusicPlayer.isSoundOn());
        g.soft(2);
        assertEquals(201, g.state());
        g.soft(2);
        assertEquals(104, g.state());
        calls.clear();
        // Cleared and paused so that no call left from the first shot is counted.
        Thread.sleep(300);
        g.key(Game.FIRE);
        Thread.sleep(300);
        // 23 rounds left shows the second shot really fired, so the empty log is due to sound
        // being off.
        assertEquals("the second shot is fired", 23, ((Actor[]) g.get("actors"))[0].ammo[1]);
        assertFalse("nothing plays", calls.contains("start"));
    }
}

import static org.junit.Assert.*;

import org.junit.Test;

/** Pause: pauseApp (a call) or hideNotify shows the Paused screen; its soft key returns to where the player was. */
public class PauseTest {
    @Test
    public void pausedScreenReturnsToTheMatchAndToTheMenu() throws Exception {
        Game g = Game.start();
        g.key(Game.FIRE);
        g.play();

        // As an incoming call does.
        MainMidlet.instance.pauseApp();
        g.waitState(105);
        assertEquals(g.string(47), ((javax.microedition.lcdui.Command) g.get("rightCommand")).getLabel());
        // The Paused screen clears to black.
        assertEquals("the screen is cleared", 0, g.pixel(5, 60));
        int tick = g.getInt("tickCount");
        Thread.sleep(200);
        // Ticks stop while the game is paused.
        assertEquals(tick, g.getInt("tickCount"));
        g.soft(2);
        assertEquals(104, g.state());

        g.soft(2);
        g.key(Game.DOWN);
        g.key(Game.FIRE);
        assertEquals(200, g.state());
        // Paused from the main menu, Back returns to the menu.
        GameCanvas.displayCanvas.hideNotify();
        g.waitState(105);
        g.soft(2);
        assertEquals(200, g.state());
    }
}

/*
 * Opens Instructions from the main menu and checks that left and right wrap over the four help
 * titles and that page 2 marks its first five lines with item icons, read as pixels. It then
 * checks that scrolling stays between 0 and maxScroll and that Back returns to main-menu item 4.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Instructions: four pages that wrap around, scrolling, the icons of page 2, Back to the same item. */
public class InstructionsTest {
    @Test
    public void pagesWrapScrollAndShowTheItemIcons() throws Exception {
        Game g = Game.start();
        for (int i = 0; i < 3; i++) g.key(Game.DOWN);
        g.key(Game.FIRE);
        assertEquals(106, g.state());
        String[] help = (String[]) g.get("helpStrings");
        assertEquals(help[0], g.get("currentTitle"));

        g.key(Game.LEFT);
        assertEquals("left from the first page wraps to the last", help[3], g.get("currentTitle"));
        g.key(Game.RIGHT);
        g.key(Game.RIGHT);
        assertEquals(help[1], g.get("currentTitle"));
        int[] lines = (int[]) g.get("markerLines");
        assertEquals(5, g.getInt("markerCount"));
        // top is the first line's baseline less 2; each icon pixel is sought 5 pixels above it,
        // one rowHeight further per line.
        int row = g.getInt("rowHeight"), top = g.getInt("scrollTop") + g.getInt("lineHeight") - 2;
        for (int m = 0; m < 5; m++) {
            assertEquals("line " + m + " carries an item icon", m, lines[m]);
            assertEquals(0x66DD66, g.pixel(5, top + m * row - 5));
        }

        g.key(Game.LEFT);
        assertEquals(0, g.getInt("scrollLine"));
        assertTrue(g.getInt("maxScroll") > 0);
        g.hold(Game.DOWN, 600);
        int scrolled = g.getInt("scrollLine");
        assertTrue(scrolled > 0 && scrolled <= g.getInt("maxScroll"));
        // Up is held longer than down was, so the scroll must reach 0 and stay there rather than
        // go below it.
        g.hold(Game.UP, 1500);
        assertEquals(0, g.getInt("scrollLine"));

        g.soft(2);
        assertEquals(200, g.state());
        assertEquals(4, g.getInt("selected"));
    }
}

/*
 * Drives the midlet through Phone from launch to a fresh first level, checking the main menu, the
 * resource folder, the starting shooter count and score, and that level 1's grid is filled exactly
 * to its row count.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

/**
 * Start and New game on the default 176 by 220 screen.
 */
public class StartTest {
    @Test
    public void startShowsMainMenuAndNewGameBringsLevelOne() {
        Bubbles midlet = Phone.start();
        List menu = (List) midlet.display.getCurrent();
        assertEquals("New game", menu.getString(0));
        assertEquals("/T720", BubbleCanvas.resourceDir);

        BubbleCanvas canvas = Phone.newGame(midlet);
        // Checks that newGame leaves the returned canvas on the display, not just that it builds
        // one.
        assertSame(canvas, midlet.display.getCurrent());
        assertEquals(2, canvas.shooterCount);
        assertEquals(0, canvas.score);
        // level 1 fills its top rows completely, and nothing below them
        for (int col = 0; col < BubbleCanvas.cols; col++) {
            for (int row = 0; row < BubbleCanvas.ROW_COUNTS[1]; row++) {
                assertNotEquals(-1, canvas.grid[col][row]);
            }
            // The first row past ROW_COUNTS[1] must hold -1, the empty mark, so an overfilled
            // level fails here.
            assertEquals(-1, canvas.grid[col][BubbleCanvas.ROW_COUNTS[1]]);
        }
        assertTrue(canvas.isShown());
    }
}

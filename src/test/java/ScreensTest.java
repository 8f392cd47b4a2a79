/*
 * Starts a new headless MIDlet for each listed screen size. For each one it checks the resource
 * directory picked, that the background image loads, and that the ball and explosion strips match
 * the cell size chosen for that screen. The menu is opened after each run so the canvas goes idle
 * before the next start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * Every screen size the canvas lists finds its images and starts level 1.
 */
public class ScreensTest {
    @Test
    public void everyListedScreenStartsAndDraws() {
        String[][] screens = {
            {"176", "208", "/7650"}, {"176", "144", "/7650"}, {"128", "128", "/7210"}, {"128", "96", "/7210"},
            {"160", "120", "/7210"}, {"96", "65", "/3510"}, {"96", "54", "/3510"}, {"101", "80", "/S55"},
            {"101", "64", "/S55"}, {"120", "160", "/T720"},
        };
        for (int i = 0; i < screens.length; i++) {
            Bubbles midlet = Phone.start("--resizableDevice", screens[i][0], screens[i][1]);
            BubbleCanvas canvas = Phone.newGame(midlet);
            assertEquals(screens[i][2], BubbleCanvas.resourceDir);
            assertNotNull(canvas.backgroundImage);
            // the ball strip holds six colour rows of the cell size chosen for this screen
            assertEquals(BubbleCanvas.cellW, canvas.ballImage.getWidth());
            // The rows are cellH pixels high with a one-pixel gap between them, so six rows take 6
            // * (cellH + 1) - 1 pixels; for example, 41 for cellH 6.
            assertEquals(6 * (BubbleCanvas.cellH + 1) - 1, canvas.ballImage.getHeight());
            // Five cell-wide columns side by side with one-pixel gaps, the same pattern as the
            // ball strip's rows.
            assertEquals(5 * (BubbleCanvas.cellW + 1) - 1, canvas.explodeImage.getWidth());
            midlet.openMenu();
        }
    }
}

/*
 * On the 176 by 208 screen, choosing High scores puts the canvas straight into its high-score
 * view. The test then waits, without pressing any key, until the canvas is idle again and the main
 * menu is back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The high-score table on the 176 by 208 screen: it scrolls in, then the main menu comes back.
 */
public class ScrollTest {
    @Test
    public void tableScrollsInAndTheMainMenuComesBack() {
        final Bubbles midlet = Phone.start("--resizableDevice", "176", "208");
        Phone.choose(midlet, "High scores");
        assertEquals(BubbleCanvas.stateHighScoreView, midlet.canvas.state);
        Phone.waitFor("the main menu", new Phone.Condition() {
            public boolean holds() {
                return midlet.canvas.state == BubbleCanvas.stateIdle && midlet.display.getCurrent() == midlet.menu;
            }
        });
    }
}

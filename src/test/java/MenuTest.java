/*
 * One headless MIDlet serves tests that open the in-game menu, continue, pause, push rows with key
 * 3 and change settings. menuAndContinue opens the menu with the left soft key and waits for two
 * more frames so the game thread has run idle. It then picks Continue and waits until play runs
 * with no launched set. Settings are changed by ticking the settings list and calling
 * commandAction with OK, as the device would. Sound is checked by capturing System.out during a
 * launch, where the launch tone shows up as text starting with "Sound: 12 bytes".
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menu in play, pause and settings on the 176 by 220 screen.
 */
public class MenuTest {
    static Bubbles midlet;
    static BubbleCanvas canvas;

    @BeforeClass
    public static void start() {
        midlet = Phone.start();
        canvas = midlet.canvas;
    }

    /**
     * Each column is cloned too; cloning only the outer array would share the columns, and later
     * changes would show in both copies.
     */
    static byte[][] board() {
        byte[][] copy = new byte[canvas.grid.length][];
        for (int col = 0; col < copy.length; col++) {
            copy[col] = (byte[]) canvas.grid[col].clone();
        }
        return copy;
    }

    static void menuAndContinue() throws Exception {
        canvas.keyPressed(BubbleCanvas.keySoftLeft);
        assertEquals("Continue", midlet.menu.getString(0));
        // the game thread is not held while the canvas is hidden
        final int frame = canvas.frameNo;
        // frameNo has to pass frame + 1, not just frame, so that a frame begun before the key
        // press does not count.
        Phone.waitFor("the game thread to idle", new Phone.Condition() {
            public boolean holds() {
                return canvas.frameNo > frame + 1;
            }
        });
        Phone.choose(midlet, "Continue");
        Phone.waitFor("play to go on", new Phone.Condition() {
            public boolean holds() {
                // movingBalls being null means the resumed level has a new set waiting at the
                // bottom rather than the set that was in flight.
                return canvas.state == BubbleCanvas.stateRunning && canvas.movingBalls == null;
            }
        });
    }

    @Test
    public void continueResumesTheSameLevelAndBoardWithANewSet() throws Exception {
        Phone.newGame(midlet);
        byte[][] before = board();
        menuAndContinue();
        assertEquals(1, canvas.level);
        assertArrayEquals(before, board());

        // again while a launched set is rising
        Phone.launch(canvas);
        // The board must still match afterwards, so the set that was rising when the menu opened
        // never stuck to it.
        menuAndContinue();
        assertEquals(1, canvas.level);
        assertArrayEquals(before, board());
    }

    @Test
    public void keyThreeAfterContinuePushesRowsNoWiderThanTheBoard() throws Exception {
        Phone.newGame(midlet);
        menuAndContinue();
        // Each press of 3 moves the rows down by one, so the top-left ball should end two rows
        // lower. grid[cols] is a column past the board, and it must stay empty after every push.
        byte top = canvas.grid[0][0];
        for (int i = 0; i < 2; i++) {
            canvas.keyPressed(Canvas.KEY_NUM3);
            canvas.keyReleased(Canvas.KEY_NUM3);
            assertEquals(BubbleCanvas.emptyCell, canvas.grid[BubbleCanvas.cols][0]);
        }
        assertEquals(top, canvas.grid[0][2]);
        // On this screen the pushes end the level, so play goes on to level 2.
        Phone.waitFor("level 2", new Phone.Condition() {
            public boolean holds() {
                return canvas.state == BubbleCanvas.stateRunning && canvas.level == 2;
            }
        });
    }

    @Test
    public void zeroPausesAndZeroResumes() throws Exception {
        Phone.newGame(midlet);
        Phone.launch(canvas);
        // 0 toggles the pause. The rising set must hold the same height for 300 ms, then climb
        // again once 0 is pressed a second time.
        canvas.keyPressed(Canvas.KEY_NUM0);
        canvas.keyReleased(Canvas.KEY_NUM0);
        Phone.waitFor("the pause", new Phone.Condition() {
            public boolean holds() {
                return canvas.state == BubbleCanvas.stateIdle;
            }
        });
        final int y = canvas.movingBalls[0].y;
        Thread.sleep(300);
        assertEquals(y, canvas.movingBalls[0].y);
        canvas.keyPressed(Canvas.KEY_NUM0);
        canvas.keyReleased(Canvas.KEY_NUM0);
        Phone.waitFor("the set to rise again", new Phone.Condition() {
            public boolean holds() {
                return canvas.movingBalls != null && canvas.movingBalls[0].y < y;
            }
        });
    }

    static void settings(boolean sound, boolean fast, boolean auto) {
        Phone.choose(midlet, "Settings");
        Phone.waitFor("the settings", new Phone.Condition() {
            public boolean holds() {
                return midlet.display.getCurrent() == midlet.settings;
            }
        });
        // The flags go in the order Bubbles reads them: sound, fast, auto launch.
        midlet.settings.setSelectedFlags(new boolean[] {sound, fast, auto});
        midlet.commandAction(midlet.okCommand, midlet.settings);
    }

    static String launchPrinting() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes every print reach the buffer, and the finally puts the real System.out
        // back even if the launch times out.
        System.setOut(new PrintStream(printed, true));
        try {
            Phone.launch(canvas);
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    public void soundOffPlaysNoToneAndSoundOnPlaysTheLaunch() {
        midlet.openMenu();
        settings(false, false, false);
        Phone.newGame(midlet);
        // With sound off, nothing at all may be printed during a launch.
        assertEquals("", launchPrinting());

        midlet.openMenu();
        settings(true, false, false);
        Phone.newGame(midlet);
        assertTrue(launchPrinting().startsWith("Sound: 12 bytes"));
    }

    @Test
    public void autoLaunchLaunchesEachNewSetByItself() {
        midlet.openMenu();
        settings(true, true, true);
        // With auto launch on, no key is pressed; the wait only watches for movingBalls to appear.
        Phone.newGame(midlet);
        Phone.waitFor("the set to launch by itself", new Phone.Condition() {
            public boolean holds() {
                return canvas.movingBalls != null;
            }
        });
        // Settings go back to sound on with fast and auto off, so later tests on the shared canvas
        // start from those values.
        midlet.openMenu();
        settings(true, false, false);
    }
}

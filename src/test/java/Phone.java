/*
 * Drives MicroEmulator's headless runner for the tests. start builds the command line, launches
 * Bubbles through it and returns the running MIDlet once a List is on the screen. The other
 * helpers act through the MIDlet's and the canvas's own methods and fields rather than emulator
 * key events. Every wait polls a Condition every 10 ms for up to 20 seconds and fails with a
 * description of what it was waiting for. Calls must follow a user's order: the menu has to be on
 * the screen before choose, and newGame opens it first when it is not.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator without a window and works it as a user would.
 */
class Phone {
    interface Condition {
        boolean holds();
    }

    /**
     * Starts Bubbles; args such as "--resizableDevice", "176", "208" come first.
     */
    static Bubbles start(String... args) {
        // The three fixed arguments follow the caller's and end with the MIDlet class name. For
        // example, start("--resizableDevice", "176", "208") passes six arguments in all.
        String[] all = new String[args.length + 3];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = "--appclassloader";
        all[args.length + 1] = "system";
        all[args.length + 2] = "Bubbles";
        Headless.main(all);
        final Bubbles midlet = (Bubbles) MIDletBridge.getCurrentMIDlet();
        waitFor("the main menu", new Condition() {
            public boolean holds() {
                return midlet.display.getCurrent() instanceof List;
            }
        });
        return midlet;
    }

    /**
     * Picks an entry of the main menu by its text, once the menu is on the screen.
     */
    static void choose(final Bubbles midlet, String entry) {
        waitFor("the menu", new Condition() {
            public boolean holds() {
                return midlet.display.getCurrent() == midlet.menu;
            }
        });
        List list = midlet.menu;
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                // Selecting the entry and then sending SELECT_COMMAND is what an IMPLICIT list
                // does on a press, so Bubbles reads the selected index just as it would after a
                // real choice.
                list.setSelectedIndex(i, true);
                midlet.commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        // Reached when no entry matches, for instance when Continue is asked for while no game is
        // on.
        throw new AssertionError(entry + " is not on the screen");
    }

    /**
     * New game from the menu (opened first when another screen shows), then waits until level 1
     * is in play with its set waiting at the bottom.
     */
    static BubbleCanvas newGame(Bubbles midlet) {
        if (midlet.display.getCurrent() != midlet.menu) {
            // openMenu also puts the canvas in stateIdle; choose then waits until the new menu is
            // current.
            midlet.openMenu();
        }
        choose(midlet, "New game");
        final BubbleCanvas canvas = midlet.canvas;
        waitFor("level 1 in play", new Condition() {
            public boolean holds() {
                return canvas.state == BubbleCanvas.stateRunning && canvas.level == 1;
            }
        });
        return canvas;
    }

    /**
     * Holds 2 until the game thread has launched the set.
     */
    static void launch(final BubbleCanvas canvas) {
        // The key stays down until the state leaves stateRunning, so the game thread sees it held
        // for at least one frame.
        canvas.keyPressed(Canvas.KEY_NUM2);
        waitFor("the launch", new Condition() {
            public boolean holds() {
                return canvas.state != BubbleCanvas.stateRunning;
            }
        });
        canvas.keyReleased(Canvas.KEY_NUM2);
    }

    static void waitFor(String what, Condition condition) {
        // Twenty seconds leaves room for slow frames and level changes before a wait counts as
        // failed.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed and leaving the loop
                // running.
                throw new AssertionError(e);
            }
        }
    }
}

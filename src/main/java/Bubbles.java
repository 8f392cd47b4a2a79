/*
 * Creates the display objects once on the first start and answers every command the screens send.
 * commandAction is the single dispatcher. Menu from the canvas stops play and opens the menu. OK
 * on the name form goes back to the canvas's score table. OK on settings copies the three ticks
 * into the canvas's static settings. A menu selection continues, starts, shows scores, edits
 * settings or exits, chosen by the entry's text. The canvas's isPlaying decides whether the menu
 * offers Continue, and its state field is written here to hold, resume or start play.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it owns the display, the menus and the commands, and hands the game to
 * BubbleCanvas.
 */
public class Bubbles extends MIDlet implements CommandListener {
    Display display;
    BubbleCanvas canvas;
    Command menuCommand, okCommand;
    Progress progress;
    List menu, settings;
    /**
     * Saved by pauseApp so that startApp can put the same screen back when the MIDlet resumes.
     */
    Displayable shown;

    public void startApp() {
        // canvas is null only on the very first start, so the set-up below runs once per MIDlet
        // instance.
        if (canvas != null) {
            // back from pauseApp: show again what was shown
            display.setCurrent(shown);
            return;
        }
        display = Display.getDisplay(this);
        menuCommand = new Command("Menu", Command.SCREEN, 1);
        okCommand = new Command("OK", Command.OK, 1);
        progress = new Progress();
        // Only sound is reset on start; fastMode and gameStatus keep whatever their static fields
        // hold.
        BubbleCanvas.soundOn = true;
        canvas = new BubbleCanvas(this);
        canvas.setCommandListener(this);
        // The game is started behind the menu, and showMainMenu then clears isPlaying, so the
        // first menu has no Continue entry.
        canvas.startGame();
        showMainMenu();
    }

    public void pauseApp() {
        shown = display.getCurrent();
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * The main menu when no game is on.
     */
    public void showMainMenu() {
        canvas.isPlaying = false;
        showMenu();
    }

    /**
     * Stops the game and shows the main menu, with Continue first while a game is on.
     */
    public void openMenu() {
        // stateIdle holds play where it stands; choosing Continue later turns it into stateResume.
        canvas.state = BubbleCanvas.stateIdle;
        showMenu();
    }

    private void showMenu() {
        // A new list is built each time because Continue comes and goes, and commandAction matches
        // d against this latest list only.
        menu = new List("Bubbles", Choice.IMPLICIT);
        if (canvas.isPlaying) {
            menu.append("Continue", null);
        }
        menu.append("New game", null);
        menu.append("High scores", null);
        menu.append("Settings", null);
        menu.append("Exit", null);
        menu.setCommandListener(this);
        display.setCurrent(menu);
    }

    public void commandAction(Command c, Displayable d) {
        // The Menu command is checked first, by identity, whichever screen sent it.
        if (c == menuCommand) {
            openMenu();
        } else if (d == canvas.nameForm) {
            display.setCurrent(canvas);
            canvas.showHighScores();
        } else if (d == settings) {
            // The indices follow the order the settings list was built in: Sound, Fast, Auto
            // launch.
            BubbleCanvas.soundOn = settings.isSelected(0);
            BubbleCanvas.fastMode = settings.isSelected(1);
            BubbleCanvas.gameStatus = settings.isSelected(2) ? BubbleCanvas.statusAuto : BubbleCanvas.statusManual;
            // showMenu rather than showMainMenu, so a game in progress keeps its Continue entry.
            showMenu();
        } else if (d == menu) {
            // Entries are told apart by text, not by index, because Continue shifts every other
            // entry down by one when present.
            String choice = menu.getString(menu.getSelectedIndex());
            if (choice.equals("Continue")) {
                display.setCurrent(canvas);
                canvas.state = BubbleCanvas.stateResume;
            } else if (choice.equals("New game")) {
                // state is written last, after the level reset, isPlaying and the screen change,
                // so everything is in place by the time stateNewGame is read.
                canvas.resetLevel();
                canvas.isPlaying = true;
                display.setCurrent(canvas);
                canvas.state = BubbleCanvas.stateNewGame;
            } else if (choice.equals("High scores")) {
                // an empty name adds no entry
                canvas.nameField.setString("");
                display.setCurrent(canvas);
                canvas.showHighScores();
            } else if (choice.equals("Settings")) {
                // Rebuilt on every visit and ticked from the current static values, so OK writes
                // back all three settings whether the user changed them or not.
                settings = new List("Settings", Choice.MULTIPLE, new String[] {"Sound", "Fast", "Auto launch"}, null);
                settings.setSelectedFlags(new boolean[] {BubbleCanvas.soundOn, BubbleCanvas.fastMode,
                        BubbleCanvas.gameStatus == BubbleCanvas.statusAuto});
                settings.addCommand(okCommand);
                settings.setCommandListener(this);
                display.setCurrent(settings);
            } else if (choice.equals("Exit")) {
                destroyApp(true);
                // Under MIDP, notifyDestroyed ends the MIDlet without the platform calling
                // destroyApp again, so destroyApp is called here first.
                notifyDestroyed();
            }
        }
    }
}

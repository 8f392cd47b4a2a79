/*
 * Starts the MIDlet headless and picks Exit from the main menu. It passes once the emulator
 * reports a current MIDlet other than this one.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit ends the MIDlet.
 */
public class ExitTest {
    @Test
    public void exitEndsTheMidlet() {
        final Bubbles midlet = Phone.start();
        Phone.choose(midlet, "Exit");
        Phone.waitFor("the MIDlet to end", new Phone.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
    }
}

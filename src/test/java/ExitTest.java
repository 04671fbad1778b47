import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The exit job, on a MIDlet of its own, since it ends it. */
public class ExitTest extends MidletHarness {

    @Test
    public void exitGameDestroysTheMidlet() {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        toMainMenu();
        key('8', '8', '8', '8', '8', '8', '8');
        assertEquals(5, i("menuCursor"));
        display().keyPressed('5');
        waitFor("the host to leave the game", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}

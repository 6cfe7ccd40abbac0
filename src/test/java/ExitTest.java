import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Apart from Handset's other tests, as none can go back to the main menu once the MIDlet is gone. */
public class ExitTest {
    @Test
    public void exitOnMainMenuDestroysTheMidlet() throws Exception {
        Handset.startToMainMenu();
        Handset.highlight(5);
        // Pressed only: once the MIDlet is destroyed it has no Display to take the release.
        Handset.run(() -> Handset.canvas.keyPressed(Handset.fireKey));
        assertNull(MIDletBridge.getMIDletContext(SolitaireMidlet.instance));
        assertNotSame(Handset.canvas, Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent());
    }
}

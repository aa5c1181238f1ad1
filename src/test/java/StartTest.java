import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    /**
     * GameCanvas starts at state -1 and enters 63 (disclaimer/boot) first, from paint(), so any
     * other value means 63 was entered and possibly already left.
     */
    @Test
    public void gamePaintsItsFirstState() {
        GameTestSupport.start();
        GameTestSupport.waitUntil("GameCanvas to enter state 63", () -> GameCanvas.currentState != -1);
        assertNotEquals(-1, GameCanvas.currentState);
        assertNotNull("paint() sets GameCanvas.graphics", GameCanvas.graphics);
        assertEquals("1.0.0", MIDletBridge.getCurrentMIDlet().getAppProperty("MIDlet-Version"));
    }
}

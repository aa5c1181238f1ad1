import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * The demo, started from src/test/jad/demo.jad (ms-demoMode and ms-upsell 2, with their URLs)
 * in its own test JVM, as pom.xml sets up: the main menu's buy and more-games items open the
 * jad's URLs, and a friendly ends at half time, also when simulated from the pause menu.
 */
public class DemoTest {

    @Test
    public void demoOpensItsUrlsAndStopsAtHalfTime() {
        MatchLoadTest.toMainMenu();
        MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        List<String> opened = new ArrayList<>();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class<?>[]{MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        opened.add((String) args[0]);
                        return false;
                    }
                    return method.invoke(emulator, args);
                }));
        try {
            MatchLoadTest.choose(137);
            assertEquals("http://localhost/buy", opened.get(0));
            MatchLoadTest.choose(139);
            assertEquals("http://localhost/more", opened.get(opened.size() - 1));
        } finally {
            MIDletBridge.setMicroEmulator(emulator);
        }
        // a friendly between the demo's teams: the setup (22), the grids (36, 37), kits (38), 39
        MatchLoadTest.choose(197);
        GameTestSupport.waitForState(22);
        GameTestSupport.press(FrontEndTest.CONFIRM);
        for (int state : new int[]{36, 37, 36, 37}) {
            GameTestSupport.waitForState(state);
            GameTestSupport.press(MatchLoadTest.FIRE);
        }
        GameTestSupport.waitForState(38);
        GameTestSupport.press(MatchLoadTest.FIRE);
        GameTestSupport.waitForState(39);
        MatchLoadTest.choose(224);
        GameTestSupport.waitForState(60);
        GameTestSupport.press(MatchLoadTest.SOFT_KEY);
        GameTestSupport.waitForState(59);
        MatchLoadTest.choose(240);
        GameTestSupport.waitForState(44);
        GameTestSupport.waitFrames(2);
        assertEquals("the first half only", 0, Game.gameMode);
        assertEquals("the continue item is greyed", Integer.MIN_VALUE, ((int[]) MatchLoadTest.field("menuItems"))[4]);
        for (int i = 0; i < 8; i++) {
            GameTestSupport.press(MatchLoadTest.DOWN);
            assertNotEquals("the cursor skips it", 1, MatchLoadTest.field("selectedIndex"));
        }
    }
}

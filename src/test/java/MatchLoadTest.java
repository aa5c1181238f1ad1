import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * A quick match started from the main menu as a new user would: it loads, shows the 22 players
 * in formation and the ball on the centre spot; the soft key pauses, "resume" returns to the
 * match, "main menu" quits it, and a second match loads.
 */
public class MatchLoadTest {

    static final int FIRE = 53;
    static final int DOWN = 56;
    static final int SOFT_KEY = -22;

    @Test
    public void quickMatchLoadsPausesQuitsAndLoadsAgain() {
        startQuickMatch();
        assertEquals(22, Game.players.length);
        assertEquals("ball on the centre spot", 0, Game.ballX | Game.ballY | Game.ballZ);
        for (int i = 0; i < 22; i++) {
            Racer player = Game.players[i];
            // everybody in his own half, inside the pitch
            assertTrue("player " + i + " x " + player.posX, i < 11 ? player.posX <= 0 : player.posX >= 0);
            assertTrue("player " + i + " y " + player.posY, Math.abs(player.posY) < 8704 && Math.abs(player.posX) < 13440);
        }
        assertNotNull(Game.controlled);

        GameTestSupport.press(SOFT_KEY);
        GameTestSupport.waitForState(59);
        assertTrue(Game.paused);
        choose(243);
        GameTestSupport.waitForState(60);
        assertFalse(Game.paused);

        toMainMenu();
        assertEquals(null, Game.players);
        assertFalse(Game.paused);
        startQuickMatch();
        assertEquals(22, Game.players.length);
        toMainMenu();
    }

    /** Main menu -> quick match (-> "no" to the first-run tutorial) -> loading -> the match. */
    static void startQuickMatch() {
        toMainMenu();
        choose(163);
        GameTestSupport.waitUntil("the match to load", () -> GameCanvas.currentState == 53 || GameCanvas.currentState == 6);
        if (GameCanvas.currentState == 53) {
            choose(211);
        }
        GameTestSupport.waitForState(60);
    }

    /** From wherever the game is: through the first-run screens, or out of a match. */
    static void toMainMenu() {
        GameTestSupport.start();
        for (int i = 0; GameCanvas.currentState != 5; i++) {
            assertTrue("main menu not reached, state " + GameCanvas.currentState, i < 40);
            switch (GameCanvas.currentState) {
                case 60:
                case 61:
                    GameTestSupport.press(SOFT_KEY);
                    break;
                case 44:
                case 48:
                case 59:
                    choose(194);
                    break;
                case 47:
                    choose(293);
                    break;
                default:
                    GameTestSupport.press(FIRE);
            }
            GameTestSupport.waitFrames(3);
        }
    }

    /** Moves the menu cursor down to the item with that label and confirms it. */
    static void choose(int label) {
        for (int i = 0; i < 12 && menuLabel() != label; i++) {
            GameTestSupport.press(DOWN);
        }
        assertEquals("menu item", label, menuLabel());
        GameTestSupport.press(FIRE);
    }

    static int menuLabel() {
        return ((int[]) field("menuItems"))[(Integer) field("selectedIndex") * 3];
    }

    static Object field(String name) {
        try {
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

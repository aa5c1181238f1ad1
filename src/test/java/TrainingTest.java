import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Training from the main menu: the practice match (competition 34) and penalty practice (35),
 * each through its settings screen (12); and the first-run tutorial prompt (53), whose "yes"
 * runs the practice match and whose pause item "skip" turns it into the real match.
 */
public class TrainingTest {

    static final int FIRE = MatchLoadTest.FIRE;
    static final int SHOOT = MatchFlowTest.SHOOT;

    /** One team picked plays against itself, with no clock, until the user quits it. */
    @Test
    public void practiceMatchRuns() {
        toTraining(131);
        GameTestSupport.waitForState(36);
        GameTestSupport.press(FIRE);
        GameTestSupport.waitForState(37);
        GameTestSupport.press(FIRE);
        GameTestSupport.waitForState(12);
        assertEquals("all five settings", 15, ((int[]) MatchLoadTest.field("menuItems")).length);
        GameTestSupport.press(FIRE);
        GameTestSupport.waitForState(60);
        assertEquals(34, GameCanvas.selectedOption);
        assertEquals("the same team on both sides", GameCanvas.players[0].name, GameCanvas.players[16].name);
        MatchFlowTest.setFrameRate(100);
        CupTest.setClock(100000);
        for (int i = 0; i < 20; i++) {
            GameTestSupport.press(FIRE);
        }
        assertEquals("no clock in training", 60, GameCanvas.currentState == 61 ? 60 : GameCanvas.currentState);
        assertEquals(0, Game.gameMode);
        GameTestSupport.press(MatchLoadTest.SOFT_KEY);
        GameTestSupport.waitForState(59);
        assertEquals("training pause menu", 244, MatchLoadTest.menuLabel());
        assertFalse("no skip item outside the tutorial", hasItem(255));
        MatchLoadTest.choose(194);
        GameTestSupport.waitForState(47);
        MatchLoadTest.choose(293);
        GameTestSupport.waitForState(5);
    }

    /** Two teams picked, then kits; the match is a shoot-out, and its end leads to menu 48. */
    @Test
    public void penaltyPracticeRuns() {
        toTraining(221);
        for (int pick = 0; pick < 2; pick++) {
            GameTestSupport.waitForState(36);
            GameTestSupport.press(FIRE);
            GameTestSupport.waitForState(37);
            GameTestSupport.press(FIRE);
        }
        GameTestSupport.waitForState(38);
        GameTestSupport.press(FIRE);
        GameTestSupport.waitForState(12);
        assertEquals("difficulty and controls", 6, ((int[]) MatchLoadTest.field("menuItems")).length);
        GameTestSupport.press(FIRE);
        GameTestSupport.waitForState(60);
        assertEquals(35, GameCanvas.selectedOption);
        assertEquals("a shoot-out", 4, Game.gameMode);
        for (int i = 0; GameCanvas.currentState != 48; i++) {
            assertTrue("the shoot-out did not end, state " + GameCanvas.currentState, i < 1500);
            MatchFlowTest.setFrameRate(100);
            GameTestSupport.press(i % 3 == 0 ? SHOOT : FIRE);
        }
        assertTrue(Game.raceOver);
        assertEquals("penalty practice's own menu", 235, MatchLoadTest.menuLabel());
        // again, through its settings
        MatchLoadTest.choose(235);
        GameTestSupport.waitForState(12);
        GameTestSupport.press(FIRE);
        GameTestSupport.waitForState(60);
        assertEquals(4, Game.gameMode);
        GameTestSupport.press(MatchLoadTest.SOFT_KEY);
        GameTestSupport.waitForState(59);
        MatchLoadTest.choose(194);
        GameTestSupport.waitForState(47);
        MatchLoadTest.choose(293);
        GameTestSupport.waitForState(5);
    }

    /**
     * First run: a quick match asks about the tutorial; "yes" plays the practice match, and the
     * pause menu's "skip" starts the real match from kick-off, 0-0, with a running clock.
     */
    @Test
    public void tutorialThenSkipToTheRealMatch() {
        MatchLoadTest.toMainMenu();
        setFirstRunFlag(0);
        MatchLoadTest.choose(163);
        GameTestSupport.waitForState(53);
        MatchLoadTest.choose(293);
        GameTestSupport.waitForState(60);
        assertEquals("the tutorial is the practice match", 34, GameCanvas.selectedOption);
        MatchFlowTest.setFrameRate(100);
        for (int i = 0; i < 10; i++) {
            GameTestSupport.press(FIRE);
        }
        // a long tutorial with a goal in it
        CupTest.setClock(100000);
        Game.scores[0] = 1;
        GameTestSupport.waitFrames(5);
        assertEquals(60, GameCanvas.currentState == 61 ? 60 : GameCanvas.currentState);
        GameTestSupport.press(MatchLoadTest.SOFT_KEY);
        GameTestSupport.waitForState(59);
        assertTrue("the skip item", hasItem(255));
        MatchLoadTest.choose(255);
        GameTestSupport.waitForState(60);
        assertEquals("back to the quick match", 6, GameCanvas.selectedOption);
        assertFalse(Game.paused);
        assertEquals("0-0", 0, Game.scores[0] + Game.scores[1]);
        assertEquals("first half", 0, Game.gameMode);
        GameTestSupport.waitFrames(20);
        assertEquals("the half goes on", 60, GameCanvas.currentState == 61 ? 60 : GameCanvas.currentState);
        // the real match has a clock: the half ends
        for (int i = 0; GameCanvas.currentState != 44; i++) {
            assertTrue("half time not reached, state " + GameCanvas.currentState, i < 200);
            if (GameCanvas.currentState == 60) {
                CupTest.setClock(100000);
            }
            GameTestSupport.waitFrames(1);
        }
        MatchLoadTest.toMainMenu();
    }

    static void toTraining(int item) {
        MatchLoadTest.toMainMenu();
        MatchLoadTest.choose(286);
        GameTestSupport.waitForState(11);
        MatchLoadTest.choose(item);
    }

    static boolean hasItem(int label) {
        int[] items = (int[]) MatchLoadTest.field("menuItems");
        for (int i = 0; i < items.length; i += 3) {
            if (items[i] == label) {
                return true;
            }
        }
        return false;
    }

    static void setFirstRunFlag(int value) {
        try {
            Field field = GameCanvas.class.getDeclaredField("firstRunFlag");
            field.setAccessible(true);
            field.setByte(null, (byte) value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

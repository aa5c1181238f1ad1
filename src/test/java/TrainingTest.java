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
    static final int LEFT = 52;
    static final int RIGHT = 54;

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

    /**
     * The settings' opponents and keeper: the computer team fields that many outfielders,
     * defenders first, and its keeper only when the option is on; the others are parked beside
     * the pitch, and the human's team-mates stand still (frozenMode 1). Changed in the pause
     * menu, they take effect when play resumes, from a new kick-off. A goal against too few
     * opponents to kick off is followed by the human team's kick-off.
     */
    @Test
    public void practiceMatchFieldsTheChosenOpponents() {
        int keeper = GameCanvas.dataTable[14][0];
        try {
            toTraining(131);
            GameTestSupport.waitForState(36);
            GameTestSupport.press(FIRE);
            GameTestSupport.waitForState(37);
            GameTestSupport.press(FIRE);
            GameTestSupport.waitForState(12);
            GameCanvas.trainingOpponents = 0;
            GameCanvas.dataTable[14][0] = 1;
            moveTo(217);
            GameTestSupport.press(RIGHT);
            GameTestSupport.press(RIGHT);
            moveTo(151);
            GameTestSupport.press(RIGHT);
            assertEquals("two opponents", 2, GameCanvas.trainingOpponents);
            assertEquals("keeper off", 2, GameCanvas.dataTable[14][0]);
            GameTestSupport.press(FIRE);
            GameTestSupport.waitForState(60);
            assertEquals("team-mates stand still", 1, Game.frozenMode);
            assertEquals("two defenders, no keeper", 0b110, onThePitch(1));
            assertEquals("the human team complete", 0x7ff, onThePitch(0));

            GameTestSupport.press(MatchLoadTest.SOFT_KEY);
            GameTestSupport.waitForState(59);
            moveTo(217);
            GameTestSupport.press(LEFT);
            moveTo(151);
            GameTestSupport.press(RIGHT);
            GameTestSupport.press(InMatchMenuTest.BACK);
            GameTestSupport.waitForState(60);
            assertEquals("one defender and the keeper", 0b11, onThePitch(1));
            assertEquals("a new kick-off", 0, Game.ballX | Game.ballY);

            // a goal, and one opponent cannot kick off
            MatchFlowTest.setFrameRate(50);
            MatchFlowTest.openPlay();
            MatchFlowTest.ball(Game.players[9], 13700, 0);
            GameTestSupport.waitUntil("the kick-off", () -> Game.matchPhase == 4 && Game.possessionTeam == 0);
            assertEquals(1, Game.scores[0]);
            assertEquals("one defender and the keeper", 0b11, onThePitch(1));
            MatchFlowTest.openPlay();
            // resumed in play, the drill starts again from its kick-off
            GameTestSupport.press(MatchLoadTest.SOFT_KEY);
            GameTestSupport.waitForState(59);
            GameTestSupport.press(InMatchMenuTest.BACK);
            GameTestSupport.waitForState(60);
            assertEquals("a new kick-off", 4, Game.matchPhase);
            assertEquals(0, Game.ballX | Game.ballY);
            MatchFlowTest.openPlay();
            MatchLoadTest.toMainMenu();
        } finally {
            GameCanvas.trainingOpponents = 0;
            GameCanvas.dataTable[14][0] = keeper;
        }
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
        assertEquals("no training mode", 0, Game.frozenMode);
        assertEquals("both teams' outfielders", 0x7fe, onThePitch(0) & onThePitch(1) & 0x7fe);
        // the first kick goes in by the post and ends in the net's corner
        GameTestSupport.waitUntil("the first kick", () -> Game.matchPhase == 8);
        MatchRulesTest.onEventThread(() -> {
            Game.lastKicker = Game.controlled;
            MatchFlowTest.ball(Game.controlled, 13420, 870);
            Game.ballVelX = 300;
            Game.ballVelY = 120;
        });
        GameTestSupport.waitUntil("the kick judged", () -> Game.matchPhase == 2);
        assertEquals("a goal", 1, Game.scores[2] & 0xff);
        for (int i = 0; GameCanvas.currentState != 48; i++) {
            assertTrue("the shoot-out did not end, state " + GameCanvas.currentState, i < 1500);
            MatchFlowTest.setFrameRate(100);
            GameTestSupport.press(i % 3 == 0 ? SHOOT : FIRE);
        }
        assertTrue(Game.matchOver);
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
     * First run: a quick match asks about the tutorial; "yes" plays the practice match, with the
     * training settings as they stand, and the pause menu's "skip" starts the real match from
     * kick-off, 0-0, with a running clock and both teams complete.
     */
    @Test
    public void tutorialThenSkipToTheRealMatch() {
        MatchLoadTest.toMainMenu();
        setFirstRunFlag(0);
        GameCanvas.trainingOpponents = 3;
        MatchLoadTest.choose(163);
        GameTestSupport.waitForState(53);
        MatchLoadTest.choose(293);
        GameTestSupport.waitForState(60);
        GameCanvas.trainingOpponents = 0;
        assertEquals("the tutorial is the practice match", 34, GameCanvas.selectedOption);
        assertEquals("team-mates stand still", 1, Game.frozenMode);
        assertEquals("three defenders and the keeper", GameCanvas.dataTable[14][0] == 1 ? 0b1111 : 0b1110, onThePitch(1));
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
        assertEquals("a normal match", 0, Game.frozenMode);
        assertEquals("both teams complete", 0x7ff, onThePitch(0) & onThePitch(1));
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

    /** Bit n set: the team's player in slot n (0 the keeper) is on the pitch. */
    static int onThePitch(int team) {
        int bits = 0;
        for (int slot = 0; slot < 11; slot++) {
            Racer player = Game.players[team * 11 + slot];
            if (Math.abs(player.posX) < 13440 && Math.abs(player.posY) < 8704) {
                bits |= 1 << slot;
            }
        }
        return bits;
    }

    /** Moves the menu cursor down to the item with that label. */
    static void moveTo(int label) {
        for (int i = 0; i < 12 && MatchLoadTest.menuLabel() != label; i++) {
            GameTestSupport.press(MatchLoadTest.DOWN);
        }
        assertEquals("menu item", label, MatchLoadTest.menuLabel());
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

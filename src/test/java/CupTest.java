import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The cup as a new user plays it, through the program's own screens: the draw, the bracket or the
 * group tables, the fixtures, the player's matches (sped up, each result made certain by the
 * score near full time), the other matches of the round simulated, the save after each round,
 * and the end with the trophy or with elimination.
 */
public class CupTest {

    static final int FIRE = MatchLoadTest.FIRE;
    static final int BACK = -21;

    /**
     * A 16-team knockout cup: round one won, the save left from the main menu and continued, then
     * won to the trophy, after which the save is gone.
     */
    @Test
    public void knockoutCupWonToTheTrophy() {
        int length = shortMatches();
        try {
            newCup(23, 91);
            GameTestSupport.waitForState(30);
            assertEquals("16 teams", 16, intField("teamCount"));
            assertEquals("4 rounds", 4, intField("roundCount"));
            int[] teams = (int[]) MatchLoadTest.field("entryData");
            for (int a = 0; a < 16; a++) {
                for (int b = a + 1; b < 16; b++) {
                    assertNotEquals("teams drawn once", teams[a * 3], teams[b * 3]);
                }
            }
            toFixtures();
            assertEquals("8 ties", 8, intField("pairCount"));
            assertEquals("the player's tie first", 0, ((byte[]) MatchLoadTest.field("pairData"))[0]);
            playMatch(true);
            MatchLoadTest.choose(144);
            waitForAny(33);
            assertTrue("saved", (byteField("flags") & 2) != 0);
            assertEquals(1, intField("currentRound"));
            short[] wins = (short[]) MatchLoadTest.field("countArray");
            assertEquals("the player won", 1, wins[0]);
            assertEquals("the engine's score", 1, wins[1] - wins[((byte[]) MatchLoadTest.field("pairData"))[1] * 2 + 1]);
            int winners = 0;
            for (int team = 0; team < 16; team++) {
                winners += wins[team * 2];
            }
            assertEquals("one winner in each of the 8 ties", 8, winners);

            // the results lead on to the bracket; back from there (through the hub) to the main menu
            GameTestSupport.press(FIRE);
            GameTestSupport.waitForState(30);
            for (int i = 0; GameCanvas.currentState != 5; i++) {
                assertTrue("main menu not reached, state " + GameCanvas.currentState, i < 10);
                GameTestSupport.press(BACK);
                GameTestSupport.waitFrames(3);
            }
            MatchLoadTest.choose(98);
            GameTestSupport.waitForState(23);
            MatchLoadTest.choose(191);
            GameTestSupport.waitForState(30);
            assertEquals("the saved round", 1, intField("currentRound"));
            assertEquals("the saved win", 1, ((short[]) MatchLoadTest.field("countArray"))[0]);

            for (int round = 1; round < 4; round++) {
                toFixtures();
                assertEquals(8 >> round, intField("pairCount"));
                playMatch(true);
                MatchLoadTest.choose(144);
                waitForAny(33, 49);
                if (round < 3) {
                    // the round's results, then the bracket
                    GameTestSupport.press(FIRE);
                    GameTestSupport.waitForState(30);
                }
            }
            // the trophy popup, then the end menu
            assertEquals(49, GameCanvas.currentState);
            assertTrue("trophy won", (shortField("flagBits") & 0xffff) != 0);
            for (int i = 0; GameCanvas.currentState != 51; i++) {
                assertTrue("end menu not reached, state " + GameCanvas.currentState, i < 10);
                GameTestSupport.press(FIRE);
            }
            assertEquals("save deleted", 0, byteField("flags") & 2);
            MatchLoadTest.choose(194);
            GameTestSupport.waitForState(5);
        } finally {
            GameCanvas.dataTable[0][GameCanvas.dataTable[0][0]] = length;
        }
    }

    /**
     * A 16-team cup with groups: three group matches won, the group winners and runners-up go on
     * to an 8-team knockout, where the player is knocked out in the first round.
     */
    @Test
    public void groupCupThenKnockedOut() {
        int length = shortMatches();
        try {
            newCup(23, 92);
            GameTestSupport.waitForState(32);
            assertTrue("group play", (Boolean) MatchLoadTest.field("bonusEnabled"));
            assertEquals(16, intField("teamCount"));
            for (int round = 0; round < 3; round++) {
                toFixtures();
                assertEquals("8 group matches", 8, intField("pairCount"));
                playMatch(true);
                MatchLoadTest.choose(144);
                waitForAny(33);
                assertTrue("saved", (byteField("flags") & 2) != 0);
                GameTestSupport.press(FIRE);
                GameTestSupport.waitForState(32);
            }
            assertEquals("the player tops group A", 0, ((byte[]) MatchLoadTest.field("order"))[0]);
            int player = ((int[]) MatchLoadTest.field("entryData"))[0];
            // the group stage ends: on to the bracket
            GameTestSupport.press(FIRE);
            GameTestSupport.waitForState(30);
            assertFalse((Boolean) MatchLoadTest.field("bonusEnabled"));
            assertEquals("8 teams left", 8, intField("teamCount"));
            assertEquals("the player is team 0", player, ((int[]) MatchLoadTest.field("entryData"))[0]);
            toFixtures();
            assertEquals(4, intField("pairCount"));
            playMatch(false);
            assertTrue("a knockout tie needs a winner", Game.needsWinner);
            MatchLoadTest.choose(144);
            waitForAny(51);
            assertTrue("knocked out", (Boolean) MatchLoadTest.field("gameOver"));
            assertEquals("save deleted", 0, byteField("flags") & 2);
            // the bracket after elimination, then the main menu
            MatchLoadTest.choose(97);
            GameTestSupport.waitForState(30);
            GameTestSupport.press(BACK);
            GameTestSupport.waitForState(51);
            MatchLoadTest.choose(194);
            GameTestSupport.waitForState(5);
        } finally {
            GameCanvas.dataTable[0][GameCanvas.dataTable[0][0]] = length;
        }
    }

    /** One-minute matches; returns the length to put back. */
    static int shortMatches() {
        MatchLoadTest.toMainMenu();
        int length = GameCanvas.dataTable[0][GameCanvas.dataTable[0][0]];
        GameCanvas.dataTable[0][GameCanvas.dataTable[0][0]] = 1;
        return length;
    }

    /** Main menu -> cup -> (a new one) -> settings -> list -> cup -> the first team -> the draw. */
    static void newCup(int list, int cup) {
        MatchLoadTest.choose(98);
        waitForAny(22, 23);
        if (GameCanvas.currentState == 23) {
            MatchLoadTest.choose(206);
            GameTestSupport.waitForState(22);
        }
        GameTestSupport.press(FIRE);
        GameTestSupport.waitForState(24);
        MatchLoadTest.choose(list);
        waitForAny(27, 28);
        MatchLoadTest.choose(cup);
        waitForAny(36, 37);
        if (GameCanvas.currentState == 36) {
            GameTestSupport.press(FIRE);
            GameTestSupport.waitForState(37);
        }
        GameTestSupport.press(FIRE);
        GameTestSupport.waitForState(29);
        GameTestSupport.press(FIRE);
    }

    /** From the bracket or the group tables, through the hub if there is one, to the fixtures. */
    static void toFixtures() {
        GameTestSupport.press(FIRE);
        waitForAny(25, 33);
        if (GameCanvas.currentState == 25) {
            // the top scorers on the way
            MatchLoadTest.choose(246);
            GameTestSupport.waitForState(26);
            GameTestSupport.press(BACK);
            GameTestSupport.waitForState(25);
            MatchLoadTest.choose(209);
            GameTestSupport.waitForState(33);
        }
    }

    /**
     * From the fixtures to the post-match menu (48): kits, the pre-match menu, the match sped up
     * with its clock run out, won or lost by a goal.
     */
    static void playMatch(boolean win) {
        GameTestSupport.press(FIRE);
        GameTestSupport.waitForState(38);
        GameTestSupport.press(FIRE);
        GameTestSupport.waitForState(39);
        MatchLoadTest.choose(224);
        for (int i = 0; GameCanvas.currentState != 48; i++) {
            assertTrue("post-match menu not reached, state " + GameCanvas.currentState, i < 500);
            switch (GameCanvas.currentState) {
                case 53:
                    MatchLoadTest.choose(211);
                    break;
                case 44:
                    MatchLoadTest.choose(GameCanvas.nextPeriodTextId);
                    break;
                case 45:
                    GameTestSupport.press(FIRE);
                    break;
                case 60:
                    MatchFlowTest.setFrameRate(100);
                    if (Game.gameMode == 1) {
                        Game.scores[win ? 0 : 1] = Game.scores[win ? 1 : 0] + 1;
                    }
                    setClock(100000);
                    GameTestSupport.press(FIRE);
                    break;
                default:
                    GameTestSupport.waitFrames(1);
            }
        }
        assertEquals(win ? 0 : 1, Game.matchFlags);
    }

    /** Waits for one of the states, pressing fire on the popups (49, 50) in between. */
    static void waitForAny(int... states) {
        for (int i = 0; ; i++) {
            for (int state : states) {
                if (GameCanvas.currentState == state) {
                    return;
                }
            }
            assertTrue("state " + GameCanvas.currentState, i < 200);
            if (GameCanvas.currentState == 50) {
                GameTestSupport.press(FIRE);
            } else {
                GameTestSupport.waitFrames(1);
            }
        }
    }

    static void setClock(int frames) {
        try {
            Field field = Game.class.getDeclaredField("clock");
            field.setAccessible(true);
            field.setInt(null, frames);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int intField(String name) {
        return (Integer) MatchLoadTest.field(name);
    }

    static byte byteField(String name) {
        return (Byte) MatchLoadTest.field(name);
    }

    static short shortField(String name) {
        return (Short) MatchLoadTest.field(name);
    }
}

/*
 * Each test starts a quick match through MatchLoadTest, moves through its menus by pressing keys
 * through GameTestSupport, and waits for each GameCanvas state it expects, so a wrong screen fails
 * as a timeout. It then reads the static fields of Game and GameCanvas to check the result. All
 * the tests share one running game, so the first three tests return to the main menu at the end
 * with MatchLoadTest.toMainMenu. The pause-menu test returns by quitting the match.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The half-time and pause menus of a quick match: statistics (45), goals (46), the quit confirm
 * (47), the team menu (43) with a substitution on the squad screen (41) that puts the bench
 * player on the pitch when play resumes, options, help, the exit confirm (21) and resume.
 */
public class InMatchMenuTest {

    static final int FIRE = MatchLoadTest.FIRE;
    static final int DOWN = MatchLoadTest.DOWN;
    static final int BACK = -21;

    @Test
    public void halfTimeSubstitutionPutsTheBenchPlayerOnThePitch() {
        MatchLoadTest.startQuickMatch();
        // Steps one frame at a time, for at most 300 frames, at 100 frames a second. While play is
        // on (60) it pushes the clock forward, so the first half ends quickly and the break menu
        // (44) appears.
        for (int i = 0; GameCanvas.currentState != 44; i++) {
            assertTrue("half time not reached, state " + GameCanvas.currentState, i < 300);
            MatchFlowTest.setFrameRate(100);
            if (GameCanvas.currentState == 60) {
                CupTest.setClock(100000);
            }
            GameTestSupport.waitFrames(1);
        }
        // The cursor of the break menu starts on the continue item, whose label id is
        // nextPeriodTextId.
        assertEquals("the break's continue item", GameCanvas.nextPeriodTextId, MatchLoadTest.menuLabel());
        open(195, 45);
        GameTestSupport.press(BACK);
        GameTestSupport.waitForState(44);
        open(142, 46);
        GameTestSupport.press(BACK);
        GameTestSupport.waitForState(44);
        // Choosing "no" (211) on the quit confirm leaves the match and returns to the break.
        open(194, 47);
        MatchLoadTest.choose(211);
        GameTestSupport.waitForState(44);

        open(117, 43);
        open(16, 41);
        // Slot 10 holds the last starter and slot 11 the first bench player. Ten DOWN presses move
        // the cursor from the top row to slot 10, and FIRE picks it. One more DOWN and FIRE pick
        // slot 11 and pair the two.
        Card out = GameCanvas.players[10];
        Card in = GameCanvas.players[11];
        assertSame("the starter on the pitch", out, Game.playerCards[10]);
        for (int i = 0; i < 10; i++) {
            GameTestSupport.press(DOWN);
        }
        GameTestSupport.press(FIRE);
        GameTestSupport.press(DOWN);
        GameTestSupport.press(FIRE);
        assertSame("paired", in, out.partner);
        assertEquals("one substitution", 1, GameCanvas.substitutionCount);
        GameTestSupport.press(BACK);
        GameTestSupport.waitForState(43);
        GameTestSupport.press(BACK);
        GameTestSupport.waitForState(44);
        // The swap happens only once play resumes (60). The engine's card and label at slot 10
        // become the bench player's, slots 10 and 11 trade places in GameCanvas.players, and both
        // cards are locked.
        MatchLoadTest.choose(GameCanvas.nextPeriodTextId);
        GameTestSupport.waitForState(60);
        assertEquals("second half", 1, Game.gameMode);
        assertSame("the bench player's card on the pitch", in, Game.playerCards[10]);
        assertEquals(in.name, Game.players[10].label);
        assertSame(in, GameCanvas.players[10]);
        assertSame("the starter on the bench", out, GameCanvas.players[11]);
        assertTrue("no coming back", out.locked && in.locked);
        MatchLoadTest.toMainMenu();
    }

    @Test
    public void pauseMenusReturnToTheMatch() {
        MatchLoadTest.startQuickMatch();
        // The soft key opens the pause menu (59). Its options screen is 14, while the front end's
        // is 13.
        GameTestSupport.press(MatchLoadTest.SOFT_KEY);
        GameTestSupport.waitForState(59);
        open(218, 14);
        GameTestSupport.press(BACK);
        GameTestSupport.waitForState(59);
        open(150, 15);
        open(161, 17);
        GameTestSupport.press(BACK);
        GameTestSupport.waitForState(15);
        GameTestSupport.press(BACK);
        GameTestSupport.waitForState(59);
        open(117, 43);
        open(15, 42);
        GameTestSupport.press(BACK);
        GameTestSupport.waitForState(43);
        GameTestSupport.press(BACK);
        GameTestSupport.waitForState(59);
        open(115, 21);
        MatchLoadTest.choose(211);
        GameTestSupport.waitForState(59);
        open(194, 47);
        MatchLoadTest.choose(211);
        GameTestSupport.waitForState(59);
        // Game.paused stays true through every submenu and confirm, and only resume (243) clears
        // it.
        assertTrue(Game.paused);
        MatchLoadTest.choose(243);
        GameTestSupport.waitForState(60);
        assertFalse(Game.paused);
        for (int i = 0; i < 10; i++) {
            GameTestSupport.press(FIRE);
        }
        // State 61 is counted as play, so either 60 or 61 passes after the ten FIRE presses.
        assertEquals("the match goes on", 60, GameCanvas.currentState == 61 ? 60 : GameCanvas.currentState);
        GameTestSupport.press(MatchLoadTest.SOFT_KEY);
        GameTestSupport.waitForState(59);
        open(194, 47);
        // Choosing "yes" (293) ends the match and goes to the main menu, which frees Game.players.
        MatchLoadTest.choose(293);
        GameTestSupport.waitForState(5);
        assertEquals("match freed", null, Game.players);
    }

    /**
     * The pause menu's "simulate": the rest of a match that needs a winner is decided at once,
     * and the match ends the usual way, with the statistics (45) handed over from the match.
     */
    @Test
    public void simulateDecidesTheRestOfTheMatch() {
        MatchLoadTest.startQuickMatch();
        // Set before pausing, so the simulation has to end with a winner.
        Game.needsWinner = true;
        GameTestSupport.press(MatchLoadTest.SOFT_KEY);
        GameTestSupport.waitForState(59);
        MatchFlowTest.setFrameRate(100);
        open(240, 45);
        // The statistics screen holds 60 in keyCode, the same value it gets when a match ends
        // normally.
        assertEquals("handed over by the match", 60, MatchLoadTest.field("keyCode"));
        assertTrue(Game.matchOver);
        assertFalse(Game.paused);
        assertTrue("the second half at least", Game.gameMode >= 1);
        assertEquals("goals and scorers", Game.scores[0] + Game.scores[1], Game.scorerCounts[0] + Game.scorerCounts[1]);
        // Past gameMode 3 the winner comes from scores[2] to scores[5]. For example, home (1 + 3 =
        // 4) against away (2 + 1 = 3) gives matchFlags 0.
        int home = Game.gameMode > 3 ? (Game.scores[2] & 0xff) + Game.scores[4] : Game.scores[0];
        int away = Game.gameMode > 3 ? (Game.scores[3] & 0xff) + Game.scores[5] : Game.scores[1];
        assertTrue("a winner", home != away);
        assertEquals(home > away ? 0 : 1, Game.matchFlags);
        MatchLoadTest.toMainMenu();
    }

    /**
     * The pitch is drawn to the top of its view, row 14 just under the score band: nothing of
     * the pause menu's header stays there when the match resumes.
     */
    @Test
    public void pitchRedrawnUnderTheScoreBandAfterThePause() {
        MatchLoadTest.startQuickMatch();
        GameTestSupport.press(MatchLoadTest.SOFT_KEY);
        GameTestSupport.waitForState(59);
        GameTestSupport.waitFrames(3);
        // Row 14 is read after three frames, once the pause menu is fully drawn. After the resume
        // every pixel of that row must differ.
        int[] header = new int[128];
        GameTestSupport.screen().getRGB(header, 0, 128, 0, 14, 128, 1);
        MatchLoadTest.choose(243);
        GameTestSupport.waitForState(60);
        GameTestSupport.waitFrames(3);
        int[] pitch = new int[128];
        GameTestSupport.screen().getRGB(pitch, 0, 128, 0, 14, 128, 1);
        for (int x = 0; x < 128; x++) {
            assertTrue("row 14 at x " + x + " still shows the menu", header[x] != pitch[x]);
        }
        MatchLoadTest.toMainMenu();
    }

    /** Chooses the menu item and waits for the screen it opens. */
    static void open(int label, int state) {
        MatchLoadTest.choose(label);
        GameTestSupport.waitForState(state);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The referee and the match flow: a quick match played to full time with scripted input, and
 * every kind of restart set up and taken.
 */
public class MatchFlowTest {

    static final int SHOOT = 48;

    /**
     * A one-minute quick match that must have a winner, played at 100 frames a second with the
     * fire and shoot keys pressed now and then: half time (44), extra time and a shoot-out when
     * it is level, full time with the statistics (45), then the post-match menu (48).
     */
    @Test
    public void matchPlaysToFullTime() {
        int length = GameCanvas.dataTable[0][GameCanvas.dataTable[0][0]];
        GameCanvas.dataTable[0][GameCanvas.dataTable[0][0]] = 1;
        try {
            MatchLoadTest.startQuickMatch();
            Game.needsWinner = true;
            // a press of fire may carry on from the statistics (45) to the post-match menu (48)
            for (int i = 0; !Game.matchOver || GameCanvas.currentState != 45 && GameCanvas.currentState != 48; i++) {
                assertTrue("full time not reached, state " + GameCanvas.currentState, i < 3000);
                if (GameCanvas.currentState == 44) {
                    // the break screen's first item continues with the next period
                    MatchLoadTest.choose(GameCanvas.nextPeriodTextId);
                } else if (GameCanvas.currentState == 60) {
                    setFrameRate(100);
                    GameTestSupport.press(i % 3 == 0 ? SHOOT : MatchLoadTest.FIRE);
                } else {
                    GameTestSupport.waitFrames(1);
                }
            }
            // the break screen (44) was passed, whether by its menu or by the fire key
            assertTrue("second half played", Game.gameMode >= 1);
            assertTrue(Game.matchOver);
            assertEquals("goals and scorers", Game.scores[0] + Game.scores[1], Game.scorerCounts[0] + Game.scorerCounts[1]);
            int home = Game.gameMode > 3 ? (Game.scores[2] & 0xff) + Game.scores[4] : Game.scores[0];
            int away = Game.gameMode > 3 ? (Game.scores[3] & 0xff) + Game.scores[5] : Game.scores[1];
            assertTrue("a winner", home != away);
            assertEquals(home > away ? 0 : 1, Game.matchFlags);
            assertTrue("possession counted", Game.stats[0] + Game.stats[1] > 0);
            assertEquals("statistics labels", 54, Game.stats[2]);
            MatchLoadTest.toMainMenu();
        } finally {
            GameCanvas.dataTable[0][GameCanvas.dataTable[0][0]] = length;
        }
    }

    /**
     * In a loaded match: the ball put over the touchline, over each goal line and into the goal,
     * and two fouls; each restart is set up on its spot and taken, and play goes on.
     */
    @Test
    public void everyRestartIsSetUpAndTaken() {
        MatchLoadTest.startQuickMatch();
        Racer[] p = Game.players;
        // team 1 throws in on the far touchline
        restart(() -> ball(p[5], 2000, 9000), 6, 2000, 8704);
        // team 1's corner: team 0 put it over its own goal line
        restart(() -> ball(p[3], -13700, 3000), 11, -13312, 8576);
        // team 1's goal kick: team 0 shot wide of the +x goal
        restart(() -> ball(p[9], 13700, -3000), 3, 12032, -1400);
        // a goal by team 0, then team 1's kick-off
        int goals = Game.scores[0];
        restart(() -> ball(p[9], 13700, 0), 4, 0, 0);
        assertEquals(goals + 1, Game.scores[0]);
        // team 1's free kick and penalty for fouls by team 0
        restart(() -> Game.commitFoul(p[6], 1000, -2000), 11, 1000, -2000);
        restart(() -> Game.commitFoul(p[3], -11000, 500), 8, -10624, 0);
        MatchLoadTest.toMainMenu();
    }

    /**
     * The computer team's restarts are its own: the human's player standing on the ball of its
     * corner does not take it, its goal kick is taken in time whatever the wanderers do, and
     * with its keeper sent off an outfielder takes the goal kick.
     */
    @Test
    public void computerRestartsAreTakenByItsTakers() {
        MatchLoadTest.startQuickMatch();
        Racer[] p = Game.players;
        stoppage(() -> ball(p[3], -13700, 3000), 11, -13312, 8576);
        for (int i = 0; i < 60 && Game.matchPhase == 11; i++) {
            Game.controlled.posX = Game.ballX;
            Game.controlled.posY = Game.ballY;
            GameTestSupport.waitFrames(1);
        }
        assertEquals("corner taken by team 1", 1, Game.lastKicker == null ? 1 : Game.lastKicker.team);
        stoppage(() -> ball(p[9], 13700, -3000), 3, 12032, -1400);
        for (int i = 0; Game.lastKicker == null; i++) {
            assertTrue("goal kick not taken", i < 200);
            // team 0 keeps wandering into the box
            p[10 - i % 10].posX = 9700;
            GameTestSupport.waitFrames(1);
        }
        Card keeper = Game.playerCards[11];
        keeper.bookingFlags |= 16;
        try {
            stoppage(() -> ball(p[9], 13700, 3000), 3, 12032, 1400);
            GameTestSupport.waitUntil("goal kick taken", () -> Game.lastKicker != null);
            assertTrue("an outfielder takes it", Game.lastKicker.team == 1 && Game.lastKicker != p[11]);
        } finally {
            keeper.bookingFlags &= ~16;
        }
        MatchLoadTest.toMainMenu();
    }

    /** Puts the ball, last touched by toucher, at (x, y) where the referee sees it next frame. */
    static void ball(Racer toucher, int x, int y) {
        Game.lastTouch = toucher;
        Game.ballHolder = null;
        Game.ballVelX = 0;
        Game.ballVelY = 0;
        Game.ballZ = 0;
        Game.ballX = x;
        Game.ballY = y;
    }

    /**
     * In open play, causes a stoppage, waits for the restart's phase with the ball on its spot,
     * then until it has been taken and play is open again.
     */
    static void restart(Runnable cause, int phase, int x, int y) {
        stoppage(cause, phase, x, y);
        openPlay();
    }

    /** In open play, causes a stoppage and waits for the restart's phase with the ball on its spot. */
    static void stoppage(Runnable cause, int phase, int x, int y) {
        setFrameRate(50);
        openPlay();
        cause.run();
        GameTestSupport.waitUntil("restart phase " + phase, () -> Game.matchPhase == phase);
        assertEquals("ball x", x, Game.ballX);
        assertEquals("ball y", y, Game.ballY);
        assertFalse(Game.paused);
    }

    /** Waits for open play, pressing fire for a restart the human takes. */
    static void openPlay() {
        for (int i = 0; Game.matchPhase != 1; i++) {
            assertTrue("open play not reached, phase " + Game.matchPhase, i < 100);
            assertEquals(60, GameCanvas.currentState == 61 ? 60 : GameCanvas.currentState);
            GameTestSupport.press(MatchLoadTest.FIRE);
        }
    }

    static void setFrameRate(int frames) {
        try {
            Field field = GameCanvas.class.getDeclaredField("baseTicks");
            field.setAccessible(true);
            field.setInt(null, frames);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

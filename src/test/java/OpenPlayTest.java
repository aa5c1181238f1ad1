import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Open play in a quick match started from the main menu: the human takes the kick-off with fire,
 * runs with a direction key, plays a fixed key pattern (right held, fire tapped, '0' now and
 * then) while the computer team plays, and switches player with '*'. The ball and the players
 * must move, the ball must change hands between the teams, and control must move between the
 * human's players.
 */
public class OpenPlayTest {

    static final int FIRE = 53;
    static final int RIGHT = 54;
    static final int SHOOT = 48;
    static final int STAR = 42;

    @Test
    public void kickOffRunPassSwitchAndPossessionChanges() {
        MatchLoadTest.startQuickMatch();
        GameTestSupport.waitUntil("the kick-off", () -> Game.matchPhase == 4);
        assertNotNull(Game.controlled);
        int[] startX = new int[22];
        for (int i = 0; i < 22; i++) {
            startX[i] = Game.players[i].posX;
        }

        // The human team kicks off: a tap of fire passes to the team-mate beside the taker.
        for (int i = 0; i < 20 && Game.matchPhase == 4; i++) {
            GameTestSupport.press(FIRE);
        }
        GameTestSupport.waitUntil("the kick-off is taken", () -> Game.matchPhase != 4);
        assertNotNull("someone touched the ball", Game.lastTouch);

        // Holding right runs the controlled player, on the ball (0) or chasing the carrier (1),
        // toward the goal team 0 attacks (+x in the first half).
        GameTestSupport.display().keyPressed(RIGHT);
        GameTestSupport.waitUntil("open play", () -> Game.matchPhase == 1 && Game.controlled.state <= 1);
        Racer runner = Game.controlled;
        int runnerX = runner.posX;
        GameTestSupport.waitFrames(8);
        assertTrue("the controlled player runs right: " + runnerX + " -> " + runner.posX, runner.posX > runnerX + 400);

        // Fixed input: right held throughout, fire tapped every 12 frames and '0' every 40.
        boolean[] touched = new boolean[2];
        boolean[] possessed = new boolean[2];
        java.util.Set<Racer> controlledPlayers = new java.util.HashSet<Racer>();
        int maxBallDistance = 0;
        int[] maxMove = new int[22];
        for (int frame = 0; frame < 480; frame++) {
            if (frame % 12 == 0) {
                GameTestSupport.display().keyPressed(frame % 40 == 0 ? SHOOT : FIRE);
            } else if (frame % 12 == 2) {
                GameTestSupport.display().keyReleased(SHOOT);
                GameTestSupport.display().keyReleased(FIRE);
            }
            GameTestSupport.waitFrames(1);
            if (Game.matchPhase == 1 && Game.lastTouch != null) {
                touched[Game.lastTouch.team] = true;
                possessed[Game.possessionTeam] = true;
                controlledPlayers.add(Game.controlled);
            }
            maxBallDistance = Math.max(maxBallDistance, Racer.approxLength(Game.ballX, Game.ballY));
            for (int i = 0; i < 22; i++) {
                maxMove[i] = Math.max(maxMove[i], Math.abs(Game.players[i].posX - startX[i]));
            }
        }
        GameTestSupport.display().keyReleased(RIGHT);
        assertEquals("still in the match", 60, GameCanvas.currentState == 61 ? 60 : GameCanvas.currentState);
        assertTrue("the ball travelled: " + maxBallDistance, maxBallDistance > 4000);
        assertTrue("both teams played the ball", touched[0] && touched[1]);
        assertTrue("possession changed hands", possessed[0] && possessed[1]);
        assertTrue("control moved between players: " + controlledPlayers.size(), controlledPlayers.size() >= 2);
        int moved = 0;
        for (int i = 0; i < 22; i++) {
            if (maxMove[i] > 1024) {
                moved++;
            }
        }
        assertTrue("players moved: " + moved, moved >= 16);

        // While the computer team has the ball, '*' hands control to another player. Until then
        // fire takes the human team's restarts and passes its ball on.
        boolean switched = false;
        for (int i = 0; i < 150 && !switched; i++) {
            if (Game.matchPhase == 1 && Game.controlled.state == 1 && Game.lastTouch != null && Game.lastTouch.team == 1) {
                Racer before = Game.controlled;
                GameTestSupport.press(STAR);
                switched = Game.controlled != before;
            } else {
                GameTestSupport.press(FIRE);
            }
        }
        assertTrue("'*' switched the controlled player", switched);
        MatchLoadTest.toMainMenu();
    }
}

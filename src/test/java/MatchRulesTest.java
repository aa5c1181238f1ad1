/*
 * Plays quick matches through the helpers of MatchLoadTest, MatchFlowTest and InMatchMenuTest, and
 * checks formations, the spot beside the pitch for suspended and sent-off players, the penalty box
 * and the marking of an added-time goal. Direct writes to Game state go through onEventThread so
 * they land between two frames instead of racing the game loop. Each test ends with toMainMenu, so
 * the next one starts from the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The rules of a quick match: each team plays its formation, also one changed in the pause
 * menu; suspended and sent-off players stay off the pitch; a penalty clears the box; a goal in
 * added time is marked "+" and plays the goal sound.
 */
public class MatchRulesTest {

    static final int BACK = InMatchMenuTest.BACK;

    @Test
    public void eachTeamPlaysItsFormation() {
        MatchLoadTest.startQuickMatch();
        assertPlays(0, GameCanvas.buildTable(0));
        assertPlays(1, GameCanvas.buildTable(1));
        // Cloned so the later comparison sees the old spots even if the array is rewritten in
        // place.
        byte[] before = Racer.formationSpots.clone();
        GameTestSupport.press(MatchLoadTest.SOFT_KEY);
        GameTestSupport.waitForState(59);
        InMatchMenuTest.open(117, 43);
        InMatchMenuTest.open(15, 42);
        int formation = GameCanvas.decodeIndex(GameCanvas.teamRecords[0][2]);
        // Presses down at most ten times, stopping as soon as team 0's decoded formation index
        // changes.
        for (int i = 0; i < 10 && GameCanvas.decodeIndex(GameCanvas.teamRecords[0][2]) == formation; i++) {
            GameTestSupport.press(MatchLoadTest.DOWN);
        }
        // Read while the formation screen is still open, so it is the table just chosen.
        int[] chosen = GameCanvas.buildTable(0);
        GameTestSupport.press(BACK);
        GameTestSupport.waitForState(43);
        GameTestSupport.press(BACK);
        GameTestSupport.waitForState(59);
        InMatchMenuTest.open(243, 60);
        assertPlays(0, chosen);
        assertFalse("other positions", Arrays.equals(before, Racer.formationSpots));
        MatchLoadTest.toMainMenu();
    }

    /** Team's spot x and role of every outfielder are its table's. */
    static void assertPlays(int team, int[] table) {
        // The table holds three ints per slot (spot x, then role at +2); formationSpots holds two
        // bytes per slot and 22 per team. For team 1 slot 4: player 15, table[12] and table[14],
        // formationSpots[30].
        for (int slot = 1; slot < 11; slot++) {
            Racer player = Game.players[team * 11 + slot];
            assertEquals("role of slot " + slot, table[slot * 3 + 2], player.flags);
            assertEquals("spot x of slot " + slot, table[slot * 3], Racer.formationSpots[team * 22 + slot * 2]);
        }
    }

    @Test
    public void suspendedAndSentOffPlayersStayOff() {
        MatchLoadTest.startQuickMatch();
        Racer[] p = Game.players;
        Game.playerCards[5].isSuspended = true;
        // The throw-in's restart is what moves the suspended player to y -9400.
        MatchFlowTest.restart(() -> MatchFlowTest.ball(p[2], 2000, 9000), 6, 2000, 8704);
        assertTrue("suspended, beside the pitch", p[5].posY == -9400);
        Card card = Game.playerCards[10];
        card.bookingFlags |= 8;
        onEventThread(() -> {
            // fouls until a second booking
            while ((card.bookingFlags & 16) == 0) {
                // Phase is set back to open play before each foul, since a foul starts a restart
                // phase.
                Game.matchPhase = 1;
                Game.commitFoul(p[10], 1000, -2000);
            }
        });
        MatchFlowTest.openPlay();
        GameTestSupport.press(MatchLoadTest.SOFT_KEY);
        GameTestSupport.waitForState(59);
        InMatchMenuTest.open(117, 43);
        InMatchMenuTest.open(16, 41);
        // Ten downs, fire, one down, fire: a substitution is tried for the sent-off player, and
        // partner must stay null.
        for (int i = 0; i < 10; i++) {
            GameTestSupport.press(MatchLoadTest.DOWN);
        }
        GameTestSupport.press(MatchLoadTest.FIRE);
        GameTestSupport.press(MatchLoadTest.DOWN);
        GameTestSupport.press(MatchLoadTest.FIRE);
        assertNull("no substitute for him", card.partner);
        GameTestSupport.press(BACK);
        GameTestSupport.waitForState(43);
        GameTestSupport.press(BACK);
        GameTestSupport.waitForState(59);
        InMatchMenuTest.open(243, 60);
        MatchFlowTest.stoppage(() -> MatchFlowTest.ball(p[2], -2000, -9000), 6, -2000, -8704);
        assertEquals(card, Game.playerCards[10]);
        assertTrue("sent off, beside the pitch", p[10].posY == -9400 && p[5].posY == -9400);
        MatchLoadTest.toMainMenu();
    }

    /** Team 0 fouls in its box with everybody in it: only team 1's taker stays in the box. */
    @Test
    public void penaltyClearsTheBox() {
        MatchLoadTest.startQuickMatch();
        Racer[] p = Game.players;
        MatchFlowTest.openPlay();
        onEventThread(() -> Game.commitFoul(p[3], -11000, 500));
        // The players are pushed into the box each frame until the penalty phase (8) begins; the
        // inner loop stops at once then, so the penalty's own placing is not overwritten.
        for (int i = 0; Game.matchPhase != 8; i++) {
            assertTrue("no penalty", i < 100);
            onEventThread(() -> {
                for (int j = 0; j < 22 && Game.matchPhase != 8; j++) {
                    p[j].posX = -10600;
                }
            });
            GameTestSupport.waitFrames(1);
        }
        int inTheBox = 0;
        for (int i = 0; i < 22; i++) {
            // Indexes 0 and 11, slot 0 of each team, are left out; x below -9216 counts as inside
            // the box.
            if (i % 11 != 0 && p[i].posX < -9216) {
                inTheBox++;
            }
        }
        assertEquals("the taker alone", 1, inTheBox);
        MatchLoadTest.toMainMenu();
    }

    @Test
    public void goalInAddedTimeIsMarkedAndCheered() {
        MatchLoadTest.startQuickMatch();
        MatchFlowTest.openPlay();
        onEventThread(() -> {
            // The clock is set past the half's end, so the goal is scored in added time.
            CupTest.setClock(100000);
            MatchFlowTest.ball(Game.players[9], 13700, 0);
        });
        GameTestSupport.waitUntil("the goal", () -> Game.scores[0] == 1);
        // Minute 45 with the high bit set marks added time: (byte) (45 | 0x80) is -83.
        assertEquals("45 '+", (byte) (45 | 0x80), Game.goalDetails[0]);
        GameTestSupport.waitUntil("the goal sound", () -> SoundMidlet.requestedSound == 7);
        MatchLoadTest.toMainMenu();
    }

    /** Runs r on the event thread between two frames, and waits for it. */
    static void onEventThread(Runnable r) {
        // An array, so the lambda can set the flag that waitUntil polls.
        boolean[] done = new boolean[1];
        SoundMidlet.display.callSerially(() -> {
            r.run();
            done[0] = true;
        });
        GameTestSupport.waitUntil("the event thread", () -> done[0]);
    }
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The league as a new user plays it: started from the main menu, one round played, the game
 * quit and started again, and the league continued from the main menu with the table, the top
 * scorers and a suspension carried over from that round. And the draw of every variant of the
 * league and of the two-division competition.
 */
public class LeagueTest {

    static final int BACK = -21;

    @Test
    public void roundIsSavedAndContinuedAfterARestart() {
        try {
            playRoundQuitAndContinue();
        } finally {
            MatchFlowTest.setFrameRate(18);
        }
    }

    static void playRoundQuitAndContinue() {
        startCompetition(179);
        assertEquals(19, field("roundCount"));
        assertEquals(20, field("teamCount"));
        // the fixtures, and the player's match loaded from them
        toMatch();
        // the player's keeper is sent off: the engine books the card
        GameCanvas.players[0].bookingFlags |= 8 | 16;
        int team = ((int[][]) field("teamRecords"))[0][0];
        Card keeper = GameCanvas.players[0];
        int[] score = playMatch(2);
        int goals = 0;
        for (int i = Game.scorerCounts[0] + Game.scorerCounts[1]; i-- > 0;) {
            goals += Game.scorerCards[i] == Game.playerCards[10] ? 1 : 0;
        }
        Card striker = Game.playerCards[10];
        short[] table = afterMatch();
        assertEquals(1, field("currentRound"));
        // the player's row: points, won, drawn, lost, goals for, against, difference
        int won = score[0] > score[1] ? 1 : 0;
        int drawn = score[0] == score[1] ? 1 : 0;
        assertArrayEquals(new short[]{(short) (3 * won + drawn), (short) won, (short) drawn, (short) (1 - won - drawn),
                (short) score[0], (short) score[1], (short) (score[0] - score[1])}, row(table, 0));
        // every team played once, the other nine matches simulated
        int difference = 0;
        for (int t = 0; t < 20; t++) {
            short[] r = row(table, t);
            assertEquals("team " + t + " played", 1, r[1] + r[2] + r[3]);
            assertEquals(3 * r[1] + r[2], r[0]);
            difference += r[6];
        }
        assertEquals(0, difference);
        // the scorer's goals and the sent-off keeper's suspension (state 4 in bits 20-22) are
        // on the list that the top scorers and the suspensions are read from
        int[] scorers = (int[]) field("bonusList");
        assertEquals(goals, entry(scorers, team << 4 | striker.squadNumber) >>> 23);
        assertEquals(4, entry(scorers, team << 4 | keeper.squadNumber) >> 20 & 7);
        byte[] order = ((byte[]) field("order")).clone();
        assertEquals(1, ((Byte) field("flags")) & 1);

        // back to the main menu, and the game quit and started again
        GameTestSupport.press(BACK);
        GameTestSupport.waitForState(5);
        restart();
        assertEquals("the save is known again", 1, ((Byte) field("flags")) & 1);

        MatchLoadTest.choose(179);
        GameTestSupport.waitForState(23);
        MatchLoadTest.choose(191);
        GameTestSupport.waitForState(31);
        assertEquals(1, field("currentRound"));
        short[] loaded = (short[]) field("countArray");
        for (int t = 0; t < 20; t++) {
            assertArrayEquals("team " + t, row(table, t), row(loaded, t));
        }
        assertArrayEquals(scorers, (int[]) field("bonusList"));
        // the table screen shows the round played, its rows in the same order
        assertArrayEquals(order, (byte[]) field("order"));

        // top scorers through the between-rounds menu, then the next round's fixtures
        GameTestSupport.press(MatchLoadTest.FIRE);
        GameTestSupport.waitForState(25);
        MatchLoadTest.choose(246);
        GameTestSupport.waitForState(26);
        GameTestSupport.waitFrames(3);
        GameTestSupport.press(BACK);
        GameTestSupport.waitForState(25);
        MatchLoadTest.choose(209);
        GameTestSupport.waitForState(33);
        GameTestSupport.press(MatchLoadTest.FIRE);
        GameTestSupport.waitForState(38);
        GameTestSupport.waitFrames(2);
        // the keeper sits out his suspension on the bench, the bench keeper plays
        for (int i = 0; i < 16; i++) {
            Card card = GameCanvas.players[i];
            assertEquals(card.squadNumber == keeper.squadNumber, card.isSuspended);
            if (card.isSuspended) {
                assertTrue("on the bench", i > 10);
            }
        }
        GameTestSupport.press(MatchLoadTest.FIRE);
        GameTestSupport.waitForState(39);
        MatchLoadTest.choose(194);
        GameTestSupport.waitForState(5);
    }

    /**
     * The draw (29) of the league and of the two-division competition, world and regional, with
     * random opponents and with the fixed list: distinct teams, and for the latter an other
     * division of distinct teams not in the player's.
     */
    @Test
    public void everyVariantDrawsADistinctField() {
        try {
            drawEveryVariant();
        } finally {
            GameCanvas.dataTable[13][0] = 1;
            MatchFlowTest.setFrameRate(18);
        }
    }

    static void drawEveryVariant() {
        for (int label : new int[]{179, 270}) {
            for (int variant = 0; variant < 4; variant++) {
                MatchLoadTest.toMainMenu();
                MatchFlowTest.setFrameRate(100);
                MatchLoadTest.choose(label);
                GameTestSupport.waitUntil("22 or 23", () -> GameCanvas.currentState == 22 || GameCanvas.currentState == 23);
                if (GameCanvas.currentState == 23) {
                    MatchLoadTest.choose(207);
                    GameTestSupport.waitForState(22);
                }
                // opponents: random (1) or the fixed list (2)
                while (MatchLoadTest.menuLabel() != 278) {
                    GameTestSupport.press(MatchLoadTest.DOWN);
                }
                while (GameCanvas.dataTable[13][0] != 1 + (variant & 1)) {
                    GameTestSupport.press(MlTest.RIGHT);
                }
                GameTestSupport.press(MatchLoadTest.FIRE);
                GameTestSupport.waitForState(24);
                MatchLoadTest.choose(variant < 2 ? 203 : 23);
                if (variant >= 2) {
                    // a region
                    GameTestSupport.waitForState(36);
                    GameTestSupport.press(MlTest.RIGHT);
                    GameTestSupport.press(MatchLoadTest.FIRE);
                }
                GameTestSupport.waitForState(37);
                GameTestSupport.press(MatchLoadTest.FIRE);
                GameTestSupport.waitForState(29);
                GameTestSupport.waitFrames(2);
                int teams = (Integer) field("teamCount");
                assertEquals(label == 179 ? 20 : 10, teams);
                java.util.Set<Integer> ids = new java.util.HashSet<>();
                int[] entries = (int[]) field("entryData");
                for (int t = 0; t < teams; t++) {
                    assertTrue("variant " + variant + " team " + t, ids.add(entries[t * 3]));
                    assertNotNull(((String[]) field("optionLabels"))[t]);
                }
                if (label == 270) {
                    for (int id : (int[]) field("permutation")) {
                        assertTrue("variant " + variant + " other division " + id, ids.add(id));
                    }
                }
                for (int i = 0; GameCanvas.currentState != 5; i++) {
                    assertTrue(i < 8);
                    int state = GameCanvas.currentState;
                    GameTestSupport.press(BACK);
                    GameTestSupport.waitUntil("leaving " + state, () -> GameCanvas.currentState != state);
                }
            }
        }
    }

    /** Main menu -> the competition (a new one) -> 22 -> 24 clubs -> 37 first team -> 29 draw -> 31. */
    static void startCompetition(int label) {
        MatchLoadTest.toMainMenu();
        MatchLoadTest.choose(label);
        GameTestSupport.waitUntil("22 or 23", () -> GameCanvas.currentState == 22 || GameCanvas.currentState == 23);
        if (GameCanvas.currentState == 23) {
            MatchLoadTest.choose(207);
            GameTestSupport.waitForState(22);
        }
        GameTestSupport.press(MatchLoadTest.FIRE);
        GameTestSupport.waitForState(24);
        MatchLoadTest.choose(203);
        GameTestSupport.waitForState(37);
        GameTestSupport.press(MatchLoadTest.FIRE);
        GameTestSupport.waitForState(29);
        GameTestSupport.press(MatchLoadTest.FIRE);
        GameTestSupport.waitForState(31);
        assertEquals(0, field("currentRound"));
    }

    /** The table (31) -> fixtures (33, or the hub 25 first) -> kits (38) -> 39 -> the match (60). */
    static void toMatch() {
        // the menus at 100 frames a second too
        MatchFlowTest.setFrameRate(100);
        GameTestSupport.press(MatchLoadTest.FIRE);
        GameTestSupport.waitUntil("25 or 33", () -> GameCanvas.currentState == 25 || GameCanvas.currentState == 33);
        if (GameCanvas.currentState == 25) {
            MatchLoadTest.choose(209);
        }
        GameTestSupport.waitForState(33);
        GameTestSupport.press(MatchLoadTest.FIRE);
        GameTestSupport.waitForState(38);
        GameTestSupport.press(MatchLoadTest.FIRE);
        GameTestSupport.waitForState(39);
        MatchLoadTest.choose(224);
        GameTestSupport.waitUntil("the match to load", () -> GameCanvas.currentState == 53 || GameCanvas.currentState == 6);
        if (GameCanvas.currentState == 53) {
            MatchLoadTest.choose(211);
        }
        GameTestSupport.waitForState(60);
    }

    /**
     * Plays the loaded match fast to full time, each half's clock run out, the player's team put
     * lead goals ahead at the start of the second half; returns the engine's final score.
     */
    static int[] playMatch(int lead) {
        boolean set = false;
        for (int i = 0; !Game.matchOver || GameCanvas.currentState != 45; i++) {
            assertTrue("full time not reached, state " + GameCanvas.currentState, i < 3000);
            // the break, the banners and the match at 100 frames a second
            MatchFlowTest.setFrameRate(100);
            if (GameCanvas.currentState == 44) {
                MatchLoadTest.choose(GameCanvas.nextPeriodTextId);
            } else if (GameCanvas.currentState == 60 && !Game.matchOver) {
                if (!set && Game.gameMode == 1) {
                    // the player's number 10 scores the goals the lead still needs
                    while (Game.scores[0] < Game.scores[1] + lead) {
                        int n = Game.scorerCounts[0] + Game.scorerCounts[1];
                        Game.scorerCards[n] = Game.playerCards[10];
                        Game.goalDetails[n << 1] = 46;
                        Game.goalDetails[(n << 1) + 1] = 0;
                        Game.scorerCounts[0]++;
                        Game.scores[0]++;
                    }
                    set = true;
                }
                // each half's clock run out
                CupTest.setClock(100000);
                GameTestSupport.press(MatchLoadTest.FIRE);
            } else {
                GameTestSupport.waitFrames(1);
            }
        }
        return new int[]{Game.scores[0], Game.scores[1]};
    }

    /** The text of the last result popup (49) passed by afterMatch: 40 promoted, 39 relegated, 41 a title. */
    static int popup;

    /**
     * Statistics (45) -> post-match menu (48) -> "next match": the round is recorded, saved (54)
     * and its results shown (33), then the table (31), through any trophy or unlock popups; after
     * the last round the season-over screen (51).
     */
    static short[] afterMatch() {
        popup = 0;
        MatchFlowTest.setFrameRate(100);
        GameTestSupport.press(MatchLoadTest.FIRE);
        GameTestSupport.waitForState(48);
        MatchLoadTest.choose(145);
        for (int i = 0; GameCanvas.currentState != 31 && GameCanvas.currentState != 51; i++) {
            assertTrue("table not reached, state " + GameCanvas.currentState, i < 100);
            int state = GameCanvas.currentState;
            if (state == 49 && popup == 0) {
                popup = !(Boolean) field("advanceOverride") ? 41 : (Boolean) field("fastMode") ? 39 : 40;
            }
            if (state == 33 || state == 49 || state == 50) {
                GameTestSupport.press(MatchLoadTest.FIRE);
                if (state != 49) {
                    GameTestSupport.waitUntil("leaving " + state, () -> GameCanvas.currentState != state);
                }
            } else {
                GameTestSupport.waitFrames(1);
            }
        }
        return ((short[]) field("countArray")).clone();
    }

    /**
     * A new launch: the in-memory progress is gone, the disclaimer (63) and the title (3, which
     * reads "cnf") run again, then the main menu.
     */
    static void restart() {
        set("flags", (byte) 0);
        set("unlockFlags", 0);
        set("flagBits", (short) 0);
        set("countArray", null);
        set("bonusList", null);
        set("entryData", null);
        set("order", null);
        set("currentRound", 0);
        set("nextState", 63);
        GameTestSupport.waitUntil("the game starts again", () -> GameCanvas.currentState != 5);
        MatchLoadTest.toMainMenu();
    }

    /** The list entry of a player (team id << 4 | number), or 0 if he has none. */
    static int entry(int[] list, int key) {
        for (int entry : list) {
            if ((entry & 0xfffff) == key) {
                return entry;
            }
        }
        return 0;
    }

    static short[] row(short[] table, int team) {
        short[] r = new short[7];
        System.arraycopy(table, team << 4, r, 0, 7);
        return r;
    }

    static Object field(String name) {
        return MatchLoadTest.field(name);
    }

    static void set(String name, Object value) {
        try {
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

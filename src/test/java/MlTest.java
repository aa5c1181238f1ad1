import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The two-division competition as a new user plays it: started from the main menu in division
 * 2, nine rounds won, the season ended with promotion, and the next season started in division
 * 1 with the top two kept and the other eight teams swapped for the other division's. Division 1
 * won gives the trophy and opens the last difficulty, the last stadium and two bonus teams, all
 * kept over a restart until "reset progress".
 */
public class MlTest {

    static final int RIGHT = 54;

    @Test
    public void seasonsEndWithPromotionThenTheTitle() {
        int difficulty = GameCanvas.dataTable[1][0];
        try {
            playSeasons();
            // the trophy and the unlocks are kept in "cnf" over a restart
            LeagueTest.restart();
            assertEquals(0x6000 | 0x10000 | 0x100000, (Integer) LeagueTest.field("unlockFlags") & (0x6000 | 0x10000 | 0x100000));
            trophyRoom(true);
            assertEquals(4, values(108));
            assertEquals(5, values(259));
            assertTrue(bonusTeams());
            assertEquals(java.util.Arrays.asList("Comets", "Meteors"), FrontEndTest.teams());
            FrontEndTest.mainMenu();
            resetProgress();
            LeagueTest.restart();
            assertEquals(0, LeagueTest.field("unlockFlags"));
            assertEquals((short) 0, LeagueTest.field("flagBits"));
            assertEquals((byte) 0, LeagueTest.field("flags"));
            assertEquals(3, values(108));
        } finally {
            GameCanvas.dataTable[1][0] = difficulty;
            MatchFlowTest.setFrameRate(18);
        }
    }

    static void playSeasons() {
        MatchLoadTest.toMainMenu();
        // whatever other tests have won
        resetProgress();
        // locked: the last difficulty, the last stadium, the bonus teams, the trophy
        assertEquals(3, values(108));
        assertEquals(4, values(259));
        assertFalse(bonusTeams());
        FrontEndTest.mainMenu();
        trophyRoom(false);
        // the title at difficulty 3 opens the last difficulty
        option(108, 3);
        LeagueTest.startCompetition(270);
        assertEquals(9, LeagueTest.field("roundCount"));
        assertEquals(10, LeagueTest.field("teamCount"));
        assertFalse("division 2", (Boolean) LeagueTest.field("fastMode"));
        int[] division2 = teams();
        int[] division1 = ((int[]) LeagueTest.field("permutation")).clone();
        for (int id : division1) {
            for (int other : division2) {
                assertNotEquals("the other division's teams are others", id, other);
            }
        }
        int points = 0;
        for (int round = 0; round < 9; round++) {
            LeagueTest.toMatch();
            int[] score = LeagueTest.playMatch(4);
            points += score[0] > score[1] ? 3 : score[0] == score[1] ? 1 : 0;
            short[] table = LeagueTest.afterMatch();
            assertEquals(round + 1, LeagueTest.field("currentRound"));
            assertEquals(points, table[0]);
            for (int team = 0; team < 10; team++) {
                short[] r = LeagueTest.row(table, team);
                assertEquals("team " + team + " played", round + 1, r[1] + r[2] + r[3]);
            }
            if (round < 8) {
                assertEquals(31, GameCanvas.currentState);
                assertEquals("saved", 4, ((Byte) LeagueTest.field("flags")) & 4);
            }
        }
        // the season is over: promoted from the top two
        assertEquals("the promotion popup", 40, LeagueTest.popup);
        assertEquals(51, GameCanvas.currentState);
        byte[] order = (byte[]) LeagueTest.field("order");
        assertTrue("in the top two", order[0] == 0 || order[1] == 0);
        int other = order[0] == 0 ? order[1] : order[0];
        int otherId = ((int[]) LeagueTest.field("entryData"))[other * 3];

        // a new season in division 1
        MatchLoadTest.choose(210);
        GameTestSupport.waitForState(31);
        assertTrue("division 1", (Boolean) LeagueTest.field("fastMode"));
        assertEquals(0, LeagueTest.field("currentRound"));
        int[] now = teams();
        assertEquals("the player's team", division2[0], now[0]);
        assertEquals("promoted with the player", otherId, now[other]);
        int[] relegatedTo = (int[]) LeagueTest.field("permutation");
        for (int team = 0; team < 10; team++) {
            if (team != 0 && team != other) {
                assertEquals("team " + team + " from division 1", division1[team], now[team]);
                assertEquals("team " + team + " to division 2", division2[team], relegatedTo[team]);
            }
            assertEquals(0, LeagueTest.row((short[]) LeagueTest.field("countArray"), team)[0]);
        }
        // division 1 won: the trophy, the unlocks and the season-over screen
        for (int round = 0; round < 9; round++) {
            LeagueTest.toMatch();
            LeagueTest.playMatch(4);
            LeagueTest.afterMatch();
        }
        assertEquals("the trophy popup", 41, LeagueTest.popup);
        assertEquals(51, GameCanvas.currentState);
        assertEquals("champion", 0, ((byte[]) LeagueTest.field("order"))[0]);
        assertEquals("no new season after the title", -1, indexOf(210));
        int unlocked = (Integer) LeagueTest.field("unlockFlags");
        assertEquals("bonus teams, difficulty and stadium", 0x6000 | 0x10000 | 0x100000, unlocked & (0x6000 | 0x10000 | 0x100000));
        assertEquals("the trophy", 1 << 13, ((Short) LeagueTest.field("flagBits")) & 1 << 13);
        assertEquals("the save is gone", 0, ((Byte) LeagueTest.field("flags")) & 4);
        MatchLoadTest.choose(194);
        GameTestSupport.waitForState(5);
    }

    /** Main menu -> options (13) -> reset progress (56) -> yes -> done (57) -> options -> main menu. */
    static void resetProgress() {
        MatchLoadTest.choose(218);
        GameTestSupport.waitForState(13);
        MatchLoadTest.choose(112);
        GameTestSupport.waitForState(56);
        MatchLoadTest.choose(293);
        GameTestSupport.waitForState(57);
        GameTestSupport.waitForState(13);
        GameTestSupport.press(LeagueTest.BACK);
        GameTestSupport.waitForState(5);
    }

    /** Main menu -> options (13) -> trophy room (55) at the ladder's world trophy -> back. */
    static void trophyRoom(boolean won) {
        MatchLoadTest.choose(218);
        GameTestSupport.waitForState(13);
        MatchLoadTest.choose(133);
        GameTestSupport.waitForState(55);
        for (int i = 0; i < 13; i++) {
            GameTestSupport.press(RIGHT);
        }
        assertEquals(13, LeagueTest.field("optionOffset"));
        assertEquals(won, (((Short) LeagueTest.field("flagBits")) & 1 << 13) != 0);
        GameTestSupport.press(LeagueTest.BACK);
        GameTestSupport.waitForState(13);
        GameTestSupport.press(LeagueTest.BACK);
        GameTestSupport.waitForState(5);
    }

    /**
     * Main menu -> friendly (22) -> the team-group grid (36): true, on the team pick grid (37),
     * when the bonus teams' group (the sixth cell) can be chosen.
     */
    static boolean bonusTeams() {
        MatchLoadTest.choose(197);
        GameTestSupport.waitForState(22);
        GameTestSupport.press(MatchLoadTest.FIRE);
        GameTestSupport.waitForState(36);
        GameTestSupport.press(MatchLoadTest.DOWN);
        GameTestSupport.press(RIGHT);
        GameTestSupport.press(RIGHT);
        if ((Integer) LeagueTest.field("selectedIndex") != 5) {
            return false;
        }
        GameTestSupport.press(MatchLoadTest.FIRE);
        GameTestSupport.waitForState(37);
        return true;
    }

    /** Friendly settings (22): how far right the item label's values go before wrapping to 1. */
    static int values(int label) {
        return option(label, 0);
    }

    /**
     * Friendly settings (22): the item label's values cycled to the right, once round, or up to
     * value when it is not 0; returns the highest value reached.
     */
    static int option(int label, int value) {
        MatchLoadTest.choose(197);
        GameTestSupport.waitForState(22);
        while (MatchLoadTest.menuLabel() != label) {
            GameTestSupport.press(MatchLoadTest.DOWN);
        }
        int[] option = GameCanvas.dataTable[((int[]) LeagueTest.field("menuItems"))[(Integer) LeagueTest.field("selectedIndex") * 3 + 2]];
        int first = option[0];
        int most = first;
        do {
            GameTestSupport.press(RIGHT);
            most = Math.max(most, option[0]);
        } while (option[0] != first && option[0] != value);
        GameTestSupport.press(LeagueTest.BACK);
        GameTestSupport.waitForState(5);
        return most;
    }

    static int indexOf(int label) {
        int[] items = (int[]) LeagueTest.field("menuItems");
        for (int i = 0; i < items.length; i += 3) {
            if (items[i] == label) {
                return i / 3;
            }
        }
        return -1;
    }

    static int[] teams() {
        int[] entries = (int[]) LeagueTest.field("entryData");
        int[] ids = new int[10];
        for (int team = 0; team < 10; team++) {
            ids[team] = entries[team * 3];
        }
        return ids;
    }
}

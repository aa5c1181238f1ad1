import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * The front end driven with key presses: the first start's questions, the options saved in "cnf"
 * and restored on the next start, the help pages and about, the trophy room, the team-pick grids
 * and exit. A next start is the game entering its boot screen (63) again, whose title (3) reads
 * "cnf" as a new launch does; the record store lives as long as the test JVM.
 */
public class FrontEndTest {

    static final int FIRE = 53;
    static final int DOWN = 56;
    static final int LEFT = 52;
    static final int RIGHT = 54;
    static final int BACK = -21;
    static final int CONFIRM = -22;

    /**
     * Without "cnf" the start asks language, controls and sound, and saves the first two; the
     * next start asks only the sound and brings the saved controls back.
     */
    @Test
    public void firstStartAsksLanguageControlsAndSoundLaterStartsOnlySound() throws Exception {
        mainMenu();
        int controls = GameCanvas.dataTable[4][0];
        int sound = GameCanvas.dataTable[2][0];
        try {
            RecordStore.deleteRecordStore("cnf");
            // what a new JVM starts with
            set("continueFlag", 0);
            restart();
            assertEquals(Arrays.asList(63, 3, 0), passTo(0));
            // the second language, manual controls, sound off
            GameTestSupport.press(DOWN);
            GameTestSupport.press(FIRE);
            GameTestSupport.waitForState(2);
            GameTestSupport.press(DOWN);
            GameTestSupport.press(FIRE);
            GameTestSupport.waitForState(1);
            GameTestSupport.press(DOWN);
            GameTestSupport.press(FIRE);
            GameTestSupport.waitForState(4);
            GameTestSupport.press(FIRE);
            GameTestSupport.waitForState(5);
            assertEquals(2, GameCanvas.dataTable[4][0]);
            assertEquals(2, GameCanvas.dataTable[2][0]);
            byte[] config = config();
            assertEquals("setup done", 1, config[4]);
            assertEquals("language", 1, config[5]);
            assertEquals("manual controls", 1, config[6] & 1);

            GameCanvas.dataTable[4][0] = 1;
            restart();
            assertEquals(Arrays.asList(63, 3, 1), passTo(1));
            GameTestSupport.press(FIRE);
            GameTestSupport.waitForState(4);
            GameTestSupport.press(FIRE);
            GameTestSupport.waitForState(5);
            assertEquals("controls restored", 2, GameCanvas.dataTable[4][0]);
            assertEquals("sound on", 1, GameCanvas.dataTable[2][0]);
        } finally {
            GameCanvas.dataTable[4][0] = controls;
            GameCanvas.dataTable[2][0] = sound;
        }
    }

    /**
     * Match length, difficulty, radar, game speed and controls each change with right and are
     * set to 10 minutes, normal, on, normal and assisted; leaving the options saves them in
     * "cnf", and the next start restores them.
     */
    @Test
    public void optionsCycleAreSavedAndRestoredOnTheNextStart() throws Exception {
        int[] rows = {0, 1, 3, 5, 4};
        int[] labels = {134, 108, 237, 12, 48};
        int[] chosen = {3, 2, 1, 2, 1};
        mainMenu();
        int[] before = new int[5];
        for (int i = 0; i < 5; i++) {
            before[i] = GameCanvas.dataTable[rows[i]][0];
        }
        try {
            MatchLoadTest.choose(218);
            GameTestSupport.waitForState(13);
            for (int i = 0; i < 5; i++) {
                moveTo(labels[i]);
                int value = GameCanvas.dataTable[rows[i]][0];
                GameTestSupport.press(RIGHT);
                assertNotEquals("option " + labels[i], value, GameCanvas.dataTable[rows[i]][0]);
                for (int n = 0; n < 4 && GameCanvas.dataTable[rows[i]][0] != chosen[i]; n++) {
                    GameTestSupport.press(RIGHT);
                }
                assertEquals("option " + labels[i], chosen[i], GameCanvas.dataTable[rows[i]][0]);
            }
            GameTestSupport.press(BACK);
            GameTestSupport.waitForState(5);
            // each value - 1: controls bit 0, game speed bit 1, radar bit 2, difficulty bits 3-4,
            // match length bits 5-6
            assertEquals(0 | 1 << 1 | 0 << 2 | 1 << 3 | 2 << 5, config()[6]);

            for (int i = 0; i < 5; i++) {
                GameCanvas.dataTable[rows[i]][0] = chosen[i] % 2 + 1;
            }
            restart();
            MatchLoadTest.toMainMenu();
            for (int i = 0; i < 5; i++) {
                assertEquals("option " + labels[i] + " restored", chosen[i], GameCanvas.dataTable[rows[i]][0]);
            }
        } finally {
            for (int i = 0; i < 5; i++) {
                GameCanvas.dataTable[rows[i]][0] = before[i];
            }
        }
    }

    /**
     * Help: the game modes page with left and right, a text too long for its box scrolling by
     * itself, the information pages round to the first, the controls by mode and topic; about:
     * its pages, then the credits, and round again.
     */
    @Test
    public void helpPagesAndAboutOpenAndPage() {
        mainMenu();
        MatchLoadTest.choose(150);
        GameTestSupport.waitForState(15);
        MatchLoadTest.choose(135);
        GameTestSupport.waitForState(16);
        int page = GameCanvas.dataTable[7][0];
        GameTestSupport.press(RIGHT);
        assertEquals(page % 6 + 1, GameCanvas.dataTable[7][0]);
        GameTestSupport.press(LEFT);
        assertEquals(page, GameCanvas.dataTable[7][0]);
        GameTestSupport.press(BACK);
        GameTestSupport.waitForState(15);

        int body = GameCanvas.dataTable[8][page];
        String text = GameCanvas.strings[body];
        GameCanvas.strings[body] = "1|2|3|4|5|6|7|8|9|10|11|12";
        try {
            MatchLoadTest.choose(135);
            GameTestSupport.waitForState(16);
            GameTestSupport.waitFrames(1);
            int top = (Integer) MatchLoadTest.field("rowY");
            GameTestSupport.waitFrames(40);
            assertTrue("the long text scrolls up", (Integer) MatchLoadTest.field("rowY") < top);
        } finally {
            GameCanvas.strings[body] = text;
        }
        GameTestSupport.press(BACK);
        GameTestSupport.waitForState(15);

        MatchLoadTest.choose(161);
        GameTestSupport.waitForState(17);
        page = GameCanvas.dataTable[9][0];
        for (int i = 1; i <= 5; i++) {
            GameTestSupport.press(RIGHT);
            assertEquals((page + i - 1) % 5 + 1, GameCanvas.dataTable[9][0]);
        }
        GameTestSupport.press(BACK);
        GameTestSupport.waitForState(15);

        MatchLoadTest.choose(48);
        GameTestSupport.waitForState(40);
        int mode = GameCanvas.dataTable[4][0];
        int topic = GameCanvas.dataTable[6][0];
        GameTestSupport.press(RIGHT);
        assertNotEquals("mode", mode, GameCanvas.dataTable[4][0]);
        GameTestSupport.press(DOWN);
        GameTestSupport.press(RIGHT);
        assertNotEquals("topic", topic, GameCanvas.dataTable[6][0]);
        GameTestSupport.press(BACK);
        GameTestSupport.waitForState(15);
        assertEquals("the controls help leaves the control mode as it was", mode, GameCanvas.dataTable[4][0]);
        GameTestSupport.press(BACK);
        GameTestSupport.waitForState(5);

        MatchLoadTest.choose(0);
        GameTestSupport.waitForState(18);
        int pages = 0;
        for (; (Integer) MatchLoadTest.field("optionOffset") == 0; pages++) {
            assertTrue("about pages", pages < 20);
            GameTestSupport.press(RIGHT);
        }
        assertTrue("more than one about page", pages > 1);
        for (int credit = 0; credit < 12; credit++) {
            assertEquals(1, MatchLoadTest.field("optionOffset"));
            assertEquals(credit, MatchLoadTest.field("firstVisible"));
            GameTestSupport.press(RIGHT);
        }
        assertEquals(0, MatchLoadTest.field("optionOffset"));
        assertEquals(0, MatchLoadTest.field("firstVisible"));
        GameTestSupport.press(LEFT);
        assertEquals(1, MatchLoadTest.field("optionOffset"));
        assertEquals(11, MatchLoadTest.field("firstVisible"));
        GameTestSupport.press(BACK);
        GameTestSupport.waitForState(5);
    }

    /** Options -> trophies: the room opens on the first trophy and right moves along the 15. */
    @Test
    public void trophyRoomOpensAndPages() {
        mainMenu();
        MatchLoadTest.choose(218);
        GameTestSupport.waitForState(13);
        MatchLoadTest.choose(133);
        GameTestSupport.waitForState(55);
        GameTestSupport.waitFrames(2);
        assertEquals(0, shownTrophy());
        GameTestSupport.press(RIGHT);
        assertEquals(1, shownTrophy());
        GameTestSupport.press(LEFT);
        GameTestSupport.press(LEFT);
        assertEquals(14, shownTrophy());
        GameTestSupport.press(BACK);
        GameTestSupport.waitForState(13);
        GameTestSupport.press(BACK);
        GameTestSupport.waitForState(5);
    }

    /**
     * Friendly: the group grid (36) leads to a grid (37) of that group's teams, each with a name;
     * a team from the world list, then one from the second group, lead to the kits (38).
     */
    @Test
    public void friendlyTeamPickGridsListTeams() {
        mainMenu();
        MatchLoadTest.choose(197);
        GameTestSupport.waitForState(22);
        GameTestSupport.press(CONFIRM);
        GameTestSupport.waitForState(36);
        GameTestSupport.press(FIRE);
        GameTestSupport.waitForState(37);
        List<String> world = teams();
        GameTestSupport.press(RIGHT);
        assertEquals(1, MatchLoadTest.field("selectedIndex"));
        GameTestSupport.press(FIRE);
        GameTestSupport.waitForState(36);
        GameTestSupport.press(RIGHT);
        GameTestSupport.press(FIRE);
        GameTestSupport.waitForState(37);
        List<String> second = teams();
        assertFalse("another group's teams", second.equals(world));
        GameTestSupport.press(FIRE);
        GameTestSupport.waitForState(38);
        mainMenu();
    }

    /**
     * Exit asks first: "no" (and back) stay in the game; "yes" saves and quits. The emulator's
     * handling of the quit is replaced for that moment by a record of the call, so the MIDlet
     * keeps running for the other tests.
     */
    @Test
    public void exitAsksAndQuits() throws Exception {
        mainMenu();
        MatchLoadTest.choose(113);
        GameTestSupport.waitForState(21);
        assertEquals("the cursor starts on no", 211, MatchLoadTest.menuLabel());
        GameTestSupport.press(BACK);
        GameTestSupport.waitForState(5);
        MatchLoadTest.choose(113);
        GameTestSupport.waitForState(21);
        MatchLoadTest.choose(211);
        GameTestSupport.waitForState(5);

        MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        Field contexts = MIDletBridge.class.getDeclaredField("midletContexts");
        contexts.setAccessible(true);
        Object kept = contexts.get(null);
        boolean[] quit = new boolean[1];
        RecordStore.deleteRecordStore("cnf");
        // MIDletBridge drops the MIDlet's context after a quit; this copy keeps it
        contexts.set(null, new HashMap<Object, Object>((Map<?, ?>) kept) {
            @Override
            public Object remove(Object key) {
                return null;
            }
        });
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class<?>[]{MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("notifyDestroyed")) {
                        quit[0] = true;
                        return null;
                    }
                    return method.getName().equals("destroyMIDletContext") ? null : method.invoke(emulator, args);
                }));
        try {
            MatchLoadTest.choose(113);
            GameTestSupport.waitForState(21);
            MatchLoadTest.choose(293);
            GameTestSupport.waitUntil("the MIDlet quits", () -> quit[0]);
            assertEquals(62, GameCanvas.currentState);
            assertEquals("the config is saved", 20, config().length);
        } finally {
            set("nextState", 5);
            GameTestSupport.waitForState(5);
            MIDletBridge.setMicroEmulator(emulator);
            contexts.set(null, kept);
        }
    }

    /** Backs out of front-end screens to the main menu; from anywhere else as MatchLoadTest does. */
    static void mainMenu() {
        GameTestSupport.start();
        List<Integer> backable = Arrays.asList(11, 12, 13, 15, 16, 17, 18, 21, 22, 36, 37, 38, 40, 55, 58);
        for (int i = 0; i < 10 && backable.contains(GameCanvas.currentState); i++) {
            GameTestSupport.press(BACK);
            GameTestSupport.waitFrames(3);
        }
        MatchLoadTest.toMainMenu();
    }

    /** From the main menu, the game enters its boot screen (63) as on a new launch. */
    static void restart() {
        MatchLoadTest.toMainMenu();
        set("nextState", 63);
        GameTestSupport.waitForState(63);
    }

    /** Waits for a state and returns the states seen on the way, from the current one. */
    static List<Integer> passTo(int state) {
        List<Integer> seen = new ArrayList<>();
        GameTestSupport.waitUntil("state " + state, () -> {
            int now = GameCanvas.currentState;
            if (seen.isEmpty() || seen.get(seen.size() - 1) != now) {
                seen.add(now);
            }
            return now == state;
        });
        return seen;
    }

    static void moveTo(int label) {
        for (int i = 0; i < 12 && MatchLoadTest.menuLabel() != label; i++) {
            GameTestSupport.press(DOWN);
        }
        assertEquals("menu item", label, MatchLoadTest.menuLabel());
    }

    /** The team names of the grid, checked: at least one, none empty, no two alike. */
    static List<String> teams() {
        GameTestSupport.waitFrames(1);
        int count = (Integer) MatchLoadTest.field("slotCount");
        String[] names = (String[]) MatchLoadTest.field("optionLabels");
        List<String> teams = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            assertFalse("team " + i + " has a name", names[i << 1] == null || names[i << 1].trim().isEmpty());
            teams.add(names[i << 1]);
        }
        assertTrue("teams listed", count > 0);
        assertEquals("names differ", count, new HashSet<>(teams).size());
        return teams;
    }

    /** The trophy whose marker in the row of 15 at y 112 has the current-trophy colour. */
    static int shownTrophy() {
        int[] pixel = new int[1];
        int shown = -1;
        for (int i = 0; i < 15; i++) {
            GameTestSupport.screen().getRGB(pixel, 0, 1, 7 + 8 * i, 114, 1, 1);
            if ((pixel[0] & 0xffffff) == 13409796) {
                assertEquals("one current trophy", -1, shown);
                shown = i;
            }
        }
        return shown;
    }

    static byte[] config() throws Exception {
        RecordStore store = RecordStore.openRecordStore("cnf", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    static void set(String name, int value) {
        try {
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            if (field.getType() == byte.class) {
                field.setByte(null, (byte) value);
            } else {
                field.setInt(null, value);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

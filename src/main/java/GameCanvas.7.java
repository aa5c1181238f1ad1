import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Front-end canvas and frame driver. Each paint reads input edges, runs at most one state
 * transition, runs one frame of the current state, and then queues this canvas's run() through
 * callSerially. All state is static, and drawing goes through the graphics field captured from the
 * latest paint.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Names of the RecordStore records. The league, cup and misc slots match the bits 1, 2 and 4
     * in flags, and "cnf" holds the configuration.
     */
    public static final String SLOT_NAME_LEAGUE = "lg";
    public static final String SLOT_NAME_CUP = "cup";
    public static final String SLOT_NAME_MISC = "ml";
    public static final String SLOT_NAME_CONFIG = "cnf";
    private static final int C_COLOR_FRONT_END = 7375521;
    private static final int C_COLOR_FRONT_END_DARK = 9212556;
    private static final int C_COLOR_FRONT_END_ON = 6587028;
    private static final int C_COLOR_FRONT_END_ON_INNER = 13932036;

    private static final int[][] colorTable;
    private static final int MAX_SLOTS;
    private static int[][] boardLinks;
    /**
     * Each stats row holds the current 1-based choice in element 0 and a string id per choice in
     * elements 1 and up. Paging wraps between 1 and length-1.
     */
    public static final int[][] stats;
    private static final int[] cityIds;
    public static int keyState;
    public static int frameDelays;
    private static int elapsedTime;
    public static int keyPressed;
    public static int prevKeyState;
    private static int timeLimit;
    private static int speedFactor;
    public static int screenY;
    public static int phase;
    private static MIDlet midlet;
    public static Graphics graphics;
    private static boolean demoMode;
    private static String demoUrl;
    private static boolean hasSecondaryLink;
    private static String secondaryUrl;
    private static Image demoBanner;
    private static Image titleFadeImage;
    private static Image titleImage;
    private static Image backgroundImage;
    private static Image logoImage;
    private static Image iconImage;
    private static Image bgImage;
    private static Image buttonImage;
    private static Image crowdImage;
    private static Image hudImageM;
    private static Image buttonImage2;
    private static Image extraImageB;
    private static Image cursorImage;
    private static Image cursorImageAlt;
    private static Image[] kitImages;
    private static Image[] pitchImages;
    private static Image arrowImage;
    private static Image hudImageS;
    private static Image dialImage;
    private static Image frameImage;
    private static Image fontImage;
    public static Image bannerImage;
    public static Image arrowOnImage;
    public static Image arrowOffImage;
    private static Image dialogImage;
    private static Image extraImage;
    private static Image currentImage;
    private static Image miscImage;
    private static Image confirmImage;
    private static Image badgeImage;
    private static InputStream resourceStream;
    public static byte[] packedData;
    public static byte[] nameData;
    private static RecordStore recordStore;
    private static int flagBits2;
    private static byte saveVersion;
    private static byte continueFlag;
    private static short flagBits;
    /**
     * Saved-slot bits: 1 league (competition 8), 2 cup (9), 4 misc (10). A set bit sends the
     * competition menu to the continue screen instead of a new game.
     */
    private static byte flags;
    private static byte firstRunFlag;
    private static int cupRecordSize;
    private static int defaultRecordSize;
    private static int mlRecordSize;
    private static String statusMessage;
    private static int[] dataOffsets;
    private static int difficulty;
    private static final int[] labelIndexes;
    private static final int[] rowLengths;
    public static String[] strings;
    private static String[] labelTexts;
    private static String[] defaultLabels;
    private static Sprite currentTeam;
    public static Sprite carAnimator;
    public static Sprite header;
    private static Sprite labelSet;
    public static final byte[] dialogBytes;
    public static final byte[] actionMap;
    private static byte[] flagMap;
    public static int lineHeight;
    private static int clipTop;
    private static int clipHeight;
    private static int currentScore;
    private static int itemCount;
    private static int colorIndex;
    private static int cupLevel;
    private static int lastKey;
    /**
     * Three ints per team: the team id, packedData[id], and a 24-bit value read from
     * packedData[id+113..id+115]. Index 0 is the player's team.
     */
    private static int[] entryData;
    private static int bufferSize;
    /**
     * Two shorts per team: [team*2] is the win count and [team*2+1] the goals from the latest
     * match.
     */
    private static short[] countArray;
    private static byte[] order;
    private static byte[] pairData;
    private static int pairCount;
    private static boolean autoPlay;
    private static boolean bonusEnabled;
    private static boolean gameOver;
    private static int pageIndex;
    private static int[] permutation;
    private static boolean flagA;
    private static boolean advanceOverride;
    private static int[] bonusList;
    public static int goalAnimTicks;
    public static String statusText;
    private static int menuPage;
    private static int colCount;
    private static int entryCount;
    private static int columnX;
    private static int[] menuItems;
    private static int detailOffset;
    private static int selectedIndex;
    private static boolean exitHandled;
    private static String disclaimerText;
    private static int keyCode;
    public static int currentState;
    private static int nextState;
    private static int pendingScreen;
    private static int olderAction;
    /**
     * Set from the main-menu target state when state 5 is left, so the state numbers 7..10 double
     * as competition ids. The ids 34 and 35 also appear.
     */
    public static int competitionId;
    private static int returnScreen;
    private static int loadStep;
    private static int cursorPos;
    private static int savedSelection;
    private static String[] slotNames;
    private static int[] prevState;
    private static int slotCount;
    private static int firstPick;
    private static int secondPick;
    private static int cellIndexA;
    private static int cellIndexB;
    public static int[][] formationData;
    private static String[] cardLabels;
    private static int itemsPerPage;
    private static int mapOffset;
    private static int portraitFrame;
    private static int leftSlot;
    private static int rightSlot;
    private static int cursorPos2;
    private static int firstVisible;
    private static int lastVisible;
    private static boolean hasScrolled;
    private static int accentColor;
    private static int markedIndex;
    private static int[] cachedTable;
    private static int[] rightSprites;
    public static int inputEvent;
    private static int animPhase;
    private static int animTime;
    private static int pageTimer;
    private static int menuTextIndex;
    private static int textWidth;
    private static int[] menuEntries;
    private static boolean forceRedraw;
    private static int rowY;
    private static int textIndex;
    public static int homeScore;
    public static int direction;
    public static int cursorLimit;
    public static Player[] players;
    public static int animFrame;
    private static int baseTicks;
    /**
     * Redraw reasons as bits: 1 is key activity, 2 is shown again, 4 is a new Graphics, 8 is a
     * state switch, and 16 is the periodic tick every 12 frames. Some entries also set 224 so
     * their screen keeps redrawing.
     */
    public static int activeScreen;

    public final void paint(Graphics g) {
        // A new Graphics means the old screen contents can't be assumed, so a full redraw is
        // requested.
        if (graphics != g) {
            graphics = g;
            activeScreen |= 4;
        }

        // Every twelfth frame sets bit 16, which refreshes animated parts of screens that
        // otherwise draw only on change.
        animFrame++;
        if (animFrame % 12 == 0) {
            activeScreen |= 16;
        }
        // Input edge detection across frames. elapsedTime snapshots the keys not held now, and at
        // the end of the frame keyPressed receives that snapshot. On the next frame, masking with
        // keyState leaves only keys that went down in between.
        elapsedTime = ~keyState;
        // keyPressed arrives as ~keyState from the previous frame, so this leaves only new
        // presses. Example: held 0x04 last frame and 0x0C now gives 0x08.
        keyPressed &= keyState;
        // prevKeyState arrives as last frame's keyState, so this leaves only the keys released
        // since then. A release alone still counts as input activity below.
        prevKeyState &= elapsedTime;
        phase = 0;
        // A new press with the same mask as the previous press sets phase to that mask for this
        // frame only, provided speedFactor is still under 4. Any new press resets speedFactor, and
        // speedFactor then counts the frames that pass without one, so the repeat must land within
        // four quiet frames.
        if (keyPressed != 0) {
            if (keyPressed != timeLimit) {
                timeLimit = keyPressed;
            } else if (speedFactor < 4) {
                phase = timeLimit;
            }
            speedFactor = 0;
            activeScreen |= 1;
        } else {
            speedFactor++;
            if (prevKeyState != 0) {
                activeScreen |= 1;
            }
        }
        // Mask 60 covers bits 4, 8, 16 and 32, the four direction bits tested by the states below.
        // While any of them is held, frameDelays mirrors them. After release frameDelays is kept
        // for nine more frames through the screenY countdown and then cleared.
        int directionKeys = keyState & 60;
        if (directionKeys != 0) {
            frameDelays = directionKeys;
            screenY = 9;
        } else if (screenY != 0) {
            screenY--;
        } else {
            frameDelays = 0;
        }
        stateUpdate:
        {
            // A switch runs the exit actions of currentState first and the entry actions of
            // nextState second. Exit actions may redirect nextState before it is entered. After
            // the switch keyCode holds the state that was left, and entry code reads it to know
            // where it came from.
            if (nextState != currentState) {
                new StringBuffer().append("Exit state: ").append(currentState).toString();
                activeScreen |= 8;
                // States in this mask show a wait icon for one frame before the switch happens
                if (!exitHandled && (0x860073fc0400e0L & 1L << nextState) != 0L) {
                    // exitHandled makes the icon frame happen exactly once. The break skips both
                    // the state update and the input and redraw-flag commit at the end of the
                    // block. The next frame then performs the actual switch with activeScreen
                    // still holding bit 8.
                    exitHandled = true;
                    // Anchor 24 is TOP|RIGHT, so the icon hangs from the top-right corner at x
                    // 128, the right edge of the 128 by 149 area the states fill.
                    graphics.drawImage(buttonImage, 128, 0, 24);
                    break stateUpdate;
                }
                exitHandled = false;
                switch (currentState) {
                    case 1:
                        if (stats[2][0] != 1) {
                            GameMidlet.clearData();
                        }
                        break;

                    case 2:
                        // After setup, later starts go straight from the title to state 1 with the
                        // saved language.
                        continueFlag = 1;
                        saveConfig();
                        break;

                    case 3:
                        titleFadeImage = null;
                        titleImage = null;
                        openResource("/i");
                        logoImage = loadImage(22827, 536);
                        backgroundImage = loadImage(23363, 180);
                        releaseResource();
                        openResource("/j");
                        arrowImage = loadImage(0, 143);
                        badgeImage = loadImage(143, 148);
                        cursorImage = loadImage(291, 112);
                        cursorImageAlt = loadImage(403, 107);
                        crowdImage = loadImage(510, 112);
                        hudImageM = loadImage(622, 107);
                        // Demo mode loads two more images and forces the stats[0] choice to 1.
                        if (demoMode) {
                            buttonImage2 = loadImage(729, 112);
                            extraImageB = loadImage(841, 107);
                            stats[0][0] = 1;
                        }
                        bgImage = loadImage(948, 128);
                        buttonImage = loadImage(1076, 140);
                        RaceGame.formationData = loadImage(1216, 178);
                        releaseResource();
                        initMenuData();
                        loadStage((byte) 0, true);
                        System.gc();
                        Thread.yield();
                        break;

                    case 4:
                        logoImage = null;
                        openResource("/l");
                        backgroundImage = loadImage(0, 5251);
                        releaseResource();
                        System.gc();
                        Thread.yield();
                        break;

                    case 5:
                        // The chosen menu target becomes the competition id. The redirects below
                        // then decide which screen is actually entered.
                        competitionId = nextState;
                        // Without demo mode, a first run shows prompt 53 once. Confirming there
                        // sets firstRunFlag (state 53), so this redirect does not repeat.
                        if (competitionId == 6 && !demoMode && firstRunFlag == 0) {
                            nextState = 53;
                        }
                        if (competitionId > 7 && competitionId < 11) {
                            // A competition with no saved slot starts on the new-game menu (22).
                            // One with a saved slot goes to the continue screen (23).
                            if (competitionId == 8 && (flags & 1) == 0 || competitionId == 9 && (flags & 2) == 0 || competitionId == 10 && (flags & 4) == 0) {
                                nextState = 22;
                            } else {
                                nextState = 23;
                            }
                            difficulty = 0;
                        }
                        if (competitionId == 7) {
                            nextState = 22;
                        }
                        break;

                    case 11:
                        // Any choice except going back makes the menu target the competition and
                        // goes on to team selection (36).
                        if (nextState != 5) {
                            competitionId = nextState;
                            nextState = 36;
                        }
                        break;

                    case 13:
                        saveConfig();
                        break;

                    case 14:
                        saveConfig();
                        break;

                    case 15:
                        if (nextState == 59) {
                            prepareResume();
                        }
                        break;

                    case 16:
                        setTextArea(0, 149);
                        break;

                    case 17:
                        setTextArea(0, 149);
                        break;

                    case 19:
                    case 20:
                        setTextArea(0, 149);
                        break;

                    case 22:
                        saveConfig();
                        // hudImageS is loaded only for difficulty -1 (state 22 entry), so it is
                        // released only then.
                        if (difficulty == -1) {
                            hudImageS = null;
                            System.gc();
                            Thread.yield();
                        }
                        break;

                    case 23: {
                        // Only the fixtures and tables screens (30, 31, 51) need the saved slot
                        // loaded. Any other exit except back to the main menu resets the records.
                        if (nextState != 31 && nextState != 51 && nextState != 30) {
                            if (nextState != 5) {
                                resetRecords(false);
                            }
                            break;
                        }
                        // Slot record layout, matching the writer in state 48's exit. Byte 0 holds
                        // difficulty in the high nibble and stats[1][0] in the low nibble, and
                        // byte 1 holds currentScore. Then come two big-endian bytes per team id, a
                        // competition-specific body, one bonus count byte and four big-endian
                        // bytes per bonus.
                        int offset = 0;
                        byte[] record;
                        if (competitionId == 9) {
                            record = loadRecordBytes(SLOT_NAME_CUP);
                        } else if (competitionId == 8) {
                            record = loadRecordBytes(SLOT_NAME_LEAGUE);
                        } else {
                            record = loadRecordBytes(SLOT_NAME_MISC);
                        }
                        // The difficulty comes back as an unsigned nibble in the range 0..15.
                        difficulty = (record[offset] & 0xf0) >> 4;
                        stats[1][0] = record[offset++] & 0xf;
                        currentScore = record[offset++] & 0xff;
                        allocateTeamData();
                        openResource("/o");
                        readData(0, 23037);
                        closeStream();
                        slotNames = new String[bufferSize];
                        // packedData must hold the block read from "/o" just above before team ids
                        // are looked up in it.
                        for (int team = 0; bufferSize != team; team++) {
                            int teamId = (record[offset++] & 0xff) << 8 | record[offset++] & 0xff;
                            entryData[team * 3] = teamId;
                            entryData[team * 3 + 1] = packedData[teamId];
                            entryData[team * 3 + 2] = (packedData[teamId + 113] & 0xff) << 16 | (packedData[teamId + 113 + 1] & 0xff) << 8 | packedData[teamId + 113 + 2] & 0xff;
                            slotNames[team] = readTeamName(teamId);
                        }

                        setTeam(0, entryData[0]);
                        releaseResource();
                        if (competitionId == 9) {
                            // In the cup, marker 15 means group play with per-team slot stats
                            // follows. Any other marker is followed by one win-count byte per
                            // team.
                            if (record[offset++] != 15) {
                                bonusEnabled = false;
                                for (int team = 0; bufferSize != team; team++) {
                                    countArray[team << 1] = (short) (record[offset++] & 0xff);
                                }

                            } else {
                                bonusEnabled = true;
                                offset = readSlotStats(record, offset);
                            }
                        } else {
                            // The misc body holds two bytes per team of permutation ids, then a
                            // marker (15 sets flagA), then the slot stats. The league body holds
                            // only the slot stats.
                            if (competitionId != 8) {
                                for (int team = 0; bufferSize != team; team++) {
                                    permutation[team] = (record[offset++] & 0xff) << 8 | record[offset++] & 0xff;
                                }

                                if (record[offset++] == 15) {
                                    flagA = true;
                                }
                            }
                            offset = readSlotStats(record, offset);
                        }

                        int bonusCount;
                        // A zero count leaves bonusList as it was. No array is allocated.
                        if ((bonusCount = record[offset++] & 0xff) != 0) {
                            bonusList = new int[bonusCount];
                            for (int bonus = 0; bonusCount != bonus; bonus++) {
                                bonusList[bonus] = (record[offset++] & 0xff) << 24 | (record[offset++] & 0xff) << 16 | (record[offset++] & 0xff) << 8 | record[offset++] & 0xff;
                            }

                        }
                        // In cup group play the table is sorted in blocks of four teams. Example:
                        // 16 teams gives sortStandings(0,4), (4,8), (8,12) and (12,16).
                        if (competitionId == 9 && bonusEnabled) {
                            int groups = bufferSize >> 2;
                            for (int group = 0; groups != group; group++) {
                                sortStandings(group << 2, (group << 2) + 4);
                            }
                        } else if (competitionId == 8 || competitionId == 10) {
                            sortStandings(0, bufferSize);
                            autoPlay = false;
                        }
                        // A cup in group play shows the group screen (32) instead of the bracket
                        // (30).
                        if (nextState == 30 && bonusEnabled) {
                            nextState = 32;
                        }
                        break;
                    }

                    case 24:
                        // Outside the cup, the two choices from menu 24 map to fixed difficulties:
                        // 27 becomes 7 with group 0 and skips to the pick grid (37), and 28
                        // becomes 5 and goes to the team menu (36).
                        if (competitionId != 9) {
                            if (nextState == 27) {
                                difficulty = 7;
                                nextState = 37;
                                cellIndexA = 0;
                            } else if (nextState == 28) {
                                difficulty = 5;
                                nextState = 36;
                            }
                            currentScore = 0;
                        }
                        break;

                    case 26:
                        fontImage = null;
                        releaseResource();
                        break;

                    case 29:
                        currentImage = null;
                        System.gc();
                        Thread.yield();
                        break;

                    case 30:
                        fontImage = null;
                        miscImage = null;
                        System.gc();
                        Thread.yield();
                        break;

                    case 31:
                        fontImage = null;
                        System.gc();
                        Thread.yield();
                        break;

                    case 32:
                        fontImage = null;
                        System.gc();
                        Thread.yield();
                        break;

                    case 33:
                        fontImage = null;
                        System.gc();
                        Thread.yield();
                        break;

                    case 37:
                        fontImage = null;
                        System.gc();
                        Thread.yield();
                        break;

                    case 39:
                        if (nextState == 48) {
                            RaceGame.setState(3);
                        }
                        break;

                    case 40:
                        setTextArea(0, 149);
                        // Restores the value captured on entry (savedSelection), so stats[4][0]
                        // changed while browsing in state 40 is not kept past it.
                        stats[4][0] = savedSelection;
                        break;

                    case 42:
                        setTextArea(0, 149);
                        break;

                    case 43:
                        if (nextState == 59) {
                            prepareResume();
                        }
                        break;

                    case 44:
                        if (nextState == 5) {
                            returnToMenu(false);
                        } else if (nextState == 60) {
                            RaceGame.resume(true);
                            prepareResume();
                        }
                        break;

                    case 47:
                        if (nextState == 5) {
                            returnToMenu(true);
                        }
                        break;

                    case 48:
                        // Results are only applied when the post-match menu leads somewhere other
                        // than 45 or 46.
                        if (nextState != 45 && nextState != 46) {
                            if (competitionId > 7 && competitionId < 11) {
                                if (competitionId == 9 && !bonusEnabled) {
                                    // Cup knockout: team 0 is the player and pairData[1] is the
                                    // opponent. Goals go to the odd countArray slots.
                                    countArray[1] = (short) RaceGame.goals[0];
                                    countArray[(pairData[1] << 1) + 1] = (short) RaceGame.goals[1];
                                    // Clear bit 0 of matchFlags advances the player. A set bit
                                    // advances the opponent and ends the player's run.
                                    if ((RaceGame.matchFlags & 1) == 0) {
                                        countArray[0]++;
                                    } else {
                                        countArray[pairData[1] << 1]++;
                                        gameOver = true;
                                    }
                                    beginRound();
                                    // Pair 0 is the player's match recorded above, so simulation
                                    // starts at pair 1.
                                    for (int pair = 1; pairCount != pair; pair++) {
                                        byte home = pairData[pair << 1];
                                        byte away = pairData[(pair << 1) + 1];
                                        int[] result = simulateMatch(home, away);
                                        countArray[(home << 1) + 1] = (short) result[0];
                                        countArray[(away << 1) + 1] = (short) result[1];
                                        // A draw counts as a win for the away side.
                                        if (result[0] > result[1]) {
                                            countArray[home << 1]++;
                                        } else {
                                            countArray[away << 1]++;
                                        }
                                        recordResult(result, home, away);
                                    }

                                    // currentScore counts completed rounds and only advances while
                                    // the player is still in.
                                    if (!gameOver) {
                                        currentScore++;
                                    }
                                    endRound();
                                    updateBracket(false);
                                } else {
                                    storeResult(0, pairData[1] << 4, (short) RaceGame.goals[0], (short) RaceGame.goals[1]);
                                    beginRound();
                                    for (int pair = 1; pairCount != pair; pair++) {
                                        byte home = pairData[pair << 1];
                                        byte away = pairData[(pair << 1) + 1];
                                        int[] result = simulateMatch(home, away);
                                        storeResult(home << 4, away << 4, (short) result[0], (short) result[1]);
                                        recordResult(result, home, away);
                                    }

                                    // A cup in group play sorts each four-team group on its own.
                                    // The other modes sort the whole table.
                                    if (!bonusEnabled) {
                                        sortStandings(0, bufferSize);
                                    } else {
                                        int groups = bufferSize >> 2;
                                        for (int group = 0; groups != group; group++) {
                                            sortStandings(group << 2, (group << 2) + 4);
                                        }

                                        // After the third group round (currentScore 2 before
                                        // increment), the run ends when neither of the top two
                                        // places of the first group is team 0.
                                        if (currentScore == 2 && order[0] != 0 && order[1] != 0) {
                                            gameOver = true;
                                        }
                                    }
                                    if (!gameOver) {
                                        currentScore++;
                                    }
                                    endRound();
                                    updateBracket(false);
                                }
                                // The competition is finished after the last round. For misc it
                                // also needs flagA set and team 0 in first place.
                                if (currentScore == itemCount && (competitionId != 10 || flagA && order[0] == 0)) {
                                    resetRecords(false);
                                    finishCompetition(true);
                                } else if (gameOver) {
                                    nextState = 51;
                                    resetRecords(false);
                                    finishCompetition(false);
                                } else {
                                    // The next screen is parked in pendingScreen while the saving
                                    // popup (54) runs its countdown and then moves on to it.
                                    pendingScreen = nextState;
                                    nextState = 54;
                                    int bonusCount = bonusList != null ? bonusList.length : 0;
                                    // Shared part of the record: two header bytes, two bytes per
                                    // team, one bonus count byte and four bytes per bonus.
                                    // Example: 16 teams and 2 bonuses give 2+32+1+8 = 43.
                                    int baseSize = 2 + (bufferSize << 1) + 1 + (bonusCount << 2);
                                    int recordSize;
                                    int slotFlag;
                                    String slotName;
                                    // The body sizes assume writeSlotStats writes six bytes per
                                    // team. Example with 16 teams: cup groups +97, cup knockout
                                    // +17, league +96, misc +129 (32 permutation bytes, 1 marker,
                                    // 96 stats).
                                    if (competitionId == 9) {
                                        slotFlag = 2;
                                        slotName = SLOT_NAME_CUP;
                                        recordSize = bonusEnabled ? baseSize + (1 + bufferSize * 6) : baseSize + (1 + bufferSize);
                                    } else if (competitionId == 8) {
                                        recordSize = baseSize + bufferSize * 6;
                                        slotFlag = 1;
                                        slotName = SLOT_NAME_LEAGUE;
                                    } else {
                                        recordSize = baseSize + ((bufferSize << 3) + 1);
                                        slotFlag = 4;
                                        slotName = SLOT_NAME_MISC;
                                    }
                                    byte[] record = new byte[recordSize];
                                    int pos = 0;
                                    // stats[1][0] must stay within 0..15 or it carries into the
                                    // difficulty nibble.
                                    record[pos++] = (byte) (((difficulty & 0xf) << 4) + stats[1][0]);
                                    record[pos++] = (byte) currentScore;
                                    // The write order must match the reader in state 23's exit,
                                    // field for field.
                                    for (int team = 0; bufferSize != team; team++) {
                                        record[pos++] = (byte) ((entryData[team * 3] >> 8) & 0xff);
                                        record[pos++] = (byte) entryData[team * 3];
                                    }

                                    if (competitionId == 9) {
                                        if (bonusEnabled) {
                                            record[pos++] = 15;
                                            pos = writeSlotStats(record, pos);
                                        } else {
                                            record[pos++] = 0;
                                            for (int team = 0; bufferSize != team; team++) {
                                                record[pos++] = (byte) countArray[team << 1];
                                            }

                                        }
                                        cupRecordSize = recordSize;
                                    } else if (competitionId == 8) {
                                        pos = writeSlotStats(record, pos);
                                        defaultRecordSize = recordSize;
                                    } else {
                                        for (int team = 0; bufferSize != team; team++) {
                                            record[pos++] = (byte) (permutation[team] >> 8);
                                            record[pos++] = (byte) permutation[team];
                                        }

                                        if (flagA) {
                                            record[pos++] = 15;
                                        } else {
                                            record[pos++] = 0;
                                        }
                                        pos = writeSlotStats(record, pos);
                                        mlRecordSize = recordSize;
                                    }
                                    record[pos++] = (byte) bonusCount;
                                    for (int bonus = 0; bonusCount != bonus; bonus++) {
                                        record[pos++] = (byte) (bonusList[bonus] >> 24);
                                        record[pos++] = (byte) ((bonusList[bonus] >> 16) & 0xff);
                                        record[pos++] = (byte) ((bonusList[bonus] >> 8) & 0xff);
                                        record[pos++] = (byte) bonusList[bonus];
                                    }

                                    // Marks the slot as saved, which routes the next visit through
                                    // the continue screen.
                                    flags |= slotFlag;
                                    saveRecord(slotName, record, recordSize);
                                    saveConfig();
                                    finishCompetition(false);
                                }
                                // slotNames is rebuilt from the team ids kept in entryData.
                                returnToMenu(false);
                                openResource("/o");
                                readData(0, 23037);
                                closeStream();
                                slotNames = new String[bufferSize];
                                for (int team = 0; team < bufferSize; team++) {
                                    slotNames[team] = readTeamName(entryData[team * 3]);
                                }

                                releaseResource();
                            } else {
                                finishCompetition(false);
                                returnToMenu(false);
                            }
                        }
                        break;

                    case 49:
                        if (advanceOverride) {
                            advanceOverride = false;
                        }
                        currentImage = null;
                        statusMessage = null;
                        System.gc();
                        Thread.yield();
                        // Popup exits put the pre-popup state back into currentState. The keyCode
                        // assignment below then records that state instead of the popup as the one
                        // just left.
                        currentState = keyCode;
                        pendingScreen = olderAction;
                        break;

                    case 50:
                        statusMessage = null;
                        System.gc();
                        Thread.yield();
                        currentState = keyCode;
                        pendingScreen = olderAction;
                        break;

                    case 51:
                        if (nextState == 52) {
                            int unfinished;
                            // A misc run with flagA set and team 0 on top stays unfinished, so
                            // nextState is left at 52.
                            if (flagA && 0 == order[0]) {
                                unfinished = 1;
                            } else {
                                // flagA selects which eight-entry half of order is checked for the
                                // top two.
                                int base;
                                if (flagA) {
                                    base = 8;
                                } else {
                                    base = 0;
                                }
                                byte first = order[base];
                                byte second = order[base + 1];
                                // swapLegs is 1 when team 0 is among the top two. In that case
                                // flagA flips, and the XOR below swaps every team except the top
                                // two. Otherwise only the top two are swapped.
                                int swapLegs = 0 != first && 0 != second ? 0 : 1;
                                if (swapLegs != 0) {
                                    flagA = !flagA;
                                }
                                openResource("/o");
                                readData(0, 23037);
                                closeStream();
                                int entry = 0;
                                for (int team = 0; team < bufferSize; team++) {
                                    int previous = entryData[entry];
                                    // A swapped team trades places with its permutation entry. The
                                    // outgoing id is stored back in permutation so it can return
                                    // later.
                                    if ((swapLegs ^ (first != team && second != team ? 0 : 1)) != 0) {
                                        int replacement = permutation[team];
                                        entryData[entry++] = replacement;
                                        entryData[entry++] = packedData[replacement];
                                        entryData[entry++] = (packedData[replacement + 113] & 0xff) << 16 | (packedData[replacement + 113 + 1] & 0xff) << 8 | packedData[replacement + 113 + 2] & 0xff;
                                        slotNames[team] = readTeamName(replacement);
                                        permutation[team] = previous;
                                    } else {
                                        entry += 3;
                                    }
                                    order[team] = (byte) team;
                                }

                                releaseResource();
                                currentScore = 0;
                                // Starting the new leg clears all wins and goals: 160 shorts, two
                                // per team. It also drops the bonuses and restores the identity
                                // order.
                                countArray = new short[160];
                                bonusList = null;
                                unfinished = 0;
                            }
                            if (unfinished == 0) {
                                nextState = 31;
                            }
                        }
                        break;

                    case 54:
                        currentState = keyCode;
                        pendingScreen = olderAction;
                        break;

                    case 55:
                        currentImage = null;
                        System.gc();
                        Thread.yield();
                        break;

                    case 56:
                        if (nextState == 57) {
                            // Confirming a reset clears both flag sets and the saved records. A
                            // stats[1][0] choice of 4 is pulled back to 1.
                            flagBits = 0;
                            flagBits2 = 0;
                            if (stats[1][0] == 4) {
                                stats[1][0] = 1;
                            }
                            resetRecords(true);
                        }
                        break;

                    case 59:
                        if (nextState == 5) {
                            returnToMenu(true);
                        }
                        break;

                    case 60:
                        // Clearing keyPressed keeps a key pressed during the match from also
                        // acting on the screen that follows.
                        keyPressed = 0;
                        GameMidlet.closePlayer();
                        break;

                    case 63:
                        disclaimerText = null;
                        break;

                    default:
                        break;
                }
                keyCode = currentState;
                new StringBuffer().append("Enter state: ").append(nextState).toString();
                switch (currentState = nextState) {
                    case 0:
                        enterLanguageMenu();
                        break;

                    case 1:
                        enterIntroMenu();
                        break;

                    case 2:
                        enterSetupMenu();
                        break;

                    case 3: {
                        openResource("/i");
                        titleFadeImage = loadImage(0, 216);
                        titleImage = loadImage(216, 419);
                        buildInverseMap(dialogBytes, 635, 123);
                        Sprite sprite = carAnimator = new Sprite(1, RaceGame.readBytes(758, 492), null);
                        Image image = RaceGame.loadImage(1250, 1187);
                        sprite.frameImages[0] = image;
                        byte[] frameBytes = RaceGame.readBytes(2437, 476);
                        carAnimator.frameData[0] = frameBytes;
                        carAnimator.setFrame(0);
                        buildInverseMap(actionMap, 2913, 52);
                        Sprite headerSprite = header = new Sprite(1, RaceGame.readBytes(2965, 208), null);
                        Image headerImage = RaceGame.loadImage(3173, 838);
                        headerSprite.frameImages[0] = headerImage;
                        byte[] headerBytes = RaceGame.readBytes(4011, 204);
                        header.frameData[0] = headerBytes;
                        header.setFrame(0);
                        buildInverseMap(flagMap, 4215, 42);
                        Sprite labelSprite = labelSet = new Sprite(1, RaceGame.readBytes(4257, 168), null);
                        Image labelImage = RaceGame.loadImage(4425, 572);
                        labelSprite.frameImages[0] = labelImage;
                        byte[] labelBytes = RaceGame.readBytes(4997, 160);
                        labelSet.frameData[0] = labelBytes;
                        labelSet.setFrame(0);
                        // carAnimator with dialogBytes is the default text renderer. Screens that
                        // switch to labelSet and flagMap switch back right after drawing.
                        setRenderer(carAnimator, dialogBytes);
                        GameMidlet.loadSounds();
                        releaseResource();
                        // Half the header frame width, plus 2 or plus 1, gives the header offsets
                        // used by menu and text screens.
                        animPhase = 2 + (header.getFrameWidth(0, 0) >> 1);
                        animTime = 1 + (header.getFrameWidth(0, 0) >> 1);
                        // Config record layout. Bytes 0..3 hold the version hash big-endian, 4
                        // continueFlag, 5 saveVersion, 6 the packed option bits, and 7
                        // firstRunFlag. Bytes 8..10 hold flagBits2 (24 bits), 11 flags, then three
                        // 16-bit slot record sizes at 12, 14 and 16, and flagBits at 18. Any
                        // change here must be mirrored where the record is written.
                        byte[] config;
                        // The saved configuration is only used when it was written by this application version
                        if (midlet.getAppProperty("MIDlet-Version").hashCode() == (((config = loadRecordBytes(SLOT_NAME_CONFIG))[0] & 0xff) << 24)
                                + ((config[1] & 0xff) << 16) + ((config[2] & 0xff) << 8) + (config[3] & 0xff)) {
                            continueFlag = config[4];
                            saveVersion = config[5];
                            // Byte 6 stores each choice minus one: bit 0 for stats[4], bit 1 for
                            // stats[5], bit 2 for stats[3], bits 3-4 for stats[1] and bits 5-6 for
                            // stats[0]. Example: 45 (0b0101101) gives stats[4]=2, stats[5]=1,
                            // stats[3]=2, stats[1]=2 and stats[0]=2.
                            stats[4][0] = (config[6] & 1) + 1;
                            stats[5][0] = ((config[6] >> 1) & 1) + 1;
                            stats[3][0] = ((config[6] >> 2) & 1) + 1;
                            stats[1][0] = ((config[6] >> 3) & 3) + 1;
                            stats[0][0] = ((config[6] >> 5) & 3) + 1;
                            firstRunFlag = config[7];
                            flagBits2 = ((config[8] & 0xff) << 16) + ((config[9] & 0xff) << 8) + (config[10] & 0xff);
                            flags = config[11];
                            cupRecordSize = ((config[12] & 0xff) << 8) + (config[13] & 0xff);
                            defaultRecordSize = ((config[14] & 0xff) << 8) + (config[15] & 0xff);
                            mlRecordSize = ((config[16] & 0xff) << 8) + (config[17] & 0xff);
                            flagBits = (short) (((config[18] & 0xff) << 8) + (config[19] & 0xff));
                        } else {
                            // A missing or foreign config falls back to fresh records instead of
                            // reading the bytes above.
                            resetRecords(true);
                        }
                        System.gc();
                        Thread.yield();
                        // The fade in state 3 pre-increments, so -1 makes its first frame use step
                        // 0.
                        pageTimer = -1;
                        break;
                    }

                    case 4:
                        GameMidlet.playSound(9, 1);
                        break;

                    case 5:
                        enterMainMenu();
                        break;

                    case 6:
                        loadStep = -1;
                        break;

                    case 11:
                        menuItems = boardLinks[10];
                        layoutMenu(36, 4);
                        cursorLimit = 208;
                        direction = 1;
                        break;

                    case 12:
                        enterConfirmMenu();
                        break;

                    case 13:
                        menuItems = boardLinks[12];
                        layoutMenu(36, 4);
                        cursorLimit = 208;
                        direction = 1;
                        break;

                    case 14:
                        menuItems = boardLinks[16];
                        textWidth = 0;
                        layoutMenu(-1, 4);
                        cursorLimit = 208;
                        direction = 1;
                        activeScreen |= 224;
                        break;

                    case 15:
                        // Arriving from the pause menu (59) ends the match first.
                        if (keyCode == 59) {
                            leaveGame(false);
                        }
                        menuItems = boardLinks[14];
                        layoutMenu(36, 4);
                        cursorLimit = 208;
                        direction = 1;
                        break;

                    case 16: {
                        cursorLimit = -1;
                        direction = 1;
                        int page = stats[8][0];
                        loadText(stats[8][page], 36);
                        setTextArea(33, 96);
                        break;
                    }

                    case 17:
                        selectRecordsPage(stats[10][0]);
                        selectedIndex = 0;
                        cursorLimit = -1;
                        direction = 1;
                        setTextArea(33, 96);
                        break;

                    case 18:
                        cursorPos = 0;
                        selectedIndex = 0;
                        cursorLimit = -1;
                        direction = 1;
                        beginUnload(0);
                        break;

                    case 19:
                    case 20:
                        entryCount = 0;
                        if (currentState == 20) {
                            loadText(140, 24);
                        } else {
                            loadText(138, 24);
                        }
                        cursorLimit = -1;
                        direction = 1;
                        setTextArea(21, 108);
                        break;

                    case 21: {
                        (menuItems = boardLinks[28])[2] = keyCode;
                        String text;
                        // strings[114] holds '*' (42) separated parts. The first part alone,
                        // everything up to the last '*', or the whole string is shown, with the
                        // kept '*' turned into spaces.
                        if (keyCode != 5 && !demoMode && (competitionId != 34 || forceRedraw) && competitionId != 35) {
                            if (difficulty == -1) {
                                text = strings[114].substring(0, strings[114].lastIndexOf(42)).replace('*', ' ');
                            } else {
                                text = strings[114].replace('*', ' ');
                            }
                        } else {
                            text = strings[114].substring(0, strings[114].indexOf(42));
                        }
                        // textWidth is used as the message box height: the wrapped line height
                        // plus 10.
                        textWidth = measureLines(text, '|') + 10;
                        if (keyCode != 59) {
                            layoutMenu(36 + textWidth + 2, 1);
                        } else {
                            layoutMenu(-1, 1);
                            // Over the paused game the menu is laid out at -1 and shifted down by
                            // half the box so the box fits above it.
                            detailOffset += textWidth >> 1;
                        }
                        cursorLimit = 208;
                        direction = 1;
                        break;
                    }

                    case 22:
                        if (difficulty >= 0) {
                            menuItems = boardLinks[6];
                        } else {
                            menuItems = boardLinks[5];
                        }
                        layoutMenu(36, 4);
                        cursorLimit = 208;
                        direction = 1;
                        if (difficulty == -1) {
                            openResource("/k");
                            hudImageS = loadImage(0, 2253);
                            releaseResource();
                        }
                        break;

                    case 23: {
                        resetSubmenu();
                        menuItems = boardLinks[2];
                        byte[] record;
                        if (competitionId == 9) {
                            record = loadRecordBytes(SLOT_NAME_CUP);
                        } else if (competitionId == 8) {
                            record = loadRecordBytes(SLOT_NAME_LEAGUE);
                        } else {
                            record = loadRecordBytes(SLOT_NAME_MISC);
                        }
                        cupLevel = (byte) ((record[0] & 0xf0) >> 4);
                        colorIndex = record[0] & 0xf;
                        currentScore = record[1] & 0xff;
                        if (competitionId == 9) {
                            if (cupLevel == 1) {
                                lastKey = 91;
                            }
                            if (cupLevel == 2) {
                                lastKey = 94;
                            }
                            if (cupLevel == 3) {
                                lastKey = 95;
                            }
                            if (cupLevel == 4) {
                                lastKey = 96;
                            }
                            if (cupLevel == 5) {
                                lastKey = 93;
                            }
                            if (cupLevel == 6) {
                                lastKey = 92;
                            }
                            if (cupLevel == 7) {
                                lastKey = 101;
                            }
                            if (cupLevel == 8) {
                                lastKey = 100;
                            }
                        } else if (competitionId == 8) {
                            if (cupLevel == 1) {
                                lastKey = 173;
                            } else if (cupLevel == 2) {
                                lastKey = 174;
                            } else if (cupLevel == 3) {
                                lastKey = 176;
                            } else if (cupLevel == 4) {
                                lastKey = 177;
                            } else {
                                lastKey = 274;
                            }
                        } else if (cupLevel == 7) {
                            lastKey = 274;
                        } else {
                            lastKey = 271;
                        }
                        if (competitionId == 9) {
                            // menuItems holds triples: element 3k is item k's text id and 3k+2 is
                            // its value or target. The writes go into the shared boardLinks row.
                            menuItems[0] = 206;
                            menuItems[5] = 30;
                        } else {
                            menuItems[0] = 207;
                            // In the final misc round the second item leads to the career screen
                            // (51) instead of the fixtures (31).
                            if (competitionId == 10 && currentScore == 9) {
                                menuItems[5] = 51;
                            } else {
                                menuItems[5] = 31;
                            }
                        }
                        layoutMenu(36, 4);
                        selectedIndex = 1;
                        cursorLimit = 208;
                        direction = 1;
                        break;
                    }

                    case 24:
                        resetSubmenu();
                        cellIndexA = -1;
                        menuItems = boardLinks[3];
                        layoutMenu(36, 4);
                        cursorLimit = 208;
                        direction = 1;
                        break;

                    case 25:
                        resetSubmenu();
                        menuItems = boardLinks[4];
                        layoutMenu(36, 4);
                        selectedIndex = 0;
                        cursorLimit = 208;
                        direction = 1;
                        break;

                    case 26:
                        cursorLimit = -1;
                        direction = 1;
                        openResource("/n");
                        fontImage = loadImage(0, 2891);
                        releaseResource();
                        openResource("/o");
                        readData(0, 23037);
                        closeStream();
                        openResource("/p");
                        readBlock(0, 27962);
                        closeStream();
                        break;

                    case 27:
                    case 28:
                        cellIndexA = -1;
                        if (currentState == 28) {
                            menuItems = boardLinks[9];
                        } else {
                            menuItems = boardLinks[8];
                        }
                        layoutMenu(36, 4);
                        cursorLimit = 208;
                        direction = 1;
                        break;

                    case 29: {
                        cursorLimit = 254;
                        direction = 1;
                        loadBadge(false);
                        setMessage(strings[menuTextIndex], 2);
                        allocateTeamData();
                        // Slot 0 is always the player's team taken from the first pick.
                        entryData[0] = formationData[0][0];
                        entryData[1] = formationData[0][1];
                        entryData[2] = formationData[0][3];
                        (slotNames = new String[bufferSize])[0] = cardLabels[1];
                        openResource("/m");
                        readData(788, 642);
                        closeStream();
                        int candidateCount;
                        int[] candidates;
                        // Group data from "/m": at each dataOffsets entry, a count byte is
                        // followed by count big-endian ids. The branches below also read a second
                        // list placed right after those count*2 bytes.
                        if (stats[13][0] == 1) {
                            if (difficulty != 6 && difficulty != 5) {
                                candidates = new int[candidateCount = packedData[dataOffsets[cellIndexA]]];
                                int pos = dataOffsets[cellIndexA] + 1;
                                for (int n = 0; n < candidateCount; n++) {
                                    candidates[n] = (packedData[pos++] & 0xff) << 8 | packedData[pos++] & 0xff;
                                }

                            } else {
                                // Difficulties 5 and 6 pool groups 1..4. Example with counts 3 and
                                // 2 in groups 1 and 2: candidates 0..2 come from group 1 and 3..4
                                // from group 2.
                                candidates = new int[candidateCount = packedData[dataOffsets[2]] + packedData[dataOffsets[1]] + packedData[dataOffsets[3]] + packedData[dataOffsets[4]]];
                                int group = 1;
                                int pos = 0;
                                int groupEnd = 0;
                                for (int n = 0; n < candidateCount; n++) {
                                    if (n >= groupEnd) {
                                        pos = dataOffsets[group] + 1;
                                        groupEnd += packedData[dataOffsets[group++]];
                                    }
                                    candidates[n] = (packedData[pos++] & 0xff) << 8 | packedData[pos++] & 0xff;
                                }

                            }
                            // Misc draws bufferSize opponents into permutation without repeats. A
                            // used entry is marked -1, and the player's team is never picked.
                            if (competitionId == 10) {
                                int remaining = bufferSize;
                                while (remaining-- > 0) {
                                    int pick;
                                    int team;
                                    // There must be at least as many usable candidates as draws,
                                    // or this loop never ends.
                                    do {
                                        pick = MathUtil.randomInt(candidateCount);
                                    } while ((team = candidates[pick]) == -1 || team == entryData[0]);
                                    permutation[remaining] = team;
                                    candidates[pick] = -1;
                                }
                            }
                        } else {
                            int pos = 0;
                            int group = 1;
                            int left = 0;
                            // Here the candidates are exactly bufferSize-1 ids read in list order,
                            // skipping the player's id.
                            candidates = new int[candidateCount = bufferSize - 1];
                            if (competitionId != 10) {
                                if (difficulty != 6 && difficulty != 5) {
                                    byte count = packedData[dataOffsets[cellIndexA]];
                                    pos = dataOffsets[cellIndexA] + 1;
                                    // When the first list has more ids than the table holds,
                                    // reading starts at the second list instead.
                                    if (count > bufferSize) {
                                        pos += count << 1;
                                    }
                                }
                                for (int n = 0; n < candidateCount; n++) {
                                    int team;
                                    do {
                                        // Difficulties 5 and 6 take bufferSize/4 ids from each
                                        // group's second list. Example: 16 teams take 4 per group
                                        // from groups 1..4.
                                        if (difficulty == 6 || difficulty == 5) {
                                            if (left <= 0) {
                                                pos = dataOffsets[group] + 1 + (packedData[dataOffsets[group++]] << 1);
                                                left = bufferSize >> 2;
                                            }
                                            left--;
                                        }
                                    } while ((team = (packedData[pos++] & 0xff) << 8 | packedData[pos++] & 0xff) == entryData[0]);
                                    candidates[n] = team;
                                }

                            } else {
                                // Misc reads 2*bufferSize-1 ids. The first bufferSize fill
                                // permutation and the rest fill candidates. At difficulty 5 the
                                // ids come round-robin from groups 1..3, taking entry 'left' of
                                // each.
                                if (difficulty != 5) {
                                    pos = dataOffsets[cellIndexA] + 1 + (packedData[dataOffsets[cellIndexA]] << 1);
                                }
                                for (int n = 0; n < (bufferSize << 1) - 1; n++) {
                                    int team;
                                    do {
                                        if (difficulty == 5) {
                                            pos = dataOffsets[group] + 1 + (packedData[dataOffsets[group]] << 1) + (left << 1);
                                            if (++group >= 4) {
                                                group = 1;
                                                left++;
                                            }
                                        }
                                    } while ((team = (packedData[pos++] & 0xff) << 8 | packedData[pos++] & 0xff) == entryData[0]);
                                    if (n < bufferSize) {
                                        permutation[n] = team;
                                    } else {
                                        candidates[n - bufferSize] = team;
                                    }
                                }

                            }
                        }
                        openResource("/o");
                        readData(0, 23037);
                        closeStream();
                        // Slots bufferSize-1 down to 1 get random, distinct candidates, which
                        // shuffles the order even when the ids were read in list order.
                        int slot = bufferSize;
                        while (slot-- > 1) {
                            int pick;
                            int team;
                            do {
                                pick = MathUtil.randomInt(candidateCount);
                            } while ((team = candidates[pick]) == -1 || team == entryData[0]);
                            entryData[slot * 3] = team;
                            entryData[slot * 3 + 1] = packedData[team];
                            entryData[slot * 3 + 2] = (packedData[team + 113] & 0xff) << 16 | (packedData[team + 113 + 1] & 0xff) << 8 | packedData[team + 113 + 2] & 0xff;
                            slotNames[slot] = readTeamName(team);
                            candidates[pick] = -1;
                        }

                        releaseResource();
                        break;
                    }

                    case 30:
                        cursorLimit = 208;
                        direction = 1;
                        resetListView();
                        openResource("/k");
                        miscImage = loadImage(3098, 960);
                        releaseResource();
                        System.gc();
                        Thread.yield();
                        break;

                    case 31:
                        firstVisible = 0;
                        direction = 1;
                        if (competitionId == 10 && currentScore == 9 && pairCount == 0) {
                            cursorLimit = -1;
                        } else {
                            cursorLimit = 208;
                        }
                        resetListView();
                        break;

                    case 32:
                        selectedIndex = 0;
                        firstVisible = 0;
                        cursorLimit = 208;
                        direction = 1;
                        resetListView();
                        break;

                    case 33:
                        if (currentScore != itemCount && !gameOver) {
                            cursorLimit = 208;
                        } else {
                            cursorLimit = -1;
                        }
                        // Coming back from the post-match menu (48) keeps the existing pairs and
                        // only reverses direction.
                        if (keyCode != 48) {
                            if (currentScore != itemCount) {
                                if (competitionId == 9) {
                                    int groupSize;
                                    if (bonusEnabled) {
                                        pairCount = bufferSize >> 1;
                                        groupSize = -1;
                                    } else {
                                        // Knockout size: pairCount = 2^(rounds left). Example:
                                        // itemCount 4 and currentScore 1 give 4 pairs.
                                        int roundsLeft = itemCount - currentScore - 1;
                                        int size;
                                        if (difficulty < 6) {
                                            // 1 << currentScore + 1 parses as 1 << (currentScore +
                                            // 1). For difficulty 6 and up, three earlier rounds
                                            // are subtracted from both the block size and the
                                            // needed wins.
                                            size = 1 << currentScore + 1;
                                        } else {
                                            size = 1 << currentScore - 3 + 1;
                                        }
                                        pairCount = (byte) (1 << roundsLeft);
                                        groupSize = size;
                                    }
                                    pairData = new byte[pairCount << 1];
                                    if (!bonusEnabled) {
                                        int length;
                                        byte[] pairs = new byte[length = pairCount << 1];
                                        int wins;
                                        if (difficulty > 5) {
                                            wins = currentScore - 3;
                                        } else {
                                            wins = currentScore;
                                        }
                                        int start = 0;
                                        int count = 0;
                                        // Teams are taken block by block, pairing the ones that
                                        // reached the needed wins. This relies on exactly
                                        // 2*pairCount teams qualifying. Example: currentScore 1
                                        // gives blocks of 4, each holding two one-win teams.
                                        while (length != count) {
                                            for (int n = 0; groupSize != n; n++) {
                                                int team = start + n;
                                                // Once the player is out, teams at or above the
                                                // needed wins qualify instead of exactly at it.
                                                if ((!gameOver && countArray[team << 1] == wins) || (gameOver && countArray[team << 1] >= wins)) {
                                                    pairs[count] = (byte) team;
                                                    count++;
                                                }
                                            }

                                            start += groupSize;
                                        }

                                        pairData = pairs;
                                    } else {
                                        // Group play copies group 0's four-byte template to every
                                        // group, shifted by 4*group. Example: 16 teams give 8
                                        // pairs in 4 groups.
                                        int pairTotal = pairCount;
                                        int groups = pairTotal >> 1;
                                        byte[] pairs = new byte[pairTotal << 1];
                                        System.arraycopy(buildPairs(2), 0, pairs, 0, 4);
                                        for (int group = 1; groups != group; group++) {
                                            for (int n = 0; 4 != n; n++) {
                                                pairs[(group << 2) + n] = (byte) (pairs[n] + (group << 2));
                                            }

                                        }

                                        pairData = pairs;
                                    }
                                } else {
                                    if (competitionId == 8) {
                                        pairCount = 10;
                                    } else {
                                        pairCount = 5;
                                    }
                                    pairData = new byte[pairCount << 1];
                                    pairData = buildPairs(pairCount);
                                }
                            }
                            direction = 1;
                        } else {
                            direction = -1;
                        }
                        firstVisible = 0;
                        resetListView();
                        break;

                    case 36:
                        enterTeamMenu();
                        break;

                    case 37: {
                        cursorLimit = 208;
                        direction = 1;
                        selectedIndex = 0;
                        // On re-entry from the kit screen, the second pick is dropped. Competition
                        // 34 also drops the first pick, and the cursor returns to the dropped
                        // pick.
                        if (formationData[0] != null) {
                            if (formationData[1] != null) {
                                formationData[1] = null;
                                arrowOffImage = null;
                                if (competitionId == 34) {
                                    selectedIndex = firstPick;
                                    firstPick = -1;
                                    formationData[0] = null;
                                    arrowOnImage = null;
                                } else {
                                    selectedIndex = secondPick;
                                }
                                secondPick = -1;
                            } else if (cellIndexB == -1) {
                                selectedIndex = firstPick;
                                firstPick = -1;
                                formationData[0] = null;
                                arrowOnImage = null;
                            }
                        }
                        // Only the list for the team still to be chosen is loaded.
                        if (firstPick == -1) {
                            menuTextIndex = 250;
                            loadTeamList(cellIndexA);
                        } else if (secondPick == -1) {
                            menuTextIndex = 249;
                            loadTeamList(cellIndexB);
                        }
                        // itemsPerPage is the number of 8-cell rows, rounded up. Example: 20 teams
                        // give 3.
                        itemsPerPage = slotCount / 8;
                        if (slotCount % 8 != 0) {
                            itemsPerPage++;
                        }
                        int pages = demoMode ? 1 : itemsPerPage;
                        if (pages > 2) {
                            // With more than two rows, the view starts at the selected row but
                            // never past the last two. Example: 20 teams with selection 19 start
                            // at 16, clamped to (3-2)<<3 = 8.
                            firstVisible = selectedIndex - (selectedIndex & 7);
                            if (firstVisible / 8 + 2 > pages) {
                                firstVisible = pages - 2 << 3;
                            }
                        } else {
                            firstVisible = 0;
                        }
                        // Two rows of eight are visible, clipped to the team count.
                        lastVisible = firstVisible + 16;
                        if (lastVisible > slotCount) {
                            lastVisible = slotCount;
                        }
                        resetListView();
                        break;
                    }

                    case 38:
                        // Players and tables are built once per pairing. The kit screen's back
                        // action clears them (state 38 update).
                        if (players == null) {
                            loadPlayers(true);
                            cachedTable = buildTable(0);
                            rightSprites = buildTable(1);
                            System.gc();
                            Thread.yield();
                            cursorPos2 = 0;
                            leftSlot = 0;
                            rightSlot = 1;
                        }
                        if (kitImages == null) {
                            openResource("/o");
                            kitImages = new Image[4];
                            pitchImages = new Image[4];
                            nameData = new byte[132];
                            int homeChunk = formationData[0][0] + 1;
                            int awayChunk = formationData[1][0] + 1;
                            // Two 66-byte chunks go into nameData: home at 0 and away at 66. The
                            // lower chunk is always read first, and a shared chunk is read once
                            // and copied.
                            if (homeChunk >= awayChunk) {
                                System.arraycopy(readChunk(awayChunk, 66), 0, nameData, 66, 66);
                                if (awayChunk == homeChunk) {
                                    System.arraycopy(nameData, 66, nameData, 0, 66);
                                } else {
                                    System.arraycopy(readChunk(homeChunk, 66), 0, nameData, 0, 66);
                                }
                            } else {
                                System.arraycopy(readChunk(homeChunk, 66), 0, nameData, 0, 66);
                                System.arraycopy(readChunk(awayChunk, 66), 0, nameData, 66, 66);
                            }
                            closeStream();
                            openResource("/q");
                            readData(0, 430);
                            // Each 33-pixel-wide strip yields four slices: two kits and two pitch
                            // images per size.
                            kitImages[0] = loadImageSlice(59, 0, 33);
                            kitImages[1] = loadImageSlice(59, 33, 33);
                            pitchImages[0] = loadImageSlice(59, 66, 33);
                            pitchImages[1] = loadImageSlice(59, 99, 33);
                            readData(430, 194);
                            kitImages[2] = loadImageSlice(50, 0, 27);
                            kitImages[3] = loadImageSlice(50, 33, 27);
                            pitchImages[2] = loadImageSlice(50, 66, 27);
                            pitchImages[3] = loadImageSlice(50, 99, 27);
                            releaseResource();
                            System.gc();
                            Thread.yield();
                        }
                        cursorLimit = 208;
                        direction = 1;
                        break;

                    case 39:
                        enterFixturesMenu();
                        break;

                    case 40:
                        menuItems = boardLinks[13];
                        savedSelection = stats[4][0];
                        selectedIndex = 0;
                        entryCount = 2;
                        cursorPos = 0;
                        setupCursor(stats[6][0], stats[4][0]);
                        cursorLimit = -1;
                        direction = 1;
                        setTextArea(44, 81);
                        break;

                    case 41:
                        selectedIndex = 0;
                        cursorLimit = -1;
                        direction = 1;
                        firstVisible = 0;
                        lastVisible = 7;
                        markedIndex = -1;
                        accentColor = 8766418;
                        hasScrolled = false;
                        break;

                    case 42:
                        enterChallengeInfo();
                        break;

                    case 43:
                        if (keyCode == 59) {
                            leaveGame(true);
                        }
                        menuItems = boardLinks[19];
                        layoutMenu(36, 4);
                        cursorLimit = 208;
                        direction = 1;
                        break;

                    case 44:
                        enterInfoScreen();
                        break;

                    case 45:
                        // Leaving a match (60) plays sound 1 or 2 depending on bit 0 of
                        // matchFlags, unless bit 1 is set or the competition is 35.
                        if (keyCode == 60) {
                            if (competitionId != 35 && (RaceGame.matchFlags & 2) == 0) {
                                if ((RaceGame.matchFlags & 3) == 0) {
                                    GameMidlet.playSound(1, 1);
                                } else {
                                    GameMidlet.playSound(2, 1);
                                }
                            }
                            leaveGame(true);
                            cursorLimit = 208;
                            direction = -1;
                            break;
                        }
                        cursorLimit = -1;
                        direction = 1;
                        break;

                    case 46:
                        cursorLimit = -1;
                        direction = 1;
                        firstVisible = 0;
                        break;

                    case 47: {
                        (menuItems = boardLinks[27])[2] = keyCode;
                        String text;
                        if (demoMode || (competitionId == 34 && !forceRedraw) || competitionId == 35) {
                            text = strings[245].substring(0, strings[245].indexOf(42));
                        } else if (difficulty == -1) {
                            text = strings[245].substring(0, strings[245].lastIndexOf(42)).replace('*', ' ');
                        } else {
                            text = strings[245].replace('*', ' ');
                        }
                        textWidth = measureLines(text, '|') + 10;
                        if (keyCode != 59) {
                            layoutMenu(36 + textWidth + 2, 1);
                        } else {
                            layoutMenu(-1, 1);
                            detailOffset += textWidth >> 1;
                        }
                        cursorLimit = 208;
                        direction = 1;
                        break;
                    }

                    case 48:
                        if (keyCode == 60) {
                            leaveGame(true);
                        }
                        if (competitionId == 7) {
                            menuItems = boardLinks[22];
                        } else if (competitionId == 35) {
                            menuItems = boardLinks[23];
                        } else {
                            menuItems = boardLinks[21];
                            if (competitionId > 7 && competitionId < 11) {
                                if (competitionId == 9) {
                                    menuItems[0] = 144;
                                } else {
                                    menuItems[0] = 145;
                                }
                                // The last round's first item leads to the career screen (51)
                                // instead of the fixtures save (33).
                                if (currentScore < itemCount - 1) {
                                    menuItems[2] = 33;
                                } else {
                                    menuItems[2] = 51;
                                }
                                autoPlay = false;
                            } else {
                                menuItems[0] = 225;
                                menuItems[2] = 6;
                            }
                        }
                        layoutMenu(48, 1);
                        cursorLimit = 208;
                        direction = -1;
                        break;

                    case 49:
                        GameMidlet.playSound(3, 1);
                        cursorLimit = 208;
                        direction = -1;
                        cursorPos = 0;
                        setMessage(strings[menuTextIndex], 2);
                        loadBadge(true);
                        break;

                    case 50:
                        GameMidlet.playSound(3, 1);
                        cursorLimit = 208;
                        direction = -1;
                        cursorPos = 0;
                        break;

                    case 51:
                        enterCareerInfo();
                        break;

                    case 53:
                        menuItems = boardLinks[1];
                        textWidth = measureLines(strings[287], '|') + 10;
                        layoutMenu(36 + textWidth + 2, 1);
                        cursorLimit = 208;
                        direction = 1;
                        break;

                    // The saving popup lasts 19 frames: 18 countdown frames plus the frame that
                    // switches.
                    case 54:
                        pageTimer = 18;
                        break;

                    case 55:
                        cursorLimit = -1;
                        direction = 1;
                        cursorPos = 0;
                        enterPracticeUnload();
                        break;

                    case 56:
                        menuItems = boardLinks[25];
                        textWidth = measureLines(strings[242], '|') + 10;
                        layoutMenu(36 + textWidth + 2, 1);
                        cursorLimit = 208;
                        direction = 1;
                        break;

                    case 57:
                        pageTimer = 18;
                        break;

                    case 58:
                        menuItems = boardLinks[26];
                        layoutMenu(36, 4);
                        cursorLimit = 208;
                        direction = 1;
                        break;

                    case 59:
                        selectedIndex = 0;
                        textWidth = 0;
                        enterPauseMenu();
                        cursorLimit = 208;
                        direction = 1;
                        baseTicks = 18;
                        activeScreen |= 224;
                        break;

                    case 60:
                        baseTicks = 12;
                        activeScreen |= 224;
                        break;

                    case 61:
                        baseTicks = 12;
                        activeScreen |= 224;
                        break;

                    case 62:
                        saveConfig();
                        break;

                    case 63:
                        enterDisclaimer();
                        break;

                    default:
                        break;
                }
            }
            switch (currentState) {
                case 0:
                    if (activeScreen != 0) {
                        drawIntroBackground();
                        drawTitle(28 + selectedIndex);
                        graphics.drawImage(badgeImage, 128, 149, 40);
                        drawText("NEXT", 127, 147, 40);
                    }
                    drawSoftkeys();
                    // Mask 0x201 accepts either of the two select bits. The language is loaded as
                    // the strings file whose suffix is '0' plus the index, with 306 entries.
                    if ((keyPressed & 0x201) != 0) {
                        strings = loadStrings((char) (48 + selectedIndex), 306);
                        saveVersion = (byte) selectedIndex;
                        nextState = 2;
                    } else {
                        handleMenuKeys();
                    }
                    break;

                case 1:
                    if (activeScreen != 0) {
                        drawIntroBackground();
                        drawTitle(257);
                    }
                    drawSoftkeys();
                    readInput(false);
                    if (inputEvent == 1) {
                        stats[2][0] = selectedIndex + 1;
                        nextState = 4;
                    } else {
                        handleMenuKeys();
                    }
                    break;

                case 2:
                    if (activeScreen != 0) {
                        drawIntroBackground();
                        drawTitle(48);
                        drawWrappedText(strings[45], '|', 64, 100, 17);
                    }
                    drawSoftkeys();
                    readInput(false);
                    if (inputEvent == 1) {
                        stats[4][0] = selectedIndex + 1;
                        nextState = 1;
                    } else {
                        handleMenuKeys();
                    }
                    break;

                // The title always paints the full 128 by 149 area white before drawing the fade.
                case 3:
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 128, 149);
                    if (++pageTimer < 8) {
                        // Linear fade from white to the target colour in eight steps, using >> 3
                        // as division by 8. Example: a component of 0 at step 4 gives 255 - (255*4
                        // >> 3) = 128.
                        int red = 255 - ((255 - cityIds[0]) * pageTimer >> 3);
                        int green = 255 - ((255 - cityIds[1]) * pageTimer >> 3);
                        int blue = 255 - ((255 - cityIds[2]) * pageTimer >> 3);
                        graphics.setColor(red, green, blue);
                        graphics.fillRect(28, 65, 82, 18);
                        graphics.drawImage(titleFadeImage, 28, 74, 6);
                    } else {
                        graphics.drawImage(titleImage, 28, 74, 6);
                        if (pageTimer >= 0) {
                            // continueFlag is set only when the setup menu (state 2) is left.
                            // Later starts therefore reload the saved language and skip the
                            // language and setup screens.
                            if (continueFlag == 1) {
                                strings = loadStrings((char) (48 + saveVersion), 306);
                                nextState = 1;
                            } else {
                                nextState = 0;
                            }
                        }
                    }
                    break;

                case 4:
                    drawIntroBackground();
                    if (demoMode) {
                        drawText(strings[132], 115, 5, 24);
                    }
                    graphics.drawImage(logoImage, 64, 40, 17);
                    // Blinks the prompt: shown for 9 frames, hidden for 9.
                    if (animFrame % 18 < 9) {
                        drawText(strings[236], 64, 86, 17);
                    }
                    drawWrappedText(defaultLabels[18], '|', 64, 141, 33);
                    if (keyPressed != 0) {
                        nextState = 5;
                    }
                    break;

                case 5:
                    if (activeScreen != 0) {
                        drawMenuBackground();
                        drawHeader(194, animPhase);
                        drawMenuItems(36, 128);
                    }
                    drawSoftkeys();
                    readInput(false);
                    // These menu entries open a web address. The break skips handleMenuKeys so the
                    // same press does not also navigate. Failures are printed and otherwise
                    // ignored.
                    if (demoMode && demoUrl != null && inputEvent == 1 && menuItems[selectedIndex * 3] == 137) {
                        try {
                            midlet.platformRequest(demoUrl);
                        } catch (Throwable throwable) {
                            System.err.println(new StringBuffer().append("Error while trying to connect on the web browser:").append(throwable.toString()).toString());
                        }
                        break;
                    }
                    if (hasSecondaryLink && secondaryUrl != null && inputEvent == 1 && menuItems[selectedIndex * 3] == 139) {
                        try {
                            midlet.platformRequest(secondaryUrl);
                        } catch (Throwable throwable) {
                            System.err.println(new StringBuffer().append("Error while trying to connect on the web browser:").append(throwable.toString()).toString());
                        }
                        break;
                    }
                    handleMenuKeys();
                    break;

                case 6:
                    new StringBuffer().append("sGameStateDisplayMenuLoadingExecute, step: ").append(loadStep).toString();
                    // Loading is spread over frames, one step per frame, so the progress bar
                    // repaints between steps. Step 24 does nothing, and step 25 starts the match.
                    switch (loadStep) {
                        case 0:
                            GameMidlet.stopPlayback();
                            backgroundImage = null;
                            logoImage = null;
                            System.gc();
                            Thread.yield();
                            break;

                        case 1:
                            GameMidlet.clearData();
                            freeMenuData();
                            break;

                        case 2:
                            dialImage = null;
                            demoBanner = null;
                            extraImage = null;
                            frameImage = null;
                            currentImage = null;
                            kitImages = null;
                            pitchImages = null;
                            menuItems = null;
                            menuEntries = null;
                            prevState = null;
                            slotNames = null;
                            labelTexts = null;
                            defaultLabels = null;
                            freeFrontEndData();
                            System.gc();
                            Thread.yield();
                            break;

                        case 3:
                            RaceGame.initTeams();
                            break;

                        case 4:
                            RaceGame.initPitch(false);
                            break;

                        case 5:
                            RaceGame.initPlayers();
                            break;

                        case 6:
                            RaceGame.initReferee();
                            break;

                        case 7:
                            RaceGame.initGoals();
                            break;

                        case 8:
                            RaceGame.initBall();
                            break;

                        case 9:
                            RaceGame.initCrowd();
                            break;

                        case 10:
                            RaceGame.initScoreboard();
                            break;

                        case 11:
                            Camera.init();
                            break;

                        case 12:
                            openResource("/v");
                            RaceGame.loadPitchGraphics();
                            break;

                        case 13:
                            (RaceGame.carFrames = new Image[1])[0] = RaceGame.loadImage(1622, 179);
                            RaceGame.defaultLabels = RaceGame.readBytes(1801, 392);
                            (RaceGame.skyFrames = new Image[3])[2] = RaceGame.loadImage(2193, 216);
                            readBlock(2409, 6);
                            RaceGame.skyFrames[1] = RaceGame.sliceImage(44, 0, 3, 6);
                            RaceGame.skyFrames[0] = RaceGame.sliceImage(44, 3, 3, 6);
                            RaceGame.skyData = RaceGame.readBytes(2415, 124);
                            RaceGame.roadFrames = new Image[3];
                            RaceGame.roadData = new byte[3][];
                            RaceGame.roadFrames[2] = RaceGame.loadImage(2539, 1047);
                            RaceGame.roadData[2] = RaceGame.readBytes(3586, 280);
                            break;

                        case 14: {
                            // Three bits per kit slot at slot*4 choose a colour entry. Each entry
                            // is 6 bytes, two 24-bit colours, so indices stay within 0..47.
                            // Example: a value of 0x21 with slot 0 selects bytes 6..11.
                            int homeColor = (formationData[0][4] >> (leftSlot << 2) & 7) * 6;
                            int awayColor = (formationData[1][4] >> (rightSlot << 2) & 7) * 6;
                            // On a colour clash the away side uses its other slot.
                            if (awayColor == homeColor) {
                                awayColor = (formationData[1][4] >> (1 - rightSlot << 2) & 7) * 6;
                            }
                            readBlock(3866, 48);
                            RaceGame.dotColors[0] = ((nameData[homeColor] & 0xff) << 16) | ((nameData[homeColor + 1] & 0xff) << 8) | (nameData[homeColor + 2] & 0xff);
                            RaceGame.dotColors[1] = ((nameData[homeColor + 3] & 0xff) << 16) | ((nameData[homeColor + 4] & 0xff) << 8) | (nameData[homeColor + 5] & 0xff);
                            RaceGame.dotColors[2] = ((nameData[awayColor] & 0xff) << 16) | ((nameData[awayColor + 1] & 0xff) << 8) | (nameData[awayColor + 2] & 0xff);
                            RaceGame.dotColors[3] = ((nameData[awayColor + 3] & 0xff) << 16) | ((nameData[awayColor + 4] & 0xff) << 8) | (nameData[awayColor + 5] & 0xff);
                            releaseResource();
                            break;
                        }

                        case 15: {
                            openResource("/n");
                            bannerImage = loadImage(2891, 2224);
                            RaceGame.loadBanner();
                            releaseResource();
                            openResource("/o");
                            byte[] kitBytes = new byte[66];
                            // Each side's 33-byte kit chunk is selected by its slot. Equal team
                            // ids share one read, as in the kit screen.
                            int homeChunk = formationData[0][0] + 1 + leftSlot * 33;
                            int awayChunk = formationData[1][0] + 1 + rightSlot * 33;
                            if (formationData[0][0] == formationData[1][0]) {
                                if (homeChunk >= awayChunk) {
                                    System.arraycopy(readChunk(awayChunk, 33), 0, kitBytes, 33, 33);
                                    if (homeChunk == awayChunk) {
                                        System.arraycopy(kitBytes, 33, kitBytes, 0, 33);
                                    } else {
                                        System.arraycopy(readChunk(homeChunk, 33), 0, kitBytes, 0, 33);
                                    }
                                } else {
                                    System.arraycopy(readChunk(homeChunk, 33), 0, kitBytes, 0, 33);
                                    System.arraycopy(readChunk(awayChunk, 33), 0, kitBytes, 33, 33);
                                }
                                readBlock(formationData[0][0] + 67, 45);
                            } else if (formationData[0][0] > formationData[1][0]) {
                                System.arraycopy(readChunk(awayChunk, 33), 0, kitBytes, 33, 33);
                                System.arraycopy(readChunk(homeChunk, 33), 0, kitBytes, 0, 33);
                                readBlock(formationData[0][0] + 67, 45);
                            } else {
                                System.arraycopy(readChunk(homeChunk, 33), 0, kitBytes, 0, 33);
                                readBlock(formationData[0][0] + 67, 45);
                                System.arraycopy(readChunk(awayChunk, 33), 0, kitBytes, 33, 33);
                            }
                            closeStream();
                            openResource("/q");
                            // From here nameData holds the two 33-byte kits.
                            nameData = kitBytes;
                            readData(624, 6191);
                            RaceGame.roadFrames[0] = RaceGame.sliceImage(47, 0, 33, 36);
                            RaceGame.roadFrames[1] = RaceGame.sliceImage(47, 33, 33, 36);
                            RaceGame.roadData[0] = RaceGame.readBytes(6815, 1308);
                            RaceGame.roadData[1] = RaceGame.roadData[0];
                            releaseResource();
                            break;
                        }

                        case 16:
                            initMatchData();
                            break;

                        case 17:
                            RaceGame.initSprites();
                            break;

                        case 18:
                            new HudRenderer();
                            break;

                        case 19:
                            RaceGame.initAi();
                            break;

                        case 20:
                            RaceGame.initTimers();
                            break;

                        case 21:
                            RaceGame.initControls();
                            break;

                        case 22:
                            RaceGame.initHud();
                            break;

                        case 23:
                            RaceGame.setState(0);
                            break;

                        case 25:
                            RaceGame.startMatch();
                            System.gc();
                            Thread.yield();
                            nextState = 60;
                            break;

                        default:
                            break;
                    }
                    loadStep++;
                    graphics.setColor(C_COLOR_FRONT_END);
                    graphics.fillRect(0, 0, 128, 149);
                    drawText(strings[192], 64, 71, 33);
                    graphics.setColor(C_COLOR_FRONT_END_DARK);
                    graphics.fillRect(7, 77, 114, 12);
                    graphics.setColor(3951164);
                    graphics.fillRect(8, 78, 112, 10);
                    graphics.setColor(C_COLOR_FRONT_END_ON);
                    graphics.drawRect(11, 80, 105, 5);
                    graphics.setColor(C_COLOR_FRONT_END_ON_INNER);
                    // The bar grows 4 pixels per step. After step 25 it is 104 wide, inside the
                    // 105-wide outline.
                    graphics.fillRect(12, 81, loadStep << 2, 4);
                    System.gc();
                    Thread.yield();
                    break;

                case 11:
                    if (activeScreen != 0) {
                        drawMenuBackground();
                        drawHeader(286, animPhase);
                        drawMenuItems(36, 128);
                    }
                    drawSoftkeys();
                    readInput(false);
                    if (inputEvent == 2) {
                        nextState = 5;
                    } else {
                        handleMenuKeys();
                    }
                    break;

                case 12:
                    if (activeScreen != 0) {
                        drawMenuBackground();
                        drawHeader(286, animPhase);
                        drawMenuItems(36, 128);
                    }
                    drawSoftkeys();
                    readInput(false);
                    if (inputEvent == 2) {
                        if (competitionId == 34) {
                            nextState = 37;
                        } else {
                            nextState = 38;
                        }
                    } else if (inputEvent == 1) {
                        nextState = 6;
                    } else {
                        handleMenuKeys();
                    }
                    break;

                case 13:
                    if (activeScreen != 0) {
                        drawMenuBackground();
                        drawHeader(218, animPhase);
                        drawMenuItems(36, 128);
                    }
                    drawSoftkeys();
                    readInput(true);
                    if (inputEvent == 2) {
                        nextState = 5;
                    } else {
                        handleMenuKeys();
                    }
                    break;

                case 14:
                    // Key activity alone (bit 1) does not repaint the game view behind this menu.
                    // Any other reason does.
                    if ((activeScreen & ~1) != 0) {
                        RaceGame.render();
                        drawTitle(218);
                    }
                    drawSoftkeys();
                    readInput(true);
                    handleMenuKeys();
                    break;

                case 15:
                    if (activeScreen != 0) {
                        drawMenuBackground();
                        drawHeader(150, animPhase);
                        drawMenuItems(36, 128);
                    }
                    drawSoftkeys();
                    readInput(false);
                    if (inputEvent == 2) {
                        if (RaceGame.paused) {
                            nextState = 59;
                        } else {
                            nextState = 5;
                        }
                    } else {
                        handleMenuKeys();
                    }
                    break;

                case 16: {
                    // page indexes stats[7]. The same page is mirrored into stats[8], which holds
                    // the text ids loaded for it.
                    int page = stats[7][0];
                    if (activeScreen != 0) {
                        drawMenuBackground();
                        drawHeader(135, animTime);
                        drawBar(0, 17, 5, 128, 2);
                        drawText(strings[stats[7][page]], 64, 23, 3);
                        drawArrows(0, 17, 106, 23);
                    }
                    drawScrollText(32, 98);
                    readInput(false);
                    if (inputEvent == 2) {
                        nextState = keyCode;
                    } else if ((keyPressed & 0xc) != 0) {
                        if ((keyPressed & 4) != 0) {
                            page--;
                            if (page == 0) {
                                page = stats[7].length - 1;
                            }
                        } else if ((keyPressed & 8) != 0) {
                            page++;
                            if (page > stats[7].length - 1) {
                                page = 1;
                            }
                        }
                        stats[7][0] = page;
                        stats[8][0] = page;
                        loadText(stats[8][page], 36);
                    } else {
                        handleTextKeys();
                    }
                    break;
                }

                case 17: {
                    int page = stats[9][0];
                    if (activeScreen != 0) {
                        drawMenuBackground();
                        drawHeader(161, animTime);
                        drawBar(0, 17, 5, 128, 2);
                        drawText(strings[stats[9][page]], 64, 23, 3);
                        drawArrows(0, 17, 106, 23);
                    }
                    switch (textIndex) {
                        case 154: {
                            drawLegendArea(32, 98);
                            // A 6x4 clip shows one 4-pixel row of the icon image. The -4 and -8
                            // offsets pick the second and third rows.
                            graphics.setClip(2, 36, 6, 4);
                            graphics.drawImage(RaceGame.formationData, 2, 36, 20);
                            graphics.setClip(0, 0, 128, 149);
                            drawText(strings[154], 10, 36, 20);
                            int lineY = 44 + lineHeight;
                            graphics.setClip(2, lineY, 6, 4);
                            graphics.drawImage(RaceGame.formationData, 2, lineY - 4, 20);
                            graphics.setClip(0, 0, 128, 149);
                            drawText(strings[155], 10, lineY, 20);
                            lineY = lineY + 8 + lineHeight;
                            graphics.setClip(2, lineY, 6, 4);
                            graphics.drawImage(RaceGame.formationData, 2, lineY - 8, 20);
                            graphics.setClip(0, 0, 128, 149);
                            drawText(strings[156], 10, lineY, 20);
                            break;
                        }

                        case 158: {
                            drawLegendArea(32, 98);
                            drawWrappedText(strings[158], '|', 2, rowY, 20);
                            int firstY = rowY + measureLines(strings[158], '|') + 16;
                            drawWrappedText(strings[159], '|', 10, firstY, 20);
                            int secondY = firstY + measureLines(strings[159], '|') + 16;
                            drawWrappedText(strings[160], '|', 10, secondY, 20);
                            graphics.setClip(0, clipTop, 128, clipHeight);
                            RaceGame.drawPlayerIcon(4, firstY + 2);
                            RaceGame.drawBallIcon(4, secondY + 2, 0);
                            graphics.setClip(0, 0, 128, 149);
                            break;
                        }

                        default:
                            drawScrollText(32, 98);
                            break;
                    }
                    readInput(false);
                    if (inputEvent == 2) {
                        nextState = keyCode;
                    } else if ((keyPressed & 0xc) != 0) {
                        if ((keyPressed & 4) != 0) {
                            page--;
                            if (page == 0) {
                                page = stats[9].length - 1;
                            }
                        } else if ((keyPressed & 8) != 0) {
                            page++;
                            if (page > stats[9].length - 1) {
                                page = 1;
                            }
                        }
                        stats[9][0] = page;
                        stats[10][0] = page;
                        selectRecordsPage(page);
                    } else {
                        handleTextKeys();
                    }
                    break;
                }

                case 18:
                    updateUnload();
                    break;

                case 19:
                case 20:
                    if (activeScreen != 0) {
                        drawMenuBackground();
                        if (currentState == 20) {
                            drawHeader(139, animPhase);
                        } else {
                            drawHeader(137, animPhase);
                        }
                        drawMenuItems(20, 128);
                        drawScrollText(20, 110);
                    }
                    readInput(false);
                    if (inputEvent == 2) {
                        nextState = keyCode;
                    } else {
                        handleTextKeys();
                    }
                    break;

                case 21:
                    if ((activeScreen & ~1) != 0) {
                        String text;
                        if (keyCode == 5 || demoMode || (competitionId == 34 && !forceRedraw) || competitionId == 35) {
                            text = strings[114].substring(0, strings[114].indexOf(42));
                        } else if (difficulty == -1) {
                            text = strings[114].substring(0, strings[114].lastIndexOf(42)).replace('*', ' ');
                        } else {
                            text = strings[114].replace('*', ' ');
                        }
                        if (keyCode != 59) {
                            drawMenuBackground();
                            drawHeader(113, animPhase);
                            drawMenuItems(36, 128);
                            drawMessageBox(text, 36);
                        } else {
                            RaceGame.render();
                            drawTitle(115);
                            drawSeparator(0, detailOffset - textWidth - 2 - 3, 128);
                            drawMessageBox(text, detailOffset - textWidth - 2);
                        }
                    }
                    drawSoftkeys();
                    readInput(false);
                    handleMenuKeys();
                    break;

                case 22:
                    if (activeScreen != 0) {
                        drawMenuBackground();
                        drawHeader(136, animPhase);
                        drawMenuItems(36, 128);
                        if (difficulty == -1) {
                            graphics.setColor(3819834);
                            graphics.fillRect(39, 117, 50, 32);
                            graphics.setColor(7042411);
                            graphics.drawRect(40, 118, 47, 29);
                            graphics.setClip(42, 120, 44, 26);
                            // hudImageS stacks 26-pixel frames, and stats[12][0]-1 picks one.
                            graphics.drawImage(hudImageS, 42, 120 - (stats[12][0] - 1) * 26, 20);
                            graphics.setClip(0, 0, 128, 149);
                        }
                    }
                    drawSoftkeys();
                    readInput(false);
                    if (inputEvent == 1) {
                        if (difficulty >= 0) {
                            nextState = 24;
                        } else {
                            nextState = 36;
                        }
                    } else if (inputEvent == 2) {
                        // Back returns to the continue screen only when this competition has a
                        // saved slot.
                        if (difficulty >= 0 && (competitionId == 9 && (flags & 2) != 0 || competitionId == 8 && (flags & 1) != 0 || competitionId == 10 && (flags & 4) != 0)) {
                            nextState = 23;
                        } else {
                            nextState = 5;
                        }
                    } else {
                        handleMenuKeys();
                    }
                    break;

                case 23:
                    if (activeScreen != 0) {
                        drawMenuBackground();
                        drawHeader(menuTextIndex, animPhase);
                        drawMenuItems(36, 128);
                        String text;
                        if (selectedIndex == 1) {
                            int difficultyText = stats[1][colorIndex];
                            text = new StringBuffer().append(strings[lastKey]).append(" - ").append(strings[105]).append(' ').append(String.valueOf(currentScore + 1)).append('|').append(strings[108]).append(": ").append(strings[difficultyText]).toString();
                        } else {
                            text = strings[205];
                        }
                        textWidth = measureLines(text, '|') + 10;
                        graphics.setColor(10725237);
                        graphics.fillRect(0, 70, 128, textWidth);
                        drawWrappedText(text, '|', 64, 75, 17);
                        drawSeparator(0, 67, 128);
                        drawSeparator(0, 70 + textWidth, 128);
                    }
                    drawSoftkeys();
                    readInput(false);
                    if (inputEvent == 2) {
                        nextState = 5;
                    } else {
                        handleMenuKeys();
                    }
                    break;

                case 24:
                    if (activeScreen != 0) {
                        drawMenuBackground();
                        drawHeader(menuTextIndex, animPhase);
                        drawMenuItems(36, 128);
                    }
                    drawSoftkeys();
                    readInput(false);
                    if (inputEvent == 2) {
                        nextState = 22;
                    } else {
                        handleMenuKeys();
                    }
                    break;

                case 25:
                    if (activeScreen != 0) {
                        drawMenuBackground();
                        drawHeader(menuTextIndex, animPhase);
                        drawMenuItems(36, 128);
                    }
                    drawSoftkeys();
                    readInput(false);
                    if (inputEvent == 2) {
                        if (competitionId != 9) {
                            nextState = 31;
                        } else if (bonusEnabled) {
                            nextState = 32;
                        } else {
                            nextState = 30;
                        }
                    } else {
                        handleMenuKeys();
                    }
                    break;

                case 26:
                    updateTournamentInfo();
                    break;

                case 27:
                case 28:
                    if (activeScreen != 0) {
                        drawMenuBackground();
                        drawHeader(247, animPhase);
                        drawMenuItems(36, 128);
                    }
                    drawSoftkeys();
                    readInput(false);
                    if (inputEvent == 2) {
                        nextState = 24;
                    } else if (inputEvent == 1) {
                        // The value in the menu triple becomes the difficulty. The group index
                        // follows from it, and unlisted values use -1.
                        difficulty = (byte) menuItems[selectedIndex * 3 + 2];
                        menuTextIndex = menuItems[selectedIndex * 3];
                        switch (difficulty) {
                            case 1:
                                cellIndexA = 1;
                                break;

                            case 2:
                                cellIndexA = 2;
                                break;

                            case 3:
                                cellIndexA = 3;
                                break;

                            case 4:
                                cellIndexA = 4;
                                break;

                            case 7:
                                cellIndexA = 0;
                                break;

                            case 8:
                                cellIndexA = 6;
                                break;

                            default:
                                cellIndexA = -1;
                                break;
                        }
                        currentScore = 0;
                        // Difficulties 5 and 6 go through the group menu (36) first. The others go
                        // straight to the pick grid.
                        if (difficulty != 6 && difficulty != 5) {
                            nextState = 37;
                        } else {
                            nextState = 36;
                        }
                    } else {
                        handleMenuKeys();
                    }
                    break;

                case 29:
                    if (activeScreen != 0) {
                        drawMenuBackground();
                    }
                    drawPopup(0, 74, 6);
                    graphics.drawImage(currentImage, 64, 74, 3);
                    setRenderer(labelSet, flagMap);
                    drawProgress(74);
                    setRenderer(carAnimator, dialogBytes);
                    readInput(false);
                    if (inputEvent == 2) {
                        nextState = 37;
                    } else if (inputEvent == 1 || goalAnimTicks <= 0) {
                        if (competitionId != 9) {
                            nextState = 31;
                            autoPlay = true;
                        } else if (bonusEnabled) {
                            nextState = 32;
                        } else {
                            nextState = 30;
                        }
                    }
                    break;

                case 30:
                    updateCareer();
                    break;

                case 31: {
                    int visibleRows;
                    if (competitionId == 8) {
                        visibleRows = 5;
                    } else {
                        visibleRows = 4;
                    }
                    if (activeScreen != 0) {
                        drawMenuBackground();
                        drawHeader(182, animPhase);
                        int top = 17;
                        int upArrowY;
                        int downArrowY;
                        if (competitionId == 10) {
                            String legLabel = new StringBuffer().append(strings[109]).append(' ').toString();
                            String legText;
                            if (flagA) {
                                legText = new StringBuffer().append(legLabel).append(String.valueOf(1)).toString();
                            } else {
                                legText = new StringBuffer().append(legLabel).append(String.valueOf(2)).toString();
                            }
                            drawBar(0, 17, 5, 128, 2);
                            top += 6;
                            drawText(legText, 64, 23, 3);
                            top += 6;
                            upArrowY = 16;
                            downArrowY = 123;
                        } else {
                            upArrowY = 11;
                            downArrowY = 128;
                        }
                        if (firstVisible > 0) {
                            // Transforms 5 and 6 are Sprite.TRANS_ROT90 and TRANS_ROT270, so one
                            // 5x6 arrow is rotated into the up and down markers. Anchor 17 is
                            // HCENTER|TOP.
                            graphics.drawRegion(arrowImage, 5, 0, 5, 6, 5, 122, upArrowY, 17);
                        }
                        if (firstVisible + visibleRows < bufferSize) {
                            graphics.drawRegion(arrowImage, 5, 0, 5, 6, 6, 122, downArrowY, 17);
                        }
                        drawFixtures(visibleRows, top);
                    }
                    readInput(false);
                    if (inputEvent == 2) {
                        // After the last round, back leads to the career screen. A run in progress
                        // returns to the pick grid or the main menu.
                        if (currentScore == itemCount) {
                            nextState = 51;
                        } else if (autoPlay) {
                            nextState = 37;
                        } else {
                            nextState = 5;
                        }
                        secondPick = -1;
                        arrowOffImage = null;
                    } else if (inputEvent == 1) {
                        if (bonusList != null && currentScore < itemCount) {
                            nextState = 25;
                        } else if (!(competitionId == 10 && currentScore == 9 && pairCount == 0)) {
                            nextState = 33;
                        }
                    } else if ((keyPressed & 0x10) != 0) {
                        if (firstVisible > 0) {
                            firstVisible--;
                        }
                    } else if ((keyPressed & 0x20) != 0 && firstVisible + visibleRows < bufferSize) {
                        firstVisible++;
                    }
                    break;
                }

                case 32: {
                    int groups = bufferSize >> 2;
                    if (activeScreen != 0) {
                        drawMenuBackground();
                        drawHeader(97, animPhase);
                        drawBar(0, 18, 5, 128, 2);
                        // Groups are four rows apart, so 'A' plus firstVisible/4 names the group
                        // shown.
                        char groupLetter = (char) (65 + (firstVisible >> 2));
                        drawText(new StringBuffer().append(strings[147]).append(' ').append(groupLetter).toString(), 64, 24, 3);
                        drawArrows(0, 29, 94, 24);
                        drawFixtures(4, 30);
                    }
                    readInput(false);
                    if (inputEvent == 2) {
                        if (currentScore == 0) {
                            nextState = 37;
                            secondPick = -1;
                            arrowOffImage = null;
                        } else if (keyCode == 51) {
                            nextState = 51;
                        } else {
                            nextState = 5;
                        }
                    } else if (inputEvent == 1) {
                        // After three group rounds the group stage ends and the cup switches to
                        // the bracket (30). A finished run goes to the save step instead.
                        if (currentScore != 3) {
                            if (bonusList != null && currentScore < itemCount && !gameOver) {
                                nextState = 25;
                            } else {
                                nextState = 33;
                            }
                        } else if (gameOver) {
                            nextState = 33;
                        } else {
                            advanceCupRound();
                            updateBracket(true);
                            nextState = 30;
                        }
                    } else if ((keyPressed & 4) != 0) {
                        // Paging wraps between the first and last group.
                        firstVisible -= 4;
                        if (firstVisible < 0) {
                            firstVisible = 4 * (groups - 1);
                        }
                    } else if ((keyPressed & 8) != 0) {
                        firstVisible += 4;
                        if (firstVisible > 4 * (groups - 1)) {
                            firstVisible = 0;
                        }
                    }
                    break;
                }

                case 33:
                    updateSaving();
                    break;

                case 36:
                    if (activeScreen != 0) {
                        drawMenuBackground();
                        drawHeader(menuTextIndex, animPhase);
                        drawPanel(0, 17, 88);
                        if (formationData[0] != null) {
                            drawTeamCard(0, 19, false, false);
                        }
                    }
                    if (competitionId == 8 || difficulty == 6 || difficulty == 5) {
                        if (activeScreen != 0) {
                            drawGrid(4, 2, 4);
                        }
                        if (!demoMode) {
                            moveGridCursor(4, 4, itemsPerPage);
                        }
                    } else {
                        int columns = 6;
                        // A fifth grid column is hidden while the low 16 bits of flagBits2 are all
                        // zero.
                        if ((flagBits2 & 0xffff) == 0) {
                            columns--;
                        }
                        if (activeScreen != 0) {
                            drawGrid(columns, 16, 3);
                        }
                        if (!demoMode) {
                            moveGridCursor(columns, 3, itemsPerPage);
                        }
                    }
                    readInput(false);
                    if (inputEvent == 2) {
                        if (formationData[0] == null) {
                            if (competitionId == 34 || competitionId == 35) {
                                nextState = 11;
                            } else if (competitionId == 8 || competitionId == 10) {
                                nextState = 24;
                            } else if (difficulty == 6 || difficulty == 5) {
                                nextState = 28;
                            } else {
                                nextState = 22;
                            }
                        } else {
                            nextState = 37;
                        }
                    } else if (inputEvent == 1) {
                        int team;
                        if (demoMode) {
                            team = 7;
                        } else {
                            // (mapOffset + selectedIndex) << 1 indexes labelIndexes. Demo mode
                            // always picks 7.
                            team = labelIndexes[mapOffset + selectedIndex << 1];
                        }
                        // With no first pick yet, the choice sets group A. In the league it also
                        // sets the difficulty to the grid position.
                        if (formationData[0] == null) {
                            cellIndexA = team;
                            if (competitionId == 8 && difficulty >= 0) {
                                difficulty = (byte) (mapOffset + selectedIndex);
                            }
                        } else {
                            cellIndexB = team;
                        }
                        nextState = 37;
                    }
                    break;

                case 37:
                    if (activeScreen != 0) {
                        drawMenuBackground();
                        drawHeader(menuTextIndex, animPhase);
                        drawPanel(0, 17, 88);
                        drawVersusBox(36, 35, 55, 40);
                        drawVersus();
                        if (formationData[0] == null) {
                            drawTeamCard(0, 19, true, true);
                        } else {
                            drawTeamCard(0, 19, false, true);
                            drawTeamCard(1, 19, true, true);
                        }
                        int gridHeight;
                        if (itemsPerPage > 2) {
                            gridHeight = 28;
                        } else {
                            gridHeight = 14 * itemsPerPage;
                        }
                        drawSeparator(0, 78, 128);
                        graphics.setColor(13948852);
                        graphics.fillRect(0, 81, 128, gridHeight);
                        // Cells are 16 by 14 pixels, eight per row, starting at (1, 84).
                        for (int cell = 0; cell + firstVisible < slotCount && cell + firstVisible < lastVisible; cell++) {
                            int index = cell + firstVisible;
                            int cellX = 1 + 16 * (cell % 8);
                            int cellY = 84 + 14 * (cell / 8);
                            // When both picks come from the same group, the first pick stays
                            // outlined so it can be told apart.
                            if (firstPick == index && cellIndexA == cellIndexB) {
                                graphics.setColor(12320768);
                                graphics.drawRect(cellX - 2, cellY - 2, 16, 12);
                                graphics.setColor(16725525);
                                graphics.drawRect(cellX - 1, cellY - 1, 14, 10);
                            }
                            if (selectedIndex == index) {
                                graphics.setColor(6382649);
                                graphics.drawRect(cellX - 2, cellY - 2, 16, 12);
                            }
                            // prevState holds five ints per team, and element 1 is the flag drawn.
                            drawFlag(cellX, cellY, prevState[index * 5 + 1]);
                            // In demo mode the cells from 6 on are covered by the banner, and the
                            // cursor is limited to six cells.
                            if (demoMode && cell >= 6) {
                                graphics.setClip(cellX + 1, cellY + 1, 11, 7);
                                graphics.drawImage(demoBanner, cellX + 1, cellY + 1, 20);
                                graphics.setClip(0, 0, 128, 149);
                            }
                        }

                        int barY = gridHeight + 81;
                        drawBar(0, barY, 8, 128, 3);
                        graphics.setClip(17, barY + 6, 5, 6);
                        graphics.drawImage(arrowImage, 12, barY + 6, 20);
                        graphics.setClip(0, 0, 128, 149);
                        graphics.drawRegion(arrowImage, 5, 0, 5, 6, 2, 106, barY + 6, 20);
                        // slotNames keeps one name per team at even indices.
                        drawText(slotNames[selectedIndex << 1], 64, barY + 8, 3);
                        if (firstVisible > 0) {
                            graphics.drawRegion(arrowImage, 5, 0, 5, 6, 5, 121, 72, 20);
                        }
                        if (lastVisible < slotCount) {
                            graphics.drawRegion(arrowImage, 5, 0, 5, 6, 6, 121, barY + 6, 20);
                        }
                    }
                    readInput(false);
                    if (inputEvent == 2) {
                        // Back goes to the screen that led here. That screen is inferred from the
                        // competition and difficulty, not from keyCode.
                        if (competitionId == 10 || competitionId == 8) {
                            if (difficulty != 7) {
                                nextState = 36;
                            } else {
                                nextState = 24;
                            }
                        } else if (competitionId == 9) {
                            if (difficulty >= 7) {
                                nextState = 27;
                            } else if (difficulty >= 5) {
                                nextState = 36;
                            } else {
                                nextState = 28;
                            }
                        } else {
                            nextState = 36;
                        }
                    } else if (inputEvent == 1) {
                        // The first pick either leads to the draft (29) for competitions with a
                        // difficulty, straight to the confirm menu (12) for 34, or back to the
                        // group menu for the second pick.
                        if (formationData[0] == null) {
                            firstPick = selectedIndex;
                            arrowOnImage = loadTeamImage(0, firstPick);
                            if (difficulty >= 0) {
                                nextState = 29;
                            } else if (competitionId == 34) {
                                secondPick = firstPick;
                                arrowOffImage = loadTeamImage(1, secondPick);
                                nextState = 12;
                            } else {
                                nextState = 36;
                            }
                        } else {
                            secondPick = selectedIndex;
                            arrowOffImage = loadTeamImage(1, secondPick);
                            nextState = 38;
                        }
                        // Dropping prevState makes the next entry rebuild the team list.
                        prevState = null;
                    } else if (demoMode) {
                        moveGridCursor(6, 8, 1);
                    } else {
                        moveGridCursor(slotCount, 8, itemsPerPage);
                    }
                    break;

                case 38:
                    if (activeScreen != 0) {
                        drawMenuBackground();
                        drawHeader(251, animPhase);
                        drawPanel(0, 17, 88);
                        drawVersusBox(36, 35, 55, 40);
                        drawVersus();
                        drawTeamCard(0, 19, false, true);
                        drawTeamCard(1, 19, false, true);
                        drawSeparator(0, 77, 128);
                    }
                    graphics.setColor(13948852);
                    graphics.fillRect(0, 80, 128, 30);
                    graphics.setColor(10725237);
                    graphics.fillRect(0, 81, 28, 9);
                    graphics.fillRect(100, 81, 28, 9);
                    drawBar(0, 110, 5, 128, 3);
                    drawText(strings[290], 64, 118, 3);
                    drawText(strings[277 - leftSlot], 25, 85, 10);
                    drawText(strings[277 - rightSlot], 103, 85, 6);
                    graphics.setColor(6382649);
                    graphics.fillRect(0, 90, 27, 1);
                    graphics.fillRect(101, 90, 28, 1);
                    graphics.drawImage(kitImages[2 + leftSlot], 20, 93, 17);
                    // Transform 2 is Sprite.TRANS_MIRROR, which faces the right-hand kit the other
                    // way.
                    graphics.drawRegion(pitchImages[2 + rightSlot], 0, 0, 11, 16, 2, 108, 93, 17);
                    graphics.setColor(10725237);
                    graphics.fillRect(35, 81, 20, 24);
                    graphics.fillRect(73, 81, 20, 24);
                    graphics.setColor(9080412);
                    graphics.drawRect(35, 81, 20, 24);
                    graphics.drawRect(73, 81, 20, 24);
                    graphics.setClip(40, 84, 10, 18);
                    // Kit strips hold six 18-pixel frames, and portraitFrame steps one frame every
                    // other paint.
                    graphics.drawImage(kitImages[leftSlot], 40, 84 - portraitFrame * 18, 20);
                    graphics.setClip(78, 84, 10, 18);
                    graphics.drawImage(pitchImages[rightSlot], 78, 84 - portraitFrame * 18, 20);
                    graphics.setClip(57, 88, 5, 6);
                    graphics.drawImage(arrowImage, 52, 88, 20);
                    graphics.setClip(0, 0, 128, 149);
                    graphics.drawRegion(arrowImage, 5, 0, 5, 6, 2, 66, 88, 20);
                    readInput(false);
                    // The portrait advances every second frame and wraps after six.
                    if (animFrame % 2 == 0) {
                        portraitFrame = ++portraitFrame % 6;
                    }
                    // Back releases the kit images and players so the next entry reloads them for
                    // the new pairing.
                    if (inputEvent == 2) {
                        kitImages = null;
                        pitchImages = null;
                        players = null;
                        System.gc();
                        Thread.yield();
                        if (difficulty >= 0) {
                            formationData[1] = null;
                            arrowOffImage = null;
                            secondPick = -1;
                            nextState = 33;
                        } else {
                            nextState = 37;
                        }
                    } else if (inputEvent == 1) {
                        if (competitionId == 35) {
                            nextState = 12;
                        } else {
                            nextState = 39;
                        }
                    } else if ((keyPressed & 0xc) != 0) {
                        if ((keyPressed & 8) != 0) {
                            cursorPos2--;
                            if (cursorPos2 < 0) {
                                cursorPos2 = 3;
                            }
                        } else if ((keyPressed & 4) != 0) {
                            cursorPos2 = ++cursorPos2 % 4;
                        }
                        // Cycles through the four home/away kit combinations
                        leftSlot = (6 & 1 << cursorPos2) >> cursorPos2;
                        rightSlot = (3 & 1 << cursorPos2) >> cursorPos2;
                    }
                    break;

                case 39:
                    if (activeScreen != 0) {
                        drawMenuBackground();
                        drawHeader(200, animPhase);
                        drawMenuItems(36, 128);
                    }
                    drawSoftkeys();
                    readInput(false);
                    if (inputEvent == 2) {
                        nextState = 38;
                    } else {
                        handleMenuKeys();
                    }
                    break;

                case 40: {
                    // firstOption and secondOption are the stats[4] and stats[6] choices. Moving
                    // the cursor past either end of a row steps secondOption and wraps.
                    int firstOption = stats[4][0];
                    int secondOption = stats[6][0];
                    if (activeScreen != 0) {
                        drawMenuBackground();
                        drawHeader(48, animPhase);
                        if (0 == selectedIndex) {
                            drawSelection(0, 14, 128);
                        } else {
                            drawTab(0, 14, 104, false);
                        }
                        drawArrows(0, 29, 94, 21);
                        drawText(strings[stats[4][firstOption]], 64, 21, 3);
                        drawBar(0, 28, 5, 128, 2);
                        drawText(strings[stats[6][secondOption]], 64, 34, 3);
                        drawArrows(1, 29, 94, 34);
                    }
                    drawScrollText(43, 83);
                    readInput(false);
                    if (inputEvent == 2) {
                        nextState = keyCode;
                    } else if ((keyPressed & 0xc) != 0) {
                        if ((keyPressed & 4) != 0) {
                            if (selectedIndex == 0) {
                                firstOption--;
                                if (firstOption == 0) {
                                    firstOption = stats[4].length - 1;
                                }
                                stats[4][0] = firstOption;
                            } else {
                                cursorPos--;
                                if (cursorPos < 0) {
                                    secondOption--;
                                    if (secondOption == 0) {
                                        secondOption = stats[6].length - 1;
                                    }
                                    stats[6][0] = secondOption;
                                    // Row length index: (secondOption-1)*4 + (firstOption-1)*2 +
                                    // 1. Example: 2 and 1 give index 5.
                                    cursorPos = rowLengths[(secondOption - 1 << 2) + (firstOption - 1 << 1) + 1] - 1;
                                }
                            }
                        } else if ((keyPressed & 8) != 0) {
                            if (selectedIndex == 0) {
                                firstOption++;
                                if (firstOption > stats[4].length - 1) {
                                    firstOption = 1;
                                }
                                stats[4][0] = firstOption;
                            } else {
                                cursorPos++;
                                if (cursorPos >= rowLengths[(secondOption - 1 << 2) + (firstOption - 1 << 1) + 1]) {
                                    cursorPos = 0;
                                    secondOption++;
                                    if (secondOption > stats[6].length - 1) {
                                        secondOption = 1;
                                    }
                                    stats[6][0] = secondOption;
                                }
                            }
                        }
                        setupCursor(secondOption, firstOption);
                    } else if ((keyPressed & 0x10) != 0) {
                        selectedIndex--;
                        if (selectedIndex < 0) {
                            selectedIndex = entryCount - 1;
                        }
                    } else if ((keyPressed & 0x20) != 0) {
                        selectedIndex++;
                        selectedIndex %= entryCount;
                    } else {
                        handleTextKeys();
                    }
                    break;
                }

                case 41:
                    updateCupMain();
                    break;

                case 42:
                    updateChallengeInfo();
                    break;

                case 43:
                    if (activeScreen != 0) {
                        drawMenuBackground();
                        drawHeader(117, animPhase);
                        drawMenuItems(36, 128);
                    }
                    drawSoftkeys();
                    readInput(false);
                    if (inputEvent == 2) {
                        if (RaceGame.paused) {
                            nextState = 59;
                        } else {
                            nextState = 44;
                        }
                    } else {
                        handleMenuKeys();
                    }
                    break;

                case 44:
                    if (activeScreen != 0) {
                        drawMenuBackground();
                        drawHeader(homeScore, animPhase);
                        drawInfoPanel();
                        drawInfoText(true);
                    }
                    drawSoftkeys();
                    readInput(false);
                    if (demoMode && demoUrl != null && inputEvent == 1 && selectedIndex == 0) {
                        try {
                            midlet.platformRequest(demoUrl);
                        } catch (Throwable throwable) {
                            System.err.println(new StringBuffer().append("Error while trying to connect on the web browser:").append(throwable.toString()).toString());
                        }
                        break;
                    }
                    handleMenuKeys();
                    break;

                case 45:
                    updateDifficultyConfirm();
                    break;

                case 46:
                    updateRecordsConfirm();
                    break;

                case 47:
                    if ((activeScreen & ~1) != 0) {
                        String text;
                        if (demoMode || (competitionId == 34 && !forceRedraw) || competitionId == 35) {
                            text = strings[245].substring(0, strings[245].indexOf(42));
                        } else if (difficulty == -1) {
                            text = strings[245].substring(0, strings[245].lastIndexOf(42)).replace('*', ' ');
                        } else {
                            text = strings[245].replace('*', ' ');
                        }
                        if (keyCode != 59) {
                            drawMenuBackground();
                            drawHeader(194, animPhase);
                            drawMenuItems(36, 128);
                            drawMessageBox(text, 36);
                        } else {
                            RaceGame.render();
                            drawTitle(194);
                            drawSeparator(0, detailOffset - textWidth - 2 - 3, 128);
                            drawMessageBox(text, detailOffset - textWidth - 2);
                        }
                    }
                    drawSoftkeys();
                    readInput(false);
                    handleMenuKeys();
                    break;

                case 48:
                    if (activeScreen != 0) {
                        drawMenuBackground();
                        drawHeader(199, animPhase);
                        drawInfoPanel();
                        drawInfoText(true);
                    }
                    drawSoftkeys();
                    readInput(false);
                    handleMenuKeys();
                    break;

                case 49:
                    if (activeScreen != 0) {
                        drawMenuBackground();
                    }
                    drawPopup(0, 74, 6);
                    if (currentImage != null) {
                        graphics.drawImage(currentImage, 64, 74, 3);
                    }
                    // Each press advances one stage: it first skips the goal animation, then
                    // reveals the status page if there is one, and finally goes to pendingScreen.
                    if (goalAnimTicks > 0) {
                        setRenderer(labelSet, flagMap);
                        drawProgress(74);
                        setRenderer(carAnimator, dialogBytes);
                    } else if (cursorPos == 0) {
                        String text;
                        if (!advanceOverride) {
                            text = new StringBuffer().append(strings[41]).append('|').append(strings[menuTextIndex]).toString();
                        } else if (!flagA) {
                            text = strings[40];
                        } else {
                            text = strings[39];
                        }
                        drawWrappedText(text, '|', 64, 74, 3);
                    } else if (statusMessage != null) {
                        setRenderer(labelSet, flagMap);
                        drawText(strings[4], 64, 54, 33);
                        setRenderer(carAnimator, dialogBytes);
                        drawWrappedText(statusMessage, '|', 64, 58, 17);
                    }
                    readInput(false);
                    if (inputEvent == 1) {
                        if (goalAnimTicks > 0) {
                            goalAnimTicks = 0;
                        } else if (statusMessage != null && cursorPos == 0) {
                            cursorPos++;
                        } else {
                            nextState = pendingScreen;
                        }
                    }
                    break;

                case 50:
                    if (activeScreen != 0) {
                        drawMenuBackground();
                    }
                    drawPopup(0, 74, 6);
                    setRenderer(labelSet, flagMap);
                    drawText(strings[4], 64, 54, 33);
                    setRenderer(carAnimator, dialogBytes);
                    drawWrappedText(statusMessage, '|', 64, 58, 17);
                    readInput(false);
                    if (inputEvent == 1) {
                        nextState = pendingScreen;
                    }
                    break;

                case 51:
                    if (activeScreen != 0) {
                        drawMenuBackground();
                        drawHeader(menuTextIndex, animPhase);
                        drawMenuItems(36, 128);
                    }
                    drawSoftkeys();
                    readInput(false);
                    handleMenuKeys();
                    break;

                case 53:
                    if (activeScreen != 0) {
                        drawMenuBackground();
                        drawHeader(285, animPhase);
                        drawMenuItems(36, 128);
                        drawMessageBox(strings[287], 36);
                    }
                    drawSoftkeys();
                    readInput(false);
                    if (inputEvent == 1) {
                        // Choosing item 1 switches to competition 34 and keeps the original in
                        // returnScreen. The other choice stores firstRunFlag so the prompt is not
                        // shown again.
                        if (selectedIndex == 1) {
                            forceRedraw = true;
                            returnScreen = competitionId;
                            competitionId = 34;
                        } else {
                            firstRunFlag = 1;
                            saveConfig();
                        }
                    }
                    handleMenuKeys();
                    break;

                case 54:
                    if (activeScreen != 0) {
                        drawMenuBackground();
                    }
                    drawPopup(0, 74, 6);
                    drawText(strings[104], 64, 74, 3);
                    // Counts down from the value set on entry, then continues to pendingScreen.
                    if (pageTimer != 0) {
                        pageTimer--;
                    } else {
                        nextState = pendingScreen;
                    }
                    break;

                case 55:
                    updatePracticeUnload();
                    break;

                case 56:
                    if (activeScreen != 0) {
                        drawMenuBackground();
                        drawHeader(112, animPhase);
                        drawMenuItems(36, 128);
                        drawMessageBox(strings[242], 36);
                    }
                    drawSoftkeys();
                    readInput(false);
                    handleMenuKeys();
                    break;

                case 57:
                    if (activeScreen != 0) {
                        drawMenuBackground();
                        drawPopup(0, 74, 6);
                        drawWrappedText(strings[103], '|', 64, 74, 3);
                    }
                    if (pageTimer != 0) {
                        pageTimer--;
                    } else {
                        nextState = 13;
                    }
                    break;

                case 58:
                    if (activeScreen != 0) {
                        drawMenuBackground();
                        drawHeader(166, animPhase);
                        drawMenuItems(36, 128);
                    }
                    drawSoftkeys();
                    readInput(true);
                    if (inputEvent == 1) {
                        // A language change is saved at once along with its index.
                        strings = loadStrings((char) (48 + selectedIndex), 306);
                        saveVersion = (byte) selectedIndex;
                        saveConfig();
                    }
                    handleMenuKeys();
                    break;

                case 59:
                    updatePause();
                    break;

                case 60:
                    // A frozen match is only rendered in state 61 until it thaws, and a pause
                    // leads to the pause menu.
                    if (RaceGame.frozen) {
                        nextState = 61;
                    } else if (RaceGame.paused) {
                        nextState = 59;
                    } else {
                        RaceGame.update();
                        RaceGame.render();
                    }
                    break;

                case 61:
                    if (RaceGame.frozen) {
                        RaceGame.render();
                    } else if (RaceGame.paused) {
                        nextState = 59;
                    } else {
                        nextState = 60;
                    }
                    break;

                case 62:
                    // Ends the MIDlet once this state is reached.
                    midlet.notifyDestroyed();
                    break;

                case 63:
                    if (disclaimerText == null) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, 128, 149);
                    } else {
                        if (activeScreen != 0) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 128, 149);
                            drawWrappedText(disclaimerText, '|', 64, 74, 3);
                        }
                        // The disclaimer stays up while the countdown lasts, then hands over to
                        // the title (3).
                        if (--pageTimer < 0) {
                            nextState = 3;
                        }
                    }
                    break;

                default:
                    break;
            }
            // This commit lives inside the labelled block, so the icon frame above skips it. Keys
            // pressed that frame are therefore still reported as new presses on the following
            // frame.
            keyPressed = elapsedTime;
            prevKeyState = keyState;
            // Every redraw reason is consumed here. States redraw their static parts only when
            // activeScreen is nonzero.
            activeScreen = 0;
        }
        // Queues this canvas's run() on the display's event thread after paint returns. This is
        // what keeps frames coming.
        GameMidlet.display.callSerially(this);
    }

    /**
     * A hidden app stops playback and pauses a running match so it does not advance unseen.
     */
    public final void hideNotify() {
        GameMidlet.stopPlayback();
        if (currentState == 60) {
            RaceGame.paused = true;
        }
    }

    public final void showNotify() {
        // Forces a full redraw after being hidden.
        activeScreen |= 2;
        if (GameMidlet.isMidiReady() && (currentState == 4 || currentState == 5)) {
            GameMidlet.playSound(9, 1);
        }
        // Keys held when the app was hidden are forgotten so they do not fire on return.
        keyState = 0;
        // serviceRepaints forces the paint now instead of waiting for the queue.
        repaint();
        serviceRepaints();
    }
}

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All state is static, and the constructor overwrites midlet, so the last constructed canvas owns
 * it.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private static final int[][] colorTable = {
            {17, 0, -13, 0, -1, 0, -11, 0, -1},
            {22, 13, -3, 6, 0, 11, -2, 4, -1},
            {18, 8, 12, 7, 3, 6, 10, 6, 7},
            {20, -8, 12, -7, 3, -6, 10, -6, 7},
            {21, -13, -3, -6, 0, -11, -2, -4, -1}
    };

    private static final int[] headingIds = {294, 295, 296, 297, 298, 299, 300, 301, 302, 303, 304, 305};

    private static final int[] itemKeys = {
            -1, 0, 291, 0, 19, 0, 20, 1, 21, 1,
            0, 2, 1, 2, 2, 3, 3, 3, 4, 4, 5, 5, 6, 5, 7, 6, 8, 6, 9, 7, 10, 7,
            11, 8, 12, 8, 13, 9, 14, 9, 15, 10, 16, 10, 17, 11
    };

    /**
     * itemKeys holds pairs, so 46 entries give 23 slots.
     */
    private static final int MAX_SLOTS = itemKeys.length >> 1;

    /**
     * Each row is a run of triples.
     */
    private static int[][] boardLinks = {
            {137, 0, 19, 163, Integer.MIN_VALUE, 6, 197, 0, 7, 179, Integer.MIN_VALUE, 8, 98, Integer.MIN_VALUE, 9, 270, Integer.MIN_VALUE, 10, 286, Integer.MIN_VALUE, 11, 218, 0, 13, 150, 0, 15, 139, 0, 20, 0, 0, 18, 113, 0, 21},
            {211, 0, 6, 293, 0, 6},
            {207, 0, 22, 191, 0, -1},
            {203, 0, 27, 23, 0, 28},
            {209, 0, 33, 246, 0, 26},
            {134, -2147483647, 0, 108, -2147483647, 1, 12, -2147483647, 5, 48, 1, 4, 116, -2147483647, 11, 259, -2147483647, 12},
            {134, 1, 0, 108, 1, 1, 12, 1, 5, 48, 1, 4, 278, 1, 13},
            {224, 0, 6, 16, Integer.MIN_VALUE, 41, 15, Integer.MIN_VALUE, 42, 194, 0, 5},
            {101, 0, 7, 100, 0, 8},
            {92, 0, 6, 93, 0, 5, 91, 0, 1, 94, 0, 2, 95, 0, 3, 96, 0, 4},
            {131, 0, 34, 221, 0, 35},
            {108, 1, 1, 48, 1, 4, 12, 1, 5, 217, 1, 15, 151, 1, 14},
            {134, -2147483647, 0, 108, -2147483647, 1, 257, 1, 2, 237, 1, 3, 12, -2147483647, 5, 48, 1, 4, 166, 0, 58, 133, Integer.MIN_VALUE, 55, 112, Integer.MIN_VALUE, 56},
            {-1, 1, 4, -1, 1, 6},
            {135, 0, 16, 48, 0, 40, 161, 0, 17},
            {-1, 1, 7},
            {257, 1, 2, 237, 1, 3, 12, -2147483647, 5, 48, 1, 4},
            {243, 0, -1, 240, 0, -1, 117, Integer.MIN_VALUE, 43, 218, 0, 14, 150, 0, 15, 194, 0, 47, 115, 0, 21},
            {244, 0, -1, 255, 0, -1, 217, 1, 15, 151, 1, 14, 257, 1, 2, 237, 1, 3, 12, 1, 5, 48, 1, 4, 194, 0, 47, 115, 0, 21},
            {16, 0, 41, 15, 0, 42},
            {-1, Integer.MIN_VALUE, 60, 117, Integer.MIN_VALUE, 43, 195, 0, 45, 142, 0, 46, 194, 0, 47, 115, 0, 21},
            {225, 0, 6, 195, 0, 45, 142, 0, 46, 194, 0, 5},
            {235, 0, 39, 279, 0, 36, 195, 0, 45, 142, 0, 46, 194, 0, 5},
            {235, 0, 12, 279, 0, 36, 194, 0, 5},
            {210, 0, 52, 182, 0, 31, 246, 0, 26, 194, 0, 5},
            {211, 0, 13, 293, 0, 57},
            {167, 0, 13, 168, 0, 13, 169, 0, 13, 172, 0, 13, 170, 0, 13, 171, 0, 13},
            {211, 0, 59, 293, 0, 5},
            {211, 0, 5, 293, 0, 62},
    };

    /**
     * The array reference is final but its contents are not; prepareTeams writes dataTable[12][0].
     */
    public static final int[][] dataTable = {
            {2, 3, 5, 10},
            {1, 110, 212, 149, 190},
            {2, 216, 213},
            {2, 216, 213},
            {1, 47, 50},
            {1, 13, 14},
            {1, 46, 43, 44, 49},
            {1, 163, 197, 179, 98, 270, 286},
            {1, 164, 198, 180, 99, 273, 288},
            {1, 220, 152, 265, 12, 237},
            {1, 157, 154, 162, 153, 158},
            {1, 293, 211},
            {1, 262, 261, 263, 264, 260},
            {1, 239, 3},
            {1, 216, 213}
    };

    private static final int[] itemFlags = {
            393216, 524288, -1, -1, -1, -1, -1, -1, -1, -1
    };

    private static final int[] trophyTitleIds = {
            204, 173, 174, 176, 177, 101, 100, 92, 93, 91, 94, 95, 96, 275, 272
    };

    private static final int[] titleFadeColor = {
            174, 0, 40
    };

    /**
     * Each row is the pair passed to loadImage for one level.
     */
    private static int[][] trophyImageCoords = {
            {4706, 689},
            {4058, 648},
            {4058, 648},
            {4058, 648},
            {4058, 648},
            {8191, 528},
            {8719, 608},
            {7138, 629},
            {7767, 424},
            {9327, 482},
            {9327, 482},
            {9327, 482},
            {9327, 482},
            {6420, 718},
            {5395, 612}
    };

    private static int difficulty = -1;

    private static final int[] labelIndexes = {
            0, 202, 1, 173, 2, 174, 3, 176, 4, 177, 5, 258
    };

    private static final int[] rowLengths = {
            73, 1, 73, 1, 51, 1, 52, 2, 65, 1, 66, 1, 78, 1, 79, 1
    };

    private static final int[] colors = {
            15916809, 3458261, 1031265, 16260916
    };

    private static final int[] columnLabelIds = {
            188, 189, 183, 187, 186, 184, 185
    };

    public static int keyState;
    public static int lastKeyState;
    private static int keysNotHeld;
    public static int keyPressed;
    public static int prevKeyState;
    private static int lastPressMask;
    private static int framesSincePress;
    public static int directionHoldTimer;
    public static int repeatPressKeys;

    // main midlet Class
    private static MIDlet midlet;
    // Screen Graphics Global
    public static Graphics graphics;

    public static boolean demoMode;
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
    // Scroll Arrows image
    private static Image arrowImage;
    private static Image hudImageS;
    private static Image dialImage;
    private static Image graphImage;
    private static Image cursorImage2;
    private static Image frameImage;
    private static Image fontImage;
    private static Image dialogImage;
    private static Image extraImage;
    private static Image currentImage;
    private static Image miscImage;
    private static Image confirmImage;
    private static Image badgeImage;
    private static Image[] kitImages;
    private static Image[] pitchImages;
    public static Image bannerImage;
    public static Image arrowOnImage;
    public static Image arrowOffImage;
    private static InputStream resourceStream;
    private static int streamPosition;
    public static byte[] packedData;
    public static byte[] nameData;
    public static int[] crcTable;
    private static RecordStore recordStore;
    private static int unlockFlags;
    private static byte saveVersion;
    private static byte continueFlag;
    // unlocked reward bits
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
    private static int[] groupOffsets;
    public static String[] strings;
    private static String[] secondaryStrings;
    private static String[] tertiaryStrings;
    private static Sprite currentFont;
    public static Sprite normalFont;
    public static Sprite headerFont;
    private static Sprite labelFont;
    // Font char Map
    private static byte[] currentCharMap;
    public static final byte[] normalCharMap = new byte[256];
    public static final byte[] headerCharMap = new byte[256];
    private static byte[] labelCharMap = new byte[256];
    // Font line Height
    public static int lineHeight;
    // y of top of clip rect
    private static int clipTop;
    // height of the clip rect
    private static int clipHeight = 149;
    private static int currentRound;
    private static int roundCount;
    private static int colorIndex;
    private static int cupLevel;
    private static int lastKey;
    /**
     * Three ints per team: the team id, packedData[id], and a 24-bit value read from
     * packedData[id+113..id+115]. Index 0 is the player's team.
     */
    private static int[] entryData;
    private static int teamCount;
    /**
     * Two shorts per team: [team*2] is the win count and [team*2+1] the goals from the latest
     * match.
     */
    private static short[] countArray;
    private static byte[] order;
    private static byte[] pairData = null;
    private static int pairCount;
    private static boolean autoPlay;
    private static boolean bonusEnabled;
    private static boolean gameOver;
    private static int pageIndex;
    private static int[] permutation;
    private static boolean fastMode;
    private static boolean advanceOverride;
    // each entry: bits 0-19 team/player key, bits 20-22 state, bits 23 and up a counter
    private static int[] bonusList;
    public static int messageTicks;
    public static String messageText;
    private static int messageStyle;
    private static int menuAlign;
    private static int menuItemCount;
    private static int menuTextX;
    private static int[] menuItems;
    private static int menuTop;
    // Current menu selection
    private static int selectedIndex;
    private static boolean exitHandled;
    private static String disclaimerText;
    // Current key pressed
    private static int keyCode = -1;
    public static int currentState = -1;
    private static int nextState = -1;
    private static int pendingScreen = -1;
    private static int olderAction = -1;
    /**
     * Set from the main-menu target state when state 5 is left, so the state numbers 7..10 double
     * as competition ids. The ids 34 and 35 also appear.
     */
    public static int selectedOption;
    private static int optionTop;
    private static int optionHeight;
    private static int optionOffset;
    private static int optionCount;
    private static String[] optionLabels;
    private static int[] detailValues;
    private static int slotCount;
    private static int firstPick = -1;
    private static int secondPick = -1;
    private static int cellIndexA = -1;
    private static int cellIndexB = -1;
    public static int[][] teamRecords = new int[2][];
    private static String[] summaryLines = new String[4];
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
    private static int markedIndex = -1;
    public static int substitutionCount;
    /**
     * Three bytes per group, ten groups.
     */
    public static byte[] codeBytes;
    /**
     * Entries 0-9 are group sizes and entries 10-19 are their running starts.
     */
    public static byte[] itemSizes;
    private static int activeCount;
    /**
     * 32 bytes per entry, grouped as itemSizes describes.
     */
    public static byte[] spriteData;
    public static int[] cachedTable;
    private static int[] rightSprites;
    public static int softKeyAction;
    private static int headerY;
    private static int headerYAlt;
    // delay before the text starts scrolling
    private static int pageTimer;
    private static int menuTextIndex;
    // height of the current body text
    private static int textWidth;
    private static int[] menuEntries;
    private static boolean forceRedraw;
    // y of the scrolling text
    private static int rowY;
    // Current Body text string
    private static int textIndex;
    public static int nextPeriodTextId;
    public static int trainingOpponents;
    public static int probeY = 1;
    public static int backLabelId;
    public static int confirmLabelId;
    public static Card[] players;
    public static int animFrame;
    private static int baseTicks = 18;
    private static long lastFrameTime;
    /**
     * Redraw reasons as bits: 1 is key activity, 2 is shown again, 4 is a new Graphics, 8 is a
     * state switch, and 16 is the periodic tick every 12 frames. Some entries also set 224 so
     * their screen keeps redrawing.
     */
    public static int activeScreen;
    private static final byte NUM_FIELD_PLAYERS = 16;
    public static final String SLOT_NAME_LEAGUE = "lg";
    public static final String SLOT_NAME_CUP = "cup";
    public static final String SLOT_NAME_MISC = "ml";
    public static final String SLOT_NAME_CONFIG = "cnf";
    private static final int C_COLOR_FRONT_END = 7375521;
    private static final int C_COLOR_FRONT_END_DARK = 9212556;
    private static final int C_COLOR_FRONT_END_ON = 6587028;
    private static final int C_COLOR_FRONT_END_ON_INNER = 13932036;
    private static Image headerCapImage;
    private static Image cornerImage;

    public GameCanvas(MIDlet owner) {
        String p;
        midlet = owner;
        // Both the property and its URL must be present. Value 1 turns on demo mode without a
        // link, and 2 keeps the link. Any other or non-numeric value leaves demoMode false while
        // demoUrl keeps the property value.
        if ((p = owner.getAppProperty("ms-demoMode")) != null && (demoUrl = midlet.getAppProperty("ms-demoUrl")) != null) {
            try {
                switch (Integer.parseInt(p)) {
                    case 1:
                        demoMode = true;
                        demoUrl = null;
                        break;
                    case 2:
                        demoMode = true;
                        break;
                }
            } catch (Throwable e) {
            }
        }
        // Same rules as the demo properties: 1 sets the flag without a URL, 2 keeps the URL.
        if ((p = midlet.getAppProperty("ms-upsell")) != null && (secondaryUrl = midlet.getAppProperty("ms-upsellUrl")) != null) {
            try {
                switch (Integer.parseInt(p)) {
                    case 1:
                        hasSecondaryLink = true;
                        secondaryUrl = null;
                        break;
                    case 2:
                        hasSecondaryLink = true;
                        break;
                }
            } catch (Throwable e) {
            }
        }
        keyState = 0;
        keysNotHeld = -1;
        keyPressed = 0;
        prevKeyState = 0;
        repeatPressKeys = 0;
        directionHoldTimer = 0;
        baseTicks = 18;
        // 63 is the first state entered.
        nextState = 63;
        setFullScreenMode(true);
    }

    public final void keyPressed(int rawKey) {
        keyState |= mapKeyCode(rawKey, false);
    }

    public final void keyReleased(int rawKey) {
        // Release always uses the full diagonal mask, so a diagonal's bits are cleared even if the
        // state changed while the key was held. XOR with -1 inverts the mask.
        keyState &= mapKeyCode(rawKey, true) ^ -1;
    }

    public static final void resetState() {
        directionHoldTimer = 0;
    }

    private final int mapKeyCode(int rawKey, boolean up) {
        int res;
        // Diagonal keys only count on release or in states 4 and 60
        int diagonalMask;
        if (!up && currentState != 4 && currentState != 60) {
            diagonalMask = 0;
        } else {
            diagonalMask = -1;
        }
        switch (rawKey) {
            case -22:
                res = 512;
                break;
            case -21:
                res = 256;
                break;
            case 35:
                res = 64;
                break;
            case 42:
                res = 128;
                break;
            case 48:
                res = 2;
                break;
            case 49:
                // Diagonals combine two direction bits: 0x14 is up(16)+left(4), 0x18 up+right,
                // 0x24 down(32)+left, 0x28 down+right.
                res = 0x14 & diagonalMask;
                break;
            case 50:
                res = 16;
                break;
            case 51:
                res = 0x18 & diagonalMask;
                break;
            case 52:
                res = 4;
                break;
            case 53:
                res = 1;
                break;
            case 54:
                res = 8;
                break;
            case 55:
                res = 0x24 & diagonalMask;
                break;
            case 56:
                res = 32;
                break;
            case 57:
                res = 0x28 & diagonalMask;
                break;
            default:
                // Keys without a fixed code fall back to the device game action and map to the
                // same bits as the digit keys.
                switch (getGameAction(rawKey)) {
                    case Canvas.UP:
                        res = 16;
                        break;
                    case Canvas.LEFT:
                        res = 4;
                        break;
                    case Canvas.RIGHT:
                        res = 8;
                        break;
                    case Canvas.DOWN:
                        res = 32;
                        break;
                    case Canvas.FIRE:
                        res = 1;
                        break;
                    default:
                        res = 0;
                        break;
                }
        }
        return res;
    }

    private static final void loadCommonResources() {
        secondaryStrings = loadStrings('x', 12);
        tertiaryStrings = loadStrings('y', 34);
        openResource("/m");
        loadMainData(0, 788);
        closeInput();
        int ofs = 0;
        groupOffsets = new int[8];
        int i;
        for (i = 0; i < 8; i++) {
            // Eight big-endian 16-bit offsets fill the first 16 bytes. Bytes 0x01, 0x2C give 300.
            // The image in bytes 16..787 follows them (772 = 788 - 16).
            groupOffsets[i] = ((packedData[ofs++] & 0xff) << 8) | (packedData[ofs++] & 0xff);
        }
        frameImage = Image.createImage(packedData, 16, 772);
        clearBuffers();
        openResource("/k");
        dialImage = loadImage(2253, 167);
        if (demoMode) {
            // Offsets 2253, 2420 and 2630 ascend, so skipping the banner when demoMode is off
            // still moves the stream forward.
            demoBanner = loadImage(2420, 107);
        }
        extraImage = loadImage(2630, 468);
        clearBuffers();
    }

    private static final void loadStage(byte stageNumber, boolean all) {
        if (all) {
            loadResources();
        }
        openResource("/l");
        switch (stageNumber) {
            case 1:
                backgroundImage = loadImage(0, 5251);
                break;
        }
        // Image offsets in "/l" are contiguous and ascending: 0+5251=5251, 5251+169=5420,
        // 5420+105=5525, then 5648, 5779, 5945, 6138. The forward-only stream depends on that
        // order. Any stageNumber other than 1 leaves backgroundImage as it was.
        headerCapImage = loadImage(5251, 169);
        cornerImage = loadImage(5420, 105);
        if (all) {
            iconImage = loadImage(5525, 123);
            dialogImage = loadImage(5648, 131);
            confirmImage = loadImage(5779, 166);
            cursorImage2 = loadImage(5945, 193);
            graphImage = loadImage(6138, 162);
        }
        clearBuffers();
    }

    private static final void reloadAssets(boolean all) {
        Game.prepare();
        loadStage((byte) 2, all);
        if (all) {
            cachedTable = buildTable(0);
            rightSprites = buildTable(1);
        }
        System.gc();
        Thread.yield();
    }

    private static void prepareTeams() {
        // Teams are built only once. After that, players must be set to null, as reloadScreen
        // does, for a rebuild.
        if (players == null) {
            leftSlot = 0;
            rightSlot = 1;
            if (firstPick == -1) {
                int groupOfsA;
                int entryA;
                int teamOfsA;
                int groupA;
                int entryB;
                int teamOfsB;
                int groupOfsB;
                openResource("/m");
                loadMainData(788, 642);
                groupA = Racer.randomInt(5);
                // groupOffsets were read from bytes 0-15 of "/m" but index into the 642-byte block
                // loaded from offset 788. The first byte at each group offset is the entry count
                // of that group.
                groupOfsA = groupOffsets[groupA];
                entryA = Racer.randomInt(packedData[groupOfsA]);
                teamOfsA = readOffset(groupOfsA, entryA);
                // Group 0 supplies both teams. Otherwise a second group is drawn and may still
                // equal the first. Whenever both come from one group, the do-while rerolls until
                // the two indexes differ, so that group must hold at least two entries or this
                // never ends.
                if (groupA == 0) {
                    groupOfsB = groupOfsA;
                } else {
                    groupOfsB = groupOffsets[(1 + Racer.randomInt(4))];
                }
                if (groupOfsB == groupOfsA) {
                    byte groupSizeA = packedData[groupOfsA];
                    do {
                        entryB = Racer.randomInt(groupSizeA);
                    } while (entryB == entryA);
                } else {
                    entryB = Racer.randomInt(packedData[groupOfsB]);
                }
                // Both team ids are read before clearBuffers, because clearBuffers drops
                // packedData.
                teamOfsB = readOffset(groupOfsB, entryB);
                clearBuffers();
                openResource("/o");
                loadMainData(0, 23037);
                closeInput();
                loadTeamSlot(0, teamOfsA);
                loadTeamSlot(1, teamOfsB);
                clearBuffers();
                loadBackdrop();
                arrowOnImage = createFramedImage(fontImage, teamRecords[0][1], 12, 8, 7);
                // Compares the 3-bit field at bit leftSlot*4 of team 0 with the one at bit
                // rightSlot*4 of team 1. With slots 0 and 1 that is bits 0-2 against bits 4-6. The
                // *6 on both sides does not change the result. On a match the right team falls
                // back to slot 0.
                if ((teamRecords[0][4] >> (leftSlot << 2) & 7) * 6 ==
                        (teamRecords[1][4] >> (rightSlot << 2) & 7) * 6) {
                    rightSlot = 0;
                }
                dataTable[12][0] = 1 + Racer.randomInt(5);
            }
            if (fontImage == null) {
                loadBackdrop();
            }
            arrowOffImage = createFramedImage(fontImage, teamRecords[1][1], 12, 8, 7);
            // fontImage is dropped after both banners are built. The check above reloads it when
            // this path runs again.
            fontImage = null;
            loadBoard(true);
        }
    }

    private static void freeFrontEndData() {
        // A quick match arrives here with no squads picked, so prepareTeams draws them.
        prepareTeams();
    }

    private static void initMatchData() {
        // Each match starts with no substitutions made and no banner showing.
        substitutionCount = 0;
        messageTicks = 0;
        // Option 116 ("need a winner"): the friendly's own choice, forced on for a cup knockout
        // tie and off for league and group matches. The HUD shows the team names.
        Game.needsWinner = dataTable[11][0] == 1;
        Game.teamNames = new String[]{summaryLines[1], summaryLines[3]};
    }

    private static void restoreScreenState() {
        // Leaving the tutorial: the pause menu and the menus after the match are the real ones
        // again.
        forceRedraw = false;
    }

    private static final void releaseMenuImages() {
        iconImage = null;
        dialogImage = null;
        confirmImage = null;
        cursorImage2 = null;
        graphImage = null;
        rightSprites = null;
        cachedTable = null;
    }

    private static final void releaseAssets() {
        backgroundImage = null;
        spriteData = null;
        itemSizes = null;
        codeBytes = null;
        Game.release(true);
        releaseMenuImages();
        System.gc();
        Thread.yield();
    }

    private static final void reloadScreen(boolean all) {
        Game.reset();
        players = null;
        SoundMidlet.reset();
        loadCommonResources();
        if (all) {
            loadStage((byte) 1, true);
        } else {
            openResource("/l");
            backgroundImage = loadImage(0, 5251);
            clearBuffers();
        }
        System.gc();
        Thread.yield();
    }

    public static final byte[] readChunk(int offset, int length) {
        int i;
        byte[] buf;
        try {
            // Offsets are absolute within the open resource, but the stream only moves forward.
            // Calls between openResource and closeInput must ask for non-decreasing offsets.
            // streamPosition adds the count that skip actually reported.
            streamPosition += resourceStream.skip(offset - streamPosition);
        } catch (Throwable e) {
        }
        buf = new byte[length];
        // A single read may return fewer bytes than asked, so this loops until the buffer holds
        // length bytes.
        for (i = 0; i != length; ) {
            try {
                i += resourceStream.read(buf, i, (length - i));
            } catch (Throwable e) {
            }
        }
        streamPosition += length;
        return buf;
    }

    /**
     * Reads data from the open resource into the "packedData" buffer.
     *
     * @param offset - offset of the requested data
     * @param length - number of bytes to be read
     */
    public static final void loadMainData(int offset, int length) {
        // Dropping the old buffer before collecting keeps the old and the new array from being
        // held at once.
        packedData = null;
        System.gc();
        Thread.yield();
        packedData = readChunk(offset, length);
    }

    /**
     * Reads data from the open resource into the "nameData" buffer.
     *
     * @param offset - offset of the requested data
     * @param bytes  - number of bytes to be read
     */
    public static final void loadSecondaryData(int offset, int bytes) {
        // Same release-before-read order as loadMainData, applied to nameData.
        nameData = null;
        System.gc();
        Thread.yield();
        nameData = readChunk(offset, bytes);
    }

    public static final void clearBuffers() {
        closeInput();
        packedData = null;
        nameData = null;
        crcTable = null;
        System.gc();
        Thread.yield();
    }

    public static final void closeInput() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {
            }
        }
        resourceStream = null;
        System.gc();
        Thread.yield();
    }

    /**
     * Recomputes the CRC-32 over packedData from offset 37 up to idx, stores it
     * big-endian at idx and decodes the buffer as an image.
     */
    public static final Image patchCrcImage(int idx) {
        // Lazily builds the standard reflected CRC-32 table (polynomial 0xEDB88320) and keeps it
        // in crcTable, so any clearBuffers call drops it and the next call rebuilds it. The sum
        // starts at 37, which in a PNG whose first chunk is a 13-byte IHDR is the type field of
        // the second chunk (8 signature + 25 IHDR + 4 length bytes). A PNG CRC covers type and
        // data but not length. idx must be at least 37 and leave four bytes before the end, or the
        // loop and the stores run past the buffer.
        if (null == crcTable) {
            crcTable = new int[0x100]; /* Table of CRCs of all 8-bit messages. */
            for (int n = 0; n != 256; n++) {
                int c = n;
                for (int k = 8; k != 0; k--)
                    if (0 == (c & 1)) c >>>= 1;
                    else c = 0xEDB88320 ^ (c >>> 1);
                crcTable[n] = c;
            }
        }
        int crc = 0xffffffff;   /* Start with all bits on. */
        for (int crcPos = 37; crcPos != idx; crcPos++)
            crc = crcTable[(crc ^ packedData[crcPos]) & 0xff] ^ (crc >>> 8);
        /* The `~` operator flips all the bits in an integer (32-bits in Java). */
        crc = ~crc;
        /* Store the 4 CRC bytes at idx. */
        packedData[idx] = (byte) (crc >> 24);
        packedData[idx + 1] = (byte) (crc >> 16);
        packedData[idx + 2] = (byte) (crc >> 8);
        packedData[idx + 3] = (byte) crc;
        return Image.createImage(packedData, 0, packedData.length);
    }

    public static final void openResource(String path) {
        // A new stream starts at 0, so the position is reset with it.
        resourceStream = SoundMidlet.gameCanvas.getClass().getResourceAsStream(path);
        streamPosition = 0;
    }

    private static final void loadBoard(boolean secondTeam) {
        openResource("/o");
        loadMainData(0, 23037);
        closeInput();
        teamRecords[0][2] |= 0x1000;
        if (secondTeam) {
            teamRecords[1][2] |= 0x1000;
        }
        int teamBase = 116;
        int teamPlayers = 16;
        // Sixteen big-endian 16-bit player offsets per team, read from teamRecords[t][0]+116 in
        // "/o". Entry i of a team sits at that base plus 2i.
        int[] playerOfs = new int[teamPlayers << 1];
        int playerDataOffset = 0, dataIdx = 0;
        for (int i = 0; i < (teamPlayers << 1); i++) {
            if (i == 0) {
                dataIdx = 0;
                playerDataOffset = (teamRecords[0][0] + teamBase);
            } else if (i == teamPlayers) {
                dataIdx = 0;
                playerDataOffset = (teamRecords[1][0] + teamBase);
            }
            playerOfs[i] = ((packedData[playerDataOffset + dataIdx++] & 0xff) << 8) | (packedData[playerDataOffset + dataIdx++] & 0xff);
        }
        clearBuffers();
        Card.formationSpots = new byte[44];
        // side0Budget and side2Budget share a budget of 8 that caps how many players of a team may take side 0
        // and side 2.
        int side0Budget = 3 + Racer.randomInt(3);
        int side2Budget = (8 - side0Budget);
        int playerId = (teamPlayers << 1);
        players = new Card[(teamPlayers << 1)];
        openResource("/p");
        loadMainData(0, 27962);
        closeInput();
        // playerId counts down from 32 to 0. The budgets are redrawn at 16 so each team gets its
        // own. playerId & 0xf gives the index within the team.
        do {
            if (playerId == teamPlayers) {
                side0Budget = 3 + Racer.randomInt(3);
                side2Budget = (8 - side0Budget);
            }
            playerId -= 1;
            players[(playerId)] = new Card(playerId & 0xf);
            Card player = players[(playerId)];
            int dataOfs = playerOfs[playerId];
            player.index = playerId;
            playerDataOffset = dataOfs;
            // Record layout: three bytes of six nibbles, a flags byte, a signed extraRoles byte,
            // then a UTF name with a 2-byte length prefix.
            dataOfs += 3;
            // Six 4-bit values packed into three bytes
            int packedNibbles = (((packedData[playerDataOffset] & 0xff) << 16) |
                    ((packedData[playerDataOffset + 1] & 0xff) << 8) | (packedData[playerDataOffset + 2] & 0xff));
            int nibbleIndex = 5;
            do {
                // The post-decrement test runs the body for 5 down to 0. skillValues[5] takes bits
                // 20-23 and skillValues[0] the lowest nibble.
                player.skillValues[nibbleIndex] = (byte) ((packedNibbles >> (nibbleIndex << 2)) & 0xf);
            } while (0 < nibbleIndex--);
            int flagsOfs = dataOfs;
            playerDataOffset = flagsOfs++;
            player.flagIndex = packedData[playerDataOffset] & 0xf;
            // The low nibble is flagIndex and the high nibble is a power of two. Flags byte 0x31
            // gives flagIndex 1 and roleBit 1<<3 = 8.
            player.roleBit = 1 << ((packedData[playerDataOffset] & 0xf0) >> 4);
            player.extraRoles = packedData[flagsOfs++];
            playerDataOffset = flagsOfs;

            try {
                int playerNameLength = ((packedData[playerDataOffset] & 0xFF) << 8) | (packedData[playerDataOffset + 1] & 0xFF);
                // The stream is bounded to the length prefix plus its two bytes. On failure the
                // error is printed and name keeps its previous value.
                player.name = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(packedData, flagsOfs, (playerNameLength + 2))));
            } catch (Throwable b) {
                System.err.println("Error while loading player's name: " + b.toString());
            }

            // A roll of 1 takes side 0 and a roll of 2 takes side 2 while their budgets last.
            // Every other case takes side 1.
            int sideRoll = Racer.randomInt(3);
            if (0 < side0Budget && 1 == sideRoll) {
                player.side = 0;
                side0Budget--;
            } else if (0 < side2Budget && 2 == sideRoll) {
                player.side = 2;
                side2Budget--;
            } else player.side = 1;
        } while (0 != playerId);
        updatePlayerState();
        clearBuffers();
    }

    public static final Image loadImage(int imgOfs, int imgSize) {
        loadMainData(imgOfs, imgSize);
        // The whole of packedData is decoded, so the chunk must hold exactly one image.
        return Image.createImage(packedData, 0, packedData.length);
    }


    private static Image copyImage(int offset, int source, int length) {
        // Moves a segment from nameData into packedData so patchCrcImage can decode it in
        // place; the four-argument form lets the end differ from the copied length.
        System.arraycopy(nameData, source, packedData, offset, length);
        return patchCrcImage(offset + length);
    }

    public static final Image copyImage(int offset, int source, int length, int end) {
        System.arraycopy(nameData, source, packedData, offset, length);
        return patchCrcImage(offset + end);
    }

    /**
     * Only record 1 of each store is used; the buffer size depends on the store name, and on any
     * error the buffer is returned as it stands, zero-filled if nothing was read.
     */
    private static final byte[] loadRecord(String name) {
        byte[] data;
        if (name.equals("cnf")) {
            data = new byte[20];
        } else if (name.equals("cup")) {
            data = new byte[cupRecordSize];
        } else if (name.equals("ml")) {
            data = new byte[mlRecordSize];
        } else {
            data = new byte[defaultRecordSize];
        }
        try {
            if ((recordStore = RecordStore.openRecordStore(name, true)).getNumRecords() > 0) {
                recordStore.getRecord(1, data, 0);
            } else {
                data = buildSaveData();
                saveRecord("cnf", data, 20);
            }
            recordStore.closeRecordStore();
        } catch (Throwable ignored) {}
        return data;
    }

    /**
     * The first save adds record 1 and later saves overwrite it; storage errors are ignored.
     */
    private static final void saveRecord(String name, byte[] data, int length) {
        try {
            if ((recordStore = RecordStore.openRecordStore(name, true)).getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, length);
            } else {
                recordStore.addRecord(data, 0, length);
            }
            recordStore.closeRecordStore();
            return;
        } catch (Throwable ignored) {
            return;
        }
    }

    /**
     * A missing store or failed delete is ignored.
     */
    private static final void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
            return;
        } catch (Throwable ignored) {
            return;
        }
    }

    private static final void loadBackdrop() {
        openResource("/n");
        fontImage = loadImage(0, 2891);
        clearBuffers();
    }

    private static final void loadTeamSlot(int slot, int offset) {
        teamRecords[slot] = new int[5];
        teamRecords[slot][0] = offset;
        teamRecords[slot][1] = packedData[offset];
        // Bytes 113 to 115 form a 24-bit big-endian value, e.g. 0x01 0x02 0x03 gives 66051.
        teamRecords[slot][2] = (packedData[offset + 112] & 0xff) << 6;
        teamRecords[slot][3] = (packedData[offset + 113] & 0xff) << 16 | (packedData[offset + 113 + 1] & 0xff) << 8
                | packedData[offset + 113 + 2] & 0xff;
        teamRecords[slot][4] = packedData[offset + 148] & 0xff;
        try {
            // two length-prefixed UTF strings follow the fixed part of the record
            offset += 149;
            // readUTF expects its own 2-byte length prefix, so the stream spans prefix plus
            // payload; a prefix of 0x00 0x05 gives a 7-byte stream.
            int firstLength = ((packedData[offset] & 0xff) << 8 | packedData[offset + 1] & 0xff) + 2;
            // Each slot owns two name entries, at slot*2 and slot*2+1.
            summaryLines[slot << 1] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(packedData,
                    offset, firstLength)));
            int secondOffset = offset + firstLength;
            int secondLength = ((packedData[secondOffset] & 0xff) << 8 | packedData[secondOffset + 1] & 0xff) + 2;
            summaryLines[(slot << 1) + 1] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(
                    packedData, secondOffset, secondLength)));
            return;
        } catch (Throwable e) {
            System.err.println(new StringBuffer().append("Error while loading team's name: ").append(e.toString())
                    .toString());
            return;
        }
    }

    private static void loadTeams(int list) {
        openResource("/m");
        loadMainData(788, 642);
        closeInput();
        // The byte at the list's offset is the team count; names get two slots per team and data
        // five ints per team.
        String[] names = new String[(slotCount = packedData[groupOffsets[list]]) << 1];
        int[] data = new int[slotCount * 5];
        int position = groupOffsets[list] + 1;
        int dataIndex = 0;
        int loaded = 0;
        // The list table stays in packedData while records go to nameData, so both must be
        // unpacked before the loop.
        openResource("/o");
        loadSecondaryData(0, 23037);
        closeInput();
        for (int team = 0; team < slotCount; team++) {
            // list 5 only contains teams whose unlock bit is set
            if (list == 5 && (unlockFlags & 1 << team) == 0) {
                position += 2;
            } else {
                // Each list entry is a big-endian unsigned 16-bit offset into nameData, where
                // the team record starts.
                int record = (packedData[position++] & 0xff) << 8 | packedData[position++] & 0xff;
                data[dataIndex++] = record;
                data[dataIndex++] = nameData[record] & 0xff;
                data[dataIndex++] = (nameData[record + 112] & 0xff) << 6;
                data[dataIndex++] = (nameData[record + 113] & 0xff) << 16
                        | (nameData[record + 113 + 1] & 0xff) << 8 | nameData[record + 113 + 2] & 0xff;
                data[dataIndex++] = nameData[record + 148] & 0xff;
                try {
                    record += 149;
                    int firstLength = ((nameData[record] & 0xff) << 8 | nameData[record + 1] & 0xff) + 2;
                    names[loaded << 1] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(
                            nameData, record, firstLength)));
                    int secondOffset = record + firstLength;
                    int secondLength = ((nameData[secondOffset] & 0xff) << 8
                            | nameData[secondOffset + 1] & 0xff) + 2;
                    names[(loaded << 1) + 1] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(
                            nameData, secondOffset, secondLength)));
                } catch (Throwable e) {
                    System.err.println(new StringBuffer().append("Error while loading team's name: ")
                            .append(e.toString()).toString());
                }
                // Counted even when a name failed to decode, leaving that name null rather than
                // misaligning later teams.
                loaded++;
            }
        }
        clearBuffers();
        // Locked teams were skipped above, so only the first loaded entries are filled; copying
        // into exact-size arrays keeps slotCount, optionLabels and detailValues in step.
        if (list == 5) {
            slotCount = loaded;
            optionLabels = new String[loaded << 1];
            detailValues = new int[slotCount * 5];
            int index = 0;
            for (int team = 0; team < slotCount; team++) {
                // The left-hand index is evaluated before data[index++] runs, so each line copies
                // data[i] into detailValues[i] and then advances; swapping the sides would shift every
                // value by one.
                detailValues[index] = data[index++];
                detailValues[index] = data[index++];
                detailValues[index] = data[index++];
                detailValues[index] = data[index++];
                detailValues[index] = data[index++];
                optionLabels[team << 1] = names[team << 1];
                optionLabels[(team << 1) + 1] = names[(team << 1) + 1];
            }
            return;
        }
        optionLabels = names;
        detailValues = data;
    }

    private static final void handleMenuInput() {
        // base is fixed before any focus move, so the sound check at the end still sees the item
        // that had focus when the key was read.
        int base = selectedIndex * 3;
        if (softKeyAction == 1) {
            nextState = menuItems[base + 2];
        } else if (softKeyAction == 2) {
            nextState = keyCode;
        } else if ((keyPressed & 8) != 0 && (menuItems[base + 1] & 0x7fffffff) == 1) {
            if (menuItems[base + 2] == 15) {
                // Pre-increment then modulo, so 11 becomes 12 and wraps to 0, keeping trainingOpponents
                // in 0..11.
                trainingOpponents = ++trainingOpponents % 12;
            } else {
                // element 0 of an option list holds the selected index
                menuEntries[0]++;
                // Indices run from 1; the last entry of items 108 and 259 can only be reached once
                // the matching unlock bit is set, otherwise the list wraps early.
                if (menuEntries[0] >= menuEntries.length || menuEntries[0] >= menuEntries.length - 1
                        && (menuItems[base] == 108 && (unlockFlags & 0x10000) == 0
                                || menuItems[base] == 259 && (unlockFlags & 0x100000) == 0)) {
                    menuEntries[0] = 1;
                }
            }
        } else if ((keyPressed & 4) != 0 && (menuItems[base + 1] & 0x7fffffff) == 1) {
            if (menuItems[base + 2] == 15) {
                if (--trainingOpponents < 0) {
                    trainingOpponents = 11;
                }
            } else {
                menuEntries[0]--;
                if (menuEntries[0] < 1) {
                    if (menuItems[base] == 108 && (unlockFlags & 0x10000) == 0
                            || menuItems[base] == 259 && (unlockFlags & 0x100000) == 0) {
                        // Wrapping backwards lands on the second-to-last entry when that last
                        // entry is still locked.
                        menuEntries[0] = menuEntries.length - 2;
                    } else {
                        menuEntries[0] = menuEntries.length - 1;
                    }
                }
            }
        } else if ((keyPressed & 0x20) != 0) {
            // Disabled items are passed over only when demoMode is set; focus wraps at
            // both ends.
            do {
                if (++selectedIndex >= menuItemCount) {
                    selectedIndex = 0;
                }
            } while (demoMode && (menuItems[selectedIndex * 3 + 1] & 0x80000000) != 0);
            selectMenuItem(selectedIndex);
        } else if ((keyPressed & 0x10) != 0) {
            while (true) {
                if (--selectedIndex < 0) {
                    selectedIndex = menuItemCount - 1;
                }
                if (!demoMode || (menuItems[selectedIndex * 3 + 1] & 0x80000000) == 0) {
                    selectMenuItem(selectedIndex);
                    break;
                }
            }
        }
        // Changing item 257 with either sideways key restarts playback unless the new option is
        // 213, which stops it.
        if ((keyPressed & 0xc) != 0 && menuItems[base] == 257) {
            if (menuEntries[menuEntries[0]] == 213) {
                SoundMidlet.stopPlayback();
                return;
            }
            SoundMidlet.playSound(0, 1);
        }
    }

    private static final void drawStandings(int rows, int y) {
        // Rows are 19 px below a 12 px header; seven 14 px columns from x = 30 end exactly at the
        // 128 px edge.
        int rowsHeight = rows * 19;
        graphics.setColor(3819834);
        graphics.fillRect(0, y, 128, rowsHeight + 12);
        graphics.setColor(9016201);
        graphics.fillRect(0, y + 1, 128, 1);
        graphics.setColor(7042411);
        graphics.fillRect(0, y + 2, 128, 9);
        drawText(new StringBuffer().append(strings[105]).append(' ').append(String.valueOf(currentRound + 1)).toString(),
                2, y + 6, 6);
        int columnX = 30;
        for (int column = 0; column < 7; column++) {
            drawText(strings[columnLabelIds[column]], columnX + 7, y + 6, 3);
            if ((column & 1) != 0) {
                graphics.setColor(12297313);
            } else {
                graphics.setColor(15062438);
            }
            graphics.fillRect(columnX, y + 12, 14, rowsHeight);
            columnX += 14;
        }
        int rowY = y + 12;
        for (int row = 0; row < rows; row++) {
            int position = firstVisible + row;
            String label;
            if (selectedOption == 9) {
                // In mode 9 numbering restarts every four rows, e.g. scroll position 5 is labelled
                // "2."; otherwise it is the absolute rank.
                label = String.valueOf((firstVisible + row & 3) + 1);
            } else {
                label = String.valueOf(firstVisible + row + 1);
            }
            drawText(new StringBuffer().append(label).append('.').toString(), 11, rowY + 11, 40);
            drawFlag(12, rowY + 1, entryData[order[position] * 3 + 1]);
            drawText(optionLabels[order[position]], 18, rowY + 11, 17);
            int cellX = 30;
            for (int column = 0; column < 7; column++) {
                // the player's team is highlighted
                if (order[position] == 0) {
                    if ((column & 1) != 0) {
                        graphics.setColor(6662842);
                    } else {
                        graphics.setColor(8766418);
                    }
                    graphics.fillRect(cellX, rowY, 14, 19);
                    graphics.setColor(9008440);
                }
                // countArray keeps 16 shorts per team; columns 0 to 6 are drawn.
                drawText(String.valueOf(countArray[(order[position] << 4) + column]), cellX + 7, rowY + 9, 3);
                cellX += 14;
            }
            graphics.setColor(9008440);
            graphics.fillRect(30, rowY + 18, 128, 1);
            rowY += 19;
        }
        drawSeparator(0, y + 11 + rowsHeight + 1, 128);
    }

    public static final void drawSoftKeys(boolean checkItem) {
        // Cleared every frame, so a soft-key press is acted on for one frame only.
        softKeyAction = 0;
        // With checkItem set, confirm is hidden while an option item has focus, since sideways
        // keys edit it instead.
        if (confirmLabelId != -1 && (!checkItem || (menuItems[selectedIndex * 3 + 1] & 0x7fffffff) == 0)) {
            graphics.drawImage(badgeImage, 128, 149, 40);
            drawText(strings[confirmLabelId], 127, 147, 40);
            // Either bit of 0x201 triggers confirm.
            if ((keyPressed & 0x201) != 0) {
                softKeyAction = 1;
                if (!SoundMidlet.isMidiReady()) {
                    SoundMidlet.stopPlayback();
                }
            }
        }
        if (backLabelId != -1) {
            // Transform 2 mirrors the right soft-key graphic for the left side; anchor 36 is
            // bottom-left, 40 bottom-right.
            graphics.drawRegion(badgeImage, 0, 0, 34, 12, 2, 0, 149, 36);
            drawText(strings[backLabelId], 1, 147, 36);
            if ((keyPressed & 0x100) != 0) {
                softKeyAction = 2;
                if (backLabelId == 1 && !SoundMidlet.isMidiReady()) {
                    SoundMidlet.stopPlayback();
                }
            }
        }
    }

    private static final void selectMenuItem(int item) {
        int base = item * 3;
        if ((menuItems[base + 1] & 0x7fffffff) == 1 && menuItems[base + 2] != 15) {
            // menuEntries refers to the shared array in dataTable, so index changes made here
            // persist in that list.
            menuEntries = dataTable[menuItems[base + 2]];
            return;
        }
        menuEntries = null;
    }

    /**
     * Returns only the first string of each team record, each followed by '|'; a decode failure
     * leaves the first part empty and a second failure is dropped silently.
     */
    private static final String readTeamNames(int first, int second) {
        openResource("/m");
        loadMainData(788, 642);
        int firstIndex = groupOffsets[5] + 1 + (first << 1);
        int firstRecord = ((packedData[firstIndex] & 0xff) << 8 | packedData[firstIndex + 1] & 0xff) + 149;
        int secondRecord;
        if (second != -1) {
            int secondIndex = groupOffsets[5] + 1 + (second << 1);
            secondRecord = ((packedData[secondIndex] & 0xff) << 8 | packedData[secondIndex + 1] & 0xff) + 149;
        } else {
            secondRecord = -1;
        }
        // Both record offsets are read first because unpacking this resource into packedData
        // from 0 overwrites the list table that held them.
        openResource("/o");
        loadMainData(0, 23037);
        closeInput();
        int firstLength = ((packedData[firstRecord] & 0xff) << 8 | packedData[firstRecord + 1] & 0xff) + 2;
        String names;
        try {
            names = new StringBuffer()
                    .append(DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(packedData,
                            firstRecord, firstLength))))
                    .append('|').toString();
        } catch (Throwable e) {
            names = "";
        }
        if (second != -1) {
            int secondLength = ((packedData[secondRecord] & 0xff) << 8 | packedData[secondRecord + 1] & 0xff) + 2;
            try {
                names = new StringBuffer().append(names)
                        .append(DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(packedData,
                                secondRecord, secondLength))))
                        .append('|').toString();
            } catch (Throwable ignored) {}
        }
        clearBuffers();
        return names;
    }

    private static final void checkAchievements(boolean finished) {
        // Progress is saved and a message queued only when this call changed at least one bit.
        int previousFlags = unlockFlags;
        String message = "";
        if ((unlockFlags & 0x20000) == 0 && Game.scores[0] > Game.scores[1]) {
            unlockFlags |= 0x20000;
            message = new StringBuffer().append(message).append(strings[6]).append('|').toString();
        }
        if ((unlockFlags & 0x40000) == 0 && Game.scores[0] - Game.scores[1] > 2) {
            unlockFlags |= 0x40000;
            message = new StringBuffer().append(message).append(strings[7]).append('|').toString();
        }
        if ((unlockFlags & 0x80000) == 0) {
            // three goals in a row by the same player of the first team
            int goalsInRow = 0;
            Card lastScorer = null;
            // Scanned from the newest slot backwards; null slots and goals by the other team do
            // not break a run, only a different scorer from team 0 does.
            int index = Game.scorerCards.length;
            while (index-- > 0) {
                Card scorer;
                if ((scorer = Game.scorerCards[index]) != null && scorer.team == 0) {
                    if (scorer != lastScorer) {
                        goalsInRow = 1;
                        lastScorer = scorer;
                        continue;
                    }
                    if (++goalsInRow == 3) {
                        unlockFlags |= 0x80000;
                        message = new StringBuffer().append(message).append(strings[8]).append('|').toString();
                        break;
                    }
                }
            }
        }
        if (finished) {
            boolean won;
            if (selectedOption != 9) {
                won = order[0] == 0;
            } else if (difficulty > 5) {
                won = countArray[0] == roundCount - 3;
            } else {
                won = countArray[0] == roundCount;
            }
            if (won) {
                if ((unlockFlags & 0x100000) == 0) {
                    unlockFlags |= 0x100000;
                    message = new StringBuffer().append(message).append(strings[10]).append('|').toString();
                }
                if ((unlockFlags & 0x10000) == 0 && dataTable[1][0] == 3) {
                    unlockFlags |= 0x10000;
                    message = new StringBuffer().append(message).append(strings[9]).append('|').toString();
                }
                // The else-if chains unlock at most one team per win; 0x6000 sets two bits at once
                // and announces two names.
                if (selectedOption == 9) {
                    if ((unlockFlags & 0x200) == 0 && difficulty == 2) {
                        unlockFlags |= 0x200;
                        message = new StringBuffer().append(message).append(readTeamNames(9, -1)).toString();
                    } else if ((unlockFlags & 0x800) == 0 && difficulty == 1) {
                        unlockFlags |= 0x800;
                        message = new StringBuffer().append(message).append(readTeamNames(11, -1)).toString();
                    } else if ((unlockFlags & 0x1000) == 0 && difficulty == 4) {
                        unlockFlags |= 0x1000;
                        message = new StringBuffer().append(message).append(readTeamNames(12, -1)).toString();
                    } else if ((unlockFlags & 2) == 0 && difficulty == 3) {
                        unlockFlags |= 2;
                        message = new StringBuffer().append(message).append(readTeamNames(1, -1)).toString();
                    } else if ((unlockFlags & 0x100) == 0 && difficulty == 5) {
                        unlockFlags |= 0x100;
                        message = new StringBuffer().append(message).append(readTeamNames(8, -1)).toString();
                    } else if ((unlockFlags & 0x400) == 0 && difficulty == 6) {
                        unlockFlags |= 0x400;
                        message = new StringBuffer().append(message).append(readTeamNames(10, -1)).toString();
                    } else if ((unlockFlags & 0x40) == 0 && difficulty == 7) {
                        unlockFlags |= 0x40;
                        message = new StringBuffer().append(message).append(readTeamNames(6, -1)).toString();
                    } else if ((unlockFlags & 0x80) == 0 && difficulty == 8) {
                        unlockFlags |= 0x80;
                        message = new StringBuffer().append(message).append(readTeamNames(7, -1)).toString();
                    }
                } else if (selectedOption == 8) {
                    if ((unlockFlags & 1) == 0 && difficulty == 7) {
                        unlockFlags |= 1;
                        message = new StringBuffer().append(message).append(readTeamNames(0, -1)).toString();
                    } else if ((unlockFlags & 4) == 0 && difficulty == 1) {
                        unlockFlags |= 4;
                        message = new StringBuffer().append(message).append(readTeamNames(2, -1)).toString();
                    } else if ((unlockFlags & 8) == 0 && difficulty == 2) {
                        unlockFlags |= 8;
                        message = new StringBuffer().append(message).append(readTeamNames(3, -1)).toString();
                    } else if ((unlockFlags & 0x10) == 0 && difficulty == 3) {
                        unlockFlags |= 0x10;
                        message = new StringBuffer().append(message).append(readTeamNames(4, -1)).toString();
                    } else if ((unlockFlags & 0x20) == 0 && difficulty == 4) {
                        unlockFlags |= 0x20;
                        message = new StringBuffer().append(message).append(readTeamNames(5, -1)).toString();
                    }
                } else if ((unlockFlags & 0x8000) == 0 && difficulty == 5) {
                    unlockFlags |= 0x8000;
                    message = new StringBuffer().append(message).append(readTeamNames(15, -1)).toString();
                } else if ((unlockFlags & 0x6000) == 0 && difficulty == 7) {
                    unlockFlags |= 0x6000;
                    message = new StringBuffer().append(message).append(readTeamNames(13, 14)).toString();
                }
                // Each switch to screen 49 shifts the two-step screen history before replacing
                // nextState.
                menuTextIndex = 42;
                olderAction = pendingScreen;
                pendingScreen = nextState;
                nextState = 49;
            }
        } else if (currentRound == roundCount && selectedOption == 10) {
            // At the last round of mode 10 the player's team must be in the top two, or with
            // fastMode in order slots 8 or 9.
            if (!fastMode && (order[0] == 0 || order[1] == 0)) {
                advanceOverride = true;
                menuTextIndex = 42;
                olderAction = pendingScreen;
                pendingScreen = nextState;
                nextState = 49;
            } else if (fastMode && (order[9] == 0 || order[8] == 0)) {
                advanceOverride = true;
                menuTextIndex = 289;
                olderAction = pendingScreen;
                pendingScreen = nextState;
                nextState = 49;
            }
        }
        if (unlockFlags != previousFlags) {
            saveConfig();
            statusMessage = new StringBuffer().append(strings[5]).append('|').append(message).toString();
            // Screen 49 already carries the result, so the message screen 50 is only used when no
            // such switch is pending.
            if (nextState != 49) {
                menuTextIndex = 42;
                olderAction = pendingScreen;
                pendingScreen = nextState;
                nextState = 50;
            }
        }
    }

    private static final int readOffset(int base, int index) {
        // Skips the count byte; entries are 2-byte big-endian unsigned offsets, e.g. 0x01 0x2C
        // gives 300.
        int position = base + 1 + (index << 1);
        return (packedData[position++] & 0xff) << 8 | packedData[position] & 0xff;
    }

    private static final void drawTextPanel(int y, int maxHeight) {
        int height;
        // Taller text is clamped to maxHeight; otherwise the panel adds 10 px of padding around
        // the text.
        if (textWidth > maxHeight) {
            height = maxHeight;
            clipHeight = maxHeight - 2;
        } else {
            height = textWidth + 10;
            clipHeight = 149;
        }
        graphics.setColor(13948852);
        graphics.fillRect(0, y, 128, height);
        drawSeparator(0, y + height, 128);
    }

    private static final void drawTextBox(int y, int maxHeight) {
        drawTextPanel(y, maxHeight);
        drawMultilineText(strings[textIndex], '|', 64, rowY + 1, 17);
    }

    private static final void openHelpText(int section, int subsection) {
        // rowLengths has four ints per section and two per subsection, holding the first text id
        // and page count; both arguments start at 1, so section 2, subsection 1 gives entry 4.
        int entry = (section - 1 << 2) + (subsection - 1 << 1);
        int pages = rowLengths[entry + 1];
        // Keeps optionOffset on the last existing page when the new topic has fewer pages.
        if (optionOffset >= pages) {
            optionOffset = pages - 1;
        }
        textIndex = rowLengths[entry] + optionOffset;
        textWidth = measureLines(strings[textIndex], '|');
        rowY = 47;
        pageTimer = 24;
    }

    private static final void openText(int id, int top) {
        textIndex = id;
        textWidth = measureLines(strings[textIndex], '|');
        rowY = top;
        pageTimer = 24;
    }

    private static final void openInfoText(int topic) {
        switch (textIndex = dataTable[10][topic]) {
            case 154:
                // Entry 154 is sized from lineHeight, 3 px per entry plus 16; entry 158 stacks
                // three strings with 16 px gaps.
                textWidth = 16 + lineHeight * 3;
                break;
            case 158:
                textWidth = measureLines(strings[158], '|') + 16 + measureLines(strings[159], '|') + 16
                        + measureLines(strings[160], '|');
                break;
            default:
                textWidth = measureLines(strings[textIndex], '|');
                break;
        }
        rowY = 36;
        pageTimer = 24;
    }

    /**
     * The lowest matching group wins: bit 0 gives 0, bits 1-2 give 1, bits 3-5 give 2, bits 6-7
     * give 3; 0x0A gives 1, and no bits also gives 0.
     */
    private static final int bitGroup(int flags) {
        if ((flags & 1) != 0) {
            return 0;
        }
        if ((flags & 6) != 0) {
            return 1;
        }
        if ((flags & 0x38) != 0) {
            return 2;
        }
        if ((flags & 0xc0) != 0) {
            return 3;
        }
        return 0;
    }

    /**
     * Each card's index is set to the slot it moves into before the slots are swapped, so index
     * keeps matching its position in players.
     */
    public static void swapPlayers (int i, int j)
    {
        Card swapTemp;
        swapTemp = players[i];
        players[i].index = j;
        players[j].index = i;
        players[i] = players[j];
        players[j] = swapTemp;
    }

    /**
     * Chooses an image region from resource "/k" and a text index by competition and difficulty.
     * awarded selects between the two text indexes and marks the matching reward as unlocked. When
     * advanceOverride and fastMode are both set, currentImage is left unchanged.
     */
    private static final void loadTrophyImage(boolean awarded)
    {
        int rewardBit = 0;
        openResource("/k");
        if (selectedOption == 8)
            if (difficulty == 7)
            {
                currentImage = loadImage(4706, 689);
                if (awarded)
                {
                    menuTextIndex = 36;
                }
                else
                {
                    menuTextIndex = 204;
                }
                rewardBit = 0x1;
            }
            else
            {
                currentImage = loadImage(4058, 648);
                switch (difficulty)
                {
                    case 1:
                        if (awarded)
                        {
                            menuTextIndex = 25;
                        }
                        else
                        {
                            menuTextIndex = 173;
                        }
                        rewardBit = 0x2;
                        break;

                    case 2:
                        if (awarded)
                        {
                            menuTextIndex = 30;
                        }
                        else
                        {
                            menuTextIndex = 175;
                        }
                        rewardBit = 0x4;
                        break;

                    case 3:
                        if (awarded)
                        {
                            menuTextIndex = 33;
                        }
                        else
                        {
                            menuTextIndex = 176;
                        }
                        rewardBit = 0x8;
                        break;

                    case 4:
                        if (awarded)
                        {
                            menuTextIndex = 38;
                        }
                        else
                        {
                            menuTextIndex = 178;
                        }
                        rewardBit = 0x10;
                        break;
                }
            }
            else
                if (selectedOption == 10)
                {
                    if (advanceOverride)
                    {
                        if (!fastMode)
                        {
                            currentImage = loadImage(6007, 413);
                        }
                    }
                    else
                    {
                        if (difficulty == 7)
                        {
                            currentImage = loadImage(6420, 718);
                            rewardBit = 8192;
                            if (awarded)
                            {
                                menuTextIndex = 35;
                            }
                            else
                            {
                                menuTextIndex = 274;
                            }
                        }
                        else
                        {
                            currentImage = loadImage(5395, 612);
                            rewardBit = 16384;
                            if (awarded)
                            {
                                menuTextIndex = 34;
                            }
                            else
                            {
                                menuTextIndex = 271;
                            }
                        }
                    }
                }
                else
                {
                    switch (difficulty)
                    {
                        case 5:
                            currentImage = loadImage(7767, 424);
                            if (awarded)
                            {
                                menuTextIndex = 27;
                            }
                            else
                            {
                                menuTextIndex = 93;
                            }
                            rewardBit = 256;
                            break;

                        case 6:
                            currentImage = loadImage(7138, 629);
                            if (awarded)
                            {
                                menuTextIndex = 26;
                            }
                            else
                            {
                                menuTextIndex = 92;
                            }
                            rewardBit = 128;
                            break;

                        case 7:
                            currentImage = loadImage(8191, 528);
                            if (awarded)
                            {
                                menuTextIndex = 31;
                            }
                            else
                            {
                                menuTextIndex = 101;
                            }
                            rewardBit = 32;
                            break;

                        case 8:
                            currentImage = loadImage(8719, 608);
                            if (awarded)
                            {
                                menuTextIndex = 28;
                            }
                            else
                            {
                                menuTextIndex = 100;
                            }
                            rewardBit = 64;
                            break;

                        default:
                            currentImage = loadImage(9327, 482);
                            switch (difficulty)
                            {
                                case 1:
                                    if (awarded)
                                    {
                                        menuTextIndex = 24;
                                    }
                                    else
                                    {
                                        menuTextIndex = 91;
                                    }
                                    rewardBit = 512;
                                    break;

                                case 2:
                                    if (awarded)
                                    {
                                        menuTextIndex = 29;
                                    }
                                    else
                                    {
                                        menuTextIndex = 94;
                                    }
                                    rewardBit = 1024;
                                    break;

                                case 3:
                                    if (awarded)
                                    {
                                        menuTextIndex = 32;
                                    }
                                    else
                                    {
                                        menuTextIndex = 95;
                                    }
                                    rewardBit = 2048;
                                    break;

                                case 4:
                                    if (awarded)
                                    {
                                        menuTextIndex = 37;
                                    }
                                    else
                                    {
                                        menuTextIndex = 96;
                                    }
                                    rewardBit = 4096;
                                    break;
                            }
                            break;
                    }
                }
        // record the unlocked reward bit
        if (awarded)
        {
            flagBits |= rewardBit;
        }
        clearBuffers();
    }

    private static final void setStateTimer()
    {
        switch (selectedOption)
        {
            case 8:
                menuTextIndex = 179;
                break;

            case 9:
                menuTextIndex = 98;
                break;

            case 10:
                menuTextIndex = 270;
                break;

            default:
                menuTextIndex = 0;
                break;
        }
    }

    private static final void buildPauseMenu()
    {
        if (selectedOption == 34)
        {
            if (!forceRedraw)
            {
                int links[];
                int linkCount;

                // copy all triples except the one marked 255
                menuItems = new int[(linkCount = (links = boardLinks[18]).length) - 3];
                for (int k = 0, j = 0; k < linkCount; k += 3)
                {
                    if (links[k] != 255)
                    {
                        menuItems[j] = links[k];
                        menuItems[j + 1] = links[k + 1];
                        menuItems[j + 2] = links[k + 2];
                        j += 3;
                    }
                }
            }
            else
            {
                menuItems = boardLinks[18];
            }
        }
        else
        {
            if (selectedOption == 35)
            {
                int links[];
                int linkCount;
                // copy all triples except the five excluded ids
                menuItems = new int[(linkCount = (links = boardLinks[18]).length) - 15];
                for (int srcIndex = 0, dstIndex = 0; srcIndex < linkCount; srcIndex += 3)
                {
                    if (links[srcIndex] == 217)
                    {
                        continue;
                    }
                    if (links[srcIndex] == 151)
                    {
                        continue;
                    }
                    if (links[srcIndex] == 12)
                    {
                        continue;
                    }
                    if (links[srcIndex] == 255)
                    {
                        continue;
                    }
                    if (links[srcIndex] == 237)
                    {
                        continue;
                    }
                    menuItems[dstIndex] = links[srcIndex];
                    menuItems[dstIndex + 1] = links[srcIndex + 1];
                    menuItems[dstIndex + 2] = links[srcIndex + 2];
                    dstIndex += 3;
                }
            }
            else
            {
                // Shares the board array itself rather than a copy, as the forceRedraw branch
                // above also does.
                menuItems = boardLinks[17];
            }
        }
        initMenu(-1, 4);
    }

    private static final void drawItemGrid(int itemTotal, int gridX, int gridColumns)
    {
        int gridPixelHeight = itemsPerPage << 5;
        graphics.setColor(13948852);
        graphics.fillRect(0, 32, 128, gridPixelHeight);
        for (int pageItem = 0; pageItem < itemTotal; pageItem++)
        {
            // Cells are 31 pixels apart across and 32 down, starting from y 36. With gridColumns of 4, item
            // 5 sits at column 1, row 1: x is gridX + 36 and y is 68.
            int itemX = gridX + 5 + 31 * (pageItem % gridColumns);
            int itemY = 32 + 4 + 32 * (pageItem / gridColumns);
            if (selectedIndex == pageItem)
            {
                graphics.setColor(12320768);
                graphics.drawRect(itemX - 3, itemY - 3, 25, 29);
                graphics.setColor(16725525);
                graphics.drawRect(itemX - 2, itemY - 2, 23, 27);
            }
            int itemIndex = mapOffset + pageItem;
            graphics.setColor(7042411);
            graphics.drawRect(itemX - 1, itemY - 1, 21, 25);
            graphics.setClip(itemX, itemY, 20, 24);
            // frameImage is a vertical strip of 24-pixel frames. Shifting it up by itemIndex * 24 inside
            // the 20 by 24 clip shows frame itemIndex.
            graphics.drawImage(frameImage, itemX, itemY - itemIndex * 24, 20);
            // The demo banner is repeated every 8 pixels over every item except the first.
            if (demoMode)
            {
                if (itemIndex != 0)
                {
                    for (int bannerY = itemY; bannerY < itemY + 24; bannerY += 8)
                    {
                        graphics.drawImage(demoBanner, itemX, bannerY, 20);
                    }
                }
            }
            graphics.setClip(0, 0, 128, 149);
        }
        int barY = gridPixelHeight + 32;
        drawPanelHeader(0, barY, 5, 128, 3);
        // Plus binds tighter than shift, so this reads the second entry of pair (mapOffset +
        // selectedIndex).
        int labelId = labelIndexes[(mapOffset + selectedIndex << 1) + 1];
        // When difficulty is set, strings 174 and 177 are replaced by the string that follows
        // each.
        if (difficulty != -1)
        {
            switch (labelId)
            {
                case 174:
                    labelId = 175;
                    break;

                case 177:
                    labelId = 178;
                    break;
            }
        }
        drawText(strings[labelId], 64, barY + 8, 3);
        // The left arrow is columns 5-9 of arrowImage, shown through a 5 by 6 clip. The right
        // arrow is the same columns mirrored (transform 2).
        graphics.setClip(17, barY + 6, 5, 6);
        graphics.drawImage(arrowImage, 12, barY + 6, 20);
        graphics.setClip(0, 0, 128, 149);
        graphics.drawRegion(arrowImage, 5, 0, 5, 6, 2, 106, barY + 6, 20);
    }

    private static final Image loadItemImage(int recordSlot, int pickIndex)
    {
        (teamRecords[recordSlot] = new int[5])[0] = detailValues[pickIndex * 5];
        teamRecords[recordSlot][1] = detailValues[pickIndex * 5 + 1];
        teamRecords[recordSlot][2] = detailValues[pickIndex * 5 + 2];
        teamRecords[recordSlot][3] = detailValues[pickIndex * 5 + 3];
        teamRecords[recordSlot][4] = detailValues[pickIndex * 5 + 4];
        summaryLines[recordSlot << 1] = optionLabels[pickIndex << 1];
        summaryLines[(recordSlot << 1) + 1] = optionLabels[(pickIndex << 1) + 1];
        // Cuts a 12 by 8 cell from fontImage, with rows 7 pixels apart, chosen by the record's
        // second value.
        return createFramedImage(fontImage, teamRecords[recordSlot][1], 12, 8, 7);
    }

    public static final Image createFramedImage(Image image, int sourceRow, int cellWidth, int cellHeight, int rowPitch)
    {
        Image framed;
        Graphics frameGraphics;
        // One extra pixel each way makes room for the 1-pixel black border. The source is drawn 1
        // pixel in and moved up by sourceRow * rowPitch to select its row, so row 3 with rowPitch of 7 is drawn at y
        // -20.
        frameGraphics = (framed = Image.createImage(cellWidth + 1, cellHeight + 1)).getGraphics();
        frameGraphics.drawImage(image, 1, 1 + sourceRow * -rowPitch, 20);
        frameGraphics.setColor(0);
        frameGraphics.drawRect(0, 0, cellWidth, cellHeight);
        return framed;
    }

    public static final void loadResources()
    {
        openResource("/r");
        loadMainData(0, 808);
        closeInput();
        byte offset = 0;
        itemSizes = new byte[20];
        codeBytes = new byte[30];
        int i = 0;
        boolean codesRead = false;
        int j = 0;
        // each group is three code bytes followed by one size byte
        while (j < 10)
        {
            if (!codesRead)
            {
                int k = j * 3;
                codeBytes[k++] = packedData[i++];
                codeBytes[k++] = packedData[i++];
                codeBytes[k] = packedData[i++];
                codesRead = true;
                continue;
            }
            itemSizes[j] = packedData[i++];
            // Entries 10-19 hold the running start of each group. For example, sizes 2, 3, 1 give
            // starts 0, 2, 5.
            itemSizes[j + 10] = offset;
            offset += itemSizes[j];
            j++;
            codesRead = false;
        }
        int size;
        // Each entry takes 32 bytes after the 40 header bytes. The sizes together may therefore
        // total at most 24 to stay inside the 808 bytes requested. offset is a byte, so a total
        // past 127 would also wrap.
        spriteData = new byte[size = offset << 5];
        for (int k = 0; size != k; k++)
        {
            spriteData[k] = packedData[i++];
        }
        clearBuffers();
    }

    private static final void fillTable(int formationIndex, int[] table)
    {
        int n = 3;
        // The first triple is fixed. The other ten come from the sprite entry, filling all 33
        // slots.
        table[0] = -25;
        table[1] = 0;
        table[2] = 1 << 0;
        // Reads 30 of the entry's 32 bytes. The first two values are scaled by 27/128 and 15/128
        // with rounding, so raw 64 gives 14 and 8. The third value becomes a one-bit mask.
        for (int k = formationIndex << 5, s = 1; s < 11; s++)
        {
            table[n++] = (spriteData[k++] * 27 + 64) >> 7;
            table[n++] = (spriteData[k++] * 15 + 64) >> 7;
            table[n++] = 1 << spriteData[k++];
        }
    }

    /**
     * Turns an encoded value into an entry number within spriteData, which fillTable reads in
     * 32-byte steps.
     */
    public static final int decodeIndex(int encodedIndex)
    {
        // Bit 12 selects the layout. When set, the group is in bits 8-11 and the sub-index in bits
        // 6-7. Otherwise the group is in bits 2-5 and the sub-index in bits 0-1. For example,
        // 0x1245 gives the start of group 2 plus 1. The group must be below 10, since only ten
        // starts exist.
        if ((encodedIndex & 0x1000) != 0)
        {
            return itemSizes[((encodedIndex & 3840) >> 8) + 10] + ((encodedIndex & 192) >> 6);
        }
        else
        {
            return itemSizes[((encodedIndex & 60) >> 2) + 10] + (encodedIndex & 0x3);
        }
    }

    public static final int[] buildTable(int formationIndex)
    {
        int[] table = new int[33];
        fillTable(decodeIndex(teamRecords[formationIndex][2]), table);
        return table;
    }

    private static final void startScroll(int textId, int unusedArg)
    {
        textIndex = textId;
        textWidth = measureLines(strings[textIndex],'|');
        // Text starts at y 95 and waits 24 frames before updateScroll moves it.
        rowY = 95;
        pageTimer = 24;
    }

    private static final void updateScroll()
    {
        if (textWidth > clipHeight) // scroll only text that does not fit
        {
            if (pageTimer == 0)
            {
                if (animFrame % 2 == 0)
                {
                    rowY--; // move the text up by 1 pixel every 2 frames
                }
                if (rowY + textWidth < clipTop + 1)  // if text reached the end
                {
                    rowY = clipTop + clipHeight; // restart from the bottom of the clip
                }
            }
            else
            {
                pageTimer--; // count down
            }
        }
    }

    private static final void handleLowMemory()
    {
        // Key codes 48, 49 and 50 are the number keys 0, 1 and 2.
        if (keyCode == 48 || keyCode == 50 || keyCode == 49)
        {
            loadBoard(false);
            cachedTable = buildTable(0);
            // Gives the VM a chance to reclaim memory before continuing.
            System.gc();
            Thread.yield();
        }
    }

    private static void loadTrophyRoomImage()
    {
        openResource("/k");
        // Shows the level's own image only once its reward bit is set, and a shared image
        // otherwise. optionOffset must stay below 16 to fit the short bit field.
        if ((flagBits & 1 << optionOffset) != 0)
        {
            currentImage = loadImage(trophyImageCoords[optionOffset][0], trophyImageCoords[optionOffset][1]);
        }
        else
        {
            currentImage = loadImage(9809, 216);
        }
        clearBuffers();
    }

    private static final void initPathData()
    {
        int valueCount;
        selectedIndex = 0;
        int[] values = dataTable[2];
        // Skips the first value of dataTable[2]. Each other value becomes a triple (value, 0, -1).
        menuItems = new int[(valueCount = values.length - 1) * 3];
        for (int j = 0; j < valueCount; j++)
        {
            menuItems[j * 3] = values[j + 1];
            menuItems[j * 3 + 1] = 0;
            menuItems[j * 3 + 2] = -1;
        }
        initMenu(-1, 1);
        confirmLabelId = 208;
        backLabelId = -1;
    }

    private static final void buildInverseMap(byte[] map, int pos, int sz)
    {
        loadMainData(pos, sz);
        int k = 0;
        for (int l = 0; l < map.length; l++)
        {
            map[l] = -1; // mark as unmapped
        }
        for (int packedIndex = 0; packedIndex < sz; packedIndex++)
        {
            // Later repeats of a byte overwrite earlier ones. Positions above 127 turn negative in
            // the cast, and position 255 would read as unmapped, so sz should stay at most 128.
            // map needs a slot for every masked value up to 255.
            map[packedData[packedIndex] & 0xff] = (byte)packedIndex;
        }
    }

    public static final void setRenderer(Sprite renderer, byte[] fontMap)
    {
        currentFont = renderer;
        currentCharMap = fontMap;
        lineHeight = renderer.getFrameHeightAt(0, 0);
    }

    public static final int charWidth(char c)
    {
        return currentFont.getFrameWidthAt(0, currentCharMap[c]);
    }

    public static final int measureString(String s)
    {
        if (s == null)
        {
            return 0;
        }
        int charCount = s.length();
        if (charCount == 0)
        {
            return 0;
        }
        char[] textChars = new char[charCount];
        s.getChars(0, charCount, textChars, 0);
        int totalWidth = 0; // accumulated width
        int k = charCount;
        // Spaces and separators count 4 pixels and are never looked up in currentCharMap.
        while (k-- > 0)
        {
            char c = textChars[k];
            if (c != ' ' && c != '|')
            {
                byte glyphFrame;
                if ((glyphFrame = currentCharMap[c]) == -1) // unmapped characters use entry 90
                {
                    glyphFrame = currentCharMap[90];
                }
                totalWidth += currentFont.getFrameWidthAt(0, glyphFrame);
                continue;
            }
            // width of a space or separator
            totalWidth += 4;
        }
        // adjacent characters overlap by one pixel
        return totalWidth + -(charCount - 1);
    }

    private static final String[] loadStrings (char resourceChar, int stringCount)
    {
        String loadedStrings[] = new String[stringCount];
        // Reads stringCount strings written with writeUTF from the resource "/" plus resourceChar. Any read error
        // returns null rather than a partial array.
        DataInputStream datainputstream = new DataInputStream(SoundMidlet.gameCanvas.getClass().getResourceAsStream(("/" + resourceChar)));
        for (int j = 0; j < stringCount; j++)
        {
            try
            {
                loadedStrings[j] = datainputstream.readUTF();
            }
            catch (Throwable throwable)
            {
                System.err.println("Error while loading strings: " + throwable.toString());
                loadedStrings = null;
                break;
            }
        }
        try
        {
            datainputstream.close();
        }
        catch (Throwable throwable) {}
        return loadedStrings;
    }

    private static void setClipBounds(int topY, int visibleHeight)
    {
        clipTop = topY;
        clipHeight = visibleHeight;
    }

    /**
     * Returns the number of pieces, which is one more than the separators found. "a|b" gives 2,
     * and a string with no separator gives 1.
     */
    private static final int countSeparators(String s, char separator)
    {
        int count = 0;
        int i = 0;
        do
        {
            count++;
            i = s.indexOf(separator, i);
            if (i != -1)
            {
                i++;
            }
        }
        while (i != -1);
        return count;
    }

    public static final int measureLines(String s, char separator)
    {
        // Lines times line height, plus a 4-pixel gap between lines. For example, 3 lines of
        // height 8 give 3 * 12 - 4 = 32.
        return countSeparators(s,'|') * (lineHeight + 4) - 4;
    }

    public static final void drawMultilineText(String s, char separator, int x, int y, int flags)
    {
        int separatorCount = countSeparators(s,'|');
        int length = s.length();
        int startIndex = 0; // start index of sub string
        if ((flags & 0x40) != 0 || (flags & 2) != 0) // baseline or vertical centre
        {
            // move up by half the block height
            y -= separatorCount * lineHeight + (separatorCount - 1 << 2) >> 1;
        }
        if ((flags & 0x20) != 0) // bottom anchored
        {
            // move up by the whole block height
            y -= separatorCount * lineHeight + (separatorCount - 1 << 2);
        }
        // & binds tighter than ^, so this clears bits 0x40, 0x20, 0x10 and 0x02 and keeps the rest.
        // The vertical offset was already applied above, so each line is then drawn top-anchored.
        flags = flags ^ flags & 0x72;
        graphics.setClip(0, clipTop, 128, clipHeight);
        int endIndex;
        // Stops at the first line that starts below the clip, so long text costs only its visible
        // lines.
        while (startIndex < length && y < clipTop + clipHeight)
        {
            // check if there is a next pipe-separated item
            if ((endIndex = s.indexOf('|', startIndex)) == -1)
            {
                //take the whole String until the end
                endIndex = length;
            }
            // draw only lines that reach below the top of the clip
            if (y + lineHeight >= clipTop)
            {
                drawText(s.substring(startIndex, endIndex), x, y, flags | 0x10);
            }
            startIndex = endIndex + 1; // next char (after pipe)
            y += lineHeight + 4;
        }
        graphics.setClip(0, 0, 128, 149);
    }

    /**
     * Works in two passes. The first collects each glyph's frame and width to find the total width
     * for anchoring, and the second draws. Flags use the Graphics anchor bits: 1 centres and 8
     * right-aligns horizontally, 0x02 or 0x40 moves up half a line, and 0x20 moves up a full line.
     */
    public static final void drawText(String s, int x, int y, int flags)
    {
        int totalWidth = 0;
        int s_length;
        char textChars[] = new char[s_length = s.length()];
        int glyphInfo[][] = new int[s_length][2];
        s.getChars(0, s_length, textChars, 0);
        for (int n = 0; n < s_length; n++)
        {
            switch (textChars[n])
            {
                case 32: // check for normal space
                case 124: // check for pipe
                    // mark the index not available
                    glyphInfo[n][0] = -1;
                    // set the width of space char
                    glyphInfo[n][1] = 4;
                    totalWidth += 4;
                    break;

                default:
                    byte glyphFrame;
                    if ((glyphFrame = currentCharMap[textChars[n] & 0xff]) == -1) // unmapped characters use entry 90
                    {
                        glyphInfo[n][0] = currentCharMap[90];
                    }
                    else
                    {
                        glyphInfo[n][0] = glyphFrame;
                    }
                    glyphInfo[n][1] = currentFont.getFrameWidthAt(0, glyphInfo[n][0]);
                    totalWidth += glyphInfo[n][1];
                    break;
            }
        }
        totalWidth = totalWidth + -(s_length - 1); // adjacent characters overlap by one pixel
        if ((flags & 0x42) != 0)
        {
            y -= lineHeight >> 1;
        }
        else
        {
            if ((flags & 0x20) != 0)
            {
                y -= lineHeight;
            }
        }
        if ((flags & 1) != 0)
        {
            x -= totalWidth >> 1;
        }
        else
        {
            if ((flags & 8) != 0)
            {
                x -= totalWidth;
            }
        }
        for (int l = 0; l < s_length; l++)
        {
            if (glyphInfo[l][0] != -1)
            {
                Sprite sprite = currentFont;
                sprite.frame = glyphInfo[l][0];
                // Whenever frame is set directly, frameOffset is recomputed to match: frameBase
                // plus 4 * frameStride per frame.
                sprite.frameOffset = sprite.sequenceBase + sprite.frame * (4 * sprite.layers);
                currentFont.drawFrame(x, y, 0, false);
            }
            // Each glyph advances by its width less one, so neighbours share a column. This
            // matches the width subtracted above.
            x += glyphInfo[l][1] - 1;
        }
    }

    private static final byte[] buildSaveData() // Organise Data to be saved
    {
        byte saveData[] = new byte[20];
        int versionHash = midlet.getAppProperty("MIDlet-Version").hashCode(); // get the hashcode of the MIDlet-Version as a int
        // The hash of the version string, stored big-endian, ties the record to this
        // MIDlet-Version.
        saveData[0] = (byte)(versionHash >> 24);
        saveData[1] = (byte)(versionHash >> 16 & 0xff);
        saveData[2] = (byte)(versionHash >> 8 & 0xff);
        saveData[3] = (byte)versionHash;
        saveData[4] = continueFlag;
        saveData[5] = saveVersion;
        // Packs five 1-based settings into one byte after subtracting 1: dataTable[4] in bit 0,
        // [5] in bit 1, [3] in bit 2, [1] in bits 3-4 and [0] from bit 5 up. Each value must be at
        // least 1 and fit its field, or it spills into the next one. All set to 1 gives 0.
        saveData[6] = (byte)((dataTable[4][0] - 1) + ((dataTable[5][0] - 1) << 1) + ((dataTable[3][0] - 1) << 2) + ((dataTable[1][0] - 1) << 3) + ((dataTable[0][0] - 1) << 5));
        saveData[7] = firstRunFlag;
        // unlockFlags keeps only its low 24 bits here, big-endian. The record sizes below keep 16
        // bits each.
        saveData[8] = (byte)((unlockFlags >> 16) & 0xff);
        saveData[9] = (byte)((unlockFlags >> 8) & 0xff);
        saveData[10] = (byte)(unlockFlags & 0xff);
        saveData[11] = flags;
        saveData[12] = (byte)((cupRecordSize >> 8) & 0xff);
        saveData[13] = (byte)(cupRecordSize & 0xff);
        saveData[14] = (byte)((defaultRecordSize >> 8) & 0xff);
        saveData[15] = (byte)(defaultRecordSize & 0xff);
        saveData[16] = (byte)((mlRecordSize >> 8) & 0xff);
        saveData[17] = (byte)(mlRecordSize & 0xff);
        saveData[18] = (byte)((flagBits >> 8) & 0xff);
        saveData[19] = (byte)(flagBits & 0xffff);
        return saveData;
    }

    private static final void saveConfig()
    {
        // Always writes the full 20-byte layout built by buildSaveData.
        saveRecord("cnf", buildSaveData(), 20);
    }

    /**
     * Sizes the per-level buffers: entryData holds entryCount entries of 3 ints each, and countArray holds
     * counterCount counters. Competition 8 uses 20 entries and 320 counters. Competition 10 uses 10 entries
     * and 160 counters.
     */
    private static final void resetLevel()
    {
        gameOver = false;
        pairCount = 0;
        int entryCount;
        int counterCount;
        if (selectedOption == 8)
        {
            roundCount = 19;
            entryCount = 20;
            counterCount = 20 << 4;
            order = new byte[entryCount];
            int orderIndex = entryCount;
            // Fills order with 0 to n-1, working down from the top.
            do
            {
                if (orderIndex-- <= 0)
                {
                    break;
                }
                order[orderIndex] = (byte)orderIndex;
            }
            while (true);
            bonusEnabled = false;
            pageIndex = 0;
            dataTable[11][0] = 2;
        }
        else        
            if (selectedOption == 10)
            {
                roundCount = 9;
                entryCount = 10;
                counterCount = 10 << 4;
                fastMode = false;
                permutation = new int[entryCount];
                order = new byte[entryCount];
                int orderIndex = entryCount;
                do
                {
                    if (orderIndex-- <= 0)
                    {
                        break;
                    }
                    order[orderIndex] = (byte)orderIndex;
                }
                while (true);
                bonusEnabled = false;
                pageIndex = 0;
                advanceOverride = false;
                dataTable[11][0] = 2;
            }
            else
            {
                int k;
                int counterShift;
                // Difficulty 7 uses 32 entries, and other values above 5 use 16. With currentRound
                // up to 3, all entries are kept with 16 counters each. Otherwise half the entries
                // are kept with 2 counters each, so difficulty 7 at score 5 gives 16 entries and
                // 32 counters.
                if (difficulty > 5)
                {
                    if (difficulty == 7)
                    {
                        roundCount = 7;
                        pageIndex = 3;
                        entryCount = 32;
                    }
                    else
                    {
                        roundCount = 6;
                        entryCount = 16;
                        pageIndex = 2;
                    }
                    if (currentRound <= 3)
                    {
                        bonusEnabled = true;
                        counterCount = entryCount;
                        counterShift = 4;
                        order = new byte[entryCount];
                        k = entryCount;
                        do
                        {
                            if (k-- <= 0)
                            {
                                break;
                            }
                            order[k] = (byte)k;
                        }
                        while (true);
                        dataTable[11][0] = 2;
                    }
                    else
                    {
                        // This branch and the one below leave order as it was.
                        counterShift = 1;
                        entryCount >>= 1;
                        counterCount = entryCount;
                        bonusEnabled = false;
                        dataTable[11][0] = 1;
                    }
                }
                else
                {
                    // Difficulty 5 or less: 16 entries and 32 counters.
                    entryCount = 16;
                    roundCount = 4;
                    pageIndex = 3;
                    counterShift = 1;
                    bonusEnabled = false;
                    dataTable[11][0] = 1;
                    counterCount = entryCount;
                }
                counterCount = counterCount << counterShift;
            }
        entryData = new int[entryCount * 3];
        countArray = new short[counterCount];
        teamCount = entryCount;
    }



    /**
     * team is a byte offset from 149. The big-endian 16-bit value there, plus 2, leads to a UTF
     * string. Any failure is logged and gives null.
     */
    private static final String readTeamName(int team) {
        try {
            int start = team + 149;
            int pos = start + (((packedData[start] & 255) << 8 | packedData[start + 1] & 255) + 2);
            // The length covers the 2-byte UTF prefix as well as the string bytes.
            int length = ((packedData[pos] & 255) << 8 | packedData[pos + 1] & 255) + 2;
            return DataInputStream.readUTF(new DataInputStream(
                new ByteArrayInputStream(packedData, pos, length)
            ));
        } catch (Throwable t) {
            System.err.println("Error while loading team's name for a competition: " + t.toString());
        }
        return null;
    }

    private static final int[] decodeSlotCounts(int a, int b) {
        int max1 = entryData[(a * 3) + 2];
        int max2 = entryData[(b * 3) + 2];
        int total = max1 + max2;
        int baseRange = 0;
        // baseRange stays zero unless this read yields 5.
        if (Racer.randomInt(6) == 5) {
            baseRange = Racer.randomInt(3);
        }
        int shift = 0;
        if (selectedOption == 8 || selectedOption == 10 || (difficulty > 5 && currentRound < 3)) {
            shift = total >> 1;
        }
        // Values at or above total fall to the equal-count branch, so shift widens that branch.
        // With max1 4 and max2 2, shift is 3.
        int randomRoll = Racer.randomInt(total + shift);
        int ac, bc;
        // Here ac starts from bc + 1 and the next branch does the reverse.
        if (randomRoll < max1) {
            bc = Racer.randomInt(2);
            ac = (bc + 1) + Racer.randomInt((3 - bc) + baseRange);
        } else if (randomRoll < total) {
            ac = Racer.randomInt(2);
            bc = (ac + 1) + Racer.randomInt((3 - ac) + baseRange);
        } else {
            ac = bc = Racer.randomInt(2);
        }
        int[] r = new int[8];
        r[0] = ac;
        r[1] = bc;
        // r[2..4] tally a's counts and r[5..7] b's, so readBits(3) must stay below 3 here.
        for (int i = ac; i > 0; i--) {
            ++r[2 + Racer.randomInt(3)];
        }
        for (int i = bc; i > 0; i--) {
            ++r[5 + Racer.randomInt(3)];
        }
        return r;
    }

    /**
     * Selection sort of slots firstSlot to endSlot - 1 into order[firstSlot..], by points, then goal difference, then
     * goals scored. Full ties keep the lower index. Slot indices must be below 32 for the used
     * bitmask, and endSlot must not be below firstSlot.
     */
    private static final void buildOrder(int firstSlot, int endSlot) {
        int used = 0;
        for (int i = firstSlot; endSlot != i; ++i) {
            short max_w = -1, max_g = -128, max_gs = -1;
            int max_a = -1;
            for (int a = firstSlot; endSlot != a; ++a) {
                if ((used & (1 << a)) == 0) {
                    int statsBase = a << 4;
                    short w = countArray[statsBase];
                    short g = countArray[statsBase + 6];
                    short gs = countArray[statsBase + 4];
                    if (w > max_w) {
                        max_w = w;
                        max_g = g;
                        max_gs = gs;
                        max_a = a;
                    } else if (w == max_w) {
                        max_w = w;
                        if (g > max_g) {
                            max_g = g;
                            max_gs = gs;
                            max_a = a;
                        } else if (g == max_g) {
                            max_g = g;
                            if (gs > max_gs) {
                                max_w = w;
                                max_gs = gs;
                                max_a = a;
                            }
                        }
                    }
                }
            }
            order[i] = (byte) max_a;
            used |= (1 << max_a);
        }
    }

    /**
     * a and b are base offsets of 16-short records: +0 points, +1 wins, +2 draws, +3 losses, +4
     * goals for, +5 goals against, +6 difference, +7 last score. A 2-1 result gives a 3 points and
     * +1 difference, and gives b a loss and -1.
     */
    private static final void updateStats(int a, int b,
                                          short goalsA, short goalsB) {
        countArray[a + 7] = goalsA;
        countArray[b + 7] = goalsB;
        countArray[a + 4] += goalsA;
        countArray[a + 5] += goalsB;
        countArray[a + 6] += goalsA;
        countArray[a + 6] -= goalsB;
        countArray[b + 4] += goalsB;
        countArray[b + 5] += goalsA;
        countArray[b + 6] += goalsB;
        countArray[b + 6] -= goalsA;
        if (goalsA > goalsB) {
            ++countArray[a + 1];
            countArray[a] += 3;
            ++countArray[b + 3];
        } else if (goalsB > goalsA) {
            ++countArray[b + 1];
            countArray[b] += 3;
            ++countArray[a + 3];
        } else {
            ++countArray[b + 2];
            ++countArray[b];
            ++countArray[a + 2];
            ++countArray[a];
        }
    }

    /**
     * Clears the save for the current competition (9 cup, 8 lg, 10 ml), or all three when del is
     * set. Their flag bits are 2, 1 and 4. The config is saved in every case.
     */
    private static final void resetCompetitions(boolean del) {
        if (selectedOption == 9 || del) {
            flags &= -3;
            cupRecordSize = 0;
            deleteRecord("cup");
        }
        if (selectedOption == 8 || del) {
            flags &= -2;
            defaultRecordSize = 0;
            deleteRecord("lg");
        }
        if (selectedOption == 10 || del) {
            flags &= -5;
            mlRecordSize = 0;
            deleteRecord("ml");
        }
        saveConfig();
    }

    /**
     * Goes ahead only when slot 0 ranks first or second. Otherwise it returns false and changes no
     * table. teamCount must be a multiple of 8.
     */
    private static final boolean rebuildSlots() {
        int start;
        if (order[0] == 0) {
            start = 0;
        } else if (order[1] == 0) {
            start = 1;
        } else {
            return false;
        }

        dataTable[11][0] = 1;

        int half = teamCount >> 1;
        int[] newIdx = new int[half];
        int k = 0;

        for (int i = 0; i < teamCount; i += 8) {
            // From each group of eight ranked positions only 0, 1, 4 and 5 are kept. start swaps
            // each pair so slot 0 always lands in newIdx[0]. With start 0, a group gives order[0]
            // and order[5] to the first half and order[1] and order[4] to the second.
            newIdx[k] = order[i + start];
            newIdx[k + 1] = order[(i + 5) - start];
            newIdx[k + (half >> 1)] = order[(i + 1) - start];
            newIdx[k + (half >> 1) + 1] = order[i + 4 + start];
            k += 2;
        }

        String[] newSlotNames = new String[half];
        int[] newEntries = new int[half * 3];

        k = 0;
        for (int i = 0; i < half; i++) {
            int sourceSlot = newIdx[i];
            newSlotNames[i] = optionLabels[sourceSlot];
            newEntries[k++] = entryData[sourceSlot * 3];
            newEntries[k++] = entryData[sourceSlot * 3 + 1];
            newEntries[k++] = entryData[sourceSlot * 3 + 2];
        }

        optionLabels = newSlotNames;
        entryData = newEntries;
        teamCount = half;
        countArray = new short[teamCount << 1];
        bonusEnabled = false;

        return true;
    }

    /**
     * Draws one step per count. A set bit i of index moves the line up and a clear one moves it
     * down, and the step length doubles each time. Steps past maxH become a 16-pixel stub.
     */
    private static final void drawSlotBars(int x, int y, int len, int index, int maxH,
                                           boolean isRight) {
        short count;
        if ((count = countArray[(index << 1)]) > 0) {
            graphics.setColor(16711680);
            for (int i = 0; i < count; i++) {
                if (i >= maxH) {
                    if (!isRight) {
                        graphics.fillRect(x, y, 16, 1);
                    } else {
                        graphics.fillRect(x - 16, y, 16, 1);
                    }
                } else {
                    if (isRight) {
                        x -= 4;
                    }
                    graphics.fillRect(x, y, 4, 1);
                    if (!isRight) {
                        x += 4;
                    }
                    if ((index & (1 << i)) != 0) {
                        graphics.drawLine(x, y, x, y - len);
                        y -= len;
                    } else {
                        graphics.drawLine(x, y, x, y + len);
                        y += len;
                    }
                    len <<= 1;
                }
            }
        }
    }

    /**
     * Each level halves the span from 56, giving 56, 28, 14. At maxDepth the leaves are slots p
     * and p + 1, with the right side offset by 1 << maxDepth so it follows the left side's slots.
     */
    private static final void drawBracket(int x, int y, int matchIndex, int depth, int maxDepth,
                                          boolean isRight) {
        int len = 56 >> depth;
        int upperY = y - (len >> 1);
        int lowerY = y + (len >> 1);
        graphics.setColor(4868927);
        graphics.drawLine(x, upperY, x, lowerY);
        // Ticks and child brackets sit 4 pixels outward: to the left on the left side, to the
        // right on the right.
        if (!isRight) {
            x -= 4;
        }
        graphics.fillRect(x, upperY, 4, 1);
        graphics.fillRect(x, lowerY, 4, 1);
        if (isRight) {
            x += 4;
        }
        int p = matchIndex << 1;
        if (++depth >= maxDepth) {
            if (isRight) {
                p += 1 << maxDepth;
            }
            drawSlotBars(x, upperY, len >> 1, p, maxDepth, isRight);
            drawSlotBars(x, lowerY, len >> 1, p + 1, maxDepth, isRight);
            if (!isRight) {
                x -= 12;
            }
            drawFlag(x, upperY - 4, entryData[(p * 3) + 1]);
            drawFlag(x, lowerY - 4, entryData[((p + 1) * 3) + 1]);
            return;
        } else {
            drawBracket(x, upperY, p, depth, maxDepth, isRight);
            drawBracket(x, lowerY, p + 1, depth, maxDepth, isRight);
        }
    }

    /**
     * Round-robin pairing for slots * 2 entries. Entry 0 stays fixed and the rest rotate by one
     * per round, the round being currentRound. With slots 2 and currentRound 0 the result is [0,
     * 3, 1, 2], and with currentRound 1 it is [0, 1, 2, 3].
     */
    private static final byte[] buildPairs(int slots) {
        int end = slots << 1;
        byte[] awayIdx = new byte[slots];
        byte[] homeIdx = new byte[slots];
        byte[] r = new byte[end];
        // Values cycle through 1 to end - 1. currentRound must stay below end - 1 because the
        // first value is stored before the wrap check, and end must fit in a byte.
        byte next = (byte) (currentRound + 1);
        awayIdx[0] = 0;
        for (int i = 1; i < slots; ++i) {
            awayIdx[i] = next++;
            if (next == end) {
                next = 1;
            }
        }
        for (int i = slots; i-- > 0;) {
            homeIdx[i] = next++;
            if (next == end) {
                next = 1;
            }
        }
        for (int k = 0; k < slots; ++k) {
            int i = k << 1;
            r[i] = awayIdx[k];
            r[i + 1] = homeIdx[k];
        }
        return r;
    }

    /**
     * Reads 6 bytes per slot: wins and draws as single bytes, goals for and against as big-endian
     * shorts. Losses, points and difference are derived, so currentRound must hold the matches
     * played.
     */
    private static final int readSlotStats(byte[] input, int pos) {
        for (int i = 0; teamCount != i; ++i) {
            short winCount = (short) (input[pos++] & 255);
            short drawCount = (short) (input[pos++] & 255);
            short goalsFor = (short) (((input[pos++] & 255) << 8) | (input[pos++] & 255));
            short goalsAgainst = (short) (((input[pos++] & 255) << 8) | (input[pos++] & 255));
            int statsBase = i << 4;
            countArray[statsBase + 1] = winCount;
            countArray[statsBase + 2] = drawCount;
            countArray[statsBase + 4] = goalsFor;
            countArray[statsBase + 5] = goalsAgainst;
            countArray[statsBase + 3] = (short) (currentRound - winCount - drawCount);
            countArray[statsBase] = (short) (3 * winCount + drawCount);
            countArray[statsBase + 6] = (short) (goalsFor - goalsAgainst);
        }
        return pos;
    }

    /**
     * Mirrors readSlotStats. Only wins, draws and goals are stored, and wins or draws above 255 do
     * not survive the byte.
     */
    private static final int writeSlotStats(byte[] out, int pos) {
        for (int i = 0; teamCount != i; ++i) {
            int statsBase = i << 4;
            out[pos++] = (byte) countArray[statsBase + 1];
            out[pos++] = (byte) countArray[statsBase + 2];
            short goalsFor = countArray[statsBase + 4];
            out[pos++] = (byte) (goalsFor >> 8);
            out[pos++] = (byte) goalsFor;
            short goalsAgainst = countArray[statsBase + 5];
            out[pos++] = (byte) (goalsAgainst >> 8);
            out[pos++] = (byte) goalsAgainst;
        }
        return pos;
    }

    private static final void updatePlayerState() {
        int i, j, idx;
        if (bonusList != null) {
            int t = entryData[0];
            i = bonusList.length;
            while (i-- > 0) {
                int goal;
                byte state;
                // Bits 4-19 hold the team and bits 0-3 the player's squadNumber. Only entries for
                // team entryData[0] with a nonzero state are applied.
                if ((((goal = bonusList[i]) & 0xffff0) >> 4) == t) {
                    if ((state = (byte) ((goal & 7340032) >> 20)) == 0) {
                        continue;
                    }
                    int c = goal & 15;
                    j = NUM_FIELD_PLAYERS;
                    while (j-- > 0) {
                        if (c == players[j].squadNumber) {
                            players[j].bookingFlags = state;
                            if ((state & 4) == 4 || (state & 3) == 3) {
                                players[j].isSuspended = true;
                            }
                            break;
                        }
                    }
                }
            }
        }

        // Each starter marked isSuspended is swapped with the first bench player not suspended (11 to 15)
        // that matches, in turn, its own zone bit, then its zone group, then any zone. Each
        // formation takes 32 bytes of spriteData.
        idx = decodeIndex(0) << 5;
        for (i = 0; i < 11; i++) {
            if (!players[i].isSuspended) {
                continue;
            }
            int zone = 0;
            for (int pref = 0; pref < 3; pref++) {
                if (pref == 0) {
                    zone = (i == 0) ? 1 : (1 << spriteData[idx + (i * 3) - 1]);
                } else if (pref == 1) {
                    zone = ((zone & 192) != 0) ? 192
                            : ((zone & 56) != 0) ? 56
                            : 6;
                } else {
                    zone = -1;
                }

                for (j = 11; j < NUM_FIELD_PLAYERS; j++) {
                    if (players[j].isSuspended) {
                        continue;
                    }
                    if ((players[j].roleBit & zone) != 0) {
                        swapPlayers(i, j);
                        // Pushing pref past its limit ends the preference loop once a swap is
                        // made.
                        pref = 3;
                        break;
                    }
                }
            }
        }
    }

    private static final void pruneEvents(boolean PK) {
        // Compacts in place and keeps order. With PK, only states with bit 2 or both low bits set
        // survive. Entries with neither state nor counter are dropped, and an empty result is a
        // zero-length array.
        int oldSize = bonusList.length;
        int keptCount = 0;
        for (int k = 0; k < oldSize; ++k) {
            int value = bonusList[k];
            if (PK && ((value & 7340032) >> 20 & 4) != 4
                    && ((value & 7340032) >> 20 & 3) != 3) {
                value &= -7340033;
            }
            if ((value & -1048576) != 0) {
                bonusList[keptCount++] = value;
            }
        }
        int newSize = keptCount;
        int[] newbonusList = new int[newSize];
        System.arraycopy(bonusList, 0, newbonusList, 0, newSize);
        bonusList = newbonusList;
    }

    private static final void collectEvents() {
        int firstTeamId = teamRecords[0][0];
        int secondTeamId = teamRecords[1][0];

        int sliceSize = Game.scorerCards[0] != null ? Game.scorerCounts[0] + Game.scorerCounts[1] : 0;
        // Runs over the 16 squad players first, then over Game.scorerCards when the first one is
        // set.
        for (int i = 0; sliceSize + 16 != i; i++) {
            // Scorers keep this value, one step of the counter in bits 23 and up.
            int eventBits = 8388608;
            int playerKey = 0;

            if (i < 16) {
                Card player = players[i];

                playerKey = (firstTeamId << 4) + player.squadNumber;

                int mask;
                if ((mask = player.bookingFlags) == 0) {
                    continue;
                }

                // bookingFlags becomes a 3-bit state for bits 20-22. States with bit 2 or both
                // low bits set are cleared, and bit 16 maps to 4. Otherwise bit 1 implies bit 2
                // and bit 8 decides bit 1, so 1 becomes 2 and 9 becomes 3.
                if ((mask & 4) == 4 || (mask & 3) == 3) {
                    mask = 0;
                } else {
                    if ((mask & 16) != 0) {
                        mask = 4;
                    } else {
                        if ((mask & 1) != 0) mask |= 2;

                        if ((mask & 8) != 0) {
                            mask |= 1;
                        } else mask &= -2;
                    }
                }
                // Clearing bits 8 and 16 keeps the state within the three bits shifted to 20-22.
                eventBits = ((mask &= -25) << 20);
            } else {
                Card scorer;

                if ((scorer = Game.scorerCards[i - 16]).team == 0) {
                    playerKey = (firstTeamId << 4) + scorer.squadNumber;
                } else {
                    playerKey = (secondTeamId << 4) + scorer.squadNumber;
                }
            }

            if (bonusList != null) {
                int j = bonusList.length;
                while (j-- > 0) {
                    if ((bonusList[j] & 1048575) == playerKey) {
                        // A player overwrites the state bits of an existing entry, while a scorer
                        // adds one to its counter.
                        if (i < 16) {
                            bonusList[j] &= -7340033;
                            bonusList[j] |= eventBits;
                        } else {
                            bonusList[j] += eventBits;
                        }
                        break;
                    }
                }
                // No entry has this key, so the list grows by one.
                if (j < 0) {
                    int[] oldbonusList = bonusList;
                    bonusList = new int[bonusList.length + 1];
                    System.arraycopy(oldbonusList, 0, bonusList, 0, oldbonusList.length);
                    bonusList[bonusList.length - 1] = (playerKey | eventBits);
                }
            } else {
                (bonusList = new int[1])[0] = (playerKey | eventBits);
            }
        }
    }

    private static final void addStats(int[] log, int leftTeamIndex, int rightTeamIndex) {
        if (log[0] == 0 && log[1] == 0) {
            return;
        }
        int i, playerKey = 0, value, n = (bonusList == null) ? 0 : bonusList.length;
        int leftTeamId = entryData[(leftTeamIndex * 3)];
        int rightTeamId = entryData[(rightTeamIndex * 3)];

        // log[2..4] belong to the left team and log[5..7] to the right, the layout
        // decodeSlotCounts returns.
        for (int tallyIndex = 0; tallyIndex < 6; tallyIndex++) {
            if ((value = log[tallyIndex + 2]) == 0) {
                continue;
            }

            if (tallyIndex < 3) {
                // Categories 0 to 2 of each side map to player keys 10, 9 and 8. For left team 5
                // and tallyIndex 1 the key is 5 * 16 + 9 = 89.
                playerKey = (leftTeamId << 4) + 10 - tallyIndex;
            } else {
                playerKey = (rightTeamId << 4) + 10 - (tallyIndex - 3);
            }

            for (i = 0; i < n; i++) {
                if ((bonusList[i] & 1048575) == playerKey) {
                    bonusList[i] += (value << 23);
                    break;
                }
            }

            if (i == n) {
                int[] oldBonusList = bonusList;
                bonusList = new int[++n];
                if (i != 0) {
                    System.arraycopy(oldBonusList, 0, bonusList, 0, i);
                }
                bonusList[i] = (playerKey | value << 23);
            }
        }
    }

    /**
     * Sorts by the counter in bits 23 and up, largest first, swapping any smaller counter into the
     * tail. Equal counters may change order. bonusList must not be null.
     */
    private static final void sortEvents() {
        int tailIndex = bonusList.length;
        while (tailIndex-- > 1) {
            int min = bonusList[tailIndex] >>> 23;
            int scanIndex = tailIndex;
            while (scanIndex-- > 0) {
                int key = bonusList[scanIndex] >>> 23;
                if (min > key) {
                    min = key;
                    int temp = bonusList[tailIndex];
                    bonusList[tailIndex] = bonusList[scanIndex];
                    bonusList[scanIndex] = temp;
                }
            }
        }
    }

    /**
     * Styles 1 and 2 last 24 ticks and style 3 lasts 54. Other values add baseTicks as a pause before
     * the 24-tick animation.
     */
    public static final void setMessage(String message, int styleCode) {
        GameCanvas.messageText = message;
        GameCanvas.messageStyle = styleCode;

        if (styleCode != 1 && styleCode != 2) {
            if (styleCode == 3) {
                GameCanvas.messageTicks = 54;
            } else {
                GameCanvas.messageTicks = 24 + baseTicks;
            }
        } else {
            GameCanvas.messageTicks = 24;
        }
    }

    public static final void drawMessage(int x) {
        // Returns before the decrement, so the count never goes below zero.
        if (0 == messageTicks) {
            return;
        }

        // Style 3 draws nothing until 48 ticks remain.
        int delay = (messageStyle == 3) ? 24 : 0;
        int maxHeight;
        if (messageTicks - delay <= 24) {

            switch (messageStyle) {
                case 1:
                    maxHeight = 15;
                    break;

                case 3:
                    maxHeight = 26;
                    break;

                default:
                    maxHeight = 16;
            }
            int barHeight;
            if (messageTicks - delay >= 21) {
                // The bar grows over 3 ticks, centred on y 74. With maxHeight 15 and 22 ticks left
                // it is 10 pixels tall.
                barHeight = (((24 - messageTicks) + delay) * maxHeight) / 3;
            } else {
                barHeight = (3 < messageTicks) ? maxHeight : ((messageTicks) * maxHeight) / 3;
            }

            int baseSpace = 74 - (barHeight >> 1);
            int endSpace = baseSpace + barHeight;

            if (3 < messageTicks && messageTicks - delay < 21) {
                int baseWidth;

                if (messageTicks - delay >= 18) {
                    // The lines widen to the full 128 pixels over 3 ticks. With 20 ticks left the
                    // width is 42.
                    baseWidth = (128 * (21 - messageTicks + delay)) / 3;
                } else {
                    baseWidth = (6 < messageTicks) ? 128 : ((128 * (messageTicks - 3)) / 3);
                }

                graphics.setColor(13028242);
                graphics.fillRect(128 - baseWidth, baseSpace - 1, baseWidth, 1);
                graphics.fillRect(0, endSpace, baseWidth, 1);
                graphics.fillRect(128 - baseWidth + 8, baseSpace - 3, baseWidth, 1);
                graphics.fillRect(0, endSpace + 2, baseWidth - 8, 1);

                if (6 < messageTicks && messageTicks - delay < 18) {
                    switch (messageStyle) {
                        case 1:
                            // The banner is drawn with labelFont, and normalFont is restored
                            // afterwards.
                            setRenderer(labelFont, labelCharMap);
                            drawText("G O A L !", (128 >> 1), 74, (1 << 1) | (1 << 0));
                            setRenderer(normalFont, normalCharMap);
                            break;

                        case 3:
                            // x is reused as the first row's y position.
                            x = baseSpace + (lineHeight | 1);
                            int secondRowY = (endSpace - 1) - lineHeight;

                            graphics.drawImage(arrowOnImage, 15, x, 3);
                            graphics.drawImage(arrowOffImage, 113, secondRowY, 3);

                            drawText(summaryLines[0], 30, x, 6);
                            drawText(summaryLines[2], 128 - 30, secondRowY, 10);
                            break;

                        default:
                            setRenderer(labelFont, labelCharMap);
                            drawText(messageText, (128 >> 1), 74, (1 << 1) | (1 << 0));
                            setRenderer(normalFont, normalCharMap);
                    }
                }
            }
        }

        // The countdown halts while the match is paused.
        if (!Game.paused) {
            messageTicks--;
        }
    }

    private static void drawExtra(int x, int y, int anchor) {
        graphics.drawImage(extraImage, x, y, anchor);
    }

    /**
     * Drawing happens only when activeScreen is not 0, but key handling runs on every call.
     * Cards 0 to 10 are on the field and 11 to 15 are on the bench.
     */
    private static final void drawCardScreen() {
        if (activeScreen != 0) {
            drawBackground();
            drawHeader(16, headerYAlt);
            drawPanelHeader(0, 15, 76, 128, 0);
            graphics.drawImage(arrowOnImage, 91, 17, 20);
            drawText(summaryLines[1], 126, 21, 10);
            graphics.setColor(0);
            graphics.fillRect(0, 40, 85, 86);
            if (firstVisible > 0) {
                graphics.drawRegion(arrowImage, 5, 0, 5, 6, 5, 83, 34, 24);
            }
            if (lastVisible < 16) {
                graphics.drawRegion(arrowImage, 5, 0, 5, 6, 6, 83, 127, 24);
            }
            int rowY = 41;
            for (int index = firstVisible; index < lastVisible; index++) {
                int iconColor = 3883323;
                if ((index & 1) != 0) {
                    iconColor = 6648165;
                }
                int rowColor;
                if (selectedIndex != index) {
                    if (markedIndex == index) {
                        rowColor = 8766418;
                    } else if ((index & 1) != 0) {
                        if (index < 11) {
                            rowColor = 11251334;
                        } else {
                            rowColor = 7580020;
                        }
                    } else if (index < 11) {
                        rowColor = 13948852;
                    } else {
                        rowColor = 9553549;
                    }
                } else {
                    rowColor = accentColor;
                    Card partner;
                    if ((partner = players[selectedIndex].partner) != null) {
                        graphics.setColor(0);
                        graphics.fillRect(2, 19, 74, 14);
                        drawPositionTag(partner.roleBit, 3, 20);
                        if (selectedIndex < 11) {
                            graphics.setColor(9553549);
                        } else {
                            graphics.setColor(13948852);
                        }
                        graphics.fillRect(19, 20, 56, 12);
                        drawText(partner.name, 47, 26, 3);
                    }
                }
                graphics.setColor(iconColor);
                graphics.fillRect(1, rowY, 10, 12);
                graphics.setClip(2, rowY + 2, 8, 8);
                // The icon strip holds 8-pixel cells. The clip leaves only the cell chosen by size
                // visible.
                graphics.drawImage(iconImage, 2 - (players[index].side << 3), rowY + 2, 20);
                // This restores the full-screen clip so that later drawing is not cut off.
                graphics.setClip(0, 0, 128, 149);
                if (!hasScrolled) {
                    if (index < 11) {
                        drawPositionTag(cachedTable[index * 3 + 2], 12, rowY);
                    } else {
                        drawPositionTag(players[index].roleBit, 12, rowY);
                    }
                } else {
                    graphics.setColor(2894892);
                    graphics.fillRect(12, rowY, 15, 12);
                    graphics.setColor(12566463);
                    graphics.fillRect(12, rowY + 4, 15, 4);
                    if (players[index].energy < 32768) {
                        graphics.setColor(13115938);
                    } else {
                        graphics.setColor(3117877);
                    }
                    // Energy is a 16.16 fraction with 65536 as full. Multiplication binds before
                    // the shift, so the bar is (15 * energy) >> 16; for example, energy 32768
                    // fills 7 of 15 pixels.
                    graphics.fillRect(12, rowY + 4, 15 * players[index].energy >> 16, 4);
                    graphics.setColor(0);
                    graphics.drawRect(12, rowY + 4, 15, 4);
                }
                graphics.setColor(rowColor);
                graphics.fillRect(28, rowY, 56, 12);
                drawText(players[index].name, 29, rowY + 6, 6);
                // Marker bits: 2 red, 4 yellow, 16 second yellow; 1 and 8 make the marker before them blink
                byte flags;
                int marker;
                // The marker codes this chain yields are 2 (red), 3 (red, blinking), 4 (yellow), 5
                // (yellow, blinking), 21 (blinking yellow plus a steady second yellow) and 29
                // (both yellows blinking).
                if ((flags = players[index].bookingFlags) == 0) {
                    marker = 0;
                } else if ((flags & 0x10) != 0) {
                    marker = 2;
                } else if ((flags & 4) != 0) {
                    marker = 3;
                } else if ((flags & 3) == 0) {
                    marker = 4;
                } else if ((flags & 8) != 0) {
                    marker = 21;
                } else if ((flags & 3) == 3) {
                    marker = 29;
                } else {
                    marker = 5;
                }
                // A blinking marker is hidden whenever bits 1 and 2 of animFrame are both clear,
                // so it shows for 6 of every 8 timer values.
                if ((marker & 6) != 0 && ((marker & 1) == 0 || (animFrame & 6) != 0)) {
                    if ((marker & 2) != 0) {
                        graphics.setColor(16711680);
                    } else {
                        graphics.setColor(16770048);
                    }
                    // The shift binds after the subtraction, so this centers the marker in the
                    // 12-pixel row. With lineHeight 8, the marker starts at rowY + 3.
                    graphics.fillRect(80, rowY + (12 - lineHeight >> 1) + 1, 4, lineHeight);
                    graphics.setColor(0);
                    graphics.drawRect(80, rowY + (12 - lineHeight >> 1) + 1, 3, lineHeight - 1);
                }
                if ((marker & 0x10) != 0 && ((marker & 8) == 0 || (animFrame & 6) != 0)) {
                    graphics.setColor(16770048);
                    graphics.fillRect(78, rowY + (12 - lineHeight >> 1) + 2, 4, lineHeight);
                    graphics.setColor(0);
                    graphics.drawRect(78, rowY + (12 - lineHeight >> 1) + 2, 3, lineHeight - 1);
                }
                rowY += 12;
            }
            drawPanel(86, 31, 42, 40);
            if (markedIndex != -1) {
                drawCompareRadar(players[markedIndex], players[selectedIndex]);
            } else {
                drawCompareRadar(null, players[selectedIndex]);
            }
            graphics.setColor(13948852);
            graphics.fillRect(95, 72, 24, 52);
            graphics.setColor(0);
            graphics.drawRect(95, 72, 23, 51);
            int tagY = 74;
            drawPositionTag(players[selectedIndex].roleBit, 99, 74);
            // Up to three set skill bits; empty slots are filled once all eight bits are checked
            int bit = 0;
            int shown = 0;
            // The loop always ends, because every pass after bit 7 adds one empty slot. The tag
            // receives the bit's value, not its index.
            while (shown < 3) {
                if (bit >= 8) {
                    tagY += 12;
                    graphics.setColor(10725237);
                    graphics.fillRect(99, tagY, 15, 12);
                    shown++;
                } else {
                    int skill;
                    if ((skill = players[selectedIndex].extraRoles & 1 << bit) != 0) {
                        tagY += 12;
                        drawPositionTag(skill, 99, tagY);
                        shown++;
                    }
                }
                bit++;
            }
        }
        drawSoftKeys(false);
        // Key bit 0x100 leaves this screen for the state stored in keyCode.
        if ((keyPressed & 0x100) != 0) {
            nextState = keyCode;
            return;
        }
        if ((keyPressed & 0x10) != 0) {
            // Scrolling keeps a 7-row window over the 16 cards. Moving up past card 0 jumps to the
            // last window, rows 9 to 15.
            if (--selectedIndex < firstVisible) {
                if (firstVisible > 0) {
                    firstVisible--;
                    lastVisible--;
                    return;
                }
                lastVisible = 16;
                firstVisible = 16 - 7;
                selectedIndex = lastVisible - 1;
                return;
            }
        } else if ((keyPressed & 0x20) != 0) {
            // Moving down past card 15 jumps back to the first window, rows 0 to 6.
            if (++selectedIndex >= lastVisible) {
                if (lastVisible < 16) {
                    firstVisible++;
                    lastVisible++;
                    return;
                }
                firstVisible = 0;
                lastVisible = 7;
                selectedIndex = 0;
                return;
            }
        } else {
            if ((keyPressed & 0xc) != 0) {
                hasScrolled = !hasScrolled;
                return;
            }
            if ((keyPressed & 1) != 0) {
                if (markedIndex == -1) {
                    markedIndex = selectedIndex;
                    accentColor = 14802767;
                    return;
                }
                if (markedIndex != selectedIndex) {
                    // Both on the field or both on the bench: plain swap
                    if ((markedIndex < 11) ^ (selectedIndex >= 11)) {
                        swapPlayers(markedIndex, selectedIndex);
                    } else {
                        Card fieldPlayer;
                        Card benchPlayer;
                        if (markedIndex < 11) {
                            fieldPlayer = players[markedIndex];
                            benchPlayer = players[selectedIndex];
                        } else {
                            fieldPlayer = players[selectedIndex];
                            benchPlayer = players[markedIndex];
                        }
                        // A bench card whose pairRole is 2 cannot be paired. Below, role 2 marks
                        // the field card going out and role 1 marks the bench card coming in.
                        if (benchPlayer.pairRole == 2) {
                            return;
                        }
                        if (fieldPlayer.locked || benchPlayer.locked) {
                            return;
                        }
                        // Outside a match, a field and bench card simply trade places. During a
                        // match, the choice is recorded as a pending substitution instead.
                        if (Game.players == null) {
                            swapPlayers(markedIndex, selectedIndex);
                        } else if (fieldPlayer.partner != null) {
                            // Choosing the same two paired cards again undoes their pairing and
                            // gives the substitution back. Any other choice involving a paired
                            // field card is ignored.
                            if (benchPlayer.partner != fieldPlayer) {
                                return;
                            }
                            fieldPlayer.pairRole = 0;
                            fieldPlayer.partner = null;
                            benchPlayer.pairRole = 0;
                            benchPlayer.partner = null;
                            substitutionCount--;
                        } else {
                            // At most three substitutionCount can be pending at once, and a bench card
                            // can only be paired once.
                            if (benchPlayer.partner != null || substitutionCount >= 3) {
                                return;
                            }
                            fieldPlayer.pairRole = 2;
                            fieldPlayer.partner = benchPlayer;
                            benchPlayer.pairRole = 1;
                            benchPlayer.partner = fieldPlayer;
                            substitutionCount++;
                        }
                    }
                }
                // This point is reached only when the second choice was accepted or repeated the
                // first. The early returns above keep the first choice marked.
                markedIndex = -1;
                accentColor = 8766418;
            }
        }
    }

    /**
     * This is a grid-navigation overload and not the Runnable entry point. Its window is two rows
     * tall, since lastVisible is always firstVisible + 2 * columns.
     */
    private static final void run(int count, int columns, int rows) {
        if ((keyPressed & 8) != 0) {
            // Moving right past the end of a row wraps to that row's first cell. Inside a short
            // last row, subtracting count % columns does the same; for example, with count 8 and 3
            // columns, index 7 goes to 6.
            if (++selectedIndex % columns == 0) {
                selectedIndex -= columns;
                return;
            }
            if (selectedIndex >= count) {
                selectedIndex -= count % columns;
                return;
            }
        } else if ((keyPressed & 4) != 0) {
            if (selectedIndex % columns != 0) {
                selectedIndex--;
                return;
            }
            // Moving left from the first column jumps to the row's last cell. If that cell lies
            // beyond count, it is pulled back to the last real item; for example, with count 8 and
            // 3 columns, index 6 goes to 7.
            if ((selectedIndex += columns - 1) >= count) {
                selectedIndex -= columns - count % columns;
                return;
            }
        } else if ((keyPressed & 0x30) != 0) {
            if ((keyPressed & 0x10) != 0) {
                // Moving up from the top row goes to the same column in the last row. Taller grids
                // clamp to the last item; two-row grids fall back a row if that column is empty.
                if (selectedIndex < columns) {
                    selectedIndex = columns * (rows - 1) + selectedIndex;
                    if (rows > 2) {
                        if (selectedIndex >= count) {
                            selectedIndex = count - 1;
                        }
                        firstVisible = (rows - 2) * columns;
                    } else {
                        if (selectedIndex >= count) {
                            selectedIndex -= columns;
                        }
                        firstVisible = 0;
                    }
                } else if ((selectedIndex -= columns) < firstVisible) {
                    firstVisible -= columns;
                }
            } else if ((keyPressed & 0x20) != 0) {
                // Moving down into the short last row clamps to the last item. Moving past the
                // grid wraps to the same column in the top row.
                if ((selectedIndex += columns) >= count) {
                    if (rows > 2 && selectedIndex < rows * columns) {
                        selectedIndex = count - 1;
                        firstVisible = (rows - 2) * columns;
                    } else {
                        selectedIndex %= columns;
                        firstVisible = 0;
                    }
                } else if (selectedIndex >= lastVisible) {
                    firstVisible += columns;
                }
            }
            lastVisible = firstVisible + (columns << 1);
        }
    }

    private static final void loadDisclaimer() {
        openResource("/i");
        buildInverseMap(normalCharMap, 635, 123);
        Sprite sheet = new Sprite(1, Game.readBytes(758, 492), null);
        normalFont = sheet;
        sheet.imgSet[0] = Game.loadImage(1250, 1187);
        normalFont.regionRects[0] = Game.readBytes(2437, 476);
        normalFont.setFrame(0);
        setRenderer(normalFont, normalCharMap);
        clearBuffers();
        disclaimerText = null;
        openResource("/disclaimer");
        if (resourceStream != null) {
            try {
                byte[] buffer = new byte[resourceStream.available()];
                resourceStream.read(buffer);
                disclaimerText = new String(buffer);
            } catch (IOException ioexception) {
            }
        }
        clearBuffers();
        // Without a disclaimer resource, the screen is skipped and the state goes straight to 3.
        if (disclaimerText == null) {
            nextState = 3;
            return;
        }
        // Drop carriage returns, turn newlines into '|' and wrap lines wider than 120 pixels
        int wordEnd = 0;
        int lineStart = 0;
        int length = disclaimerText.length();
        for (int pos = 0; pos < length; pos++) {
            // Removing a carriage return moves the next character into pos, so the newline test
            // below sees that character.
            if (disclaimerText.indexOf(13, pos) == pos) {
                disclaimerText = new StringBuffer().append(disclaimerText.substring(0, pos))
                        .append(disclaimerText.substring(pos + 1, length)).toString();
                length = disclaimerText.length();
            }
            if (disclaimerText.indexOf(10, pos) == pos) {
                disclaimerText = new StringBuffer().append(disclaimerText.substring(0, pos)).append('|')
                        .append(disclaimerText.substring(pos + 1, length)).toString();
                length = disclaimerText.length();
                lineStart = pos;
            } else if (disclaimerText.charAt(pos) == ' ' || disclaimerText.charAt(pos) == '|') {
                int nextSpace = disclaimerText.indexOf(32, wordEnd + 1);
                // The last word runs to the end of the text.
                if (nextSpace < 0) {
                    nextSpace = length;
                }
                // If the line would pass 120 pixels with the next word added, the space before
                // that word becomes a line break.
                if (measureString(disclaimerText.substring(lineStart, nextSpace)) > 120) {
                    lineStart = wordEnd;
                    // Only one character is replaced, so the length stays correct without being
                    // measured again.
                    disclaimerText = new StringBuffer().append(disclaimerText.substring(0, lineStart)).append('|')
                            .append(disclaimerText.substring(lineStart + 1, length)).toString();
                }
                wordEnd = nextSpace;
                // The loop skips ahead to the next space, so each word is measured only once.
                pos = nextSpace;
            }
        }
        pageTimer = 54;
    }

    private static final void initMenu() {
        selectedIndex = 0;
        strings = tertiaryStrings;
        // Menu entries are triples: a string index, 0, and -1.
        menuItems = new int[18];
        for (int item = 0; item < 6; item++) {
            int base = item * 3;
            menuItems[base] = item + 22;
            menuItems[base + 1] = 0;
            menuItems[base + 2] = -1;
        }
        initMenu(-1, 1);
    }

    private static final void initLevelSelect() {
        selectedIndex = 0;
        int[] levels = dataTable[4];
        // Entry 0 of dataTable[4] is not a level. For example, a table of length 5 gives 4 menu
        // items.
        int count = levels.length - 1;
        menuItems = new int[count * 3];
        for (int item = 0; item < count; item++) {
            int base = item * 3;
            menuItems[base] = levels[item + 1];
            menuItems[base + 1] = 0;
            menuItems[base + 2] = -1;
        }
        initMenu(-1, 1);
        confirmLabelId = 208;
        backLabelId = -1;
    }

    private static final void resetGame() {
        // Each case drops exactly the three entries it skips below. Without demoMode, the
        // first three are skipped. With both flags, the group starting at 163 is skipped. Without
        // hasSecondaryLink, the group starting at 139 is skipped. With neither flag, two groups are
        // dropped, so the length falls by 6.
        int length = boardLinks[0].length;
        if (!demoMode && !hasSecondaryLink) {
            length -= 6;
        } else {
            length -= 3;
        }
        int source;
        if (demoMode) {
            source = 0;
        } else {
            source = 3;
        }
        menuItems = new int[length];
        for (int item = 0; item < length; item++) {
            if (demoMode && hasSecondaryLink && boardLinks[0][source] == 163) {
                source += 3;
            } else if (!hasSecondaryLink && boardLinks[0][source] == 139) {
                source += 3;
            }
            menuItems[item] = boardLinks[0][source++];
        }
        initMenu(36, 1);
        confirmLabelId = 208;
        backLabelId = -1;
        dataTable[12][0] = 1;
        dataTable[11][0] = 1;
        selectedOption = -1;
        difficulty = -1;
        firstPick = -1;
        secondPick = -1;
        cellIndexA = -1;
        cellIndexB = -1;
        // Dropping these references before System.gc lets the memory be reclaimed before the next
        // pairData load.
        arrowOnImage = null;
        arrowOffImage = null;
        kitImages = null;
        pitchImages = null;
        players = null;
        teamRecords[0] = null;
        teamRecords[1] = null;
        entryData = null;
        countArray = null;
        order = null;
        permutation = null;
        bonusList = null;
        System.gc();
        Thread.yield();
    }

    private static final void drawResultScreen() {
        if (activeScreen != 0) {
            drawBackground();
            drawHeader(97, headerYAlt);
            // Each bracket level adds 8 pixels of width and 56 >> level pixels of height. For
            // example, 3 levels give a 90 x 114 box at x = 19.
            int boxWidth = (pageIndex << 3) + 66;
            int boxHeight = 16;
            for (int level = 0; level < pageIndex; level++) {
                boxHeight += 56 >> level;
            }
            int boxX = 128 - boxWidth >> 1;
            graphics.setColor(7042411);
            graphics.fillRect(boxX, 20, boxWidth, boxHeight);
            graphics.setColor(13948852);
            graphics.fillRect(boxX + 2, 22, boxWidth - 4, boxHeight - 4);
            int centerY = 20 + (boxHeight >> 1);
            graphics.setColor(4868927);
            graphics.fillRect(48, centerY, 32, 1);
            drawBracket(48, centerY, 0, 0, pageIndex, false);
            drawBracket(80, centerY, 0, 0, pageIndex, true);
            int imageY = 20 + (boxHeight - 32 >> 1);
            // Result frames are stacked 32 pixels apart in one image. The clip shows only the
            // frame picked by difficulty, and any other type shows frame 4.
            graphics.setClip(50, imageY, 28, 32);
            int frameIndex;
            switch (difficulty) {
                case 5:
                    frameIndex = 1;
                    break;
                case 6:
                    frameIndex = 0;
                    break;
                case 7:
                    frameIndex = 2;
                    break;
                case 8:
                    frameIndex = 3;
                    break;
                default:
                    frameIndex = 4;
                    break;
            }
            graphics.drawImage(miscImage, 64, imageY - (frameIndex << 5), 17);
            graphics.setClip(0, 0, 128, 149);
        }
        drawSoftKeys(false);
        if (softKeyAction == 2) {
            // While rounds remain and the game is not over, the away team is cleared so that the
            // next state reloads it.
            if (currentRound != roundCount && !gameOver) {
                if (currentRound != 0) {
                    nextState = 5;
                } else {
                    nextState = 37;
                }
                secondPick = -1;
                arrowOffImage = null;
                return;
            }
            nextState = 51;
            return;
        }
        if (softKeyAction == 1) {
            if (bonusList != null && currentRound < roundCount && !gameOver) {
                nextState = 25;
                return;
            }
            nextState = 33;
        }
    }

    private static final void drawHighScores() {
        if (activeScreen != 0) {
            drawBackground();
            drawHeader(246, headerY);
            drawMenuFooter(30, 128);
            int rowY = 30;
            drawSeparator(0, 27, 128);
            // At most five rows: after one round the list may hold fewer entries.
            for (int rank = 0; rank < 5 && rank < bonusList.length; rank++) {
                // Entry layout: bits 4..19 team offset, bits 0..3 player slot, bits 23..31 goals
                int entry = bonusList[rank];
                // The goals field uses an unsigned shift, so a count in the top bits never comes
                // out negative. The player slot selects a 2-byte big-endian name offset at
                // teamOffset + 116 + slot * 2; for example, slot 3 reads from teamOffset + 122.
                int teamOffset = (entry & 0xffff0) >> 4;
                int pointer = teamOffset + 116 + ((entry & 0xf) << 1);
                int nameOffset = ((packedData[pointer] & 0xff) << 8 | packedData[pointer + 1] & 0xff) + 5;
                int goals = (entry & ~0x7fffff) >>> 23;
                graphics.setColor(13948852);
                graphics.fillRect(0, rowY, 100, 16);
                graphics.setColor(10725237);
                graphics.fillRect(100, rowY, 28, 16);
                drawText(new StringBuffer().append(rank + 1).append(" .").toString(), 13, rowY + 8, 10);
                drawFlag(15, rowY + 4, packedData[teamOffset]);
                // A failing name only leaves this row without a name. The other rows are still
                // drawn.
                try {
                    // The 2-byte length prefix is counted in, because readUTF expects an unsigned
                    // 16-bit length followed by the encoded text.
                    int nameLength = ((nameData[nameOffset] & 0xff) << 8 | nameData[nameOffset + 1] & 0xff) + 2;
                    drawText(DataInputStream.readUTF(
                            new DataInputStream(new ByteArrayInputStream(nameData, nameOffset, nameLength))), 30,
                            rowY + 8, 6);
                } catch (Throwable throwable) {
                    System.err.println(new StringBuffer().append("Error while loading scorer's name: ")
                            .append(throwable.toString()).toString());
                }
                drawText(String.valueOf(goals), 114, rowY + 8, 3);
                rowY += 16;
                graphics.setColor(7567178);
                graphics.fillRect(0, rowY++, 128, 1);
            }
            drawSeparator(0, rowY, 128);
        }
        drawSoftKeys(false);
        if (softKeyAction == 2) {
            nextState = keyCode;
        }
    }

    private static final void drawPairList() {
        if (activeScreen != 0) {
            drawBackground();
            drawHeader(196, headerY);
            if (firstVisible > 0) {
                graphics.drawRegion(arrowImage, 5, 0, 5, 6, 5, 64, 16, 17);
            }
            if (firstVisible + 6 < pairCount) {
                graphics.drawRegion(arrowImage, 5, 0, 5, 6, 6, 64, 125, 17);
            }
            int visible;
            if (pairCount > 6) {
                visible = 6;
            } else {
                visible = pairCount;
            }
            int rowY = 25;
            drawSeparator(0, 22, 128);
            for (int row = 0; row < visible; row++) {
                int pair = row + firstVisible;
                byte homeTeam = pairData[pair << 1];
                byte awayTeam = pairData[(pair << 1) + 1];
                if ((pair & 1) != 0) {
                    graphics.setColor(10725237);
                } else if (pair == 0) {
                    graphics.setColor(8766418);
                } else {
                    graphics.setColor(13948852);
                }
                graphics.fillRect(0, rowY, 128, 16);
                drawFlag(12, rowY + 4, entryData[homeTeam * 3 + 1]);
                drawText(optionLabels[homeTeam], 28, rowY + 8, 6);
                drawFlag(104, rowY + 4, entryData[awayTeam * 3 + 1]);
                drawText(optionLabels[awayTeam], 100, rowY + 8, 10);
                drawText("-", 64, rowY + 8, 3);
                // Scores are shown only when keyCode is 48 or when play is finished.
                if (keyCode == 48 || currentRound == roundCount || gameOver) {
                    int homeScoreIndex;
                    int awayScoreIndex;
                    if (selectedOption == 9 && !bonusEnabled) {
                        homeScoreIndex = (homeTeam << 1) + 1;
                        awayScoreIndex = (awayTeam << 1) + 1;
                    } else {
                        // Scores are stored as 16 shorts per team at offset 7, except in game
                        // table 9 before its final stage, which uses 2 shorts per team at offset
                        // 1. For example, team 3 reads index 55 or index 7.
                        homeScoreIndex = (homeTeam << 4) + 7;
                        awayScoreIndex = (awayTeam << 4) + 7;
                    }
                    drawText(String.valueOf(countArray[homeScoreIndex]), 57, rowY + 8, 10);
                    drawText(String.valueOf(countArray[awayScoreIndex]), 71, rowY + 8, 6);
                }
                rowY += 16;
            }
            drawSeparator(0, rowY, 128);
        }
        drawSoftKeys(false);
        if (softKeyAction == 2 && bonusList != null && currentRound < roundCount && !gameOver) {
            nextState = 25;
            return;
        }
        if (softKeyAction == 1 && keyCode == 48 || softKeyAction == 2) {
            if (selectedOption != 9) {
                nextState = 31;
                return;
            }
            if (bonusEnabled) {
                nextState = 32;
                return;
            }
            nextState = 30;
            return;
        }
        if (softKeyAction == 1) {
            // The first pair is the next match. The home shirt is kept if it already exists, while
            // the away team record is always read from "/o" and its shirt rebuilt.
            if (!gameOver) {
                firstPick = pairData[0];
                if (arrowOnImage == null) {
                    arrowOnImage = createFramedImage(fontImage, teamRecords[0][1], 12, 8, 7);
                }
                secondPick = pairData[1];
                openResource("/o");
                loadMainData(0, 23037);
                closeInput();
                loadTeamSlot(1, entryData[secondPick * 3]);
                clearBuffers();
                arrowOffImage = createFramedImage(fontImage, teamRecords[1][1], 12, 8, 7);
                nextState = 38;
                return;
            }
        } else if ((keyPressed & 0x10) != 0) {
            if (firstVisible > 0) {
                firstVisible--;
                return;
            }
        } else if ((keyPressed & 0x20) != 0 && firstVisible + 6 < pairCount) {
            firstVisible++;
        }
    }

    private static final void loadPageTable() {
        setStateTimer();
        if (selectedOption == 34) {
            menuItems = boardLinks[11];
            forceRedraw = false;
        } else {
            // Outside competition 34, a copy without the last nine entries is used. Competition 34
            // uses the table itself. The table needs at least nine entries.
            menuItems = new int[boardLinks[11].length - 9];
            for (int idx = 0; idx < menuItems.length; idx++) {
                menuItems[idx] = boardLinks[11][idx];
            }
        }
        initMenu(36, 4);
        confirmLabelId = 208;
        backLabelId = 1;
    }

    private static final void updateMenuList() {
        if (activeScreen != 0) {
            drawBackground();
            drawHeader(0, headerY);
            drawPanelHeader(0, 17, 5, 128, 2);
            drawValueArrows(0, 29, 94, 23);
            int y = 32;
            // optionOffset 0 shows the about entries from firstVisible up to lastVisible. optionOffset 1
            // shows the label list.
            if (optionOffset == 0) {
                drawText(strings[161], 64, 23, 3);
                for (int idx = firstVisible; idx < lastVisible; idx++) {
                    String text = "";
                    if (idx == 0) {
                        text = midlet.getAppProperty("MIDlet-Name");
                    } else {
                        // itemKeys holds pairs with the key at even indexes. Key 291 builds the
                        // version line.
                        int key = itemKeys[idx << 1];
                        if (key == 291) {
                            text = text + strings[key] + ' ' + midlet.getAppProperty("MIDlet-Version");
                            String build = midlet.getAppProperty("MIDlet-Build");
                            // getAppProperty returns null for an attribute the descriptor lacks,
                            // so the build part appears only when MIDlet-Build is declared.
                            if (build != null) {
                                text = text + " - " + strings[11] + ' ' + build;
                            }
                        } else {
                            text = tertiaryStrings[key];
                        }
                    }
                    // Each row is as tall as its wrapped text plus 10 px, so y advances by a
                    // varying amount.
                    textWidth = measureLines(text, '|') + 10;
                    if ((idx & 0x01) == 0) {
                        graphics.setColor(13948852);
                    } else {
                        graphics.setColor(10725237);
                    }
                    graphics.fillRect(0, y, 128, textWidth);
                    drawMultilineText(text, '|', 5, y + (textWidth >> 1), 6);
                    y += textWidth;
                }
            } else {
                drawText(strings[90], 64, 23, 3);
                // Even slots are headings from headingIds and odd slots are texts from
                // secondaryStrings. itemsLeft lets only one heading through, so a single pair is drawn
                // from slot firstVisible * 2. The 24 slots give entries 0 to 11.
                for (int itemsLeft = 1, idx = firstVisible << 1; idx < 24; idx++) {
                    String text;
                    if ((idx & 0x01) != 0) {
                        text = secondaryStrings[idx >> 1];
                        graphics.setColor(13948852);
                    } else if (itemsLeft-- > 0) {
                        text = strings[headingIds[idx >> 1]];
                        graphics.setColor(10725237);
                    } else {
                        break;
                    }
                    textWidth = measureLines(text, '|') + 10;
                    graphics.fillRect(0, y, 128, textWidth);
                    drawMultilineText(text, '|', 64, y + (textWidth >> 1), 3);
                    y += textWidth;
                }
            }
            drawSeparator(0, y, 128);
        }
        drawSoftKeys(false);
        if (softKeyAction == 2) {
            nextState = keyCode;
        } else if ((keyPressed & 0x04) != 0) {
            if (optionOffset == 0) {
                // Moving back from the first about entry switches to the label list at its last
                // entry, 11. Moving back from the first label returns to the about list's last
                // page.
                if (firstVisible == 0) {
                    optionOffset = 1;
                    firstVisible = 11;
                    return;
                }
                setLastVisible(firstVisible);
            } else if (firstVisible == 0) {
                optionOffset = 0;
                setLastVisible(MAX_SLOTS);
            } else {
                firstVisible--;
            }
        } else if ((keyPressed & 0x08) != 0) {
            if (optionOffset == 0) {
                // Moving forward past the last about entry switches to the first label. Moving
                // forward past label 11 returns to the first about page.
                if (lastVisible >= MAX_SLOTS) {
                    optionOffset = 1;
                    firstVisible = 0;
                } else {
                    setFirstVisible(lastVisible);
                }
            } else if (firstVisible >= 11) {
                optionOffset = 0;
                setFirstVisible(0);
            } else {
                firstVisible++;
            }
        } else if (softKeyAction == 2) {
            nextState = keyCode;
        }
    }

    private static final void prepareSlots() {
        int numerator;
        int denominator;
        if (selectedOption == 8 || difficulty == 6 || difficulty == 5) {
            numerator = 4;
            denominator = 4;
            mapOffset = 1;
        } else {
            numerator = 6;
            denominator = 3;
            mapOffset = 0;
        }
        // Integer division gives 2 items per page for 6 / 3 and 1 for 4 / 4.
        itemsPerPage = numerator / denominator;
        confirmLabelId = 208;
        backLabelId = 1;
        selectedIndex = 0;
        // Key code 48 drops both formations and all picks, then requests a collection.
        if (keyCode == 48) {
            teamRecords[0] = null;
            teamRecords[1] = null;
            cellIndexB = -1;
            cellIndexA = -1;
            firstPick = -1;
            secondPick = -1;
            System.gc();
            Thread.yield();
        } else if (cellIndexA != -1) {
            int pick = -1;
            // A second pick is consumed before the first. The first is consumed only once
            // teamRecords[0] is null.
            if (cellIndexB != -1) {
                pick = cellIndexB;
                cellIndexB = -1;
            } else if (teamRecords[0] == null) {
                pick = cellIndexA;
                cellIndexA = -1;
            }
            if (!demoMode) {
                int idx = 0;
                if (pick > -1) {
                    // labelIndexes holds pairs with the code at even indexes. The search has no
                    // bound, so pick must be present or the index runs past the array. With no
                    // pick, idx stays 0 and selectedIndex becomes -mapOffset.
                    while (pick != labelIndexes[idx << 1]) {
                        idx++;
                    }
                }
                selectedIndex = idx - mapOffset;
            }
        }
        // The prompt changes only while a pick is missing. With both picks set, it keeps its
        // previous id.
        if (cellIndexA == -1) {
            if (selectedOption == 8) {
                menuTextIndex = 248;
            } else {
                menuTextIndex = 250;
            }
        } else if (cellIndexB == -1) {
            menuTextIndex = 249;
        }
    }

    private static final void initOptionsScreen() {
        boolean canEdit = true;
        // In competitions 8 to 10, editing needs at least seven of the first eleven players to be
        // available. players must hold at least 11 entries.
        if (selectedOption > 7 && selectedOption < 11) {
            int freeSlots = 0;
            for (int idx = 11; idx-- > 0; ) {
                if (!players[idx].isSuspended) {
                    freeSlots++;
                }
            }
            canEdit = freeSlots >= 7;
        }
        setStateTimer();
        // menuItems shares boardLinks[7], so the label ids written below stay in that table for
        // every later use.
        menuItems = boardLinks[7];
        if (canEdit) {
            menuItems[0] = 224;
            if (demoMode || firstRunFlag != 0) {
                menuItems[2] = 6;
            } else {
                menuItems[2] = 53;
            }
        } else {
            menuItems[0] = 146;
            menuItems[2] = 48;
        }
        initMenu(36, 4);
        confirmLabelId = 208;
        backLabelId = 1;
    }

    private static final void initSlotSelection() {
        int sel;
        // Bit 0x1000 means the first row is chosen and bits 8-11 name its item. Otherwise bits 2-5
        // name the item. Example: 0x0014 gives item 5, and 0x1300 gives item 3.
        int flags = teamRecords[0][2];
        if ((flags & 0x1000) != 0) {
            sel = (flags & 0xF00) >> 8;
            selectedIndex = 0;
        } else {
            sel = (flags & 0x3C) >> 2;
        }
        menuItems = new int[20];
        int idx = 0;
        activeCount = 0;
        for (; idx < 10; idx++) {
            // An itemFlags entry of -1 marks an item that is always listed. Other items are listed
            // only when their bit is set in unlockFlags.
            if (itemFlags[idx] != -1 && (unlockFlags & itemFlags[idx]) == 0) {
                continue;
            }
            if ((flags & 0x1000) == 0 && sel == idx) {
                // Row 0 of the editor is the extra first entry, so list row n is selected as n +
                // 1.
                selectedIndex = activeCount + 1;
            }
            menuItems[activeCount << 1] = idx;
            int count = itemSizes[idx];
            // Exactly one of the two flags set removes one variant from the first item.
            if (idx == 0 && ((unlockFlags & 0x20000) != 0 ^ (unlockFlags & 0x40000) != 0)) {
                count--;
            }
            menuItems[(activeCount << 1) + 1] = count;
            activeCount++;
        }
        firstVisible = Racer.maxValue(0, selectedIndex - 3);
        lastVisible = firstVisible + 4;
        startScroll(sel + 118, 94);
        confirmLabelId = -1;
        backLabelId = 1;
        setClipBounds(94, 36);
    }

    private static final void updateSlotEditor() {
        int y = 77;
        if (activeScreen != 0) {
            drawBackground();
            drawHeader(15, headerYAlt);
            drawTitleBar(0, 12, 88);
            drawStatsEntry(0, 14, false, false);
            drawStatsEntry(1, 14, false, false);
            graphics.setColor(13948852);
            graphics.fillRect(0, 27, 128, 35);
            drawSeparator(0, 62, 128);
            drawFormation(cachedTable, 34, 44, 0, false);
            drawFormation(rightSprites, 94, 44, 0, true);
        }
        drawSeparator(0, y - 3, 128);
        for (int idx = firstVisible; idx < lastVisible; idx++) {
            if (idx == selectedIndex) {
                drawSelectedItem(0, y, 64);
            } else {
                drawMenuItem(0, y, 40, false);
            }
            if (idx == 0) {
                drawText(strings[106], 32, y + 7, 3);
            } else {
                int entryOffset = (idx - 1) << 1;
                // codeBytes holds three numbers per item, shown as "a-b-c". menuItems holds (item,
                // variant count) pairs, so a row's entry starts at twice its list position.
                int slot = menuItems[entryOffset] * 3;
                String code = String.valueOf(codeBytes[slot]) + '-'
                    + codeBytes[slot + 1] + '-'
                    + codeBytes[slot + 2];
                if (menuItems[entryOffset + 1] > 1) {
                    char letter = 'A';
                    if (idx == selectedIndex) {
                        // 65 is 'A', so variant bits 0-1 give the letters A to D. Rows that are
                        // not selected always show A.
                        letter = (char) (65 + (teamRecords[0][2] & 0x03));
                    }
                    code = code + " " + letter;
                    drawValueArrows(idx, 7, 52, y + 7);
                }
                drawText(code, 32, y + 7, 3);
            }
            y += 14;
        }
        if (activeScreen != 0) {
            drawSeparator(0, y, 128);
            if (firstVisible > 0) {
                graphics.drawRegion(arrowImage, 5, 0, 5, 6, 5, 64, 68, 17);
            }
            if (lastVisible <= activeCount) {
                graphics.drawRegion(arrowImage, 5, 0, 5, 6, 6, 64, y + 4, 17);
            }
            graphics.setColor(7042411);
            graphics.fillRect(64, 77, 64, 56);
            graphics.setColor(3883323);
            graphics.fillRect(64, 91, 64, 1);
            drawText(strings[107], 96, 84, 3);
        }
        graphics.setColor(13948852);
        graphics.fillRect(66, 93, 60, 38);
        drawMultilineText(strings[textIndex], '|', 67, rowY, 20);
        drawSoftKeys(false);
        if (softKeyAction == 2) {
            nextState = keyCode;
        } else if ((keyPressed & 0x30) != 0) {
            // Clears the variant (bits 0-1), the item (bits 2-5) and bit 0x1000, but keeps the
            // first row's item (bits 8-11) and its variant (bits 6-7). Without this, the ORs below
            // would merge the old and new item bits. Example: 0x1D57 becomes 0x0D40.
            teamRecords[0][2] = (short) (teamRecords[0][2] & 0xF00 | teamRecords[0][2] & 0xC0);
            if ((keyPressed & 0x10) != 0) {
                selectedIndex--;
                if (selectedIndex < firstVisible) {
                    if (firstVisible > 0) {
                        firstVisible--;
                        lastVisible--;
                    } else {
                        // Moving up past the top wraps to the last page. Rows run from 0 to
                        // activeCount, row 0 being the extra entry, and four are shown. Example:
                        // activeCount 6 gives rows 3 to 6 with row 6 selected.
                        lastVisible = activeCount + 1;
                        firstVisible = lastVisible - 4;
                        selectedIndex = lastVisible - 1;
                    }
                }
            } else if ((keyPressed & 0x20) != 0) {
                selectedIndex++;
                if (selectedIndex >= lastVisible) {
                    if (lastVisible < activeCount + 1) {
                        firstVisible++;
                        lastVisible++;
                    } else {
                        // Moving down past the last row wraps back to rows 0 to 3.
                        firstVisible = 0;
                        lastVisible = 4;
                        selectedIndex = 0;
                    }
                }
            }
            int item = 0;
            int corner = 0;
            if (selectedIndex == 0) {
                item = (teamRecords[0][2] & 0xF00) >> 8;
                corner = (teamRecords[0][2] & 0xC0) >> 6;
                teamRecords[0][2] |= 4096;
            } else {
                item = menuItems[(selectedIndex - 1) << 1];
                teamRecords[0][2] |= item << 2;
            }
            // Entries of itemSizes from index 10 on hold each item's base formation, and the
            // variant is added to it. So item + 10 must stay inside itemSizes.
            fillTable(itemSizes[item + 10] + corner, cachedTable);
            startScroll(item + 118, 94);
        } else if ((keyPressed & 0x0C) != 0 && selectedIndex != 0
            && menuItems[((selectedIndex - 1) << 1) + 1] > 1) {
            int item = menuItems[(selectedIndex - 1) << 1];
            int corner = teamRecords[0][2] & 0x03;
            teamRecords[0][2] &= ~corner;
            if ((keyPressed & 0x04) != 0) {
                // The variant wraps within 0 to the listed count - 1. With 3 variants, moving back
                // from 0 gives 2 and moving forward from 2 gives 0.
                corner--;
                if (corner < 0) {
                    corner = menuItems[((selectedIndex - 1) << 1) + 1] - 1;
                }
            } else if ((keyPressed & 0x08) != 0) {
                corner++;
                corner %= menuItems[((selectedIndex - 1) << 1) + 1];
            }
            teamRecords[0][2] |= corner;
            fillTable(itemSizes[item + 10] + corner, cachedTable);
        } else {
            updateScroll();
        }
    }

    private static final void initPlayerScreen() {
        if (keyCode == 60) {
            reloadAssets(true);
        }
        if (!demoMode) {
            // This shares boardLinks[20], so nextPeriodTextId permanently replaces that table's first
            // entry.
            menuItems = boardLinks[20];
            menuItems[0] = nextPeriodTextId;
        } else {
            // Demo mode prepends the triplet (137, 0, 19) and puts nextPeriodTextId where the table's
            // first entry was. The copy is fresh, so boardLinks[20] is left unchanged.
            menuItems = new int[boardLinks[20].length + 3];
            menuItems[0] = 137;
            menuItems[1] = 0;
            menuItems[2] = 19;
            menuItems[3] = nextPeriodTextId;
            for (int idx = 1; idx < boardLinks[20].length; idx++) {
                menuItems[idx + 3] = boardLinks[20][idx];
            }
        }
        initMenu(48, 1);
        confirmLabelId = 208;
        backLabelId = -1;
    }

    private static final void paintTeamStats() {
        int val1;
        int val2;
        if (activeScreen != 0) {
            drawBackground();
            drawHeader(195, headerY);
            drawScoreBar();
            drawAggregateScore(true);
            int y = 47;
            // Game.stats holds triplets of (first value, second value, label id). Six rows of
            // 12 px fill y 47 to 119. The step of 3 makes i alternate between even and odd, which
            // alternates the row colours.
            for (int i = 0; i < 18; i += 3) {
                val1 = Game.stats[i];
                val2 = Game.stats[i + 1];
                String suffix = i == 0 ? " %" : "";
                if (i == 0) {
                    // First row is shown as percentages of the total.
                    if (val1 == 0 && val2 == 0) {
                        val1 = 50;
                        val2 = 50;
                    } else {
                        // val2 is taken as the remainder, so the pair always adds to 100 despite
                        // integer truncation. Example: 2 and 1 give 66 and 34.
                        int sum = val1 + val2;
                        val1 = val1 * 100 / sum;
                        val2 = 100 - val1;
                    }
                }
                if ((i & 0x01) != 0) {
                    graphics.setColor(10725237);
                } else {
                    graphics.setColor(13948852);
                }
                graphics.fillRect(0, y, 128, 12);
                y += 6;
                drawText(strings[Game.stats[i + 2]], 64, y, 3);
                drawText(val1 + suffix, 13, y, 3);
                drawText(val2 + suffix, 115, y, 3);
                y += 6;
            }
            drawSeparator(0, y, 128);
        }
        drawSoftKeys(false);
        if (keyCode == 60) {
            if (softKeyAction == 1) {
                nextState = 48;
            }
        } else if (softKeyAction == 2) {
            nextState = keyCode;
        }
    }

    private static final void paintAchievementList() {
        if (activeScreen != 0) {
            drawBackground();
            drawHeader(142, headerY);
            drawScoreBar();
            drawAggregateScore(Game.scorerCards[0] != null);
            int idx = firstVisible;
            // The do-while draws at least one row, so it is entered only when the first visible
            // entry exists. It stops after five rows, at the array end, or at the first null.
            if (Game.scorerCards[idx] != null) {
                int y = 47;
                do {
                    // The value is masked to 0-255 because the byte is signed. Values of 128 and
                    // up carry a flag, shown as "+", and hold the amount in the low seven bits.
                    // Example: 0x8C prints as "12 ' +".
                    int amt = Game.goalDetails[idx << 1] & 0xFF;
                    byte type = Game.goalDetails[(idx << 1) + 1];
                    graphics.setColor(13948852);
                    graphics.fillRect(0, y, 95, 13);
                    graphics.setColor(10725237);
                    graphics.fillRect(95, y, 33, 13);
                    if (type == 0) {
                        graphics.drawImage(arrowOnImage, 3, y + 2, 20);
                    } else {
                        graphics.drawImage(arrowOffImage, 3, y + 2, 20);
                    }
                    String str = Game.scorerCards[idx].name;
                    if (type != Game.scorerCards[idx].team) {
                        str = str + " ( " + strings[143] + " )";
                    }
                    drawText(str, 20, y + 6, 6);
                    if (amt >= 128) {
                        str = (amt - 128) + " ' +";
                    } else {
                        str = amt + " '";
                    }
                    drawText(str, 111, y + 6, 3);
                    y += 13;
                    graphics.setColor(7567178);
                    graphics.fillRect(0, y, 128, 1);
                    y++;
                    idx++;
                } while (idx < Game.scorerCards.length
                    && Game.scorerCards[idx] != null
                    && idx < firstVisible + 5);
                drawSeparator(0, y - 1, 128);
                if (firstVisible > 0) {
                    graphics.drawRegion(arrowImage, 5, 0, 5, 6, 5, 124, 38, 24);
                }
                // The scroll limit takes the two lane counts as the total number of entries, not
                // the length of scorerCards.
                if (firstVisible + 5 < Game.scorerCounts[0] + Game.scorerCounts[1]) {
                    graphics.drawRegion(arrowImage, 5, 0, 5, 6, 6, 124, y - 1 + 3 + 1, 24);
                }
            }
        }
        drawSoftKeys(false);
        if (softKeyAction == 2) {
            nextState = keyCode;
        } else if ((keyPressed & 0x10) != 0 && firstVisible > 0) {
            firstVisible--;
        } else if ((keyPressed & 0x20) != 0
            && firstVisible + 5 < Game.scorerCounts[0] + Game.scorerCounts[1]) {
            firstVisible++;
        }
    }

    private static final void initLevelScreen() {
        if (selectedOption == 9) {
            menuTextIndex = 102;
        } else {
            menuTextIndex = 181;
        }
        // This binds as selectedOption != 10 || (fastMode && order[0] == 0).
        if (selectedOption != 10 || fastMode && order[0] == 0) {
            // Copy the table without the entry whose label id is 52.
            menuItems = new int[boardLinks[24].length - 3];
            int idx = 0;
            for (int srcIdx = 0; srcIdx < boardLinks[24].length; srcIdx += 3) {
                if (boardLinks[24][srcIdx + 2] != 52) {
                    menuItems[idx] = boardLinks[24][srcIdx];
                    menuItems[idx + 1] = boardLinks[24][srcIdx + 1];
                    menuItems[idx + 2] = boardLinks[24][srcIdx + 2];
                    idx += 3;
                }
            }
            // Only the copy is patched here, so boardLinks[24] keeps its values.
            if (selectedOption == 9) {
                if (!bonusEnabled) {
                    menuItems[2] = 30;
                } else {
                    menuItems[2] = 32;
                }
                menuItems[0] = 97;
            }
        } else {
            menuItems = boardLinks[24];
        }
        initMenu(36, 4);
        confirmLabelId = 208;
        backLabelId = -1;
    }

    private static final void paintTrophyRoom() {
        if (activeScreen != 0) {
            drawBackground();
            drawHeader(133, headerY);
            drawTitleBar(-10, 17, 108);
            drawText(strings[trophyTitleIds[optionOffset]], 64, 23, 3);
            graphics.drawRegion(arrowImage, 5, 0, 5, 6, 0, 10, 23, 3);
            graphics.drawRegion(arrowImage, 5, 0, 5, 6, 3, 118, 23, 3);
            drawExtra(64, 32, 17);
            graphics.drawImage(currentImage, 64, 71, 3);
            graphics.setColor(3422772);
            graphics.fillRect(0, 111, 128, 8);
            int dotX = 5;
            // Fifteen tab markers sit 8 px apart from x 5. The current tab, tabs whose bit is set
            // in flagBits, and the rest each get their own colours. Bit 14 still fits in the
            // short.
            for (int idx = 0; idx < 15; idx++) {
                int fillColor;
                int outlineColor;
                if (optionOffset == idx) {
                    outlineColor = 10787485;
                    fillColor = 13409796;
                } else if ((flagBits & 1 << idx) != 0) {
                    outlineColor = 5022428;
                    fillColor = 292540;
                } else {
                    outlineColor = 8688264;
                    fillColor = 7108204;
                }
                graphics.setColor(outlineColor);
                graphics.drawRect(dotX, 112, 5, 5);
                graphics.setColor(fillColor);
                graphics.fillRect(dotX + 1, 113, 4, 4);
                dotX += 8;
            }
            graphics.setColor(8688264);
            graphics.drawLine(0, 119, 128, 119);
        }
        drawSoftKeys(false);
        if (softKeyAction == 2) {
            nextState = keyCode;
        } else if ((keyPressed & 0x0C) != 0) {
            if ((keyPressed & 0x08) != 0) {
                // The tab cursor wraps within 0 to 14.
                optionOffset++;
                if (optionOffset == 15) {
                    optionOffset = 0;
                }
            } else {
                optionOffset--;
                if (optionOffset < 0) {
                    optionOffset = 14;
                }
            }
            loadTrophyRoomImage();
        }
    }

    private static final void updateGameFlow() {
        if (Game.matchOver) {
            nextState = 61;
        } else if (!Game.paused) {
            nextState = 60;
        } else {
            int key;
            // Any activeScreen value other than 0 or 1 clears the race and resets the title first.
            if ((activeScreen & 0xFFFFFFFE) != 0) {
                Game.render();
                drawHeader(219);
            }
            drawMenu();
            drawSoftKeys(true);
            // Event 2, or event 1 on the first entry, resumes the race. Other confirmations are
            // handled below.
            if (softKeyAction != 2 && (softKeyAction != 1 || selectedIndex != 0)) {
                if (softKeyAction == 1) {
                    if (selectedOption == 34) {
                        if (selectedIndex == 1) {
                            selectedOption = optionTop;
                            restoreScreenState();
                            firstRunFlag = 1;
                            releaseAssets();
                            Game.paused = false;
                            Game.setMode(0);
                            Game.loadCards(true, false);
                            for (key = Game.playerCards.length; key-- > 0; ) {
                                Game.playerCards[key].energy = 65536;
                            }
                            // The real match starts at 0-0 with its clock at zero.
                            Game.setState(0);
                            Game.initTimers();
                            Game.setUpKickOff(0);
                            return;
                        }
                    } else if (selectedOption != 35) {
                        // Menu entries are triplets with the label id first. Id 240 keeps the menu
                        // open and resets the selection only when Game.simulateRest(false)
                        // agrees.
                        key = menuItems[selectedIndex * 3];
                        if (key == 240) {
                            if (Game.simulateRest(false)) {
                                selectedIndex = 0;
                            }
                            return;
                        }
                    }
                }
                handleMenuInput();
                return;
            }
            // Options 4 and 5 are reapplied on every resume, with value 1 meaning on.
            Game.assistedControls = dataTable[4][0] == 1;
            Game.fastMode = dataTable[5][0] == 1;
            if (selectedOption == 34) {
                Game.loadCards(false, true);
            }
            Game.paused = false;
            selectedIndex = 0;
            softKeyAction = 0;
            if (selectedOption != 34 && selectedOption != 35) {
                if (Game.raceState == 0 || Game.raceState == 13) {
                    SoundMidlet.playSound(8, 0);
                } else if (Game.raceState == 3
                    && 0 != (Game.setPieceFlags & 0x000C)) {
                    SoundMidlet.playSound(8, 1);
                }
            }
        }
    }

    public static final void setNextScreen(int screen) {
        nextState = screen;
    }

    public static final void collectGarbage() {
        // Yielding after the request lets other threads run before the caller continues.
        System.gc();
        Thread.yield();
    }

    public final void run() {
        repaint();
        // The frame period is 1000 / baseTicks milliseconds. baseTicks must not be zero, since
        // this division sits outside the try. Example: baseTicks 25 gives 40 ms, so if 31 ms have
        // passed the thread sleeps 9.
        long target = lastFrameTime + 1000 / baseTicks;
        try {
            long delay = target - System.currentTimeMillis();
            // A late frame still sleeps 2 ms, so the thread always gives up the processor for a
            // moment.
            if (delay < 2) {
                delay = 2;
            }
            Thread.sleep(delay);
        } catch (Exception ignored) {
        }
        // This is stamped after waking, so the next target counts from here. Time lost by a late
        // frame is never caught up.
        lastFrameTime = System.currentTimeMillis();
    }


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
        // Input edge detection across frames. keysNotHeld snapshots the keys not held now, and at
        // the end of the frame keyPressed receives that snapshot. On the next frame, masking with
        // keyState leaves only keys that went down in between.
        keysNotHeld = ~keyState;
        // keyPressed arrives as ~keyState from the previous frame, so this leaves only new
        // presses. Example: held 0x04 last frame and 0x0C now gives 0x08.
        keyPressed &= keyState;
        // prevKeyState arrives as last frame's keyState, so this leaves only the keys released
        // since then. A release alone still counts as input activity below.
        prevKeyState &= keysNotHeld;
        repeatPressKeys = 0;
        // A new press with the same mask as the previous press sets repeatPressKeys to that mask for this
        // frame only, provided framesSincePress is still under 4. Any new press resets framesSincePress, and
        // framesSincePress then counts the frames that pass without one, so the repeat must land within
        // four quiet frames.
        if (keyPressed != 0) {
            if (keyPressed != lastPressMask) {
                lastPressMask = keyPressed;
            } else if (framesSincePress < 4) {
                repeatPressKeys = lastPressMask;
            }
            framesSincePress = 0;
            activeScreen |= 1;
        } else {
            framesSincePress++;
            if (prevKeyState != 0) {
                activeScreen |= 1;
            }
        }
        // Mask 60 covers bits 4, 8, 16 and 32, the four direction bits tested by the states below.
        // While any of them is held, lastKeyState mirrors them. After release lastKeyState is kept
        // for nine more frames through the directionHoldTimer countdown and then cleared.
        int directionKeys = keyState & 60;
        if (directionKeys != 0) {
            lastKeyState = directionKeys;
            directionHoldTimer = 9;
        } else if (directionHoldTimer != 0) {
            directionHoldTimer--;
        } else {
            lastKeyState = 0;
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
                        if (dataTable[2][0] != 1) {
                            SoundMidlet.clearData();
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
                        clearBuffers();
                        openResource("/j");
                        arrowImage = loadImage(0, 143);
                        badgeImage = loadImage(143, 148);
                        cursorImage = loadImage(291, 112);
                        cursorImageAlt = loadImage(403, 107);
                        crowdImage = loadImage(510, 112);
                        hudImageM = loadImage(622, 107);
                        // Demo mode loads two more images and forces the dataTable[0] choice to 1.
                        if (demoMode) {
                            buttonImage2 = loadImage(729, 112);
                            extraImageB = loadImage(841, 107);
                            dataTable[0][0] = 1;
                        }
                        bgImage = loadImage(948, 128);
                        buttonImage = loadImage(1076, 140);
                        Game.formationData = loadImage(1216, 178);
                        clearBuffers();
                        loadCommonResources();
                        loadStage((byte) 0, true);
                        System.gc();
                        Thread.yield();
                        break;

                    case 4:
                        logoImage = null;
                        openResource("/l");
                        backgroundImage = loadImage(0, 5251);
                        clearBuffers();
                        System.gc();
                        Thread.yield();
                        break;

                    case 5:
                        // The chosen menu target becomes the competition id. The redirects below
                        // then decide which screen is actually entered.
                        selectedOption = nextState;
                        // Without demo mode, a first run shows prompt 53 once. Confirming there
                        // sets firstRunFlag (state 53), so this redirect does not repeat.
                        if (selectedOption == 6 && !demoMode && firstRunFlag == 0) {
                            nextState = 53;
                        }
                        if (selectedOption > 7 && selectedOption < 11) {
                            // A competition with no saved slot starts on the new-game menu (22).
                            // One with a saved slot goes to the continue screen (23).
                            if (selectedOption == 8 && (flags & 1) == 0 || selectedOption == 9 && (flags & 2) == 0 || selectedOption == 10 && (flags & 4) == 0) {
                                nextState = 22;
                            } else {
                                nextState = 23;
                            }
                            difficulty = 0;
                        }
                        if (selectedOption == 7) {
                            nextState = 22;
                        }
                        break;

                    case 11:
                        // Any choice except going back makes the menu target the competition and
                        // goes on to team selection (36).
                        if (nextState != 5) {
                            selectedOption = nextState;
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
                            releaseAssets();
                        }
                        break;

                    case 16:
                        setClipBounds(0, 149);
                        break;

                    case 17:
                        setClipBounds(0, 149);
                        break;

                    case 19:
                    case 20:
                        setClipBounds(0, 149);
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
                                resetCompetitions(false);
                            }
                            break;
                        }
                        // Slot record layout, matching the writer in state 48's exit. Byte 0 holds
                        // difficulty in the high nibble and dataTable[1][0] in the low nibble, and
                        // byte 1 holds currentRound. Then come two big-endian bytes per team id, a
                        // competition-specific body, one bonus count byte and four big-endian
                        // bytes per bonus.
                        int offset = 0;
                        byte[] record;
                        if (selectedOption == 9) {
                            record = loadRecord(SLOT_NAME_CUP);
                        } else if (selectedOption == 8) {
                            record = loadRecord(SLOT_NAME_LEAGUE);
                        } else {
                            record = loadRecord(SLOT_NAME_MISC);
                        }
                        // The difficulty comes back as an unsigned nibble in the range 0..15.
                        difficulty = (record[offset] & 0xf0) >> 4;
                        dataTable[1][0] = record[offset++] & 0xf;
                        currentRound = record[offset++] & 0xff;
                        resetLevel();
                        openResource("/o");
                        loadMainData(0, 23037);
                        closeInput();
                        optionLabels = new String[teamCount];
                        // packedData must hold the block read from "/o" just above before team ids
                        // are looked up in it.
                        for (int team = 0; teamCount != team; team++) {
                            int teamId = (record[offset++] & 0xff) << 8 | record[offset++] & 0xff;
                            entryData[team * 3] = teamId;
                            entryData[team * 3 + 1] = packedData[teamId];
                            entryData[team * 3 + 2] = (packedData[teamId + 113] & 0xff) << 16 | (packedData[teamId + 113 + 1] & 0xff) << 8 | packedData[teamId + 113 + 2] & 0xff;
                            optionLabels[team] = readTeamName(teamId);
                        }

                        loadTeamSlot(0, entryData[0]);
                        clearBuffers();
                        if (selectedOption == 9) {
                            // In the cup, marker 15 means group play with per-team slot dataTable
                            // follows. Any other marker is followed by one win-count byte per
                            // team.
                            if (record[offset++] != 15) {
                                bonusEnabled = false;
                                for (int team = 0; teamCount != team; team++) {
                                    countArray[team << 1] = (short) (record[offset++] & 0xff);
                                }

                            } else {
                                bonusEnabled = true;
                                offset = readSlotStats(record, offset);
                            }
                        } else {
                            // The misc body holds two bytes per team of permutation ids, then a
                            // marker (15 sets fastMode), then the slot dataTable. The league body holds
                            // only the slot dataTable.
                            if (selectedOption != 8) {
                                for (int team = 0; teamCount != team; team++) {
                                    permutation[team] = (record[offset++] & 0xff) << 8 | record[offset++] & 0xff;
                                }

                                if (record[offset++] == 15) {
                                    fastMode = true;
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
                        // 16 teams gives buildOrder(0,4), (4,8), (8,12) and (12,16).
                        if (selectedOption == 9 && bonusEnabled) {
                            int groups = teamCount >> 2;
                            for (int group = 0; groups != group; group++) {
                                buildOrder(group << 2, (group << 2) + 4);
                            }
                        } else if (selectedOption == 8 || selectedOption == 10) {
                            buildOrder(0, teamCount);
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
                        if (selectedOption != 9) {
                            if (nextState == 27) {
                                difficulty = 7;
                                nextState = 37;
                                cellIndexA = 0;
                            } else if (nextState == 28) {
                                difficulty = 5;
                                nextState = 36;
                            }
                            currentRound = 0;
                        }
                        break;

                    case 26:
                        fontImage = null;
                        clearBuffers();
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
                            Game.setState(3);
                        }
                        break;

                    case 40:
                        setClipBounds(0, 149);
                        // Restores the value captured on entry (optionCount), so dataTable[4][0]
                        // changed while browsing in state 40 is not kept past it.
                        dataTable[4][0] = optionCount;
                        break;

                    case 42:
                        setClipBounds(0, 149);
                        break;

                    case 43:
                        if (nextState == 59) {
                            releaseAssets();
                        }
                        break;

                    case 44:
                        if (nextState == 5) {
                            reloadScreen(false);
                        } else if (nextState == 60) {
                            releaseAssets();
                            Game.resume(true);
                        }
                        break;

                    case 47:
                        if (nextState == 5) {
                            reloadScreen(true);
                        }
                        break;

                    case 48:
                        // Results are only applied when the post-match menu leads somewhere other
                        // than 45 or 46.
                        if (nextState != 45 && nextState != 46) {
                            if (selectedOption > 7 && selectedOption < 11) {
                                if (selectedOption == 9 && !bonusEnabled) {
                                    // Cup knockout: team 0 is the player and pairData[1] is the
                                    // opponent. Goals go to the odd countArray slots.
                                    countArray[1] = (short) Game.scores[0];
                                    countArray[(pairData[1] << 1) + 1] = (short) Game.scores[1];
                                    // Clear bit 0 of matchFlags advances the player. A set bit
                                    // advances the opponent and ends the player's run.
                                    if ((Game.matchFlags & 1) == 0) {
                                        countArray[0]++;
                                    } else {
                                        countArray[pairData[1] << 1]++;
                                        gameOver = true;
                                    }
                                    collectEvents();
                                    // Pair 0 is the player's match recorded above, so simulation
                                    // starts at pair 1.
                                    for (int pair = 1; pairCount != pair; pair++) {
                                        byte home = pairData[pair << 1];
                                        byte away = pairData[(pair << 1) + 1];
                                        int[] result = decodeSlotCounts(home, away);
                                        countArray[(home << 1) + 1] = (short) result[0];
                                        countArray[(away << 1) + 1] = (short) result[1];
                                        // A draw counts as a win for the away side.
                                        if (result[0] > result[1]) {
                                            countArray[home << 1]++;
                                        } else {
                                            countArray[away << 1]++;
                                        }
                                        addStats(result, home, away);
                                    }

                                    // currentRound counts completed rounds and only advances while
                                    // the player is still in.
                                    if (!gameOver) {
                                        currentRound++;
                                    }
                                    sortEvents();
                                    pruneEvents(false);
                                } else {
                                    updateStats(0, pairData[1] << 4, (short) Game.scores[0], (short) Game.scores[1]);
                                    collectEvents();
                                    for (int pair = 1; pairCount != pair; pair++) {
                                        byte home = pairData[pair << 1];
                                        byte away = pairData[(pair << 1) + 1];
                                        int[] result = decodeSlotCounts(home, away);
                                        updateStats(home << 4, away << 4, (short) result[0], (short) result[1]);
                                        addStats(result, home, away);
                                    }

                                    // A cup in group play sorts each four-team group on its own.
                                    // The other modes sort the whole table.
                                    if (!bonusEnabled) {
                                        buildOrder(0, teamCount);
                                    } else {
                                        int groups = teamCount >> 2;
                                        for (int group = 0; groups != group; group++) {
                                            buildOrder(group << 2, (group << 2) + 4);
                                        }

                                        // After the third group round (currentRound 2 before
                                        // increment), the run ends when neither of the top two
                                        // places of the first group is team 0.
                                        if (currentRound == 2 && order[0] != 0 && order[1] != 0) {
                                            gameOver = true;
                                        }
                                    }
                                    if (!gameOver) {
                                        currentRound++;
                                    }
                                    sortEvents();
                                    pruneEvents(false);
                                }
                                // The competition is finished after the last round. For misc it
                                // also needs fastMode set and team 0 in first place.
                                if (currentRound == roundCount && (selectedOption != 10 || fastMode && order[0] == 0)) {
                                    resetCompetitions(false);
                                    checkAchievements(true);
                                } else if (gameOver) {
                                    nextState = 51;
                                    resetCompetitions(false);
                                    checkAchievements(false);
                                } else {
                                    // The next screen is parked in pendingScreen while the saving
                                    // popup (54) runs its countdown and then moves on to it.
                                    pendingScreen = nextState;
                                    nextState = 54;
                                    int bonusCount = bonusList != null ? bonusList.length : 0;
                                    // Shared part of the record: two header bytes, two bytes per
                                    // team, one bonus count byte and four bytes per bonus.
                                    // Example: 16 teams and 2 bonuses give 2+32+1+8 = 43.
                                    int baseSize = 2 + (teamCount << 1) + 1 + (bonusCount << 2);
                                    int recordSize;
                                    int slotFlag;
                                    String slotName;
                                    // The body sizes assume writeSlotStats writes six bytes per
                                    // team. Example with 16 teams: cup groups +97, cup knockout
                                    // +17, league +96, misc +129 (32 permutation bytes, 1 marker,
                                    // 96 dataTable).
                                    if (selectedOption == 9) {
                                        slotFlag = 2;
                                        slotName = SLOT_NAME_CUP;
                                        recordSize = bonusEnabled ? baseSize + (1 + teamCount * 6) : baseSize + (1 + teamCount);
                                    } else if (selectedOption == 8) {
                                        recordSize = baseSize + teamCount * 6;
                                        slotFlag = 1;
                                        slotName = SLOT_NAME_LEAGUE;
                                    } else {
                                        recordSize = baseSize + ((teamCount << 3) + 1);
                                        slotFlag = 4;
                                        slotName = SLOT_NAME_MISC;
                                    }
                                    byte[] record = new byte[recordSize];
                                    int pos = 0;
                                    // dataTable[1][0] must stay within 0..15 or it carries into the
                                    // difficulty nibble.
                                    record[pos++] = (byte) (((difficulty & 0xf) << 4) + dataTable[1][0]);
                                    record[pos++] = (byte) currentRound;
                                    // The write order must match the reader in state 23's exit,
                                    // field for field.
                                    for (int team = 0; teamCount != team; team++) {
                                        record[pos++] = (byte) ((entryData[team * 3] >> 8) & 0xff);
                                        record[pos++] = (byte) entryData[team * 3];
                                    }

                                    if (selectedOption == 9) {
                                        if (bonusEnabled) {
                                            record[pos++] = 15;
                                            pos = writeSlotStats(record, pos);
                                        } else {
                                            record[pos++] = 0;
                                            for (int team = 0; teamCount != team; team++) {
                                                record[pos++] = (byte) countArray[team << 1];
                                            }

                                        }
                                        cupRecordSize = recordSize;
                                    } else if (selectedOption == 8) {
                                        pos = writeSlotStats(record, pos);
                                        defaultRecordSize = recordSize;
                                    } else {
                                        for (int team = 0; teamCount != team; team++) {
                                            record[pos++] = (byte) (permutation[team] >> 8);
                                            record[pos++] = (byte) permutation[team];
                                        }

                                        if (fastMode) {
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
                                    checkAchievements(false);
                                }
                                // optionLabels is rebuilt from the team ids kept in entryData.
                                reloadScreen(false);
                                openResource("/o");
                                loadMainData(0, 23037);
                                closeInput();
                                optionLabels = new String[teamCount];
                                for (int team = 0; team < teamCount; team++) {
                                    optionLabels[team] = readTeamName(entryData[team * 3]);
                                }

                                clearBuffers();
                            } else {
                                checkAchievements(false);
                                reloadScreen(false);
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
                            // A misc run with fastMode set and team 0 on top stays unfinished, so
                            // nextState is left at 52.
                            if (fastMode && 0 == order[0]) {
                                unfinished = 1;
                            } else {
                                // fastMode selects which eight-entry half of order is checked for the
                                // top two.
                                int base;
                                if (fastMode) {
                                    base = 8;
                                } else {
                                    base = 0;
                                }
                                byte first = order[base];
                                byte second = order[base + 1];
                                // swapLegs is 1 when team 0 is among the top two. In that case
                                // fastMode flips, and the XOR below swaps every team except the top
                                // two. Otherwise only the top two are swapped.
                                int swapLegs = 0 != first && 0 != second ? 0 : 1;
                                if (swapLegs != 0) {
                                    fastMode = !fastMode;
                                }
                                openResource("/o");
                                loadMainData(0, 23037);
                                closeInput();
                                int entry = 0;
                                for (int team = 0; team < teamCount; team++) {
                                    int previous = entryData[entry];
                                    // A swapped team trades places with its permutation entry. The
                                    // outgoing id is stored back in permutation so it can return
                                    // later.
                                    if ((swapLegs ^ (first != team && second != team ? 0 : 1)) != 0) {
                                        int replacement = permutation[team];
                                        entryData[entry++] = replacement;
                                        entryData[entry++] = packedData[replacement];
                                        entryData[entry++] = (packedData[replacement + 113] & 0xff) << 16 | (packedData[replacement + 113 + 1] & 0xff) << 8 | packedData[replacement + 113 + 2] & 0xff;
                                        optionLabels[team] = readTeamName(replacement);
                                        permutation[team] = previous;
                                    } else {
                                        entry += 3;
                                    }
                                    order[team] = (byte) team;
                                }

                                clearBuffers();
                                currentRound = 0;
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
                            // dataTable[1][0] choice of 4 is pulled back to 1.
                            flagBits = 0;
                            unlockFlags = 0;
                            if (dataTable[1][0] == 4) {
                                dataTable[1][0] = 1;
                            }
                            resetCompetitions(true);
                        }
                        break;

                    case 59:
                        if (nextState == 5) {
                            reloadScreen(true);
                        }
                        break;

                    case 60:
                        // Clearing keyPressed keeps a key pressed during the match from also
                        // acting on the screen that follows.
                        keyPressed = 0;
                        SoundMidlet.closePlayer();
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
                        initMenu();
                        break;

                    case 1:
                        initPathData();
                        break;

                    case 2:
                        initLevelSelect();
                        break;

                    case 3: {
                        openResource("/i");
                        titleFadeImage = loadImage(0, 216);
                        titleImage = loadImage(216, 419);
                        buildInverseMap(normalCharMap, 635, 123);
                        Sprite sprite = normalFont = new Sprite(1, Game.readBytes(758, 492), null);
                        sprite.imgSet[0] = Game.loadImage(1250, 1187);
                        normalFont.regionRects[0] = Game.readBytes(2437, 476);
                        normalFont.setFrame(0);
                        buildInverseMap(headerCharMap, 2913, 52);
                        Sprite headerSprite = headerFont = new Sprite(1, Game.readBytes(2965, 208), null);
                        headerSprite.imgSet[0] = Game.loadImage(3173, 838);
                        headerFont.regionRects[0] = Game.readBytes(4011, 204);
                        headerFont.setFrame(0);
                        buildInverseMap(labelCharMap, 4215, 42);
                        Sprite labelSprite = labelFont = new Sprite(1, Game.readBytes(4257, 168), null);
                        labelSprite.imgSet[0] = Game.loadImage(4425, 572);
                        labelFont.regionRects[0] = Game.readBytes(4997, 160);
                        labelFont.setFrame(0);
                        // normalFont with normalCharMap is the default text renderer. Screens that
                        // switch to labelFont and labelCharMap switch back right after drawing.
                        setRenderer(normalFont, normalCharMap);
                        SoundMidlet.loadSounds();
                        clearBuffers();
                        // Half the headerFont frame width, plus 2 or plus 1, gives the header text y
                        // positions used by menu and text screens.
                        headerY = 2 + (headerFont.getFrameWidthAt(0, 0) >> 1);
                        headerYAlt = 1 + (headerFont.getFrameWidthAt(0, 0) >> 1);
                        // Config record layout. Bytes 0..3 hold the version hash big-endian, 4
                        // continueFlag, 5 saveVersion, 6 the packed option bits, and 7
                        // firstRunFlag. Bytes 8..10 hold flagBits2 (24 bits), 11 flags, then three
                        // 16-bit slot record sizes at 12, 14 and 16, and flagBits at 18. Any
                        // change here must be mirrored where the record is written.
                        byte[] config;
                        // The saved configuration is only used when it was written by this application version
                        if (midlet.getAppProperty("MIDlet-Version").hashCode() == (((config = loadRecord(SLOT_NAME_CONFIG))[0] & 0xff) << 24)
                                + ((config[1] & 0xff) << 16) + ((config[2] & 0xff) << 8) + (config[3] & 0xff)) {
                            continueFlag = config[4];
                            saveVersion = config[5];
                            // Byte 6 stores each choice minus one: bit 0 for dataTable[4], bit 1 for
                            // dataTable[5], bit 2 for dataTable[3], bits 3-4 for dataTable[1] and bits 5-6 for
                            // dataTable[0]. Example: 45 (0b0101101) gives dataTable[4]=2, dataTable[5]=1,
                            // dataTable[3]=2, dataTable[1]=2 and dataTable[0]=2.
                            dataTable[4][0] = (config[6] & 1) + 1;
                            dataTable[5][0] = ((config[6] >> 1) & 1) + 1;
                            dataTable[3][0] = ((config[6] >> 2) & 1) + 1;
                            dataTable[1][0] = ((config[6] >> 3) & 3) + 1;
                            dataTable[0][0] = ((config[6] >> 5) & 3) + 1;
                            firstRunFlag = config[7];
                            unlockFlags = ((config[8] & 0xff) << 16) + ((config[9] & 0xff) << 8) + (config[10] & 0xff);
                            flags = config[11];
                            cupRecordSize = ((config[12] & 0xff) << 8) + (config[13] & 0xff);
                            defaultRecordSize = ((config[14] & 0xff) << 8) + (config[15] & 0xff);
                            mlRecordSize = ((config[16] & 0xff) << 8) + (config[17] & 0xff);
                            flagBits = (short) (((config[18] & 0xff) << 8) + (config[19] & 0xff));
                        } else {
                            // A missing or foreign config falls back to fresh records instead of
                            // reading the bytes above.
                            resetCompetitions(true);
                        }
                        System.gc();
                        Thread.yield();
                        // The fade in state 3 pre-increments, so -1 makes its first frame use step
                        // 0.
                        pageTimer = -1;
                        break;
                    }

                    case 4:
                        SoundMidlet.playSound(9, 1);
                        break;

                    case 5:
                        resetGame();
                        break;

                    case 6:
                        optionHeight = -1;
                        break;

                    case 11:
                        menuItems = boardLinks[10];
                        initMenu(36, 4);
                        confirmLabelId = 208;
                        backLabelId = 1;
                        break;

                    case 12:
                        loadPageTable();
                        break;

                    case 13:
                        menuItems = boardLinks[12];
                        initMenu(36, 4);
                        confirmLabelId = 208;
                        backLabelId = 1;
                        break;

                    case 14:
                        menuItems = boardLinks[16];
                        textWidth = 0;
                        initMenu(-1, 4);
                        confirmLabelId = 208;
                        backLabelId = 1;
                        activeScreen |= 224;
                        break;

                    case 15:
                        // Arriving from the pause menu (59) ends the match first.
                        if (keyCode == 59) {
                            reloadAssets(false);
                        }
                        menuItems = boardLinks[14];
                        initMenu(36, 4);
                        confirmLabelId = 208;
                        backLabelId = 1;
                        break;

                    case 16: {
                        confirmLabelId = -1;
                        backLabelId = 1;
                        int page = dataTable[8][0];
                        openText(dataTable[8][page], 36);
                        setClipBounds(33, 96);
                        break;
                    }

                    case 17:
                        openInfoText(dataTable[10][0]);
                        selectedIndex = 0;
                        confirmLabelId = -1;
                        backLabelId = 1;
                        setClipBounds(33, 96);
                        break;

                    case 18:
                        optionOffset = 0;
                        selectedIndex = 0;
                        confirmLabelId = -1;
                        backLabelId = 1;
                        setFirstVisible(0);
                        break;

                    case 19:
                    case 20:
                        menuItemCount = 0;
                        if (currentState == 20) {
                            openText(140, 24);
                        } else {
                            openText(138, 24);
                        }
                        confirmLabelId = -1;
                        backLabelId = 1;
                        setClipBounds(21, 108);
                        break;

                    case 21: {
                        (menuItems = boardLinks[28])[2] = keyCode;
                        String text;
                        // strings[114] holds '*' (42) separated parts. The first part alone,
                        // everything up to the last '*', or the whole string is shown, with the
                        // kept '*' turned into spaces.
                        if (keyCode != 5 && !demoMode && (selectedOption != 34 || forceRedraw) && selectedOption != 35) {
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
                            initMenu(36 + textWidth + 2, 1);
                        } else {
                            initMenu(-1, 1);
                            // Over the paused game the menu is laid out at -1 and shifted down by
                            // half the box so the box fits above it.
                            menuTop += textWidth >> 1;
                        }
                        confirmLabelId = 208;
                        backLabelId = 1;
                        break;
                    }

                    case 22:
                        if (difficulty >= 0) {
                            menuItems = boardLinks[6];
                        } else {
                            menuItems = boardLinks[5];
                        }
                        initMenu(36, 4);
                        confirmLabelId = 208;
                        backLabelId = 1;
                        if (difficulty == -1) {
                            openResource("/k");
                            hudImageS = loadImage(0, 2253);
                            clearBuffers();
                        }
                        break;

                    case 23: {
                        setStateTimer();
                        menuItems = boardLinks[2];
                        byte[] record;
                        if (selectedOption == 9) {
                            record = loadRecord(SLOT_NAME_CUP);
                        } else if (selectedOption == 8) {
                            record = loadRecord(SLOT_NAME_LEAGUE);
                        } else {
                            record = loadRecord(SLOT_NAME_MISC);
                        }
                        cupLevel = (byte) ((record[0] & 0xf0) >> 4);
                        colorIndex = record[0] & 0xf;
                        currentRound = record[1] & 0xff;
                        if (selectedOption == 9) {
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
                        } else if (selectedOption == 8) {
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
                        if (selectedOption == 9) {
                            // menuItems holds triples: element 3k is item k's text id and 3k+2 is
                            // its value or target. The writes go into the shared boardLinks row.
                            menuItems[0] = 206;
                            menuItems[5] = 30;
                        } else {
                            menuItems[0] = 207;
                            // In the final misc round the second item leads to the career screen
                            // (51) instead of the fixtures (31).
                            if (selectedOption == 10 && currentRound == 9) {
                                menuItems[5] = 51;
                            } else {
                                menuItems[5] = 31;
                            }
                        }
                        initMenu(36, 4);
                        selectedIndex = 1;
                        confirmLabelId = 208;
                        backLabelId = 1;
                        break;
                    }

                    case 24:
                        setStateTimer();
                        cellIndexA = -1;
                        menuItems = boardLinks[3];
                        initMenu(36, 4);
                        confirmLabelId = 208;
                        backLabelId = 1;
                        break;

                    case 25:
                        setStateTimer();
                        menuItems = boardLinks[4];
                        initMenu(36, 4);
                        selectedIndex = 0;
                        confirmLabelId = 208;
                        backLabelId = 1;
                        break;

                    case 26:
                        confirmLabelId = -1;
                        backLabelId = 1;
                        openResource("/n");
                        fontImage = loadImage(0, 2891);
                        clearBuffers();
                        openResource("/o");
                        loadMainData(0, 23037);
                        closeInput();
                        openResource("/p");
                        loadSecondaryData(0, 27962);
                        closeInput();
                        break;

                    case 27:
                    case 28:
                        cellIndexA = -1;
                        if (currentState == 28) {
                            menuItems = boardLinks[9];
                        } else {
                            menuItems = boardLinks[8];
                        }
                        initMenu(36, 4);
                        confirmLabelId = 208;
                        backLabelId = 1;
                        break;

                    case 29: {
                        confirmLabelId = 254;
                        backLabelId = 1;
                        loadTrophyImage(false);
                        setMessage(strings[menuTextIndex], 2);
                        resetLevel();
                        // Slot 0 is always the player's team taken from the first pick.
                        entryData[0] = teamRecords[0][0];
                        entryData[1] = teamRecords[0][1];
                        entryData[2] = teamRecords[0][3];
                        (optionLabels = new String[teamCount])[0] = summaryLines[1];
                        openResource("/m");
                        loadMainData(788, 642);
                        closeInput();
                        int candidateCount;
                        int[] candidates;
                        // Group data from "/m": at each groupOffsets entry, a count byte is
                        // followed by count big-endian ids. The branches below also read a second
                        // list placed right after those count*2 bytes.
                        if (dataTable[13][0] == 1) {
                            if (difficulty != 6 && difficulty != 5) {
                                candidates = new int[candidateCount = packedData[groupOffsets[cellIndexA]]];
                                int pos = groupOffsets[cellIndexA] + 1;
                                for (int n = 0; n < candidateCount; n++) {
                                    candidates[n] = (packedData[pos++] & 0xff) << 8 | packedData[pos++] & 0xff;
                                }

                            } else {
                                // Difficulties 5 and 6 pool groups 1..4. Example with counts 3 and
                                // 2 in groups 1 and 2: candidates 0..2 come from group 1 and 3..4
                                // from group 2.
                                candidates = new int[candidateCount = packedData[groupOffsets[2]] + packedData[groupOffsets[1]] + packedData[groupOffsets[3]] + packedData[groupOffsets[4]]];
                                int group = 1;
                                int pos = 0;
                                int groupEnd = 0;
                                for (int n = 0; n < candidateCount; n++) {
                                    if (n >= groupEnd) {
                                        pos = groupOffsets[group] + 1;
                                        groupEnd += packedData[groupOffsets[group++]];
                                    }
                                    candidates[n] = (packedData[pos++] & 0xff) << 8 | packedData[pos++] & 0xff;
                                }

                            }
                            // Misc draws teamCount opponents into permutation without repeats. A
                            // used entry is marked -1, and the player's team is never picked.
                            if (selectedOption == 10) {
                                int remaining = teamCount;
                                while (remaining-- > 0) {
                                    int pick;
                                    int team;
                                    // There must be at least as many usable candidates as draws,
                                    // or this loop never ends.
                                    do {
                                        pick = Racer.randomInt(candidateCount);
                                    } while ((team = candidates[pick]) == -1 || team == entryData[0]);
                                    permutation[remaining] = team;
                                    candidates[pick] = -1;
                                }
                            }
                        } else {
                            int pos = 0;
                            int group = 1;
                            int left = 0;
                            // Here the candidates are exactly teamCount-1 ids read in list order,
                            // skipping the player's id.
                            candidates = new int[candidateCount = teamCount - 1];
                            if (selectedOption != 10) {
                                if (difficulty != 6 && difficulty != 5) {
                                    byte count = packedData[groupOffsets[cellIndexA]];
                                    pos = groupOffsets[cellIndexA] + 1;
                                    // When the first list has more ids than the table holds,
                                    // reading starts at the second list instead.
                                    if (count > teamCount) {
                                        pos += count << 1;
                                    }
                                }
                                for (int n = 0; n < candidateCount; n++) {
                                    int team;
                                    do {
                                        // Difficulties 5 and 6 take teamCount/4 ids from each
                                        // group's second list. Example: 16 teams take 4 per group
                                        // from groups 1..4.
                                        if (difficulty == 6 || difficulty == 5) {
                                            if (left <= 0) {
                                                pos = groupOffsets[group] + 1 + (packedData[groupOffsets[group++]] << 1);
                                                left = teamCount >> 2;
                                            }
                                            left--;
                                        }
                                    } while ((team = (packedData[pos++] & 0xff) << 8 | packedData[pos++] & 0xff) == entryData[0]);
                                    candidates[n] = team;
                                }

                            } else {
                                // Misc reads 2*teamCount-1 ids. The first teamCount fill
                                // permutation and the rest fill candidates. At difficulty 5 the
                                // ids come round-robin from groups 1..3, taking entry 'left' of
                                // each.
                                if (difficulty != 5) {
                                    pos = groupOffsets[cellIndexA] + 1 + (packedData[groupOffsets[cellIndexA]] << 1);
                                }
                                for (int n = 0; n < (teamCount << 1) - 1; n++) {
                                    int team;
                                    do {
                                        if (difficulty == 5) {
                                            pos = groupOffsets[group] + 1 + (packedData[groupOffsets[group]] << 1) + (left << 1);
                                            if (++group >= 4) {
                                                group = 1;
                                                left++;
                                            }
                                        }
                                    } while ((team = (packedData[pos++] & 0xff) << 8 | packedData[pos++] & 0xff) == entryData[0]);
                                    if (n < teamCount) {
                                        permutation[n] = team;
                                    } else {
                                        candidates[n - teamCount] = team;
                                    }
                                }

                            }
                        }
                        openResource("/o");
                        loadMainData(0, 23037);
                        closeInput();
                        // Slots teamCount-1 down to 1 get random, distinct candidates, which
                        // shuffles the order even when the ids were read in list order.
                        int slot = teamCount;
                        while (slot-- > 1) {
                            int pick;
                            int team;
                            do {
                                pick = Racer.randomInt(candidateCount);
                            } while ((team = candidates[pick]) == -1 || team == entryData[0]);
                            entryData[slot * 3] = team;
                            entryData[slot * 3 + 1] = packedData[team];
                            entryData[slot * 3 + 2] = (packedData[team + 113] & 0xff) << 16 | (packedData[team + 113 + 1] & 0xff) << 8 | packedData[team + 113 + 2] & 0xff;
                            optionLabels[slot] = readTeamName(team);
                            candidates[pick] = -1;
                        }

                        clearBuffers();
                        break;
                    }

                    case 30:
                        confirmLabelId = 208;
                        backLabelId = 1;
                        loadBackdrop();
                        openResource("/k");
                        miscImage = loadImage(3098, 960);
                        clearBuffers();
                        System.gc();
                        Thread.yield();
                        break;

                    case 31:
                        firstVisible = 0;
                        backLabelId = 1;
                        if (selectedOption == 10 && currentRound == 9 && pairCount == 0) {
                            confirmLabelId = -1;
                        } else {
                            confirmLabelId = 208;
                        }
                        loadBackdrop();
                        break;

                    case 32:
                        selectedIndex = 0;
                        firstVisible = 0;
                        confirmLabelId = 208;
                        backLabelId = 1;
                        loadBackdrop();
                        break;

                    case 33:
                        if (currentRound != roundCount && !gameOver) {
                            confirmLabelId = 208;
                        } else {
                            confirmLabelId = -1;
                        }
                        // Coming back from the post-match menu (48) keeps the existing pairs and
                        // only reverses direction.
                        if (keyCode != 48) {
                            if (currentRound != roundCount) {
                                if (selectedOption == 9) {
                                    int groupSize;
                                    if (bonusEnabled) {
                                        pairCount = teamCount >> 1;
                                        groupSize = -1;
                                    } else {
                                        // Knockout size: pairCount = 2^(rounds left). Example:
                                        // roundCount 4 and currentRound 1 give 4 pairs.
                                        int roundsLeft = roundCount - currentRound - 1;
                                        int size;
                                        if (difficulty < 6) {
                                            // 1 << currentRound + 1 parses as 1 << (currentRound +
                                            // 1). For difficulty 6 and up, three earlier rounds
                                            // are subtracted from both the block size and the
                                            // needed wins.
                                            size = 1 << currentRound + 1;
                                        } else {
                                            size = 1 << currentRound - 3 + 1;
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
                                            wins = currentRound - 3;
                                        } else {
                                            wins = currentRound;
                                        }
                                        int start = 0;
                                        int count = 0;
                                        // Teams are taken block by block, pairing the ones that
                                        // reached the needed wins. This relies on exactly
                                        // 2*pairCount teams qualifying. Example: currentRound 1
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
                                    if (selectedOption == 8) {
                                        pairCount = 10;
                                    } else {
                                        pairCount = 5;
                                    }
                                    pairData = new byte[pairCount << 1];
                                    pairData = buildPairs(pairCount);
                                }
                            }
                            backLabelId = 1;
                        } else {
                            backLabelId = -1;
                        }
                        firstVisible = 0;
                        loadBackdrop();
                        break;

                    case 36:
                        prepareSlots();
                        break;

                    case 37: {
                        confirmLabelId = 208;
                        backLabelId = 1;
                        selectedIndex = 0;
                        // On re-entry from the kit screen, the second pick is dropped. Competition
                        // 34 also drops the first pick, and the cursor returns to the dropped
                        // pick.
                        if (teamRecords[0] != null) {
                            if (teamRecords[1] != null) {
                                teamRecords[1] = null;
                                arrowOffImage = null;
                                if (selectedOption == 34) {
                                    selectedIndex = firstPick;
                                    firstPick = -1;
                                    teamRecords[0] = null;
                                    arrowOnImage = null;
                                } else {
                                    selectedIndex = secondPick;
                                }
                                secondPick = -1;
                            } else if (cellIndexB == -1) {
                                selectedIndex = firstPick;
                                firstPick = -1;
                                teamRecords[0] = null;
                                arrowOnImage = null;
                            }
                        }
                        // Only the list for the team still to be chosen is loaded.
                        if (firstPick == -1) {
                            menuTextIndex = 250;
                            loadTeams(cellIndexA);
                        } else if (secondPick == -1) {
                            menuTextIndex = 249;
                            loadTeams(cellIndexB);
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
                        loadBackdrop();
                        break;
                    }

                    case 38:
                        // Players and tables are built once per pairing. The kit screen's back
                        // action clears them (state 38 update).
                        if (players == null) {
                            loadBoard(true);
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
                            int homeChunk = teamRecords[0][0] + 1;
                            int awayChunk = teamRecords[1][0] + 1;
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
                            closeInput();
                            openResource("/q");
                            loadMainData(0, 430);
                            // Each 33-pixel-wide strip yields four slices: two kits and two pitch
                            // images per size.
                            kitImages[0] = copyImage(59, 0, 33);
                            kitImages[1] = copyImage(59, 33, 33);
                            pitchImages[0] = copyImage(59, 66, 33);
                            pitchImages[1] = copyImage(59, 99, 33);
                            loadMainData(430, 194);
                            kitImages[2] = copyImage(50, 0, 27);
                            kitImages[3] = copyImage(50, 33, 27);
                            pitchImages[2] = copyImage(50, 66, 27);
                            pitchImages[3] = copyImage(50, 99, 27);
                            clearBuffers();
                            System.gc();
                            Thread.yield();
                        }
                        confirmLabelId = 208;
                        backLabelId = 1;
                        break;

                    case 39:
                        initOptionsScreen();
                        break;

                    case 40:
                        menuItems = boardLinks[13];
                        optionCount = dataTable[4][0];
                        selectedIndex = 0;
                        menuItemCount = 2;
                        optionOffset = 0;
                        openHelpText(dataTable[6][0], dataTable[4][0]);
                        confirmLabelId = -1;
                        backLabelId = 1;
                        setClipBounds(44, 81);
                        break;

                    case 41:
                        selectedIndex = 0;
                        confirmLabelId = -1;
                        backLabelId = 1;
                        firstVisible = 0;
                        lastVisible = 7;
                        markedIndex = -1;
                        accentColor = 8766418;
                        hasScrolled = false;
                        break;

                    case 42:
                        initSlotSelection();
                        break;

                    case 43:
                        if (keyCode == 59) {
                            reloadAssets(true);
                        }
                        menuItems = boardLinks[19];
                        initMenu(36, 4);
                        confirmLabelId = 208;
                        backLabelId = 1;
                        break;

                    case 44:
                        initPlayerScreen();
                        break;

                    case 45:
                        // Leaving a match (60) plays sound 1 or 2 depending on bit 0 of
                        // matchFlags, unless bit 1 is set or the competition is 35.
                        if (keyCode == 60) {
                            if (selectedOption != 35 && (Game.matchFlags & 2) == 0) {
                                if ((Game.matchFlags & 3) == 0) {
                                    SoundMidlet.playSound(1, 1);
                                } else {
                                    SoundMidlet.playSound(2, 1);
                                }
                            }
                            reloadAssets(true);
                            confirmLabelId = 208;
                            backLabelId = -1;
                            break;
                        }
                        confirmLabelId = -1;
                        backLabelId = 1;
                        break;

                    case 46:
                        confirmLabelId = -1;
                        backLabelId = 1;
                        firstVisible = 0;
                        break;

                    case 47: {
                        (menuItems = boardLinks[27])[2] = keyCode;
                        String text;
                        if (demoMode || (selectedOption == 34 && !forceRedraw) || selectedOption == 35) {
                            text = strings[245].substring(0, strings[245].indexOf(42));
                        } else if (difficulty == -1) {
                            text = strings[245].substring(0, strings[245].lastIndexOf(42)).replace('*', ' ');
                        } else {
                            text = strings[245].replace('*', ' ');
                        }
                        textWidth = measureLines(text, '|') + 10;
                        if (keyCode != 59) {
                            initMenu(36 + textWidth + 2, 1);
                        } else {
                            initMenu(-1, 1);
                            menuTop += textWidth >> 1;
                        }
                        confirmLabelId = 208;
                        backLabelId = 1;
                        break;
                    }

                    case 48:
                        if (keyCode == 60) {
                            reloadAssets(true);
                        }
                        if (selectedOption == 7) {
                            menuItems = boardLinks[22];
                        } else if (selectedOption == 35) {
                            menuItems = boardLinks[23];
                        } else {
                            menuItems = boardLinks[21];
                            if (selectedOption > 7 && selectedOption < 11) {
                                if (selectedOption == 9) {
                                    menuItems[0] = 144;
                                } else {
                                    menuItems[0] = 145;
                                }
                                // The last round's first item leads to the career screen (51)
                                // instead of the fixtures save (33).
                                if (currentRound < roundCount - 1) {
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
                        initMenu(48, 1);
                        confirmLabelId = 208;
                        backLabelId = -1;
                        break;

                    case 49:
                        SoundMidlet.playSound(3, 1);
                        confirmLabelId = 208;
                        backLabelId = -1;
                        optionOffset = 0;
                        setMessage(strings[menuTextIndex], 2);
                        loadTrophyImage(true);
                        // The trophy's bit is kept at once, as the unlocks are.
                        saveConfig();
                        break;

                    case 50:
                        SoundMidlet.playSound(3, 1);
                        confirmLabelId = 208;
                        backLabelId = -1;
                        optionOffset = 0;
                        break;

                    case 51:
                        initLevelScreen();
                        break;

                    case 53:
                        menuItems = boardLinks[1];
                        textWidth = measureLines(strings[287], '|') + 10;
                        initMenu(36 + textWidth + 2, 1);
                        confirmLabelId = 208;
                        backLabelId = 1;
                        break;

                    // The saving popup lasts 19 frames: 18 countdown frames plus the frame that
                    // switches.
                    case 54:
                        pageTimer = 18;
                        break;

                    case 55:
                        confirmLabelId = -1;
                        backLabelId = 1;
                        optionOffset = 0;
                        loadTrophyRoomImage();
                        break;

                    case 56:
                        menuItems = boardLinks[25];
                        textWidth = measureLines(strings[242], '|') + 10;
                        initMenu(36 + textWidth + 2, 1);
                        confirmLabelId = 208;
                        backLabelId = 1;
                        break;

                    case 57:
                        pageTimer = 18;
                        break;

                    case 58:
                        menuItems = boardLinks[26];
                        initMenu(36, 4);
                        confirmLabelId = 208;
                        backLabelId = 1;
                        break;

                    case 59:
                        selectedIndex = 0;
                        textWidth = 0;
                        buildPauseMenu();
                        confirmLabelId = 208;
                        backLabelId = 1;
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
                        loadDisclaimer();
                        break;

                    default:
                        break;
                }
            }
            switch (currentState) {
                case 0:
                    if (activeScreen != 0) {
                        drawTitleBackground();
                        drawHeader(28 + selectedIndex);
                        graphics.drawImage(badgeImage, 128, 149, 40);
                        drawText("NEXT", 127, 147, 40);
                    }
                    drawMenu();
                    // Mask 0x201 accepts either of the two select bits. The language is loaded as
                    // the strings file whose suffix is '0' plus the index, with 306 entries.
                    if ((keyPressed & 0x201) != 0) {
                        strings = loadStrings((char) (48 + selectedIndex), 306);
                        saveVersion = (byte) selectedIndex;
                        nextState = 2;
                    } else {
                        handleMenuInput();
                    }
                    break;

                case 1:
                    if (activeScreen != 0) {
                        drawTitleBackground();
                        drawHeader(257);
                    }
                    drawMenu();
                    drawSoftKeys(false);
                    if (softKeyAction == 1) {
                        dataTable[2][0] = selectedIndex + 1;
                        nextState = 4;
                    } else {
                        handleMenuInput();
                    }
                    break;

                case 2:
                    if (activeScreen != 0) {
                        drawTitleBackground();
                        drawHeader(48);
                        drawMultilineText(strings[45], '|', 64, 100, 17);
                    }
                    drawMenu();
                    drawSoftKeys(false);
                    if (softKeyAction == 1) {
                        dataTable[4][0] = selectedIndex + 1;
                        nextState = 1;
                    } else {
                        handleMenuInput();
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
                        int red = 255 - ((255 - titleFadeColor[0]) * pageTimer >> 3);
                        int green = 255 - ((255 - titleFadeColor[1]) * pageTimer >> 3);
                        int blue = 255 - ((255 - titleFadeColor[2]) * pageTimer >> 3);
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
                    drawTitleBackground();
                    if (demoMode) {
                        drawText(strings[132], 115, 5, 24);
                    }
                    graphics.drawImage(logoImage, 64, 40, 17);
                    // Blinks the prompt: shown for 9 frames, hidden for 9.
                    if (animFrame % 18 < 9) {
                        drawText(strings[236], 64, 86, 17);
                    }
                    drawMultilineText(tertiaryStrings[18], '|', 64, 141, 33);
                    if (keyPressed != 0) {
                        nextState = 5;
                    }
                    break;

                case 5:
                    if (activeScreen != 0) {
                        drawBackground();
                        drawHeader(194, headerY);
                        drawMenuFooter(36, 128);
                    }
                    drawMenu();
                    drawSoftKeys(false);
                    // These menu entries open a web address. The break skips handleMenuKeys so the
                    // same press does not also navigate. Failures are printed and otherwise
                    // ignored.
                    if (demoMode && demoUrl != null && softKeyAction == 1 && menuItems[selectedIndex * 3] == 137) {
                        try {
                            midlet.platformRequest(demoUrl);
                        } catch (Throwable throwable) {
                            System.err.println(new StringBuffer().append("Error while trying to connect on the web browser:").append(throwable.toString()).toString());
                        }
                        break;
                    }
                    if (hasSecondaryLink && secondaryUrl != null && softKeyAction == 1 && menuItems[selectedIndex * 3] == 139) {
                        try {
                            midlet.platformRequest(secondaryUrl);
                        } catch (Throwable throwable) {
                            System.err.println(new StringBuffer().append("Error while trying to connect on the web browser:").append(throwable.toString()).toString());
                        }
                        break;
                    }
                    handleMenuInput();
                    break;

                case 6:
                    new StringBuffer().append("sGameStateDisplayMenuLoadingExecute, step: ").append(optionHeight).toString();
                    // Loading is spread over frames, one step per frame, so the progress bar
                    // repaints between steps. Step 24 does nothing, and step 25 starts the match.
                    switch (optionHeight) {
                        case 0:
                            SoundMidlet.stopPlayback();
                            backgroundImage = null;
                            logoImage = null;
                            System.gc();
                            Thread.yield();
                            break;

                        case 1:
                            SoundMidlet.clearData();
                            releaseMenuImages();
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
                            detailValues = null;
                            optionLabels = null;
                            secondaryStrings = null;
                            tertiaryStrings = null;
                            freeFrontEndData();
                            System.gc();
                            Thread.yield();
                            break;

                        case 3:
                            Game.initTeams();
                            break;

                        case 4:
                            Game.initPitch(false);
                            break;

                        case 5:
                            Game.initPlayers();
                            break;

                        case 6:
                            Game.initReferee();
                            break;

                        case 7:
                            Game.initGoals();
                            break;

                        case 8:
                            Game.initBall();
                            break;

                        case 9:
                            Game.initCrowd();
                            break;

                        case 10:
                            Game.initScoreboard();
                            break;

                        case 11:
                            Game.initCamera();
                            break;

                        case 12:
                            openResource("/v");
                            Game.loadPitchGraphics();
                            break;

                        case 13:
                            (Game.ballFrames = new Image[1])[0] = Game.loadImage(1622, 179);
                            Game.animData = Game.readBytes(1801, 392);
                            (Game.markerImages = new Image[3])[2] = Game.loadImage(2193, 216);
                            loadSecondaryData(2409, 6);
                            Game.markerImages[1] = Game.sliceImage(44, 0, 3, 6);
                            Game.markerImages[0] = Game.sliceImage(44, 3, 3, 6);
                            Game.diveData = Game.readBytes(2415, 124);
                            Game.spriteSheets = new Image[3];
                            Game.spriteRects = new byte[3][];
                            Game.spriteSheets[2] = Game.loadImage(2539, 1047);
                            Game.spriteRects[2] = Game.readBytes(3586, 280);
                            break;

                        case 14: {
                            // Three bits per kit slot at slot*4 choose a colour entry. Each entry
                            // is 6 bytes, two 24-bit colours, so indices stay within 0..47.
                            // Example: a value of 0x21 with slot 0 selects bytes 6..11.
                            int homeColor = (teamRecords[0][4] >> (leftSlot << 2) & 7) * 6;
                            int awayColor = (teamRecords[1][4] >> (rightSlot << 2) & 7) * 6;
                            // On a colour clash the away side uses its other slot.
                            if (awayColor == homeColor) {
                                awayColor = (teamRecords[1][4] >> (1 - rightSlot << 2) & 7) * 6;
                            }
                            loadSecondaryData(3866, 48);
                            Game.dotColors[0] = ((nameData[homeColor] & 0xff) << 16) | ((nameData[homeColor + 1] & 0xff) << 8) | (nameData[homeColor + 2] & 0xff);
                            Game.dotColors[1] = ((nameData[homeColor + 3] & 0xff) << 16) | ((nameData[homeColor + 4] & 0xff) << 8) | (nameData[homeColor + 5] & 0xff);
                            Game.dotColors[2] = ((nameData[awayColor] & 0xff) << 16) | ((nameData[awayColor + 1] & 0xff) << 8) | (nameData[awayColor + 2] & 0xff);
                            Game.dotColors[3] = ((nameData[awayColor + 3] & 0xff) << 16) | ((nameData[awayColor + 4] & 0xff) << 8) | (nameData[awayColor + 5] & 0xff);
                            clearBuffers();
                            break;
                        }

                        case 15: {
                            openResource("/n");
                            bannerImage = loadImage(2891, 2224);
                            Game.loadBanner();
                            clearBuffers();
                            openResource("/o");
                            byte[] kitBytes = new byte[66];
                            // Each side's 33-byte kit chunk is selected by its slot. Equal team
                            // ids share one read, as in the kit screen.
                            int homeChunk = teamRecords[0][0] + 1 + leftSlot * 33;
                            int awayChunk = teamRecords[1][0] + 1 + rightSlot * 33;
                            if (teamRecords[0][0] == teamRecords[1][0]) {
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
                                loadSecondaryData(teamRecords[0][0] + 67, 45);
                            } else if (teamRecords[0][0] > teamRecords[1][0]) {
                                System.arraycopy(readChunk(awayChunk, 33), 0, kitBytes, 33, 33);
                                System.arraycopy(readChunk(homeChunk, 33), 0, kitBytes, 0, 33);
                                loadSecondaryData(teamRecords[0][0] + 67, 45);
                            } else {
                                System.arraycopy(readChunk(homeChunk, 33), 0, kitBytes, 0, 33);
                                loadSecondaryData(teamRecords[0][0] + 67, 45);
                                System.arraycopy(readChunk(awayChunk, 33), 0, kitBytes, 33, 33);
                            }
                            closeInput();
                            openResource("/q");
                            // From here nameData holds the two 33-byte kits.
                            nameData = kitBytes;
                            loadMainData(624, 6191);
                            Game.spriteSheets[0] = Game.sliceImage(47, 0, 33, 36);
                            Game.spriteSheets[1] = Game.sliceImage(47, 33, 33, 36);
                            Game.spriteRects[0] = Game.readBytes(6815, 1308);
                            Game.spriteRects[1] = Game.spriteRects[0];
                            clearBuffers();
                            break;
                        }

                        case 16:
                            initMatchData();
                            break;

                        case 17:
                            Game.initSprites();
                            break;

                        case 18:
                            new HudRenderer();
                            break;

                        case 19:
                            Game.initAi();
                            break;

                        case 20:
                            Game.initTimers();
                            break;

                        case 21:
                            Game.initControls();
                            break;

                        case 22:
                            Game.initHud();
                            break;

                        case 23:
                            Game.setState(0);
                            break;

                        case 25:
                            Game.startMatch();
                            System.gc();
                            Thread.yield();
                            nextState = 60;
                            break;

                        default:
                            break;
                    }
                    optionHeight++;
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
                    graphics.fillRect(12, 81, optionHeight << 2, 4);
                    System.gc();
                    Thread.yield();
                    break;

                case 11:
                    if (activeScreen != 0) {
                        drawBackground();
                        drawHeader(286, headerY);
                        drawMenuFooter(36, 128);
                    }
                    drawMenu();
                    drawSoftKeys(false);
                    if (softKeyAction == 2) {
                        nextState = 5;
                    } else {
                        handleMenuInput();
                    }
                    break;

                case 12:
                    if (activeScreen != 0) {
                        drawBackground();
                        drawHeader(286, headerY);
                        drawMenuFooter(36, 128);
                    }
                    drawMenu();
                    drawSoftKeys(false);
                    if (softKeyAction == 2) {
                        if (selectedOption == 34) {
                            nextState = 37;
                        } else {
                            nextState = 38;
                        }
                    } else if (softKeyAction == 1) {
                        nextState = 6;
                    } else {
                        handleMenuInput();
                    }
                    break;

                case 13:
                    if (activeScreen != 0) {
                        drawBackground();
                        drawHeader(218, headerY);
                        drawMenuFooter(36, 128);
                    }
                    drawMenu();
                    drawSoftKeys(true);
                    if (softKeyAction == 2) {
                        nextState = 5;
                    } else {
                        handleMenuInput();
                    }
                    break;

                case 14:
                    // Key activity alone (bit 1) does not repaint the game view behind this menu.
                    // Any other reason does.
                    if ((activeScreen & ~1) != 0) {
                        Game.render();
                        drawHeader(218);
                    }
                    drawMenu();
                    drawSoftKeys(true);
                    handleMenuInput();
                    break;

                case 15:
                    if (activeScreen != 0) {
                        drawBackground();
                        drawHeader(150, headerY);
                        drawMenuFooter(36, 128);
                    }
                    drawMenu();
                    drawSoftKeys(false);
                    if (softKeyAction == 2) {
                        if (Game.paused) {
                            nextState = 59;
                        } else {
                            nextState = 5;
                        }
                    } else {
                        handleMenuInput();
                    }
                    break;

                case 16: {
                    // page indexes dataTable[7]. The same page is mirrored into dataTable[8], which holds
                    // the text ids loaded for it.
                    int page = dataTable[7][0];
                    if (activeScreen != 0) {
                        drawBackground();
                        drawHeader(135, headerYAlt);
                        drawPanelHeader(0, 17, 5, 128, 2);
                        drawText(strings[dataTable[7][page]], 64, 23, 3);
                        drawValueArrows(0, 17, 106, 23);
                    }
                    drawTextBox(32, 98);
                    drawSoftKeys(false);
                    if (softKeyAction == 2) {
                        nextState = keyCode;
                    } else if ((keyPressed & 0xc) != 0) {
                        if ((keyPressed & 4) != 0) {
                            page--;
                            if (page == 0) {
                                page = dataTable[7].length - 1;
                            }
                        } else if ((keyPressed & 8) != 0) {
                            page++;
                            if (page > dataTable[7].length - 1) {
                                page = 1;
                            }
                        }
                        dataTable[7][0] = page;
                        dataTable[8][0] = page;
                        openText(dataTable[8][page], 36);
                    } else {
                        updateScroll();
                    }
                    break;
                }

                case 17: {
                    int page = dataTable[9][0];
                    if (activeScreen != 0) {
                        drawBackground();
                        drawHeader(161, headerYAlt);
                        drawPanelHeader(0, 17, 5, 128, 2);
                        drawText(strings[dataTable[9][page]], 64, 23, 3);
                        drawValueArrows(0, 17, 106, 23);
                    }
                    switch (textIndex) {
                        case 154: {
                            drawTextPanel(32, 98);
                            // A 6x4 clip shows one 4-pixel row of the icon image. The -4 and -8
                            // offsets pick the second and third rows.
                            graphics.setClip(2, 36, 6, 4);
                            graphics.drawImage(Game.formationData, 2, 36, 20);
                            graphics.setClip(0, 0, 128, 149);
                            drawText(strings[154], 10, 36, 20);
                            int lineY = 44 + lineHeight;
                            graphics.setClip(2, lineY, 6, 4);
                            graphics.drawImage(Game.formationData, 2, lineY - 4, 20);
                            graphics.setClip(0, 0, 128, 149);
                            drawText(strings[155], 10, lineY, 20);
                            lineY = lineY + 8 + lineHeight;
                            graphics.setClip(2, lineY, 6, 4);
                            graphics.drawImage(Game.formationData, 2, lineY - 8, 20);
                            graphics.setClip(0, 0, 128, 149);
                            drawText(strings[156], 10, lineY, 20);
                            break;
                        }

                        case 158: {
                            drawTextPanel(32, 98);
                            drawMultilineText(strings[158], '|', 2, rowY, 20);
                            int firstY = rowY + measureLines(strings[158], '|') + 16;
                            drawMultilineText(strings[159], '|', 10, firstY, 20);
                            int secondY = firstY + measureLines(strings[159], '|') + 16;
                            drawMultilineText(strings[160], '|', 10, secondY, 20);
                            graphics.setClip(0, clipTop, 128, clipHeight);
                            Game.drawPlayerIcon(4, firstY + 2);
                            Game.drawBallIcon(4, secondY + 2, 0);
                            graphics.setClip(0, 0, 128, 149);
                            break;
                        }

                        default:
                            drawTextBox(32, 98);
                            break;
                    }
                    drawSoftKeys(false);
                    if (softKeyAction == 2) {
                        nextState = keyCode;
                    } else if ((keyPressed & 0xc) != 0) {
                        if ((keyPressed & 4) != 0) {
                            page--;
                            if (page == 0) {
                                page = dataTable[9].length - 1;
                            }
                        } else if ((keyPressed & 8) != 0) {
                            page++;
                            if (page > dataTable[9].length - 1) {
                                page = 1;
                            }
                        }
                        dataTable[9][0] = page;
                        dataTable[10][0] = page;
                        openInfoText(page);
                    } else {
                        updateScroll();
                    }
                    break;
                }

                case 18:
                    updateMenuList();
                    break;

                case 19:
                case 20:
                    if (activeScreen != 0) {
                        drawBackground();
                        if (currentState == 20) {
                            drawHeader(139, headerY);
                        } else {
                            drawHeader(137, headerY);
                        }
                        drawMenuFooter(20, 128);
                        drawTextBox(20, 110);
                    }
                    drawSoftKeys(false);
                    if (softKeyAction == 2) {
                        nextState = keyCode;
                    } else {
                        updateScroll();
                    }
                    break;

                case 21:
                    if ((activeScreen & ~1) != 0) {
                        String text;
                        if (keyCode == 5 || demoMode || (selectedOption == 34 && !forceRedraw) || selectedOption == 35) {
                            text = strings[114].substring(0, strings[114].indexOf(42));
                        } else if (difficulty == -1) {
                            text = strings[114].substring(0, strings[114].lastIndexOf(42)).replace('*', ' ');
                        } else {
                            text = strings[114].replace('*', ' ');
                        }
                        if (keyCode != 59) {
                            drawBackground();
                            drawHeader(113, headerY);
                            drawMenuFooter(36, 128);
                            drawTextBar(text, 36);
                        } else {
                            Game.render();
                            drawHeader(115);
                            drawSeparator(0, menuTop - textWidth - 2 - 3, 128);
                            drawTextBar(text, menuTop - textWidth - 2);
                        }
                    }
                    drawMenu();
                    drawSoftKeys(false);
                    handleMenuInput();
                    break;

                case 22:
                    if (activeScreen != 0) {
                        drawBackground();
                        drawHeader(136, headerY);
                        drawMenuFooter(36, 128);
                        if (difficulty == -1) {
                            graphics.setColor(3819834);
                            graphics.fillRect(39, 117, 50, 32);
                            graphics.setColor(7042411);
                            graphics.drawRect(40, 118, 47, 29);
                            graphics.setClip(42, 120, 44, 26);
                            // hudImageS stacks 26-pixel frames, and dataTable[12][0]-1 picks one.
                            graphics.drawImage(hudImageS, 42, 120 - (dataTable[12][0] - 1) * 26, 20);
                            graphics.setClip(0, 0, 128, 149);
                        }
                    }
                    drawMenu();
                    drawSoftKeys(false);
                    if (softKeyAction == 1) {
                        if (difficulty >= 0) {
                            nextState = 24;
                        } else {
                            nextState = 36;
                        }
                    } else if (softKeyAction == 2) {
                        // Back returns to the continue screen only when this competition has a
                        // saved slot.
                        if (difficulty >= 0 && (selectedOption == 9 && (flags & 2) != 0 || selectedOption == 8 && (flags & 1) != 0 || selectedOption == 10 && (flags & 4) != 0)) {
                            nextState = 23;
                        } else {
                            nextState = 5;
                        }
                    } else {
                        handleMenuInput();
                    }
                    break;

                case 23:
                    if (activeScreen != 0) {
                        drawBackground();
                        drawHeader(menuTextIndex, headerY);
                        drawMenuFooter(36, 128);
                        String text;
                        if (selectedIndex == 1) {
                            int difficultyText = dataTable[1][colorIndex];
                            text = new StringBuffer().append(strings[lastKey]).append(" - ").append(strings[105]).append(' ').append(String.valueOf(currentRound + 1)).append('|').append(strings[108]).append(": ").append(strings[difficultyText]).toString();
                        } else {
                            text = strings[205];
                        }
                        textWidth = measureLines(text, '|') + 10;
                        graphics.setColor(10725237);
                        graphics.fillRect(0, 70, 128, textWidth);
                        drawMultilineText(text, '|', 64, 75, 17);
                        drawSeparator(0, 67, 128);
                        drawSeparator(0, 70 + textWidth, 128);
                    }
                    drawMenu();
                    drawSoftKeys(false);
                    if (softKeyAction == 2) {
                        nextState = 5;
                    } else {
                        handleMenuInput();
                    }
                    break;

                case 24:
                    if (activeScreen != 0) {
                        drawBackground();
                        drawHeader(menuTextIndex, headerY);
                        drawMenuFooter(36, 128);
                    }
                    drawMenu();
                    drawSoftKeys(false);
                    if (softKeyAction == 2) {
                        nextState = 22;
                    } else {
                        handleMenuInput();
                    }
                    break;

                case 25:
                    if (activeScreen != 0) {
                        drawBackground();
                        drawHeader(menuTextIndex, headerY);
                        drawMenuFooter(36, 128);
                    }
                    drawMenu();
                    drawSoftKeys(false);
                    if (softKeyAction == 2) {
                        if (selectedOption != 9) {
                            nextState = 31;
                        } else if (bonusEnabled) {
                            nextState = 32;
                        } else {
                            nextState = 30;
                        }
                    } else {
                        handleMenuInput();
                    }
                    break;

                case 26:
                    drawHighScores();
                    break;

                case 27:
                case 28:
                    if (activeScreen != 0) {
                        drawBackground();
                        drawHeader(247, headerY);
                        drawMenuFooter(36, 128);
                    }
                    drawMenu();
                    drawSoftKeys(false);
                    if (softKeyAction == 2) {
                        nextState = 24;
                    } else if (softKeyAction == 1) {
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
                        currentRound = 0;
                        // Difficulties 5 and 6 go through the group menu (36) first. The others go
                        // straight to the pick grid.
                        if (difficulty != 6 && difficulty != 5) {
                            nextState = 37;
                        } else {
                            nextState = 36;
                        }
                    } else {
                        handleMenuInput();
                    }
                    break;

                case 29:
                    if (activeScreen != 0) {
                        drawBackground();
                    }
                    drawExtra(0, 74, 6);
                    graphics.drawImage(currentImage, 64, 74, 3);
                    setRenderer(labelFont, labelCharMap);
                    drawMessage(74);
                    setRenderer(normalFont, normalCharMap);
                    drawSoftKeys(false);
                    if (softKeyAction == 2) {
                        nextState = 37;
                    } else if (softKeyAction == 1 || messageTicks <= 0) {
                        if (selectedOption != 9) {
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
                    drawResultScreen();
                    break;

                case 31: {
                    int visibleRows;
                    if (selectedOption == 8) {
                        visibleRows = 5;
                    } else {
                        visibleRows = 4;
                    }
                    if (activeScreen != 0) {
                        drawBackground();
                        drawHeader(182, headerY);
                        int top = 17;
                        int upArrowY;
                        int downArrowY;
                        if (selectedOption == 10) {
                            String legLabel = new StringBuffer().append(strings[109]).append(' ').toString();
                            String legText;
                            if (fastMode) {
                                legText = new StringBuffer().append(legLabel).append(String.valueOf(1)).toString();
                            } else {
                                legText = new StringBuffer().append(legLabel).append(String.valueOf(2)).toString();
                            }
                            drawPanelHeader(0, 17, 5, 128, 2);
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
                        if (firstVisible + visibleRows < teamCount) {
                            graphics.drawRegion(arrowImage, 5, 0, 5, 6, 6, 122, downArrowY, 17);
                        }
                        drawStandings(visibleRows, top);
                    }
                    drawSoftKeys(false);
                    if (softKeyAction == 2) {
                        // After the last round, back leads to the career screen. A run in progress
                        // returns to the pick grid or the main menu.
                        if (currentRound == roundCount) {
                            nextState = 51;
                        } else if (autoPlay) {
                            nextState = 37;
                        } else {
                            nextState = 5;
                        }
                        secondPick = -1;
                        arrowOffImage = null;
                    } else if (softKeyAction == 1) {
                        if (bonusList != null && currentRound < roundCount) {
                            nextState = 25;
                        } else if (!(selectedOption == 10 && currentRound == 9 && pairCount == 0)) {
                            nextState = 33;
                        }
                    } else if ((keyPressed & 0x10) != 0) {
                        if (firstVisible > 0) {
                            firstVisible--;
                        }
                    } else if ((keyPressed & 0x20) != 0 && firstVisible + visibleRows < teamCount) {
                        firstVisible++;
                    }
                    break;
                }

                case 32: {
                    int groups = teamCount >> 2;
                    if (activeScreen != 0) {
                        drawBackground();
                        drawHeader(97, headerY);
                        drawPanelHeader(0, 18, 5, 128, 2);
                        // Groups are four rows apart, so 'A' plus firstVisible/4 names the group
                        // shown.
                        char groupLetter = (char) (65 + (firstVisible >> 2));
                        drawText(new StringBuffer().append(strings[147]).append(' ').append(groupLetter).toString(), 64, 24, 3);
                        drawValueArrows(0, 29, 94, 24);
                        drawStandings(4, 30);
                    }
                    drawSoftKeys(false);
                    if (softKeyAction == 2) {
                        if (currentRound == 0) {
                            nextState = 37;
                            secondPick = -1;
                            arrowOffImage = null;
                        } else if (keyCode == 51) {
                            nextState = 51;
                        } else {
                            nextState = 5;
                        }
                    } else if (softKeyAction == 1) {
                        // After three group rounds the group stage ends and the cup switches to
                        // the bracket (30). A finished run goes to the save step instead.
                        if (currentRound != 3) {
                            if (bonusList != null && currentRound < roundCount && !gameOver) {
                                nextState = 25;
                            } else {
                                nextState = 33;
                            }
                        } else if (gameOver) {
                            nextState = 33;
                        } else {
                            rebuildSlots();
                            pruneEvents(true);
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
                    drawPairList();
                    break;

                case 36:
                    if (activeScreen != 0) {
                        drawBackground();
                        drawHeader(menuTextIndex, headerY);
                        drawTitleBar(0, 17, 88);
                        if (teamRecords[0] != null) {
                            drawStatsEntry(0, 19, false, false);
                        }
                    }
                    if (selectedOption == 8 || difficulty == 6 || difficulty == 5) {
                        if (activeScreen != 0) {
                            drawItemGrid(4, 2, 4);
                        }
                        if (!demoMode) {
                            run(4, 4, itemsPerPage);
                        }
                    } else {
                        int columns = 6;
                        // A fifth grid column is hidden while the low 16 bits of unlockFlags are all
                        // zero.
                        if ((unlockFlags & 0xffff) == 0) {
                            columns--;
                        }
                        if (activeScreen != 0) {
                            drawItemGrid(columns, 16, 3);
                        }
                        if (!demoMode) {
                            run(columns, 3, itemsPerPage);
                        }
                    }
                    drawSoftKeys(false);
                    if (softKeyAction == 2) {
                        if (teamRecords[0] == null) {
                            if (selectedOption == 34 || selectedOption == 35) {
                                nextState = 11;
                            } else if (selectedOption == 8 || selectedOption == 10) {
                                nextState = 24;
                            } else if (difficulty == 6 || difficulty == 5) {
                                nextState = 28;
                            } else {
                                nextState = 22;
                            }
                        } else {
                            nextState = 37;
                        }
                    } else if (softKeyAction == 1) {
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
                        if (teamRecords[0] == null) {
                            cellIndexA = team;
                            if (selectedOption == 8 && difficulty >= 0) {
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
                        drawBackground();
                        drawHeader(menuTextIndex, headerY);
                        drawTitleBar(0, 17, 88);
                        drawPanel(36, 35, 55, 40);
                        drawRadar();
                        if (teamRecords[0] == null) {
                            drawStatsEntry(0, 19, true, true);
                        } else {
                            drawStatsEntry(0, 19, false, true);
                            drawStatsEntry(1, 19, true, true);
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
                            // detailValues holds five ints per team, and element 1 is the flag drawn.
                            drawFlag(cellX, cellY, detailValues[index * 5 + 1]);
                            // In demo mode the cells from 6 on are covered by the banner, and the
                            // cursor is limited to six cells.
                            if (demoMode && cell >= 6) {
                                graphics.setClip(cellX + 1, cellY + 1, 11, 7);
                                graphics.drawImage(demoBanner, cellX + 1, cellY + 1, 20);
                                graphics.setClip(0, 0, 128, 149);
                            }
                        }

                        int barY = gridHeight + 81;
                        drawPanelHeader(0, barY, 8, 128, 3);
                        graphics.setClip(17, barY + 6, 5, 6);
                        graphics.drawImage(arrowImage, 12, barY + 6, 20);
                        graphics.setClip(0, 0, 128, 149);
                        graphics.drawRegion(arrowImage, 5, 0, 5, 6, 2, 106, barY + 6, 20);
                        // optionLabels keeps one name per team at even indices.
                        drawText(optionLabels[selectedIndex << 1], 64, barY + 8, 3);
                        if (firstVisible > 0) {
                            graphics.drawRegion(arrowImage, 5, 0, 5, 6, 5, 121, 72, 20);
                        }
                        if (lastVisible < slotCount) {
                            graphics.drawRegion(arrowImage, 5, 0, 5, 6, 6, 121, barY + 6, 20);
                        }
                    }
                    drawSoftKeys(false);
                    if (softKeyAction == 2) {
                        // Back goes to the screen that led here. That screen is inferred from the
                        // competition and difficulty, not from keyCode.
                        if (selectedOption == 10 || selectedOption == 8) {
                            if (difficulty != 7) {
                                nextState = 36;
                            } else {
                                nextState = 24;
                            }
                        } else if (selectedOption == 9) {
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
                    } else if (softKeyAction == 1) {
                        // The first pick either leads to the draft (29) for competitions with a
                        // difficulty, straight to the confirm menu (12) for 34, or back to the
                        // group menu for the second pick.
                        if (teamRecords[0] == null) {
                            firstPick = selectedIndex;
                            arrowOnImage = loadItemImage(0, firstPick);
                            if (difficulty >= 0) {
                                nextState = 29;
                            } else if (selectedOption == 34) {
                                secondPick = firstPick;
                                arrowOffImage = loadItemImage(1, secondPick);
                                nextState = 12;
                            } else {
                                nextState = 36;
                            }
                        } else {
                            secondPick = selectedIndex;
                            arrowOffImage = loadItemImage(1, secondPick);
                            nextState = 38;
                        }
                        // Dropping detailValues makes the next entry rebuild the team list.
                        detailValues = null;
                    } else if (demoMode) {
                        run(6, 8, 1);
                    } else {
                        run(slotCount, 8, itemsPerPage);
                    }
                    break;

                case 38:
                    if (activeScreen != 0) {
                        drawBackground();
                        drawHeader(251, headerY);
                        drawTitleBar(0, 17, 88);
                        drawPanel(36, 35, 55, 40);
                        drawRadar();
                        drawStatsEntry(0, 19, false, true);
                        drawStatsEntry(1, 19, false, true);
                        drawSeparator(0, 77, 128);
                    }
                    graphics.setColor(13948852);
                    graphics.fillRect(0, 80, 128, 30);
                    graphics.setColor(10725237);
                    graphics.fillRect(0, 81, 28, 9);
                    graphics.fillRect(100, 81, 28, 9);
                    drawPanelHeader(0, 110, 5, 128, 3);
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
                    drawSoftKeys(false);
                    // The portrait advances every second frame and wraps after six.
                    if (animFrame % 2 == 0) {
                        portraitFrame = ++portraitFrame % 6;
                    }
                    // Back releases the kit images and players so the next entry reloads them for
                    // the new pairing.
                    if (softKeyAction == 2) {
                        kitImages = null;
                        pitchImages = null;
                        players = null;
                        System.gc();
                        Thread.yield();
                        if (difficulty >= 0) {
                            teamRecords[1] = null;
                            arrowOffImage = null;
                            secondPick = -1;
                            nextState = 33;
                        } else {
                            nextState = 37;
                        }
                    } else if (softKeyAction == 1) {
                        if (selectedOption == 35) {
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
                        drawBackground();
                        drawHeader(200, headerY);
                        drawMenuFooter(36, 128);
                    }
                    drawMenu();
                    drawSoftKeys(false);
                    if (softKeyAction == 2) {
                        nextState = 38;
                    } else {
                        handleMenuInput();
                    }
                    break;

                case 40: {
                    // firstOption and secondOption are the dataTable[4] and dataTable[6] choices. Moving
                    // the cursor past either end of a row steps secondOption and wraps.
                    int firstOption = dataTable[4][0];
                    int secondOption = dataTable[6][0];
                    if (activeScreen != 0) {
                        drawBackground();
                        drawHeader(48, headerY);
                        if (0 == selectedIndex) {
                            drawSelectedItem(0, 14, 128);
                        } else {
                            drawMenuItem(0, 14, 104, false);
                        }
                        drawValueArrows(0, 29, 94, 21);
                        drawText(strings[dataTable[4][firstOption]], 64, 21, 3);
                        drawPanelHeader(0, 28, 5, 128, 2);
                        drawText(strings[dataTable[6][secondOption]], 64, 34, 3);
                        drawValueArrows(1, 29, 94, 34);
                    }
                    drawTextBox(43, 83);
                    drawSoftKeys(false);
                    if (softKeyAction == 2) {
                        nextState = keyCode;
                    } else if ((keyPressed & 0xc) != 0) {
                        if ((keyPressed & 4) != 0) {
                            if (selectedIndex == 0) {
                                firstOption--;
                                if (firstOption == 0) {
                                    firstOption = dataTable[4].length - 1;
                                }
                                dataTable[4][0] = firstOption;
                            } else {
                                optionOffset--;
                                if (optionOffset < 0) {
                                    secondOption--;
                                    if (secondOption == 0) {
                                        secondOption = dataTable[6].length - 1;
                                    }
                                    dataTable[6][0] = secondOption;
                                    // Row length index: (secondOption-1)*4 + (firstOption-1)*2 +
                                    // 1. Example: 2 and 1 give index 5.
                                    optionOffset = rowLengths[(secondOption - 1 << 2) + (firstOption - 1 << 1) + 1] - 1;
                                }
                            }
                        } else if ((keyPressed & 8) != 0) {
                            if (selectedIndex == 0) {
                                firstOption++;
                                if (firstOption > dataTable[4].length - 1) {
                                    firstOption = 1;
                                }
                                dataTable[4][0] = firstOption;
                            } else {
                                optionOffset++;
                                if (optionOffset >= rowLengths[(secondOption - 1 << 2) + (firstOption - 1 << 1) + 1]) {
                                    optionOffset = 0;
                                    secondOption++;
                                    if (secondOption > dataTable[6].length - 1) {
                                        secondOption = 1;
                                    }
                                    dataTable[6][0] = secondOption;
                                }
                            }
                        }
                        openHelpText(secondOption, firstOption);
                    } else if ((keyPressed & 0x10) != 0) {
                        selectedIndex--;
                        if (selectedIndex < 0) {
                            selectedIndex = menuItemCount - 1;
                        }
                    } else if ((keyPressed & 0x20) != 0) {
                        selectedIndex++;
                        selectedIndex %= menuItemCount;
                    } else {
                        updateScroll();
                    }
                    break;
                }

                case 41:
                    drawCardScreen();
                    break;

                case 42:
                    updateSlotEditor();
                    break;

                case 43:
                    if (activeScreen != 0) {
                        drawBackground();
                        drawHeader(117, headerY);
                        drawMenuFooter(36, 128);
                    }
                    drawMenu();
                    drawSoftKeys(false);
                    if (softKeyAction == 2) {
                        if (Game.paused) {
                            nextState = 59;
                        } else {
                            nextState = 44;
                        }
                    } else {
                        handleMenuInput();
                    }
                    break;

                case 44:
                    if (activeScreen != 0) {
                        drawBackground();
                        drawHeader(nextPeriodTextId, headerY);
                        drawScoreBar();
                        drawAggregateScore(true);
                    }
                    drawMenu();
                    drawSoftKeys(false);
                    if (demoMode && demoUrl != null && softKeyAction == 1 && selectedIndex == 0) {
                        try {
                            midlet.platformRequest(demoUrl);
                        } catch (Throwable throwable) {
                            System.err.println(new StringBuffer().append("Error while trying to connect on the web browser:").append(throwable.toString()).toString());
                        }
                        break;
                    }
                    handleMenuInput();
                    break;

                case 45:
                    paintTeamStats();
                    break;

                case 46:
                    paintAchievementList();
                    break;

                case 47:
                    if ((activeScreen & ~1) != 0) {
                        String text;
                        if (demoMode || (selectedOption == 34 && !forceRedraw) || selectedOption == 35) {
                            text = strings[245].substring(0, strings[245].indexOf(42));
                        } else if (difficulty == -1) {
                            text = strings[245].substring(0, strings[245].lastIndexOf(42)).replace('*', ' ');
                        } else {
                            text = strings[245].replace('*', ' ');
                        }
                        if (keyCode != 59) {
                            drawBackground();
                            drawHeader(194, headerY);
                            drawMenuFooter(36, 128);
                            drawTextBar(text, 36);
                        } else {
                            Game.render();
                            drawHeader(194);
                            drawSeparator(0, menuTop - textWidth - 2 - 3, 128);
                            drawTextBar(text, menuTop - textWidth - 2);
                        }
                    }
                    drawMenu();
                    drawSoftKeys(false);
                    handleMenuInput();
                    break;

                case 48:
                    if (activeScreen != 0) {
                        drawBackground();
                        drawHeader(199, headerY);
                        drawScoreBar();
                        drawAggregateScore(true);
                    }
                    drawMenu();
                    drawSoftKeys(false);
                    handleMenuInput();
                    break;

                case 49:
                    if (activeScreen != 0) {
                        drawBackground();
                    }
                    drawExtra(0, 74, 6);
                    if (currentImage != null) {
                        graphics.drawImage(currentImage, 64, 74, 3);
                    }
                    // Each press advances one stage: it first skips the goal animation, then
                    // reveals the status page if there is one, and finally goes to pendingScreen.
                    if (messageTicks > 0) {
                        setRenderer(labelFont, labelCharMap);
                        drawMessage(74);
                        setRenderer(normalFont, normalCharMap);
                    } else if (optionOffset == 0) {
                        String text;
                        if (!advanceOverride) {
                            text = new StringBuffer().append(strings[41]).append('|').append(strings[menuTextIndex]).toString();
                        } else if (!fastMode) {
                            text = strings[40];
                        } else {
                            text = strings[39];
                        }
                        drawMultilineText(text, '|', 64, 74, 3);
                    } else if (statusMessage != null) {
                        setRenderer(labelFont, labelCharMap);
                        drawText(strings[4], 64, 54, 33);
                        setRenderer(normalFont, normalCharMap);
                        drawMultilineText(statusMessage, '|', 64, 58, 17);
                    }
                    drawSoftKeys(false);
                    if (softKeyAction == 1) {
                        if (messageTicks > 0) {
                            messageTicks = 0;
                        } else if (statusMessage != null && optionOffset == 0) {
                            optionOffset++;
                        } else {
                            nextState = pendingScreen;
                        }
                    }
                    break;

                case 50:
                    if (activeScreen != 0) {
                        drawBackground();
                    }
                    drawExtra(0, 74, 6);
                    setRenderer(labelFont, labelCharMap);
                    drawText(strings[4], 64, 54, 33);
                    setRenderer(normalFont, normalCharMap);
                    drawMultilineText(statusMessage, '|', 64, 58, 17);
                    drawSoftKeys(false);
                    if (softKeyAction == 1) {
                        nextState = pendingScreen;
                    }
                    break;

                case 51:
                    if (activeScreen != 0) {
                        drawBackground();
                        drawHeader(menuTextIndex, headerY);
                        drawMenuFooter(36, 128);
                    }
                    drawMenu();
                    drawSoftKeys(false);
                    handleMenuInput();
                    break;

                case 53:
                    if (activeScreen != 0) {
                        drawBackground();
                        drawHeader(285, headerY);
                        drawMenuFooter(36, 128);
                        drawTextBar(strings[287], 36);
                    }
                    drawMenu();
                    drawSoftKeys(false);
                    if (softKeyAction == 1) {
                        // Choosing item 1 switches to competition 34 and keeps the original in
                        // optionTop. The other choice stores firstRunFlag so the prompt is not
                        // shown again.
                        if (selectedIndex == 1) {
                            forceRedraw = true;
                            optionTop = selectedOption;
                            selectedOption = 34;
                        } else {
                            firstRunFlag = 1;
                            saveConfig();
                        }
                    }
                    handleMenuInput();
                    break;

                case 54:
                    if (activeScreen != 0) {
                        drawBackground();
                    }
                    drawExtra(0, 74, 6);
                    drawText(strings[104], 64, 74, 3);
                    // Counts down from the value set on entry, then continues to pendingScreen.
                    if (pageTimer != 0) {
                        pageTimer--;
                    } else {
                        nextState = pendingScreen;
                    }
                    break;

                case 55:
                    paintTrophyRoom();
                    break;

                case 56:
                    if (activeScreen != 0) {
                        drawBackground();
                        drawHeader(112, headerY);
                        drawMenuFooter(36, 128);
                        drawTextBar(strings[242], 36);
                    }
                    drawMenu();
                    drawSoftKeys(false);
                    handleMenuInput();
                    break;

                case 57:
                    if (activeScreen != 0) {
                        drawBackground();
                        drawExtra(0, 74, 6);
                        drawMultilineText(strings[103], '|', 64, 74, 3);
                    }
                    if (pageTimer != 0) {
                        pageTimer--;
                    } else {
                        nextState = 13;
                    }
                    break;

                case 58:
                    if (activeScreen != 0) {
                        drawBackground();
                        drawHeader(166, headerY);
                        drawMenuFooter(36, 128);
                    }
                    drawMenu();
                    drawSoftKeys(true);
                    if (softKeyAction == 1) {
                        // A language change is saved at once along with its index.
                        strings = loadStrings((char) (48 + selectedIndex), 306);
                        saveVersion = (byte) selectedIndex;
                        saveConfig();
                    }
                    handleMenuInput();
                    break;

                case 59:
                    updateGameFlow();
                    break;

                case 60:
                    // A frozen match is only rendered in state 61 until it thaws, and a pause
                    // leads to the pause menu.
                    if (Game.frozen) {
                        nextState = 61;
                    } else if (Game.paused) {
                        nextState = 59;
                    } else {
                        Game.update();
                        Game.render();
                    }
                    break;

                case 61:
                    if (Game.frozen) {
                        Game.render();
                    } else if (Game.paused) {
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
                            drawMultilineText(disclaimerText, '|', 64, 74, 3);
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
            keyPressed = keysNotHeld;
            prevKeyState = keyState;
            // Every redraw reason is consumed here. States redraw their static parts only when
            // activeScreen is nonzero.
            activeScreen = 0;
        }
        // Queues this canvas's run() on the display's event thread after paint returns. This is
        // what keeps frames coming.
        SoundMidlet.display.callSerially(this);
    }

    /**
     * A hidden app stops playback and pauses a running match so it does not advance unseen.
     */
    public final void hideNotify() {
        SoundMidlet.stopPlayback();
        if (currentState == 60) {
            Game.paused = true;
        }
    }

    public final void showNotify() {
        // Forces a full redraw after being hidden.
        activeScreen |= 2;
        if (SoundMidlet.isMidiReady() && (currentState == 4 || currentState == 5)) {
            SoundMidlet.playSound(9, 1);
        }
        // Keys held when the app was hidden are forgotten so they do not fire on return.
        keyState = 0;
        // serviceRepaints forces the paint now instead of waiting for the queue. The host may
        // call showNotify before the canvas is current, when there is nothing to paint yet.
        repaint();
        if (isShown()) {
            serviceRepaints();
        }
    }

    // flags: bit 0 puts the bar above the separator, bit 1 adds a right-hand side
    private static final void drawPanelHeader(int x, int y, int sideWidth, int height, int flags) {
        // The sides, two 12-px corners and the middle fill the 128-px width; sideWidth 20 with
        // both sides gives 128 - 32 - 32 = 64 for the middle.
        int middleWidth = 128 - sideWidth - 12;
        if ((flags & 1) != 0) {
            drawSeparator(0, y, 128);
            y += 3;
        } else {
            drawSeparator(0, y + 12, 128);
        }
        if ((flags & 2) != 0) {
            middleWidth -= sideWidth + 12;
        }
        graphics.setColor(7042411);
        if ((flags & 1) != 0) {
            graphics.fillRect(0, y, sideWidth, 2);
        } else {
            graphics.fillRect(0, y + 10, sideWidth, 2);
        }
        int drawX = sideWidth + 0;
        if ((flags & 1) != 0) {
            graphics.drawRegion(cornerImage, 0, 0, 12, 12, 1, drawX, y, 20);
        } else {
            graphics.drawImage(cornerImage, drawX, y, 20);
        }
        drawX += 12;
        graphics.setColor(7042411);
        graphics.fillRect(drawX, y, middleWidth, 12);
        graphics.setColor(9016201);
        if ((flags & 1) != 0) {
            graphics.fillRect(drawX, y + 12 - 1, middleWidth, 1);
        } else {
            graphics.fillRect(drawX, y, middleWidth, 1);
        }
        if ((flags & 2) != 0) {
            int rightX = drawX + middleWidth;
            // flags is 2 or 3 here, so it doubles as the transform: 2 mirrors the corner, 3 turns
            // it half a turn to match the flipped left corner.
            graphics.drawRegion(cornerImage, 0, 0, 12, 12, flags, rightX, y, 20);
            rightX += 12;
            if ((flags & 1) != 0) {
                graphics.fillRect(rightX, y, sideWidth, 2);
                return;
            }
            graphics.fillRect(rightX, y + 10, sideWidth, 2);
        }
    }

    private static final void drawTitleBar(int x, int y, int width) {
        graphics.drawImage(headerCapImage, x, y, 20);
        drawSeparator(0, y + 12, 128);
        // The cap is 20 px wide; its mirror closes the bar at x + width. drawScoreBar passes -10,
        // so the left cap is partly off screen.
        x += 20;
        graphics.setColor(7042411);
        graphics.fillRect(x, y, width, 12);
        graphics.setColor(9016201);
        graphics.fillRect(x, y, width, 1);
        graphics.drawRegion(headerCapImage, 0, 0, 20, 12, 2, x + width, y, 20);
    }

    private static final void drawSeparator(int x, int y, int width) {
        graphics.setColor(3819834);
        graphics.fillRect(x, y, width, 3);
        graphics.setColor(7042411);
        graphics.fillRect(x, y + 1, width, 1);
    }

    private static final void drawMenuItem(int x, int y, int width, boolean disabled) {
        Image leftImage;
        Image rightImage;
        int topColor;
        int fillColor;
        int bottomColor;
        if (!disabled) {
            leftImage = crowdImage;
            rightImage = hudImageM;
            topColor = 6648165;
            fillColor = 10529952;
            bottomColor = 3883323;
        } else {
            leftImage = buttonImage2;
            rightImage = extraImageB;
            topColor = 3883323;
            fillColor = 6447714;
            bottomColor = 2368548;
        }
        graphics.drawImage(leftImage, 0, y, 20);
        graphics.setColor(fillColor);
        graphics.fillRect(12, y, width, 14);
        graphics.setColor(topColor);
        graphics.fillRect(12, y, width, 1);
        graphics.setColor(bottomColor);
        graphics.fillRect(12, y + 14 - 1, width, 1);
        graphics.drawImage(rightImage, width + 12, y, 20);
    }

    private static final void drawSelectedItem(int x, int y, int width) {
        // the arrows bounce back and forth with the frame counter
        int offset = Racer.absValue(8 - (animFrame & 0xf));
        // The clip cuts off the arrows as they slide outside the row; afterwards it goes back to
        // the full 128 x 149 area.
        graphics.setClip(0, y, width, 14);
        graphics.setColor(15183396);
        graphics.fillRect(0, y, width, 14);
        graphics.setColor(13868052);
        graphics.fillRect(0, y, width, 1);
        graphics.setColor(11698179);
        graphics.fillRect(0, y + 14 - 1, width, 1);
        graphics.drawImage(cursorImage, 0 - offset, y, 20);
        graphics.drawImage(cursorImageAlt, width + 0 + offset, y, 24);
        graphics.setClip(0, 0, 128, 149);
    }

    private static final void drawValueArrows(int index, int leftX, int rightX, int y) {
        int frame = 0;
        if (index == selectedIndex) {
            frame = 1;
        }
        if (currentState == 22) {
            // arrowImage holds two 5-px frames side by side; the 5-px clip shows one, picked by
            // shifting the image left by frame * 5. The right arrow is the same frame mirrored.
            graphics.setClip(leftX - 2, y - 3, 5, 6);
            graphics.drawImage(arrowImage, leftX - frame * 5 - 2, y, 6);
            graphics.setClip(0, 0, 128, 149);
            // Mode 22 pushes both arrows 2 px further out.
            graphics.drawRegion(arrowImage, frame * 5, 0, 5, 6, 2, rightX + 2, y, 6);
            return;
        }
        graphics.setClip(leftX, y - 3, 5, 6);
        graphics.drawImage(arrowImage, leftX - frame * 5, y, 6);
        graphics.setClip(0, 0, 128, 149);
        graphics.drawRegion(arrowImage, frame * 5, 0, 5, 6, 2, rightX, y, 6);
    }

    private static final void drawBackground() {
        graphics.setColor(7375521);
        graphics.fillRect(0, 0, 128, 149);
        if (backgroundImage != null) {
            // Anchor 36 pins the image's bottom-left corner to the bottom of the screen.
            graphics.drawImage(backgroundImage, 0, 149, 36);
        }
    }

    private static final void drawTitleBackground() {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 128, 149);
        // Unlike drawBackground, this needs backgroundImage to be loaded; its top 26 rows are
        // turned half a turn to form the top edge.
        graphics.drawRegion(backgroundImage, 0, 0, 128, 26, 3, 0, 0, 20);
        graphics.drawImage(backgroundImage, 0, 149, 36);
    }

    private static final void drawHeader(int textIndex, int y) {
        graphics.setColor(0);
        graphics.fillRect(0, y - 2, 128, 1);
        graphics.fillRect(0, y + 2, 128, 1);
        setRenderer(headerFont, headerCharMap);
        drawText(strings[textIndex], 64, y, 3);
        // Callers expect the normal font to be active afterwards.
        setRenderer(normalFont, normalCharMap);
    }

    private static final void drawHeader(int textIndex) {
        drawSeparator(0, 0, 128);
        setRenderer(headerFont, headerCharMap);
        int height = lineHeight + 2;
        graphics.setColor(10529952);
        graphics.fillRect(0, 3, 128, height);
        drawText(strings[textIndex], 64, 3 + (height >> 1), 3);
        setRenderer(normalFont, normalCharMap);
        drawSeparator(0, height + 3, 128);
        // menuTop and textWidth must be set first; this separator sits just above the text bar
        // over the menu.
        drawSeparator(0, menuTop - 3 - textWidth, 128);
    }

    private static final void drawMenuFooter(int y, int unused) {
        if (demoMode && currentState != 19 && currentState != 20) {
            drawText(strings[132], 64, 14, 17);
        }
        if (menuItemCount > 5) {
            // The scroll marker only appears when more than 5 items exist.
            graphics.drawRegion(arrowImage, 5, 0, 5, 6, 5, 64, y - 3 - 1, 33);
        }
        drawSeparator(0, y - 3, 128);
    }

    // menuItems holds triples: text index, flags (top bit = disabled, 1 = has a value), option index
    private static final void initMenu(int top, int align) {
        menuAlign = align;
        int visibleCount;
        if ((menuItemCount = menuItems.length / 3) <= 5) {
            visibleCount = menuItemCount;
        } else {
            visibleCount = 5;
        }
        if (top == -1) {
            // Centres the visible rows on the 149-px screen; 3 rows give (149 - 42) >> 1 = 53.
            menuTop = 149 - visibleCount * 14 >> 1;
        } else {
            menuTop = top;
        }
        // Bits 4 and 8 match the Graphics LEFT and RIGHT anchors; any other value centres the text
        // at 64.
        if ((menuAlign & 4) != 0) {
            menuTextX = 4;
        } else if ((menuAlign & 8) != 0) {
            menuTextX = 124;
        } else {
            menuTextX = 64;
        }
        selectedIndex = 0;
        // When demoMode, at least one item must lack the disabled bit, as this loop has no upper
        // bound.
        while (demoMode && (menuItems[selectedIndex * 3 + 1] & 0x80000000) != 0) {
            selectedIndex++;
        }
        selectMenuItem(selectedIndex);
    }

    private static final void drawMenu() {
        int itemOffset = 0;
        int rowCount;
        int selectedRow;
        if (menuItemCount <= 5) {
            rowCount = menuItemCount;
            selectedRow = selectedIndex;
        } else {
            // long menus scroll so that the selection stays in the middle row
            rowCount = 5;
            selectedRow = 2;
            int firstItem;
            // Rows wrap around the list; with 8 items and selection 0, firstItem is -2 + 8 = 6 and
            // the rows show 6, 7, 0, 1, 2.
            if ((firstItem = selectedIndex - 2) < 0) {
                firstItem = menuItemCount + firstItem;
            }
            itemOffset = firstItem * 3;
        }
        int rowY = menuTop;
        drawSeparator(0, menuTop - 3, 128);
        for (int row = 0; row < rowCount; row++) {
            if (row == selectedRow) {
                drawSelectedItem(0, rowY, 128);
            } else {
                drawMenuItem(0, rowY, 104, demoMode && (menuItems[itemOffset + 1] & 0x80000000) != 0);
            }
            drawText(strings[menuItems[itemOffset]], menuTextX, rowY + 7, menuAlign | 2);
            if ((menuItems[itemOffset + 1] & 0x7fffffff) == 1) {
                int arrowIndex;
                if (menuItemCount <= 5) {
                    arrowIndex = row;
                } else if (row != selectedRow) {
                    // In a scrolled menu only the middle row is selected, so -1 keeps the other
                    // rows on the plain arrow frame.
                    arrowIndex = -1;
                } else {
                    arrowIndex = selectedIndex;
                }
                drawValueArrows(arrowIndex, 59, 120, rowY + 7);
                Object unusedValue = null;
                int option;
                String valueText;
                if ((option = menuItems[itemOffset + 2]) == 15) {
                    valueText = String.valueOf(trainingOpponents);
                } else {
                    // Column 0 of each option row holds the index of the current value in that
                    // same row.
                    int current = dataTable[option][0];
                    if (option == 0) {
                        valueText = new StringBuffer().append(String.valueOf(dataTable[option][current])).append(' ').append(strings[201])
                                .toString();
                    } else {
                        valueText = strings[dataTable[option][current]];
                    }
                }
                drawText(valueText, 92, rowY + 7, 3);
            }
            rowY += 14;
            itemOffset += 3;
            if (itemOffset >= menuItems.length) {
                itemOffset = 0;
            }
        }
        // bottomY equals rowY, just below the last drawn row.
        int bottomY = rowY - 14 + 14;
        drawSeparator(0, bottomY, 128);
        if (menuItemCount > 5) {
            // Turned a quarter turn each way, these mark that more items lie above and below.
            graphics.drawRegion(arrowImage, 5, 0, 5, 6, 5, 64, menuTop - 3 - 1, 33);
            graphics.drawRegion(arrowImage, 5, 0, 5, 6, 6, 64, bottomY + 3 + 1, 17);
        }
    }

    private static final void drawFlag(int x, int y, int flagIndex) {
        graphics.setColor(0);
        graphics.drawRect(x, y, 12, 8);
        // fontImage is a column of 7-px flags; flagIndex 3 shifts it up 21 px so only that flag
        // shows inside the 1-px border.
        graphics.setClip(x + 1, y + 1, 11, 7);
        graphics.drawImage(fontImage, x + 1, y + 1 - flagIndex * 7, 20);
        graphics.setClip(0, 0, 128, 149);
    }

    private static final void drawStatsEntry(int team, int y, boolean showPlayer, boolean drawChart) {
        int extra = 0;
        int iconX;
        int chartColor;
        int nameX;
        Image badge;
        int nameAnchor;
        if (team == 0) {
            iconX = 43;
            chartColor = 16725525;
            nameX = 39;
            badge = arrowOnImage;
            nameAnchor = 10;
        } else if (team == 1) {
            iconX = 73;
            chartColor = 1955583;
            nameX = 89;
            badge = arrowOffImage;
            nameAnchor = 6;
        } else {
            iconX = 36;
            chartColor = 16725525;
            nameX = 52;
            badge = arrowOnImage;
            nameAnchor = 6;
        }
        String name;
        int stats;
        if (showPlayer) {
            // Card rows take 5 ints in detailValues and 2 strings in optionLabels, all indexed by
            // the current selection.
            drawFlag(iconX, y, detailValues[selectedIndex * 5 + 1]);
            name = optionLabels[(selectedIndex << 1) + 1];
            stats = detailValues[selectedIndex * 5 + 3];
        } else {
            graphics.drawImage(badge, iconX, y, 20);
            // Each team takes two entries in summaryLines; the odd one is shown.
            name = summaryLines[(team << 1) + 1];
            stats = teamRecords[team][3];
        }
        drawText(name, nameX, y + 4, nameAnchor);
        if (drawChart) {
            // five 4-bit values packed into one int, one per radar axis
            int packed = stats;
            graphics.setColor(chartColor);
            // Radius 19 + 3 * nibble spans 19..64; the direction columns are scaled by 64, so >> 6
            // turns them into pixels. Starting from axis 4 closes the polygon.
            int radius = 3 * (packed >> 16 & 0xf) + 19;
            int lastX = 64 + (radius * colorTable[4][1] >> 6);
            int lastY = 58 + (radius * colorTable[4][2] >> 6);
            for (int axis = 0; axis < 5; axis++) {
                int axisRadius = 3 * (packed >> (axis << 2) & 0xf) + 19;
                int pointX = 64 + (axisRadius * colorTable[axis][1] >> 6);
                int pointY = 58 + (axisRadius * colorTable[axis][2] >> 6);
                graphics.drawLine(lastX, lastY, pointX, pointY);
                lastX = pointX;
                lastY = pointY;
            }
        }
    }

    private static final void drawPanel(int x, int y, int width, int height) {
        graphics.setColor(3226161);
        graphics.fillRect(x, y, width, 40);
        graphics.setColor(7042411);
        graphics.drawRect(x, y, width - 1, 39);
    }

    private static final void drawRadar() {
        graphics.drawImage(graphImage, 64, 58, 3);
        for (int axis = 0; axis < 5; axis++) {
            // Columns 1 and 2 give the axis end, columns 3 and 4 shift the label from it.
            drawText(strings[colorTable[axis][0]], 64 + colorTable[axis][1] + colorTable[axis][3], 58 + colorTable[axis][2] + colorTable[axis][4], 33);
        }
    }

    private static final void drawCompareRadar(Card first, Card second) {
        // for these players the third axis shows another value and label
        int swapped = first != null && (first.index == 0 || (second == null || second == first) && first.index >= 11 && first.roleBit == 1)
                || second != null && (second.index == 0 || first == null && second.index >= 11 && second.roleBit == 1) ? 1 : 0;
        graphics.drawImage(cursorImage2, 107, 51, 3);
        for (int axis = 0; axis < 5; axis++) {
            int label;
            if (axis == 2 && swapped != 0) {
                label = 19;
            } else {
                label = colorTable[axis][0];
            }
            // The compare radar uses columns 5 to 8, centred at (107, 51).
            drawText(strings[label], 107 + colorTable[axis][5] + colorTable[axis][7], 51 + colorTable[axis][6] + colorTable[axis][8], 33);
        }
        Card card = first;
        graphics.setColor(8766418);
        // Draws first, then second in accentColor; stops once second is drawn, so a card passed
        // twice is drawn only once, and two nulls draw nothing.
        while (true) {
            if (card != null) {
                int radius = 3 * card.skillValues[4] + 19;
                int lastX = 107 + (radius * colorTable[4][5] >> 6);
                int lastY = 51 + (radius * colorTable[4][6] >> 6);
                for (int axis = 0; axis < 5; axis++) {
                    byte value;
                    if (axis == 2 && swapped != 0) {
                        value = card.skillValues[5];
                    } else {
                        value = card.skillValues[axis];
                    }
                    int axisRadius = value * 3 + 19;
                    int pointX = 107 + (axisRadius * colorTable[axis][5] >> 6);
                    int pointY = 51 + (axisRadius * colorTable[axis][6] >> 6);
                    graphics.drawLine(lastX, lastY, pointX, pointY);
                    lastX = pointX;
                    lastY = pointY;
                }
            }
            if (card == second) {
                return;
            }
            card = second;
            graphics.setColor(accentColor);
        }
    }

    // positions holds triples per player: x offset, y offset, position flag
    private static final void drawFormation(int[] positions, int x, int unusedA, int unusedB, boolean mirrored) {
        // The pitch is one 28 x 16 quarter drawn four times, mirrored or turned around the point
        // (x, 44..45).
        graphics.drawRegion(confirmImage, 0, 0, 28, 16, 0, x + 1, 45, 40);
        graphics.drawRegion(confirmImage, 0, 0, 28, 16, 2, x, 45, 36);
        graphics.drawRegion(confirmImage, 0, 0, 28, 16, 1, x + 1, 44, 24);
        graphics.drawRegion(confirmImage, 0, 0, 28, 16, 3, x, 44, 20);
        int firstCard;
        if (!mirrored) {
            firstCard = 0;
        } else {
            // The mirrored side takes its players from index 16 and flips the x offsets.
            firstCard = 16;
        }
        int index = 0;
        for (int slot = 0; slot < 11; slot++) {
            int baseX = x - 2;
            int dotX;
            if (mirrored) {
                dotX = baseX - positions[index++];
            } else {
                dotX = baseX + positions[index++];
            }
            int dotY = 42 - positions[index++];
            int frame;
            if ((animFrame & 4) == 0 && (0 & 1 << slot) != 0) {
                frame = 4;
            } else {
                // bitIndex of the position flag picks the 5-px frame of dialogImage shown
                // through the clip.
                frame = bitGroup(positions[index]);
            }
            index++;
            graphics.setClip(dotX, dotY, 5, 5);
            graphics.drawImage(dialogImage, dotX - frame * 5, dotY, 20);
            // players must hold at least firstCard + 11 entries.
            if (players[firstCard + slot].isSuspended) {
                graphics.setColor(0);
                graphics.drawLine(dotX, dotY, dotX + 5, dotY + 5);
            }
        }
        graphics.setClip(0, 0, 128, 149);
    }

    private static final void drawPositionTag(int position, int x, int y) {
        graphics.setColor(3883323);
        graphics.fillRect(x, y, 15, 12);
        graphics.setColor(colors[bitGroup(position)]);
        graphics.fillRect(x, y + 10, 15, 2);
        String[] labels = strings;
        int positionBit = position;
        // position must be a single-bit flag; any other value shows strings[0].
        drawText(labels[1 == positionBit ? 229
                : 2 == positionBit ? 226
                : 4 == positionBit ? 232 : 8 == positionBit ? 228 : 16 == positionBit ? 233 : 32 == positionBit ? 231 : 128 == positionBit ? 234 : 64 == positionBit ? 227 : 0],
                x + 7, y + 6, 3);
    }

    private static final void drawTeamScore(int team, int y) {
        int extraX = 0;
        int extraY = 0;
        Image badge;
        int badgeX;
        int nameX;
        int nameAnchor;
        int scoreX;
        int scoreAnchor;
        if (team == 0) {
            badge = arrowOnImage;
            badgeX = 11;
            nameX = 27;
            nameAnchor = 6;
            scoreX = 60;
            scoreAnchor = 10;
        } else {
            badge = arrowOffImage;
            badgeX = 105;
            nameX = 101;
            scoreX = 68;
            nameAnchor = 10;
            scoreAnchor = 6;
        }
        graphics.drawImage(badge, badgeX, 17, 20);
        drawText(summaryLines[(team << 1) + 1], nameX, 21, nameAnchor);
        setRenderer(headerFont, headerCharMap);
        drawText(String.valueOf(Game.scores[team]), scoreX, 21, scoreAnchor);
        setRenderer(normalFont, normalCharMap);
    }

    private static final void drawScoreBar() {
        drawTitleBar(-10, 15, 108);
        drawText("-", 64, 21, 3);
        drawTeamScore(0, 21);
        drawTeamScore(1, 21);
    }

    private static void drawTextBar(String text, int y) {
        graphics.setColor(7042411);
        graphics.fillRect(0, y, 128, textWidth);
        graphics.setColor(3686456);
        graphics.fillRect(0, y + textWidth, 128, 1);
        graphics.setColor(0);
        graphics.fillRect(0, y + textWidth + 1, 128, 1);
        // Lines are split at '|' and centred in the bar; two 1-px lines below form its shadow.
        drawMultilineText(text, '|', 64, y + (textWidth >> 1), 3);
    }

    private static final void drawAggregateScore(boolean separator) {
        if (Game.gameMode > 3) {
            graphics.setColor(10529952);
            graphics.fillRect(0, 30, 128, 14);
            // Only the low byte of scores[2] and scores[3] is used; phase 5 adds scores[4] and
            // scores[5].
            int home = Game.scores[2] & 0xff;
            int away = Game.scores[3] & 0xff;
            if (Game.gameMode == 5) {
                home += Game.scores[4];
                away += Game.scores[5];
            }
            String homeText = String.valueOf(home);
            String awayText = String.valueOf(away);
            drawText("-", 64, 37, 3);
            drawText(homeText, 60, 37, 10);
            drawText(awayText, 68, 37, 6);
            // The brackets sit just outside each number, so their positions follow the measured
            // text widths.
            drawText("( ", 60 - measureString(homeText), 37, 10);
            drawText(new StringBuffer().append(" ) ").append(strings[223]).toString(), 68 + measureString(awayText), 37, 6);
            // Showing the aggregate always draws the separator below it.
            separator = true;
        }
        if (separator) {
            drawSeparator(0, 44, 128);
        }
    }

    private static final void loadPlayers() {
        openResource("/v");
        int index = 22;
        // Loads players 21 down to 0 from one open resource, which must be closed afterwards.
        do {
            index--;
            Game.players[index].initialize(index);
        } while (0 != index);
        closeInput();
    }

    private static final void setFirstVisible(int first) {
        firstVisible = first;
        // Odd entries of itemKeys hold each line's page; lastVisible becomes the first line of
        // the next page, or MAX_SLOTS. With pages 0,0,1,1,1,2, setFirstVisible(2) gives
        // lastVisible 5.
        int page = itemKeys[(firstVisible << 1) + 1];
        for (int line = firstVisible; line < MAX_SLOTS; line++) {
            if (itemKeys[(line << 1) + 1] > page) {
                lastVisible = line;
                return;
            }
        }
        lastVisible = MAX_SLOTS;
    }

    private static final void setLastVisible(int last) {
        lastVisible = last;
        // last is exclusive and must be at least 1; the page of line last - 1 is found, then the
        // scan walks back to that page's first line.
        int page = itemKeys[(lastVisible << 1) - 1];
        int line = lastVisible;
        while (true) {
            int current = line;
            line = current - 1;
            if (current <= 0) {
                break;
            }
            if (itemKeys[(line << 1) + 1] < page) {
                firstVisible = line + 1;
                return;
            }
        }
        firstVisible = 0;
    }
}

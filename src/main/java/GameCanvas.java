import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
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

    private static final int[] ballIds = {294, 295, 296, 297, 298, 299, 300, 301, 302, 303, 304, 305};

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

    private static final int[] soundIds = {
            204, 173, 174, 176, 177, 101, 100, 92, 93, 91, 94, 95, 96, 275, 272
    };

    private static final int[] cityIds = {
            174, 0, 40
    };

    private static int[][] levelCoords = {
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
    private static int elapsedTime;
    public static int keyPressed;
    public static int prevKeyState;
    private static int stateValue;
    private static int stateCounter;
    public static int frameTick;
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
    public static int[] charWidths;
    private static RecordStore recordStore;
    private static int skipOffset;
    private static byte saveVersion;
    private static byte continueFlag;
    private static short flagBits;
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
    private static Sprite roadFrames;
    public static Sprite carAnimator;
    public static Sprite skyFrames;
    private static Sprite fadeFrames;
    private static byte[] pendingCar;
    public static final byte[] dialogBytes = new byte[256];
    public static final byte[] contactData = new byte[256];
    private static byte[] flagMap = new byte[256];
    public static int lineHeight;
    private static int clipTop;
    private static int clipHeight;
    private static int currentScore;
    private static int itemCount;
    private static int colorIndex = 149;
    private static int cupLevel;
    private static int lastKey;
    private static int[] entryData;
    private static int bufferSize;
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
    private static int[] bonusList;
    public static int eventCounter;
    public static String statusText;
    private static int fadeStep;
    private static int messageTimer;
    private static int brakeFrame;
    private static int scrollTimer;
    private static int[] menuItems;
    private static int rowStep;
    private static int selectedIndex;
    private static boolean exitHandled;
    private static String disclaimerText;
    private static int keyCode = -1;
    public static int currentState = -1;
    private static int nextState = -1;
    private static int pendingScreen = -1;
    private static int olderAction = -1;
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
    public static int[][] formationData = new int[2][];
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
    public static int replayAuto;
    public static byte[] codeBytes;
    public static byte[] itemSizes;
    private static int activeCount;
    public static byte[] spriteData;
    private static int[] cachedTable;
    private static int[] rightSprites;
    public static int gaugeSheet;
    private static int animPhase;
    private static int animTime;
    private static int pageTimer;
    private static int menuTextIndex;
    private static int textWidth;
    private static int[] menuEntries;
    private static boolean forceRedraw;
    private static int rowY;
    private static int textIndex;
    public static int speedSheet;
    public static int probeX;
    public static int probeY = 1;
    public static int direction;
    public static int cursorLimit;
    public static Card[] players;
    public static int animFrame;
    private static int baseTicks = 18;
    private static long lastFrameTime;
    public static int activeScreen;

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
        elapsedTime = -1;
        keyPressed = 0;
        prevKeyState = 0;
        phase = 0;
        frameTick = 0;
        baseTicks = 18;
        // 63 is the first state entered.
        nextState = 63;
        setFullScreenMode(true);
    }

    public final void keyPressed(int k) {
        keyState |= mapKeyCode(k, false);
    }

    public final void keyReleased(int k) {
        // Release always uses the full diagonal mask, so a diagonal's bits are cleared even if the
        // state changed while the key was held. XOR with -1 inverts the mask.
        keyState &= mapKeyCode(k, true) ^ -1;
    }

    public static final void resetState() {
        frameTick = 0;
    }

    private final int mapKeyCode(int k, boolean up) {
        int res;
        // Diagonal keys only count on release or in states 4 and 60
        int diagonalMask;
        if (!up && currentState != 4 && currentState != 60) {
            diagonalMask = 0;
        } else {
            diagonalMask = -1;
        }
        switch (k) {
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
                switch (getGameAction(k)) {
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

    private static final void loadStage(byte n, boolean all) {
        if (all) {
            loadResources();
        }
        openResource("/l");
        switch (n) {
            case 1:
                backgroundImage = loadImage(0, 5251);
                break;
        }
        // Image offsets in "/l" are contiguous and ascending: 0+5251=5251, 5251+169=5420,
        // 5420+105=5525, then 5648, 5779, 5945, 6138. The forward-only stream depends on that
        // order. Any n other than 1 leaves backgroundImage as it was.
        loadImage(5251, 169);
        loadImage(5420, 105);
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
        RaceGame.prepare();
        loadStage((byte) 2, all);
        if (all) {
            rightSprites = buildTable(0);
            cachedTable = buildTable(1);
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
                int nameA;
                int n1A;
                int n2A;
                int cA;
                int n1B;
                int n2B;
                int cB;
                openResource("/m");
                loadMainData(788, 642);
                cA = MathUtil.random(5);
                // groupOffsets were read from bytes 0-15 of "/m" but index into the 642-byte block
                // loaded from offset 788. The first byte at each group offset is the entry count
                // of that group.
                nameA = groupOffsets[cA];
                n1A = MathUtil.random(packedData[nameA]);
                n2A = readShort(nameA, n1A);
                // Group 0 supplies both teams. Otherwise a second group is drawn and may still
                // equal the first. Whenever both come from one group, the do-while rerolls until
                // the two indexes differ, so that group must hold at least two entries or this
                // never ends.
                if (cA == 0) {
                    cB = nameA;
                } else {
                    cB = groupOffsets[(1 + MathUtil.random(4))];
                }
                if (cB == nameA) {
                    byte temp = packedData[nameA];
                    do {
                        n1B = MathUtil.random(temp);
                    } while (n1B == n1A);
                } else {
                    n1B = MathUtil.random(packedData[cB]);
                }
                // Both team ids are read before clearBuffers, because clearBuffers drops
                // packedData.
                n2B = readShort(cB, n1B);
                clearBuffers();
                openResource("/o");
                loadMainData(0, 23037);
                closeInput();
                loadTeamRecord(0, n2A);
                loadTeamRecord(1, n2B);
                clearBuffers();
                loadTitleScreen();
                bannerImage = createFramedImage(fontImage, formationData[0][1], 12, 8, 7);
                // Compares the 3-bit field at bit leftSlot*4 of team 0 with the one at bit
                // rightSlot*4 of team 1. With slots 0 and 1 that is bits 0-2 against bits 4-6. The
                // *6 on both sides does not change the result. On a match the right team falls
                // back to slot 0.
                if ((formationData[0][4] >> (leftSlot << 2) & 7) * 6 ==
                        (formationData[1][4] >> (rightSlot << 2) & 7) * 6) {
                    rightSlot = 0;
                }
                dataTable[12][0] = 1 + MathUtil.random(5);
            }
            if (fontImage == null) {
                loadTitleScreen();
            }
            arrowOffImage = createFramedImage(fontImage, formationData[1][1], 12, 8, 7);
            // fontImage is dropped after both banners are built. Line 533 reloads it when this
            // path runs again.
            fontImage = null;
            loadBoard(true);
        }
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
        releaseMenuImages();
        RaceGame.release(true);
        System.gc();
        Thread.yield();
    }

    private static final void reloadScreen(boolean all) {
        RaceGame.reset();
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
        int ofs = offset;
        int i;
        byte[] buf;
        try {
            // Offsets are absolute within the open resource, but the stream only moves forward.
            // Calls between openResource and closeInput must ask for non-decreasing offsets.
            // streamPosition adds the count that skip actually reported.
            streamPosition += resourceStream.skip(ofs - streamPosition);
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
        charWidths = null;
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
        // in charWidths, so any clearBuffers call drops it and the next call rebuilds it. The sum
        // starts at 37, which in a PNG whose first chunk is a 13-byte IHDR is the type field of
        // the second chunk (8 signature + 25 IHDR + 4 length bytes). A PNG CRC covers type and
        // data but not length. idx must be at least 37 and leave four bytes before the end, or the
        // loop and the stores run past the buffer.
        if (null == charWidths) {
            charWidths = new int[0x100]; /* Table of CRCs of all 8-bit messages. */
            for (int n = 0; n != 256; n++) {
                int c = n;
                for (int k = 8; k != 0; k--)
                    if (0 == (c & 1)) c >>>= 1;
                    else c = 0xEDB88320 ^ (c >>> 1);
                charWidths[n] = c;
            }
        }
        int i = 0xffffffff;   /* Start with all bits on. */
        for (int idx2 = 37; idx2 != idx; idx2++)
            i = charWidths[(i ^ packedData[idx2]) & 0xff] ^ (i >>> 8);
        /* The `~` operator flips all the bits in an integer (32-bits in Java). */
        i = ~i;
        /* Store the 4 CRC bytes at idx. */
        packedData[idx] = (byte) (i >> 24);
        packedData[idx + 1] = (byte) (i >> 16);
        packedData[idx + 2] = (byte) (i >> 8);
        packedData[idx + 3] = (byte) i;
        return Image.createImage(packedData, 0, packedData.length);
    }

    public static final void openResource(String path) {
        // A new stream starts at 0, so the position is reset with it.
        resourceStream = SoundMidlet.canvas.getClass().getResourceAsStream(path);
        streamPosition = 0;
    }

    private static final void loadBoard(boolean secondTeam) {
        openResource("/o");
        loadMainData(0, 23037);
        closeInput();
        formationData[0][2] |= 0x1000;
        if (secondTeam) {
            formationData[1][2] |= 0x1000;
        }
        int teamBase = 116;
        int teamPlayers = 16;
        // Sixteen big-endian 16-bit player offsets per team, read from formationData[t][0]+116 in
        // "/o". Entry i of a team sits at that base plus 2i.
        int[] playerOfs = new int[teamPlayers << 1];
        int playerDataOffset = 0, dataIdx = 0;
        for (int i = 0; i < (teamPlayers << 1); i++) {
            if (i == 0) {
                dataIdx = 0;
                playerDataOffset = (formationData[0][0] + teamBase);
            } else if (i == teamPlayers) {
                dataIdx = 0;
                playerDataOffset = (formationData[1][0] + teamBase);
            }
            playerOfs[i] = ((packedData[playerDataOffset + dataIdx++] & 0xff) << 8) | (packedData[playerDataOffset + dataIdx++] & 0xff);
        }
        clearBuffers();
        Card.mirrored = new byte[44];
        // randA and randB share a budget of 8 that caps how many players of a team may take side 0
        // and side 2.
        int randA = 3 + MathUtil.random(3);
        int randB = (8 - randA);
        int playerId = (teamPlayers << 1);
        players = new Card[(teamPlayers << 1)];
        openResource("/p");
        loadMainData(0, 27962);
        closeInput();
        // playerId counts down from 32 to 0. The budgets are redrawn at 16 so each team gets its
        // own. playerId & 0xf gives the index within the team.
        do {
            if (playerId == teamPlayers) {
                randA = 3 + MathUtil.random(3);
                randB = (8 - randA);
            }
            playerId -= 1;
            players[(playerId)] = new Card(playerId & 0xf);
            Card player = players[(playerId)];
            int dataOfs = playerOfs[playerId];
            player.index = playerId;
            playerDataOffset = dataOfs;
            // Record layout: three bytes of six nibbles, a flags byte, a signed sideOffset byte,
            // then a UTF name with a 2-byte length prefix.
            dataOfs += 3;
            // Six 4-bit values packed into three bytes
            int sknGrp = (((packedData[playerDataOffset] & 0xff) << 16) |
                    ((packedData[playerDataOffset + 1] & 0xff) << 8) | (packedData[playerDataOffset + 2] & 0xff));
            int aSknGrp_l = 5;
            do {
                // The post-decrement test runs the body for 5 down to 0. laneOrder[5] takes bits
                // 20-23 and laneOrder[0] the lowest nibble.
                player.laneOrder[aSknGrp_l] = (byte) ((sknGrp >> (aSknGrp_l << 2)) & 0xf);
            } while (0 < aSknGrp_l--);
            int flgsOfs = dataOfs;
            playerDataOffset = flgsOfs++;
            player.flagIndex = packedData[playerDataOffset] & 0xf;
            // The low nibble is flagIndex and the high nibble is a power of two. Flags byte 0x31
            // gives flagIndex 1 and laneCount 1<<3 = 8.
            player.laneCount = 1 << ((packedData[playerDataOffset] & 0xf0) >> 4);
            player.sideOffset = packedData[flgsOfs++];
            playerDataOffset = flgsOfs;

            try {
                int plrName_nBytes = ((packedData[playerDataOffset] & 0xFF) << 8) | (packedData[playerDataOffset + 1] & 0xFF);
                // The stream is bounded to the length prefix plus its two bytes. On failure the
                // error is printed and name keeps its previous value.
                player.name = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(packedData, flgsOfs, (plrName_nBytes + 2))));
            } catch (Throwable b) {
                System.err.println("Error while loading player's name: " + b.toString());
            }

            // A roll of 1 takes side 0 and a roll of 2 takes side 2 while their budgets last.
            // Every other case takes side 1.
            int equalToA_orB = MathUtil.random(3);
            if (0 < randA && 1 == equalToA_orB) {
                player.side = 0;
                randA--;
            } else if (0 < randB && 2 == equalToA_orB) {
                player.side = 2;
                randB--;
            } else player.side = 1;
        } while (0 != playerId);
        setupPlayers();
        clearBuffers();
    }

    public static final Image loadImage(int imgOfs, int imgSize) {
        loadMainData(imgOfs, imgSize);
        // The whole of packedData is decoded, so the chunk must hold exactly one image.
        return Image.createImage(packedData, 0, packedData.length);
    }

}

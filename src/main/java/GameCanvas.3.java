import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All state is static. Drawing helpers share graphics and assume a 128 by 149 screen, and they
 * reset the clip to that size when they finish.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    private static int[][] boardLinks;
    public static final int[][] dataTable;
    private static final int[] cityIds;
    public static int keyState;
    public static int frameCounter;
    private static MIDlet midlet; // main midlet Class
    public static Graphics graphics; // Screen Graphics Global
    private static boolean demoMode = false;
    private static Image demoBanner;
    private static Image iconImage;
    private static Image bgImage;
    private static Image buttonImage;
    private static Image crowdImage;
    private static Image hudImageM;
    private static Image buttonImage2;
    private static Image extraImageB;
    private static Image cursorImage;
    private static Image cursorImageAlt;
    private static Image arrowImage; // Scroll Arrows image
    private static Image hudImageS;
    private static Image frameImage;
    private static Image fontImage;
    public static Image bannerImage;
    private static Image currentImage;
    private static InputStream resourceStream;
    public static byte[] packedData;
    public static int[] charWidths;
    private static RecordStore recordStore;
    private static int flagBits2;
    private static byte saveVersion;
    private static byte continueFlag;
    private static short flagBits; // unlocked reward bits
    /**
     * Each row is the pair passed to loadImage for one level.
     */
    private static int[][] levelCoords;
    private static byte flags;
    private static byte firstRunFlag;
    private static int cupRecordSize;
    private static int defaultRecordSize;
    private static int mlRecordSize;
    private static int difficulty;
    private static final int[] labelIndexes;
    public static String[] strings;
    private static SpriteSheet currentTeam;
    private static byte[] charMap; // Font char Map
    public static int lineHeight; // Font line Height
    private static int clipTop; // y of top of clip rect
    private static int clipHeight; // height of the clip rect
    private static int currentScore;
    private static int itemCount;
    private static int[] entryData;
    private static int bufferSize;
    private static short[] countArray;
    private static byte[] order;
    private static int pairCount;
    private static boolean bonusEnabled;
    private static boolean gameOver;
    private static int pageIndex;
    private static int[] permutation;
    private static boolean flagA;
    private static boolean advanceOverride;
    private static int[] menuItems;
    private static int selectedIndex; // Current menu selection
    private static int keyCode; // Current key pressed
    public static int competitionId;
    private static int cursorPos;
    private static String[] slotNames;
    private static int[] detailValues;
    public static int[][] formationData;
    private static String[] cardLabels;
    private static int itemsPerPage;
    private static int mapOffset;
    /**
     * Three bytes per group, ten groups.
     */
    public static byte[] codeBytes;
    /**
     * Entries 0-9 are group sizes and entries 10-19 are their running starts.
     */
    public static byte[] itemSizes;
    /**
     * 32 bytes per entry, grouped as itemSizes describes.
     */
    public static byte[] spriteData;
    private static int[] cachedTable;
    private static int pageTimer; // delay before the text starts scrolling
    private static int menuTextIndex;
    private static int textWidth; // height of the current body text
    private static boolean forceRedraw;
    private static int rowY; // y of the scrolling text
    private static int textIndex; // Current Body text string
    public static int direction;
    public static int cursorLimit;
    public static Card[] players;
    public static int animFrame;

    /**
     * Each card's index is set to the slot it moves into before the slots are swapped, so index
     * keeps matching its position in players.
     */
    public static void swapSprites (int i, int j)
    {
        Card Card;
        Card = players[i];
        players[i].index = j;
        players[j].index = i;
        players[i] = players[j];
        players[j] = Card;
    }

    /**
     * Chooses an image region from resource "/k" and a text index by competition and difficulty.
     * flag selects between the two text indexes and marks the matching reward as unlocked. When
     * advanceOverride and flagA are both set, currentImage is left unchanged.
     */
    private static final void loadButtonImage(boolean flag)
    {
        int i = 0;
        openResource("/k");
        if (competitionId == 8)
            if (difficulty == 7)
            {
                currentImage = loadImage(4706, 689);
                if (flag)
                {
                    menuTextIndex = 36;
                }
                else
                {
                    menuTextIndex = 204;
                }
                i = 0x1;
            }
            else
            {
                currentImage = loadImage(4058, 648);
                switch (difficulty)
                {
                    case 1:
                        if (flag)
                        {
                            menuTextIndex = 25;
                        }
                        else
                        {
                            menuTextIndex = 173;
                        }
                        i = 0x2;
                        break;

                    case 2:
                        if (flag)
                        {
                            menuTextIndex = 30;
                        }
                        else
                        {
                            menuTextIndex = 175;
                        }
                        i = 0x4;
                        break;

                    case 3:
                        if (flag)
                        {
                            menuTextIndex = 33;
                        }
                        else
                        {
                            menuTextIndex = 176;
                        }
                        i = 0x8;
                        break;

                    case 4:
                        if (flag)
                        {
                            menuTextIndex = 38;
                        }
                        else
                        {
                            menuTextIndex = 178;
                        }
                        i = 0x10;
                        break;
                }
            }
            else
                if (competitionId == 10)
                {
                    if (advanceOverride)
                    {
                        if (!flagA)
                        {
                            currentImage = loadImage(6007, 413);
                        }
                    }
                    else
                    {
                        if (difficulty == 7)
                        {
                            currentImage = loadImage(6420, 718);
                            i = 8192;
                            if (flag)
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
                            i = 16384;
                            if (flag)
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
                            if (flag)
                            {
                                menuTextIndex = 27;
                            }
                            else
                            {
                                menuTextIndex = 93;
                            }
                            i = 256;
                            break;

                        case 6:
                            currentImage = loadImage(7138, 629);
                            if (flag)
                            {
                                menuTextIndex = 26;
                            }
                            else
                            {
                                menuTextIndex = 92;
                            }
                            i = 128;
                            break;

                        case 7:
                            currentImage = loadImage(8191, 528);
                            if (flag)
                            {
                                menuTextIndex = 31;
                            }
                            else
                            {
                                menuTextIndex = 101;
                            }
                            i = 32;
                            break;

                        case 8:
                            currentImage = loadImage(8719, 608);
                            if (flag)
                            {
                                menuTextIndex = 28;
                            }
                            else
                            {
                                menuTextIndex = 100;
                            }
                            i = 64;
                            break;

                        default:
                            currentImage = loadImage(9327, 482);
                            switch (difficulty)
                            {
                                case 1:
                                    if (flag)
                                    {
                                        menuTextIndex = 24;
                                    }
                                    else
                                    {
                                        menuTextIndex = 91;
                                    }
                                    i = 512;
                                    break;

                                case 2:
                                    if (flag)
                                    {
                                        menuTextIndex = 29;
                                    }
                                    else
                                    {
                                        menuTextIndex = 94;
                                    }
                                    i = 1024;
                                    break;

                                case 3:
                                    if (flag)
                                    {
                                        menuTextIndex = 32;
                                    }
                                    else
                                    {
                                        menuTextIndex = 95;
                                    }
                                    i = 2048;
                                    break;

                                case 4:
                                    if (flag)
                                    {
                                        menuTextIndex = 37;
                                    }
                                    else
                                    {
                                        menuTextIndex = 96;
                                    }
                                    i = 4096;
                                    break;
                            }
                            break;
                    }
                }
        // record the unlocked reward bit
        if (flag)
        {
            flagBits |= i;
        }
        clearBuffers();
    }

    private static final void setStateTimer()
    {
        switch (competitionId)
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

    private static final void buildPalette()
    {
        if (competitionId == 34)
        {
            if (!forceRedraw)
            {
                int ai[];
                int i;

                // copy all triples except the one marked 255
                menuItems = new int[(i = (ai = boardLinks[18]).length) - 3];
                for (int k = 0, j = 0; k < i; k += 3)
                {
                    if (ai[k] != 255)
                    {
                        menuItems[j] = ai[k];
                        menuItems[j + 1] = ai[k + 1];
                        menuItems[j + 2] = ai[k + 2];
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
            if (competitionId == 35)
            {
                int ai1[];
                int l;
                // copy all triples except the five excluded ids
                menuItems = new int[(l = (ai1 = boardLinks[18]).length) - 15];
                for (int i1 = 0, j1 = 0; i1 < l; i1 += 3)
                {
                    if (ai1[i1] == 217)
                    {
                        continue;
                    }
                    if (ai1[i1] == 151)
                    {
                        continue;
                    }
                    if (ai1[i1] == 12)
                    {
                        continue;
                    }
                    if (ai1[i1] == 255)
                    {
                        continue;
                    }
                    if (ai1[i1] == 237)
                    {
                        continue;
                    }
                    menuItems[j1] = ai1[i1];
                    menuItems[j1 + 1] = ai1[i1 + 1];
                    menuItems[j1 + 2] = ai1[i1 + 2];
                    j1 += 3;
                }
            }
            else
            {
                // Shares the board array itself rather than a copy, as the forceRedraw branch
                // above also does.
                menuItems = boardLinks[17];
            }
        }
        initList(-1, 4);
    }

    private static final void drawItemGrid(int i, int j, int k)
    {
        int l = itemsPerPage << 5;
        graphics.setColor(13948852);
        graphics.fillRect(0, 32, 128, l);
        for (int i1 = 0; i1 < i; i1++)
        {
            // Cells are 31 pixels apart across and 32 down, starting from y 36. With k of 4, item
            // 5 sits at column 1, row 1: x is j + 36 and y is 68.
            int j1 = j + 5 + 31 * (i1 % k);
            int k1 = 32 + 4 + 32 * (i1 / k);
            if (selectedIndex == i1)
            {
                graphics.setColor(12320768);
                graphics.drawRect(j1 - 3, k1 - 3, 25, 29);
                graphics.setColor(16725525);
                graphics.drawRect(j1 - 2, k1 - 2, 23, 27);
            }
            int l1 = mapOffset + i1;
            int i2 = k1;
            int j2 = j1;
            graphics.setColor(7042411);
            graphics.drawRect(j2 - 1, i2 - 1, 21, 25);
            graphics.setClip(j2, i2, 20, 24);
            // frameImage is a vertical strip of 24-pixel frames. Shifting it up by l1 * 24 inside
            // the 20 by 24 clip shows frame l1.
            graphics.drawImage(frameImage, j2, i2 - l1 * 24, 20);
            // The demo banner is repeated every 8 pixels over every item except the first.
            if (demoMode)
            {
                if (l1 != 0)
                {
                    for (int k2 = i2; k2 < i2 + 24; k2 += 8)
                    {
                        graphics.drawImage(demoBanner, j2, k2, 20);
                    }
                }
            }
            graphics.setClip(0, 0, 128, 149);
        }
        int barY = l + 32;
        drawPanel(0, barY, 5, 128, 3);
        // Plus binds tighter than shift, so this reads the second entry of pair (mapOffset +
        // selectedIndex).
        int l2 = labelIndexes[(mapOffset + selectedIndex << 1) + 1];
        // When difficulty is set, strings 174 and 177 are replaced by the string that follows
        // each.
        if (difficulty != -1)
        {
            switch (l2)
            {
                case 174:
                    l2 = 175;
                    break;

                case 177:
                    l2 = 178;
                    break;
            }
        }
        drawText(strings[l2], 64, barY + 8, 3);
        // The left arrow is columns 5-9 of arrowImage, shown through a 5 by 6 clip. The right
        // arrow is the same columns mirrored (transform 2).
        graphics.setClip(17, barY + 6, 5, 6);
        graphics.drawImage(arrowImage, 12, barY + 6, 20);
        graphics.setClip(0, 0, 128, 149);
        graphics.drawRegion(arrowImage, 5, 0, 5, 6, 2, 106, barY + 6, 20);
    }

    private static final Image loadItemImage(int i, int j)
    {
        (formationData[i] = new int[5])[0] = detailValues[j * 5];
        formationData[i][1] = detailValues[j * 5 + 1];
        formationData[i][2] = detailValues[j * 5 + 2];
        formationData[i][3] = detailValues[j * 5 + 3];
        formationData[i][4] = detailValues[j * 5 + 4];
        cardLabels[i << 1] = slotNames[j << 1];
        cardLabels[(i << 1) + 1] = slotNames[(j << 1) + 1];
        // Cuts a 12 by 8 cell from fontImage, with rows 7 pixels apart, chosen by the record's
        // second value.
        return createFramedImage(fontImage, formationData[i][1], 12, 8, 7);
    }

    public static final Image createFramedImage(Image image, int i, int j, int slot, int k)
    {
        Image image1;
        Graphics g2;
        // One extra pixel each way makes room for the 1-pixel black border. The source is drawn 1
        // pixel in and moved up by i * k to select its row, so row 3 with k of 7 is drawn at y
        // -20.
        g2 = (image1 = Image.createImage(j + 1, slot + 1)).getGraphics();
        g2.drawImage(image, 1, 1 + i * -k, 20);
        g2.setColor(0);
        g2.drawRect(0, 0, j, slot);
        return image1;
    }

    public static final void loadResources()
    {
        openResource("/r");
        loadMainData(0, 808);
        closeResource();
        byte offset = 0;
        itemSizes = new byte[20];
        codeBytes = new byte[30];
        int i = 0;
        boolean flag = false;
        int j = 0;
        // each group is three code bytes followed by one size byte
        while (j < 10)
        {
            if (!flag)
            {
                int k = j * 3;
                codeBytes[k++] = packedData[i++];
                codeBytes[k++] = packedData[i++];
                codeBytes[k] = packedData[i++];
                flag = true;
                continue;
            }
            itemSizes[j] = packedData[i++];
            // Entries 10-19 hold the running start of each group. For example, sizes 2, 3, 1 give
            // starts 0, 2, 5.
            itemSizes[j + 10] = offset;
            offset += itemSizes[j];
            j++;
            flag = false;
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
    public static final int decodeIndex(int i)
    {
        // Bit 12 selects the layout. When set, the group is in bits 8-11 and the sub-index in bits
        // 6-7. Otherwise the group is in bits 2-5 and the sub-index in bits 0-1. For example,
        // 0x1245 gives the start of group 2 plus 1. The group must be below 10, since only ten
        // starts exist.
        if ((i & 0x1000) != 0)
        {
            return itemSizes[((i & 3840) >> 8) + 10] + ((i & 192) >> 6);
        }
        else
        {
            return itemSizes[((i & 60) >> 2) + 10] + (i & 0x3);
        }
    }

    private static final int[] buildTable(int formationIndex)
    {
        int[] table = new int[33];
        fillTable(decodeIndex(formationData[formationIndex][2]), table);
        return table;
    }

    private static final void startScroll(int i, int j)
    {
        textIndex = i;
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

    private static void loadLevelImage()
    {
        openResource("/k");
        // Shows the level's own image only once its reward bit is set, and a shared image
        // otherwise. cursorPos must stay below 16 to fit the short bit field.
        if ((flagBits & 1 << cursorPos) != 0)
        {
            currentImage = loadImage(levelCoords[cursorPos][0], levelCoords[cursorPos][1]);
        }
        else
        {
            currentImage = loadImage(9809, 216);
        }
        clearBuffers();
    }

    private static final void initPathData()
    {
        int i;
        selectedIndex = 0;
        int[] ai = dataTable[2];
        // Skips the first value of dataTable[2]. Each other value becomes a triple (value, 0, -1).
        menuItems = new int[(i = ai.length - 1) * 3];
        for (int j = 0; j < i; j++)
        {
            menuItems[j * 3] = ai[j + 1];
            menuItems[j * 3 + 1] = 0;
            menuItems[j * 3 + 2] = -1;
        }
        initList(-1, 1);
        cursorLimit = 208;
        direction = -1;
    }

    private static final void buildInverseMap(byte[] map, int pos, int sz)
    {
        loadMainData(pos, sz);
        int k = 0;
        for (int l = 0; l < map.length; l++)
        {
            map[l] = -1; // mark as unmapped
        }
        for (int i1 = 0; i1 < sz; i1++)
        {
            // Later repeats of a byte overwrite earlier ones. Positions above 127 turn negative in
            // the cast, and position 255 would read as unmapped, so sz should stay at most 128.
            // map needs a slot for every masked value up to 255.
            map[packedData[i1] & 0xff] = (byte)i1;
        }
    }

    public static final void setRenderer(SpriteSheet renderer, byte[] fontMap)
    {
        currentTeam = renderer;
        charMap = fontMap;
        lineHeight = renderer.getFrameHeightAt(0, 0);
    }

    public static final int charWidth(char c)
    {
        return currentTeam.getFrameWidthAt(0, charMap[(int)c]);
    }

    public static final int measureString(String s)
    {
        if (s == null)
        {
            return 0;
        }
        int i = s.length();
        if (i == 0)
        {
            return 0;
        }
        char[] ac = new char[i];
        s.getChars(0, i, ac, 0);
        int j = 0; // accumulated width
        int k = i;
        // Spaces and separators count 4 pixels and are never looked up in charMap.
        while (k-- > 0)
        {
            char c = ac[k];
            if (c != ' ' && c != '|')
            {
                byte b;
                if ((b = charMap[c]) == -1) // unmapped characters use entry 90
                {
                    b = charMap[90];
                }
                j += currentTeam.getFrameWidthAt(0, b);
                continue;
            }
            // width of a space or separator
            j += 4;
        }
        // adjacent characters overlap by one pixel
        return j + -(i - 1);
    }

    private static final String[] loadStrings (char c, int i)
    {
        String as[] = new String[i];
        // Reads i strings written with writeUTF from the resource "/" plus c. Any read error
        // returns null rather than a partial array.
        DataInputStream datainputstream = new DataInputStream(((Object) SoundMidlet.canvas).getClass().getResourceAsStream(("/" + c)));
        for (int j = 0; j < i; j++)
        {
            try
            {
                as[j] = datainputstream.readUTF();
            }
            catch (Throwable throwable)
            {
                System.err.println("Error while loading strings: " + throwable.toString());
                return null;
            }
        }
        return as;
    }

    private static void setClipBounds(int i, int j)
    {
        clipTop = i;
        clipHeight = j;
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
        // & binds tighter than ^, so this clears bits 0x20, 0x10 and 0x02 and keeps the rest. The
        // vertical offset was already applied above, so each line is then drawn top-anchored.
        flags = flags ^ flags & 0x32;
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
        int k = 0;
        int s_length;
        char ac[] = new char[s_length = s.length()];
        int ai[][] = new int[s_length][2];
        s.getChars(0, s_length, ac, 0);
        for (int n = 0; n < s_length; n++)
        {
            switch (ac[n])
            {
                case 32: // check for normal space
                case 124: // check for pipe
                    // mark the index not available
                    ai[n][0] = -1;
                    // set the width of space char
                    ai[n][1] = 4;
                    k += 4;
                    break;

                default:
                    byte byte0;
                    if ((byte0 = charMap[ac[n] & 0xff]) == -1) // unmapped characters use entry 90
                    {
                        int n1 = charMap[90];
                        ai[n][0] = n1;
                    }
                    else
                    {
                        ai[n][0] = byte0;
                    }
                    ai[n][1] = currentTeam.getFrameWidthAt(0, ai[n][0]);
                    k += ai[n][1];
                    break;
            }
        }
        k = k + -(s_length - 1); // adjacent characters overlap by one pixel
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
            x -= k >> 1;
        }
        else
        {
            if ((flags & 8) != 0)
            {
                x -= k;
            }
        }
        for (int l = 0; l < s_length; l++)
        {
            if (ai[l][0] != -1)
            {
                SpriteSheet sprite = currentTeam;
                sprite.frame = ai[l][0];
                // Whenever frame is set directly, frameOffset is recomputed to match: frameBase
                // plus 4 * frameStride per frame.
                sprite.frameOffset = sprite.frameBase + sprite.frame * (4 * sprite.frameStride);
                currentTeam.drawFrame(x, y, 0, false);
            }
            // Each glyph advances by its width less one, so neighbours share a column. This
            // matches the width subtracted above.
            x += ai[l][1] - 1;
        }
    }

    private static final byte[] buildSaveData() // Organise Data to be saved
    {
        byte abyte0[] = new byte[20];
        String s = midlet.getAppProperty("MIDlet-Version");
        int i = s.hashCode(); // get the hashcode of the MIDlet-Version as a int
        // The hash of the version string, stored big-endian, ties the record to this
        // MIDlet-Version.
        abyte0[0] = (byte)(i >> 24);
        abyte0[1] = (byte)(i >> 16 & 0xff);
        abyte0[2] = (byte)(i >> 8 & 0xff);
        abyte0[3] = (byte)i;
        abyte0[4] = continueFlag;
        abyte0[5] = saveVersion;
        // Packs five 1-based settings into one byte after subtracting 1: dataTable[4] in bit 0,
        // [5] in bit 1, [3] in bit 2, [1] in bits 3-4 and [0] from bit 5 up. Each value must be at
        // least 1 and fit its field, or it spills into the next one. All set to 1 gives 0.
        abyte0[6] = (byte)((dataTable[4][0] - 1) + ((dataTable[5][0] - 1) << 1) + ((dataTable[3][0] - 1) << 2) + ((dataTable[1][0] - 1) << 3) + ((dataTable[0][0] - 1) << 5));
        abyte0[7] = firstRunFlag;
        // flagBits2 keeps only its low 24 bits here, big-endian. The record sizes below keep 16
        // bits each.
        abyte0[8] = (byte)((flagBits2 >> 16) & 0xff);
        abyte0[9] = (byte)((flagBits2 >> 8) & 0xff);
        abyte0[10] = (byte)(flagBits2 & 0xff);
        abyte0[11] = flags;
        abyte0[12] = (byte)((cupRecordSize >> 8) & 0xff);
        abyte0[13] = (byte)(cupRecordSize & 0xff);
        abyte0[14] = (byte)((defaultRecordSize >> 8) & 0xff);
        abyte0[15] = (byte)(defaultRecordSize & 0xff);
        abyte0[16] = (byte)((mlRecordSize >> 8) & 0xff);
        abyte0[17] = (byte)(mlRecordSize & 0xff);
        abyte0[18] = (byte)((flagBits >> 8) & 0xff);
        abyte0[19] = (byte)(flagBits & 0xffff);
        return abyte0;
    }

    private static final void saveConfig()
    {
        // Always writes the full 20-byte layout built by buildSaveData.
        saveRecord("cnf", buildSaveData(), 20);
    }

    /**
     * Sizes the per-level buffers: entryData holds i entries of 3 ints each, and countArray holds
     * j counters. Competition 8 uses 20 entries and 320 counters. Competition 10 uses 10 entries
     * and 160 counters.
     */
    private static final void resetLevel()
    {
        gameOver = false;
        pairCount = 0;
        int i;
        int j;
        if (competitionId == 8)
        {
            itemCount = 19;
            i = 20;
            j = 20 << 4;
            order = new byte[i];
            int k2 = i;
            // Fills order with 0 to n-1, working down from the top.
            do
            {
                if (k2-- <= 0)
                {
                    break;
                }
                order[k2] = (byte)k2;
            }
            while (true);
            bonusEnabled = false;
            pageIndex = 0;
            dataTable[11][0] = 2;
        }
        else        
            if (competitionId == 10)
            {
                itemCount = 9;
                i = 10;
                j = 10 << 4;
                flagA = false;
                permutation = new int[i];
                order = new byte[i];
                int l2 = i;
                do
                {
                    if (l2-- <= 0)
                    {
                        break;
                    }
                    order[l2] = (byte)l2;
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
                int k2;
                // Difficulty 7 uses 32 entries, and other values above 5 use 16. With currentScore
                // up to 3, all entries are kept with 16 counters each. Otherwise half the entries
                // are kept with 2 counters each, so difficulty 7 at score 5 gives 16 entries and
                // 32 counters.
                if (difficulty > 5)
                {
                    if (difficulty == 7)
                    {
                        itemCount = 7;
                        pageIndex = 3;
                        i = 32;
                    }
                    else
                    {
                        itemCount = 6;
                        i = 16;
                        pageIndex = 2;
                    }
                    if (currentScore <= 3)
                    {
                        bonusEnabled = true;
                        j = i;
                        k2 = 4;
                        order = new byte[i];
                        k = i;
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
                        k2 = 1;
                        i >>= 1;
                        j = i;
                        bonusEnabled = false;
                        dataTable[11][0] = 1;
                    }
                }
                else
                {
                    // Difficulty 5 or less: 16 entries and 32 counters.
                    i = 16;
                    itemCount = 4;
                    pageIndex = 3;
                    k2 = 1;
                    bonusEnabled = false;
                    dataTable[11][0] = 1;
                    j = i;
                }
                j = j << k2;
            }
        entryData = new int[i * 3];
        countArray = new short[j];
        bufferSize = i;
    }
}

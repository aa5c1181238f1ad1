import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[][] packedTable;
    public static final int[][] dataTable;
    private static final int[] fixedValues;
    public static int frame;
    public static int keyPressed;
    private static int delayTicks;
    public static Graphics graphics;
    private static boolean includeFirst;
    private static boolean includeExtra;
    private static Image titleImage;
    private static Image logoImage;
    private static Image menuImage;
    private static Image panelImage;
    private static Image frameImage;
    private static Image[] homeSprites;
    private static Image[] awaySprites;
    private static Image arrowImage;
    private static Image iconStrip;
    private static Image shirtTemplate;
    public static Image homeTeamImage;
    public static Image awayTeamImage;
    private static Image resultImage;
    private static Image overlayImage;
    private static Image cursorImage;
    private static InputStream inputStream;
    public static byte[] packedData;
    public static byte[] nameData;
    public static int[] charWidths;
    private static int resultType;
    public static String[] strings;
    private static String[] strings2;
    public static SpriteSheet footer;
    public static final byte[] dialogBytes;
    public static int lineHeight;
    private static int stateTimer;
    private static int currentScore;
    private static int itemCount;
    private static int scrollDelay;
    private static int menuCursor;
    private static int menuOffset;
    private static int[] topColorsList;
    private static short[] dataShorts;
    private static byte[] fixtures;
    private static byte[] data;
    private static int pairCount;
    private static boolean finalStage;
    private static boolean gameOver;
    private static int bracketLevels;
    private static int[] matchStats;
    private static int[] topScorers;
    private static int[] menuItems;
    private static int selectedIndex;
    private static String disclaimerText;
    private static int keyCode;
    private static int nextState;
    public static int byFileGameTable;
    private static String[] teamNames;
    private static int homeTeamIndex;
    private static int awayTeamIndex;
    private static int styleIndex;
    private static int cellIndex;
    public static int[][] colorsList;
    private static String[] texts;
    private static int listTop;
    private static int listBottom;
    private static boolean showEnergy;
    private static int selectionColor;
    private static int input;
    public static int substitutions;
    private static int[] lineupColors;
    public static int inputEvent;
    private static int titleStyle;
    private static int altTitleStyle;
    private static int disclaimerLine;
    public static int highlightItem;
    public static int firstPlayerIndex;
    public static Card[] players;
    public static int blinkTimer;
    public static int currentFileIndex;

    /**
     * Drawing happens only when currentFileIndex is not 0, but key handling runs on every call.
     * Cards 0 to 10 are on the field and 11 to 15 are on the bench.
     */
    private static final void drawCardScreen() {
        if (currentFileIndex != 0) {
            clearScreen();
            drawTitle(16, altTitleStyle);
            drawFrame(0, 15, 76, 128, 0);
            graphics.drawImage(homeTeamImage, 91, 17, 20);
            drawText(texts[1], 126, 21, 10);
            graphics.setColor(0);
            graphics.fillRect(0, 40, 85, 86);
            if (listTop > 0) {
                graphics.drawRegion(arrowImage, 5, 0, 5, 6, 5, 83, 34, 24);
            }
            if (listBottom < 16) {
                graphics.drawRegion(arrowImage, 5, 0, 5, 6, 6, 83, 127, 24);
            }
            int rowY = 41;
            for (int index = listTop; index < listBottom; index++) {
                int iconColor = 3883323;
                if ((index & 1) != 0) {
                    iconColor = 6648165;
                }
                int rowColor;
                if (selectedIndex != index) {
                    if (input == index) {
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
                    rowColor = selectionColor;
                    Card partner;
                    if ((partner = players[selectedIndex].partner) != null) {
                        graphics.setColor(0);
                        graphics.fillRect(2, 19, 74, 14);
                        drawColorTag(partner.extraStyleIdx, 3, 20);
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
                graphics.drawImage(iconStrip, 2 - (players[index].size << 3), rowY + 2, 20);
                // This restores the full-screen clip so that later drawing is not cut off.
                graphics.setClip(0, 0, 128, 149);
                if (!showEnergy) {
                    if (index < 11) {
                        drawColorTag(lineupColors[index * 3 + 2], 12, rowY);
                    } else {
                        drawColorTag(players[index].extraStyleIdx, 12, rowY);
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
                if ((flags = players[index].cardFlags) == 0) {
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
                // A blinking marker is hidden whenever bits 1 and 2 of blinkTimer are both clear,
                // so it shows for 6 of every 8 timer values.
                if ((marker & 6) != 0 && ((marker & 1) == 0 || (blinkTimer & 6) != 0)) {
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
                if ((marker & 0x10) != 0 && ((marker & 8) == 0 || (blinkTimer & 6) != 0)) {
                    graphics.setColor(16770048);
                    graphics.fillRect(78, rowY + (12 - lineHeight >> 1) + 2, 4, lineHeight);
                    graphics.setColor(0);
                    graphics.drawRect(78, rowY + (12 - lineHeight >> 1) + 2, 3, lineHeight - 1);
                }
                rowY += 12;
            }
            drawBox(86, 31, 42, 40);
            if (input != -1) {
                drawGraph(players[input], players[selectedIndex]);
            } else {
                drawGraph(null, players[selectedIndex]);
            }
            graphics.setColor(13948852);
            graphics.fillRect(95, 72, 24, 52);
            graphics.setColor(0);
            graphics.drawRect(95, 72, 23, 51);
            int tagY = 74;
            drawColorTag(players[selectedIndex].extraStyleIdx, 99, 74);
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
                    if ((skill = players[selectedIndex].eXFlags & 1 << bit) != 0) {
                        tagY += 12;
                        drawColorTag(skill, 99, tagY);
                        shown++;
                    }
                }
                bit++;
            }
        }
        drawMenuButtons(false);
        // Key bit 0x100 leaves this screen for the state stored in keyCode.
        if ((keyPressed & 0x100) != 0) {
            nextState = keyCode;
            return;
        }
        if ((keyPressed & 0x10) != 0) {
            // Scrolling keeps a 7-row window over the 16 cards. Moving up past card 0 jumps to the
            // last window, rows 9 to 15.
            if (--selectedIndex < listTop) {
                if (listTop > 0) {
                    listTop--;
                    listBottom--;
                    return;
                }
                listBottom = 16;
                listTop = 16 - 7;
                selectedIndex = listBottom - 1;
                return;
            }
        } else if ((keyPressed & 0x20) != 0) {
            // Moving down past card 15 jumps back to the first window, rows 0 to 6.
            if (++selectedIndex >= listBottom) {
                if (listBottom < 16) {
                    listTop++;
                    listBottom++;
                    return;
                }
                listTop = 0;
                listBottom = 7;
                selectedIndex = 0;
                return;
            }
        } else {
            if ((keyPressed & 0xc) != 0) {
                showEnergy = !showEnergy;
                return;
            }
            if ((keyPressed & 1) != 0) {
                if (input == -1) {
                    input = selectedIndex;
                    selectionColor = 14802767;
                    return;
                }
                if (input != selectedIndex) {
                    // Both on the field or both on the bench: plain swap
                    if ((input < 11) ^ (selectedIndex >= 11)) {
                        c(input, selectedIndex);
                    } else {
                        Card fieldPlayer;
                        Card benchPlayer;
                        if (input < 11) {
                            fieldPlayer = players[input];
                            benchPlayer = players[selectedIndex];
                        } else {
                            fieldPlayer = players[selectedIndex];
                            benchPlayer = players[input];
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
                        if (Resources.activeMatch == null) {
                            c(input, selectedIndex);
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
                            substitutions--;
                        } else {
                            // At most three substitutions can be pending at once, and a bench card
                            // can only be paired once.
                            if (benchPlayer.partner != null || substitutions >= 3) {
                                return;
                            }
                            fieldPlayer.pairRole = 2;
                            fieldPlayer.partner = benchPlayer;
                            benchPlayer.pairRole = 1;
                            benchPlayer.partner = fieldPlayer;
                            substitutions++;
                        }
                    }
                }
                // This point is reached only when the second choice was accepted or repeated the
                // first. The early returns above keep the first choice marked.
                input = -1;
                selectionColor = 8766418;
            }
        }
    }

    /**
     * This is a grid-navigation overload and not the Runnable entry point. Its window is two rows
     * tall, since listBottom is always listTop + 2 * columns.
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
                        listTop = (rows - 2) * columns;
                    } else {
                        if (selectedIndex >= count) {
                            selectedIndex -= columns;
                        }
                        listTop = 0;
                    }
                } else if ((selectedIndex -= columns) < listTop) {
                    listTop -= columns;
                }
            } else if ((keyPressed & 0x20) != 0) {
                // Moving down into the short last row clamps to the last item. Moving past the
                // grid wraps to the same column in the top row.
                if ((selectedIndex += columns) >= count) {
                    if (rows > 2 && selectedIndex < rows * columns) {
                        selectedIndex = count - 1;
                        listTop = (rows - 2) * columns;
                    } else {
                        selectedIndex %= columns;
                        listTop = 0;
                    }
                } else if (selectedIndex >= listBottom) {
                    listTop += columns;
                }
            }
            listBottom = listTop + (columns << 1);
        }
    }

    private static final void loadDisclaimer() {
        openResource("/i");
        readData(dialogBytes, 635, 123);
        SpriteSheet sheet = new SpriteSheet(1, Resources.getBytes(758, 492), null);
        footer = sheet;
        Image image = Resources.getImage(1250, 1187);
        sheet.images[0] = image;
        footer.data[0] = Resources.getBytes(2437, 476);
        footer.setFrame(0);
        setRenderer(footer, dialogBytes);
        clearBuffers();
        disclaimerText = null;
        openResource("/disclaimer");
        if (inputStream != null) {
            try {
                byte[] buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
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
        disclaimerLine = 54;
    }

    private static final void initMenu() {
        selectedIndex = 0;
        strings = strings2;
        // Menu entries are triples: a string index, 0, and -1.
        menuItems = new int[18];
        for (int item = 0; item < 6; item++) {
            int base = item * 3;
            menuItems[base] = item + 22;
            menuItems[base + 1] = 0;
            menuItems[base + 2] = -1;
        }
        initList(-1, 1);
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
        initList(-1, 1);
        firstPlayerIndex = 208;
        highlightItem = -1;
    }

    private static final void resetGame() {
        // Each case drops exactly the three entries it skips below. Without includeFirst, the
        // first three are skipped. With both flags, the group starting at 163 is skipped. Without
        // includeExtra, the group starting at 139 is skipped. With neither flag, two groups are
        // dropped, so the length falls by 6.
        int length = packedTable[0].length;
        if (!includeFirst && !includeExtra) {
            length -= 6;
        } else {
            length -= 3;
        }
        int source;
        if (includeFirst) {
            source = 0;
        } else {
            source = 3;
        }
        menuItems = new int[length];
        for (int item = 0; item < length; item++) {
            if (includeFirst && includeExtra && packedTable[0][source] == 163) {
                source += 3;
            } else if (!includeExtra && packedTable[0][source] == 139) {
                source += 3;
            }
            menuItems[item] = packedTable[0][source++];
        }
        initList(36, 1);
        firstPlayerIndex = 208;
        highlightItem = -1;
        dataTable[12][0] = 1;
        dataTable[11][0] = 1;
        byFileGameTable = -1;
        resultType = -1;
        homeTeamIndex = -1;
        awayTeamIndex = -1;
        styleIndex = -1;
        cellIndex = -1;
        // Dropping these references before System.gc lets the memory be reclaimed before the next
        // data load.
        homeTeamImage = null;
        awayTeamImage = null;
        homeSprites = null;
        awaySprites = null;
        players = null;
        colorsList[0] = null;
        colorsList[1] = null;
        topColorsList = null;
        dataShorts = null;
        fixtures = null;
        matchStats = null;
        topScorers = null;
        System.gc();
        Thread.yield();
    }

    private static final void drawResultScreen() {
        if (currentFileIndex != 0) {
            clearScreen();
            drawTitle(97, altTitleStyle);
            // Each bracket level adds 8 pixels of width and 56 >> level pixels of height. For
            // example, 3 levels give a 90 x 114 box at x = 19.
            int boxWidth = (bracketLevels << 3) + 66;
            int boxHeight = 16;
            for (int level = 0; level < bracketLevels; level++) {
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
            drawBracket(48, centerY, 0, 0, bracketLevels, false);
            drawBracket(80, centerY, 0, 0, bracketLevels, true);
            int imageY = 20 + (boxHeight - 32 >> 1);
            // Result frames are stacked 32 pixels apart in one image. The clip shows only the
            // frame picked by resultType, and any other type shows frame 4.
            graphics.setClip(50, imageY, 28, 32);
            int frameIndex;
            switch (resultType) {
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
            graphics.drawImage(resultImage, 64, imageY - (frameIndex << 5), 17);
            graphics.setClip(0, 0, 128, 149);
        }
        drawMenuButtons(false);
        if (inputEvent == 2) {
            // While rounds remain and the game is not over, the away team is cleared so that the
            // next state reloads it.
            if (currentScore != itemCount && !gameOver) {
                if (currentScore != 0) {
                    nextState = 5;
                } else {
                    nextState = 37;
                }
                awayTeamIndex = -1;
                awayTeamImage = null;
                return;
            }
            nextState = 51;
            return;
        }
        if (inputEvent == 1) {
            if (topScorers != null && currentScore < itemCount && !gameOver) {
                nextState = 25;
                return;
            }
            nextState = 33;
        }
    }

    private static final void drawHighScores() {
        if (currentFileIndex != 0) {
            clearScreen();
            drawTitle(246, titleStyle);
            fillBackground(30, 128);
            int rowY = 30;
            drawDivider(0, 27, 128);
            // This expects topScorers to hold at least five entries.
            for (int rank = 0; rank < 5; rank++) {
                // Entry layout: bits 4..19 team offset, bits 0..3 player slot, bits 23..31 goals
                int entry = topScorers[rank];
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
                drawCheckbox(15, rowY + 4, packedData[teamOffset]);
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
            drawDivider(0, rowY, 128);
        }
        drawMenuButtons(false);
        if (inputEvent == 2) {
            nextState = keyCode;
        }
    }

    private static final void drawPairList() {
        if (currentFileIndex != 0) {
            clearScreen();
            drawTitle(196, titleStyle);
            if (listTop > 0) {
                graphics.drawRegion(arrowImage, 5, 0, 5, 6, 5, 64, 16, 17);
            }
            if (listTop + 6 < pairCount) {
                graphics.drawRegion(arrowImage, 5, 0, 5, 6, 6, 64, 125, 17);
            }
            int visible;
            if (pairCount > 6) {
                visible = 6;
            } else {
                visible = pairCount;
            }
            int rowY = 25;
            drawDivider(0, 22, 128);
            for (int row = 0; row < visible; row++) {
                int pair = row + listTop;
                byte homeTeam = data[pair << 1];
                byte awayTeam = data[(pair << 1) + 1];
                if ((pair & 1) != 0) {
                    graphics.setColor(10725237);
                } else if (pair == 0) {
                    graphics.setColor(8766418);
                } else {
                    graphics.setColor(13948852);
                }
                graphics.fillRect(0, rowY, 128, 16);
                drawCheckbox(12, rowY + 4, topColorsList[homeTeam * 3 + 1]);
                drawText(teamNames[homeTeam], 28, rowY + 8, 6);
                drawCheckbox(104, rowY + 4, topColorsList[awayTeam * 3 + 1]);
                drawText(teamNames[awayTeam], 100, rowY + 8, 10);
                drawText("-", 64, rowY + 8, 3);
                // Scores are shown only when keyCode is 48 or when play is finished.
                if (keyCode == 48 || currentScore == itemCount || gameOver) {
                    int homeScoreIndex;
                    int awayScoreIndex;
                    if (byFileGameTable == 9 && !finalStage) {
                        homeScoreIndex = (homeTeam << 1) + 1;
                        awayScoreIndex = (awayTeam << 1) + 1;
                    } else {
                        // Scores are stored as 16 shorts per team at offset 7, except in game
                        // table 9 before its final stage, which uses 2 shorts per team at offset
                        // 1. For example, team 3 reads index 55 or index 7.
                        homeScoreIndex = (homeTeam << 4) + 7;
                        awayScoreIndex = (awayTeam << 4) + 7;
                    }
                    drawText(String.valueOf(dataShorts[homeScoreIndex]), 57, rowY + 8, 10);
                    drawText(String.valueOf(dataShorts[awayScoreIndex]), 71, rowY + 8, 6);
                }
                rowY += 16;
            }
            drawDivider(0, rowY, 128);
        }
        drawMenuButtons(false);
        if (inputEvent == 2 && topScorers != null && currentScore < itemCount && !gameOver) {
            nextState = 25;
            return;
        }
        if (inputEvent == 1 && keyCode == 48 || inputEvent == 2) {
            if (byFileGameTable != 9) {
                nextState = 31;
                return;
            }
            if (finalStage) {
                nextState = 32;
                return;
            }
            nextState = 30;
            return;
        }
        if (inputEvent == 1) {
            // The first pair is the next match. The home shirt is kept if it already exists, while
            // the away team record is always read from "/o" and its shirt rebuilt.
            if (!gameOver) {
                homeTeamIndex = data[0];
                if (homeTeamImage == null) {
                    homeTeamImage = createFramedImage(shirtTemplate, colorsList[0][1], 12, 8, 7);
                }
                awayTeamIndex = data[1];
                openResource("/o");
                loadMainData(0, 23037);
                closeInput();
                loadTeamRecord(1, topColorsList[awayTeamIndex * 3]);
                clearBuffers();
                awayTeamImage = createFramedImage(shirtTemplate, colorsList[1][1], 12, 8, 7);
                nextState = 38;
                return;
            }
        } else if ((keyPressed & 0x10) != 0) {
            if (listTop > 0) {
                listTop--;
                return;
            }
        } else if ((keyPressed & 0x20) != 0 && listTop + 6 < pairCount) {
            listTop++;
        }
    }
}

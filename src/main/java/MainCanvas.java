import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable {
    private static final int[][] radarAxes;
    private static final int[] lineTable;
    private static final int lineCount;
    private static int[][] indexTable;
    public static final int[][] optionValues;
    private static final int[] auxValues;
    private static int mode;
    public static Graphics graphics;
    private static boolean restricted;
    private static String pendingText;
    private static Image backgroundImage;
    private static Image titleImage;
    private static Image headerCapImage;
    private static Image cornerImage;
    private static Image itemLeftImage;
    private static Image itemRightImage;
    private static Image disabledLeftImage;
    private static Image disabledRightImage;
    private static Image selectLeftArrow;
    private static Image selectRightArrow;
    private static Image arrowImage;
    private static Image radarImage;
    private static Image compareRadarImage;
    private static Image flagsImage;
    public static Image homeBadge;
    public static Image awayBadge;
    private static Image pitchImage;
    private static Image logoImage;
    private static Image splashImage;
    private static Image iconImage;
    private static Image playerDotImage;
    public static int[] settings;
    private static final int[] positionColors;
    public static String[] texts;
    public static Sprite normalFont;
    public static Sprite highlightFont;
    public static final byte[] normalPalette;
    public static final byte[] highlightPalette;
    public static int fontHeight;
    public static String statusText;
    private static int menuAlign;
    private static int menuCount;
    private static int menuTextX;
    private static int[] menuItems;
    private static int menuTop;
    private static int menuSelection;
    public static int state;
    private static String[] playerNames;
    private static int[] playerData;
    public static int[][] teamData;
    private static String[] teamNames;
    private static int firstVisible;
    private static int lastVisible;
    private static int compareColor;
    private static int barHeight;
    public static int customValue;
    public static Card[] cards;
    public static int frameCount;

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
            leftImage = itemLeftImage;
            rightImage = itemRightImage;
            topColor = 6648165;
            fillColor = 10529952;
            bottomColor = 3883323;
        } else {
            leftImage = disabledLeftImage;
            rightImage = disabledRightImage;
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
        int offset = MathUtil.abs(8 - (frameCount & 0xf));
        // The clip cuts off the arrows as they slide outside the row; afterwards it goes back to
        // the full 128 x 149 area.
        graphics.setClip(0, y, width, 14);
        graphics.setColor(15183396);
        graphics.fillRect(0, y, width, 14);
        graphics.setColor(13868052);
        graphics.fillRect(0, y, width, 1);
        graphics.setColor(11698179);
        graphics.fillRect(0, y + 14 - 1, width, 1);
        graphics.drawImage(selectLeftArrow, 0 - offset, y, 20);
        graphics.drawImage(selectRightArrow, width + 0 + offset, y, 24);
        graphics.setClip(0, 0, 128, 149);
    }

    private static final void drawValueArrows(int index, int leftX, int rightX, int y) {
        int frame = 0;
        if (index == menuSelection) {
            frame = 1;
        }
        if (state == 22) {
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

    private static final void drawCaption(int textIndex, int y) {
        graphics.setColor(0);
        graphics.fillRect(0, y - 2, 128, 1);
        graphics.fillRect(0, y + 2, 128, 1);
        setFont(highlightFont, highlightPalette);
        drawString(texts[textIndex], 64, y, 3);
        // Callers expect the normal font to be active afterwards.
        setFont(normalFont, normalPalette);
    }

    private static final void drawHeader(int textIndex) {
        drawSeparator(0, 0, 128);
        setFont(highlightFont, highlightPalette);
        int height = fontHeight + 2;
        graphics.setColor(10529952);
        graphics.fillRect(0, 3, 128, height);
        drawString(texts[textIndex], 64, 3 + (height >> 1), 3);
        setFont(normalFont, normalPalette);
        drawSeparator(0, height + 3, 128);
        // menuTop and barHeight must be set first; this separator sits just above the text bar
        // over the menu.
        drawSeparator(0, menuTop - 3 - barHeight, 128);
    }

    private static final void drawMenuFooter(int y, int unused) {
        if (restricted && state != 19 && state != 20) {
            drawString(texts[132], 64, 14, 17);
        }
        if (menuCount > 5) {
            // The scroll marker only appears when more than 5 items exist.
            graphics.drawRegion(arrowImage, 5, 0, 5, 6, 5, 64, y - 3 - 1, 33);
        }
        drawSeparator(0, y - 3, 128);
    }

    // menuItems holds triples: text index, flags (top bit = disabled, 1 = has a value), option index
    private static final void initMenu(int top, int align) {
        menuAlign = align;
        int visibleCount;
        if ((menuCount = menuItems.length / 3) <= 5) {
            visibleCount = menuCount;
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
        menuSelection = 0;
        // When restricted, at least one item must lack the disabled bit, as this loop has no upper
        // bound.
        while (restricted && (menuItems[menuSelection * 3 + 1] & 0x80000000) != 0) {
            menuSelection++;
        }
        updateMenuSelection(menuSelection);
    }

    private static final void drawMenu() {
        int itemOffset = 0;
        int rowCount;
        int selectedRow;
        if (menuCount <= 5) {
            rowCount = menuCount;
            selectedRow = menuSelection;
        } else {
            // long menus scroll so that the selection stays in the middle row
            rowCount = 5;
            selectedRow = 2;
            int firstItem;
            // Rows wrap around the list; with 8 items and selection 0, firstItem is -2 + 8 = 6 and
            // the rows show 6, 7, 0, 1, 2.
            if ((firstItem = menuSelection - 2) < 0) {
                firstItem = menuCount + firstItem;
            }
            itemOffset = firstItem * 3;
        }
        int rowY = menuTop;
        drawSeparator(0, menuTop - 3, 128);
        for (int row = 0; row < rowCount; row++) {
            if (row == selectedRow) {
                drawSelectedItem(0, rowY, 128);
            } else {
                drawMenuItem(0, rowY, 104, restricted && (menuItems[itemOffset + 1] & 0x80000000) != 0);
            }
            drawString(texts[menuItems[itemOffset]], menuTextX, rowY + 7, menuAlign | 2);
            if ((menuItems[itemOffset + 1] & 0x7fffffff) == 1) {
                int arrowIndex;
                if (menuCount <= 5) {
                    arrowIndex = row;
                } else if (row != selectedRow) {
                    // In a scrolled menu only the middle row is selected, so -1 keeps the other
                    // rows on the plain arrow frame.
                    arrowIndex = -1;
                } else {
                    arrowIndex = menuSelection;
                }
                drawValueArrows(arrowIndex, 59, 120, rowY + 7);
                Object unusedValue = null;
                int option;
                String valueText;
                if ((option = menuItems[itemOffset + 2]) == 15) {
                    valueText = String.valueOf(customValue);
                } else {
                    // Column 0 of each option row holds the index of the current value in that
                    // same row.
                    int current = optionValues[option][0];
                    if (option == 0) {
                        valueText = new StringBuffer().append(String.valueOf(optionValues[option][current])).append(' ').append(texts[201])
                                .toString();
                    } else {
                        valueText = texts[optionValues[option][current]];
                    }
                }
                drawString(valueText, 92, rowY + 7, 3);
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
        if (menuCount > 5) {
            // Turned a quarter turn each way, these mark that more items lie above and below.
            graphics.drawRegion(arrowImage, 5, 0, 5, 6, 5, 64, menuTop - 3 - 1, 33);
            graphics.drawRegion(arrowImage, 5, 0, 5, 6, 6, 64, bottomY + 3 + 1, 17);
        }
    }

    private static final void drawFlag(int x, int y, int flagIndex) {
        graphics.setColor(0);
        graphics.drawRect(x, y, 12, 8);
        // flagsImage is a column of 7-px flags; flagIndex 3 shifts it up 21 px so only that flag
        // shows inside the 1-px border.
        graphics.setClip(x + 1, y + 1, 11, 7);
        graphics.drawImage(flagsImage, x + 1, y + 1 - flagIndex * 7, 20);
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
            badge = homeBadge;
            nameAnchor = 10;
        } else if (team == 1) {
            iconX = 73;
            chartColor = 1955583;
            nameX = 89;
            badge = awayBadge;
            nameAnchor = 6;
        } else {
            iconX = 36;
            chartColor = 16725525;
            nameX = 52;
            badge = homeBadge;
            nameAnchor = 6;
        }
        String name;
        int stats;
        if (showPlayer) {
            // Player rows take 5 ints in playerData and 2 strings in playerNames, all indexed by
            // the current selection.
            drawFlag(iconX, y, playerData[menuSelection * 5 + 1]);
            name = playerNames[(menuSelection << 1) + 1];
            stats = playerData[menuSelection * 5 + 3];
        } else {
            graphics.drawImage(badge, iconX, y, 20);
            // Each team takes two entries in teamNames; the odd one is shown.
            name = teamNames[(team << 1) + 1];
            stats = teamData[team][3];
        }
        drawString(name, nameX, y + 4, nameAnchor);
        if (drawChart) {
            // five 4-bit values packed into one int, one per radar axis
            int packed = stats;
            graphics.setColor(chartColor);
            // Radius 19 + 3 * nibble spans 19..64; the direction columns are scaled by 64, so >> 6
            // turns them into pixels. Starting from axis 4 closes the polygon.
            int radius = 3 * (packed >> 16 & 0xf) + 19;
            int lastX = 64 + (radius * radarAxes[4][1] >> 6);
            int lastY = 58 + (radius * radarAxes[4][2] >> 6);
            for (int axis = 0; axis < 5; axis++) {
                int axisRadius = 3 * (packed >> (axis << 2) & 0xf) + 19;
                int pointX = 64 + (axisRadius * radarAxes[axis][1] >> 6);
                int pointY = 58 + (axisRadius * radarAxes[axis][2] >> 6);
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
        graphics.drawImage(radarImage, 64, 58, 3);
        for (int axis = 0; axis < 5; axis++) {
            // Columns 1 and 2 give the axis end, columns 3 and 4 shift the label from it.
            drawString(texts[radarAxes[axis][0]], 64 + radarAxes[axis][1] + radarAxes[axis][3], 58 + radarAxes[axis][2] + radarAxes[axis][4], 33);
        }
    }

    private static final void drawCompareRadar(Card first, Card second) {
        // for these cards the third axis shows another value and label
        int swapped = first != null && (first.kind == 0 || (second == null || second == first) && first.kind >= 11 && first.group == 1)
                || second != null && (second.kind == 0 || first == null && second.kind >= 11 && second.group == 1) ? 1 : 0;
        graphics.drawImage(compareRadarImage, 107, 51, 3);
        for (int axis = 0; axis < 5; axis++) {
            int label;
            if (axis == 2 && swapped != 0) {
                label = 19;
            } else {
                label = radarAxes[axis][0];
            }
            // The compare radar uses columns 5 to 8, centred at (107, 51).
            drawString(texts[label], 107 + radarAxes[axis][5] + radarAxes[axis][7], 51 + radarAxes[axis][6] + radarAxes[axis][8], 33);
        }
        Card card = first;
        graphics.setColor(8766418);
        // Draws first, then second in compareColor; stops once second is drawn, so a card passed
        // twice is drawn only once, and two nulls draw nothing.
        while (true) {
            if (card != null) {
                int radius = 3 * card.lanes[4] + 19;
                int lastX = 107 + (radius * radarAxes[4][5] >> 6);
                int lastY = 51 + (radius * radarAxes[4][6] >> 6);
                for (int axis = 0; axis < 5; axis++) {
                    byte value;
                    if (axis == 2 && swapped != 0) {
                        value = card.lanes[5];
                    } else {
                        value = card.lanes[axis];
                    }
                    int axisRadius = value * 3 + 19;
                    int pointX = 107 + (axisRadius * radarAxes[axis][5] >> 6);
                    int pointY = 51 + (axisRadius * radarAxes[axis][6] >> 6);
                    graphics.drawLine(lastX, lastY, pointX, pointY);
                    lastX = pointX;
                    lastY = pointY;
                }
            }
            if (card == second) {
                return;
            }
            card = second;
            graphics.setColor(compareColor);
        }
    }

    // positions holds triples per player: x offset, y offset, position flag
    private static final void drawFormation(int[] positions, int x, int unusedA, int unusedB, boolean mirrored) {
        // The pitch is one 28 x 16 quarter drawn four times, mirrored or turned around the point
        // (x, 44..45).
        graphics.drawRegion(pitchImage, 0, 0, 28, 16, 0, x + 1, 45, 40);
        graphics.drawRegion(pitchImage, 0, 0, 28, 16, 2, x, 45, 36);
        graphics.drawRegion(pitchImage, 0, 0, 28, 16, 1, x + 1, 44, 24);
        graphics.drawRegion(pitchImage, 0, 0, 28, 16, 3, x, 44, 20);
        int firstCard;
        if (!mirrored) {
            firstCard = 0;
        } else {
            // The mirrored side takes its cards from index 16 and flips the x offsets.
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
            if ((frameCount & 4) == 0 && (0 & 1 << slot) != 0) {
                frame = 4;
            } else {
                // bitIndex of the position flag picks the 5-px frame of playerDotImage shown
                // through the clip.
                frame = bitIndex(positions[index]);
            }
            index++;
            graphics.setClip(dotX, dotY, 5, 5);
            graphics.drawImage(playerDotImage, dotX - frame * 5, dotY, 20);
            // cards must hold at least firstCard + 11 entries.
            if (cards[firstCard + slot].crossedOut) {
                graphics.setColor(0);
                graphics.drawLine(dotX, dotY, dotX + 5, dotY + 5);
            }
        }
        graphics.setClip(0, 0, 128, 149);
    }

    private static final void drawPositionTag(int position, int x, int y) {
        graphics.setColor(3883323);
        graphics.fillRect(x, y, 15, 12);
        graphics.setColor(positionColors[bitIndex(position)]);
        graphics.fillRect(x, y + 10, 15, 2);
        String[] labels = texts;
        int flag = position;
        // position must be a single-bit flag; any other value shows texts[0].
        drawString(labels[1 == flag ? 229
                : 2 == flag ? 226
                : 4 == flag ? 232 : 8 == flag ? 228 : 16 == flag ? 233 : 32 == flag ? 231 : 128 == flag ? 234 : 64 == flag ? 227 : 0],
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
            badge = homeBadge;
            badgeX = 11;
            nameX = 27;
            nameAnchor = 6;
            scoreX = 60;
            scoreAnchor = 10;
        } else {
            badge = awayBadge;
            badgeX = 105;
            nameX = 101;
            scoreX = 68;
            nameAnchor = 10;
            scoreAnchor = 6;
        }
        graphics.drawImage(badge, badgeX, 17, 20);
        drawString(teamNames[(team << 1) + 1], nameX, 21, nameAnchor);
        setFont(highlightFont, highlightPalette);
        drawString(String.valueOf(RaceGame.scores[team]), scoreX, 21, scoreAnchor);
        setFont(normalFont, normalPalette);
    }

    private static final void drawScoreBar() {
        drawTitleBar(-10, 15, 108);
        drawString("-", 64, 21, 3);
        drawTeamScore(0, 21);
        drawTeamScore(1, 21);
    }

    private static void drawTextBar(String text, int y) {
        graphics.setColor(7042411);
        graphics.fillRect(0, y, 128, barHeight);
        graphics.setColor(3686456);
        graphics.fillRect(0, y + barHeight, 128, 1);
        graphics.setColor(0);
        graphics.fillRect(0, y + barHeight + 1, 128, 1);
        // Lines are split at '|' and centred in the bar; two 1-px lines below form its shadow.
        drawMultilineString(text, '|', 64, y + (barHeight >> 1), 3);
    }

    private static final void drawAggregateScore(boolean separator) {
        if (RaceGame.phase > 3) {
            graphics.setColor(10529952);
            graphics.fillRect(0, 30, 128, 14);
            // Only the low byte of scores[2] and scores[3] is used; phase 5 adds scores[4] and
            // scores[5].
            int home = RaceGame.scores[2] & 0xff;
            int away = RaceGame.scores[3] & 0xff;
            if (RaceGame.phase == 5) {
                home += RaceGame.scores[4];
                away += RaceGame.scores[5];
            }
            String homeText = String.valueOf(home);
            String awayText = String.valueOf(away);
            drawString("-", 64, 37, 3);
            drawString(homeText, 60, 37, 10);
            drawString(awayText, 68, 37, 6);
            // The brackets sit just outside each number, so their positions follow the measured
            // text widths.
            drawString("( ", 60 - stringWidth(homeText), 37, 10);
            drawString(new StringBuffer().append(" ) ").append(texts[223]).toString(), 68 + stringWidth(awayText), 37, 6);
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
            RaceGame.players[index].load(index);
        } while (0 != index);
        closeResource();
    }

    private static final void setFirstVisible(int first) {
        firstVisible = first;
        // Odd entries of lineTable hold each line's page; lastVisible becomes the first line of
        // the next page, or lineCount. With pages 0,0,1,1,1,2, setFirstVisible(2) gives
        // lastVisible 5.
        int page = lineTable[(firstVisible << 1) + 1];
        for (int line = firstVisible; line < lineCount; line++) {
            if (lineTable[(line << 1) + 1] > page) {
                lastVisible = line;
                return;
            }
        }
        lastVisible = lineCount;
    }

    private static final void setLastVisible(int last) {
        lastVisible = last;
        // last is exclusive and must be at least 1; the page of line last - 1 is found, then the
        // scan walks back to that page's first line.
        int page = lineTable[(lastVisible << 1) - 1];
        int line = lastVisible;
        while (true) {
            int current = line;
            line = current - 1;
            if (current <= 0) {
                break;
            }
            if (lineTable[(line << 1) + 1] < page) {
                firstVisible = line + 1;
                return;
            }
        }
        firstVisible = 0;
    }
}

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    private static final int[] labelIndexes;
    private static final int[] itemKeys;
    private static final int aboutEntryCount;
    private static int[][] boardLinks;
    public static final int[][] optionValues;
    private static final int[] itemFlags;
    private static final int[] tabTitleIds;
    private static final int[] extraIds;
    public static int keyPressed;
    private static int pendingScreen;
    private static MIDlet midlet;
    public static Graphics graphics;
    private static boolean demoMode;
    private static String statusText;
    private static Image dialogImage;
    private static Image buttonImage;
    private static Image buttonImage2;
    private static Image logoImage;
    private static Image hudImage;
    private static Image extraImage;
    private static Image bgImage;
    private static Image cursorImage;
    private static Image[] kitImages;
    private static Image arrowImage;
    public static Image image2;
    public static Image arrowOnImage;
    public static Image arrowOffImage;
    private static Image bannerImage;
    private static Image currentImage;
    private static int flagBits2;
    private static short flagBits;
    private static byte firstRunFlag;
    private static int difficulty;
    private static final int[] playerCodes;
    public static String[] strings;
    private static String[] labelTexts;
    private static String[] defaultLabels;
    private static int entryCount;
    private static byte[] order;
    private static int pairCount;
    private static boolean bonusEnabled;
    private static int bufferSize;
    private static boolean flagA;
    public static String statusText2;
    private static int pageIndex;
    private static int colCount;
    private static int columnX;
    private static int rowStep;
    private static int[] menuItems;
    private static int menuPage;
    private static int selectedIndex;
    private static int keyCode;
    private static int nextState;
    private static int speedFactor;
    public static int competitionId;
    private static int returnScreen;
    private static int cursorPos;
    private static int firstPick;
    private static int secondPick;
    private static int cellIndexA;
    private static int cellIndexB;
    public static int[][] formationData;
    private static int itemsPerPage;
    private static int mapOffset;
    private static int firstVisible;
    private static int lastVisible;
    public static byte[] codeBytes;
    public static byte[] itemSizes;
    private static int activeCount;
    private static int[] cachedTable;
    private static int[] rightSprites;
    public static int inputEvent;
    private static int animPhase;
    private static int animTime;
    private static int promptTextId;
    private static int textWidth;
    private static boolean forceRedraw;
    private static int rowY;
    private static int textIndex;
    public static int awayScore;
    public static int direction;
    public static int cursorLimit;
    public static Card[] players;
    private static int baseTicks;
    private static long lastFrameTime;
    public static int activeScreen;

    private static final void loadPageTable() {
        resetMenuState();
        if (competitionId == 34) {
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
        setupMenu(36, 4);
        cursorLimit = 208;
        direction = 1;
    }

    private static final void updateMenuList() {
        if (activeScreen != 0) {
            drawBackground();
            drawHeader(0, animPhase);
            drawPanel(0, 17, 5, 128, 2);
            drawMarker(0, 29, 94, 23);
            int y = 32;
            // cursorPos 0 shows the about entries from firstVisible up to lastVisible. cursorPos 1
            // shows the label list.
            if (cursorPos == 0) {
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
                            text = defaultLabels[key];
                        }
                    }
                    // Each row is as tall as its wrapped text plus 10 px, so y advances by a
                    // varying amount.
                    textWidth = measureText(text, '|') + 10;
                    if ((idx & 0x01) == 0) {
                        graphics.setColor(13948852);
                    } else {
                        graphics.setColor(10725237);
                    }
                    graphics.fillRect(0, y, 128, textWidth);
                    drawWrappedText(text, '|', 5, y + (textWidth >> 1), 6);
                    y += textWidth;
                }
            } else {
                drawText(strings[90], 64, 23, 3);
                // Even slots are headings from labelIndexes and odd slots are texts from
                // labelTexts. itemsLeft lets only one heading through, so a single pair is drawn
                // from slot firstVisible * 2. The 24 slots give entries 0 to 11.
                for (int itemsLeft = 1, idx = firstVisible << 1; idx < 24; idx++) {
                    String text;
                    if ((idx & 0x01) != 0) {
                        text = labelTexts[idx >> 1];
                        graphics.setColor(13948852);
                    } else if (itemsLeft-- > 0) {
                        text = strings[labelIndexes[idx >> 1]];
                        graphics.setColor(10725237);
                    } else {
                        break;
                    }
                    textWidth = measureText(text, '|') + 10;
                    graphics.fillRect(0, y, 128, textWidth);
                    drawWrappedText(text, '|', 64, y + (textWidth >> 1), 3);
                    y += textWidth;
                }
            }
            drawSeparator(0, y, 128);
        }
        updateSoftKeys(false);
        if (inputEvent == 2) {
            nextState = keyCode;
        } else if ((keyPressed & 0x04) != 0) {
            if (cursorPos == 0) {
                // Moving back from the first about entry switches to the label list at its last
                // entry, 11. Moving back from the first label returns to the about list's last
                // page.
                if (firstVisible == 0) {
                    cursorPos = 1;
                    firstVisible = 11;
                    return;
                }
                showPageEndingAt(firstVisible);
            } else if (firstVisible == 0) {
                cursorPos = 0;
                showPageEndingAt(aboutEntryCount);
            } else {
                firstVisible--;
            }
        } else if ((keyPressed & 0x08) != 0) {
            if (cursorPos == 0) {
                // Moving forward past the last about entry switches to the first label. Moving
                // forward past label 11 returns to the first about page.
                if (lastVisible >= aboutEntryCount) {
                    cursorPos = 1;
                    firstVisible = 0;
                } else {
                    showPageStartingAt(lastVisible);
                }
            } else if (firstVisible >= 11) {
                cursorPos = 0;
                showPageStartingAt(0);
            } else {
                firstVisible++;
            }
        } else if (inputEvent == 2) {
            nextState = keyCode;
        }
    }

    private static final void prepareSlots() {
        int numerator;
        int denominator;
        if (competitionId == 8 || difficulty == 6 || difficulty == 5) {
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
        cursorLimit = 208;
        direction = 1;
        selectedIndex = 0;
        // Key code 48 drops both formations and all picks, then requests a collection.
        if (keyCode == 48) {
            formationData[0] = null;
            formationData[1] = null;
            cellIndexB = -1;
            cellIndexA = -1;
            firstPick = -1;
            secondPick = -1;
            System.gc();
            Thread.yield();
        } else if (cellIndexA != -1) {
            int pick = -1;
            // A second pick is consumed before the first. The first is consumed only once
            // formationData[0] is null.
            if (cellIndexB != -1) {
                pick = cellIndexB;
                cellIndexB = -1;
            } else if (formationData[0] == null) {
                pick = cellIndexA;
                cellIndexA = -1;
            }
            if (!demoMode) {
                int idx = 0;
                if (pick > -1) {
                    // playerCodes holds pairs with the code at even indexes. The search has no
                    // bound, so pick must be present or the index runs past the array. With no
                    // pick, idx stays 0 and selectedIndex becomes -mapOffset.
                    while (pick != playerCodes[idx << 1]) {
                        idx++;
                    }
                }
                selectedIndex = idx - mapOffset;
            }
        }
        // The prompt changes only while a pick is missing. With both picks set, it keeps its
        // previous id.
        if (cellIndexA == -1) {
            if (competitionId == 8) {
                promptTextId = 248;
            } else {
                promptTextId = 250;
            }
        } else if (cellIndexB == -1) {
            promptTextId = 249;
        }
    }

    private static final void initOptionsScreen() {
        boolean canEdit = true;
        // In competitions 8 to 10, editing needs at least seven of the first eleven players to be
        // available. players must hold at least 11 entries.
        if (competitionId > 7 && competitionId < 11) {
            int freeSlots = 0;
            for (int idx = 11; idx-- > 0; ) {
                if (!players[idx].unavailable) {
                    freeSlots++;
                }
            }
            canEdit = freeSlots >= 7;
        }
        resetMenuState();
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
        setupMenu(36, 4);
        cursorLimit = 208;
        direction = 1;
    }

    private static final void initSlotSelection() {
        int sel;
        // Bit 0x1000 means the first row is chosen and bits 8-11 name its item. Otherwise bits 2-5
        // name the item. Example: 0x0014 gives item 5, and 0x1300 gives item 3.
        int flags = formationData[0][2];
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
            // only when their bit is set in flagBits2.
            if (itemFlags[idx] != -1 && (flagBits2 & itemFlags[idx]) == 0) {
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
            if (idx == 0 && ((flagBits2 & 0x20000) != 0 ^ (flagBits2 & 0x40000) != 0)) {
                count--;
            }
            menuItems[(activeCount << 1) + 1] = count;
            activeCount++;
        }
        firstVisible = MathUtil.clamp(0, selectedIndex - 3);
        lastVisible = firstVisible + 4;
        setHelpText(sel + 118, 94);
        cursorLimit = -1;
        direction = 1;
        setMenuBounds(94, 36);
    }

    private static final void updateSlotEditor() {
        int y = 77;
        if (activeScreen != 0) {
            drawBackground();
            drawHeader(15, animTime);
            drawBanner(0, 12, 88);
            drawTeamName(0, 14, false, false);
            drawTeamName(1, 14, false, false);
            graphics.setColor(13948852);
            graphics.fillRect(0, 27, 128, 35);
            drawSeparator(0, 62, 128);
            drawFormation(cachedTable, 34, 44, 0, false);
            drawFormation(rightSprites, 94, 44, 0, true);
        }
        drawSeparator(0, y - 3, 128);
        for (int idx = firstVisible; idx < lastVisible; idx++) {
            if (idx == selectedIndex) {
                drawHighlight(0, y, 64);
            } else {
                drawRowBackground(0, y, 40, false);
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
                        letter = (char) (65 + (formationData[0][2] & 0x03));
                    }
                    code = code + " " + letter;
                    drawMarker(idx, 7, 52, y + 7);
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
        drawWrappedText(strings[textIndex], '|', 67, rowY, 20);
        updateSoftKeys(false);
        if (inputEvent == 2) {
            nextState = keyCode;
        } else if ((keyPressed & 0x30) != 0) {
            // Clears the variant (bits 0-1), the item (bits 2-5) and bit 0x1000, but keeps the
            // first row's item (bits 8-11) and its variant (bits 6-7). Without this, the ORs below
            // would merge the old and new item bits. Example: 0x1D57 becomes 0x0D40.
            formationData[0][2] = (short) (formationData[0][2] & 0xF00 | formationData[0][2] & 0xC0);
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
                item = (formationData[0][2] & 0xF00) >> 8;
                corner = (formationData[0][2] & 0xC0) >> 6;
                formationData[0][2] |= 4096;
            } else {
                item = menuItems[(selectedIndex - 1) << 1];
                formationData[0][2] |= item << 2;
            }
            // Entries of itemSizes from index 10 on hold each item's base formation, and the
            // variant is added to it. So item + 10 must stay inside itemSizes.
            loadFormation(itemSizes[item + 10] + corner, cachedTable);
            setHelpText(item + 118, 94);
        } else if ((keyPressed & 0x0C) != 0 && selectedIndex != 0
            && menuItems[((selectedIndex - 1) << 1) + 1] > 1) {
            int item = menuItems[(selectedIndex - 1) << 1];
            int corner = formationData[0][2] & 0x03;
            formationData[0][2] &= ~corner;
            if ((keyPressed & 0x04) != 0) {
                // The variant wraps within 0 to itemSizes[item] - 1. With 3 variants, moving back
                // from 0 gives 2 and moving forward from 2 gives 0.
                corner--;
                if (corner < 0) {
                    corner = itemSizes[item] - 1;
                }
            } else if ((keyPressed & 0x08) != 0) {
                corner++;
                corner %= itemSizes[item];
            }
            formationData[0][2] |= corner;
            loadFormation(itemSizes[item + 10] + corner, cachedTable);
        } else {
            handleMenuKeys();
        }
    }

    private static final void initPlayerScreen() {
        if (keyCode == 60) {
            refreshStats(true);
        }
        if (!demoMode) {
            // This shares boardLinks[20], so awayScore permanently replaces that table's first
            // entry.
            menuItems = boardLinks[20];
            menuItems[0] = awayScore;
        } else {
            // Demo mode prepends the triplet (137, 0, 19) and puts awayScore where the table's
            // first entry was. The copy is fresh, so boardLinks[20] is left unchanged.
            menuItems = new int[boardLinks[20].length + 3];
            menuItems[0] = 137;
            menuItems[1] = 0;
            menuItems[2] = 19;
            menuItems[3] = awayScore;
            for (int idx = 1; idx < boardLinks[20].length; idx++) {
                menuItems[idx + 3] = boardLinks[20][idx];
            }
        }
        setupMenu(48, 1);
        cursorLimit = 208;
        direction = -1;
    }

    private static final void paintTeamStats() {
        int val1;
        int val2;
        if (activeScreen != 0) {
            drawBackground();
            drawHeader(195, animPhase);
            drawStatsHeader();
            drawListFrame(true);
            int y = 47;
            // RaceGame.stats holds triplets of (first value, second value, label id). Six rows of
            // 12 px fill y 47 to 119. The step of 3 makes i alternate between even and odd, which
            // alternates the row colours.
            for (int i = 0; i < 18; i += 3) {
                val1 = RaceGame.stats[i];
                val2 = RaceGame.stats[i + 1];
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
                drawText(strings[RaceGame.stats[i + 2]], 64, y, 3);
                drawText(val1 + suffix, 13, y, 3);
                drawText(val2 + suffix, 115, y, 3);
                y += 6;
            }
            drawSeparator(0, y, 128);
        }
        updateSoftKeys(false);
        if (keyCode == 60) {
            if (inputEvent == 1) {
                nextState = 48;
            }
        } else if (inputEvent == 2) {
            nextState = keyCode;
        }
    }

    private static final void paintAchievementList() {
        if (activeScreen != 0) {
            drawBackground();
            drawHeader(142, animPhase);
            drawStatsHeader();
            drawListFrame(RaceGame.savedCars[0] != null);
            int idx = firstVisible;
            // The do-while draws at least one row, so it is entered only when the first visible
            // entry exists. It stops after five rows, at the array end, or at the first null.
            if (RaceGame.savedCars[idx] != null) {
                int y = 47;
                do {
                    // The value is masked to 0-255 because the byte is signed. Values of 128 and
                    // up carry a flag, shown as "+", and hold the amount in the low seven bits.
                    // Example: 0x8C prints as "12 ' +".
                    int amt = RaceGame.savedFlags[idx << 1] & 0xFF;
                    byte type = RaceGame.savedFlags[(idx << 1) + 1];
                    graphics.setColor(13948852);
                    graphics.fillRect(0, y, 95, 13);
                    graphics.setColor(10725237);
                    graphics.fillRect(95, y, 33, 13);
                    if (type == 0) {
                        graphics.drawImage(arrowOnImage, 3, y + 2, 20);
                    } else {
                        graphics.drawImage(arrowOffImage, 3, y + 2, 20);
                    }
                    String str = RaceGame.savedCars[idx].name;
                    if (type != RaceGame.savedCars[idx].originalType) {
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
                } while (idx < RaceGame.savedCars.length
                    && RaceGame.savedCars[idx] != null
                    && idx < firstVisible + 5);
                drawSeparator(0, y - 1, 128);
                if (firstVisible > 0) {
                    graphics.drawRegion(arrowImage, 5, 0, 5, 6, 5, 124, 38, 24);
                }
                // The scroll limit takes the two lane counts as the total number of entries, not
                // the length of savedCars.
                if (firstVisible + 5 < RaceGame.laneCounts[0] + RaceGame.laneCounts[1]) {
                    graphics.drawRegion(arrowImage, 5, 0, 5, 6, 6, 124, y - 1 + 3 + 1, 24);
                }
            }
        }
        updateSoftKeys(false);
        if (inputEvent == 2) {
            nextState = keyCode;
        } else if ((keyPressed & 0x10) != 0 && firstVisible > 0) {
            firstVisible--;
        } else if ((keyPressed & 0x20) != 0
            && firstVisible + 5 < RaceGame.laneCounts[0] + RaceGame.laneCounts[1]) {
            firstVisible++;
        }
    }

    private static final void initLevelScreen() {
        if (competitionId == 9) {
            promptTextId = 102;
        } else {
            promptTextId = 181;
        }
        // This binds as competitionId != 10 || (flagA && order[0] == 0).
        if (competitionId != 10 || flagA && order[0] == 0) {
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
            if (competitionId == 9) {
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
        setupMenu(36, 4);
        cursorLimit = 208;
        direction = -1;
    }

    private static final void paintTabScreen() {
        if (activeScreen != 0) {
            drawBackground();
            drawHeader(133, animPhase);
            drawBanner(-10, 17, 108);
            drawText(strings[tabTitleIds[cursorPos]], 64, 23, 3);
            graphics.drawRegion(arrowImage, 5, 0, 5, 6, 0, 10, 23, 3);
            graphics.drawRegion(arrowImage, 5, 0, 5, 6, 3, 118, 23, 3);
            drawTabPreview(64, 32, 17);
            graphics.drawImage(currentImage, 64, 71, 3);
            graphics.setColor(3422772);
            graphics.fillRect(0, 111, 128, 8);
            int dotX = 5;
            // Fifteen tab markers sit 8 px apart from x 5. The current tab, tabs whose bit is set
            // in flagBits, and the rest each get their own colours. Bit 14 still fits in the
            // short.
            for (int idx = 0; idx < 15; idx++) {
                int fill2;
                int fill1;
                if (cursorPos == idx) {
                    fill1 = 10787485;
                    fill2 = 13409796;
                } else if ((flagBits & 1 << idx) != 0) {
                    fill1 = 5022428;
                    fill2 = 292540;
                } else {
                    fill1 = 8688264;
                    fill2 = 7108204;
                }
                graphics.setColor(fill1);
                graphics.drawRect(dotX, 112, 5, 5);
                graphics.setColor(fill2);
                graphics.fillRect(dotX + 1, 113, 4, 4);
                dotX += 8;
            }
            graphics.setColor(8688264);
            graphics.drawLine(0, 119, 128, 119);
        }
        updateSoftKeys(false);
        if (inputEvent == 2) {
            nextState = keyCode;
        } else if ((keyPressed & 0x0C) != 0) {
            if ((keyPressed & 0x08) != 0) {
                // The tab cursor wraps within 0 to 14.
                cursorPos++;
                if (cursorPos == 15) {
                    cursorPos = 0;
                }
            } else {
                cursorPos--;
                if (cursorPos < 0) {
                    cursorPos = 14;
                }
            }
            updateTabContent();
        }
    }

    private static final void updateGameFlow() {
        if (RaceGame.raceOver) {
            nextState = 61;
        } else if (!RaceGame.paused) {
            nextState = 60;
        } else {
            int key;
            // Any activeScreen value other than 0 or 1 clears the race and resets the title first.
            if ((activeScreen & 0xFFFFFFFE) != 0) {
                RaceGame.clearRace();
                setTitleText(219);
            }
            drawPauseMenu();
            updateSoftKeys(true);
            // Event 2, or event 1 on the first entry, resumes the race. Other confirmations are
            // handled below.
            if (inputEvent != 2 && (inputEvent != 1 || selectedIndex != 0)) {
                if (inputEvent == 1) {
                    if (competitionId == 34) {
                        if (selectedIndex == 1) {
                            competitionId = returnScreen;
                            restoreScreenState();
                            firstRunFlag = 1;
                            reloadLevel();
                            RaceGame.paused = false;
                            RaceGame.setMode(0);
                            RaceGame.loadCars(true, false);
                            for (key = RaceGame.cars.length; key-- > 0; ) {
                                RaceGame.cars[key].followDist = 65536;
                            }
                            RaceGame.resetCars(0);
                            return;
                        }
                    } else if (competitionId != 35) {
                        // Menu entries are triplets with the label id first. Id 240 keeps the menu
                        // open and resets the selection only when RaceGame.canAdvance(false)
                        // agrees.
                        key = menuItems[selectedIndex * 3];
                        if (key == 240) {
                            if (RaceGame.canAdvance(false)) {
                                selectedIndex = 0;
                            }
                            return;
                        }
                    }
                }
                confirmSelection();
                return;
            }
            // Options 4 and 5 are reapplied on every resume, with value 1 meaning on.
            RaceGame.cfgFlag = optionValues[4][0] == 1;
            RaceGame.fastMode = optionValues[5][0] == 1;
            if (competitionId == 34) {
                RaceGame.loadCars(false, true);
            }
            RaceGame.paused = false;
            selectedIndex = 0;
            inputEvent = 0;
            if (competitionId != 34 && competitionId != 35) {
                if (RaceGame.raceState == 0 || RaceGame.raceState == 13) {
                    Events.send(8, 0);
                } else if (RaceGame.raceState == 3
                    && 0 != (RaceGame.raceFlags & 0x000C)) {
                    Events.send(8, 1);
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
}

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All state is static, so every screen, menu and loader here shares one set of buffers and
 * cursors; helpers below assume resourceData and secondaryData hold whatever the last unpack left
 * in them.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int[][] lookupTables;
    public static final int[][] optionLists;
    private static final int[] staticTable;
    public static int globalValue;
    public static int keysPressed;
    private static MIDlet midlet;
    public static Graphics graphics;
    private static boolean skipDisabledItems;
    private static Image spriteImage;
    private static Image panelImage;
    private static Image iconImage;
    private static Image frameImage;
    private static Image[] sprites;
    private static Image overlayImage;
    private static Image backdropImage;
    private static Image softKeyImage;
    public static byte[] resourceData;
    public static byte[] secondaryData;
    private static RecordStore recordStore;
    private static int unlockFlags;
    private static int cupRecordSize;
    private static int defaultRecordSize;
    private static int mlRecordSize;
    private static String pendingMessage;
    private static int[] teamListOffsets;
    private static int competitionId;
    private static final int[] textRanges;
    private static final int[] tableHeaderIds;
    public static String[] texts;
    public static int entryCount;
    private static int textAreaBottom;
    private static int currentRound;
    private static int lastRound;
    private static int[] teamInfo;
    private static short[] standings;
    private static byte[] ranking;
    private static boolean bottomTarget;
    private static boolean goalReached;
    private static int menuItemCount;
    private static int[] menuItems;
    private static int selectedItem;
    private static int backScreen;
    private static int nextScreen;
    private static int lastScreen;
    private static int screenBeforeLast;
    public static int gameMode;
    private static int helpPage;
    private static String[] teamNames;
    private static int[] teamData;
    private static int teamCount;
    public static int[][] teamSlots;
    private static String[] slotNames;
    private static int tableScroll;
    public static int softKeyAction;
    private static int textOffset;
    private static int screenParam;
    private static int textHeight;
    private static int[] currentOptions;
    private static int textTop;
    private static int textId;
    public static int cycleIndex;
    public static int backLabel;
    public static int confirmLabel;

    private static Image copyImage(int offset, int source, int length) {
        // Moves a segment from secondaryData into resourceData so imageFromBuffer can decode it in
        // place; the four-argument form lets the end differ from the copied length.
        System.arraycopy(secondaryData, source, resourceData, offset, length);
        return imageFromBuffer(offset + length);
    }

    public static final Image copyImage(int offset, int source, int length, int end) {
        System.arraycopy(secondaryData, source, resourceData, offset, length);
        return imageFromBuffer(offset + end);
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
                data = defaultConfig();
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
        backdropImage = readImage(0, 2891);
        releaseBuffers();
    }

    private static final void loadTeamSlot(int slot, int offset) {
        teamSlots[slot] = new int[5];
        teamSlots[slot][0] = offset;
        teamSlots[slot][1] = resourceData[offset];
        // Bytes 113 to 115 form a 24-bit big-endian value, e.g. 0x01 0x02 0x03 gives 66051.
        teamSlots[slot][2] = (resourceData[offset + 112] & 0xff) << 6;
        teamSlots[slot][3] = (resourceData[offset + 113] & 0xff) << 16 | (resourceData[offset + 113 + 1] & 0xff) << 8
                | resourceData[offset + 113 + 2] & 0xff;
        teamSlots[slot][4] = resourceData[offset + 148] & 0xff;
        try {
            // two length-prefixed UTF strings follow the fixed part of the record
            offset += 149;
            // readUTF expects its own 2-byte length prefix, so the stream spans prefix plus
            // payload; a prefix of 0x00 0x05 gives a 7-byte stream.
            int firstLength = ((resourceData[offset] & 0xff) << 8 | resourceData[offset + 1] & 0xff) + 2;
            // Each slot owns two name entries, at slot*2 and slot*2+1.
            slotNames[slot << 1] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(resourceData,
                    offset, firstLength)));
            int secondOffset = offset + firstLength;
            int secondLength = ((resourceData[secondOffset] & 0xff) << 8 | resourceData[secondOffset + 1] & 0xff) + 2;
            slotNames[(slot << 1) + 1] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(
                    resourceData, secondOffset, secondLength)));
            return;
        } catch (Throwable e) {
            System.err.println(new StringBuffer().append("Error while loading team's name: ").append(e.toString())
                    .toString());
            return;
        }
    }

    private static void loadTeams(int list) {
        openResource("/m");
        unpack(788, 642);
        closeStream();
        // The byte at the list's offset is the team count; names get two slots per team and data
        // five ints per team.
        String[] names = new String[(teamCount = resourceData[teamListOffsets[list]]) << 1];
        int[] data = new int[teamCount * 5];
        int position = teamListOffsets[list] + 1;
        int dataIndex = 0;
        int loaded = 0;
        // The list table stays in resourceData while records go to secondaryData, so both must be
        // unpacked before the loop.
        openResource("/o");
        unpackToSecondary(0, 23037);
        closeStream();
        for (int team = 0; team < teamCount; team++) {
            // list 5 only contains teams whose unlock bit is set
            if (list == 5 && (unlockFlags & 1 << team) == 0) {
                position += 2;
            } else {
                // Each list entry is a big-endian unsigned 16-bit offset into secondaryData, where
                // the team record starts.
                int record = (resourceData[position++] & 0xff) << 8 | resourceData[position++] & 0xff;
                data[dataIndex++] = record;
                data[dataIndex++] = secondaryData[record] & 0xff;
                data[dataIndex++] = (secondaryData[record + 112] & 0xff) << 6;
                data[dataIndex++] = (secondaryData[record + 113] & 0xff) << 16
                        | (secondaryData[record + 113 + 1] & 0xff) << 8 | secondaryData[record + 113 + 2] & 0xff;
                data[dataIndex++] = secondaryData[record + 148] & 0xff;
                try {
                    record += 149;
                    int firstLength = ((secondaryData[record] & 0xff) << 8 | secondaryData[record + 1] & 0xff) + 2;
                    names[loaded << 1] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(
                            secondaryData, record, firstLength)));
                    int secondOffset = record + firstLength;
                    int secondLength = ((secondaryData[secondOffset] & 0xff) << 8
                            | secondaryData[secondOffset + 1] & 0xff) + 2;
                    names[(loaded << 1) + 1] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(
                            secondaryData, secondOffset, secondLength)));
                } catch (Throwable e) {
                    System.err.println(new StringBuffer().append("Error while loading team's name: ")
                            .append(e.toString()).toString());
                }
                // Counted even when a name failed to decode, leaving that name null rather than
                // misaligning later teams.
                loaded++;
            }
        }
        releaseBuffers();
        // Locked teams were skipped above, so only the first loaded entries are filled; copying
        // into exact-size arrays keeps teamCount, teamNames and teamData in step.
        if (list == 5) {
            teamCount = loaded;
            teamNames = new String[loaded << 1];
            teamData = new int[teamCount * 5];
            int index = 0;
            for (int team = 0; team < teamCount; team++) {
                // The left-hand index is evaluated before data[index++] runs, so each line copies
                // data[i] into teamData[i] and then advances; swapping the sides would shift every
                // value by one.
                teamData[index] = data[index++];
                teamData[index] = data[index++];
                teamData[index] = data[index++];
                teamData[index] = data[index++];
                teamData[index] = data[index++];
                teamNames[team << 1] = names[team << 1];
                teamNames[(team << 1) + 1] = names[(team << 1) + 1];
            }
            return;
        }
        teamNames = names;
        teamData = data;
    }

    private static final void handleMenuInput() {
        // base is fixed before any focus move, so the sound check at the end still sees the item
        // that had focus when the key was read.
        int base = selectedItem * 3;
        if (softKeyAction == 1) {
            nextScreen = menuItems[base + 2];
        } else if (softKeyAction == 2) {
            nextScreen = backScreen;
        } else if ((keysPressed & 8) != 0 && (menuItems[base + 1] & 0x7fffffff) == 1) {
            if (menuItems[base + 2] == 15) {
                // Pre-increment then modulo, so 11 becomes 12 and wraps to 0, keeping cycleIndex
                // in 0..11.
                cycleIndex = ++cycleIndex % 12;
            } else {
                // element 0 of an option list holds the selected index
                currentOptions[0]++;
                // Indices run from 1; the last entry of items 108 and 259 can only be reached once
                // the matching unlock bit is set, otherwise the list wraps early.
                if (currentOptions[0] >= currentOptions.length || currentOptions[0] >= currentOptions.length - 1
                        && (menuItems[base] == 108 && (unlockFlags & 0x10000) == 0
                                || menuItems[base] == 259 && (unlockFlags & 0x100000) == 0)) {
                    currentOptions[0] = 1;
                }
            }
        } else if ((keysPressed & 4) != 0 && (menuItems[base + 1] & 0x7fffffff) == 1) {
            if (menuItems[base + 2] == 15) {
                if (--cycleIndex < 0) {
                    cycleIndex = 11;
                }
            } else {
                currentOptions[0]--;
                if (currentOptions[0] < 1) {
                    if (menuItems[base] == 108 && (unlockFlags & 0x10000) == 0
                            || menuItems[base] == 259 && (unlockFlags & 0x100000) == 0) {
                        // Wrapping backwards lands on the second-to-last entry when that last
                        // entry is still locked.
                        currentOptions[0] = currentOptions.length - 2;
                    } else {
                        currentOptions[0] = currentOptions.length - 1;
                    }
                }
            }
        } else if ((keysPressed & 0x20) != 0) {
            // Disabled items are passed over only when skipDisabledItems is set; focus wraps at
            // both ends.
            do {
                if (++selectedItem >= menuItemCount) {
                    selectedItem = 0;
                }
            } while (skipDisabledItems && (menuItems[selectedItem * 3 + 1] & 0x80000000) != 0);
            selectMenuItem(selectedItem);
        } else if ((keysPressed & 0x10) != 0) {
            while (true) {
                if (--selectedItem < 0) {
                    selectedItem = menuItemCount - 1;
                }
                if (!skipDisabledItems || (menuItems[selectedItem * 3 + 1] & 0x80000000) == 0) {
                    selectMenuItem(selectedItem);
                    break;
                }
            }
        }
        // Changing item 257 with either sideways key restarts playback unless the new option is
        // 213, which stops it.
        if ((keysPressed & 0xc) != 0 && menuItems[base] == 257) {
            if (currentOptions[currentOptions[0]] == 213) {
                Sound.stop();
                return;
            }
            Sound.play(0, 1);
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
        drawText(new StringBuffer().append(texts[105]).append(' ').append(String.valueOf(currentRound + 1)).toString(),
                2, y + 6, 6);
        int columnX = 30;
        for (int column = 0; column < 7; column++) {
            drawText(texts[tableHeaderIds[column]], columnX + 7, y + 6, 3);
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
            int position = tableScroll + row;
            String label;
            if (gameMode == 9) {
                // In mode 9 numbering restarts every four rows, e.g. scroll position 5 is labelled
                // "2."; otherwise it is the absolute rank.
                label = String.valueOf((tableScroll + row & 3) + 1);
            } else {
                label = String.valueOf(tableScroll + row + 1);
            }
            drawText(new StringBuffer().append(label).append('.').toString(), 11, rowY + 11, 40);
            drawTeamIcon(12, rowY + 1, teamInfo[ranking[position] * 3 + 1]);
            drawText(teamNames[ranking[position]], 18, rowY + 11, 17);
            int cellX = 30;
            for (int column = 0; column < 7; column++) {
                // the player's team is highlighted
                if (ranking[position] == 0) {
                    if ((column & 1) != 0) {
                        graphics.setColor(6662842);
                    } else {
                        graphics.setColor(8766418);
                    }
                    graphics.fillRect(cellX, rowY, 14, 19);
                    graphics.setColor(9008440);
                }
                // standings keeps 16 shorts per team; columns 0 to 6 are drawn.
                drawText(String.valueOf(standings[(ranking[position] << 4) + column]), cellX + 7, rowY + 9, 3);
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
        if (confirmLabel != -1 && (!checkItem || (menuItems[selectedItem * 3 + 1] & 0x7fffffff) == 0)) {
            graphics.drawImage(softKeyImage, 128, 149, 40);
            drawText(texts[confirmLabel], 127, 147, 40);
            // Either bit of 0x201 triggers confirm.
            if ((keysPressed & 0x201) != 0) {
                softKeyAction = 1;
                if (!Sound.isBusy()) {
                    Sound.stop();
                }
            }
        }
        if (backLabel != -1) {
            // Transform 2 mirrors the right soft-key graphic for the left side; anchor 36 is
            // bottom-left, 40 bottom-right.
            graphics.drawRegion(softKeyImage, 0, 0, 34, 12, 2, 0, 149, 36);
            drawText(texts[backLabel], 1, 147, 36);
            if ((keysPressed & 0x100) != 0) {
                softKeyAction = 2;
                if (backLabel == 1 && !Sound.isBusy()) {
                    Sound.stop();
                }
            }
        }
    }

    private static final void selectMenuItem(int item) {
        int base = item * 3;
        if ((menuItems[base + 1] & 0x7fffffff) == 1 && menuItems[base + 2] != 15) {
            // currentOptions refers to the shared array in optionLists, so index changes made here
            // persist in that list.
            currentOptions = optionLists[menuItems[base + 2]];
            return;
        }
        currentOptions = null;
    }

    /**
     * Returns only the first string of each team record, each followed by '|'; a decode failure
     * leaves the first part empty and a second failure is dropped silently.
     */
    private static final String readTeamNames(int first, int second) {
        openResource("/m");
        unpack(788, 642);
        int firstIndex = teamListOffsets[5] + 1 + (first << 1);
        int firstRecord = ((resourceData[firstIndex] & 0xff) << 8 | resourceData[firstIndex + 1] & 0xff) + 149;
        int secondRecord;
        if (second != -1) {
            int secondIndex = teamListOffsets[5] + 1 + (second << 1);
            secondRecord = ((resourceData[secondIndex] & 0xff) << 8 | resourceData[secondIndex + 1] & 0xff) + 149;
        } else {
            secondRecord = -1;
        }
        // Both record offsets are read first because unpacking this resource into resourceData
        // from 0 overwrites the list table that held them.
        openResource("/o");
        unpack(0, 23037);
        closeStream();
        int firstLength = ((resourceData[firstRecord] & 0xff) << 8 | resourceData[firstRecord + 1] & 0xff) + 2;
        String names;
        try {
            names = new StringBuffer()
                    .append(DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(resourceData,
                            firstRecord, firstLength))))
                    .append('|').toString();
        } catch (Throwable e) {
            names = "";
        }
        if (second != -1) {
            int secondLength = ((resourceData[secondRecord] & 0xff) << 8 | resourceData[secondRecord + 1] & 0xff) + 2;
            try {
                names = new StringBuffer().append(names)
                        .append(DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(resourceData,
                                secondRecord, secondLength))))
                        .append('|').toString();
            } catch (Throwable ignored) {}
        }
        releaseBuffers();
        return names;
    }

    private static final void checkAchievements(boolean finished) {
        // Progress is saved and a message queued only when this call changed at least one bit.
        int previousFlags = unlockFlags;
        String message = "";
        if ((unlockFlags & 0x20000) == 0 && Match.score[0] > Match.score[1]) {
            unlockFlags |= 0x20000;
            message = new StringBuffer().append(message).append(texts[6]).append('|').toString();
        }
        if ((unlockFlags & 0x40000) == 0 && Match.score[0] - Match.score[1] > 2) {
            unlockFlags |= 0x40000;
            message = new StringBuffer().append(message).append(texts[7]).append('|').toString();
        }
        if ((unlockFlags & 0x80000) == 0) {
            // three goals in a row by the same player of the first team
            int goalsInRow = 0;
            Player lastScorer = null;
            // Scanned from the newest slot backwards; null slots and goals by the other team do
            // not break a run, only a different scorer from team 0 does.
            int index = Match.goalScorers.length;
            while (index-- > 0) {
                Player scorer;
                if ((scorer = Match.goalScorers[index]) != null && scorer.team == 0) {
                    if (scorer != lastScorer) {
                        goalsInRow = 1;
                        lastScorer = scorer;
                        continue;
                    }
                    if (++goalsInRow == 3) {
                        unlockFlags |= 0x80000;
                        message = new StringBuffer().append(message).append(texts[8]).append('|').toString();
                        break;
                    }
                }
            }
        }
        if (finished) {
            boolean won;
            if (gameMode != 9) {
                won = ranking[0] == 0;
            } else if (competitionId > 5) {
                won = standings[0] == lastRound - 3;
            } else {
                won = standings[0] == lastRound;
            }
            if (won) {
                if ((unlockFlags & 0x100000) == 0) {
                    unlockFlags |= 0x100000;
                    message = new StringBuffer().append(message).append(texts[10]).append('|').toString();
                }
                if ((unlockFlags & 0x10000) == 0 && optionLists[1][0] == 3) {
                    unlockFlags |= 0x10000;
                    message = new StringBuffer().append(message).append(texts[9]).append('|').toString();
                }
                // The else-if chains unlock at most one team per win; 0x6000 sets two bits at once
                // and announces two names.
                if (gameMode == 9) {
                    if ((unlockFlags & 0x200) == 0 && competitionId == 2) {
                        unlockFlags |= 0x200;
                        message = new StringBuffer().append(message).append(readTeamNames(9, -1)).toString();
                    } else if ((unlockFlags & 0x800) == 0 && competitionId == 1) {
                        unlockFlags |= 0x800;
                        message = new StringBuffer().append(message).append(readTeamNames(11, -1)).toString();
                    } else if ((unlockFlags & 0x1000) == 0 && competitionId == 4) {
                        unlockFlags |= 0x1000;
                        message = new StringBuffer().append(message).append(readTeamNames(12, -1)).toString();
                    } else if ((unlockFlags & 2) == 0 && competitionId == 3) {
                        unlockFlags |= 2;
                        message = new StringBuffer().append(message).append(readTeamNames(1, -1)).toString();
                    } else if ((unlockFlags & 0x100) == 0 && competitionId == 5) {
                        unlockFlags |= 0x100;
                        message = new StringBuffer().append(message).append(readTeamNames(8, -1)).toString();
                    } else if ((unlockFlags & 0x400) == 0 && competitionId == 6) {
                        unlockFlags |= 0x400;
                        message = new StringBuffer().append(message).append(readTeamNames(10, -1)).toString();
                    } else if ((unlockFlags & 0x40) == 0 && competitionId == 7) {
                        unlockFlags |= 0x40;
                        message = new StringBuffer().append(message).append(readTeamNames(6, -1)).toString();
                    } else if ((unlockFlags & 0x80) == 0 && competitionId == 8) {
                        unlockFlags |= 0x80;
                        message = new StringBuffer().append(message).append(readTeamNames(7, -1)).toString();
                    }
                } else if (gameMode == 8) {
                    if ((unlockFlags & 1) == 0 && competitionId == 7) {
                        unlockFlags |= 1;
                        message = new StringBuffer().append(message).append(readTeamNames(0, -1)).toString();
                    } else if ((unlockFlags & 4) == 0 && competitionId == 1) {
                        unlockFlags |= 4;
                        message = new StringBuffer().append(message).append(readTeamNames(2, -1)).toString();
                    } else if ((unlockFlags & 8) == 0 && competitionId == 2) {
                        unlockFlags |= 8;
                        message = new StringBuffer().append(message).append(readTeamNames(3, -1)).toString();
                    } else if ((unlockFlags & 0x10) == 0 && competitionId == 3) {
                        unlockFlags |= 0x10;
                        message = new StringBuffer().append(message).append(readTeamNames(4, -1)).toString();
                    } else if ((unlockFlags & 0x20) == 0 && competitionId == 4) {
                        unlockFlags |= 0x20;
                        message = new StringBuffer().append(message).append(readTeamNames(5, -1)).toString();
                    }
                } else if ((unlockFlags & 0x8000) == 0 && competitionId == 5) {
                    unlockFlags |= 0x8000;
                    message = new StringBuffer().append(message).append(readTeamNames(15, -1)).toString();
                } else if ((unlockFlags & 0x6000) == 0 && competitionId == 7) {
                    unlockFlags |= 0x6000;
                    message = new StringBuffer().append(message).append(readTeamNames(13, 14)).toString();
                }
                // Each switch to screen 49 shifts the two-step screen history before replacing
                // nextScreen.
                screenParam = 42;
                screenBeforeLast = lastScreen;
                lastScreen = nextScreen;
                nextScreen = 49;
            }
        } else if (currentRound == lastRound && gameMode == 10) {
            // At the last round of mode 10 the player's team must be in the top two, or with
            // bottomTarget in ranking slots 8 or 9.
            if (!bottomTarget && (ranking[0] == 0 || ranking[1] == 0)) {
                goalReached = true;
                screenParam = 42;
                screenBeforeLast = lastScreen;
                lastScreen = nextScreen;
                nextScreen = 49;
            } else if (bottomTarget && (ranking[9] == 0 || ranking[8] == 0)) {
                goalReached = true;
                screenParam = 289;
                screenBeforeLast = lastScreen;
                lastScreen = nextScreen;
                nextScreen = 49;
            }
        }
        if (unlockFlags != previousFlags) {
            saveProgress();
            pendingMessage = new StringBuffer().append(texts[5]).append('|').append(message).toString();
            // Screen 49 already carries the result, so the message screen 50 is only used when no
            // such switch is pending.
            if (nextScreen != 49) {
                screenParam = 42;
                screenBeforeLast = lastScreen;
                lastScreen = nextScreen;
                nextScreen = 50;
            }
        }
    }

    private static final int readOffset(int base, int index) {
        // Skips the count byte; entries are 2-byte big-endian unsigned offsets, e.g. 0x01 0x2C
        // gives 300.
        int position = base + 1 + (index << 1);
        return (resourceData[position++] & 0xff) << 8 | resourceData[position] & 0xff;
    }

    private static final void drawTextPanel(int y, int maxHeight) {
        int height;
        // Taller text is clamped to maxHeight; otherwise the panel adds 10 px of padding around
        // the text.
        if (textHeight > maxHeight) {
            height = maxHeight;
            textAreaBottom = maxHeight - 2;
        } else {
            height = textHeight + 10;
            textAreaBottom = 149;
        }
        graphics.setColor(13948852);
        graphics.fillRect(0, y, 128, height);
        drawSeparator(0, y + height, 128);
    }

    private static final void drawTextBox(int y, int maxHeight) {
        drawTextPanel(y, maxHeight);
        drawWrappedText(texts[textId], '|', 64, textTop + 1, 17);
    }

    private static final void openHelpText(int section, int subsection) {
        // textRanges has four ints per section and two per subsection, holding the first text id
        // and page count; both arguments start at 1, so section 2, subsection 1 gives entry 4.
        int entry = (section - 1 << 2) + (subsection - 1 << 1);
        int pages = textRanges[entry + 1];
        // Keeps helpPage on the last existing page when the new topic has fewer pages.
        if (helpPage >= pages) {
            helpPage = pages - 1;
        }
        textId = textRanges[entry] + helpPage;
        textHeight = measureText(texts[textId], '|');
        textTop = 47;
        textOffset = 24;
    }

    private static final void openText(int id, int top) {
        textId = id;
        textHeight = measureText(texts[textId], '|');
        textTop = top;
        textOffset = 24;
    }

    private static final void openInfoText(int topic) {
        switch (textId = optionLists[10][topic]) {
            case 154:
                // Entry 154 is sized from entryCount, 3 px per entry plus 16; entry 158 stacks
                // three texts with 16 px gaps.
                textHeight = 16 + entryCount * 3;
                break;
            case 158:
                textHeight = measureText(texts[158], '|') + 16 + measureText(texts[159], '|') + 16
                        + measureText(texts[160], '|');
                break;
            default:
                textHeight = measureText(texts[textId], '|');
                break;
        }
        textTop = 36;
        textOffset = 24;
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
}

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private static final byte NUM_FIELD_PLAYERS = 16;

    private static final int configValue;
    public static final int[][] dataTable;
    private static final int[] cityIds;
    private static int frameCount;
    private static int tickCount;
    public static Graphics graphics;
    private static Image logoImage;
    private static Image iconImage;
    private static Image crowdImage;
    private static Image arrowImage;
    public static Image arrowOnImage;
    public static Image arrowOffImage;
    private static Image extraImage;
    public static byte[] packedData;
    private static byte saveVersion;
    private static short flagBits;
    private static byte flags;
    private static int cupRecordSize;
    private static int defaultRecordSize;
    private static int mlRecordSize;
    private static int difficulty;
    public static String[] strings;
    public static Sprite footer;
    private static Sprite labelSet;
    public static final byte[] dialogBytes;
    private static byte[] flagMap;
    public static int lineHeight;
    private static int currentScore;
    private static int[] entryData;
    private static int bufferSize;
    private static short[] countArray;
    private static byte[] order;
    private static boolean bonusEnabled;
    // each entry: bits 0-19 team/player key, bits 20-22 state, bits 23 and up a counter
    private static int[] bonusList;
    public static int goalAnimTicks;
    public static String statusText;
    private static int menuPage;
    public static int competitionId;
    private static String[] slotNames;
    public static int[][] formationData;
    private static String[] cardLabels;
    public static byte[] spriteData;
    public static Card[] players;
    private static int baseTicks;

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
        if (MathUtil.readBits(6) == 5) {
            baseRange = MathUtil.readBits(3);
        }
        int shift = 0;
        if (competitionId == 8 || competitionId == 10 || (difficulty > 5 && currentScore < 3)) {
            shift = total >> 1;
        }
        // Values at or above total fall to the equal-count branch, so shift widens that branch.
        // With max1 4 and max2 2, shift is 3.
        int as = MathUtil.readBits(total + shift);
        int ac, bc;
        // Here ac starts from bc + 1 and the next branch does the reverse.
        if (as < max1) {
            bc = MathUtil.readBits(2);
            ac = (bc + 1) + MathUtil.readBits((3 - bc) + baseRange);
        } else if (as < total) {
            ac = MathUtil.readBits(2);
            bc = (ac + 1) + MathUtil.readBits((3 - ac) + baseRange);
        } else {
            ac = bc = MathUtil.readBits(2);
        }
        int[] r = new int[8];
        r[0] = ac;
        r[1] = bc;
        // r[2..4] tally a's counts and r[5..7] b's, so readBits(3) must stay below 3 here.
        for (int i = ac; i > 0; i--) {
            ++r[2 + MathUtil.readBits(3)];
        }
        for (int i = bc; i > 0; i--) {
            ++r[5 + MathUtil.readBits(3)];
        }
        return r;
    }

    /**
     * Selection sort of slots p to pp - 1 into order[p..], by points, then goal difference, then
     * goals scored. Full ties keep the lower index. Slot indices must be below 32 for the used
     * bitmask, and pp must not be below p.
     */
    private static final void buildOrder(int p, int pp) {
        int used = 0;
        for (int i = p; pp != i; ++i) {
            short max_w = -1, max_g = -128, max_gs = -1;
            int max_a = -1;
            for (int a = p; pp != a; ++a) {
                if ((used & (1 << a)) == 0) {
                    int a4 = a << 4;
                    short w = countArray[a4];
                    short g = countArray[a4 + 6];
                    short gs = countArray[a4 + 4];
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
                                          short sa, short sb) {
        countArray[a + 7] = sa;
        countArray[b + 7] = sb;
        countArray[a + 4] += sa;
        countArray[a + 5] += sb;
        countArray[a + 6] += sa;
        countArray[a + 6] -= sb;
        countArray[b + 4] += sb;
        countArray[b + 5] += sa;
        countArray[b + 6] += sb;
        countArray[b + 6] -= sa;
        if (sa > sb) {
            ++countArray[a + 1];
            countArray[a] += 3;
            ++countArray[b + 3];
        } else if (sb > sa) {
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
        if (competitionId == 9 || del) {
            flags &= -3;
            cupRecordSize = 0;
            deleteRecord("cup");
        }
        if (competitionId == 8 || del) {
            flags &= -2;
            defaultRecordSize = 0;
            deleteRecord("lg");
        }
        if (competitionId == 10 || del) {
            flags &= -5;
            mlRecordSize = 0;
            deleteRecord("ml");
        }
        saveConfig();
    }

    /**
     * Goes ahead only when slot 0 ranks first or second. Otherwise it returns false and changes no
     * table. bufferSize must be a multiple of 8.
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

        int half = bufferSize >> 1;
        int[] newIdx = new int[half];
        int k = 0;

        for (int i = 0; i < bufferSize; i += 8) {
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
            int ii = newIdx[i];
            newSlotNames[i] = slotNames[ii];
            newEntries[k++] = entryData[ii * 3];
            newEntries[k++] = entryData[ii * 3 + 1];
            newEntries[k++] = entryData[ii * 3 + 2];
        }

        slotNames = newSlotNames;
        entryData = newEntries;
        bufferSize = half;
        countArray = new short[bufferSize << 1];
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
        int y0 = y - (len >> 1);
        int y1 = y + (len >> 1);
        graphics.setColor(4868927);
        graphics.drawLine(x, y0, x, y1);
        // Ticks and child brackets sit 4 pixels outward: to the left on the left side, to the
        // right on the right.
        if (!isRight) {
            x -= 4;
        }
        graphics.fillRect(x, y0, 4, 1);
        graphics.fillRect(x, y1, 4, 1);
        if (isRight) {
            x += 4;
        }
        int p = matchIndex << 1;
        if (++depth >= maxDepth) {
            if (isRight) {
                p += 1 << maxDepth;
            }
            drawSlotBars(x, y0, len >> 1, p, maxDepth, isRight);
            drawSlotBars(x, y1, len >> 1, p + 1, maxDepth, isRight);
            if (!isRight) {
                x -= 12;
            }
            drawCheckbox(x, y0 - 4, entryData[(p * 3) + 1]);
            drawCheckbox(x, y1 - 4, entryData[((p + 1) * 3) + 1]);
            return;
        } else {
            drawBracket(x, y0, p, depth, maxDepth, isRight);
            drawBracket(x, y1, p + 1, depth, maxDepth, isRight);
        }
    }

    /**
     * Round-robin pairing for slots * 2 entries. Entry 0 stays fixed and the rest rotate by one
     * per round, the round being currentScore. With slots 2 and currentScore 0 the result is [0,
     * 3, 1, 2], and with currentScore 1 it is [0, 1, 2, 3].
     */
    private static final byte[] buildPairs(int slots) {
        int end = slots << 1;
        byte[] awayIdx = new byte[slots];
        byte[] homeIdx = new byte[slots];
        byte[] r = new byte[end];
        // Values cycle through 1 to end - 1. currentScore must stay below end - 1 because the
        // first value is stored before the wrap check, and end must fit in a byte.
        byte next = (byte) (currentScore + 1);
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
     * shorts. Losses, points and difference are derived, so currentScore must hold the matches
     * played.
     */
    private static final int readSlotStats(byte[] input, int pos) {
        for (int i = 0; bufferSize != i; ++i) {
            short r = (short) (input[pos++] & 255);
            short h = (short) (input[pos++] & 255);
            short s0 = (short) (((input[pos++] & 255) << 8) | (input[pos++] & 255));
            short s1 = (short) (((input[pos++] & 255) << 8) | (input[pos++] & 255));
            int i4 = i << 4;
            countArray[i4 + 1] = r;
            countArray[i4 + 2] = h;
            countArray[i4 + 4] = s0;
            countArray[i4 + 5] = s1;
            countArray[i4 + 3] = (short) (currentScore - r - h);
            countArray[i4] = (short) (3 * r + h);
            countArray[i4 + 6] = (short) (s0 - s1);
        }
        return pos;
    }

    /**
     * Mirrors readSlotStats. Only wins, draws and goals are stored, and wins or draws above 255 do
     * not survive the byte.
     */
    private static final int writeSlotStats(byte[] out, int pos) {
        for (int i = 0; bufferSize != i; ++i) {
            int i4 = i << 4;
            out[pos++] = (byte) countArray[i4 + 1];
            out[pos++] = (byte) countArray[i4 + 2];
            short s0 = countArray[i4 + 4];
            out[pos++] = (byte) (s0 >> 8);
            out[pos++] = (byte) s0;
            short s1 = countArray[i4 + 5];
            out[pos++] = (byte) (s1 >> 8);
            out[pos++] = (byte) s1;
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
                // Bits 4-19 hold the team and bits 0-3 the player's sideLimits. Only entries for
                // team entryData[0] with a nonzero state are applied.
                if ((((goal = bonusList[i]) & 0xffff0) >> 4) == t) {
                    if ((state = (byte) ((goal & 7340032) >> 20)) == 0) {
                        continue;
                    }
                    int c = goal & 15;
                    j = NUM_FIELD_PLAYERS;
                    while (j-- > 0) {
                        if (c == players[j].sideLimits) {
                            players[j].rotationSteps = state;
                            if ((state & 4) == 4 || (state & 3) == 3) {
                                players[j].placed = true;
                            }
                            break;
                        }
                    }
                }
            }
        }

        // Each starter marked placed is swapped with the first unplaced bench player (11 to 15)
        // that matches, in turn, its own zone bit, then its zone group, then any zone. Each
        // formation takes 32 bytes of spriteData.
        idx = decodeIndex(0) << 5;
        for (i = 0; i < 11; i++) {
            if (!players[i].placed) {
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
                    if (players[j].placed) {
                        continue;
                    }
                    if ((players[j].mask & zone) != 0) {
                        swapSprites(i, j);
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
        int i = bonusList.length;
        int a = 0;
        for (int k = 0; k < i; ++k) {
            int value = bonusList[k];
            if (PK && ((value & 7340032) >> 20 & 4) != 4
                    && ((value & 7340032) >> 20 & 3) != 3) {
                value &= -7340033;
            }
            if ((value & -1048576) != 0) {
                bonusList[a++] = value;
            }
        }
        int newSize = a;
        int[] newbonusList = new int[newSize];
        System.arraycopy(bonusList, 0, newbonusList, 0, newSize);
        bonusList = newbonusList;
    }

    private static final void collectEvents() {
        int l = formationData[0][0];
        int r = formationData[1][0];

        int sliceSize = Match.savedCars[0] != null ? Match.counts[0] + Match.counts[1] : 0;
        // Runs over the 16 squad players first, then over Match.savedCars when the first one is
        // set.
        for (int i = 0; sliceSize + 16 != i; i++) {
            // Saved cars keep this value, one step of the counter in bits 23 and up.
            int reg2 = 8388608;
            int sideOffset = 0;

            if (i < 16) {
                Card player = players[i];

                sideOffset = (l << 4) + player.sideLimits;

                int mask;
                if ((mask = player.rotationSteps) == 0) {
                    continue;
                }

                // rotationSteps becomes a 3-bit state for bits 20-22. States with bit 2 or both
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
                reg2 = ((mask &= -25) << 20);
            } else {
                Card car;

                if ((car = Match.savedCars[i - 16]).side == 0) {
                    sideOffset = (l << 4) + car.sideLimits;
                } else {
                    sideOffset = (r << 4) + car.sideLimits;
                }
            }

            if (bonusList != null) {
                int j = bonusList.length;
                while (j-- > 0) {
                    if ((bonusList[j] & 1048575) == sideOffset) {
                        // A player overwrites the state bits of an existing entry, while a car
                        // adds one to its counter.
                        if (i < 16) {
                            bonusList[j] &= -7340033;
                            bonusList[j] |= reg2;
                        } else {
                            bonusList[j] += reg2;
                        }
                        break;
                    }
                }
                // No entry has this key, so the list grows by one.
                if (j < 0) {
                    int[] oldbonusList = bonusList;
                    bonusList = new int[bonusList.length + 1];
                    System.arraycopy(oldbonusList, 0, bonusList, 0, oldbonusList.length);
                    bonusList[bonusList.length - 1] = (sideOffset | reg2);
                }
            } else {
                (bonusList = new int[1])[0] = (sideOffset | reg2);
            }
        }
    }

    private static final void addStats(int[] log, int leftTeamIndex, int rightTeamIndex) {
        if (log[0] == 0 && log[1] == 0) {
            return;
        }
        int i, sideOffset = 0, value, n = (bonusList == null) ? 0 : bonusList.length;
        int l = entryData[(leftTeamIndex * 3)];
        int r = entryData[(rightTeamIndex * 3)];

        // log[2..4] belong to the left team and log[5..7] to the right, the layout
        // decodeSlotCounts returns.
        for (int epsilon = 0; epsilon < 6; epsilon++) {
            if ((value = log[epsilon + 2]) == 0) {
                continue;
            }

            if (epsilon < 3) {
                // Categories 0 to 2 of each side map to player keys 10, 9 and 8. For left team 5
                // and epsilon 1 the key is 5 * 16 + 9 = 89.
                sideOffset = (l << 4) + 10 - epsilon;
            } else {
                sideOffset = (r << 4) + 10 - (epsilon - 3);
            }

            for (i = 0; i < n; i++) {
                if ((bonusList[i] & 1048575) == sideOffset) {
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
                bonusList[i] = (sideOffset | value << 23);
            }
        }
    }

    /**
     * Sorts by the counter in bits 23 and up, largest first, swapping any smaller counter into the
     * tail. Equal counters may change order. bonusList must not be null.
     */
    private static final void sortEvents() {
        int i2 = bonusList.length;
        while (i2-- > 1) {
            int min = bonusList[i2] >>> 23;
            int i0 = i2;
            while (i0-- > 0) {
                int key = bonusList[i0] >>> 23;
                if (min > key) {
                    min = key;
                    int temp = bonusList[i2];
                    bonusList[i2] = bonusList[i0];
                    bonusList[i0] = temp;
                }
            }
        }
    }

    /**
     * Core 1 and 2 last 24 ticks and core 3 lasts 54. Other values add baseTicks as a pause before
     * the 24-tick animation.
     */
    public static final void setMessage(String message, int core) {
        GameCanvas.statusText = message;
        GameCanvas.menuPage = core;

        if (core != 1 && core != 2) {
            if (core == 3) {
                GameCanvas.goalAnimTicks = 54;
            } else {
                GameCanvas.goalAnimTicks = 24 + baseTicks;
            }
        } else {
            GameCanvas.goalAnimTicks = 24;
        }
    }

    public static final void drawMessage(int x) {
        // Returns before the decrement, so the count never goes below zero.
        if (0 == goalAnimTicks) {
            return;
        }

        // Core 3 draws nothing until 48 ticks remain.
        int delay = (menuPage == 3) ? 24 : 0;
        int maxHeight;
        if (goalAnimTicks - delay <= 24) {

            switch (menuPage) {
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
            if (goalAnimTicks - delay >= 21) {
                // The bar grows over 3 ticks, centred on y 74. With maxHeight 15 and 22 ticks left
                // it is 10 pixels tall.
                barHeight = (((24 - goalAnimTicks) + delay) * maxHeight) / 3;
            } else {
                barHeight = (3 < goalAnimTicks) ? maxHeight : ((goalAnimTicks) * maxHeight) / 3;
            }

            int baseSpace = 74 - (barHeight >> 1);
            int endSpace = baseSpace + barHeight;

            if (3 < goalAnimTicks && goalAnimTicks - delay < 21) {
                int baseWidth;

                if (goalAnimTicks - delay >= 18) {
                    // The lines widen to the full 128 pixels over 3 ticks. With 20 ticks left the
                    // width is 42.
                    baseWidth = (128 * (21 - goalAnimTicks + delay)) / 3;
                } else {
                    baseWidth = (6 < goalAnimTicks) ? 128 : ((128 * (goalAnimTicks - 3)) / 3);
                }

                graphics.setColor(13028242);
                graphics.fillRect(128 - baseWidth, baseSpace - 1, baseWidth, 1);
                graphics.fillRect(0, endSpace, baseWidth, 1);
                graphics.fillRect(128 - baseWidth + 8, baseSpace - 3, baseWidth, 1);
                graphics.fillRect(0, endSpace + 2, baseWidth - 8, 1);

                if (6 < goalAnimTicks && goalAnimTicks - delay < 18) {
                    switch (menuPage) {
                        case 1:
                            // The banner is drawn with labelSet, and footer is restored
                            // afterwards.
                            setRenderer(labelSet, flagMap);
                            drawText("G O A L !", (128 >> 1), 74, (1 << 1) | (1 << 0));
                            setRenderer(footer, dialogBytes);
                            break;

                        case 3:
                            // x is reused as the first row's y position.
                            x = baseSpace + (lineHeight | 1);
                            int x3 = (endSpace - 1) - lineHeight;

                            graphics.drawImage(arrowOnImage, 15, x, 3);
                            graphics.drawImage(arrowOffImage, 113, x3, 3);

                            drawText(cardLabels[0], 30, x, 6);
                            drawText(cardLabels[2], 128 - 30, x3, 10);
                            break;

                        default:
                            setRenderer(labelSet, flagMap);
                            drawText(statusText, (128 >> 1), 74, (1 << 1) | (1 << 0));
                            setRenderer(footer, dialogBytes);
                    }
                }
            }
        }

        // The countdown halts while the match is paused.
        if (!Match.paused) {
            goalAnimTicks--;
        }
    }

    private static void drawExtra(int x, int y, int anchor) {
        graphics.drawImage(extraImage, x, y, anchor);
    }
}

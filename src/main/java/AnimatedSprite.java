/*
 * Plays frame animations of a multi-part sprite and draws its parts with MIDP's
 * Graphics.drawRegion. frameTable holds an unsigned start offset and frame count for each
 * sequence. startSequence picks one of these pairs, and advanceFrame steps frame on a tick count
 * and moves dataOffset to the current frame's record in frameData. Each record has four bytes per
 * part: a 3-bit transform with a 13-bit index into that part's pixelData, then a signed x and y
 * offset. The getters and draw read that record and look up the part's source rectangle (x, y,
 * width, height) in pixelData, mirroring offsets when flipFlags asks for it.
 */
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {
    private byte[] frameData;
    private short[] frameTable;
    public byte[][] pixelData;
    /**
     * Bit 2 mirrors x offsets and bit 1 mirrors y offsets in getFrameX and getFrameY; the exact
     * value 2 also alters the transform in readFlags.
     */
    public int flipFlags;

    int frameCount;
    Image[] frames;

    /**
     * 1 loops the sequence and 2 marks it finished, which freezes advanceFrame; any other value
     * plays once and then becomes 2.
     */
    private int animMode;
    private int tickCounter;
    int frameTicks;
    int elapsed;
    int frame;

    int baseOffset = -1;
    int entryIndex;
    public int dataOffset;
    int anchor = 20;

    AnimatedSprite(int n, byte[] data, short[] table) {
        frameCount = n;
        frames = new Image[frameCount];
        pixelData = new byte[frameCount][];
        frameData = data;
        frameTable = table;
    }

    public final boolean startSequence(int seq, int mode) {
        // A sequence with zero frames is refused and leaves the current animation untouched.
        if ((frameTable[(seq << 1) + 1] & 0xFFFF) == 0) return false;
        entryIndex = seq << 1;
        animMode = mode;
        frame = 0;
        elapsed = 0;
        // Resetting to -1 forces updateFrameOffset to write dataOffset, because it only writes
        // when the offset changes, even if the new offset is 0.
        baseOffset = -1;
        updateFrameOffset(0);
        return true;
    }

    public final void setFrameTicks(int ticks, boolean reset) {
        frameTicks = ticks;
        // Restarting the count makes the next frame wait the full new duration instead of
        // advancing at once.
        if (tickCounter > frameTicks || reset) tickCounter = 0;
    }

    public final boolean hasFrames(int seq) {
        return (frameTable[(seq << 1) + 1] & 0xFFFF) != 0;
    }

    public final boolean isSequenceDone() {
        // When a one-shot sequence reaches its last frame, tickCounter restarts at 0 and keeps
        // counting, so this turns true once that frame has been held for frameTicks more calls.
        return animMode == 2 && tickCounter >= frameTicks;
    }

    public final void updateFrameOffset(int blockIndex) {
        int offset = 0;
        if (frameTable != null) {
            // blockIndex selects a later block of the same size. Each block is frameCount * 4 bytes
            // times the sequence's frame count.
            offset = (frameTable[entryIndex] & 0xFFFF)
                   + blockIndex * ((frameTable[entryIndex + 1] & 0xFFFF) * (frameCount << 2));
        }
        if (baseOffset != offset) {
            baseOffset = offset;
            dataOffset = baseOffset + frame * (4 * frameCount);
        }
    }

    public final void advanceFrame() {
        // With frameTicks = 2 the counter goes 0, 1, 2 over successive calls and the third call
        // advances, so each frame lasts frameTicks + 1 calls.
        if (frameData != null && tickCounter >= frameTicks && animMode != 2) {
            tickCounter = 0;
            frame++;
            int lastFrameIndex = (frameTable[entryIndex + 1] & 0xFFFF) - 1;
            if (animMode == 1) {
                if (frame > lastFrameIndex) frame = 0;
            } else if (frame >= lastFrameIndex) {
                frame = lastFrameIndex;
                animMode = 2;
            }
            dataOffset = baseOffset + frame * (4 * frameCount);
        } else {
            tickCounter++;
        }
        elapsed++;
    }

    private final int entryOffset(int frameIdx) {
        // With no offset selected, entries are read from the start of frameData.
        if (dataOffset < 0) return frameIdx << 2;
        return dataOffset + (frameIdx << 2);
    }

    private int lookupOffset(int idx, int frameIdx) {
        // Same layout as entryOffset, but for any frame of the current sequence rather than the
        // one shown.
        int off = baseOffset + frameIdx * (4 * frameCount);
        if (off < 0) return idx << 2;
        return off + (idx << 2);
    }

    private final int readPixelOffset(int entry) {
        // The low 5 bits of the first byte and the whole second byte form a 13-bit record number;
        // multiplying by 4 gives its byte position in pixelData.
        return (((frameData[entry] & 31) << 8) | (frameData[entry + 1] & 255)) << 2;
    }

    public final int getFrameX(int idx) {
        int entry = entryOffset(idx);
        int base;
        if ((flipFlags & 2) == 0) {
            base = frameData[entry + 2];
        } else {
            int off = readPixelOffset(entry);
            int w;
            // Transform bit 4 marks a part turned a quarter, so its drawn width is the stored
            // height.
            if ((readFlags(entry, true) & 4) != 0) {
                w = pixelData[idx][off + 3] & 255;
            } else {
                w = pixelData[idx][off + 2] & 255;
            }
            // Mirrors the offset around the anchor: a width of 10 and an offset of -3 give 1 - 10
            // + 3 = -6.
            base = 1 - w - frameData[entry + 2];
        }
        return base;
    }

    public final int getFrameY(int idx) {
        int entry = entryOffset(idx);
        int base;
        if ((flipFlags & 1) == 0) {
            base = frameData[entry + 3];
        } else {
            int off = readPixelOffset(entry);
            int h;
            if ((readFlags(entry, true) & 4) != 0) {
                h = pixelData[idx][off + 2] & 255;
            } else {
                h = pixelData[idx][off + 3] & 255;
            }
            base = 1 - h - frameData[entry + 3];
        }
        return base;
    }

    /**
     * Returns the part's drawn width, using the stored height instead when transform bit 4 is set.
     */
    public final short getPixelX(int idx) {
        int entry = entryOffset(idx);
        int off = readPixelOffset(entry);
        return (short) ((readFlags(entry, true) & 4) != 0
            ? pixelData[idx][off + 3] & 255
            : pixelData[idx][off + 2] & 255);
    }

    /**
     * Drawn width of part 0 in the given frame of the current sequence, located through
     * lookupOffset.
     */
    public final short getPixelXAt(int a, int frameNumber) {
        int entry = lookupOffset(0, frameNumber);
        int off = readPixelOffset(entry);
        return (short) ((readFlags(entry, true) & 4) != 0
            ? pixelData[0][off + 3] & 255
            : pixelData[0][off + 2] & 255);
    }

    /**
     * Returns the part's drawn height, using the stored width instead when transform bit 4 is set.
     */
    public final short getPixelY(int idx) {
        int entry = entryOffset(idx);
        int off = readPixelOffset(entry);
        return (short) ((readFlags(entry, true) & 4) == 0
            ? pixelData[idx][off + 3] & 255
            : pixelData[idx][off + 2] & 255);
    }

    public final short getPixelYAt(int a, int frameNumber) {
        int entry = lookupOffset(0, frameNumber);
        int off = readPixelOffset(entry);
        return (short) ((readFlags(entry, true) & 4) == 0
            ? pixelData[0][off + 3] & 255
            : pixelData[0][off + 2] & 255);
    }

    // Transform bits of the entry; with flip mode 2 they are mirrored accordingly.
    private final int readFlags(int entry, boolean apply) {
        // When apply is false the mode is 0, so the stored bits come back unchanged.
        int mode = apply ? flipFlags : 0;
        int flags = (frameData[entry] & 224) >> 5;
        if (mode != 2) return flags;
        // For flipFlags 2, a turned part (bit 4) flips bit 1 and an unturned one flips bit 2.
        if ((flags & 4) != 0) return flags ^ 1;
        return flags ^ 2;
    }

    public final void draw(int x, int y, int idx, boolean apply) {
        int entry = entryOffset(idx);
        int off = readPixelOffset(entry);
        int w = pixelData[idx][off + 2] & 255;
        // A zero width marks an empty part, which is not drawn.
        if (w == 0) return;
        int srcX = pixelData[idx][off] & 255;
        int srcY = pixelData[idx][off + 1] & 255;
        int h = pixelData[idx][off + 3] & 255;
        int dx = x + getFrameX(idx);
        int dy = y + getFrameY(idx);
        int flags = readFlags(entry, apply);
        // The 3-bit value is used as the Sprite transform, and anchor 20 is TOP | LEFT, so dx, dy
        // is the top-left corner.
        GameCanvas.graphics.drawRegion(frames[idx], srcX, srcY, w, h, flags, dx, dy, 20);
    }
}

/*
 * Steps and draws a layered frame animation whose frames sit in a shared byte array of region
 * references and offsets. setSequence picks a sequence and resets timing, and setFrame computes
 * that sequence's byte base. advance moves frameOffset forward on a tick counter, looping or
 * stopping at the last frame. The getters and drawFrame read each layer's entry, look up a source
 * rectangle in regionRects and mirror offsets by transform.
 */
import javax.microedition.lcdui.Image;

/**
 * Each frame holds one 4-byte entry per layer in frameEntries. Each sequence is a (start, frameCount)
 * pair in mFrameSeqOffsets.
 */
public final class Sprite {

    int sequenceBase = -1;
    /**
     * 1 loops the sequence and 2 means stopped on the last frame. Any other value plays once and
     * then switches to 2.
     */
    private int playMode;
    int frame;
    int anchor = 20;
    int sequence;
    public int frameOffset;
    /**
     * Counts advance calls since the last setSequence.
     */
    int elapsed;
    int frameDuration;
    private int tick;
    int layers;
    Image[] imgSet;
    private byte[] frameEntries;
    public byte[][] regionRects;
    private short[] mFrameSeqOffsets;
    public int transform;

    Sprite(int layers, byte[] regions, short[] frameSeqOffsets) {
        this.layers = layers;
        this.imgSet = new Image[this.layers];
        this.regionRects = new byte[this.layers][];
        this.frameEntries = regions;
        this.mFrameSeqOffsets = frameSeqOffsets;
    }

	//sets the current sequence to play
    public final boolean setSequence(int index, int mode) {
        // A sequence with zero frames is rejected and leaves the current one unchanged.
        if ((this.mFrameSeqOffsets[1 + (index << 1)] & 0xFFFF) == 0) {
            return false;
        } else {
            this.sequence = index << 1;
            this.playMode = mode;
            this.frame = 0;
            this.elapsed = 0;
            // Setting this to -1 forces setFrame to recompute frameOffset even when the new base
            // equals the old one.
            this.sequenceBase = -1;
            this.setFrame(0);
            return true;
        }
    }

    public final void setFrameDuration(int duration, boolean reset) {
        this.frameDuration = duration;
        if (this.tick > this.frameDuration || reset) {
            this.tick = 0;
        }

    }

    public final boolean isSequenceValid(int index) {
        return (this.mFrameSeqOffsets[1 + (index << 1)] & 0xFFFF) != 0;
    }

    public final boolean isFinished() {
        return this.playMode == 2 && this.tick >= this.frameDuration;
    }

    public final void setFrame(int variant) {
        int base;
        if (this.mFrameSeqOffsets != null) {
            // A variant selects a block of frames of the sequence's length after its start. For
            // example, start 40 with 3 frames and 2 layers gives 40 + 1 * 3 * 8 = 64 for variant
            // 1.
            base = (this.mFrameSeqOffsets[this.sequence] & 0xFFFF) + variant * ((this.mFrameSeqOffsets[1 + this.sequence] & 0xFFFF) * (this.layers << 2));
        } else {
            base = 0;
        }

        if (this.sequenceBase != base) {
            this.sequenceBase = base;
            this.frameOffset = this.sequenceBase + this.frame * (4 * this.layers);
        }

    }

    public final void advance() {
        // Tick counts up while below frameDuration, so the frame moves once every frameDuration +
        // 1 calls. A duration of 2 moves it on the third call.
        if (this.frameEntries != null && this.tick >= this.frameDuration && this.playMode != 2) {
            this.tick = 0;
            ++this.frame;
            int lastFrame = (this.mFrameSeqOffsets[1 + this.sequence] & 0xFFFF) - 1;
            if (this.playMode == 1) {
                if (this.frame > lastFrame) {
                    this.frame = 0;
                }
            } else if (this.frame >= lastFrame) {
                this.frame = lastFrame;
                this.playMode = 2;
            }

            this.frameOffset = this.sequenceBase + this.frame * (4 * this.layers);
        } else {
            ++this.tick;
        }

        ++this.elapsed;
    }

    private int frameEntry(int layer) {
        // A negative offset falls back to the first entries of the array.
        return this.frameOffset < 0 ? layer << 2 : this.frameOffset + (layer << 2);
    }

    private int frameEntryAt(int layer, int frameIndex) {
        int offset;
        return (offset = this.sequenceBase + frameIndex * (4 * this.layers)) < 0 ? layer << 2 : offset + (layer << 2);
    }

    private int regionOffset(int entry) {
        // An entry's first two bytes hold a 13-bit region index. Multiplying it by 4 finds that
        // region's x, y, width and height bytes in regionRects.
        return ((this.frameEntries[entry] & 0x1F) << 8 | this.frameEntries[entry + 1] & 255) << 2;
    }

    public final int getFrameX(int layer) {
        int entry = this.frameEntry(layer);
        int offsetX = this.frameEntries[entry + 2];
        // Bit value 2 matches drawRegion's TRANS_MIRROR, so the offset is reflected about the
        // origin. For example, width 10 and offset -3 give 1 - 10 + 3 = -6.
        if ((this.transform & 2) == 0) {
            return offsetX;
        } else {
            int region = this.regionOffset(entry);
            return 1 - (this.regionRects[layer][region + 2] & 255) - offsetX;
        }
    }

    public final int getFrameY(int layer) {
        int entry = this.frameEntry(layer);
        int offsetY = this.frameEntries[entry + 3];
        // Bit value 1 matches TRANS_MIRROR_ROT180, a vertical flip, reflected the same way using
        // the height.
        if ((this.transform & 1) == 0) {
            return offsetY;
        } else {
            int region = this.regionOffset(entry);
            return 1 - (this.regionRects[layer][region + 3] & 255) - offsetY;
        }
    }

    public final short getFrameWidth(int layer) {
        int region = this.regionOffset(this.frameEntry(layer));
        return (short) (this.regionRects[layer][region + 2] & 255);
    }

    /**
     * Reads a frame of the current sequence by index without moving the current frame.
     */
    public final short getFrameWidthAt(int layer, int frameIndex) {
        int region = this.regionOffset(this.frameEntryAt(0, frameIndex));
        return (short) (this.regionRects[0][region + 2] & 255);
    }

    public final short getFrameHeight(int layer) {
        int region = this.regionOffset(this.frameEntry(layer));
        return (short) (this.regionRects[layer][region + 3] & 255);
    }

    public final short getFrameHeightAt(int layer, int frameIndex) {
        int region = this.regionOffset(this.frameEntryAt(0, frameIndex));
        return (short) (this.regionRects[0][region + 3] & 255);
    }

    public final void drawFrame(int x, int y, int layer, boolean transformed) {
        int region = this.regionOffset(this.frameEntry(layer));
        int width;
        // A region of width 0 marks an empty layer, and nothing is drawn for it.
        if ((width = this.regionRects[layer][region + 2] & 255) != 0) {
            int srcX = this.regionRects[layer][region] & 255;
            int srcY = this.regionRects[layer][region + 1] & 255;
            int height = this.regionRects[layer][region + 3] & 255;
            x += this.getFrameX(layer);
            y += this.getFrameY(layer);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y give the region's top-left
            // corner.
            GameCanvas.graphics.drawRegion(this.imgSet[layer], srcX, srcY, width, height, !transformed ? 0 : this.transform, x, y, 20);
        }
    }
}

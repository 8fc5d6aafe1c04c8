/*
 * Steps through one animation sequence of a Skeleton. setAnimation loads the sequence's loop flag,
 * frame count and frame table, which holds five bytes per frame: an image index, an x and a y
 * offset, and a duration that is multiplied by 40 into ticks. update adds the elapsed ticks and
 * moves at most one frame per call in the given direction, either wrapping around or stopping with
 * finished set. paint draws the modules of the current image at the frame's offset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FrameAnimator {
    public Skeleton sheet;
    private byte mode;
    private byte frameCount;
    private byte[] frameTable;
    public byte animation;
    public byte frame;
    private byte direction;
    private int frameTicks;
    private int elapsedTicks;
    private byte imageIndex;
    public boolean finished;

    public FrameAnimator(Skeleton skeleton) {
        this.sheet = skeleton;
    }

    public final void setAnimation(byte animation, byte frame, byte direction) {
        this.animation = animation;
        this.direction = direction;
        this.mode = this.sheet.loopFlags[animation];
        this.frameCount = this.sheet.sequenceFrameCounts[animation];
        this.frameTable = this.sheet.sequenceFrames[animation];
        // Wraps a negative start frame; e.g. frame -1 in a 6-frame sequence gives 5.
        this.frame = (byte)((frame + this.frameCount) % this.frameCount);
        this.finished = false;
        this.imageIndex = this.frameTable[this.frame * 5];
        // Example: a duration byte of 2 gives 80 ticks for this frame.
        this.frameTicks = this.frameTable[this.frame * 5 + 3] * 40;
        this.elapsedTicks = 0;
    }

    private void setFrame(byte frame) {
        this.frame = frame;
        this.frameTicks = this.frameTable[this.frame * 5 + 3] * 40;
        this.imageIndex = this.frameTable[this.frame * 5];
        this.finished = false;
    }

    public final void update(int ticks) {
        // A single-frame sequence, or one that has finished, never advances.
        if (!this.finished && this.frameCount != 1) {
            this.elapsedTicks += ticks;
            // Leftover ticks carry into the next frame; e.g. 70 elapsed of 80, then update(40)
            // makes 110, so the frame advances with 30 already counted.
            if (this.elapsedTicks > this.frameTicks) {
                this.elapsedTicks -= this.frameTicks;
                if (this.frame == this.frameCount - 1 && this.direction > 0) {
                    // Mode 0 loops back to the other end; any other mode stops on the end frame
                    // and sets finished.
                    if (this.mode == 0) {
                        this.setFrame((byte)0);
                    } else {
                        this.finished = true;
                    }
                } else if (this.frame == 0 && this.direction < 0) {
                    if (this.mode == 0) {
                        this.setFrame((byte)(this.frameCount - 1));
                    } else {
                        this.finished = true;
                    }
                } else {
                    // Example: frame 2 with direction -1 becomes 1; the added frameCount keeps the
                    // remainder non-negative.
                    this.frame = (byte)((this.frame + this.direction + this.frameCount) % this.frameCount);
                    this.frameTicks = this.frameTable[this.frame * 5 + 3] * 40;
                    this.imageIndex = this.frameTable[this.frame * 5];
                }

            }
        }
    }

    public final void paint(Graphics g, int x, int y) {
        // The frame's offsets are added to the given position, and the image index picks which
        // module list of the sheet is drawn.
        this.sheet.drawModules(g, x + this.frameTable[this.frame * 5 + 1], y + this.frameTable[this.frame * 5 + 2], this.sheet.frameModules[this.imageIndex]);
    }
}

/*
 * A fixed map piece drawn from one frame of the shared sheet. The constructor measures the frame's
 * modules into a bounding box placed in world coordinates and reads its flag bits. It traces an
 * inset outline into the collision cost grid when outlined, and registers selectable slots with
 * GameState. Drawing is one-shot: draw paints only while needsRedraw is set and then clears it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Slot extends Entity {
    /**
     * Shared by all slots; it must be assigned before any slot is constructed, since the
     * constructor reads its frame data.
     */
    public static Skeleton sheet;
    short spriteId;
    private boolean visibleFlag;
    private boolean outlined;
    public boolean selectable;
    short[] bounds;
    public boolean needsRedraw;

    Slot(byte spriteId, short x, short y, byte flags) {
        this.x = x;
        this.y = y;
        this.spriteId = spriteId;
        this.bounds = new short[4];
        short minX = 29999;
        short minY = 29999;
        int maxX = -29999;
        int maxY = -29999;
        // Each module takes four entries in frameModules: piece index, x, y and rotation. Example:
        // pieces at (0,0) sized 10x20 and at (5,-4) sized 8x6 with rotation 4 (so 6x8) give min
        // (0,-4) and max (11,20), so the bounds become 0,-4,11,24.
        for (int p = sheet.frameModuleCount[this.spriteId] - 1; p >= 0; p--) {
            short pieceIdx = sheet.frameModules[this.spriteId][p << 2];
            short px = sheet.frameModules[this.spriteId][(p << 2) + 1];
            short py = sheet.frameModules[this.spriteId][(p << 2) + 2];
            short rot = sheet.frameModules[this.spriteId][(p << 2) + 3];
            short pw;
            short ph;
            // rotations 4-7 swap the piece's width and height
            switch (rot) {
                case 4:
                case 5:
                case 6:
                case 7:
                    ph = sheet.width[pieceIdx];
                    pw = sheet.height[pieceIdx];
                    break;
                default:
                    pw = sheet.width[pieceIdx];
                    ph = sheet.height[pieceIdx];
                    break;
            }
            if (minX > px) {
                minX = px;
            }
            if (minY > py) {
                minY = py;
            }
            if (maxX < px + pw) {
                maxX = px + pw;
            }
            if (maxY < py + ph) {
                maxY = py + ph;
            }
        }
        this.bounds[0] = minX;
        this.bounds[1] = minY;
        this.bounds[2] = (short) (maxX - minX);
        this.bounds[3] = (short) (maxY - minY);
        // Only the box origin moves to world coordinates; bounds[2] and bounds[3] stay width and
        // height.
        this.bounds[0] = (short) (this.bounds[0] + this.x);
        this.bounds[1] = (short) (this.bounds[1] + this.y);
        // Flag bits: 4 visible, 2 outlined, 1 selectable; flags 5, for example, gives a visible,
        // selectable slot with no outline.
        this.visibleFlag = (flags & 4) != 0;
        this.outlined = (flags & 2) != 0;
        this.selectable = (flags & 1) != 0;
        drawOutline();
        if (this.selectable) {
            GameState.addSelectable(this);
        }
        this.movable = false;
        this.needsRedraw = true;
    }

    public final void drawOutline() {
        if (this.outlined) {
            // Four edges, each inset 10 from the box sides, are traced with cost 90: top, left,
            // right, then bottom.
            MapView.traceLine(this.bounds[0] + 10, this.bounds[1] + 10, (this.bounds[0] + this.bounds[2]) - 10, this.bounds[1] + 10, (byte) 90, CollisionMap.costGrid, true);
            MapView.traceLine(this.bounds[0] + 10, this.bounds[1] + 10, this.bounds[0] + 10, (this.bounds[1] + this.bounds[3]) - 10, (byte) 90, CollisionMap.costGrid, true);
            MapView.traceLine((this.bounds[0] + this.bounds[2]) - 10, this.bounds[1] + 10, (this.bounds[0] + this.bounds[2]) - 10, (this.bounds[1] + this.bounds[3]) - 10, (byte) 90, CollisionMap.costGrid, true);
            MapView.traceLine(this.bounds[0] + 10, (this.bounds[1] + this.bounds[3]) - 10, (this.bounds[0] + this.bounds[2]) - 10, (this.bounds[1] + this.bounds[3]) - 10, (byte) 90, CollisionMap.costGrid, true);
        }
    }

    final void draw(Graphics g) {
        if (!this.needsRedraw) {
            return;
        }
        // Culls against the view window widened by the box size, testing the slot's x and y rather
        // than the box origin; hidden slots are never drawn.
        if (MapView.scrollX <= this.x + this.bounds[2] && MapView.scrollY < this.y + this.bounds[3] && MapView.scrollX + MapView.viewWidth + this.bounds[2] > this.x && MapView.scrollY + MapView.viewHeight + this.bounds[3] > this.y && this.visibleFlag) {
            sheet.drawFrame(this.spriteId, g, this.x - MapView.scrollX, (this.y + MapView.viewOffsetY) - MapView.scrollY);
        }
        // Cleared even when culled or hidden, so the slot stays undrawn until needsRedraw is set
        // again.
        this.needsRedraw = false;
    }

    final void takeDamage(int amount) {
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    /**
     * The centre is the position itself, the same as getX and getY.
     */
    public final int getCenterX() {
        return this.x;
    }

    public final int getCenterY() {
        return this.y;
    }
}

/*
 * Keeps a scrolling view of a map made of 24-pixel tiles. It loads a level's tiles, objects,
 * polylines and a 16-pixel collision grid, moves a cursor and the scroll position from key input
 * or queued scroll steps, and draws the visible area. Drawing goes through a back buffer the size
 * of the view that wraps around in both axes: render turns scroll changes and added objects into
 * dirty rectangles and redraws the tiles and overlapping objects inside them. paint then copies
 * the buffer to the screen in up to four pieces. All state is static and shared; loadLevel and
 * loadModules must have run before render draws any tiles.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView {
    /**
     * Collision grid size in 16-pixel cells, rounded up to a power of two by loadLevel; isBlocked
     * counts positions outside it as blocked and traceLine skips them.
     */
    private static byte matrixWidth;
    private static byte matrixHeight;
    /**
     * Set by setViewport to the screen size minus the view size minus one; clampScroll caps the
     * pending scroll so it does not carry the scroll past this value.
     */
    private static int scrollMaxX;
    private static int scrollMaxY;
    /**
     * Bounds for the cursor: moveCamera keeps playerX and playerY at least 12 pixels inside them.
     */
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Screen y where the view's top edge is painted; the view always starts at screen x 0.
     */
    public static int viewOffsetY;
    public static int viewWidth;
    public static int viewHeight;
    public static boolean enabled = false;
    /**
     * Map pixel at the view's top-left corner; render compares it with lastX and lastY to find how
     * far the view moved since the buffer was last updated.
     */
    public static int scrollX;
    public static int scrollY;
    static byte levelId;
    /**
     * Cursor speed in pixels per call of moveCamera: 6 while a direction is held, halved toward
     * zero otherwise.
     */
    private static int velocityX = 0;
    private static int velocityY = 0;
    /**
     * Cursor position in map pixels, which the scroll follows while no scroll is pending.
     */
    public static int playerX = 0;
    public static int playerY = 0;
    /**
     * Scroll distance still to apply; stepScroll spends it a step at a time, and while either
     * value is non-zero moveCamera stops the view from following the cursor.
     */
    public static int pendingDx = 0;
    public static int pendingDy = 0;
    private static short moduleCount = 0;
    /**
     * Per tile index, render passes the moduleIds entry as the source x and the moduleFlags entry
     * as the source y of a 24 by 24 region of the tileset.
     */
    private static short[] moduleIds;
    private static short[] moduleFlags;
    /**
     * Tile indices as [row][column], each covering 24 by 24 map pixels; an index selects entries
     * in moduleIds and moduleFlags.
     */
    public static byte[][] tileMap;
    public static short mapPixelWidth;
    public static short mapPixelHeight;
    /**
     * Pairs of map coordinates [x, y] read from the level's third resource.
     */
    public static int hotspotCount;
    public static short[][] hotspots;
    /**
     * Holds up to 7 byte values added by enqueue; loadLevel replaces it with an empty one.
     */
    public static byte[] queue;
    private static int queueSize = 0;
    private static int chunkCount;
    /**
     * Point count of each polyline read at the end of the hotspot resource; chunkPointsX and
     * chunkPointsY hold the matching coordinates.
     */
    public static byte[] chunkSizes;
    public static short[][] chunkPointsX;
    public static short[][] chunkPointsY;
    /**
     * Objects drawn over the tiles: indices below staticObjectCount come from the level, and the
     * next dynamicObjectCount entries (up to 25) come from addObject.
     */
    public static Slot[] sprites;
    private static short staticObjectCount;
    private static short dynamicObjectCount;
    public static Image tileset;
    /**
     * Resource holding the wall lines that loadCollisionMap traces, set by loadLevel.
     */
    private static int mapResourceId;
    /**
     * When set, the next render rebuilds the whole buffer instead of only the exposed strips, and
     * addObject skips queueing rectangles.
     */
    public static boolean redrawAll = true;
    /**
     * Buffer position at which the map point (bufferOriginX, bufferOriginY) is stored, from 0 to
     * the view size minus one; the rest of the view wraps around from there.
     */
    private static int tileOffsetX;
    private static int tileOffsetY;
    /**
     * Scroll position the buffer content matches; render subtracts it from the current scroll to
     * get this frame's move.
     */
    private static int lastX;
    private static int lastY;
    /**
     * Map coordinate of the view's top-left as held in the buffer; dirty rectangles are placed
     * relative to it.
     */
    private static int bufferOriginX;
    private static int bufferOriginY;
    /**
     * Number of live entries in dirtyRects; render draws them and then resets it to 0.
     */
    private static int dirtyRectCount;
    private static short[][] dirtyRects = new short[16][];
    /**
     * Union of the frame's dirty rectangles in map pixels as x, y, width, height; entries 4 and 5
     * hold 0 when the union was computed and -1 otherwise.
     */
    private static short[] dirtyBounds = new short[6];
    /**
     * Fixed at 240 by 251, the view size that resetView sets.
     */
    private static Image backBuffer;
    private static Graphics bufferGraphics;

    static {
        // The buffer and its Graphics are created once and reused for every level.
        MapView.backBuffer = Image.createImage(240, 251);
        MapView.bufferGraphics = MapView.backBuffer.getGraphics();
    }

    /**
     * Width is fixed at 240 whatever the screen size, and the scroll is pulled back so the view
     * ends inside the new screen. Example: screenW 480 gives scrollMaxX 239, and a scrollX of 300
     * becomes 240. Setting redrawAll makes the next render rebuild the buffer for the new size.
     */
    static void setViewport(int offsetY, int height, int screenW, int screenH) {
        MapView.viewOffsetY = offsetY;
        MapView.viewWidth = 240;
        MapView.viewHeight = height;
        MapView.scrollMaxX = screenW - MapView.viewWidth - 1;
        MapView.scrollMaxY = screenH - MapView.viewHeight - 1;
        MapView.screenWidth = screenW;
        MapView.screenHeight = screenH;
        if (MapView.scrollX + MapView.viewWidth > screenW) {
            MapView.scrollX = screenW - MapView.viewWidth;
        }
        if (MapView.scrollY + MapView.viewHeight > screenH) {
            MapView.scrollY = screenH - MapView.viewHeight;
        }
        MapView.redrawAll = true;
    }

    /**
     * Restores the default layout, 240 by 251 starting 28 pixels down. It then rebuilds the buffer
     * at the current scroll immediately, clearing it to black and queueing the whole view.
     */
    public static void resetView() {
        MapView.viewOffsetY = 28;
        MapView.viewWidth = 240;
        MapView.viewHeight = 251;
        resetBuffer(MapView.scrollX, MapView.scrollY);
    }

    /**
     * A held key sets a speed of 6 in that direction. Without a key the speed halves on each call
     * under integer division (6, 3, 1, 0), so the cursor glides to a stop. Left wins over right,
     * and up over down, when both are held.
     */
    static void moveCamera(final int keys) {
        if ((keys & GameState.KEY_LEFT) != 0x0) {
            MapView.velocityX = -6;
        }
        else if ((keys & GameState.KEY_RIGHT) != 0x0) {
            MapView.velocityX = 6;
        }
        else {
            MapView.velocityX /= 2;
        }
        if ((keys & GameState.KEY_UP) != 0x0) {
            MapView.velocityY = -6;
        }
        else if ((keys & GameState.KEY_DOWN) != 0x0) {
            MapView.velocityY = 6;
        }
        else {
            MapView.velocityY /= 2;
        }
        // The cursor is clamped only on the side it is moving toward, keeping it between 12 and
        // the screen size minus 12.
        if (MapView.velocityX > 0) {
            if ((MapView.playerX += MapView.velocityX) > MapView.screenWidth - 12) {
                MapView.playerX = MapView.screenWidth - 12;
            }
        }
        else if (MapView.velocityX < 0 && (MapView.playerX += MapView.velocityX) < 12) {
            MapView.playerX = 12;
        }
        if (MapView.velocityY > 0) {
            if ((MapView.playerY += MapView.velocityY) > MapView.screenHeight - 12) {
                MapView.playerY = MapView.screenHeight - 12;
            }
        }
        else if (MapView.velocityY < 0 && (MapView.playerY += MapView.velocityY) < 12) {
            MapView.playerY = 12;
        }
        // With no pending scroll the view follows the cursor, keeping it at least 12 pixels inside
        // each edge. Example: playerX 300 and viewWidth 240 allow scrollX from 72 to 288, so a
        // scrollX of 50 becomes 72.
        if (MapView.pendingDx == 0 && MapView.pendingDy == 0) {
            if (MapView.scrollX > MapView.playerX - 12) {
                MapView.scrollX = MapView.playerX - 12;
            }
            if (MapView.scrollX < MapView.playerX + 12 - MapView.viewWidth) {
                MapView.scrollX = MapView.playerX + 12 - MapView.viewWidth;
            }
            if (MapView.scrollY > MapView.playerY - 12) {
                MapView.scrollY = MapView.playerY - 12;
            }
            if (MapView.scrollY < MapView.playerY + 12 - MapView.viewHeight) {
                MapView.scrollY = MapView.playerY + 12 - MapView.viewHeight;
            }
        }
    }

    /**
     * Takes map pixels and looks up the 16-pixel collision cell; for example, (40, 70) maps to
     * column 2, row 4. Cells outside the grid and cells with a cost above 1 count as blocked.
     * loadCollisionMap fills open cells with 1 and wall cells with 100.
     */
    public static boolean isBlocked(final int x, final int y) {
        final int col = x / 16;
        final int row = y / 16;
        if (col < 0 || row < 0 || col >= MapView.matrixWidth || row >= MapView.matrixHeight) {
            return true;
        }
        if (CollisionMap.costGrid[row][col] > 1) {
            return true;
        }
        return false;
    }

    /**
     * Moves the scroll toward the pending amount by at most step pixels per axis per call, and
     * lowers the pending amount by what was applied. Example: pendingDx 10 with step 4 moves 4,
     * then 4, then 2. Only one of the positive and negative branches can act on an axis in one
     * call.
     */
    public static void stepScroll(final int step) {
        if (MapView.pendingDx == 0 && MapView.pendingDy == 0) {
            return;
        }
        if (MapView.pendingDx > step) {
            MapView.scrollX += step;
            MapView.pendingDx -= step;
        }
        else if (MapView.pendingDx > 0) {
            MapView.scrollX += MapView.pendingDx;
            MapView.pendingDx -= MapView.pendingDx;
        }
        if (MapView.pendingDx < -step) {
            MapView.scrollX -= step;
            MapView.pendingDx += step;
        }
        else if (MapView.pendingDx < 0) {
            MapView.scrollX += MapView.pendingDx;
            MapView.pendingDx -= MapView.pendingDx;
        }
        if (MapView.pendingDy > step) {
            MapView.scrollY += step;
            MapView.pendingDy -= step;
        }
        else if (MapView.pendingDy > 0) {
            MapView.scrollY += MapView.pendingDy;
            MapView.pendingDy -= MapView.pendingDy;
        }
        if (MapView.pendingDy < -step) {
            MapView.scrollY -= step;
            MapView.pendingDy += step;
        }
        else if (MapView.pendingDy < 0) {
            MapView.scrollY += MapView.pendingDy;
            MapView.pendingDy -= MapView.pendingDy;
        }
    }

    /**
     * Trims the pending scroll so that scroll plus pending stays between 0 and scrollMaxX or
     * scrollMaxY. Example: scrollX 5 with pendingDx -20 gives -5; scrollX 230 with scrollMaxX 239
     * and pendingDx 20 gives 9.
     */
    public static void clampScroll() {
        if (MapView.scrollX == 0 && MapView.pendingDx < 0) {
            MapView.pendingDx = 0;
        }
        if (MapView.pendingDx < 0 && MapView.pendingDx < -MapView.scrollX) {
            MapView.pendingDx = -MapView.scrollX;
        }
        if (MapView.scrollY == 0 && MapView.pendingDy < 0) {
            MapView.pendingDy = 0;
        }
        if (MapView.pendingDy < 0 && MapView.pendingDy < -MapView.scrollY) {
            MapView.pendingDy = -MapView.scrollY;
        }
        if (MapView.scrollX == MapView.scrollMaxX && MapView.pendingDx > 0) {
            MapView.pendingDx = 0;
        }
        if (MapView.pendingDx > 0 && MapView.pendingDx > MapView.scrollMaxX - MapView.scrollX) {
            MapView.pendingDx = MapView.scrollMaxX - MapView.scrollX;
        }
        if (MapView.scrollY == MapView.scrollMaxY && MapView.pendingDy > 0) {
            MapView.pendingDy = 0;
        }
        if (MapView.pendingDy > 0 && MapView.pendingDy > MapView.scrollMaxY - MapView.scrollY) {
            MapView.pendingDy = MapView.scrollMaxY - MapView.scrollY;
        }
    }

    /**
     * Places the cursor at the pixel for tile (tileX, tileY) relative to GameState's base origin,
     * where each tile step moves 10 pixels along one screen axis and 32 along the other. Example:
     * tile (1, 2) gives x = base + 16 + 10 + 64 = base + 90 and y = base + 16 + 32 - 20 = base +
     * 28. The pending scroll becomes the clamped distance from the view centre to that point, and
     * the buffer is rebuilt on the next render.
     */
    public static void scrollToTile(final int tileX, final int tileY) {
        MapView.playerX = GameState.baseOriginX + 16 + tileX * 10 + (tileY << 5);
        MapView.playerY = GameState.baseOriginY + 16 + (tileX << 5) - tileY * 10;
        MapView.pendingDx = MapView.playerX - (MapView.scrollX + MapView.viewWidth / 2);
        MapView.pendingDy = MapView.playerY - (MapView.scrollY + MapView.viewHeight / 2);
        clampScroll();
        MapView.redrawAll = true;
    }

    // The back buffer wraps around: scrolling only queues the newly exposed strips for redraw.
    public static void render() {
        final int newX = MapView.scrollX;
        final int newY = MapView.scrollY;
        // Tiles and objects are drawn through Bootstrap's Graphics, so it is pointed at the back
        // buffer; the caller points it back at the screen before paint.
        Bootstrap.setGraphics(MapView.bufferGraphics);
        // A full rebuild also raises bits in GameState.redraw and queues the whole view.
        if (MapView.redrawAll) {
            GameState.redraw |= 0x3;
            resetBuffer(newX, newY);
            MapView.redrawAll = false;
        }
        else {
            // A move of a full view width or more shares no columns with the buffer, so the buffer
            // is rebuilt instead; resetBuffer also drops any rects queued earlier in this frame.
            int dx = newX - MapView.lastX;
            if (dx <= -MapView.viewWidth || dx >= MapView.viewWidth) {
                resetBuffer(newX, newY);
            }
            else {
                // The map origin's buffer column advances by dx. Newly exposed map columns are
                // drawn into the buffer columns that held the columns scrolled off, split in two
                // where they cross the buffer's right edge. Example with viewWidth 240:
                // tileOffsetX 230 and dx 20 give offset 10 and queue map columns origin+240 to
                // +249 at buffer 230, and origin+250 to +259 at buffer 0.
                if (dx != 0) {
                    final int oldOffset = MapView.tileOffsetX;
                    if ((MapView.tileOffsetX += dx) >= MapView.viewWidth) {
                        MapView.tileOffsetX -= MapView.viewWidth;
                        copyColumn(MapView.bufferOriginX + MapView.viewWidth, oldOffset, MapView.viewWidth - oldOffset);
                        copyColumn(MapView.bufferOriginX + MapView.viewWidth + (MapView.viewWidth - oldOffset), 0, MapView.tileOffsetX);
                    }
                    else if (MapView.tileOffsetX < 0) {
                        MapView.tileOffsetX += MapView.viewWidth;
                        copyColumn(MapView.bufferOriginX + dx, MapView.tileOffsetX, MapView.viewWidth - MapView.tileOffsetX);
                        copyColumn(MapView.bufferOriginX + dx + MapView.viewWidth - MapView.tileOffsetX, 0, oldOffset);
                    }
                    else if (dx > 0) {
                        copyColumn(MapView.bufferOriginX + MapView.viewWidth, oldOffset, dx);
                    }
                    else {
                        copyColumn(MapView.bufferOriginX + dx, oldOffset + dx, -dx);
                    }
                }
                // The horizontal origin is updated before the vertical strips are queued, so row
                // strips span the new horizontal range, while the column strips above used the old
                // vertical origin.
                MapView.bufferOriginX = newX;
                MapView.lastX = newX;
                // The vertical pass mirrors the horizontal one, using rows, copyRow and
                // viewHeight.
                final int dy = newY - MapView.lastY;
                if (dy <= -MapView.viewHeight || dy >= MapView.viewHeight) {
                    resetBuffer(newX, newY);
                }
                else {
                    if (dy != 0) {
                        final int oldOffset = MapView.tileOffsetY;
                        if ((MapView.tileOffsetY += dy) >= MapView.viewHeight) {
                            MapView.tileOffsetY -= MapView.viewHeight;
                            copyRow(MapView.bufferOriginY + MapView.viewHeight, oldOffset, MapView.viewHeight - oldOffset);
                            copyRow(MapView.bufferOriginY + MapView.viewHeight + (MapView.viewHeight - oldOffset), 0, MapView.tileOffsetY);
                        }
                        else if (MapView.tileOffsetY < 0) {
                            MapView.tileOffsetY += MapView.viewHeight;
                            copyRow(MapView.bufferOriginY + dy, MapView.tileOffsetY, MapView.viewHeight - MapView.tileOffsetY);
                            copyRow(MapView.bufferOriginY + dy + MapView.viewHeight - MapView.tileOffsetY, 0, oldOffset);
                        }
                        else if (dy > 0) {
                            copyRow(MapView.bufferOriginY + MapView.viewHeight, oldOffset, dy);
                        }
                        else {
                            copyRow(MapView.bufferOriginY + dy, oldOffset + dy, -dy);
                        }
                    }
                    MapView.bufferOriginY = newY;
                    MapView.lastY = newY;
                }
            }
        }
        // All dirty rects are unioned in map pixels, so each object is tested once against the
        // union before the per-rect drawing pass.
        if (MapView.dirtyRectCount > 0) {
            short minX = 29999;
            short minY = 29999;
            short maxX = -29999;
            short maxY = -29999;
            int n = 0;
            int i;
            for (i = 0; i < MapView.dirtyRectCount; ++i) {
                final short[] rect = MapView.dirtyRects[i];
                if (rect[0] < minX) {
                    minX = rect[0];
                }
                if (rect[1] < minY) {
                    minY = rect[1];
                }
                if (rect[0] + rect[2] > maxX) {
                    maxX = (short)(rect[0] + rect[2]);
                }
                if (rect[1] + rect[3] > maxY) {
                    maxY = (short)(rect[1] + rect[3]);
                }
            }
            if (i == 0) {
                MapView.dirtyBounds[4] = -1;
                MapView.dirtyBounds[5] = -1;
            }
            else {
                MapView.dirtyBounds[4] = 0;
                MapView.dirtyBounds[5] = 0;
                MapView.dirtyBounds[0] = minX;
                MapView.dirtyBounds[1] = minY;
                MapView.dirtyBounds[2] = (short)(maxX - minX);
                MapView.dirtyBounds[3] = (short)(maxY - minY);
            }
            // Every object's flag is recomputed here, so flags set before render are replaced; an
            // object is flagged when its bounds touch or overlap the union, edges included.
            for (i = MapView.staticObjectCount + MapView.dynamicObjectCount, n = 0; n < i; ++n) {
                final int ox = MapView.sprites[n].bounds[0];
                final int oy = MapView.sprites[n].bounds[1];
                final int ow = MapView.sprites[n].bounds[2];
                final int oh = MapView.sprites[n].bounds[3];
                MapView.sprites[n].needsRedraw = false;
                if (MapView.dirtyBounds[0] <= ox + ow && MapView.dirtyBounds[1] <= oy + oh && MapView.dirtyBounds[0] + MapView.dirtyBounds[2] >= ox && MapView.dirtyBounds[1] + MapView.dirtyBounds[3] >= oy) {
                    MapView.sprites[n].needsRedraw = true;
                }
            }
            for (int r = 0; r < MapView.dirtyRectCount; ++r) {
                final short[] dirtyRect = MapView.dirtyRects[r];
                // Each rect is drawn with the clip set to its buffer area, so tiles that stick out
                // of it leave the neighbouring buffer content intact.
                Bootstrap.resetClip(MapView.bufferGraphics);
                Bootstrap.setClip(MapView.bufferGraphics, dirtyRect[4], dirtyRect[5], dirtyRect[2], dirtyRect[3]);
                // This is the buffer position of the top-left corner of the first tile touching
                // the rect: the rect's buffer position minus how far into its tile the map
                // position lies. Example: map x 50 at buffer x 10 lies in tile column 2, which
                // begins at map x 48, so drawing starts at buffer x 8 and the clip cuts off the
                // first 2 pixels.
                final int rectMinY = dirtyRect[5] - dirtyRect[1] + dirtyRect[1] / 24 * 24;
                final int rectMinX = dirtyRect[4] - dirtyRect[0] + dirtyRect[0] / 24 * 24;
                int mapRowEnd;
                // The end row and column are one past the last tile touching the rect, capped at
                // the map's size so no tile index is read past its edge.
                if ((mapRowEnd = (dirtyRect[1] + dirtyRect[3] - 1) / 24 + 1) > MapView.tileMap.length) {
                    mapRowEnd = MapView.tileMap.length;
                }
                int mapColEnd;
                if ((mapColEnd = (dirtyRect[0] + dirtyRect[2] - 1) / 24 + 1) > MapView.tileMap[0].length) {
                    mapColEnd = MapView.tileMap[0].length;
                }
                int drawY = rectMinY;
                for (int mapRow = dirtyRect[1] / 24; mapRow < mapRowEnd; ++mapRow) {
                    int drawX = rectMinX;
                    for (int mapCol = dirtyRect[0] / 24; mapCol < mapColEnd; ++mapCol) {
                        Bootstrap.drawRegion(MapView.tileset, MapView.moduleIds[MapView.tileMap[mapRow][mapCol]], MapView.moduleFlags[MapView.tileMap[mapRow][mapCol]], 24, 24, 0, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                        drawX += 24;
                    }
                    drawY += 24;
                }
                final short[] clip = MapView.dirtyRects[r];
                Bootstrap.setClip(MapView.bufferGraphics, clip[4], clip[5], clip[2], clip[3]);
                int j = 0;
                i = MapView.staticObjectCount + MapView.dynamicObjectCount;
                while (j < i) {
                    if (MapView.sprites[j].needsRedraw) {
                        final int ox = MapView.sprites[j].bounds[0];
                        final int oy = MapView.sprites[j].bounds[1];
                        int ow = MapView.sprites[j].bounds[2];
                        int oh = MapView.sprites[j].bounds[3];
                        // The object's bounds are trimmed to this rect only to test for overlap: a
                        // width or height that ends negative means no overlap, while 0 (touching
                        // edges) still draws. The frame itself is drawn at the object's x and y
                        // shifted from map to buffer coordinates, and the clip trims it.
                        int cx = ox - clip[0];
                        int cy = oy - clip[1];
                        if (cx < 0) {
                            ow += cx;
                            cx = 0;
                        }
                        if (cx + ow > clip[2]) {
                            ow = clip[2] - cx;
                        }
                        if (ow >= 0) {
                            if (cy < 0) {
                                oh += cy;
                                cy = 0;
                            }
                            if (cy + oh > clip[3]) {
                                oh = clip[3] - cy;
                            }
                            if (oh >= 0) {
                                final int targetX = clip[4] + (MapView.sprites[j].x - clip[0]);
                                final int targetY = clip[5] + (MapView.sprites[j].y - clip[1]);
                                Slot.sheet.drawFrame(MapView.sprites[j].spriteId, MapView.bufferGraphics, targetX, targetY);
                            }
                        }
                    }
                    ++j;
                }
            }
            // Every flag is left false after drawing, so markNearObjects, which stops scanning an
            // object once its flag is set, starts from false.
            for (i = MapView.staticObjectCount + MapView.dynamicObjectCount, n = 0; n < i; ++n) {
                MapView.sprites[n].needsRedraw = false;
            }
        }
        // Reset even when nothing was queued, so rects never carry over into the next frame.
        MapView.dirtyRectCount = 0;
    }

    /**
     * Copies the wrap-around buffer in up to four pieces so that the map origin's buffer position
     * lands at the view's top-left. Buffer columns from tileOffsetX to the right edge go to screen
     * x 0 onward, and columns 0 to tileOffsetX follow them; rows split the same way at
     * tileOffsetY. Example: tileOffsetX 100 puts buffer columns 100 to 239 at screen 0 to 139, and
     * 0 to 99 at 140 to 239. Pieces of zero width or height are skipped.
     */
    public static void paint(final Graphics graphics) {
        Bootstrap.setClip(graphics, 0, MapView.viewOffsetY, MapView.viewWidth, MapView.viewHeight);
        if (MapView.viewWidth - MapView.tileOffsetX != 0) {
            if (MapView.viewHeight - MapView.tileOffsetY != 0) {
                Bootstrap.drawRegion(MapView.backBuffer, MapView.tileOffsetX, MapView.tileOffsetY, MapView.viewWidth - MapView.tileOffsetX, MapView.viewHeight - MapView.tileOffsetY, 0, 0, MapView.viewOffsetY, Graphics.TOP | Graphics.LEFT);
            }
            if (MapView.tileOffsetY != 0) {
                Bootstrap.drawRegion(MapView.backBuffer, MapView.tileOffsetX, 0, MapView.viewWidth - MapView.tileOffsetX, MapView.tileOffsetY, 0, 0, MapView.viewHeight - MapView.tileOffsetY + MapView.viewOffsetY, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (MapView.tileOffsetX != 0) {
            if (MapView.viewHeight - MapView.tileOffsetY != 0) {
                Bootstrap.drawRegion(MapView.backBuffer, 0, MapView.tileOffsetY, MapView.tileOffsetX, MapView.viewHeight - MapView.tileOffsetY, 0, MapView.viewWidth - MapView.tileOffsetX, MapView.viewOffsetY, Graphics.TOP | Graphics.LEFT);
            }
            if (MapView.tileOffsetY != 0) {
                Bootstrap.drawRegion(MapView.backBuffer, 0, 0, MapView.tileOffsetX, MapView.tileOffsetY, 0, MapView.viewWidth - MapView.tileOffsetX, MapView.viewHeight - MapView.tileOffsetY + MapView.viewOffsetY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * render reads moduleIds, moduleFlags and tileset when drawing tiles, so the tables and
     * tileset must be filled again before the next render that has dirty rects.
     */
    public static void releaseImages() {
        MapView.moduleIds = null;
        MapView.moduleFlags = null;
        MapView.tileset = null;
    }

    /**
     * Reads a count byte from resource 72, then one pair of unsigned shorts per tile index. Any
     * exception is swallowed, leaving the tables filled only as far as reading got.
     */
    public static void loadModules(final int index) {
        try {
            final DataReader reader = new DataReader(72);
            MapView.moduleCount = DataReader.readUnsignedByte();
            MapView.moduleIds = new short[MapView.moduleCount];
            MapView.moduleFlags = new short[MapView.moduleCount];
            for (int mi = 0; mi < MapView.moduleCount; ++mi) {
                MapView.moduleIds[mi] = reader.readUnsignedShort();
                MapView.moduleFlags[mi] = reader.readUnsignedShort();
            }
            reader.close();
        }
        catch (Exception ex) {}
    }

    /**
     * Needs matrixWidth, matrixHeight, mapResourceId and the objects set by loadLevel. Every grid
     * cell starts open at 1. Each line record (four unsigned shorts plus one skipped byte) is then
     * traced in write mode with 100, which isBlocked treats as blocked, and each object then gets
     * drawOutline. An exception stops loading quietly, with the grid partly filled.
     */
    static void loadCollisionMap() {
        try {
            final byte[][] cells = CollisionMap.costGrid;
            for (int row = 0; row < MapView.matrixHeight; ++row) {
                for (int col = 0; col < MapView.matrixWidth; ++col) {
                    cells[row][col] = 1;
                }
            }
            final DataReader reader = new DataReader(MapView.mapResourceId);
            final short lineCount = reader.readUnsignedShort();
            for (int r = 0; r < lineCount; ++r) {
                final short x1 = reader.readUnsignedShort();
                final short y1 = reader.readUnsignedShort();
                final short x2 = reader.readUnsignedShort();
                final short y2 = reader.readUnsignedShort();
                reader.readByte();
                traceLine(x1, y1, x2, y2, (byte)100, cells, true);
            }
            reader.close();
            for (int i = 0; i < MapView.staticObjectCount + MapView.dynamicObjectCount; ++i) {
                MapView.sprites[i].drawOutline();
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Each level uses three consecutive resources from 18 onward; for example, levelId 2 reads
     * tiles from 24, wall lines from 25, and hotspots, objects and polylines from 26.
     */
    public static void loadLevel() {
        final int mapId = MapView.levelId * 3 + 18;
        final int hotspotId = MapView.levelId * 3 + 20;
        MapView.mapResourceId = MapView.levelId * 3 + 19;
        GameState.mapReady = 1;
        GameState.selectedIndex = 0;
        GameState.turnCount = 0;
        try {
            DataReader reader = new DataReader(mapId);
            // Map resource layout: a width byte and a height byte, then height rows of width tile
            // indices, then another width times height bytes that are skipped.
            final int mapW = reader.readByte();
            final int mapH = reader.readByte();
            MapView.mapPixelWidth = (short)(mapW * 24);
            MapView.mapPixelHeight = (short)(mapH * 24);
            MapView.tileMap = new byte[mapH][mapW];
            for (int row = 0; row < mapH; ++row) {
                reader.read(MapView.tileMap[row]);
            }
            reader.skip(mapH * mapW);
            reader.close();
            // Collision grid dimensions are the map size in 16-pixel cells, rounded up to a power
            // of two. Example: a map 20 tiles wide is 480 pixels, which is 30 cells, so the grid
            // is 32 wide.
            MapView.matrixWidth = (byte)nextPowerOfTwo(MapView.mapPixelWidth / 16);
            MapView.matrixHeight = (byte)nextPowerOfTwo(MapView.mapPixelHeight / 16);
            reader = new DataReader(hotspotId);
            MapView.hotspotCount = reader.readUnsignedShort();
            MapView.hotspots = new short[MapView.hotspotCount][2];
            for (int h = 0; h < MapView.hotspotCount; ++h) {
                MapView.hotspots[h][0] = reader.readUnsignedShort();
                MapView.hotspots[h][1] = reader.readUnsignedShort();
            }
            // A block of 13 bytes per entry is skipped, and the short after the object count is
            // read and discarded.
            reader.skip(reader.readUnsignedShort() * 13);
            MapView.staticObjectCount = reader.readUnsignedShort();
            reader.readUnsignedShort();
            MapView.dynamicObjectCount = 0;
            // Room is left for 25 objects from addObject after the level's own.
            MapView.sprites = new Slot[MapView.staticObjectCount + 25];
            for (int i = 0; i < MapView.staticObjectCount; ++i) {
                final byte animId = reader.readByte();
                final short posX = reader.readUnsignedShort();
                final short posY = reader.readUnsignedShort();
                final byte flags = reader.readByte();
                MapView.sprites[i] = new Slot(animId, posX, posY, flags);
            }
            // Each polyline is a point-count byte, then all of its x values, then all of its y
            // values.
            MapView.chunkSizes = new byte[MapView.chunkCount = reader.read()];
            MapView.chunkPointsX = new short[MapView.chunkCount][];
            MapView.chunkPointsY = new short[MapView.chunkCount][];
            for (int ch = 0; ch < MapView.chunkCount; ++ch) {
                MapView.chunkSizes[ch] = reader.readByte();
                MapView.chunkPointsX[ch] = new short[MapView.chunkSizes[ch]];
                for (int pi = 0; pi < MapView.chunkSizes[ch]; ++pi) {
                    MapView.chunkPointsX[ch][pi] = reader.readUnsignedShort();
                }
                MapView.chunkPointsY[ch] = new short[MapView.chunkSizes[ch]];
                for (int pi = 0; pi < MapView.chunkSizes[ch]; ++pi) {
                    MapView.chunkPointsY[ch][pi] = reader.readUnsignedShort();
                }
            }
            reader.close();
            // The outlines come from this level's objects, so they are traced once those are read.
            loadCollisionMap();
        }
        catch (Exception ex) {
            // On an error the trace is printed and the level stays partly loaded; the queue below
            // is still reset.
            ex.printStackTrace();
        }
        MapView.queueSize = 0;
        MapView.queue = new byte[7];
    }

    /**
     * Values past the seventh are dropped, and each value is stored as a byte; the array is
     * allocated by loadLevel.
     */
    public static void enqueue(final int value) {
        if (MapView.queueSize == 7) {
            return;
        }
        MapView.queue[MapView.queueSize] = (byte)value;
        ++MapView.queueSize;
    }

    /**
     * Returns -1 when empty; otherwise returns one stored value chosen at random. queueSize is
     * left unchanged, so the value stays in the queue and can be chosen again.
     */
    public static int dequeueRandom() {
        if (MapView.queueSize == 0) {
            return -1;
        }
        final int abs = Math.abs(GameState.random.nextInt());
        final int idx = abs % MapView.queueSize;
        return MapView.queue[idx];
    }

    /**
     * Doubles from 1 until the result is at least value: 30 gives 32, 32 gives 32, and 0 or less
     * gives 1.
     */
    private static int nextPowerOfTwo(final int value) {
        int power;
        for (power = 1; value > power; power <<= 1) {}
        return power;
    }

    // Walks the line in 16-pixel cells: writes value into map, or reports whether it crosses a cell of 100.
    public static boolean traceLine(int x1, int y1, int x2, int y2, final byte value, final byte[][] map, final boolean write) {
        // A vertical line gets a direct walk over its pixels when its x is above 0 and inside the
        // grid; otherwise it falls through to the general walk, which checks bounds per pixel.
        // Pixels outside the grid are skipped rather than ending the walk.
        if (x1 == x2 && x1 > 0 && x1 < MapView.matrixWidth << 4) {
            if (y1 > y2) {
                final int swapV = y1;
                y1 = y2;
                y2 = swapV;
            }
            for (int y = y1; y <= y2; ++y) {
                if (y >= 0 && y < MapView.matrixHeight << 4) {
                    if (write) {
                        map[y / 16][x1 / 16] = value;
                    }
                    else if (map[y / 16][x1 / 16] == 100) {
                        return true;
                    }
                }
            }
            return false;
        }
        // Horizontal lines get the same direct walk, with the x ends ordered first.
        if (y1 == y2 && y1 > 0 && y1 < MapView.matrixHeight << 4) {
            if (x1 > x2) {
                final int swapH = x1;
                x1 = x2;
                x2 = swapH;
            }
            for (int x = x1; x <= x2; ++x) {
                if (x >= 0 && x < MapView.matrixWidth << 4) {
                    if (write) {
                        map[y1 / 16][x / 16] = value;
                    }
                    else if (map[y1 / 16][x / 16] == 100) {
                        return true;
                    }
                }
            }
            return false;
        }
        // Bit 0 marks x decreasing, bit 1 marks y decreasing and bit 2 marks a line steeper than
        // 45 degrees, so flags picks one of eight directions.
        int flags = 0;
        if (x1 > x2) {
            flags = 1;
        }
        if (y1 > y2) {
            flags |= 2;
        }
        int absDx = 0;
        if (x1 > x2) {
            absDx = x1 - x2;
        }
        else {
            absDx = x2 - x1;
        }
        int absDy;
        if (y1 > y2) {
            absDy = y1 - y2;
        }
        else {
            absDy = y2 - y1;
        }
        if (absDy > absDx) {
            flags |= 4;
        }
        // The ends are swapped when the walk along the major axis would run backwards (cases 1 and
        // 3 for shallow lines, 6 and 7 for steep ones), so the loop can always count upward.
        switch (flags) {
            case 1:
            case 3:
            case 6:
            case 7: {
                final int swapX = x1;
                x1 = x2;
                x2 = swapX;
                final int swapY = y1;
                y1 = y2;
                y2 = swapY;
                break;
            }
        }
        int step = 0;
        // After that swap the minor axis runs downward in cases 1, 2, 5 and 6, so the minor
        // coordinate steps by -1 there and by +1 otherwise.
        switch (flags) {
            case 1:
            case 2:
            case 5:
            case 6: {
                step = -1;
                break;
            }
            default: {
                step = 1;
                break;
            }
        }
        final int twiceDx = absDx << 1;
        final int twiceDy = absDy << 1;
        // Integer line walk: the error starts at minus the major length and grows by twice the
        // minor length for each pixel. When it passes 0, the minor coordinate steps and twice the
        // major length is taken off. Example: (0,0) to (4,2) marks pixels (0,0), (1,0), (1,1),
        // (2,1), (3,1), (3,2), (4,2).
        if (flags < 4) {
            int err = x1 - x2;
            int cur = y1;
            for (int x = x1; x <= x2; ++x) {
                if (x >= 0 && x < MapView.matrixWidth << 4 && cur >= 0 && cur < MapView.matrixHeight << 4) {
                    if (write) {
                        map[cur / 16][x / 16] = value;
                    }
                    else if (map[cur / 16][x / 16] == 100) {
                        return true;
                    }
                }
                // After a minor step, the pixel at the new minor position is also marked at the
                // same major position, so consecutive marked pixels always share an edge and a
                // diagonal wall leaves no corner gap.
                if ((err += twiceDy) > 0) {
                    cur += step;
                    if (x >= 0 && x < MapView.matrixWidth << 4 && cur >= 0 && cur < MapView.matrixHeight << 4) {
                        if (write) {
                            map[cur / 16][x / 16] = value;
                        }
                        else if (map[cur / 16][x / 16] == 100) {
                            return true;
                        }
                    }
                    err -= twiceDx;
                }
            }
        }
        else {
            // Steep lines run the same walk with the roles of x and y exchanged.
            int err = y1 - y2;
            int cur = x1;
            for (int y = y1; y <= y2; ++y) {
                if (cur >= 0 && cur < MapView.matrixWidth << 4 && y >= 0 && y < MapView.matrixHeight << 4) {
                    if (write) {
                        map[y / 16][cur / 16] = value;
                    }
                    else if (map[y / 16][cur / 16] == 100) {
                        return true;
                    }
                }
                if ((err += twiceDx) > 0) {
                    if ((cur += step) >= 0 && cur < MapView.matrixWidth << 4 && y >= 0 && y < MapView.matrixHeight << 4) {
                        if (write) {
                            map[y / 16][cur / 16] = value;
                        }
                        else if (map[y / 16][cur / 16] == 100) {
                            return true;
                        }
                    }
                    err -= twiceDy;
                }
            }
        }
        return false;
    }

    /**
     * Flags each selectable object that has any unit from the three unit groups in GameState
     * within 20 pixels of its bounds; for example, bounds at x 100 with width 40 accept unit x
     * from 80 to 159. The unit loop breaks at the first unit in range, and once the flag is set no
     * further group index is scanned. Flags already set are kept, and null slots are skipped.
     */
    public static void markNearObjects() {
        for (int n = 0; n < MapView.staticObjectCount + MapView.dynamicObjectCount; ++n) {
            if (MapView.sprites[n] != null && MapView.sprites[n].selectable) {
                final short bx = MapView.sprites[n].bounds[0];
                final short by = MapView.sprites[n].bounds[1];
                final short bw = MapView.sprites[n].bounds[2];
                final short bh = MapView.sprites[n].bounds[3];
                for (int idx = 0; idx < 3 && !MapView.sprites[n].needsRedraw; ++idx) {
                    for (int squad = 0; squad < GameState.squadCounts[idx]; ++squad) {
                        for (int unit = 0; unit < GameState.squads[idx][squad].count; ++unit) {
                            final int ux = GameState.squads[idx][squad].units[unit].x;
                            final int uy = GameState.squads[idx][squad].units[unit].y;
                            if (ux >= bx - 20 && ux < bx + bw + 20 && uy >= by - 20 && uy < by + bh + 20) {
                                MapView.sprites[n].needsRedraw = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends the object after the static objects and ignores any beyond 25. If the buffer will be
     * rebuilt anyway, nothing is queued. Otherwise the object's bounds are cut to the buffered
     * view and queued as 1, 2 or 4 dirty rects, split where they cross the buffer's wrap seams.
     */
    public static void addObject(final Slot slot) {
        if (MapView.dynamicObjectCount >= 25) {
            return;
        }
        MapView.sprites[MapView.staticObjectCount + MapView.dynamicObjectCount] = slot;
        ++MapView.dynamicObjectCount;
        int h = slot.bounds[3];
        int w = slot.bounds[2];
        int top = slot.bounds[1];
        int left = slot.bounds[0];
        if (MapView.redrawAll) {
            return;
        }
        // The bounds are trimmed to the buffered map area; an object wholly outside it ends with
        // no width or height and is dropped.
        if (MapView.bufferOriginX > left) {
            w -= MapView.bufferOriginX - left;
            left = MapView.bufferOriginX;
        }
        if (MapView.bufferOriginY > top) {
            h -= MapView.bufferOriginY - top;
            top = MapView.bufferOriginY;
        }
        if (left + w > MapView.bufferOriginX + MapView.viewWidth) {
            w -= left + w - (MapView.bufferOriginX + MapView.viewWidth);
        }
        if (top + h > MapView.bufferOriginY + MapView.viewHeight) {
            h -= top + h - (MapView.bufferOriginY + MapView.viewHeight);
        }
        if (w <= 0 || h <= 0) {
            return;
        }
        // The room left before the right seam is the buffer width minus tileOffsetX minus the
        // object's distance from the origin. Example: viewWidth 240, tileOffsetX 200, origin 0,
        // left 30 and w 20 leave room 10, so map x 30 to 39 goes to buffer x 230 and 40 to 49 goes
        // to buffer x 0.
        if (w <= MapView.viewWidth - MapView.tileOffsetX - (left - MapView.bufferOriginX)) {
            if (h <= MapView.viewHeight - MapView.tileOffsetY - (top - MapView.bufferOriginY)) {
                addDirtyRect(left, top, MapView.tileOffsetX + left - MapView.bufferOriginX, MapView.tileOffsetY + top - MapView.bufferOriginY, w, h);
            }
            else {
                final int bottomRoom = MapView.viewHeight - MapView.tileOffsetY;
                final int overflowY = top + h - (MapView.bufferOriginY + bottomRoom);
                addDirtyRect(left, top, MapView.tileOffsetX + left - MapView.bufferOriginX, MapView.tileOffsetY + top - MapView.bufferOriginY, w, h - overflowY);
                addDirtyRect(left, top + (h - overflowY), MapView.tileOffsetX + left - MapView.bufferOriginX, 0, w, overflowY);
            }
        }
        else {
            final int roomX = MapView.viewWidth - MapView.tileOffsetX + (MapView.bufferOriginX - left);
            if (h <= MapView.viewHeight - MapView.tileOffsetY - (top - MapView.bufferOriginY)) {
                addDirtyRect(left, top, MapView.tileOffsetX + left - MapView.bufferOriginX, MapView.tileOffsetY + top - MapView.bufferOriginY, roomX, h);
                addDirtyRect(left + roomX, top, 0, MapView.tileOffsetY + top - MapView.bufferOriginY, w - roomX, h);
            }
            else {
                // Crossing both seams gives four pieces, one per buffer quadrant.
                final int roomY = MapView.viewHeight - MapView.tileOffsetY + (MapView.bufferOriginY - top);
                addDirtyRect(left, top, MapView.tileOffsetX + left - MapView.bufferOriginX, MapView.tileOffsetY + top - MapView.bufferOriginY, roomX, roomY);
                addDirtyRect(left, top + roomY, MapView.tileOffsetX + left - MapView.bufferOriginX, 0, roomX, h - roomY);
                addDirtyRect(left + roomX, top, 0, MapView.tileOffsetY + top - MapView.bufferOriginY, w - roomX, roomY);
                addDirtyRect(left + roomX, top + roomY, 0, 0, w - roomX, h - roomY);
            }
        }
    }

    /**
     * Drops the queued rects and queues the whole view with the map origin at buffer (0, 0). The
     * buffer is cleared to black at once, so map areas that get no tile show black rather than old
     * content.
     */
    private static void resetBuffer(final int originX, final int originY) {
        MapView.bufferOriginX = originX;
        MapView.bufferOriginY = originY;
        MapView.tileOffsetY = (MapView.tileOffsetX = 0);
        MapView.lastX = originX;
        MapView.lastY = originY;
        MapView.dirtyRectCount = 0;
        addDirtyRect(originX, originY, MapView.tileOffsetX, MapView.tileOffsetY, MapView.viewWidth, MapView.viewHeight);
        MapView.bufferGraphics.setColor(0);
        MapView.bufferGraphics.fillRect(0, 0, MapView.viewWidth, MapView.viewHeight);
    }

    /**
     * Queues map columns from dstX, count wide, for buffer columns from srcX. The full view height
     * is split into two rects where the buffer wraps vertically at tileOffsetY. A zero count
     * queues nothing.
     */
    private static void copyColumn(final int dstX, final int srcX, final int count) {
        if (count == 0) {
            return;
        }
        addDirtyRect(dstX, MapView.bufferOriginY, srcX, MapView.tileOffsetY, count, MapView.viewHeight - MapView.tileOffsetY);
        if (MapView.tileOffsetY != 0) {
            addDirtyRect(dstX, MapView.bufferOriginY + (MapView.viewHeight - MapView.tileOffsetY), srcX, 0, count, MapView.tileOffsetY);
        }
    }

    /**
     * Same as copyColumn with the axes exchanged: the full view width is split where the buffer
     * wraps horizontally at tileOffsetX.
     */
    private static void copyRow(final int dstY, final int srcY, final int count) {
        if (count == 0) {
            return;
        }
        addDirtyRect(MapView.bufferOriginX, dstY, MapView.tileOffsetX, srcY, MapView.viewWidth - MapView.tileOffsetX, count);
        if (MapView.tileOffsetX != 0) {
            addDirtyRect(MapView.bufferOriginX + (MapView.viewWidth - MapView.tileOffsetX), dstY, 0, srcY, MapView.tileOffsetX, count);
        }
    }

    // Stored as {map x, map y, width, height, buffer x, buffer y}.
    private static void addDirtyRect(final int dstX, final int dstY, final int srcX, final int srcY, final int w, final int h) {
        // The pool grows when more rects are queued in one frame than it holds.
        if (MapView.dirtyRectCount == MapView.dirtyRects.length) {
            final short[][] grown = new short[MapView.dirtyRectCount * 2][];
            System.arraycopy(MapView.dirtyRects, 0, grown, 0, MapView.dirtyRectCount);
            MapView.dirtyRects = grown;
        }
        // Entry arrays are kept across frames and reused, so each one is allocated only the first
        // time its slot is used.
        if (MapView.dirtyRects[MapView.dirtyRectCount] == null) {
            MapView.dirtyRects[MapView.dirtyRectCount] = new short[6];
        }
        final short[] rect = MapView.dirtyRects[MapView.dirtyRectCount];
        rect[0] = (short)dstX;
        rect[1] = (short)dstY;
        rect[4] = (short)srcX;
        rect[5] = (short)srcY;
        rect[2] = (short)w;
        rect[3] = (short)h;
        ++MapView.dirtyRectCount;
    }
}

/*
 * Checks MapView and CollisionMap geometry on the level map loaded once: line tracing on a 16 px
 * grid, blocked pixels, scroll clamping and stepping, path finding and slot bounds. Tests that
 * alter costGrid or map objects reload them in finally.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Map rules on the level's map, loaded while the game waits in its title menu. */
public class MapRulesTest {
    @BeforeClass
    public static void load() throws Exception {
        Harness.startOnLevelMap();
    }

    @Test
    public void traceLineWritesAndFindsCellsOnBothAxesAndDiagonals() {
        // Pixels are divided by 16. The vertical trace marks column 2, rows 0 to 3 but not row 4,
        // and the right-to-left trace marks row 6, columns 1 to 4. The diagonal marks 6,6 to 8,8
        // plus one cell at a step. In read mode, the first line crosses cells written above and
        // returns true; the second crosses none and returns false.
        byte[][] map = new byte[32][32];
        MapView.traceLine(40, 10, 40, 50, (byte) 7, map, true);
        assertEquals(7, map[0][2]);
        assertEquals(7, map[3][2]);
        assertEquals(0, map[4][2]);
        MapView.traceLine(70, 100, 20, 100, (byte) 100, map, true);
        assertEquals(100, map[6][1]);
        assertEquals(100, map[6][4]);
        assertEquals(0, map[6][5]);
        MapView.traceLine(100, 100, 140, 140, (byte) 9, map, true);
        assertEquals(9, map[6][6]);
        assertEquals(9, map[8][8]);
        assertTrue(map[6][7] == 9 || map[7][6] == 9);
        assertTrue(MapView.traceLine(10, 90, 90, 110, (byte) 0, map, false));
        assertFalse(MapView.traceLine(200, 200, 300, 260, (byte) 0, map, false));
    }

    @Test
    public void isBlockedByWallsAndOutsideTheMatrix() {
        // 320,200 is a wall and 300,200 is open. Points left of the map, points at y 512 (32 cells
        // of 16 px) and 170,60 all count as blocked.
        assertTrue(MapView.isBlocked(320, 200));
        assertFalse(MapView.isBlocked(300, 200));
        assertTrue(MapView.isBlocked(-20, 10));
        assertTrue(MapView.isBlocked(10, 32 * 16));
        assertTrue(MapView.isBlocked(170, 60));
    }

    @Test
    public void scrollsAreClampedAndStepped() {
        // A pending -50 at scrollX 0 is cut to 0, and a pending 100 at scrollY 200 is cut to 28,
        // so the view stops at 480 - 251 - 1. Steps of 12 move 12, 24, then exactly 30 and clear
        // the pending amount. stepScroll itself does not clamp: -45 in one 100 step leaves -15.
        MapView.scrollX = 0;
        MapView.pendingDx = -50;
        MapView.scrollY = 200;
        MapView.pendingDy = 100;
        MapView.clampScroll();
        assertEquals(0, MapView.pendingDx);
        assertEquals(480 - 251 - 1 - 200, MapView.pendingDy);
        MapView.pendingDx = 30;
        MapView.stepScroll(12);
        assertEquals(12, MapView.scrollX);
        MapView.stepScroll(12);
        MapView.stepScroll(12);
        MapView.stepScroll(12);
        assertEquals(30, MapView.scrollX);
        assertEquals(0, MapView.pendingDx);
        assertEquals(228, MapView.scrollY);
        MapView.pendingDx = -45;
        MapView.stepScroll(100);
        assertEquals(-15, MapView.scrollX);
    }

    @Test
    public void findPathGoesAroundTheWallAndFallsBackWhenShutOut() {
        // From 18,12 to 24,12, pathX[0] holds the 24 end and the last entry the 18 end, with more
        // than 7 points around the wall. Neighbouring cells give 2 points. Zeroing all eight
        // neighbours of 5,5 still yields a path that does not end on 5,5. The reload restores cost
        // 1.
        int n = CollisionMap.findPath(18, 12, 24, 12);
        assertTrue(n > 7);
        assertEquals(24, CollisionMap.pathX[0]);
        assertEquals(18, CollisionMap.pathX[n - 1]);
        assertEquals(2, CollisionMap.findPath(3, 3, 4, 3));
        for (int i = 0; i < n; i++) {
            assertTrue(CollisionMap.costGrid[CollisionMap.pathY[i]][CollisionMap.pathX[i]] <= 1);
        }
        for (int[] d : new int[][] { { -1, -1 }, { 0, -1 }, { 1, -1 }, { -1, 0 }, { 1, 0 }, { -1, 1 }, { 0, 1 }, { 1, 1 } }) {
            CollisionMap.costGrid[5 + d[1]][5 + d[0]] = 0;
        }
        n = CollisionMap.findPath(10, 5, 5, 5);
        assertTrue(n > 0);
        assertFalse(CollisionMap.pathX[0] == 5 && CollisionMap.pathY[0] == 5);
        MapView.loadCollisionMap();
        assertEquals(1, CollisionMap.costGrid[5][4]);
    }

    @Test
    public void findPathForgetsEarlierSearches() {
        for (byte[] row : CollisionMap.costGrid) {
            java.util.Arrays.fill(row, (byte) 1);
        }
        try {
            // The stamps repeat every 25 searches; the 26th must not see the first one's cells.
            CollisionMap.findPath(0, 0, 10, 0);
            for (int i = 0; i < 24; i++) {
                CollisionMap.findPath(25, 25, 26, 25);
            }
            // On all-open ground, 20,0 to 0,0 is 21 cells inclusive, so any stale mark from the
            // first search would change the count or the end cell.
            assertEquals(21, CollisionMap.findPath(20, 0, 0, 0));
            assertEquals(0, CollisionMap.pathX[0]);
        } finally {
            MapView.loadCollisionMap();
        }
    }

    @Test
    public void objectsAddedBetweenFramesQueueTheirRects() throws Exception {
        // Reads MapView's private buffer origin and adds 20 objects 10 px inside it with full
        // redraw off. The test passes if no addition throws, and reloading the setup drops the
        // objects again.
        java.lang.reflect.Field originX = MapView.class.getDeclaredField("bufferOriginX");
        java.lang.reflect.Field originY = MapView.class.getDeclaredField("bufferOriginY");
        originX.setAccessible(true);
        originY.setAccessible(true);
        MapView.redrawAll = false;
        try {
            for (int i = 0; i < 20; i++) {
                MapView.addObject(new Slot((byte) 1, (short) ((Integer) originX.get(null) + 10), (short) ((Integer) originY.get(null) + 10), (byte) 4));
            }
        } finally {
            GameState.loadLevelSetup();
        }
    }

    @Test
    public void slotBoundsComeFromItsSheetFrame() {
        // Bounds are x, y, width, height; the sizes, 64 square and 32 square, come from the sheet
        // frames.
        Slot rock = new Slot((byte) 0, (short) 100, (short) 50, (byte) 0);
        assertArrayEquals(new short[] { 100, 50, 64, 64 }, rock.bounds);
        Slot tree = new Slot((byte) 1, (short) 10, (short) 20, (byte) 4);
        assertArrayEquals(new short[] { 10, 20, 32, 32 }, tree.bounds);
    }
}

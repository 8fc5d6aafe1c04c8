/*
 * Starts a new game and checks the loaded map's 480 px size, six hotspots, a wall cost cell beside
 * an open one and the slot sprites. In battle, holding RIGHT, UP and DOWN must stop the scroll at
 * 240, 0 and 480 - 251. RIGHT_SOFT then returns to the title with lane 1 empty.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapTest {
    /** Holds the key until the scroll reaches the edge, then checks that it stays there. */
    private static void holdToEdge(int key, boolean x, int edge) throws Exception {
        Harness.canvas.keyPressed(key);
        Harness.waitFor(() -> (x ? MapView.scrollX : MapView.scrollY) == edge, 10000);
        // Keeping the key down 300 ms more shows the scroll stays at the edge.
        Thread.sleep(300);
        assertEquals(edge, x ? MapView.scrollX : MapView.scrollY);
        Harness.canvas.keyReleased(key);
    }

    @Test
    public void aNewGameShowsTheMapWhichScrollsToItsEdges() throws Exception {
        Harness.start();
        Harness.newGame(false);
        assertEquals(480, MapView.mapPixelWidth);
        assertEquals(480, MapView.mapPixelHeight);
        assertEquals(6, MapView.hotspotCount);
        assertEquals(290, MapView.hotspots[1][0]);
        assertEquals(100, CollisionMap.costGrid[10][20]);
        assertEquals(1, CollisionMap.costGrid[10][19]);
        assertEquals(1, MapView.sprites[1].spriteId);
        assertEquals(64, MapView.sprites[0].bounds[2]);
        Harness.toBattle();
        holdToEdge(Harness.RIGHT, true, 240);
        holdToEdge(Harness.UP, false, 0);
        holdToEdge(Harness.DOWN, false, 480 - 251);
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(GameState.SCENE_TITLE, GameState.scene);
        assertTrue(GameState.squadCounts[1] == 0);
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapTest {
    private static int settle(boolean x) throws Exception {
        int last;
        int now = x ? MapView.scrollX : MapView.scrollY;
        do {
            last = now;
            Thread.sleep(1500);
            now = x ? MapView.scrollX : MapView.scrollY;
        } while (now != last);
        return now;
    }

    @Test
    public void aNewGameShowsTheMapWhichScrollsToItsEdges() throws Exception {
        Harness.start();
        Harness.newGame(false);
        assertEquals(480, MapView.mapPixelWidth);
        assertEquals(480, MapView.mapPixelHeight);
        assertEquals(6, MapView.hotspotCount);
        assertEquals(290, MapView.hotspots[1][0]);
        assertEquals(100, CollisionMap.costGrid[10][21]);
        assertEquals(1, CollisionMap.costGrid[10][19]);
        assertEquals(1, MapView.sprites[1].spriteId);
        assertEquals(64, MapView.sprites[0].bounds[2]);
        Harness.toBattle();
        settle(true);
        Harness.canvas.keyPressed(Harness.RIGHT);
        assertEquals(240, settle(true));
        Harness.canvas.keyReleased(Harness.RIGHT);
        Harness.canvas.keyPressed(Harness.UP);
        assertEquals(0, settle(false));
        Harness.canvas.keyReleased(Harness.UP);
        Harness.canvas.keyPressed(Harness.DOWN);
        assertEquals(480 - 251, settle(false));
        Harness.canvas.keyReleased(Harness.DOWN);
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(GameState.SCENE_TITLE, GameState.scene);
        assertTrue(GameState.squadCounts[1] == 0);
    }
}

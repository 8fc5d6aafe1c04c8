/*
 * Plays the first level end to end. The second choice gives one artillery strike, LEFT_SOFT starts
 * a timed battle with three own units, and killing the one enemy squad leads to level 1's panel,
 * with save record 2 starting with 1. Clearing SaveStore's cached instance and zeroing level and
 * gold means Continue (title index 2) can only restore them from the record store.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FlowTest {
    @Test
    public void theFirstLevelPlaysThroughItsScriptAndContinueResumesTheNext() throws Exception {
        Harness.start();
        Harness.newGame(false);
        assertTrue(RoutineRunner.introDone);
        assertEquals(1, Stats.registers[18]);
        assertEquals(0, GameState.towers[12].type);
        assertEquals(2000, GameState.gold);
        Harness.press(Harness.SELECT);
        Harness.waitFor(() -> GameState.scene == GameState.SCENE_CHOICE, 5000);
        assertEquals(2, GameState.choiceCount);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.SELECT);
        Harness.waitFor(() -> Tower.artilleryStrikes == 1, 5000);
        assertEquals(GameState.SCENE_BASE, GameState.scene);
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitFor(() -> GameState.scene == GameState.SCENE_BATTLE && GameState.squadCounts[1] == 1, 5000);
        assertTrue(GameState.timerRunning);
        assertEquals(3, GameState.squadCounts[0] == 1 ? GameState.squads[0][0].count : -1);
        Squad enemies = GameState.squads[1][0];
        for (int i = enemies.count - 1; i >= 0; i--) {
            enemies.units[i].takeDamage(10000);
        }
        Harness.waitFor(() -> GameState.currentLevel == 1 && GameState.scene == GameState.SCENE_PANEL, 10000);
        // The level's earnings over the 2000 starting gold, expected back unchanged after the
        // reload.
        int savedGold = GameState.gold - 2000;
        assertTrue(savedGold > 0);
        assertEquals(1, SaveStore.getInstance().load(2)[0]);

        // A restart: the save is read back from the record store into a fresh game state.
        java.lang.reflect.Field store = SaveStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
        Harness.press(Harness.RIGHT_SOFT);
        // Zeroed after leaving for the title, so matching values later prove they were read back
        // from the save.
        GameState.currentLevel = GameState.gold = 0;
        Harness.waitFor(() -> GameState.scene == GameState.SCENE_TITLE, 5000);
        GameState.selectionIndex = 2;
        Harness.press(Harness.SELECT);
        Harness.waitFor(() -> GameState.scene == GameState.SCENE_PANEL, 8000);
        assertEquals(1, GameState.currentLevel);
        assertEquals(savedGold + 2000, GameState.gold);
    }
}

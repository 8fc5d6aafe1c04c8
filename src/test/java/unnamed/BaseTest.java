/*
 * Builds a power plant through key presses alone: dismiss the first panel, take the first choice,
 * move the cursor right and press SELECT twice. The plant costs 300 of the 2000 starting gold,
 * lands in slot 2 * 5 + 3, and adds 15 power once its state goes from 3 to 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BaseTest {
    @Test
    public void aPowerPlantBuiltWithTheKeysCostsGoldAndAddsPowerWhenDone() throws Exception {
        Harness.start();
        Harness.newGame(false);
        Harness.press(Harness.SELECT);
        Harness.waitFor(() -> GameState.scene == GameState.SCENE_CHOICE, 5000);
        Harness.press(Harness.SELECT);
        Harness.waitFor(() -> GameState.scene == GameState.SCENE_BASE, 5000);
        assertEquals(0, Tower.powerCapacity);
        Harness.press(Harness.RIGHT);
        assertEquals(3, GameState.cursorX);
        Harness.press(Harness.SELECT);
        assertEquals(GameState.SCENE_BUILD, GameState.scene);
        Harness.press(Harness.SELECT);
        assertEquals(GameState.SCENE_BASE, GameState.scene);
        assertEquals(1700, GameState.gold);
        Tower plant = GameState.towers[2 * 5 + 3];
        assertEquals(1, plant.type);
        assertEquals(3, plant.state);
        Harness.waitFor(() -> plant.state == 1, 5000);
        assertEquals(15, Tower.powerCapacity);
    }
}

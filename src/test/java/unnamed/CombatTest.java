/*
 * Plays a battle through keys. Once the camera settles, SELECT picks the first own squad, holding
 * RIGHT scrolls to 240, and SELECT orders the squad there (target x 360). The test waits up to 40
 * s for all three units to stand at x 336 or beyond with no path left. It then sets the enemies
 * beside them at 10 health and waits for the game to shoot lane 1 empty.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CombatTest {
    @Test
    public void anOrderedSquadWalksAroundTheWallAndShootsTheEnemySquadDead() throws Exception {
        Harness.start();
        Harness.newGame(false);
        Harness.toBattle();
        Harness.waitFor(() -> MapView.pendingDx == 0 && MapView.pendingDy == 0, 5000);
        Harness.press(Harness.SELECT);
        Squad squad = GameState.squads[0][0];
        assertEquals(squad, GameState.selectedSquad);
        Harness.canvas.keyPressed(Harness.RIGHT);
        Harness.waitFor(() -> MapView.scrollX == 240, 10000);
        Harness.canvas.keyReleased(Harness.RIGHT);
        Harness.press(Harness.SELECT);
        assertEquals(360, squad.targetX);
        Harness.waitFor(() -> {
            for (int i = 0; i < squad.count; i++) {
                if (squad.units[i].x < 336 || squad.units[i].pathLength != 0) {
                    return false;
                }
            }
            return true;
        }, 40000);
        assertEquals(3, squad.count);

        Squad enemies = GameState.squads[1][0];
        for (int i = 0; i < enemies.count; i++) {
            Actor enemy = enemies.units[i];
            enemy.health = 10;
            enemy.pathLength = 0;
            enemy.x = squad.centerX + 30 + 8 * i;
            enemy.y = squad.centerY;
        }
        Harness.waitFor(() -> GameState.squadCounts[1] == 0, 10000);
        assertTrue(GameState.enemyKills >= 1);
    }
}

/*
 * Tests building rules by calling GameState and Tower directly instead of pressing keys. The level
 * map loads once for the class, and clear empties the board and zeroes the script registers before
 * each test. Helpers put towers straight into the five-wide towers grid, read private fields by
 * reflection and finish construction with one long tick.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Building rules on the level's map, run while the game waits in its title menu. */
public class BaseRulesTest {
    @BeforeClass
    public static void load() throws Exception {
        Harness.startOnLevelMap();
    }

    @Before
    public void clear() {
        Harness.clearLevel();
    }

    /**
     * Slot z * 5 + x, so cell 2,2 is slot 12. This skips build and its gold check, so tests that
     * place towers recalculate and rebalance power themselves.
     */
    private static Tower place(int type, int x, int z, boolean underConstruction) {
        return GameState.towers[z * 5 + x] = new Tower((byte) type, 0, (byte) x, (byte) z, underConstruction);
    }

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses; any reflection
     * failure fails the test as an AssertionError.
     */
    private static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static int animation(Tower t) {
        return ((FrameAnimator) field(t, "sprite")).animation;
    }

    private static void finish(Tower t) {
        t.tick(0, 2000);
    }

    @Test
    public void buildsNeedGoldAndAFreeCell() {
        // Cursor 0,0 is slot 0. With 100 gold a type-1 build is refused and nothing is charged,
        // and a wall slot refuses it even with 1000 gold. An empty slot takes it for 300 (1000 to
        // 700) and leaves the tower in state 3.
        GameState.cursorX = GameState.cursorY = 0;
        GameState.gold = 100;
        GameState.build(1);
        assertEquals(Tower.EMPTY_SLOT, GameState.towers[0]);
        assertEquals(100, GameState.gold);
        GameState.gold = 1000;
        GameState.towers[0] = Tower.WALL_SLOT;
        GameState.build(1);
        assertEquals(Tower.WALL_SLOT, GameState.towers[0]);
        assertEquals(1000, GameState.gold);
        GameState.towers[0] = Tower.EMPTY_SLOT;
        GameState.build(1);
        assertEquals(700, GameState.gold);
        assertEquals(3, GameState.towers[0].state);
    }

    @Test
    public void shortPowerSwitchesBuildingsOffUntilAPlantIsBuilt() {
        // With no plant, a finished type-3 turret ends in state 2 with animation 14 and register
        // 26 set. Adding a type-1 plant brings capacity to 15, state 1 and animation 3, and clears
        // the register.
        place(0, 2, 2, false);
        Tower turret = place(3, 0, 0, true);
        finish(turret);
        assertEquals(2, turret.state);
        assertEquals(14, animation(turret));
        assertEquals(1, Stats.registers[26]);
        place(1, 4, 4, false);
        Tower.recalculatePower();
        Tower.rebalancePower();
        assertEquals(15, Tower.powerCapacity);
        assertEquals(1, turret.state);
        assertEquals(3, animation(turret));
        assertEquals(0, Stats.registers[26]);
    }

    @Test
    public void sellingPaysHalfAndTheNeighbourKeepsItsOutline() {
        // Buildings at 1,1 (slot 6) and 2,1 both put 80 in cost row 16. Selling the first with 0
        // gold pays 175 and empties its slot; cell 16,6 keeps 80 for the neighbour while cell 16,4
        // drops back to 1.
        place(2, 1, 1, false);
        place(4, 2, 1, false);
        assertEquals(80, CollisionMap.costGrid[16][6]);
        assertEquals(80, CollisionMap.costGrid[16][4]);
        GameState.gold = 0;
        GameState.cursorX = GameState.cursorY = 1;
        GameState.sellOrRepair(true);
        assertEquals(175, GameState.gold);
        assertEquals(Tower.EMPTY_SLOT, GameState.towers[6]);
        assertEquals(80, CollisionMap.costGrid[16][6]);
        assertEquals(1, CollisionMap.costGrid[16][4]);
    }

    @Test
    public void repairCostsAQuarterAndNeedsTheGold() {
        // From 100 health, 99 gold leaves the building unrepaired. Exactly 100 gold restores
        // maxHealth and spends all of it.
        Tower t = place(3, 1, 1, false);
        t.health = 100;
        GameState.cursorX = GameState.cursorY = 1;
        GameState.gold = 99;
        GameState.sellOrRepair(false);
        assertEquals(100, t.health);
        GameState.gold = 100;
        GameState.sellOrRepair(false);
        assertEquals(t.maxHealth, t.health);
        assertEquals(0, GameState.gold);
    }

    @Test
    public void aDestroyedBuildingIsDemolished() throws Exception {
        // takeDamage sets register 22 at once, but slot 18 only empties later while the scene is
        // SCENE_BASE. The finally puts the title scene back, even on a timeout, so later tests
        // start from it.
        Tower t = place(2, 3, 3, false);
        t.takeDamage(t.health);
        assertEquals(1, Stats.registers[22]);
        GameState.scene = GameState.SCENE_BASE;
        try {
            Harness.waitFor(() -> GameState.towers[18] == Tower.EMPTY_SLOT, 3000);
        } finally {
            GameState.scene = GameState.SCENE_TITLE;
        }
    }

    private static int shots() {
        int n = 0;
        for (Projectile p : Projectile.pool) {
            n += p.state != 0 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void theTurretFiresOnlyWhenPoweredAndAfterItsCooldown() {
        // An unpowered turret (state 2) does not fire at an enemy 60 px to its right. Once
        // powered, a 40 ms step fires and sets facing 2. Steps of 400 and 100 ms fire nothing and
        // the next 40 ms step fires again, so the reload lies between 500 and 540 ms.
        Tower turret = place(3, 2, 2, false);
        Tower.recalculatePower();
        Tower.rebalancePower();
        Squad s = new Squad((short) 1, (short) 200, (short) 2, (short) 2);
        GameState.squads[1][GameState.squadCounts[1]++] = s;
        Actor enemy = new Actor(s, (byte) 20);
        s.addUnit(enemy);
        enemy.x = turret.x + 60;
        enemy.y = turret.y;
        assertEquals(2, turret.state);
        turret.tick(0, 40);
        assertEquals(0, shots());
        place(1, 0, 0, false);
        Tower.recalculatePower();
        Tower.rebalancePower();
        assertEquals(1, turret.state);
        turret.tick(40, 40);
        assertEquals(1, shots());
        assertEquals((byte) 2, field(turret, "facing"));
        turret.tick(80, 400);
        assertEquals(1, shots());
        turret.tick(120, 100);
        assertEquals(1, shots());
        turret.tick(160, 40);
        assertEquals(2, shots());
    }
}

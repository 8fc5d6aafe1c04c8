/*
 * Tests units, squads, shots, strikes and waves by calling Actor, Squad, Projectile and GameState
 * with explicit times. The level map loads once and is cleared before each test. Lane 0 holds the
 * player's squads and lane 1 the enemies; the helpers append a squad to its lane and add a unit to
 * a squad.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Unit, squad, projectile and wave rules, run on the level's map while the game waits in its title menu. */
public class CombatRulesTest {
    @BeforeClass
    public static void load() throws Exception {
        Harness.startOnLevelMap();
    }

    @Before
    public void clear() {
        Harness.clearLevel();
    }

    /**
     * Column is lane * 100 plus the squad's index in its lane, so a second enemy squad gets 101.
     */
    private static Squad squad(int lane, int hotspot) {
        Squad s = new Squad((short) lane, (short) (lane * 100 + GameState.squadCounts[lane]), (short) (lane + 1), (short) hotspot);
        GameState.squads[lane][GameState.squadCounts[lane]++] = s;
        return s;
    }

    private static Actor unit(Squad s, int type) {
        Actor a = new Actor(s, (byte) type);
        s.addUnit(a);
        return a;
    }

    @Test
    public void aBlockedTargetIsPulledBackToAnOpenCell() {
        // 320,200 is a wall pixel (MapRulesTest checks this). The actor ends instead on an open
        // cell up and left of it, its path empty within 400 updates of 40 ms.
        Actor a = unit(squad(0, 1), 10);
        a.moveTowards((short) 320, (short) 200);
        assertTrue(a.pathLength > 0);
        for (int t = 0; t < 400 && a.pathLength > 0; t++) {
            a.update(t * 40, 40, true);
        }
        assertEquals(0, a.pathLength);
        assertTrue(a.x < 320 && a.y < 297);
        assertTrue(CollisionMap.costGrid[a.y / 16][a.x / 16] <= 1);
    }

    @Test
    public void formationSlotsAreFreedAndReused() {
        // Three units take slots 0 to 2 and set registers 14 and 1 to 3. Removing a2 shifts a3 to
        // index 1, and a4 reuses the freed slot 1. The type-13 a5 takes over a4's slot, moving one
        // count from register 14 to 15. Removing an actor that is not in the squad leaves the
        // count at 5.
        Squad s = squad(0, 1);
        Actor a1 = unit(s, 10), a2 = unit(s, 10), a3 = unit(s, 10);
        assertEquals(2, a3.direction);
        assertEquals(3, Stats.registers[14]);
        assertEquals(3, Stats.registers[1]);
        s.removeUnit(a2);
        assertEquals(2, s.count);
        assertEquals(a3, s.units[1]);
        Actor a4 = unit(s, 10);
        assertEquals(1, a4.direction);
        Actor a5 = new Actor(s, (byte) 13);
        s.replaceUnit(a5, 2);
        assertEquals(1, a5.direction);
        assertEquals(a5, s.units[2]);
        assertEquals(3, s.count);
        assertEquals(2, Stats.registers[14]);
        assertEquals(1, Stats.registers[15]);
        assertEquals(a1, s.units[0]);
        unit(s, 10);
        unit(s, 10);
        s.removeUnit(new Actor(s, (byte) 10));
        assertEquals(5, s.count);
    }

    @Test
    public void shotsHitOnTimeAndBlastsHurtOnlyTheTargetsSide() {
        // A shot spawned at time 0 across 100 px is in state 1 at 300 and in state 2 at 700 with
        // no damage yet. It takes 20 health at 740, then frees its pool slot. The second shot
        // takes 45 from both the target and near, which is 10 px away, but spares the shooter's
        // own friend. Its slot stays in state 3 until between 5000 and 5500.
        Actor shooter = unit(squad(0, 1), 10);
        Actor target = unit(squad(1, 4), 20);
        Actor near = unit(GameState.squads[1][0], 20);
        Actor friend = unit(GameState.squads[0][0], 10);
        shooter.x = 100;
        shooter.y = 100;
        target.x = 200;
        target.y = 105;
        Projectile.spawn(1, 20, 0, shooter, target, 0);
        Projectile.update(300);
        assertEquals(1, Projectile.pool[0].state);
        Projectile.update(700);
        assertEquals(2, Projectile.pool[0].state);
        assertEquals(100, target.health);
        Projectile.update(740);
        assertEquals(80, target.health);
        assertEquals(0, Projectile.pool[0].state);

        near.x = 210;
        near.y = 110;
        friend.x = 190;
        friend.y = 100;
        Projectile.spawn(3, 30, 1000, shooter, target, 50);
        Projectile.update(4000);
        Projectile.update(4040);
        assertEquals(35, target.health);
        assertEquals(55, near.health);
        assertEquals(100, friend.health);
        assertEquals(3, Projectile.pool[0].state);
        Projectile.update(5000);
        assertEquals(3, Projectile.pool[0].state);
        Projectile.update(5500);
        assertEquals(0, Projectile.pool[0].state);
    }

    @Test
    public void aBadlyHitEnemyFleesToAQueuedHotspotAndReturns() {
        // With hotspot 3 queued, 80 damage makes the enemy flee. Its moveDelay is 10 on the way
        // and 30 once it stops near 370,110. After 80 more updates (3.2 s) it moves off again and
        // ends near 390,170.
        Squad s = squad(1, 4);
        Actor a = unit(s, 20);
        MapView.enqueue(3);
        a.takeDamage(80);
        long t = 0;
        a.update(t, 40, true);
        assertEquals(10, a.moveDelay);
        for (int i = 0; i < 2000 && (a.pathLength > 0 || i < 30); i++) {
            a.update(t += 40, 40, true);
        }
        assertTrue(Math.abs(a.x - 370) < 24 && Math.abs(a.y - 110) < 24);
        assertEquals(30, a.moveDelay);
        for (int i = 0; i < 80; i++) {
            a.update(t += 40, 40, true);
        }
        assertTrue(a.pathLength > 0);
        for (int i = 0; i < 4000 && a.pathLength > 0; i++) {
            a.update(t += 40, 40, true);
        }
        assertTrue(Math.abs(a.x - 390) < 24 && Math.abs(a.y - 170) < 24);
    }

    @Test
    public void levelUpsRaiseHealthAndChangeSpeed() {
        // Health and base health go from 100 to 120 on the first level-up and to 168 after three
        // calls, which leave level at 2. moveDelay goes to 27 and then to 22.
        Actor a = unit(squad(0, 1), 10);
        a.levelUp();
        assertEquals(120, a.maxHealthBase);
        assertEquals(120, a.health);
        assertEquals(27, a.moveDelay);
        a.levelUp();
        a.levelUp();
        assertEquals(2, a.level);
        assertEquals(168, a.maxHealthBase);
        assertEquals(22, a.moveDelay);
    }

    @Test
    public void enemyKillsPayBountiesOnlyWhenEnabled() {
        // Both removals count as kills and empty lane 1, but only the type-21 unit, removed with
        // bounties on, pays 150 gold.
        GameState.gold = 0;
        GameState.bountyEnabled = true;
        Squad s = squad(1, 4);
        Actor a = unit(s, 21);
        Actor b = unit(s, 20);
        s.removeUnit(a);
        assertEquals(150, GameState.gold);
        GameState.bountyEnabled = false;
        s.removeUnit(b);
        assertEquals(150, GameState.gold);
        assertEquals(2, GameState.enemyKills);
        assertEquals(0, GameState.squadCounts[1]);
    }

    @Test
    public void aStrikeHurtsEnemiesAroundTheViewCentreAndUsesItsCount() {
        // The scroll puts near 120,125 from the view origin. One strike uses the single airStrike
        // and kills near, while far, 100 px away, keeps its 350 health. With no strikes left, the
        // second call changes nothing.
        Squad s = squad(1, 4);
        Actor near = unit(s, 20);
        Actor far = unit(s, 23);
        far.x = near.x + 100;
        MapView.scrollX = near.x - 120;
        MapView.scrollY = near.y - 125;
        Tower.airStrikes = 1;
        GameState.strike(0);
        assertEquals(0, Tower.airStrikes);
        assertTrue(near.health <= 0);
        assertEquals(350, far.health);
        GameState.strike(0);
        assertEquals(350, far.health);
    }

    @Test
    public void aWaveSpendsItsStockInGroupsOfTheSetSizes() {
        // Runs a wave script directly on skirmish level 2, treating waveTable entry 0 as the wave
        // size and entries 6 to 10 as stock. Each group has at least minGroup and fewer than
        // maxGroup units, and columns run 300, 301 and so on. The units total entry 0, the stock
        // falls by that many, and register 2 holds the count.
        GameState.skirmishLevel = 2;
        GameState.setupSkirmish();
        byte[] row = GameState.waveTable[2];
        int stock = row[6] + row[7] + row[8] + row[9] + row[10];
        Stats.script = new short[] { 123, 0, 59, 0 };
        Stats.scriptLength = 4;
        RoutineRunner.runScript();
        int units = 0;
        for (int i = 0; i < GameState.squadCounts[1]; i++) {
            Squad s = GameState.squads[1][i];
            assertTrue(s.count >= GameState.minGroup && s.count < GameState.maxGroup);
            assertEquals(300 + i, s.column);
            units += s.count;
        }
        assertEquals(row[0], units);
        assertEquals(stock - units, row[6] + row[7] + row[8] + row[9] + row[10]);
        assertEquals(units, Stats.registers[2]);
    }
}

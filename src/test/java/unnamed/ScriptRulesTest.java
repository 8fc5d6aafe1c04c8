/*
 * Drives RoutineRunner and Stats with hand-built scripts while the harness holds the game on its
 * level map, then checks the GameState, Tower, Stats and SaveStore fields the routines change.
 * Before each test the level is cleared and skirmish mode switched off. run copies its ints into
 * Stats.script as shorts, sets scriptLength to match and calls runScript once. Tests set the
 * globals the routines read, such as gold, registers or the skirmish flag, before running a
 * script.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Routines, triggers, the level cap and saves, run while the game waits in its title menu. */
public class ScriptRulesTest {
    @BeforeClass
    public static void load() throws Exception {
        Harness.startOnLevelMap();
    }

    @Before
    public void clear() {
        // These routines write static fields, so without this reset one test's towers and mode
        // would carry into the next.
        Harness.clearLevel();
        GameState.skirmishMode = false;
    }

    private static void run(int... script) {
        // A new array of exactly the script's length is made for each call, and scriptLength is
        // set to the same count.
        Stats.script = new short[script.length];
        for (int i = 0; i < script.length; i++) {
            Stats.script[i] = (short) script[i];
        }
        Stats.scriptLength = script.length;
        RoutineRunner.runScript();
    }

    @Test
    public void runScriptParsesCallsAndStepsOverOtherValues() {
        Tower.airStrikes = 0;
        GameState.specialFlag = false;
        // The test expects this one sequence to leave airStrikes at 3 and specialFlag set.
        run(7, 123, 2, 44, 17, 3, 0, 123, 0, 43, 0);
        assertEquals(3, Tower.airStrikes);
        assertTrue(GameState.specialFlag);
    }

    /**
     * The timeout turns a hang while the routine waits into a failure.
     */
    @Test(timeout = 5000)
    public void routine52WaitsForAScriptThatRuns53() {
        Stats.load();
        run(123, 0, 6, 0, 123, 0, 52, 0);
        assertFalse(Stats.pollInput());
    }

    @Test
    public void placementMovesOtherTypesOffATakenCell() {
        // Both placements name the same cell, the second with type 1. Afterwards slot 12 holds
        // type 0, the cursor x is 2, and exactly one type 1 tower exists, so the other type was
        // moved off the cell. A third placement with -1 leaves slot 12 equal to EMPTY_SLOT.
        run(123, 4, 22, 0, 0, 2, 2, 0, 123, 4, 22, 0, 1, 2, 2, 0);
        assertEquals(0, GameState.towers[12].type);
        assertEquals(2, GameState.cursorX);
        int plants = 0;
        for (Tower t : GameState.towers) {
            plants += t.type == 1 ? 1 : 0;
        }
        assertEquals(1, plants);
        run(123, 4, 22, 0, -1, 2, 2, 0);
        assertEquals(Tower.EMPTY_SLOT, GameState.towers[12]);
    }

    @Test
    public void startingMoneyDependsOnTheMode() {
        // Starting from gold 100, a trailing 0 adds the 500 (giving 600) and a 1 replaces gold
        // with it (giving 500). In skirmish mode with difficulty code 1 the same script gives 1700
        // and rewardValue 1200. An amount of 0 leaves gold at 1700 but sets rewardValue to 0.
        GameState.gold = 100;
        run(123, 2, 15, 500, 0, 0);
        assertEquals(600, GameState.gold);
        run(123, 2, 15, 500, 1, 0);
        assertEquals(500, GameState.gold);
        GameState.skirmishMode = true;
        GameState.difficultyCode = 1;
        run(123, 2, 15, 500, 0, 0);
        assertEquals(1700, GameState.gold);
        assertEquals(1200, GameState.rewardValue);
        run(123, 2, 15, 0, 0, 0);
        assertEquals(1700, GameState.gold);
        assertEquals(0, GameState.rewardValue);
    }

    @Test
    public void healthRoutinesSetCellsTypesAndPercentages() {
        // The two towers differ only in their third constructor argument, and both start at the
        // type's 400 health.
        GameState.towers[0] = new Tower((byte) 3, 0, (byte) 0, (byte) 0, false);
        GameState.towers[1] = new Tower((byte) 3, 0, (byte) 1, (byte) 0, false);
        // The first script sets tower 0 to 777 and leaves tower 1 at 400. The second sets tower
        // 1's maxHealth to 555. The last, with 50, gives tower 1 health 200, half of 400, and
        // tower 0 a maxHealth of 400.
        run(123, 5, 42, 0, -1, 0, 0, 777, 0);
        assertEquals(777, GameState.towers[0].health);
        assertEquals(400, GameState.towers[1].health);
        run(123, 5, 42, 0, 3, -1, -1, 555, 0);
        assertEquals(555, GameState.towers[1].maxHealth);
        run(123, 1, 58, 50, 0);
        assertEquals(400, GameState.towers[0].maxHealth);
        assertEquals(200, GameState.towers[1].health);
    }

    @Test
    public void goldCheckClearsRegister38() {
        Stats.registers[38] = 1;
        GameState.gold = 99;
        // Gold 99 leaves register 38 at 1, while gold 100 clears it.
        run(123, 1, 61, 10, 0);
        assertEquals(1, Stats.registers[38]);
        GameState.gold = 100;
        run(123, 1, 61, 10, 0);
        assertEquals(0, Stats.registers[38]);
    }

    @Test
    public void triggersTakeQueuedEventsThenConditionsOnce() {
        // After Stats.load nothing fires. The two posted events lead to the script checked next.
        // The event posted with 60000 does not fire at once. Setting register 26 fires once: the
        // following poll is false although the register stays 1. A poll after gameTime grows by
        // 61000 returns true again.
        Stats.load();
        assertFalse(Stats.pollInput());
        Stats.post(9999, 0);
        Stats.post(111, 0);
        assertTrue(Stats.pollInput());
        assertArrayEquals(new short[] { 123, 4, 54, 101, 112, 102, 113, 0 }, Stats.script);
        Stats.post(101, 60000);
        assertFalse(Stats.pollInput());
        Stats.registers[26] = 1;
        assertTrue(Stats.pollInput());
        assertEquals(306, Stats.script[3]);
        assertFalse(Stats.pollInput());
        Stats.registers[17] = 1;
        Stats.post(1000, 0);
        assertTrue(Stats.pollInput());
        assertEquals(59, Stats.script[2 + 4 + 11]);
        Stats.registers[1] = 3;
        assertTrue(Stats.pollInput());
        assertEquals(5, Stats.script[2]);
        GameState.gameTime += 61000;
        assertTrue(Stats.pollInput());
        assertEquals(44, Stats.script[2]);
    }

    @Test
    public void nextTurnSavesBelowTheCapAndStopsAtIt() {
        // From level 3 the turn moves to 4, records 4 as the campaign level and saves it in slot
        // 2. From level 11 it moves to 12, but slot 2 still holds 4. Gold grows on both turns.
        GameState.currentLevel = 3;
        GameState.gold = 0;
        GameState.rewardValue = 2000;
        RoutineRunner.nextTurn();
        assertEquals(4, GameState.currentLevel);
        assertEquals(4, GameState.campaignLevel);
        assertEquals(4, SaveStore.getInstance().load(2)[0]);
        int gold = GameState.gold;
        assertTrue(gold >= 1000);
        GameState.currentLevel = 11;
        RoutineRunner.nextTurn();
        assertEquals(12, GameState.currentLevel);
        assertEquals(4, SaveStore.getInstance().load(2)[0]);
        assertTrue(GameState.gold > gold);
    }

    @Test
    public void aSkirmishWinPaysTheBonusOfTheFirstTimeNotYetPassed() {
        // Against timestamps 3 and 6 with amounts 50 and 20, a timerElapsed of 45000 takes gold
        // from 0 to 200.
        GameState.skirmishMode = true;
        GameState.currentLevel = 10;
        GameState.timestampCount = 2;
        GameState.timestamps = new byte[] { 3, 6 };
        GameState.timestampAmounts = new byte[] { 50, 20 };
        GameState.timerElapsed = 45000;
        GameState.gold = 0;
        run(123, 0, 5);
        assertEquals(200, GameState.gold);
    }

    @Test
    public void saveSlotsAreWrittenReadRemovedAndReused() {
        SaveStore store = SaveStore.getInstance();
        // Slot 5 accepts a save and slot 6 refuses one. Slot 4 shows that a removed slot reads
        // null and counts as free, and that it can be written again, also with a different length.
        assertTrue(store.save(5, new byte[] { 9 }));
        assertArrayEquals(new byte[] { 9 }, store.load(5));
        assertFalse(store.save(6, new byte[] { 9 }));
        store.save(4, new byte[] { 1, 2 });
        assertArrayEquals(new byte[] { 1, 2 }, store.load(4));
        assertFalse(store.isSlotFree(4));
        store.remove(4);
        assertNull(store.load(4));
        assertTrue(store.isSlotFree(4));
        store.save(4, new byte[] { 3 });
        assertArrayEquals(new byte[] { 3 }, store.load(4));
        store.save(4, new byte[] { 4, 5 });
        assertArrayEquals(new byte[] { 4, 5 }, store.load(4));
    }
}

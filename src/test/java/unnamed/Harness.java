package unnamed;

import com.ea.sdk.SDKMIDlet;

import org.microemu.app.Headless;

/** Starts the real MIDlet in this JVM through MicroEmulator's headless runner and feeds it keys. */
final class Harness {
    /**
     * Raw key codes passed straight to the canvas key handlers.
     */
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, LEFT_SOFT = -21, RIGHT_SOFT = -22;
    static GameCanvas canvas;

    static synchronized void start() throws Exception {
        // The MIDlet starts once per JVM, and all test classes share that running game.
        if (canvas != null) {
            return;
        }
        // With in-memory record stores, saves do not outlive the JVM. The thread is a daemon so it
        // does not keep the JVM alive.
        Thread runner = new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory",
                "--propertiesjad", "game.jad", "com.ea.sdk.SDKMIDlet" }));
        runner.setDaemon(true);
        runner.start();
        java.lang.reflect.Field field = SDKMIDlet.class.getDeclaredField("canvas");
        field.setAccessible(true);
        // The canvas is a private field; a non-null engine means the game is ready.
        waitFor(() -> SDKMIDlet.instance != null && field.get(SDKMIDlet.instance) != null
                && ((GameCanvas) field.get(SDKMIDlet.instance)).engine != null, 20000);
        canvas = (GameCanvas) field.get(SDKMIDlet.instance);
        waitFor(() -> GameState.gameTime > 0 || GameState.scene == GameState.SCENE_TITLE, 5000);
    }

    /** The running MIDlet with the level's map loaded beside its title menu, for the rules tests. */
    static void startOnLevelMap() throws Exception {
        start();
        GameState.loadLevelSetup();
    }

    /** An empty level: no squads, shots or buildings, and the script registers zeroed. */
    static void clearLevel() {
        GameState.resetLevel();
        GameState.clearBoard();
        java.util.Arrays.fill(Stats.registers, (byte) 0);
    }

    /** From the title menu, a new game of that mode on the easy level, up to its first panel. */
    static void newGame(boolean skirmish) throws Exception {
        waitFor(() -> GameState.scene == GameState.SCENE_TITLE, 5000);
        GameState.selectionIndex = skirmish ? 1 : 0;
        // The first SELECT takes the mode; the second takes the easy level.
        press(SELECT);
        press(SELECT);
        waitFor(() -> GameState.scene == GameState.SCENE_PANEL, 8000);
    }

    /** From the level's first panel: the panel dismissed, the first choice taken, the battle begun. */
    static void toBattle() throws Exception {
        press(SELECT);
        waitFor(() -> GameState.scene == GameState.SCENE_CHOICE, 5000);
        press(SELECT);
        waitFor(() -> GameState.scene == GameState.SCENE_BASE, 5000);
        press(LEFT_SOFT);
        waitFor(() -> GameState.scene == GameState.SCENE_BATTLE && GameState.squadCounts[1] > 0, 5000);
    }

    /** Presses and releases a key, then lets the game loop take it. */
    static void press(int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        // The pause gives the game loop time to see the key before the next press.
        Thread.sleep(120);
    }

    static void waitFor(Check check, long millis) throws Exception {
        // Polls every 20 ms. An exception thrown by the check ends the wait at once.
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Unlike Supplier, ok may throw, so checks can use reflection directly.
     */
    interface Check {
        boolean ok() throws Exception;
    }
}

/*
 * Exercises the settings, difficulty, language, pause and product screens by pressing keys into
 * the running MIDlet, with each test starting from the title scene. Setup presses the right soft
 * key once if the game is elsewhere, then waits up to five seconds for the title. openSetting
 * walks the title menu until the highlighted text matches the settings entry, opens it, moves down
 * index rows and selects. itemText reads the private items array by reflection to find the text id
 * under selectionIndex.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ea.sdk.SDKMIDlet;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Before;
import org.junit.Test;

/** Each job of the settings and the platform, through the running MIDlet's title menu. */
public class SettingsTest {
    @Before
    public void title() throws Exception {
        Harness.start();
        if (GameState.scene != GameState.SCENE_TITLE) {
            Harness.press(Harness.RIGHT_SOFT);
        }
        Harness.waitFor(() -> GameState.scene == GameState.SCENE_TITLE, 5000);
    }

    /** Selects the title item that does the action, by walking the menu with the keys. */
    private static void openSetting(int index) throws Exception {
        // Resetting the selection first gives the walk a known starting item.
        GameState.selectionIndex = 0;
        // Item TXT_MENU + 4 is the one that opens the settings scene, as the assertion after the
        // select checks.
        while (!GameState.text(GameState.TXT_MENU + 4).equals(itemText())) {
            Harness.press(Harness.DOWN);
        }
        Harness.press(Harness.SELECT);
        assertEquals(GameState.SCENE_SETTINGS, GameState.scene);
        for (int i = 0; i < index; i++) {
            Harness.press(Harness.DOWN);
        }
        Harness.press(Harness.SELECT);
    }

    private static String itemText() throws Exception {
        Field items = GameState.class.getDeclaredField("items");
        items.setAccessible(true);
        // items holds a text id for each menu position, so the highlighted text is
        // text(items[selectionIndex]).
        return GameState.text(((int[]) items.get(null))[GameState.selectionIndex]);
    }

    @Test
    public void theChosenDifficultySetsTheSkirmishMoney() throws Exception {
        // Setting selection 1 directly opens the difficulty scene on select. One step down and
        // select should give code 1, named Normal, and 1200 gold once the panel scene appears.
        GameState.selectionIndex = 1;
        Harness.press(Harness.SELECT);
        assertEquals(GameState.SCENE_DIFFICULTY, GameState.scene);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.SELECT);
        Harness.waitFor(() -> GameState.scene == GameState.SCENE_PANEL, 8000);
        assertEquals(1, GameState.difficultyCode);
        assertEquals("Normal", GameState.difficultyName(GameState.difficulties[GameState.difficultyIndex]));
        assertEquals(1200, GameState.gold);
    }

    @Test
    public void turningSoundOffStopsThePlayingMusic() throws Exception {
        // The proxy serves as both Player and VolumeControl. getControl returns the proxy itself,
        // int and long methods return 0, and the rest return null.
        Object player = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Player.class, VolumeControl.class },
                (proxy, method, args) -> method.getName().equals("getControl") ? proxy
                        : method.getReturnType() == int.class ? 0 : method.getReturnType() == long.class ? 0L : null);
        Field players = SoundPlayer.class.getDeclaredField("players");
        players.setAccessible(true);
        ((SlotArray) players.get(null)).put(47, player);
        SoundPlayer.play(47);
        assertEquals(47, SoundPlayer.getPlayingIndex());
        // Settings row 0 turns sound off and stops the music, and play is then ignored, keeping
        // the index at -1. Selecting the same row again turns sound back on.
        openSetting(0);
        assertFalse(GameState.soundOn);
        assertEquals(-1, SoundPlayer.getPlayingIndex());
        SoundPlayer.play(47);
        assertEquals(-1, SoundPlayer.getPlayingIndex());
        Harness.press(Harness.SELECT);
        assertTrue(GameState.soundOn);
    }

    @Test
    public void vibrationIsTurnedOffAndOn() throws Exception {
        assertTrue(GameState.vibrationOn);
        // Row 1 toggles vibration the same way: one select turns it off and the next turns it on.
        openSetting(1);
        assertFalse(GameState.vibrationOn);
        Harness.press(Harness.SELECT);
        assertTrue(GameState.vibrationOn);
    }

    @Test
    public void theLanguageMenuSwitchesTheText() throws Exception {
        // Row 2 opens the language scene, and the second language gives French text back on the
        // title. setLocale(0) restores English for later tests.
        openSetting(2);
        assertEquals(GameState.SCENE_LANGUAGE, GameState.scene);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.SELECT);
        assertEquals(GameState.SCENE_TITLE, GameState.scene);
        assertEquals("Nouvelle campagne", GameState.text(GameState.TXT_MENU));
        assertEquals("Energie faible! Construisez une centrale.", GameState.text(306));
        Bootstrap.setLocale(0);
        assertEquals("New campaign", GameState.text(GameState.TXT_MENU));
    }

    @Test
    public void pauseStopsTheGameClockUntilAKey() throws Exception {
        // pause freezes gameTime. resume alone leaves the game paused and the clock still. Only
        // the next key press unpauses it, after which gameTime moves on within 200 ms.
        SDKMIDlet.instance.pause();
        long frozen = GameState.gameTime;
        Thread.sleep(300);
        SDKMIDlet.instance.resume();
        Thread.sleep(300);
        assertTrue(GameState.paused);
        assertEquals(frozen, GameState.gameTime);
        Harness.press(Harness.DOWN);
        assertFalse(GameState.paused);
        Thread.sleep(200);
        assertTrue(GameState.gameTime > frozen);
    }

    @Test
    public void theProductScreenIsBrowsedAndLeft() throws Exception {
        // Item TXT_MENU + 5 opens the product screen, whose object is read from GameState's
        // private moreGames field.
        while (!GameState.text(GameState.TXT_MENU + 5).equals(itemText())) {
            Harness.press(Harness.DOWN);
        }
        Harness.press(Harness.SELECT);
        assertEquals(GameState.SCENE_MORE_GAMES, GameState.scene);
        Field screen = GameState.class.getDeclaredField("moreGames");
        screen.setAccessible(true);
        ProductMenuScreen products = (ProductMenuScreen) screen.get(null);
        assertEquals(3, products.productIndexes.length);
        Field selected = ProductMenuScreen.class.getDeclaredField("selectedIndex");
        selected.setAccessible(true);
        // Right moves from 0 to 1, and two lefts reach 2, so the selection wraps over the three
        // products. The right soft key goes back to the title.
        Harness.press(Harness.RIGHT);
        assertEquals(1, selected.get(products));
        Harness.press(Harness.LEFT);
        Harness.press(Harness.LEFT);
        assertEquals(2, selected.get(products));
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(GameState.SCENE_TITLE, GameState.scene);
    }
}

/*
 * Checks that the started MIDlet shows the title menu in English at item 0, that down moves to
 * item 1, and that two ups from there wrap past the top.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void titleMenuComesUpWithItsTextAndTheKeysMoveIt() throws Exception {
        Harness.start();
        assertEquals(GameState.SCENE_TITLE, GameState.scene);
        assertEquals("New campaign", GameState.text(GameState.TXT_MENU));
        assertEquals(0, GameState.selectionIndex);
        Harness.press(Harness.DOWN);
        assertEquals(1, GameState.selectionIndex);
        Harness.press(Harness.UP);
        Harness.press(Harness.UP);
        assertTrue(GameState.selectionIndex > 1);
    }
}

/*
 * Checks how Bootstrap.setLocale swaps the text pages and how ProductMenuScreen reads its MG_
 * properties and answers keys, alongside the running MIDlet. field reads private members by
 * reflection, with a null target for static ones. screen builds a fresh ResourceScreen under a
 * proxied emulator whose getAppProperty answers from a map, and restores the real emulator before
 * returning. keys sets one key flag and runs one handleKeys pass, so each call acts as a single
 * press.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** Locale switching and the product screen's rules, beside the running MIDlet. */
public class PlatformRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    static Object field(Class<?> type, Object o, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void setLocaleReloadsOnlyThePagesThatAreLoaded() throws Exception {
        // pageData is static, so the null target reads it. Blanking page 2 shows that setLocale
        // leaves an unloaded page unloaded, and the finally block puts it back for later tests.
        byte[][] pages = (byte[][]) field(Bootstrap.class, null, "pageData");
        byte[] second = pages[2];
        pages[2] = null;
        try {
            assertTrue(Bootstrap.setLocale(1));
            assertEquals("Quitter", GameState.text(8));
            assertNull(pages[2]);
            // An out-of-range locale is refused with false and leaves the index at 1.
            assertFalse(Bootstrap.setLocale(5));
            assertEquals(1, Bootstrap.getLocaleIndex());
        } finally {
            pages[2] = second;
            // Restoring locale 0 even after a failure keeps the English text that the checks below
            // and other tests expect.
            Bootstrap.setLocale(0);
        }
        assertEquals("Exit", GameState.text(8));
        assertEquals("Power is low! Build a power plant.", GameState.text(306));
    }

    private static ProductMenuScreen screen(Map<String, String> properties) throws Exception {
        return screen(properties, true);
    }

    /**
     * With init true the screen's full set-up runs; with false only readAppProperties runs, which
     * is enough to read adMode.
     */
    private static ProductMenuScreen screen(Map<String, String> properties, boolean init) throws Exception {
        MicroEmulator real = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(real.getClass().getClassLoader(),
                new Class[] { MicroEmulator.class }, (proxy, method, args) -> method.getName().equals("getAppProperty")
                        ? properties.get(args[0]) : method.invoke(real, args)));
        try {
            ProductMenuScreen s = new ResourceScreen();
            s.resources = new Object[] { GameState.fontSheet, GameState.fontSheet, GameState.fontSheet, GameState.fontSheet, GameState.fontSheet };
            s.loadData(DataReader.loadBytes(GameState.RES_PRODUCTS));
            if (init) {
                s.init();
            } else {
                s.readAppProperties();
            }
            return s;
        } finally {
            // The real emulator is put back even if loading throws, so later code sees the
            // harness's properties again.
            MIDletBridge.setMicroEmulator(real);
        }
    }

    @Test
    public void productPropertiesSkipUnknownNamesAndKeepTheLogEntry() throws Exception {
        // NOPE is dropped from MG_PRODUCTS, leaving three entries: GAME2 becomes index 1, LOG -1
        // and GAME1 0. Each URI lands in its product's slot, and the spaces around the GAME2 buy
        // URI are trimmed.
        ProductMenuScreen s = screen(Map.of("MG_Impl", "WAP", "MG_PRODUCTS", "GAME2,NOPE,LOG,GAME1",
                "MG_BUYURI_GAME2", " http://localhost/b2 ", "MG_CATURI_LOG", "http://localhost/log"));
        assertEquals(2, s.adMode);
        assertArrayEquals(new int[] { 1, -1, 0 }, s.productIndexes);
        assertArrayEquals(new String[] { "http://localhost/b2", null, null }, (String[]) field(ProductMenuScreen.class, s, "buyUris"));
        assertArrayEquals(new String[] { null, "http://localhost/log", null }, (String[]) field(ProductMenuScreen.class, s, "catUris"));
        // Here wap with no MG_PRODUCTS gives adMode 0, as does banner even with a product listed.
        assertEquals(0, screen(Map.of("MG_Impl", "wap"), false).adMode);
        assertEquals(0, screen(Map.of("MG_Impl", "banner", "MG_PRODUCTS", "GAME1"), false).adMode);
    }

    private static int state(ProductMenuScreen s) throws Exception {
        return (Integer) field(ProductMenuScreen.class, s, "state");
    }

    private static void keys(ProductMenuScreen s, int flag) {
        s.setKeyFlag(flag);
        s.handleKeys();
    }

    @Test
    public void productKeysBrowseConfirmAndLeave() throws Exception {
        ProductMenuScreen s = screen(Map.of("MG_Impl", "static", "MG_PRODUCTS", "GAME1,GAME2,LOG"));
        // After init the selection is 0. Flag 0x20 takes it to 2 of the three products and 0x40
        // back to 0. Flag 0x4 enters state 2, where 0x1 changes nothing and 0x2 returns to state
        // 0.
        keys(s, 0x20);
        assertEquals(2, field(ProductMenuScreen.class, s, "selectedIndex"));
        keys(s, 0x40);
        assertEquals(0, field(ProductMenuScreen.class, s, "selectedIndex"));
        keys(s, 0x4);
        assertEquals(2, state(s));
        keys(s, 0x1);
        assertEquals(2, state(s));
        keys(s, 0x2);
        assertEquals(0, state(s));

        s = screen(Map.of("MG_Impl", "wapstatic", "MG_PRODUCTS", "GAME1", "MG_BUYURI_GAME1", "http://localhost/b1"));
        // With a buy URL for the only product, flag 0x1 enters state 1 and stores that URL in
        // selectedUrl. In state 0 a second 0x2 clears running, so the screen ends.
        keys(s, 0x1);
        assertEquals(1, state(s));
        assertEquals("http://localhost/b1", field(ProductMenuScreen.class, s, "selectedUrl"));
        keys(s, 0x2);
        assertEquals(0, state(s));
        assertTrue(s.running);
        keys(s, 0x2);
        assertFalse(s.running);
        // A name with no resource yields null from loadImage rather than an exception.
        assertNull(s.loadImage("missing"));

        // With only a buy URL, up and down keep the buy button, which select then opens.
        s = screen(Map.of("MG_Impl", "wap", "MG_PRODUCTS", "GAME1", "MG_BUYURI_GAME1", "http://localhost/b1"));
        keys(s, 0x8);
        keys(s, 0x1);
        assertEquals("http://localhost/b1", field(ProductMenuScreen.class, s, "selectedUrl"));
    }
}

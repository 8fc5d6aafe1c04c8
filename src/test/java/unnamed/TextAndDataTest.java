/*
 * Checks the lower-level pieces start-up relies on: Bootstrap's text lookup, line wrapping and
 * locale choice, DataReader's access to packed resource rows, and EncodedString's joining and
 * substitution. Tests share the harness-started MIDlet. Those that replace the loaded charset or
 * the emulator restore them in a finally block. text converts the character run for an id into a
 * Java string.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** The rules the start rests on: text pages, wrapping, locale choice, the packed data, strings. */
public class TextAndDataTest {
    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    private static String text(int id) {
        return Bootstrap.getCharRun(id, null).toString();
    }

    @Test
    public void charRunsComeFromBothPages() {
        assertEquals("Exit", text(8));
        // Id 159 yields an empty run rather than null, so its length is 0.
        assertEquals(0, Bootstrap.getCharRun(159, null).length);
        assertEquals("There is no link for this entry.", text(160));
        assertEquals("Power is low! Build a power plant.", text(306));
        // getPageRun(locale, 0) reads entry 0 of each locale's page, which holds that language's
        // own name.
        assertEquals("English", Bootstrap.getPageRun(0, 0, null).toString());
        assertEquals("Francais", Bootstrap.getPageRun(1, 0, null).toString());
    }

    @Test
    public void wrapLinesBreaksAtBarsAndSpaces() {
        Bootstrap.load(GameState.fontSheet);
        EncodedString s = EncodedString.fromString("one two|three four", 1);
        // In "one two|three four", max is one pixel wider than "one two". The result is three
        // lines starting at 0, 8 and 14, ending at 18, then the '|' terminator. The bar forces the
        // break at 8, and "three four" is too wide, so it breaks at the space.
        int max = Bootstrap.measureWidth(EncodedString.fromString("one two", 1)) + 1;
        short[] lines = Bootstrap.wrapLines(s, null, max, (short) 0);
        assertArrayEquals(new short[] { 3, 0, 8, 14, 18, '|' }, lines);
        short[] one = Bootstrap.wrapLines(EncodedString.fromString("one", 1), null, 200, (short) 0);
        // Text that fits on one line gives a count of 1, start 0 and end 3.
        assertArrayEquals(new short[] { 1, 0, 3, '|' }, one);
        // A binary-search charset with 'a' and 'b' 5 wide and a 4 wide missing glyph: one-byte
        // text is wrapped through its mapping, as drawText draws it.
        Bootstrap.load(new Object[] { null, new byte[] { 0, 10, 0, 8, 2, 4, 0 }, new short[] { 'a', 'b', 0 },
                new short[] { 0, 2, 4 }, new byte[] { 5, 0, 5, 0, 4, 0 } });
        try {
            // Here "ab" is 10 wide and "ab " 14, but "ab ba" is 24, so with width 14 the lines
            // start at 0 and 3 and end at 5.
            assertArrayEquals(new short[] { 2, 0, 3, 5, '|' }, Bootstrap.wrapLines(EncodedString.fromString("ab ba", 1), null, 14, (short) 0));
        } finally {
            // Reloading the game's font sheet returns measuring and drawing to the real charset.
            Bootstrap.load(GameState.fontSheet);
        }
    }

    private static int choose(String force, String device, int given) {
        MicroEmulator real = MIDletBridge.getMicroEmulator();
        // Only Force-Locale is faked, and every other call reaches the real emulator. The device
        // locale comes from the microedition.locale system property.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass(real), new Class[] { MicroEmulator.class },
                (proxy, method, args) -> method.getName().equals("getAppProperty") && "Force-Locale".equals(args[0])
                        ? force : method.invoke(real, args)));
        System.setProperty("microedition.locale", device);
        try {
            return Bootstrap.chooseLocale(given);
        } finally {
            MIDletBridge.setMicroEmulator(real);
        }
    }

    private static ClassLoader getClass(Object o) {
        return o.getClass().getClassLoader();
    }

    @Test
    public void chooseLocaleTakesEachForceLocaleForm() {
        // Without a force value, fr-FR gives 1 and de-DE gives -1. Unknown values such as x or de
        // fall back to the device language. fr forces French, and auto-fr uses the device language
        // when known and French otherwise. menu gives -2, but MENU on device en gives -1. A given
        // locale of 0 is kept even when fr is forced.
        assertEquals(1, choose(null, "fr-FR", -1));
        assertEquals(1, choose("x", "fr-CA", -1));
        assertEquals(-1, choose(null, "de-DE", -1));
        assertEquals(1, choose("fr", "en-US", -1));
        assertEquals(0, choose("de", "en-GB", -1));
        assertEquals(0, choose("auto-fr", "en-US", -1));
        assertEquals(1, choose("auto-fr", "de-DE", -1));
        assertEquals(-2, choose("menu", "fr-FR", -1));
        assertEquals(-1, choose("MENU", "en", -1));
        assertEquals(0, choose("fr", "fr-FR", 0));
    }

    @Test
    public void dataReaderResolvesRowsAndStopsAtTheirEnd() throws Exception {
        // Row 0 starts with a 0 byte, row 47 holds 26 bytes starting with 'M', and row 17 is
        // empty. Loading a row twice gives equal contents.
        byte[] header = DataReader.loadBytes(0);
        assertEquals(0, header[0]);
        byte[] music = DataReader.loadBytes(47);
        assertEquals('M', music[0]);
        assertEquals(26, music.length);
        assertEquals(0, DataReader.loadBytes(17).length);
        assertArrayEquals(header, DataReader.loadBytes(0));
        DataReader reader = new DataReader(72);
        assertEquals(3, DataReader.readUnsignedByte());
        assertEquals(0, reader.readUnsignedShort());
        assertEquals(0, reader.readUnsignedShort());
        assertEquals(24, reader.readUnsignedShort());
        reader.skip(6);
        // After the byte, the three shorts and the skip of 6, available reports one byte left in
        // row 72.
        assertEquals(1, reader.available());
        reader = new DataReader(47);
        // A 40-byte buffer receives only the row's 26 bytes, and the next read returns -1 at the
        // row's end. Reading through the stream leaves what loadBytes returns for the row
        // unchanged.
        assertEquals(26, reader.read(new byte[40]));
        assertEquals(-1, reader.read());
        assertArrayEquals(music, DataReader.loadBytes(47));
    }

    @Test
    public void encodedStringsConcatAndSubstitute() {
        EncodedString a = EncodedString.fromString("ab", 1);
        assertEquals("abcd", a.concat(EncodedString.fromString("cd", 1)).toString());
        EncodedString wide = Bootstrap.getPageRun(0, 0, null);
        assertEquals("English!", wide.concat(EncodedString.fromString("!", 1)).toString());
        // Joining onto the wide page run works, but a.concat(wide) returns a itself, so a one-byte
        // string does not take in a wide run.
        assertSame(a, a.concat(wide));
        // substitute replaces \0 with the argument and turns an escaped backslash into one
        // backslash. \x and \1 stay as written, and a string with no \0 comes back as the same
        // object.
        assertEquals("aXYb", EncodedString.fromString("a\\0b", 1).substitute("XY").toString());
        assertEquals("5\\ off \\x", EncodedString.fromString("5\\\\ off \\x", 1).substitute("-").toString());
        EncodedString plain = EncodedString.fromString("plain", 1);
        assertSame(plain, plain.substitute("z"));
        assertEquals("English!", wide.append("!").toString());
        assertEquals("a\\1b", EncodedString.fromString("a\\1b\\0", 1).substitute("").toString());
        EncodedString two = new EncodedString();
        // Bytes come in pairs, high byte first, so 4 characters take 8 bytes and the pair 1,'A' is
        // U+0141. Substitution works on these pairs as well.
        two.bytes = new byte[] { 0, 'a', 0, '\\', 0, '0', 1, 'A' };
        two.length = 4;
        assertEquals("aXY\u0141", two.substitute("XY").toString());
        EncodedString flagged = EncodedString.fromString("a\\0", 1);
        // With encoding set to 0x81, the one-byte text still has its \0 replaced.
        flagged.encoding = (byte) 0x81;
        assertEquals("aXY", flagged.substitute("XY").toString());
    }
}

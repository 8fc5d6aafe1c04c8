/*
 * Builds every resource the game loads and writes them as files into the directory named by the
 * first argument. main fills the shared map `rows`, keyed by resource id, with encoded images,
 * sprite sheets, text and font headers, map tables, the mission script and other tables. texts,
 * font and map put their own rows as a side effect instead of returning bytes. index must run
 * last: it concatenates all rows in id order into one data file and writes the table of offsets
 * into it. Out is the byte builder every encoder shares; the index, sheets and map use
 * little-endian fields, while the text, font, mission and product tables use big-endian ones.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Writes every resource the game reads, in the formats its readers expect: the /index packing of
 * DataReader with its data file, the text header and the per-locale text files, the font, the
 * sprite sheets, the map, the mission script and skirmish data, the product data, and placeholder
 * images and MIDI. Art is plain colour blocks and the music is silent.
 * Run: java generator/ResourceGen.java src/main/resources
 */
public class ResourceGen {
    /**
     * Output directory, set by main before any write call; write resolves names such as "/_d"
     * against it.
     */
    static File out;
    /**
     * Encoded rows keyed by resource id; ids that never get an entry, such as 17 or 22 to 46,
     * still get an offset in the index and span zero bytes in the data file.
     */
    static final Map<Integer, byte[]> rows = new HashMap<>();

    public static void main(String[] args) throws IOException {
        // args[0] is required; without an argument the array access throws before anything is
        // written.
        out = new File(args[0]);
        out.mkdirs();
        texts();
        font();
        // Built once: its image becomes row 10, and every Sheet module refers to block positions
        // inside it.
        BufferedImage atlas = atlas();
        rows.put(10, png(atlas));
        rows.put(3, panelSheet());
        // Row 4 has the same 240x299 size and colour that GameState.drawDefaultBackground fills
        // when no background image is loaded.
        rows.put(4, png(plain(240, 299, 0x203018)));
        rows.put(5, mission());
        rows.put(6, skirmish());
        // The two unit sheets are identical except for the atlas block used for the body, 2 here
        // and 3 for row 8.
        rows.put(7, unitSheet(2));
        rows.put(8, unitSheet(3));
        rows.put(9, headSheet());
        rows.put(11, buildingSheet());
        rows.put(12, turretSheet());
        rows.put(13, explosionSheet());
        rows.put(14, effectSheet());
        rows.put(15, objectSheet());
        map();
        rows.put(21, products());
        // Both music rows hold the same silent MIDI bytes.
        rows.put(47, midi());
        rows.put(48, midi());
        for (String name : new String[] { "game1", "game2", "log" }) {
            // These three images are loose files outside the index; "log" gets a different colour
            // from the other two.
            write("/" + name + ".png", png(plain(120, 60, name.equals("log") ? 0x3060A0 : 0x60A030)));
        }
        // Must come after every rows.put, because index reads the whole map once.
        index();
    }

    // ------------------------------------------------------------------ packing

    /** One data file "/_d" holding rows 0..max, and the /index that DataReader resolves them by. */
    static void index() throws IOException {
        // One offset slot for each id from 0 up to the highest id; map() adds row 72, so there are
        // 73 slots here.
        int count = rows.keySet().stream().max(Integer::compare).get() + 1;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] offsets = new int[count];
        for (int i = 0; i < count; i++) {
            // Each slot records where its row starts, so an id with no row gets the same offset as
            // the next row and spans zero bytes.
            offsets[i] = data.size();
            if (rows.containsKey(i)) {
                data.write(rows.get(i));
            }
        }
        write("/_d", data.toByteArray());
        Out ix = new Out();
        // A fixed header, then one file entry: a name length of 1, the name byte 'd', the last row
        // id, the data file's total size in four bytes, and zero fields after that.
        ix.le(1, 2).le(4, 1).le(0, 1);
        ix.le(1, 1).b('d').le(count - 1, 2).le(data.size(), 4).le(0, 4).le(0, 1).le(0, 2);
        // The offset count, followed by one four-byte offset per row in id order.
        ix.le(count, 2);
        for (int offset : offsets) {
            ix.le(offset, 4);
        }
        write("/index", ix.bytes());
    }

    /**
     * try-with-resources closes the stream even when the write throws; an existing file of the
     * same name is overwritten.
     */
    static void write(String name, byte[] bytes) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(bytes);
        }
    }

    /**
     * Growing byte buffer whose writers all return this, so fields can be chained in file order.
     */
    static class Out {
        ByteArrayOutputStream b = new ByteArrayOutputStream();

        /**
         * Only the low eight bits are kept, so negative values are stored as two's complement; for
         * example b(-3) writes 0xFD.
         */
        Out b(int v) {
            b.write(v);
            return this;
        }

        /**
         * Writes the n low bytes of v, least significant first; le(0x1234, 2) gives 0x34, 0x12,
         * and bits above n bytes are dropped.
         */
        Out le(int v, int n) {
            for (int i = 0; i < n; i++) {
                b.write(v >> (8 * i));
            }
            return this;
        }

        /**
         * Always two bytes, high byte first; be(300) gives 0x01, 0x2C.
         */
        Out be(int v) {
            b.write(v >> 8);
            b.write(v);
            return this;
        }

        Out raw(byte[] bytes) {
            b.write(bytes, 0, bytes.length);
            return this;
        }

        byte[] bytes() {
            return b.toByteArray();
        }
    }

    // ------------------------------------------------------------------ text

    static final String[] LOCALES = { "en", "fr" };
    /**
     * Parallel to LOCALES: entry l is the display name of the locale coded LOCALES[l].
     */
    static final String[] LOCALE_NAMES = { "English", "Francais" };
    /**
     * Ids 1 to 159 go on the first page and 160 to LAST_ID on the second; LAST_ID is the highest
     * text id written.
     */
    static final int PAGE_SPLIT = 160, LAST_ID = 306;

    /**
     * Maps text id to string. Any id between 1 and LAST_ID that is not put here is written as an
     * empty string by texts().
     */
    static Map<Integer, String> english() {
        Map<Integer, String> t = new HashMap<>();
        // Entry i becomes text id i + 1, so "FIELD COMMAND" is id 1 and "New campaign" id 2; the
        // empty strings only hold places, so the ids after them line up with GameState's TXT_
        // constants (for example "Headquarters" at 36 and "Base" at 50).
        String[] menu = { "FIELD COMMAND", "New campaign", "New skirmish", "Continue campaign",
                "Continue skirmish", "Settings", "More games", "Exit", "Sound: on", "Sound: off",
                "Vibration: on", "Vibration: off", "Language", "Back", "Choose difficulty", "Easy",
                "Normal", "Hard", "Gold", "Power", "Level", "Time", "Menu", "", "Battle", "", "Sell",
                "Repair", "", "Not enough gold", "That cell is taken", "Paused - press a key", "Squad",
                "", "Strikes", "Headquarters", "Power plant", "Barracks", "Gun turret", "Depot",
                "Radar", "Workshop", "Missile silo", "Bunker", "Command post", "",
                "All levels complete!", "", "", "Base" };
        for (int i = 0; i < menu.length; i++) {
            t.put(i + 1, menu[i]);
        }
        t.put(71, "a gentle start");
        t.put(72, "a fair fight");
        t.put(73, "a hard fight");
        // Ids 74 to 82 become "Operation 1" to "Operation 9".
        for (int i = 74; i <= 82; i++) {
            t.put(i, "Operation " + (i - 73));
        }
        t.put(83, "Alpha");
        t.put(84, "Bravo");
        // The Java literal holds a backslash followed by '0', and it is stored as is.
        t.put(91, "Expect \\0.");
        t.put(92, "Difficulty:");
        t.put(93, "Level summary");
        t.put(94, "Your squads:");
        t.put(95, "small waves");
        t.put(96, "steady waves");
        t.put(97, "heavy waves");
        t.put(104, "Skirmish: easy");
        t.put(105, "Skirmish: normal");
        t.put(106, "Skirmish: hard");
        t.put(110, "Prepare your defences!");
        t.put(111, "Enemy forces are on the way. Build your base, then press Battle.");
        t.put(112, "Take an air strike");
        t.put(113, "Take an artillery strike");
        t.put(144, "Keep your power plants running.");
        t.put(150, "mode");
        String[] more = { "There is no link for this entry.", "More from us", "Browse", "Catalogue",
                "Open the link? The game will close.", "Select", "Back", "Yes", "No", "MORE GAMES",
                "Buy", "Game One", "Game Two", "Catalogue", "Catalogue", "A puzzle game.",
                "A racing game." };
        // The 17 entries become ids 160 to 176, the range that products() refers to.
        for (int i = 0; i < more.length; i++) {
            t.put(160 + i, more[i]);
        }
        // Id 306 is LAST_ID and is the text that the mission script's last conditions-only trigger
        // passes to routine 2.
        t.put(306, "Power is low! Build a power plant.");
        return t;
    }

    static Map<Integer, String> french() {
        // Starts from the English map, so every id it does not override keeps its English text and
        // both locales have the same ids.
        Map<Integer, String> t = english();
        String[] menu = { "COMMANDEMENT", "Nouvelle campagne", "Nouvelle escarmouche",
                "Reprendre la campagne", "Reprendre l'escarmouche", "Options", "Plus de jeux",
                "Quitter", "Son: oui", "Son: non", "Vibreur: oui", "Vibreur: non", "Langue", "Retour",
                "Choisir la difficulte", "Facile", "Normal", "Difficile", "Or", "Energie", "Niveau",
                "Temps", "Menu", "", "Combat", "", "Vendre", "Reparer", "", "Pas assez d'or",
                "Case occupee", "Pause - appuyez sur une touche", "Escouade", "", "Frappes", "QG",
                "Centrale", "Caserne", "Tourelle", "Depot", "Radar", "Atelier", "Silo", "Bunker",
                "Poste de commande", "", "Tous les niveaux finis!", "", "", "Base" };
        for (int i = 0; i < menu.length; i++) {
            t.put(i + 1, menu[i]);
        }
        t.put(110, "Preparez vos defenses!");
        t.put(111, "L'ennemi arrive. Construisez votre base, puis lancez le combat.");
        t.put(112, "Frappe aerienne");
        t.put(113, "Frappe d'artillerie");
        t.put(306, "Energie faible! Construisez une centrale.");
        return t;
    }

    /** The text header (row 0) and one file "/t_xx" per locale, in two pages after the base page. */
    static void texts() throws IOException {
        // The list order must match LOCALES, since index l picks both the file name and the
        // strings.
        List<Map<Integer, String>> locales = List.of(english(), french());
        // Half-open id ranges [1, 160) and [160, 307), which hold 159 and 147 ids; id 0 is in
        // neither page.
        int[][] pages = { { 1, PAGE_SPLIT }, { PAGE_SPLIT, LAST_ID + 1 } };
        int[][] sizes = new int[LOCALES.length][pages.length];
        for (int l = 0; l < LOCALES.length; l++) {
            Out file = new Out();
            for (int p = 0; p < pages.length; p++) {
                Out offsets = new Out();
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                for (int id = pages[p][0]; id < pages[p][1]; id++) {
                    // Before each string comes its start offset within the page data, as two
                    // bytes.
                    offsets.be(data.size());
                    // ISO-8859-1 gives one byte per character; a missing id writes zero bytes, so
                    // its start and end offsets are equal.
                    byte[] s = locales.get(l).getOrDefault(id, "").getBytes("ISO-8859-1");
                    data.write(s, 0, s.length);
                }
                // A closing offset, so a page of k strings has k + 1 offsets and string i spans
                // offset i to offset i + 1; the first page has 160 offsets, 320 bytes, before its
                // data.
                offsets.be(data.size());
                // Kept for the header, which lists each locale's data size per page.
                sizes[l][p] = data.size();
                file.raw(offsets.bytes()).raw(data.toByteArray());
            }
            write("/t_" + LOCALES[l], file.bytes());
        }
        Out h = new Out();
        // Two zero bytes, the 16-bit value 1, the locale count, then the page count written twice.
        h.b(0).b(0).be(1).b(LOCALES.length).b(pages.length).b(pages.length);
        int base = 0;
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        for (int l = 0; l < LOCALES.length; l++) {
            // The locale code padded with spaces to five ASCII bytes ("en" becomes "en" and three
            // spaces), then a 1 and the locale's index.
            h.raw(String.format("%-5s", LOCALES[l]).getBytes("US-ASCII")).b(1).b(l);
            // UTF-16BE uses two bytes per character, so "English" takes bytes 0 to 14 of the names
            // block and "Francais" bytes 14 to 30; the start and end offsets record these spans.
            byte[] name = LOCALE_NAMES[l].getBytes("UTF-16BE");
            h.be(base).be(base + name.length);
            base += name.length;
            names.write(name, 0, name.length);
        }
        h.raw(names.toByteArray());
        for (int p = 0; p < pages.length; p++) {
            // For each page, its 1-based number, its id count (159, then 147) and each locale's
            // data size for that page.
            h.b(p + 1).be(pages[p][1] - pages[p][0]);
            for (int l = 0; l < LOCALES.length; l++) {
                h.be(sizes[l][p]);
            }
        }
        rows.put(0, h.bytes());
    }

    /** The font pack: header (row 1) with a direct byte map, and the glyph image (row 2). */
    static void font() throws IOException {
        // The glyphs are drawn with the platform's sans-serif font at 12 points and no
        // antialiasing, so each pixel is fully on or off.
        Font f = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(f);
        int ascent = fm.getAscent() - 2, descent = fm.getDescent();
        int height = ascent + descent;
        BufferedImage img = new BufferedImage(256, 128, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setFont(f);
        g.setColor(Color.WHITE);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        // 95 glyphs, for the printable ASCII codes 32 to 126.
        int n = 126 - 32 + 1;
        Out glyphs = new Out();
        // One extra entry at the end, filled with n after the loop.
        int[] starts = new int[n + 1];
        int x = 0, y = 0, records = 0;
        for (int i = 0; i < n; i++) {
            char c = (char) (32 + i);
            int w = fm.charWidth(c);
            // bytes() returns a copy of the buffer, so its length is the byte offset where record
            // i begins.
            starts[i] = glyphs.bytes().length;
            if (c == ' ') {
                // The space gets a two-byte record, its width and a 0, and nothing is drawn for
                // it.
                glyphs.b(w).b(0);
                continue;
            }
            // Starts a new row, one line height lower, when the glyph would pass the 256-pixel
            // width of the image.
            if (x + w > 256) {
                x = 0;
                y += height;
            }
            // drawString places the baseline, so adding ascent puts the glyph's top at y.
            g.drawString(String.valueOf(c), x, y + ascent);
            // An eight-byte record of one-byte fields: w + 1, a 1 where the space record has 0,
            // the glyph's x and y in the image, 0, -descent, w and height.
            glyphs.b(w + 1).b(1).b(x).b(y).b(0).b(-descent).b(w).b(height);
            records++;
            x += w;
        }
        // The last entry holds n, and the check below throws if any real offset equals it; here
        // the offsets run 0, 2, 10, 18 and so on.
        starts[n] = n;
        for (int i = 0; i < n; i++) {
            if (starts[i] == n) {
                throw new IllegalStateException("a glyph offset equals the NO_CHAR mark");
            }
        }
        byte[] data = glyphs.bytes();
        int imageless = (data.length - 6 * records) / 2;
        Out h = new Out();
        // Font header fields, followed by the counts n, n - imageless and records as two-byte
        // values.
        h.b(0x11).b(1).b(height).b(2).b(ascent).b(descent).b(4).be(n).be(n - imageless).be(records);
        // A direct byte map with 96 entries: entry i holds character code 32 + i, and the final
        // entry is 0.
        for (int i = 0; i <= n; i++) {
            h.b(i < n ? 32 + i : 0);
        }
        // The 96 two-byte record offsets, in the same order as the byte map.
        for (int s : starts) {
            h.be(s);
        }
        // The glyph records, then eight zero bytes.
        h.raw(data).raw(new byte[8]);
        rows.put(1, h.bytes());
        rows.put(2, png(img));
    }

    // ------------------------------------------------------------------ art

    static final int[] COLORS = { 0x808080, 0x206020, 0x3060FF, 0xE03020, 0xFFFFFF, 0xFFE000,
            0xFF8000, 0x202020, 0xC04080, 0x40C0C0, 0x8040C0, 0xC0C040, 0x4080C0, 0xA06030,
            0x60A060, 0xA0A0A0 };

    /** 16 colour blocks of 32x32 in a 256x64 image; every sheet cuts its modules from it. */
    static BufferedImage atlas() {
        // Eight columns and two rows of 32-pixel blocks; colour c sits at (c % 8 * 32, c / 8 *
        // 32), so c = 13 starts at (160, 32).
        BufferedImage img = new BufferedImage(256, 64, BufferedImage.TYPE_INT_RGB);
        for (int c = 0; c < 16; c++) {
            for (int y = 0; y < 32; y++) {
                for (int x = 0; x < 32; x++) {
                    img.setRGB(c % 8 * 32 + x, c / 8 * 32 + y, COLORS[c]);
                }
            }
        }
        return img;
    }

    /**
     * A w by h image filled with one RGB colour.
     */
    static BufferedImage plain(int w, int h, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        return img;
    }

    /**
     * Encodes the image through ImageIO's PNG writer into memory.
     */
    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /** A Skeleton sheet: modules cut from the atlas, frames of modules with hotspots, sequences. */
    static class Sheet {
        /**
         * Each module is atlas x, atlas y, width and height; each frame holds a parts array and a
         * hotspots array; each sequence is a loop flag followed by pairs of frame id and delay.
         */
        List<int[]> modules = new ArrayList<>();
        List<int[][]> frames = new ArrayList<>();
        List<int[]> sequences = new ArrayList<>();

        /**
         * Uses the same block position formula as atlas(). Every size used in this file is at most
         * 32, so a module stays inside its block and uses its top-left w by h pixels.
         */
        int module(int color, int w, int h) {
            modules.add(new int[] { color % 8 * 32, color / 8 * 32, w, h });
            return modules.size() - 1;
        }

        /** parts: module, x, y per part; hotspots: x, y per hotspot. */
        int frame(int[] parts, int... hotspots) {
            // Frame ids count from 0 in the order frames are added, and the sequences refer to
            // them by these ids.
            frames.add(new int[][] { parts, hotspots });
            return frames.size() - 1;
        }

        /** loop flag, then frame id and delay per frame. */
        void sequence(int loop, int... frameDelays) {
            // Copies the pairs after the flag, so s holds an odd number of values: flag, frame,
            // delay, frame, delay and so on.
            int[] s = new int[frameDelays.length + 1];
            s[0] = loop;
            System.arraycopy(frameDelays, 0, s, 1, frameDelays.length);
            sequences.add(s);
        }

        byte[] bytes() {
            Out o = new Out();
            // Four zero bytes, then the module count as one byte, so a sheet can hold at most 255
            // modules.
            o.le(0, 4).b(modules.size());
            for (int[] m : modules) {
                o.le(m[0], 2).le(m[1], 2).le(m[2], 2).le(m[3], 2);
            }
            o.b(frames.size());
            for (int[][] f : frames) {
                // Part count (three values per part), then each part as a module index byte,
                // two-byte x and y, and a zero byte; negative offsets go out as 16-bit two's
                // complement.
                o.b(f[0].length / 3);
                for (int i = 0; i < f[0].length; i += 3) {
                    o.b(f[0][i]).le(f[0][i + 1], 2).le(f[0][i + 2], 2).b(0);
                }
                // Hotspot count (two values per hotspot), then each coordinate as two bytes.
                o.b(f[1].length / 2);
                for (int v : f[1]) {
                    o.le(v, 2);
                }
            }
            o.b(sequences.size());
            for (int[] s : sequences) {
                // Loop flag, frame count, then per frame its id, two zero 16-bit fields, its delay
                // and a zero byte.
                o.b(s[0]).b((s.length - 1) / 2);
                for (int i = 1; i < s.length; i += 2) {
                    o.b(s[i]).le(0, 2).le(0, 2).b(s[i + 1]).b(0);
                }
            }
            return o.bytes();
        }
    }

    /**
     * Eight unit steps going clockwise from straight up, with y growing downward: up, up-right,
     * right, down-right, down, down-left, left, up-left.
     */
    static final int[][] FACING = { { 0, -1 }, { 1, -1 }, { 1, 0 }, { 1, 1 }, { 0, 1 }, { -1, 1 }, { -1, 0 }, { -1, -1 } };

    /** Units: 0-7 standing by facing, 8 turning (two frames a facing), 9-15 walking by facing 1-7. */
    static byte[] unitSheet(int color) {
        Sheet s = new Sheet();
        int body = s.module(color, 10, 10);
        int dot = s.module(4, 2, 2);
        // Frames 0-7 are step 0 and frames 8-15 step 1, which lifts the dot and body one pixel
        // higher.
        for (int step = 0; step < 2; step++) {
            for (int f = 0; f < 8; f++) {
                int dx = FACING[f][0], dy = FACING[f][1];
                // A 2x2 dot four pixels toward the facing and a 10x10 body centred above the
                // origin; for facing 2 (right) the dot sits at (3, -6) and the hotspots are (0,
                // -5) and (4, -5).
                s.frame(new int[] { dot, -1 + 4 * dx, -6 + 4 * dy - step, body, -5, -10 - step },
                        0, -5, 4 * dx, -5 + 4 * dy);
            }
        }
        for (int f = 0; f < 8; f++) {
            s.sequence(0, f, 1);
        }
        int[] turn = new int[32];
        // Sequence 8 lists frames 0,0,1,1,...,7,7, each with delay 1, so the turn passes through
        // every facing twice.
        for (int i = 0; i < 16; i++) {
            turn[2 * i] = i >> 1;
            turn[2 * i + 1] = 1;
        }
        s.sequence(0, turn);
        // Sequences 9-15 alternate frame f and its raised copy 8 + f with delay 3; facing 0 gets
        // no walking sequence.
        for (int f = 1; f < 8; f++) {
            s.sequence(0, f, 3, 8 + f, 3);
        }
        return s.bytes();
    }

    static byte[] headSheet() {
        Sheet s = new Sheet();
        int head = s.module(5, 6, 6);
        int barrel = s.module(7, 2, 2);
        for (int f = 0; f < 8; f++) {
            int dx = FACING[f][0], dy = FACING[f][1];
            // The barrel is five pixels out along the facing and the head a 6x6 block above the
            // origin; the hotspot is six pixels out, for example (6, -8) for facing 2.
            s.frame(new int[] { barrel, -1 + 5 * dx, -9 + 5 * dy, head, -3, -11 }, 6 * dx, -8 + 6 * dy);
            s.sequence(0, f, 1);
        }
        return s.bytes();
    }

    /** Buildings: frames 0-9 by type, 10 construction, 11-20 unpowered; hotspots aim, turret. */
    static byte[] buildingSheet() {
        Sheet s = new Sheet();
        int dark = s.module(7, 8, 8);
        int site = s.module(13, 24, 8);
        int[] blocks = new int[10];
        for (int t = 0; t < 10; t++) {
            // Type 0 uses block 6 at 28x24, type 1 block 5, and types 2-9 blocks 8-15, each at
            // 24x20.
            blocks[t] = s.module(t == 0 ? 6 : t == 1 ? 5 : 6 + t, t == 0 ? 28 : 24, t == 0 ? 24 : 20);
        }
        for (int t = 0; t < 10; t++) {
            // Each block is centred horizontally and ends two pixels below the origin, for example
            // x -14 to 14 and y -22 to 2 for type 0. Every frame gets the same two hotspots.
            s.frame(new int[] { blocks[t], t == 0 ? -14 : -12, t == 0 ? -22 : -18 }, 0, -8, 0, -12);
        }
        s.frame(new int[] { site, -12, -8 }, 0, -4, 0, -6);
        for (int t = 0; t < 10; t++) {
            // Frames 11-20 repeat frames 0-9 with the dark 8x8 module added before the block in
            // the part list.
            s.frame(new int[] { dark, -4, -12, blocks[t], t == 0 ? -14 : -12, t == 0 ? -22 : -18 }, 0, -8, 0, -12);
        }
        // Sequence f shows frame f alone, for all 21 frames.
        for (int f = 0; f < 21; f++) {
            s.sequence(0, f, 1);
        }
        return s.bytes();
    }

    static byte[] turretSheet() {
        Sheet s = new Sheet();
        int base = s.module(4, 8, 8);
        int barrel = s.module(7, 3, 3);
        for (int f = 0; f < 8; f++) {
            int dx = FACING[f][0], dy = FACING[f][1];
            // The barrel is six pixels out along the facing over an 8x8 base, and the hotspot is
            // seven pixels out.
            s.frame(new int[] { barrel, -1 + 6 * dx, -1 + 6 * dy, base, -4, -4 }, 7 * dx, 7 * dy);
            s.sequence(0, f, 1);
        }
        return s.bytes();
    }

    static byte[] explosionSheet() {
        Sheet s = new Sheet();
        for (int i = 0; i < 7; i++) {
            // Sizes 4, 7, ..., 22, the first four from block 5 and the rest from block 6. No
            // sequences are added, so the sequence count is 0.
            int size = 4 + 3 * i;
            s.frame(new int[] { s.module(i < 4 ? 5 : 6, size, size), -size / 2, -size / 2 });
        }
        return s.bytes();
    }

    /** Effects: 0 a large blast, 1 smoke, 2 debris; each plays once. */
    static byte[] effectSheet() {
        Sheet s = new Sheet();
        for (int i = 0; i < 5; i++) {
            // Frames 0-4 are blast squares of 8 to 32 pixels, frames 5-7 smoke squares of 6, 10
            // and 14 that also move 0, 2 and 4 pixels up, and frames 8 and 9 two spreads of three
            // chips.
            int size = 8 + 6 * i;
            s.frame(new int[] { s.module(6, size, size), -size / 2, -size / 2 });
        }
        for (int i = 0; i < 3; i++) {
            int size = 6 + 4 * i;
            s.frame(new int[] { s.module(0, size, size), -size / 2, -size / 2 - 2 * i });
        }
        int chip = s.module(13, 3, 3);
        s.frame(new int[] { chip, -5, -2, chip, 3, -4, chip, 0, 3 });
        s.frame(new int[] { chip, -8, -4, chip, 6, -7, chip, 1, 6 });
        // Sequence 0 plays frames 0-4 with delay 2 (GameState.strike uses it), sequence 1 frames
        // 5-7 with delay 3, and sequence 2 frames 8 and 9 with delay 3.
        s.sequence(1, 0, 2, 1, 2, 2, 2, 3, 2, 4, 2);
        s.sequence(1, 5, 3, 6, 3, 7, 3);
        s.sequence(1, 8, 3, 9, 3);
        return s.bytes();
    }

    static byte[] panelSheet() {
        Sheet s = new Sheet();
        int corner = s.module(5, 4, 4);
        s.frame(new int[] { corner, 2, 2 });
        return s.bytes();
    }

    /** Map objects: 0 a 64x64 rock of four blocks, 1 a 32x32 tree. */
    static byte[] objectSheet() {
        Sheet s = new Sheet();
        int rock = s.module(0, 32, 32);
        int tree = s.module(1, 32, 32);
        // The rock is one 32-pixel module placed four times in a 2x2 arrangement, making 64x64.
        s.frame(new int[] { rock, 0, 0, rock, 32, 0, rock, 0, 32, rock, 32, 32 });
        s.frame(new int[] { tree, 0, 0 });
        return s.bytes();
    }

    // ------------------------------------------------------------------ map

    /** Level map rows 18-20 (tiles, collision lines, hotspots with objects and waypoints), the
     * tileset (row 16) and its module table (row 72). Every level number uses map 0. */
    static void map() throws IOException {
        int[] tiles = { 0x4A7A30, 0x8A7040, 0x505050 };
        BufferedImage set = new BufferedImage(72, 24, BufferedImage.TYPE_INT_RGB);
        for (int t = 0; t < 3; t++) {
            for (int y = 0; y < 24; y++) {
                for (int x = 0; x < 24; x++) {
                    // Darkens each tile's top row and left column by 0x10 per channel; every
                    // channel of the three tile colours is at least 0x10, so no channel borrows
                    // into the next.
                    set.setRGB(t * 24 + x, y, x == 0 || y == 0 ? tiles[t] - 0x101010 : tiles[t]);
                }
            }
        }
        rows.put(16, png(set));
        // Module table: count 3, then each tile's x and y in the tileset, as two bytes each.
        Out modules = new Out().b(3);
        for (int t = 0; t < 3; t++) {
            modules.le(t * 24, 2).le(0, 2);
        }
        rows.put(72, modules.bytes());
        int w = 20, h = 20;
        Out m = new Out().b(w).b(h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Column 13, rows 5 to 13, is tile 2. Elsewhere tile 1 appears where (x / 3 + y /
                // 3) % 3 == 0 and tile 0 everywhere else: (0, 0) gives tile 1, (3, 0) gives 1 and
                // so tile 0, and (6, 3) gives 3 and so tile 1.
                m.b(x == 13 && y >= 5 && y <= 13 ? 2 : ((x / 3 + y / 3) % 3 == 0 ? 1 : 0));
            }
        }
        // A second 20x20 layer, all zeros, after the tile layer.
        m.raw(new byte[w * h]);
        rows.put(18, m.bytes());
        // Row 19: a count of 1, the coordinates 320, 120, 320, 330, and a zero byte.
        rows.put(19, new Out().le(1, 2).le(320, 2).le(120, 2).le(320, 2).le(330, 2).b(0).bytes());
        // Hotspot 0 is the one GameState.loadLevelSetup reads as the base origin.
        int[][] hotspots = { { 40, 250 }, { 290, 300 }, { 300, 240 }, { 370, 110 }, { 390, 170 }, { 380, 370 } };
        Out o = new Out().le(hotspots.length, 2);
        for (int[] p : hotspots) {
            o.le(p[0], 2).le(p[1], 2);
        }
        int[][] objects = { { 0, 150, 40, 7 }, { 1, 300, 410, 5 }, { 0, 240, 120, 6 } };
        // A zero field, the object count and another zero field, then each object as a kind byte
        // (0 rock, 1 tree, matching objectSheet frames), two-byte x and y, and a last byte.
        o.le(0, 2).le(objects.length, 2).le(0, 2);
        for (int[] ob : objects) {
            o.b(ob[0]).le(ob[1], 2).le(ob[2], 2).b(ob[3]);
        }
        int[][][] chunks = { { { 420, 300, 220, 150 }, { 60, 90, 150, 250 } },
                { { 420, 330, 250, 200 }, { 400, 380, 360, 330 } } };
        // The chunk count, then for each chunk its length (4), its first four values and its
        // second four values.
        o.b(chunks.length);
        for (int[][] c : chunks) {
            o.b(c[0].length);
            for (int v : c[0]) {
                o.le(v, 2);
            }
            for (int v : c[1]) {
                o.le(v, 2);
            }
        }
        rows.put(20, o.bytes());
    }

    // ------------------------------------------------------------------ mission

    static short[] call(int routine, int... args) {
        // A call record: marker 123, argument count, routine id, the arguments, and one trailing
        // slot left at 0. call(2, 54) gives 123, 1, 2, 54, 0.
        short[] c = new short[args.length + 4];
        c[0] = 123;
        c[1] = (short) args.length;
        c[2] = (short) routine;
        for (int i = 0; i < args.length; i++) {
            c[3 + i] = (short) args[i];
        }
        return c;
    }

    /** Triggers: event id (-1: conditions only), conditions (register, op, value), calls. */
    static void trigger(Out o, int event, int[] conditions, short[]... calls) {
        // Fields are all big-endian 16-bit: event, condition count, the condition triples, the
        // total call length in shorts, then every call's shorts in order.
        o.be(event).be(conditions.length / 3);
        for (int c : conditions) {
            o.be(c);
        }
        int length = 0;
        for (short[] c : calls) {
            length += c.length;
        }
        o.be(length);
        for (short[] c : calls) {
            for (short v : c) {
                o.be(v);
            }
        }
    }

    static byte[] mission() {
        // The trigger count; it must equal the 13 trigger calls below.
        Out o = new Out().be(13);
        short[][] start = { call(37), call(35, 0, 1), call(29, 3, 4, 5), call(22, 0, 0, 2, 2), call(33, 1, 2, 3),
                call(15, 2000, 0), call(16, 110), call(2, 54) };
        // Event 37 (EVENT_LEVEL_START) and event 36, the one queueRoutine treats as starting the
        // next level, run the same list of calls.
        trigger(o, 37, new int[0], start);
        trigger(o, 36, new int[0], start);
        trigger(o, 54, new int[0], call(2, 111));
        // Pairs events 101 and 102 with texts 112 and 113, the two strike offers.
        trigger(o, 111, new int[0], call(54, 101, 112, 102, 113));
        trigger(o, 101, new int[0], call(44, 17, 1));
        trigger(o, 102, new int[0], call(44, 18, 1));
        // The two EVENT_BATTLE triggers differ only in their condition, register 17 compared with
        // 0 or with 1.
        trigger(o, 1000, new int[] { 17, 0, 0 }, call(3), call(20, 0, 1, 1, 10, 3, 3, 1),
                call(13, 1, 201, 2, 20, 2, 3, 3), call(45, 1, 201, 0, 0), call(46, 5, 0), call(21, 1));
        trigger(o, 1000, new int[] { 17, 0, 1 }, call(3), call(20, 0, 1, 1, 10, 3, 3, 1), call(59),
                call(46, 5, 0), call(21, 1));
        // Event -1 marks a trigger driven by its two conditions alone, on registers 2 and 1.
        trigger(o, -1, new int[] { 2, 0, 0, 1, 1, 0 }, call(5));
        // EVENT_TIMEOUT and EVENT_BASE_LOST run the same two calls.
        trigger(o, 1001, new int[0], call(48), call(60, 0));
        trigger(o, 1002, new int[0], call(48), call(60, 0));
        trigger(o, -1, new int[] { 26, 0, 1 }, call(2, 306));
        trigger(o, 6, new int[0], call(53));
        return o.bytes();
    }

    /** Group sizes, bonus times and amounts (tens), and one wave row per level. */
    static byte[] skirmish() {
        // Bytes in the order GameState.setupSkirmish reads them: minimum group 1, maximum group 4,
        // two bonus entries with times 6 and 18 and amounts 50 and 20, then 10 wave rows.
        Out o = new Out().b(1).b(4).b(2).b(6).b(18).b(50).b(20).b(10);
        for (int i = 0; i < 10; i++) {
            // Eleven bytes per row, matching waveTable's width; row 9, for example, is 12, 3, 4,
            // 5, 6, 0, 12, 2, 4, 3, 0.
            o.b(3 + i).b(3).b(4).b(5).b(6).b(0).b(3 + i).b(2).b(1 + i / 3).b(1 + i / 4).b(0);
        }
        return o.bytes();
    }

    /** Product data of the more-games screen; the ids are text ids. */
    static byte[] products() throws IOException {
        // A zero byte, the product count 2, then each name as a length byte and its ASCII bytes.
        Out o = new Out().b(0).b(2);
        for (String name : new String[] { "GAME1", "GAME2" }) {
            o.b(name.length()).raw(name.getBytes("US-ASCII"));
        }
        // Text ids 171 to 176, then 160 to 170, all in the range english() fills from its `more`
        // list.
        o.be(171).be(172).be(173).be(174).be(175).be(176);
        for (int i = 0; i < 11; i++) {
            o.be(160 + i);
        }
        return o.bytes();
    }

    /** A silent type-0 MIDI file: one track that only ends. */
    static byte[] midi() {
        // A standard MIDI header: chunk length 6, format 0, one track, 96 ticks per quarter note;
        // the four-byte track holds only delta 0 and the end-of-track meta event FF 2F 00.
        return new Out().raw("MThd".getBytes()).be(0).be(6).be(0).be(1).be(96)
                .raw("MTrk".getBytes()).be(0).be(4).b(0).b(0xFF).b(0x2F).b(0).bytes();
    }
}

/*
 * Serves byte ranges, images and palette-swapped images out of packed resource files that a binary
 * "/index" resource describes. loadIndex parses the index once into static tables. resolveEntry
 * turns a row number and the current selector into a file number, byte offset, length and resource
 * path. The constructor then moves one shared stream to that offset, and the read methods stop at
 * the entry's length. All position and stream state is static, so only one entry can be read at a
 * time, and constructing a new reader moves every existing instance onto the new entry.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class DataReader extends InputStream
{
    /**
     * Set only after a full parse of the index. A failed parse leaves it false, so the next
     * constructor tries again.
     */
    private static boolean initialized;
    private static int entryCount;
    /**
     * Byte width of every offset and size field in the index, as read by readLittleEndian.
     */
    private static int sizeWidth;
    /**
     * Number of variant columns. Selector 0 means the base data, and 1 through columns means a
     * variant.
     */
    private static int columns;
    private static String[] names;
    /**
     * By resolveEntry's search, file j owns the rows above firstIndex[j - 1] up to and including
     * firstIndex[j].
     */
    private static int[] firstIndex;
    /**
     * Per file, columns + 1 offsets indexed by selector. resolveEntry uses them as the end offset
     * for the file's last row of that selector.
     */
    private static int[][] offsets;
    /**
     * A positive divisor splits a file into numbered parts: offset / divisor picks the part, and
     * that number goes into the path.
     */
    private static int[] divisors;
    private static int[] groups;
    private static byte[] kinds;
    private static int rowCount;
    /**
     * bitmap[row][c] tells whether the row has data in variant column c + 1.
     */
    private static boolean[][] bitmap;
    private static int[] baseOffsets;
    /**
     * Per row, only the offsets of columns whose bitmap bit is set, in column order.
     */
    private static int[][] offsetTable;
    private static int selector;
    private static int openId;
    /**
     * openPos and openLen record the last entry's offset and length. Their sum is where the
     * constructor expects the shared stream to stand.
     */
    private static int openPos;
    private static int openLen;
    private static String openPath;
    private static InputStream stream;
    /**
     * Bytes handed out of the current entry so far. The read methods stop at entryLength.
     */
    private static int readPos;
    private static int entryOffset;
    private static int entryLength;
    private static int entryId;
    private static String entryPath;
    /**
     * When true, the image loaders keep the last image's bytes, so loading the same id again skips
     * the stream.
     */
    private static boolean keepCache;
    private static byte[] cachedBytes;
    private static int cachedId;
    private static byte[] paletteMarker;
    
    static {
        initialized = false;
        DataReader.openId = -1;
        DataReader.openPos = -1;
        DataReader.openLen = -1;
        DataReader.readPos = 0;
        DataReader.keepCache = false;
        DataReader.cachedBytes = null;
        DataReader.cachedId = -1;
        DataReader.paletteMarker = new byte[] { 80, 76, 84, 69 };
    }
    
    /**
     * Reads n bytes, least significant first: bytes 0x10 then 0x02 with n = 2 give 0x0210 = 528. A
     * byte past the end of the stream reads as 0xFF, since -1 & 0xFF is 0xFF. With n = 4, a high
     * top byte makes the result negative.
     */
    private static int readLittleEndian(final InputStream in, final int n) throws IOException {
        int value = 0;
        for (int bits = n << 3, i = 0; i < bits; i += 8) {
            value |= (in.read() & 0xFF) << i;
        }
        return value;
    }
    
    /**
     * Accepts 0 through columns. Any other value is refused and the previous selector stays. Rows
     * that lack the chosen variant fall back to 0, so the setting acts as a preference.
     */
    public static boolean setSelector(final int selector) {
        if (selector >= 0 && selector <= DataReader.columns) {
            DataReader.selector = selector;
            return true;
        }
        return false;
    }
    
    /**
     * Parses the index in its stored order: a header, one record per file, then one record per
     * row. Returns false when the resource is missing or a read throws, and closes the stream
     * either way.
     */
    private static boolean loadIndex() {
        if (DataReader.initialized) {
            return true;
        }
        final InputStream in = SDKMIDlet.instance.getClass().getResourceAsStream("/index");
        if (in == null) {
            return false;
        }
        try {
            // The header is a two-byte file count, a one-byte field width and a one-byte column
            // count.
            DataReader.entryCount = readLittleEndian(in, 2);
            DataReader.sizeWidth = readLittleEndian(in, 1);
            DataReader.columns = readLittleEndian(in, 1);
            DataReader.names = new String[DataReader.entryCount];
            DataReader.firstIndex = new int[DataReader.entryCount];
            DataReader.offsets = new int[DataReader.entryCount][DataReader.columns + 1];
            DataReader.divisors = new int[DataReader.entryCount];
            DataReader.kinds = new byte[DataReader.entryCount];
            DataReader.groups = new int[DataReader.entryCount];
            for (int i = 0; i < DataReader.entryCount; ++i) {
                final int nameLength = readLittleEndian(in, 1);
                final byte[] name = new byte[nameLength];
                in.read(name, 0, nameLength);
                DataReader.names[i] = new String(name, 0, nameLength);
                DataReader.firstIndex[i] = readLittleEndian(in, 2);
                for (int j = 0; j < DataReader.columns + 1; ++j) {
                    DataReader.offsets[i][j] = readLittleEndian(in, DataReader.sizeWidth);
                }
                DataReader.divisors[i] = readLittleEndian(in, DataReader.sizeWidth);
                DataReader.kinds[i] = (byte)readLittleEndian(in, 1);
                DataReader.groups[i] = readLittleEndian(in, 2);
            }
            DataReader.rowCount = readLittleEndian(in, 2);
            // The mask byte count rounds up: 10 columns need 2 bytes, and 8 columns need 1.
            int maskBytes = DataReader.columns / 8;
            if (DataReader.columns % 8 > 0) {
                ++maskBytes;
            }
            DataReader.bitmap = new boolean[DataReader.rowCount][DataReader.columns];
            DataReader.baseOffsets = new int[DataReader.rowCount];
            DataReader.offsetTable = new int[DataReader.rowCount][];
            for (int k = 0; k < DataReader.rowCount; ++k) {
                // Bit l of the mask flags column l. The number of set bits also fixes how many
                // compact offsets follow the base offset.
                final int mask = readLittleEndian(in, maskBytes);
                int variants = 0;
                for (int l = 0; l < DataReader.columns; ++l) {
                    DataReader.bitmap[k][l] = ((mask & 1 << l) != 0x0);
                    if (DataReader.bitmap[k][l]) {
                        ++variants;
                    }
                }
                DataReader.baseOffsets[k] = readLittleEndian(in, DataReader.sizeWidth);
                DataReader.offsetTable[k] = new int[variants];
                int next = 0;
                for (int column = 0; column < DataReader.columns; ++column) {
                    if (DataReader.bitmap[k][column]) {
                        DataReader.offsetTable[k][next++] = readLittleEndian(in, DataReader.sizeWidth);
                    }
                }
            }
        }
        catch (IOException ex) {
            return false;
        }
        finally {
            try {
                in.close();
            }
            catch (IOException ex) {}
        }
        // Reached only after the whole parse, because the catch returns before this line.
        DataReader.initialized = true;
        return true;
    }
    
    // returns { { file index, offset, length, selector }, resource path }
    private static Object[] resolveEntry(int row) {
        // Works on a local copy of the selector, so a fallback to 0 changes only this entry's path
        // and length and not the shared setting.
        int selector = DataReader.selector;
        int offset;
        if (selector == 0) {
            offset = DataReader.baseOffsets[row];
        }
        else if (DataReader.bitmap[row][selector - 1]) {
            // Counts the set bits before the column to find its place in the compact table. With
            // mask {1, 0, 1} and selector 3, this gives offsetTable[row][1].
            int place = 0;
            for (int i = 0; i < selector - 1; ++i) {
                if (DataReader.bitmap[row][i]) {
                    ++place;
                }
            }
            offset = DataReader.offsetTable[row][place];
        }
        else {
            // The row lacks the chosen variant, so its base data is used and the path is named
            // with selector 0.
            selector = 0;
            offset = DataReader.baseOffsets[row];
        }
        // Rows r with firstIndex[j - 1] < r <= firstIndex[j] belong to file j. A row that matches
        // no j, including any row up to firstIndex[0], stays with file 0.
        int file = 0;
        for (int j = 0; j < DataReader.entryCount; ++j) {
            if (DataReader.firstIndex[j] >= row && j > 0 && DataReader.firstIndex[j - 1] < row) {
                file = j;
                break;
            }
        }
        int length = 0;
        // The length is the distance to the next start offset of the same selector. For selector 0
        // that is the following row's base offset, so baseOffsets 100 and 160 give 60. For a
        // variant, rows without it are passed over, and a file's last row ends at
        // offsets[file][selector].
        if (row != DataReader.firstIndex[file]) {
            ++row;
            while (row < DataReader.rowCount) {
                // The previous row was the file's last, so the entry runs to that file's end
                // offset for this selector.
                if (row - 1 == DataReader.firstIndex[file]) {
                    length = DataReader.offsets[file][selector] - offset;
                    break;
                }
                if (selector == 0) {
                    length = DataReader.baseOffsets[row] - offset;
                    break;
                }
                if (DataReader.bitmap[row][selector - 1]) {
                    int place = -1;
                    // Starting at -1 and counting bits 0 through selector - 1 gives the same place
                    // as the search above.
                    for (int k = 0; k < selector; ++k) {
                        if (DataReader.bitmap[row][k]) {
                            ++place;
                        }
                    }
                    length = DataReader.offsetTable[row][place] - offset;
                    break;
                }
                ++row;
            }
        }
        else {
            length = DataReader.offsets[file][selector] - offset;
        }
        // The name is built right to left. For names[file] "map", divisor 0 and selector 1 it
        // becomes "/B_map", and a divisor of 1000 with offset 2500 gives "/B2_map". The letter is
        // 'A' plus the selector and is added only when columns is above 0.
        String name = new StringBuffer().append("_").append(DataReader.names[file]).toString();
        if (DataReader.divisors[file] > 0) {
            final int part = offset / DataReader.divisors[file];
            name = new StringBuffer().append(part).append(name).toString();
        }
        if (DataReader.columns > 0) {
            name = new StringBuffer().append((char)(selector + 65)).append(name).toString();
        }
        final String path = new StringBuffer().append("/").append(name).toString();
        return new Object[] { new int[] { file, offset, length, selector }, path };
    }
    
    /**
     * Loads the index on first use, resolves row n, and records the entry in the shared static
     * fields.
     */
    public DataReader(int n) throws IOException {
        if (!DataReader.initialized) {
            loadIndex();
        }
        final Object[] entry = resolveEntry(n);
        final int[] position = (int[])entry[0];
        DataReader.entryId = position[0];
        DataReader.entryOffset = position[1];
        DataReader.entryLength = position[2];
        DataReader.entryPath = (String)entry[1];
        // Only files without parts are opened or moved here. For a file with a positive divisor,
        // the shared stream is left as it is.
        if (DataReader.divisors[DataReader.entryId] == 0) {
            // reuse the open stream when reading forward in the same file, of the same variant
            if (DataReader.openId == DataReader.entryId && DataReader.entryPath.equals(DataReader.openPath) && DataReader.stream != null) {
                // The stream is taken to sit at openPos + openLen, the end of the previous entry,
                // which holds once that entry was read to its end. Going forward skips the gap,
                // going back reopens the resource and skips from its start, and an equal offset
                // needs nothing.
                final int streamPos = DataReader.openLen + DataReader.openPos;
                if (DataReader.entryOffset > streamPos) {
                    skipFully(DataReader.stream, DataReader.entryOffset - streamPos);
                }
                else if (DataReader.entryOffset < streamPos) {
                    DataReader.stream.close();
                    DataReader.stream = SDKMIDlet.instance.getClass().getResourceAsStream(DataReader.entryPath);
                    if (DataReader.entryOffset > 0) {
                        skipFully(DataReader.stream, DataReader.entryOffset);
                    }
                }
            }
            else {
                if (DataReader.stream != null) {
                    DataReader.stream.close();
                }
                DataReader.openId = DataReader.entryId;
                DataReader.openPath = DataReader.entryPath;
                DataReader.stream = SDKMIDlet.instance.getClass().getResourceAsStream(DataReader.entryPath);
                if (DataReader.entryOffset > 0) {
                    skipFully(DataReader.stream, DataReader.entryOffset);
                }
            }
        }
        // openPos and openLen are set for every entry, so the next constructor compares against
        // this one.
        DataReader.readPos = 0;
        DataReader.openPos = DataReader.entryOffset;
        DataReader.openLen = DataReader.entryLength;
    }
    
    /**
     * A stream may skip fewer bytes than asked (a buffered one stops at its buffer's end), so this
     * skips until n bytes are passed or the stream ends.
     */
    private static long skipFully(final InputStream in, final long n) throws IOException {
        long done = 0;
        while (done < n) {
            long step = in.skip(n - done);
            // A zero skip may only be a stall, so one byte is read to tell it apart from the end
            // of the stream.
            if (step <= 0) {
                if (in.read() < 0) {
                    break;
                }
                step = 1;
            }
            done += step;
        }
        // The result is less than n only when the stream ended.
        return done;
    }

    /**
     * Swallows any exception, including one from a stream that is already null. It clears the open
     * state so the next constructor reopens its file.
     */
    public static void closeStream() {
        try {
            DataReader.stream.close();
        }
        catch (Exception ex) {}
        DataReader.openId = -1;
        DataReader.openPos = -1;
        DataReader.openLen = -1;
        DataReader.stream = null;
    }
    
    /**
     * Clearing openId stops the next constructor from reusing the old stream position.
     */
    public final void close() throws IOException {
        DataReader.stream.close();
        DataReader.openId = -1;
        DataReader.openPos = -1;
        DataReader.openLen = -1;
        DataReader.stream = null;
    }
    
    public final int read() throws IOException {
        // At the entry's end this returns -1 even if the file holds more bytes.
        if (DataReader.readPos >= DataReader.entryLength) {
            return -1;
        }
        ++DataReader.readPos;
        return DataReader.stream.read();
    }
    
    public final int read(final byte[] buffer) throws IOException {
        // Asks for at most the bytes left in the entry. With none left, the three-argument read
        // returns -1.
        int length = buffer.length;
        if (DataReader.readPos + length > DataReader.entryLength) {
            length = DataReader.entryLength - DataReader.readPos;
        }
        return this.read(buffer, 0, length);
    }
    
    public final int read(final byte[] array, final int off, int len) throws IOException {
        if (DataReader.readPos >= DataReader.entryLength) {
            return -1;
        }
        // A request past the end is cut short: with entryLength 10, readPos 8 and len 5, only 2
        // bytes are asked of the stream.
        if (DataReader.readPos + len > DataReader.entryLength) {
            len = DataReader.entryLength - DataReader.readPos;
        }
        final int read = DataReader.stream.read(array, off, len);
        if (read != -1) {
            DataReader.readPos += read;
        }
        return read;
    }
    
    public final byte readByte() throws IOException {
        // At the entry's end, the -1 from read becomes byte -1.
        return (byte)this.read();
    }
    
    /**
     * Reads the shared stream directly, so readPos does not advance and the entry's length does
     * not bound the read.
     */
    public static short readUnsignedByte() throws IOException {
        return (short)(DataReader.stream.read() & 0xFF);
    }
    
    public final short readUnsignedShort() throws IOException {
        // Little-endian: bytes 0x34 then 0x12 give 0x1234. The cast to short makes values above
        // 32767 negative.
        return (short)((this.read() & 0xFF) | (this.read() & 0xFF) << 8);
    }
    
    public final int available() {
        return DataReader.entryLength - DataReader.readPos;
    }
    
    public final long skip(final long n) throws IOException {
        // The count is not clamped to the entry, so readPos can pass entryLength, and later reads
        // then return -1.
        final long skipped = skipFully(DataReader.stream, n);
        DataReader.readPos += (int)skipped;
        return skipped;
    }
    
    public final void reset() throws IOException {
        // Reopens the entry's resource and skips to its offset rather than seeking back, then
        // restarts the count.
        skipFully(DataReader.stream = SDKMIDlet.instance.getClass().getResourceAsStream(DataReader.entryPath), DataReader.entryOffset);
        DataReader.readPos = 0;
    }
    
    public static byte[] loadBytes(final int n) {
        try {
            final DataReader reader = new DataReader(n);
            // entryLength is read after the constructor set it for entry n, so the buffer matches
            // the entry's size.
            final byte[] buf = new byte[DataReader.entryLength];
            reader.read(buf);
            return buf;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            // A null result tells the caller the load failed.
            return null;
        }
    }
    
    /**
     * Turning the cache off drops any held bytes at once.
     */
    public static void setKeepCache(final boolean keepCache) {
        DataReader.keepCache = keepCache;
        if (!keepCache) {
            DataReader.cachedBytes = null;
            DataReader.cachedId = -1;
        }
    }
    
    public static Image loadImage(final int n) {
        try {
            // The held bytes are reused only when they belong to image n. Otherwise the entry is
            // read fresh and becomes the cached one.
            if (DataReader.cachedId != n || DataReader.cachedBytes == null) {
                final DataReader reader = new DataReader(n);
                DataReader.cachedBytes = new byte[reader.available()];
                reader.read(DataReader.cachedBytes);
                DataReader.cachedId = n;
            }
            final Image image = Image.createImage(DataReader.cachedBytes, 0, DataReader.cachedBytes.length);
            // Without keepCache the bytes are released after each decode, so the next call reads
            // the stream again.
            if (!DataReader.keepCache) {
                DataReader.cachedBytes = null;
                DataReader.cachedId = -1;
            }
            return image;
        }
        catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }
    
    /**
     * The paletteId entry must be a whole palette chunk (length, type, data, CRC) written over the
     * one in image n. The array length is fixed, so a longer chunk cannot fit. With keepCache on,
     * the cached image bytes keep the new palette.
     */
    public static Image loadImageWithData(final int n, final int paletteId) {
        try {
            if (DataReader.cachedId != n || DataReader.cachedBytes == null) {
                final DataReader reader = new DataReader(n);
                DataReader.cachedBytes = new byte[reader.available()];
                reader.read(DataReader.cachedBytes);
                DataReader.cachedId = n;
            }
            // This second reader replaces the shared entry state, so entryLength below is the
            // palette entry's length.
            final DataReader dataReader = new DataReader(paletteId);
            final byte[] cachedBytes = DataReader.cachedBytes;
            final byte[] buf = new byte[DataReader.entryLength];
            dataReader.read(buf);
            // find the PLTE chunk and overwrite it, starting at its length field
            int pos;
            // The scan stops at the first marker. If none is found it ends at length - 4, so the
            // copy below starts at length - 8.
            for (pos = 0; pos < cachedBytes.length - 4 && (cachedBytes[pos] != DataReader.paletteMarker[0] || cachedBytes[pos + 1] != DataReader.paletteMarker[1] || cachedBytes[pos + 2] != DataReader.paletteMarker[2] || cachedBytes[pos + 3] != DataReader.paletteMarker[3]); ++pos) {}
            pos -= 4;
            // Overwrites buf.length bytes in place: a 12-byte chunk whose marker sits at 37 is
            // written over bytes 33 to 44.
            System.arraycopy(buf, 0, cachedBytes, pos, buf.length);
            final Image image = Image.createImage(cachedBytes, 0, cachedBytes.length);
            if (!DataReader.keepCache) {
                DataReader.cachedBytes = null;
                DataReader.cachedId = -1;
            }
            return image;
        }
        catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }
}

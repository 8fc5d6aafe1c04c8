/*
 * Holds text as a byte array plus an encoding code: code 0 keeps two big-endian bytes per char,
 * and every other code keeps one byte per char. charAt rebuilds a char from the bytes at offset,
 * and toString, concat and substitute all read through it. concat and append build new arrays in
 * the receiver's encoding, and substitute replaces backslash escapes in a template with one given
 * string. Most methods mask the encoding with 127, so its top bit does not change how bytes are
 * read.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class EncodedString {
    /**
     * Built on first use by fromString, which only reads index 1.
     */
    private static String[] CHARSETS = null;
    byte[] bytes;
    int offset;
    /**
     * A count of chars, not bytes; as a short it holds at most 32767.
     */
    short length;
    byte encoding;

    /**
     * Encoding 0 keeps each char as two big-endian bytes. Any other encoding keeps only the low
     * byte of each char, so it is only exact for chars below 256.
     */
    private EncodedString(String s, int encoding) {
        this.encoding = (byte)encoding;
        this.offset = 0;
        this.length = (short)s.length();
        int step = encoding == 0 ? 2 : 1;
        this.bytes = new byte[this.length * step];

        for(int i = 0; i < this.length; ++i) {
            // Example: 'A' (65) under encoding 0 gives bytes [0, 65]; under any other code only
            // [65]. A char such as 0x0141 keeps only its low byte 0x41.
            this.bytes[i * step + step - 1] = (byte)s.charAt(i);
            if (step == 2) {
                this.bytes[i * step] = (byte)(s.charAt(i) >> 8);
            }
        }

    }

    /**
     * The encoding argument is not read; the result always has encoding 1 and one byte per char.
     */
    public static EncodedString fromString(String s, int encoding) {
        if (CHARSETS == null) {
            CHARSETS = new String[]{"UTF-16BE", "US-ASCII", "ISO-8859-1", "ISO-8859-2", "ISO-8859-3", "ISO-8859-4", "ISO-8859-5", "ISO-8859-6", "ISO-8859-7", "ISO-8859-8", "ISO-8859-9", "ISO-8859-10", "ISO-8859-11", "ISO-8859-12", "ISO-8859-13", "ISO-8859-14", "ISO-8859-15", "ISO-8859-16", "KOI8-R"};
        }

        EncodedString encstr = new EncodedString();
        encstr.offset = 0;
        encstr.encoding = 1;

        try {
            encstr.bytes = s.getBytes(CHARSETS[1]);
        } catch (UnsupportedEncodingException e) {
            // fall back to the platform encoding, accepting only plain ASCII
            byte[] platformBytes = s.getBytes();
            // A platform encoding that used more than one byte for some char gives a length
            // mismatch; the result then has length 0 and no byte array.
            if (platformBytes.length != s.length()) {
                encstr.length = 0;
                return encstr;
            }

            for(int i = 0; i < platformBytes.length; ++i) {
                if ((platformBytes[i] & 255) > 127) {
                    encstr.length = 0;
                    return encstr;
                }
            }

            encstr.bytes = platformBytes;
        }

        // The String's length works as the byte count here because each accepted char took exactly
        // one byte.
        encstr.length = (short)s.length();
        return encstr;
    }

    EncodedString() {
    }

    /**
     * Example: offset 0, encoding 0, index 3 reads bytes 6 and 7 as (bytes[6] << 8) | bytes[7].
     * The index is not checked against length.
     */
    public final short charAt(int index) {
        byte encoding = (byte)(this.encoding & 127);
        int step = encoding == 0 ? 2 : 1;
        int pos = this.offset + index * step;
        short c;
        if (encoding == 0) {
            c = (short)((this.bytes[pos] & 255) << 8 | this.bytes[pos + 1] & 255);
        } else {
            c = (short)(this.bytes[pos] & 255);
        }

        return c;
    }

    /**
     * The result always takes this string's encoding. When this is one-byte and cat is two-byte,
     * this is returned unchanged and cat is dropped. When this is two-byte and cat is one-byte,
     * each of cat's bytes is widened with a zero high byte. Otherwise the bytes are copied as they
     * are.
     */
    public final EncodedString concat(EncodedString cat) {
        byte encoding = (byte)(this.encoding & 127);
        if (cat.encoding == 0 && encoding != 0) {
            return this;
        } else {
            int step = encoding == 0 ? 2 : 1;
            EncodedString newstr = new EncodedString();
            newstr.length = (short)(this.length + cat.length);
            newstr.bytes = new byte[newstr.length * step];
            newstr.offset = 0;
            newstr.encoding = encoding;
            System.arraycopy(this.bytes, this.offset, newstr.bytes, 0, this.length * step);
            if (encoding != cat.encoding && step == 2) {
                // Writing starts right after this string's bytes; e.g. 3 two-byte chars put the
                // first char of cat at byte 6.
                int bytesLength = this.length << 1;

                for(int i = cat.offset; i < cat.offset + cat.length; ++i) {
                    newstr.bytes[bytesLength] = 0;
                    newstr.bytes[bytesLength + 1] = cat.bytes[i];
                    bytesLength += 2;
                }
            } else {
                System.arraycopy(cat.bytes, cat.offset, newstr.bytes, this.length * step, cat.length * step);
            }

            return newstr;
        }
    }

    public final String toString() {
        StringBuffer b = new StringBuffer();

        for(int i = 0; i < this.length; ++i) {
            b.append((char)this.charAt(i));
        }

        return b.toString();
    }

    public final int getEncoding() {
        return this.encoding & 127;
    }

    public final EncodedString append(String tail) {
        // tail is first built in this string's own encoding, so concat ends up with a plain byte
        // copy.
        return this.concat(new EncodedString(tail, this.encoding & 127));
    }

    // Replaces "\0".."\9" escapes with the given values; "\\" yields a single backslash.
    public final EncodedString substitute(String sub) {
        // The first pass counts output chars and notes whether any escape was recognised; the
        // second pass writes them. Example: template "a\0b" with sub "xy" counts a=1, "\0"=+2,
        // b=+1, 4 in all, and writes "axyb".
        EncodedString[] values = new EncodedString[]{new EncodedString(sub, this.encoding & 127)};
        EncodedString template = this;
        boolean recognisedVar = false;
        // State 2 is plain text; state 1 means the previous char was a backslash (char code 92).
        int state = 2;
        short newLength = 0;

        for(int i = 0; i < template.length; ++i) {
            short c = template.charAt(i);
            switch(state) {
                case 1:
                    state = 2;
                    if (c == 92) {
                        ++newLength;
                        recognisedVar = true;
                    } else if (c >= 48 && c < 48 + values.length) {
                        // Only "\0" is backed by a value, since values has one entry. Digits 1..9
                        // are kept as unknown escapes below.
                        newLength = (short)(newLength + values[c - 48].length);
                        recognisedVar = true;
                    } else {
                        // An unknown escape such as "\q" is kept as both of its chars.
                        newLength = (short)(newLength + 2);
                    }
                    break;
                case 2:
                    if (c == 92) {
                        state = 1;
                    } else {
                        ++newLength;
                    }
            }
        }

        // When only unknown escapes or no escapes occur, the template object itself is returned,
        // not a copy.
        if (!recognisedVar) {
            return template;
        } else {
            EncodedString newstr = new EncodedString();
            newstr.offset = 0;
            newstr.encoding = template.encoding;
            boolean encodingMismatch = false;

            for(int i = 0; i < values.length; ++i) {
                if (values[i].encoding != (template.encoding & 127)) {
                    encodingMismatch = true;
                    break;
                }
            }

            if (encodingMismatch) {
                newstr.bytes = template.bytes;
            } else {
                int step = (newstr.encoding & 127) == 0 ? 2 : 1;
                newstr.length = newLength;
                // The buffer is sized from the first pass, so both passes must count every case
                // the same way.
                newstr.bytes = new byte[newLength * step];
                int j = 0;
                // A lone backslash at the end of the template leaves the first pass in state 1.
                state = 2;

                for(int i = 0; i < template.length; ++i) {
                    short c = template.charAt(i);
                    switch(state) {
                        case 1:
                            state = 2;
                            if (c == 92) {
                                // Only the low byte is written for an escaped backslash.
                                newstr.bytes[j * step + step - 1] = (byte)c;
                            } else if (c >= 48 && c < 48 + values.length) {
                                for(int k = 0; k < values[c - 48].length; ++k) {
                                    short value = values[c - 48].charAt(k);
                                    // Two-byte output is written high byte first, as charAt
                                    // reads it.
                                    newstr.bytes[j * step + step - 1] = (byte)value;
                                    if (step == 2) {
                                        newstr.bytes[j * step] = (byte)(value >> 8);
                                    }

                                    ++j;
                                }

                                // This break skips the shared ++j below, because the loop above
                                // has already moved j past every substituted char.
                                break;
                            } else {
                                // An unknown escape writes the backslash and then the char; the
                                // backslash's high byte stays 0 from the new array in two-byte
                                // output.
                                newstr.bytes[j * step + step - 1] = 92;
                                ++j;
                                newstr.bytes[j * step + step - 1] = (byte)c;
                                if (step == 2) {
                                    newstr.bytes[j * step] = (byte)(c >> 8);
                                }
                            }

                            ++j;
                            break;
                        case 2:
                            if (c == 92) {
                                state = 1;
                                break;
                            }

                            newstr.bytes[j * step + step - 1] = (byte)c;
                            if (step == 2) {
                                newstr.bytes[j * step] = (byte)(c >> 8);
                            }

                            ++j;
                            break;
                    }
                }
            }

            return newstr;
        }
    }
}

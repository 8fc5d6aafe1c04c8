package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Bootstrap {

	/**
	 * Glyph pack image.
	 */
	private static Object pack;
	
	/**
	 * Variable-width charset header: glyph mapping type (0x00 = binary
	 * search, 0x01 = direct byte access) followed by the metric bytes.
	 */
	private static byte[] header;

	/**
	 * Variable-width charset character codes, searched by
	 * {@link #binarySearch(int, int, int)} in binary search mapping.
	 * @see #charIndex
	 */
	private static short[] charMap;
	
	/**
	 * Variable-width charset character to glyph mapping. Always 256 bytes long.
	 */
	private static byte[] charToGlyph;
	
	/**
	 * Variable-width charset glyph mapping: offset of each glyph inside
	 * the glyph data.
	 * @see #glyphData
	 */
	private static short[] charIndex;
	
	/**
	 * Variable-width charset glyph data.
	 */
	private static byte[] glyphData;
	
	/**
	 * Number of glyphs (including NO_CHAR).
	 * @see #charMap
	 */
	private static int charCount;
	
	/**
	 * If not negative at {@link #drawText} call, indicates how many characters
	 * to print (from start offset).
	 * @see #setRange(int, int)
	 */
	private static int rangeStart = 0, rangeLength = -1;
	
	/**
	 * If FALSE, {@link #drawText} will only work for measuring; nothing is
	 * being drawn.
	 */
	private static boolean drawing = true;
	
	/**
	 * Stores the last measured drawText width after a draw-less call.
	 */
	private static int measuredWidth;
	
	/**
	 * Shared line buffer for wrapLines() when no buffer is given.
	 */
	private static short[] lineBuffer;
	
	/* !> Paged text support */
	
	private static byte[][] pageData;
	private static short[][] pageOffsets;
	private static byte[] pageIds;
	private static byte[] pageFlags;
	private static byte loadMode;
	private static short[][] pageSizes;
	private static short[] pageLengths;
	private static short[] pageMaxSizes;
	private static short[] pageCounts;
	private static byte[] pageStamps;
	private static byte[] localeFlags;
	private static String[] localeCodes;
	private static byte[] localeOrder;
	private static byte localeIndex = -1;
	
	/* !> Graphics and MIDlet */
	private static Graphics graphics;
	static MIDlet midlet;

	public static void setMidlet(MIDlet m) {
		midlet = m;
	}

	/**
	 * Reads the text header (resource 0), picks the locale (in menu mode the device's match, or
	 * the first, until the player chooses) and loads every chunk of it.
	 */
	public static void init(MIDlet m) {
		setMidlet(m);
		parseHeader(DataReader.loadBytes(0));
		int locale = chooseLocale(-1);
		setLocale(locale < -1 ? -1 - locale : Math.max(locale, 0));
		for(int i=1; i < pageIds.length; i++) {
			loadChunk(i);
		}
	}

	public static void resetClip(Graphics g) {
		g.setClip(0, 0, 240, 299);
	}
	
	/**
	 * Pre-parses a variable-width charset data. This builds all necessary
	 * charset elements from an header array. <strong>No state changes</strong>
	 * happen over this call.
	 * @param img The image (pre-loaded); or NULL.
	 * @param header The header to parse.
	 * @return Object array of parsed data (ready for {@link #load(Object)}),
	 * or NULL if no header.
	 */
	public static Object parseResource(Image img, byte[] header) {
		Object[] parsed = null;
		int i = 0;
		// Only a header starting with 0x11 is parsed; anything else returns NULL.
		if(header[i++] == (byte)0x11) {
			byte charMap = header[i++];
			int lineHeight = header[i++];
			int bearingLeft = header[i++];
			int bearingRight = header[i++];
			int spacing = header[i++];
			int spacingNewline = header[i++];
			int charCount = getShort(header, i); i += 2;
			int imgCount = getShort(header, i); i += 2;
			int dataSize = getShort(header, i); i += 2;
			// The seventh byte is always 0 here; getAdvance adds header[6] to every advance as
			// extra spacing, and header[5] is the advance of the NO_CHAR glyph.
			byte[] h = new byte[] {
					(byte)charMap, (byte)lineHeight,
					(byte)bearingLeft, (byte)bearingRight,
					(byte)spacing, (byte)spacingNewline, (byte) 0
			};
			byte[] byteMap = null;
			short[] glyphMap = null;
			int j;
			if(charMap == 0x00) {
				glyphMap = new short[charCount + 1];
				for(j=0; j < glyphMap.length; j++) {
					glyphMap[j] = (short)getShort(header, i); i += 2;
				}
			}
			else {
				byteMap = new byte[charCount + 1];
				System.arraycopy(header, i, byteMap, 0, byteMap.length);
				i += byteMap.length;
			}
			short[] glyphEnd = new short[charCount + 1];
			for(j=0; j < glyphEnd.length; j++) {
				glyphEnd[j] = (short)getShort(header, i); i += 2;
			}
			// Glyph data size worked out from the header counts: two bytes for each glyph without
			// images, six bytes per image record, plus eight. For example, 10 chars, 4 image-less
			// and 12 records give 12 + 72 + 8 = 92 bytes.
			byte[] glyphData = new byte[((charCount - imgCount) << 1)
			                            + dataSize * 6 + 8];
			System.arraycopy(header, i, glyphData, 0, glyphData.length);
			if(charMap == 0x00) {
				parsed = new Object[] { h, glyphMap, glyphEnd, glyphData };
			}
			else {
				// Every byte not listed maps to index charCount, the last entry of the glyph
				// mapping (charCount + 1 long), which is NO_CHAR. If a byte is listed twice, the
				// later index wins.
				byte[] byteToGlyph = new byte[256];
				for(i=0; i < byteToGlyph.length; i++) {
					byteToGlyph[i] = (byte)charCount;
				}
				for(i=0; i < charCount; i++) {
					byteToGlyph[byteMap[i] & 0xFF] = (byte)i;
				}
				parsed = new Object[] { h, byteToGlyph, glyphEnd, glyphData };
			}
		}
		if(parsed == null) {
			return null; // -> Nothing parsed
		}
		return new Object[] {
				img,                 // Array #0: glyph pack (Image)
				//   Array #1: Header
				parsed[0], // Charset mapping and metrics
				//   Array #2: Character mapping
				parsed[1], // Character codes (short[]) or byte to glyph map (byte[256])
				//   Array #3: Glyph mapping
				parsed[2], // Glyph index to glyph data offset
				//   Array #4: Glyph data (size and sub-image coordinates)
				parsed[3]
		};
	}
	
	/**
	 * Loads the variable-width charset with pre-parsed data pack (obtained by
	 * {@link #parseResource(Image, byte[])} for instance); this is the
	 * only method actually changing its state.
	 * @param parsed The finished data pack.
	 */
	public static void load(Object parsed) {
		// Everything is cleared first, so load(null) leaves no charset loaded.
		header = null;
		pack = null;
		charMap = null;
		charToGlyph = null;
		charIndex = null;
		glyphData = null;
		charCount = 0;
		if(parsed != null) {
			header = (byte[]) ((Object[]) parsed)[1];
			pack = ((Object[]) parsed)[0];
			// header[0] decides which mapping array is set; the other one stays NULL.
			if(header[0] == 0x00) {
				charMap = (short[]) ((Object[]) parsed)[2];
			} else {
				charToGlyph = (byte[]) ((Object[]) parsed)[2];
			}
			charIndex = (short[]) ((Object[]) parsed)[3];
			glyphData = (byte[]) ((Object[]) parsed)[4];
			charCount = charIndex.length;
		}
	}
	
	public static int getLineHeight() {
		return header[2];
	}

	/**
	 * @return The vertical advance between lines.
	 */
	public static int getSpacing() {
		// Sum of header bytes 3, 4 (unsigned) and 2 (signed). drawLines and the BOTTOM anchor use
		// it as the line height in pixels.
		return (header[3] & 0xFF) + (header[4] & 0xFF) + header[2];
	}

	/**
	 * Displays a String using the variable-width charset.
	 * @param text The text to display.
	 * @param x The X origin of the string (in pixels).
	 * @param y The Y origin of the String (in pixels).
	 * @param anchor as in Graphics.drawString.
	 */
	public static void drawText(EncodedString text, int x, int y, int anchor) {
		int encoding = header[0]; // Mapping byte: full-byte mapped or not
		int spacingUp = (header[3] & 0xFF); // Distance from line top to baseline
		int spacing = getSpacing();
		boolean isShort = pack instanceof short[];
		
		// Anchors are only applied when drawing. measureWidth clears this flag, so measuring never
		// calls back into measureWidth.
		if(drawing) {
			if((anchor & Graphics.RIGHT) != 0) {
				x -= measureWidth(text);
			}
			else if((anchor & Graphics.HCENTER) != 0) {
				x -= measureWidth(text) >> 1;
			}
			if((anchor & Graphics.BASELINE) != 0) {
				y -= spacingUp;
			}
			else if((anchor & Graphics.BOTTOM) != 0) {
				y -= spacing;
			}
		}
		
		int ox = x;
		// Only text in the charset's encoding (or encoding 0x01) is handled
		if(encoding == text.getEncoding() || text.getEncoding() == 0x01) {
			int i = rangeStart;
			// With the default range (0, -1), end is -1 and falls back to the full text length.
			int end = i + rangeLength;
			if(end < 0) {
				end = text.length;
			}
			for(; i < end; i++) {
				int c = text.charAt(i);
				if(c == (char)0xAD && i < end - 1) {
					continue; // Soft hyphen is only shown as the last char.
				}
				short glyphID = getGlyph((short)c, encoding);
				int advance = getAdvance(glyphID);
				if(drawing) {
					if(glyphID + 1 == charCount) { // NO_CHAR
						// A missing glyph other than a space is drawn as a green box with a red X,
						// and the previous colour is then restored.
						if(c != 0x20) {
							// Placeholder box for a missing glyph
							int old = graphics.getColor();
							graphics.setColor(0, 255, 0);
							graphics.fillRect(ox, y, advance, spacing);
							// X mark
							graphics.setColor(255, 0, 0);
							graphics.drawLine(ox, y, ox + advance, y + spacing);
							graphics.drawLine(ox, y + spacing, ox + advance, y);
							graphics.setColor(old);
						}
						ox += advance;
						continue;
					}
					else {
						// Skips the width byte that getAdvance reads. What follows is an image
						// count, then six bytes per image: source x, y, signed offsets, width,
						// height.
						glyphID++;
					}
					int imageCount = glyphData[glyphID++] & 0xFF;
					int imageX, imageY, sizeX, sizeY, ix, iy;
					for(; imageCount > 0; imageCount--) {
						imageX = glyphData[glyphID++] & 0xFF;
						imageY = glyphData[glyphID++] & 0xFF;
						ix = glyphData[glyphID++];
						iy = glyphData[glyphID++];
						sizeX = glyphData[glyphID++] & 0xFF;
						sizeY = glyphData[glyphID++] & 0xFF;
						// Only an Image pack is drawn from; with a short[] pack glyphs still
						// advance but nothing is painted.
						if(!isShort) {
							// The sub-image bottom sits at the baseline (y + spacingUp), raised by
							// the signed offset iy.
							drawRegion((Image)pack, imageX, imageY, sizeX,
									sizeY, 0, ox + ix, (y - iy + spacingUp - sizeY), 0);
						}
					}
				}
				ox += advance;
			}
			measuredWidth = ox - x;
		}
	}
	
	/**
	 * Displays a range of lines, as given by lines[] (built by
	 * {@link #wrapLines(EncodedString, short[], int, short)}).
	 * <p>Buffer layout: [line count, line starts..., end index, '|'].
	 * A trailing '|' character at a line end is not drawn.
	 * @param text The text.
	 * @param lines The line buffer.
	 * @param firstLine Index of the first line in the buffer.
	 * @param lineCount Number of lines to show.
	 * @param x X anchor
	 * @param y Y anchor
	 * @param anchor Like as for Graphics or drawText(...)
	 */
	public static void drawLines(EncodedString text, short[] lines,
			int firstLine, int lineCount, int x, int y, int anchor) {
		int lastLine = firstLine + lineCount;
		int spacing = getSpacing();
		if((anchor & Graphics.VCENTER) != 0) {
			// Centres the whole block on y. For example, 3 lines, spacing 12 and header[2] = 2
			// move y up by (36 - 2) >> 1 = 17.
			y -= (lines[0]*spacing - header[2]) >> 1;
		}
		for(; firstLine < lastLine; firstLine++) {
			int lineStart = lines[firstLine] & 0xFFFF;
			int lineBytes = (lines[firstLine + 1] & 0xFFFF) - lineStart;
			// lines[count + 2] holds the '|' written by wrapLines; a line ending in that character
			// draws one char fewer.
			if(text.charAt((lines[firstLine + 1] & 0xFFFF) - 1)
					== lines[(lines[0] & 0xFFFF) + 2]) {
				lineBytes--;
			}
			setRange(lineStart, lineBytes);
			drawText(text, x, y, anchor);
			y += spacing;
		}
		// Restores the full-text range so later drawText calls are not clipped.
		setRange(0, -1);
	}
	
	/**
	 * Calculates the total advance of a glyph.
	 * @param glyphID ID of glyph found by {@link #getGlyph(short, int)}.
	 * @return Spacing + glyph width included.
	 */
	private static int getAdvance(short glyphID) {
		int spacing = (header[6] & 0xFF);
		// The last glyph index is NO_CHAR; its width comes from the header rather than glyph data.
		if(glyphID == charCount - 1) { // NO_CHAR
			return spacing + (header[5] & 0xFF);
		}
		else {
			return spacing + (glyphData[glyphID & 0xFFFF] & 0xFF);
		}
	}
	
	/**
	 * Find the ID of a glyph by its virtual character code.
	 * @param c Virtual character code (ASCII or UTF)
	 * @param encoding Encoding mode (0 = binary search; 1 = direct byte map)
	 * @return The glyph ID (from glyphData[] array, and bitmap font).
	 */
	private static short getGlyph(short c, int encoding) {
		int mapIndex;
		if(encoding == 0x00) {
			// The last map entry (charCount - 1) is NO_CHAR, so the search covers only
			// 0..charCount-2. charMap must be sorted ascending.
			mapIndex = binarySearch(c, 0, charCount - 2);
		}
		else {
			mapIndex = charToGlyph[c] & 0xFF;
		}
		return charIndex[mapIndex];
	}
	
	/**
	 * Parses a text and splits it into lines at line breaks (|), spaces or
	 * soft-hyphen characters.
	 * @param text Encoded (virtual codes) text.
	 * @param lines Optional line buffer.
	 * @param max Maximum line width. Spacing does matter.
	 * @param prop Unused.
	 * @return The line buffer: line count, line starts, end index, followed
	 * by line breaking indication '|' character.
	 */
	public static short[] wrapLines(EncodedString text, short[] lines, int max, short prop) {
		// Allocate the not-given buffer (dup here).
		boolean copy = false;
		if(lines == null) {
			if(lineBuffer == null) {
				// Fixed at 120 shorts, so a text shared through this buffer can hold at most 117
				// lines.
				lineBuffer = new short[120]; // Only used to copy out.
			}
			lines = lineBuffer;
			copy = true;
		}
		int enc = header[0]; // Glyphs are looked up by the charset's mapping, as drawText does
		int size = rangeLength < 0 ? text.length : rangeLength;
		int start = rangeStart;
		
		// Find the end of line (add a new line where we break)
		int width = 0; // Length along all the string-processing loop
		int lineWidth = 0; // Length only for next line (space/newline=reset)
		int lineBreak = -1, li = 1;
		for(int i = rangeStart; i < size + rangeStart; i++) {
			short ch = text.charAt(i);
			if(ch == '|') {
				lines[li++] = (short) start;
				start = i + 1;
				lineBreak = -1;
				width = lineWidth = 0;
				continue;
			} else if(ch == 0x20 || ch == 0xAD) {
				lineBreak = i; // Remember last space.
				lineWidth = 0;
			}
			int advance = getAdvance(getGlyph(ch, enc));
			width += advance;
			lineWidth += advance;
			if(width > max) {
				lines[li++] = (short) start;
				if(lineBreak == -1) {
					start = i;
					width = advance;
					lineWidth = 0;
				}
				else {
					start = lineBreak + 1;
					lineBreak = -1;
					width = lineWidth;
					lineWidth = 0;
				}
			}
		}
		// At last, add the last
		if(start <= size + rangeStart - 1) {
			lines[li++] = (short) start;
		}
		// At last, add the end index so loops do not go beyond it.
		lines[li] = (short) (size + rangeStart);
		// Worked layout: starts at 0 and 7 with end 12 give [2, 0, 7, 12, '|'], five entries =
		// count + 3.
		lines[0] = (short) (li - 1);
		lines[(lines[0] & 0xFFFF) + 2] = '|';
		if(copy) {
			// Copy out, because the shared buffer is overwritten by the next call.
			short[] dup = new short[(lines[0] & 0xFFFF) + 3];
			System.arraycopy(lines, 0, dup, 0, dup.length);
			lines = dup;
		}
		return lines;
	}
	
	/**
	 * Only measures the specified text with drawText(...).
	 */
	public static int measureWidth(EncodedString text) {
		drawing = false;
		drawText(text, 0, 0, 0);
		drawing = true;
		return measuredWidth;
	}
	
	
	/**
	 * Loads a chunk of paged text for the current locale.
	 * @param id The id to the chunk.
	 */
	public static void loadChunk(int id) {
		InputStream res = null;
		try {
			int i = 0;
			int size;
			if(loadMode == 0x00) {
				res = midlet.getClass().getResourceAsStream("/t_" + localeCodes[localeIndex]);
				for(i=1; i < id; i++) {
					// Resource per locale: each earlier chunk is skipped as (length + 1)
					// big-endian offsets, two bytes each, followed by its data bytes. Chunk 0 is
					// the base page kept in the header, so skipping starts at 1.
					res.skip((pageLengths[i] + 1) << 1);
					res.skip(pageSizes[localeIndex][i] & 0xFFFF);
				}
			}
			else if(loadMode == 0x01) {
				res = midlet.getClass().getResourceAsStream("/t_" + localeCodes[localeIndex] + id);
			}
			size = pageLengths[id] + 1;
			byte pageID = pageIds[id];
			// Requires an offset structure for the page
			if(pageOffsets[pageID] == null) {
				// Slice buffers are sized once for the largest page using that slice, so any chunk
				// of the slice can reuse them.
				pageOffsets[pageID] = new short[pageCounts[pageID]];
			}
			for(i=0; i < size; i++) {
				byte[] buffer = new byte[] { (byte) res.read(), (byte) res.read() };
				pageOffsets[pageID][i] = getShort(buffer, 0);
			}
			if(pageData[pageID] == null) {
				pageData[pageID] = new byte[pageMaxSizes[pageID] & 0xFFFF];
			}
			for(i=0; i < (pageSizes[localeIndex][id] & 0xFFFF); i++) {
				pageData[pageID][i] = (byte) res.read();
			}
			// Records which chunk now fills the slice; setLocale reloads only chunks whose stamp
			// still matches.
			pageStamps[pageID] = (byte)id;
			res.close();
		}
		catch(IOException e) {
			// An unreadable chunk is left as it is.
		}
	}
	
	/**
	 * Set up pages. 
	 * @param header The page header data.
	 * @return Number of total locales.
	 */
	public static int parseHeader(byte[] header) {
		int i = 0, j, k;
		if(header[i++] == (byte)0x00) {
			loadMode = header[i++]; // 0: one resource per locale; 1: one resource per chunk
			// basePage is the number of base page strings. Each locale then stores basePage + 1
			// offsets, the last one being the end.
			int basePage = getShort(header, i); i+=2;
			int localeCount = header[i++];
			int sliceCount = header[i++] + 1;
			int pageCount = header[i++] + 1;
			localeFlags = new byte[localeCount]; // text encoding per locale
			localeCodes = new String[localeCount];
			localeOrder = new byte[localeCount];
			pageLengths = new short[pageCount];
			pageFlags = new byte[pageCount]; // 0x80: always encoding 0; 0x40: not reloaded on locale change
			pageIds = new byte[pageCount]; // slice id of the page
			pageSizes = new short[localeCount][pageCount];
			pageMaxSizes = new short[pageCount];
			pageCounts = new short[pageCount];
			pageStamps = new byte[pageCount];
			
			pageData = new byte[sliceCount][];
			pageOffsets = new short[sliceCount][];
			
			pageLengths[0] = (short) basePage;
			basePage = (short) (basePage + 1);
			int k2;
			for(j=0; j < localeCount; j++) {
				// Locale codes are five bytes, trimmed of padding spaces.
				localeCodes[j] = new String(header, i, 5).trim(); i+=5;
				localeFlags[j] = header[i++];
				localeOrder[j] = header[i++];
				// Read offset indexes of the base page for this locale.
				if(pageLengths[0] > 0) {
					if(pageOffsets[0] == null) {
						pageOffsets[0] = new short[localeCount * basePage];
					}
					for(k2=0; k2 < basePage; k2++) {
						pageOffsets[0][j*basePage + k2] = getShort(header, i); i+=2;
					}
				}
			}
			if(pageLengths[0] > 0) {
				// basePage is already incremented by one.
				basePage = pageOffsets[0][localeCount*basePage - 1];
				pageData[0] = new byte[basePage];
				System.arraycopy(header, i, pageData[0], 0, pageData[0].length);
				i += pageData[0].length;
			}
			for(j=1; j < pageCount; j++) {
				// Top two bits are flags, low six bits the slice id, so at most 64 slices.
				pageFlags[j] = (byte)(header[i] & 0xC0);
				pageIds[j] = (byte)(header[i++] & 0x3F);
				pageLengths[j] = getShort(header, i); i+=2;
				// Each slice keeps the largest offset count and, below, the largest byte size over
				// all pages and locales using it.
				if(pageLengths[j] + 1 > pageCounts[pageIds[j]]) {
					pageCounts[pageIds[j]] = (short) (pageLengths[j] + 1);
				}
				for(k=0; k < localeCount; k++) {
					pageSizes[k][j] = getShort(header, i);
					if((pageSizes[k][j] & 0xFFFF) > (pageMaxSizes[pageIds[j]] & 0xFFFF)) {
						pageMaxSizes[pageIds[j]] = pageSizes[k][j];
					}
					i+=2;
				}
			}
			return localeCount;
		}
		return 0;
	}
	
	public static EncodedString getPageRun(int id, int index, EncodedString run) {
		// Base page offsets are grouped per locale, stride pageLengths[0] + 1. Offsets are byte
		// positions; encoding 0 uses two bytes per char, hence >> 1.
		int i = index + ((pageLengths[0] + 1) * id);
		if(run == null) {
			run = new EncodedString();
		}
		run.bytes = pageData[0];
		run.offset = pageOffsets[0][i];
		run.length = (short) ((pageOffsets[0][i + 1] - pageOffsets[0][i]) >> 1);
		run.encoding = 0x00;
		return run;
	}
	
	public static EncodedString getCharRun(int id, EncodedString run) {
		int tot = 0, p = -1, i = 0;
		while(i<pageLengths.length) {
			// Finds the page whose running total of lengths first exceeds id. index is then the
			// position inside that page.
			tot += pageLengths[i];
			if(id < tot) {
				p = i;
				break;
			}
			i++;
		}
		int index = id - (tot - pageLengths[p]);
		byte pageID = pageIds[p];
		if(run == null) {
			run = new EncodedString();
		}
		run.bytes = pageData[pageID];
		run.offset = pageOffsets[pageID][index] & 0xFFFF;
		run.length = (short) ((pageOffsets[pageID][index + 1] & 0xFFFF)
				- (pageOffsets[pageID][index] & 0xFFFF));
		int locEnc = localeFlags[localeIndex];
		// Only bit 0x80 can pass this mask on stored flags; such pages always use encoding 0.
		if((pageFlags[p] & ~0x7F) != 0) {
			locEnc = 0x00;
		}
		if(locEnc == 0x00) {
			// Encoding 0 stores two bytes per char, so the byte span is halved.
			run.length >>= 1;
		}
		run.encoding = (byte) locEnc;
		return run;
	}
	
	public static int getLocaleIndex() {
		return localeIndex;
	}
	
	public static boolean setLocale(int locale) {
		byte old = localeIndex;
		// An invalid index keeps the current locale
		if(localeCodes != null && locale >= 0 && locale < localeCodes.length) {
			localeIndex = (byte) locale;
		}
		if(localeIndex != old) {
			// Page 0 is the base page and is never reloaded. Flag 0x40 keeps a page as loaded
			// across locale changes.
			for(int i=1; i < pageIds.length; i++) {
				byte pageID = pageIds[i];
				if(pageData[pageID] != null
						&& pageStamps[pageID] == i
						&& (pageFlags[i] & 0x40) == 0x00) {
					loadChunk(i);
				}
			}
		}
		// True only if the requested locale is now current.
		return localeIndex == locale;
	}
	
	/**
	 * Chooses a locale from the "Force-Locale" application property and the
	 * device locale.
	 * @param force If not -1, it is returned unchanged.
	 * @return The selected locale; negative (-1 - index) in menu mode.
	 */
	public static int chooseLocale(int force) {
		// With a single locale, 0 is returned even when force is given.
		if(localeCodes.length == 1) {
			return 0;
		}
		String menu = midlet.getAppProperty("Force-Locale");
		String[] tags = new String[localeCodes.length];
		System.arraycopy(localeCodes, 0, tags, 0, tags.length);
		if(force == -1) { // No user indications
			int mode = 0;
			if(menu == null) {
				mode = 0x2; // Auto-detect (menu values too!)
			}
			else {
				menu = menu.toLowerCase().trim();
				if(menu.length() < 2) {
					mode = 0x2; // Auto-detect
				}
				else if(menu.equals("menu")) {
					mode = 0x1; // Display menu
				}
				else if(menu.startsWith("auto-")) {
					mode = 0x3;
					menu = menu.substring(5); // Auto-detect + fallback
				}
				else {
					mode = 0x4; // Use forced as a locale tag
				}
			}
			// A code is cut to its two-letter prefix when no other locale shares that prefix. For
			// example, {"en-us", "en-gb", "fr-fr"} becomes {"en-us", "en-gb", "fr"}.
			for(int i=0; i < tags.length; i++) {
				if(tags[i].length() > 2) {
					String prefix = tags[i].substring(0, 2);
					boolean unique = true;
					for(int j=0; j < tags.length; j++) {
						if(i == j) continue;
						if(tags[j].startsWith(prefix)) {
							unique = false;
							break;
						}
					}
					if(unique) {
						tags[i] = prefix;
					}
				}
			}
			if(mode == 0x2 || mode == 0x3 || mode == 0x1) {
				force = findLocale(tags);
				if(mode == 0x1 && force > -1) {
					force = -1 - force; // 0 = -1, 1 = -2, ..., n = -(n + 1).
				}
			}
			// "auto-xx" tries the device locale first and falls back to xx. A forced tag that
			// matches nothing falls back to the device locale.
			if(mode == 0x4 || (mode == 0x3 && force == -1)) {
				for(int i=0; i < tags.length; i++) {
					if(menu.startsWith(tags[i])) {
						force = i;
						break;
					}
				}
			}
			if(mode == 0x4 && force == -1) {
				force = findLocale(tags);
			}
		}
		return force;
	}
	
	public static int getLocaleOrder(int index) {
		return localeOrder[index];
	}
	

	/**
	 * Sets the graphics target used for drawing.
	 */
	public static void setGraphics(Graphics g) {
		graphics = g;
	}

	/**
	 * @param pos First position (size of value is 2: short:2).
	 * @return Big-endian short value in array at pos.
	 */
	static short getShort(byte[] a, int pos) {
		// Sign-extends; callers mask with 0xFFFF for unsigned values. For example, bytes 0x01,
		// 0x2C give 300.
		return (short) (((a[pos] & 0xFF) << 8) | (a[pos + 1] & 0xFF));
	}


	private static byte findLocale(String[] tags) {
		String tag = System.getProperty("microedition.locale");
		if(tag == null) {
			return -1;
		}
		else {
			tag = tag.toLowerCase().trim();
			int len = tag.length();
			if(len < 2) {
				return -1;
			}
			for(int i=0; i < tags.length; i++) {
				// A device tag shorter than a matching code is ambiguous. For example, a device
				// "en" against "en-us" gives -1, while "fr-ca" matches "fr".
				if(tags[i].length() > len && tags[i].startsWith(tag)) {
					return -1;
				}
				else if(tag.startsWith(tags[i])) {
					return (byte) i;
				}
			}
		}
		return -1;
	}

	/**
	 * Draw some piece of image.
	 */
	public static void drawRegion(Image src, int x_src, int y_src,
			int width, int height, int transform, int x_dest, int y_dest,
			int anchor) {
		graphics.drawRegion(src, x_src, y_src, width, height, transform, x_dest, y_dest,
				anchor);
	}

	/**
	 * Binary search of a character code in the charset's character map.
	 * @return The map index, or the NO_CHAR index if not found.
	 */
	private static int binarySearch(int c, int start, int end) {
		if (start > end) {
			return charCount - 1; // NO_CHAR
		}
		int mid = (start + end) >> 1;
		int current = charMap[mid] & 0xFFFF;
		if (c == current) {
			return mid;
		}
		else if (c < current) {
			return binarySearch(c, start, mid - 1); 
		}
		else {
			return binarySearch(c, mid + 1, end);
		}
	}
	
	public static void setClip(Graphics g, int x, int y, int width, int height) {
		g.setClip(x, y, width, height);
	}

	/**
	 * Partially displays a String only. 
	 * @param start First character index.
	 * @param length Number of characters; negative for all.
	 */
	private static void setRange(int start, int length) {
		rangeStart = start;
		rangeLength = length;
	}

	public static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int color) {
		graphics.setColor(color);
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}
}

package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

// ============================================================================
// FontText.java - Bitmap font text renderer
//
// Up to three bitmap fonts with variable-width glyphs.  A FontText holds a
// string encoded as glyph indexes and draws it either as a single line or
// word-wrapped into lines, with an optional scroll bar and touch scrolling.
// ============================================================================
public final class FontText
{
	// Sprite used to draw inline icons ('&' marker followed by the icon code).
	public static Sprite icons = null;

	// Number of fonts loaded so far.
	private static byte fontCount = 0;

	// Number of font slots; set to 3 in loadFonts().
	private static byte maxFonts = 0;

	// Array of bitmap images — one per font.  Each image is a horizontal strip
	// of glyphs that are fontHeight pixels tall.
	private static Image[] fontImages = null;

	// Characters covered by each font; the position of a character in this
	// string is its glyph index.
	private static String[] fontChars = null;

	// Glyph metrics [fontIndex][charIndex << 1]   → srcX (source x offset in the strip)
	//               [fontIndex][(charIndex << 1)+1] → srcW (glyph width in pixels)
	private static short[][] glyphMetrics = null;

	// Glyph height, taken from the first loaded font.
	public static short fontHeight;

	// Line height including +1 pixel of vertical line spacing.
	public static short lineHeight;

	// Width of a space character, fontHeight / 2.
	public static short spaceWidth;

	// Encoded characters: (fontIndex << 8) + glyphIndex, or -1 (space / unmapped
	// character), -2 ('^' line break) and -3 ('&' icon marker).
	public short[] chars = null;

	// Pixel width of the whole string.
	private short width = 0;

	// Maximum pixel width before word-wrapping occurs — set by layout().
	private int wrapWidth;

	// Pixel height of the text box — set by layout().
	private int boxHeight;

	// Number of lines that fit in the box (boxHeight / lineHeight).
	private int visibleLines = 1;

	// Total number of wrapped lines, stored by layout().
	private int totalLines;

	// Total number of lines produced by wrap().
	public int lineCount = 0;

	// Line start offsets — line i covers lineStarts[i]..lineStarts[i+1]-1; lines
	// are numbered from 1.  Populated by wrap() with room for 256 entries.
	private short[] lineStarts = null;

	// Maximum line width across all lines — set by wrap().
	public int maxLineWidth = 0;

	// First visible line when scrolling.
	private int firstVisibleLine = 1;

	// Length of the scroll bar thumb in pixels; derived by layout().
	private int thumbLength;

	// =========================================================================
	// loadFonts() - One-time initialisation of all font resources
	// =========================================================================

	// Initialises the FontText system by loading all given font files.
	// The number of font slots is set to 3.  The second parameter is not used.
	public static void loadFonts(String[] fontFiles, int unused)
	{
		maxFonts = 3;
		fontCount = 0;

		fontImages = new Image[maxFonts];
		fontChars = new String[maxFonts];
		glyphMetrics = new short[maxFonts][];

		for (int i = 0; i < fontFiles.length; i++)
		{
			if (!loadFont(fontFiles[i]))
			{
				Screen.languageIndex = -1;
				throw new RuntimeException("Font " + fontFiles[i] + " not inited!");
			}
		}
	}

	// =========================================================================
	// loadFont() - Load a single font from a resource file
	// =========================================================================

	// Opens a font resource file (/res/<fontName>), reads the character
	// mapping, glyph metrics, and the image strip, stores them in the
	// static arrays, advances fontCount, and returns true on success.
	public static boolean loadFont(String fontFileName)
	{
		// Abort if all font slots are full.
		if (fontCount >= maxFonts)
		{
			return false;
		}

		try
		{
			// ---- Stage 1: open the input stream and read the character list ----
			DataInputStream in;
			byte charCount = (in = new DataInputStream(Midlet.openResource("/res/" + fontFileName))).readByte();

			// Read all glyph characters as UTF-16 chars; they become the
			// "fontChars" lookup string — the position of a character in this
			// string is its font-local index.
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < charCount; i++)
			{
				buf.append(in.readChar());
			}

			// Persist the character list for this font slot.
			fontChars[fontCount] = buf.toString();

			System.gc();

			// ---- Stage 2: read (srcX, srcW) pairs for every glyph ----
			glyphMetrics[fontCount] = new short[charCount << 1];
			for (int i = 0; i < charCount; i++)
			{
				glyphMetrics[fontCount][i << 1] = in.readShort();
				glyphMetrics[fontCount][(i << 1) + 1] = in.readShort();
			}

			// ---- Stage 3: read the image data and create the font image ----
			byte[] imageData = new byte[in.readShort()];
			in.readFully(imageData);
			fontImages[fontCount] = AssetCache.createImageFromBytes(imageData);

			// The first font loaded sets the global metrics.
			if (fontCount == 0)
			{
				fontHeight = (short) fontImages[0].getHeight();
				lineHeight = (short) (fontHeight + 1);
				spaceWidth = (short) (fontHeight >> 1);
			}

			in.close();
			System.gc();
			fontCount++;
		}
		catch (Exception ex)
		{
			// Print the stack trace and signal failure to the caller.
			ex.printStackTrace();
			return false;
		}

		return true;
	}

	// =========================================================================
	// FontText(String) - Build from a Java String
	// =========================================================================

	// Converts every character of the supplied Java String into its glyph
	// index within whichever loaded font covers that character.
	// '^' is stored as -2 (line break) and '&' as -3 (icon marker).
	public FontText(String text)
	{
		// One short per Java char — same length as the input string.
		chars = new short[text.length()];
		int len = chars.length;

		for (int i = 0; i < len; i++)
		{
			char ch = text.charAt(i);

			// '^' forces a line break.
			if (ch == '^')
			{
				chars[i] = -2;
			}
			else if (ch == '&')
			{
				// '&' marks an inline icon.
				chars[i] = -3;
			}
			else
			{
				// -1 stays if no font covers the character.
				chars[i] = -1;

				// Search all loaded fonts backwards, so later fonts take precedence.
				int fontFileIdx = fontCount;
				while (--fontFileIdx >= 0)
				{
					// Find char position in the font's character list.
					int charPos;
					if ((charPos = fontChars[fontFileIdx].indexOf(ch)) != -1)
					{
						// Encode font file index in top 8 bits, char pos in bottom 8.
						chars[i] = (short) (charPos + (fontFileIdx << 8));
						break;
					}
				}
			}
		}

		width = measure(chars);
	}

	// =========================================================================
	// FontText(short[]) - Build from a pre-encoded array
	// =========================================================================

	// Wraps an existing encoded character array without re-encoding it.
	public FontText(short[] encoded)
	{
		this.chars = encoded;
		width = measure(encoded);
	}

	// =========================================================================
	// Text layout — layout() / append()
	// =========================================================================

	// Sets the wrap width and box height, then word-wraps the text.
	// Returns the number of wrapped lines.
	public final int layout(int boxWidthPx, int boxHeightPx)
	{
		wrapWidth = boxWidthPx;
		boxHeight = boxHeightPx;
		visibleLines = boxHeight / lineHeight;
		firstVisibleLine = 1;

		// wrap() computes the total number of text lines.
		totalLines = wrap(wrapWidth);

		thumbLength = visibleLines * boxHeight / totalLines - 1;
		return totalLines;
	}

	// Appends another FontText's characters onto this one, extending the
	// chars array by otherText.chars.length.
	public final FontText append(FontText otherText)
	{
		short[] savedChars = this.chars;
		this.chars = new short[savedChars.length + otherText.chars.length];

		// Copy existing characters first, then otherText's characters.
		int i = savedChars.length;
		while (--i >= 0)
		{
			this.chars[i] = savedChars[i];
		}
		i = otherText.chars.length;
		while (--i >= 0)
		{
			this.chars[savedChars.length + i] = otherText.chars[i];
		}

		width = measure(this.chars);
		return this;
	}

	// =========================================================================
	// Text measurement — getWidth() / measure()
	// =========================================================================

	// Returns the total pixel width of the entire encoded string.
	public final short getWidth()
	{
		return width;
	}

	// Iterates the encoded string array and sums up per-glyph widths.
	// Spaces, unmapped characters and markers (-1/-2/-3) count as spaceWidth.
	// All other characters look up their width from the font's glyphMetrics
	// table via the packed (fontIndex << 8) + charIndex encoding.
	public static short measure(short[] encodedString)
	{
		short total = 0;
		for (short charCode : encodedString)
		{
			short pixelAdvance;

			if (charCode == -1 || charCode == -2 || charCode == -3)
			{
				pixelAdvance = spaceWidth;
			}
			else
			{
				// Packed format: top byte = font file index, bottom byte = char index.
				short charIdx = (short) (charCode & 0xFF);
				// The glyph width is stored at (charIdx << 1) + 1.
				pixelAdvance = glyphMetrics[(byte) (charCode >> 8)][(charIdx << 1) + 1];
			}

			total += pixelAdvance;
		}
		return total;
	}

	// =========================================================================
	// Text wrapping — wrap()
	// =========================================================================

	// Word-wraps chars into lines no wider than targetWidth.
	// Lines break at spaces (-1) and at forced line-break markers (-2 = '^').
	// Results: lineStarts for each line, lineCount, and maxLineWidth.
	public final int wrap(int targetWidth)
	{
		int totalChars = chars.length;
		short scanPos = 0;         // Scan position in chars.
		short lastBreak = -1;      // Position after the last space that still fitted, or -1.
		lineStarts = new short[256]; // Up to 256 entries.
		lineStarts[0] = 0;
		int lineIdx = 1;           // Current position in lineStarts output.
		lineStarts[1] = 0;
		maxLineWidth = 0;

		while (true)
		{
			// Skip ahead to the next space, line break or icon marker.
			while (scanPos < totalChars && chars[scanPos] != -2 && chars[scanPos] != -1 && chars[scanPos] != -3)
			{
				scanPos++;
			}

			if (scanPos < totalChars)
			{
				if (chars[scanPos] == -2)
				{
					lineStarts[++lineIdx] = scanPos++;
					lastBreak = -1;
				}
				else if (chars[scanPos] == -3)
				{
					scanPos++;
				}
				else if (chars[scanPos] == -1)
				{
					// Check whether the current line up to this space still fits.
					short testWidth;
					if ((testWidth = new FontText(subArray(lineStarts[lineIdx], scanPos)).width) <= targetWidth)
					{
						lastBreak = ++scanPos;
						if (testWidth > maxLineWidth)
						{
							maxLineWidth = testWidth;
						}
					}
					else
					{
						if (lastBreak == -1)
						{
							// No earlier space on this line: break after this one.
							lineStarts[++lineIdx] = ++scanPos;
							if (testWidth > maxLineWidth)
							{
								maxLineWidth = testWidth;
							}
						}
						else
						{
							// Break at the previous space and scan again from there.
							lineStarts[++lineIdx] = lastBreak;
							scanPos = lastBreak;
						}
						lastBreak = -1;
					}
				}
				continue;
			}
			// End of the string: place the last line.
			short testWidth;
			if ((testWidth = new FontText(subArray(lineStarts[lineIdx], scanPos)).width) <= targetWidth)
			{
				lastBreak = ++scanPos;
				if (testWidth > maxLineWidth)
				{
					maxLineWidth = testWidth;
				}
			}
			else if (lastBreak == -1)
			{
				lastBreak = ++scanPos;
				if (testWidth > maxLineWidth)
				{
					maxLineWidth = testWidth;
				}
			}
			else
			{
				lineStarts[++lineIdx] = lastBreak;
				scanPos = lastBreak;
				FontText lastFont;
				if ((lastFont = new FontText(subArray(lastBreak, totalChars))).width > maxLineWidth)
				{
					maxLineWidth = lastFont.width;
				}
			}
			break;
		}

		// If no line width was recorded, fall back to the total string width.
		if (maxLineWidth == 0)
		{
			maxLineWidth = width;
		}

		lineCount = lineIdx;

		// The entry after the last line is 0, so drawRange() draws the last
		// line up to the end of the string.
		lineStarts[lineCount + 1] = 0;
		return lineCount;
	}

	// =========================================================================
	// Drawing — drawFrom() / drawPage()
	// =========================================================================

	// Draws all wrapped lines left-aligned, wrapping at targetWidth pixels.
	public final void drawFrom(Graphics graphics, int x, int y, int targetWidth)
	{
		drawPage(graphics, x, y, targetWidth, false);
	}

	// Wraps the text to targetWidth and draws all lines.
	// If lineStarts is null or the wrap width differs from the cached value,
	// layout(targetWidth, 0) is called first.
	// centered centres each line within the wrap width.
	public final void drawPage(Graphics graphics, int x, int y, int targetWidth, boolean centered)
	{
		if (lineStarts == null || targetWidth != wrapWidth)
		{
			layout(targetWidth, 0);
		}
		drawRange(graphics, x, y, 0, 0, centered);
	}

	// =========================================================================
	// drawRange() - Internal line-range renderer
	// =========================================================================

	// Draws a range of wrapped lines starting at startLine.
	// count controls how many lines to draw (0 = all remaining lines).
	// centered centres each line within the wrap width.
	private void drawRange(Graphics graphics, int x, int y, int startLine, int count, boolean centered)
	{
		if (lineStarts == null) return;

		// Lines are numbered from 1.
		if (startLine == 0)
		{
			startLine = 1;
		}
		// Calculate end line: if count > 0, limit to count lines beyond startLine.
		int endLine = count != 0 && startLine + count < lineCount + 1 ? startLine + count : lineCount + 1;

		for (int line = startLine; line < endLine; line++)
		{
			// Each line: drawRun for lineStarts[line]..lineStarts[line+1]-1.
			drawRun(graphics, x, y, 0, false, lineStarts[line], lineStarts[line + 1] - lineStarts[line], centered);
			y += lineHeight;
		}
	}

	// =========================================================================
	// Drawing — draw()
	// =========================================================================

	// Draws the whole text as a single line at (x, y).
	// x = -199 centres the text horizontally on the screen.
	// Returns the x position after the last glyph.
	public final int draw(Graphics graphics, int x, int y)
	{
		int cx = x;
		if (x == -199)
		{
			// Centre: (screen width - text width) / 2.
			cx = Screen.screenWidth - width >> 1;
		}
		return drawRun(graphics, cx, y, 0, false, 0, 0, false);
	}

	// =========================================================================
	// Drawing — private drawRun()
	// =========================================================================

	// Core rendering method: draws the subarray chars[fromIndex, fromIndex+count)
	// onto the graphics context (count <= 0 draws to the end of the string).
	// Returns the x position after the last glyph.
	private int drawRun(Graphics graphics, int startX,
			int y, int maxWidth, boolean maxWidthPresent,
			int fromIndex, int count, boolean centered)
	{
		int currentX = startX;
		int endIndex = count > 0 && fromIndex + count <= chars.length
				? fromIndex + count : chars.length;

		// When centered and wrapWidth > 0, shift startX right by half of the
		// space left in wrapWidth.
		if (centered && wrapWidth > 0)
		{
			short[] subRun = new short[endIndex - fromIndex];
			for (int i = fromIndex; i < endIndex; i++)
			{
				subRun[i - fromIndex] = chars[i];
			}
			currentX = startX + (wrapWidth - measure(subRun) >> 1);
		}

		for (int i = fromIndex; i < endIndex; i++)
		{
			int charAdvance;

			if (chars[i] == -1)
			{
				// Space or unmapped character — no glyph drawn, advance by a space.
				charAdvance = spaceWidth;
			}
			else if (chars[i] == -2)
			{
				// Line break marker — nothing drawn, advance 0 pixels.
				charAdvance = 0;
			}
			else if (chars[i] == -3)
			{
				// Icon marker — the next entry holds the icon code.
				charAdvance = 0;
				i++;
				if (icons != null)
				{
					// Icon taller than the font → align its bottom with the glyphs,
					// otherwise centre it vertically in the line.
					int iconYOff = icons.frameHeightOf(0) > fontHeight ?
							(fontHeight - icons.frameHeightOf(0)) :
							(lineHeight >> 1) - (icons.frameHeightOf(0) >> 1);
					icons.frame = chars[i] - 271;
					icons.offsetX = currentX;
					icons.offsetY = y + iconYOff;
					icons.draw(graphics);
					charAdvance = icons.frameWidthOf(0); // advance by icon width
				}
			}
			else
			{
				// Regular glyph — extract font index and char index from packed format.
				short charIdx = (short) (chars[i] & 0xFF);
				byte fontIdx = (byte) (chars[i] >> 8);
				// Source X within the font's strip comes from the glyphMetrics table.
				short srcX = glyphMetrics[fontIdx][charIdx << 1];
				charAdvance = glyphMetrics[fontIdx][(charIdx << 1) + 1];
				GameCanvas.drawRegion(graphics, fontImages[fontIdx], srcX, 0,
						charAdvance, fontHeight, 0, currentX, y, 0);
			}
			currentX += charAdvance;

			// Stop once the drawn width reaches maxWidth, if a limit is given.
			if (maxWidthPresent && currentX - startX >= maxWidth)
			{
				break;
			}
		}
		return currentX;
	}

	// =========================================================================
	// Drawing — drawText() static convenience
	// =========================================================================

	// Creates a throw-away FontText from the Java String and draws it as a
	// single line at (x, y); x = -199 centres it on the screen.
	public static int drawText(Graphics graphics, String text, int x, int y)
	{
		return new FontText(text).draw(graphics, x, y);
	}

	// Convenience wrapper: draws the visible lines left-aligned, with the scroll bar.
	public final void drawScrollable(Graphics graphics, int x, int y)
	{
		drawWithScrollbar(graphics, x, y, false);
	}

	// Draws the visible lines and, if not all lines fit in the box, a scroll
	// bar on the right.  On touch screens, taps and drags scroll the text.
	// centered centres each line within the wrap width.
	public final void drawWithScrollbar(Graphics graphics, int x, int y, boolean centered)
	{
		// Render the visible lines at the given position.
		drawRange(graphics, x, y, firstVisibleLine, visibleLines, centered);

		// Draw the scroll-bar only when there are more lines than fit in the box.
		if (visibleLines < totalLines)
		{
			// Shift x to the right by one space-width.
			x += spaceWidth;

			// Scroll position in percent.
			int remaining = totalLines - visibleLines;
			int percent = (firstVisibleLine - 1) * 100 / (remaining <= 0 ? 1 : remaining);

			// Delegate to the shared scroll-bar drawer.
			Actions.drawScrollBar(graphics, x + wrapWidth - 3, y, boxHeight, totalLines * fontHeight, percent);
		}

		// Touch handling only on screens with pointer events.
		if (!Screen.useSoftkeys)
		{
			return;
		}

		switch (KeyInput.touchState)
		{
			case 1: // pressed
				KeyInput.touchState = 0;
				// Touch inside the text area - remember the start Y for dragging.
				if (KeyInput.touchX > x && KeyInput.touchX < x + wrapWidth - 10 &&
					KeyInput.touchY > y && KeyInput.touchY < y + boxHeight)
				{
					GameController.dragStartY = KeyInput.touchY;
					break;
				}
				// Touch on the scroll bar - jump to that position.
				if (visibleLines < totalLines && KeyInput.touchX > x + wrapWidth - 10 &&
					KeyInput.touchX < x + wrapWidth + 10 && KeyInput.touchY > y && KeyInput.touchY < y + boxHeight)
				{
					KeyInput.touchY -= thumbLength >> 1;
					firstVisibleLine = (KeyInput.touchY - y) * totalLines / boxHeight;
					if (firstVisibleLine + visibleLines > totalLines)
					{
						firstVisibleLine = totalLines - visibleLines + 1;
						break;
					}
					if (firstVisibleLine <= 0)
					{
						firstVisibleLine = 1;
						break;
					}
				}
				break;
			case 3: // dragged
				KeyInput.touchState = 0;
				// Drag inside the text area scrolls by one line per lineHeight moved.
				if (KeyInput.touchX > x && KeyInput.touchX < x + wrapWidth - 10 &&
					KeyInput.touchY > y && KeyInput.touchY < y + boxHeight)
				{
					if (KeyInput.touchY - GameController.dragStartY > lineHeight)
					{
						scrollLine(true);
						GameController.dragStartY = KeyInput.touchY;
						GameController.needsRedraw = true;
						break;
					}
					else if (GameController.dragStartY - KeyInput.touchY > lineHeight)
					{
						scrollLine(false);
						GameController.dragStartY = KeyInput.touchY;
						GameController.needsRedraw = true;
						break;
					}
					break;
				}
				// Drag on the scroll bar - jump to that position.
				if (visibleLines < totalLines && KeyInput.touchX > x + wrapWidth - 10 &&
					KeyInput.touchX < x + wrapWidth + 10 && KeyInput.touchY > y && KeyInput.touchY < y + boxHeight)
				{
					KeyInput.touchY -= thumbLength >> 1;
					firstVisibleLine = (KeyInput.touchY - y) * totalLines / boxHeight;
					if (firstVisibleLine + visibleLines > totalLines)
					{
						firstVisibleLine = totalLines - visibleLines + 1;
						break;
					}
					if (firstVisibleLine <= 0)
					{
						firstVisibleLine = 1;
					}
				}
		}
	}

	// =========================================================================
	// Scrolling — scrollLine() / subArray()
	// =========================================================================

	// Scrolls forward (true) or back (false) by one line.
	// Returns true if the position changed, false if it was already at the end.
	public final boolean scrollLine(boolean forward)
	{
		boolean moved = false;
		if (forward && firstVisibleLine + visibleLines <= totalLines)
		{
			firstVisibleLine++;
			moved = true;
		}
		else if (!forward && firstVisibleLine > 1)
		{
			firstVisibleLine--;
			moved = true;
		}
		return moved;
	}

	// Returns the subarray chars[start, end) as a new short[] for
	// measuring parts of the text while wrapping.
	private short[] subArray(int start, int end)
	{
		short[] sub = new short[end - start];
		System.arraycopy(chars, start, sub, 0, sub.length);
		return sub;
	}
}

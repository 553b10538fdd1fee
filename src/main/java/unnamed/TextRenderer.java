/*
 * Measures and draws text in bitmap fonts, and looks up texts in per-language string banks. init()
 * must give the MIDlet and setLanguage() the language before loadStrings() can open a bank;
 * loadText() and loadBankText() then copy a found text into a TextBuffer. Drawing reads the font
 * installed by setFont() and the Graphics from setGraphics(), both kept in static fields shared by
 * every measuring and drawing call. wrapText() computes line ends and remembers its break
 * character, and drawLines() uses that character to find where each following line starts.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Bitmap fonts and the string banks.
 *
 * A font is a sheet image holding its glyphs side by side in one row, and the glyph metrics of
 * its .rff file (bytes, shorts big-endian):
 *   0      cell height: the height of the sheet and of every glyph
 *   1      baseline: pixels from the top of the cell down to the baseline
 *   2      line height: pixels from one wrapped line to the next
 *   3      code of the first character in the sheet
 *   4      glyph count n
 *   5...   n records of 3 bytes, one per character from the first on: short x of the glyph's
 *          left edge in the sheet, byte width (the glyph's cell, which is also its advance)
 * A character outside the sheet is neither drawn nor measured.
 *
 * "/hdr" is a list of bytes; getHeaderValue(n) is byte n, and byte 0 is the language.
 *
 * String bank b of a language is the UTF-8 file "/" + getLanguagePath(language) + "strings" + b +
 * ".txt": one text a line as "id=text", ids ascending. In a text '|' forces a line break and
 * "{n}" is slot n of TextBuffer.format().
 *
 * Anchors are the Graphics ones. TOP and BOTTOM place the cell; with neither, y is the baseline
 * (so GameCanvas.drawText() can turn VCENTER into a baseline position).
 */
public final class TextRenderer {
  /** The folder of each language's fonts and strings, by language. */
  private static final String[] languagePaths = {""};

  /**
   * Used only for its class, whose getResourceAsStream() opens the bank files.
   */
  private static MIDlet app;
  private static byte[] header;
  private static byte language;
  /**
   * Indexed by bank number, so bank 1 and bank 2 use slots 1 and 2. A slot stays null until its
   * bank is read, and findText() treats null as "no text".
   */
  private static String[][] banks = new String[3][];
  private static int bank;
  private static Graphics graphics;
  /**
   * Written by wrapText() and read by drawLines(), so lines must be drawn with the same break
   * character that the last wrap used.
   */
  private static char breakChar = '|';

  /**
   * The current font's sheet and metrics. setFont() replaces both together, and every width,
   * height and draw call reads these.
   */
  private static Image image;
  private static byte[] metrics;

  /** A font as createFont() builds it and setFont() takes it. */
  static final class Font {
    Image image;
    byte[] metrics;
  }

  public static void init(MIDlet midlet) {
    app = midlet;
  }

  public static void loadHeader(byte[] data) {
    header = data;
  }

  public static int getHeaderValue(int index) {
    return header[index];
  }

  /** "" or a folder ending in "/", put right before the file names. */
  public static String getLanguagePath(int language) {
    return languagePaths[language];
  }

  public static void setLanguage(int index) {
    language = (byte) index;
  }

  public static Object createFont(Image image, byte[] metrics) {
    Font font = new Font();
    font.image = image;
    font.metrics = metrics;
    return font;
  }

  public static void setFont(Object font) {
    image = ((Font) font).image;
    metrics = ((Font) font).metrics;
  }

  public static void setGraphics(Graphics target) {
    graphics = target;
  }

  public static int getCharHeight() {
    return metrics[0];
  }

  public static int getBaseline() {
    return metrics[1];
  }

  public static int getLineHeight() {
    return metrics[2];
  }

  /** Big-endian short at pos. */
  public static short readShort(byte[] data, int pos) {
    // The low byte is masked so that 0x80 adds 128 instead of sign-extending. The high byte keeps
    // its sign, so the bytes 0xFF 0x00 give -256.
    return (short) ((data[pos] << 8) | (data[pos + 1] & 0xFF));
  }

  /**
   * Reads string bank 1 or 2 of the language set by setLanguage(). The bank read last becomes the
   * current bank. A missing bank leaves no texts in it.
   */
  public static void loadStrings(int index) {
    // The bank becomes current before the file is opened, so even a missing file makes it the
    // current bank.
    bank = index;
    try {
      InputStream in = app.getClass().getResourceAsStream(new StringBuffer().append("/").append(getLanguagePath(language)).append("strings").append(index).append(".txt").toString());
      if (in == null) {
        return;
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] chunk = new byte[1024];
      // read() returns -1 at the end of the stream, which stops the loop.
      for (int n = in.read(chunk); n > 0; n = in.read(chunk)) {
        out.write(chunk, 0, n);
      }
      in.close();
      String all = new String(out.toByteArray(), "UTF-8");

      // Lines without '=' (such as an empty last line) are skipped.
      Vector ids = new Vector();
      Vector texts = new Vector();
      int maxId = -1;
      // The text is split on '\n' and a trailing '\r' is cut, so files with either LF or CRLF line
      // ends parse the same way.
      for (int pos = 0; pos < all.length();) {
        int end = all.indexOf('\n', pos);
        if (end < 0) {
          end = all.length();
        }
        String line = all.substring(pos, end);
        pos = end + 1;
        if (line.endsWith("\r")) {
          line = line.substring(0, line.length() - 1);
        }
        int split = line.indexOf('=');
        // Requiring split > 0 also skips a line that begins with '=', which has no id.
        if (split > 0) {
          int id = Integer.parseInt(line.substring(0, split).trim());
          ids.addElement(new Integer(id));
          texts.addElement(line.substring(split + 1));
          if (id > maxId) {
            maxId = id;
          }
        }
      }
      // The table is sized by the highest id, so ids need not be contiguous. For example, ids 0
      // and 5 give six entries with 1 to 4 left null, and fill() turns a null into an empty
      // buffer.
      String[] table = new String[maxId + 1];
      for (int n = 0; n < ids.size(); n++) {
        table[((Integer) ids.elementAt(n)).intValue()] = (String) texts.elementAt(n);
      }
      banks[index] = table;
    } catch (IOException e) {
    }
  }

  public static int currentBank() {
    return bank;
  }

  private static String findText(int index, int id) {
    String[] table = banks[index];
    return table != null && id >= 0 && id < table.length ? table[id] : null;
  }

  private static TextBuffer fill(String text, TextBuffer out) {
    if (out == null) {
      out = new TextBuffer();
    }
    // Resetting first makes a null text leave an empty buffer. The characters are then written
    // past length and published by a single setLength().
    out.setLength(0);
    if (text != null) {
      int length = text.length();
      for (int n = 0; n < length; n++) {
        out.setChar(n, text.charAt(n));
      }
      out.setLength(length);
    }
    return out;
  }

  /** Fills out with text id of the given bank (empty when there is none); null out allocates. */
  public static TextBuffer loadBankText(int index, int id, TextBuffer out) {
    return fill(findText(index, id), out);
  }

  /** Fills out with text id from bank 1, else bank 2 (empty when neither has it); null out allocates. */
  public static TextBuffer loadText(int id, TextBuffer out) {
    String text = findText(1, id);
    if (text == null) {
      text = findText(2, id);
    }
    return fill(text, out);
  }

  /** Offset of the character's glyph record in the metrics, or -1 when the sheet lacks it. */
  private static int glyph(char c) {
    // Both bytes are masked, so first codes and counts up to 255 work. For example, with a first
    // code of 32, 'A' (65) is index 33, and its record starts at offset 5 + 33 * 3 = 104.
    int index = c - (metrics[3] & 0xFF);
    if (index < 0 || index >= (metrics[4] & 0xFF)) {
      return -1;
    }
    return 5 + index * 3;
  }

  private static int charWidth(char c) {
    int pos = glyph(c);
    // Masking lets widths from 128 to 255 stay positive; a character outside the sheet counts as 0
    // pixels.
    return pos < 0 ? 0 : metrics[pos + 2] & 0xFF;
  }

  private static int rangeWidth(TextBuffer text, int start, int end) {
    int width = 0;
    for (int n = start; n < end; n++) {
      width += charWidth(text.charAt(n));
    }
    return width;
  }

  public static int textWidth(TextBuffer text) {
    return rangeWidth(text, 0, text.length);
  }

  private static void drawRange(TextBuffer text, int start, int end, int x, int y, int anchor) {
    if ((anchor & Graphics.HCENTER) != 0) {
      // Centring shifts x left by half the run's width, rounded down, so a 21-pixel run moves 10
      // pixels.
      x -= rangeWidth(text, start, end) >> 1;
    } else if ((anchor & Graphics.RIGHT) != 0) {
      x -= rangeWidth(text, start, end);
    }
    // drawRegion() below draws from the cell's top edge, so y is turned into that top. For
    // example, with a baseline of 9, a y of 50 gives a top of 41.
    if ((anchor & Graphics.BOTTOM) != 0) {
      y -= metrics[0];
    } else if ((anchor & Graphics.TOP) == 0) {
      y -= metrics[1];
    }
    int height = metrics[0];
    for (int n = start; n < end; n++) {
      char c = text.charAt(n);
      int pos = glyph(c);
      if (pos >= 0) {
        int width = metrics[pos + 2] & 0xFF;
        // Spaces and zero-width glyphs are not drawn, but x still advances by their width.
        if (width > 0 && c != ' ') {
          graphics.drawRegion(image, readShort(metrics, pos), 0, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
        x += width;
      }
    }
  }

  /** Draws the text in the current font on the Graphics given to setGraphics(). */
  public static void drawText(TextBuffer text, int x, int y, int anchor) {
    drawRange(text, 0, text.length, x, y, anchor);
  }

  /**
   * Breaks the text into lines no wider than width, at spaces where it can and inside a word
   * where the word alone is too wide; brk always breaks. lines[0] becomes the line count and
   * lines[n] the end (exclusive) of line n; the next line starts there, one character later when
   * that character is the space or brk the line was broken at. Lines past the array's end are
   * dropped. A null lines is allocated.
   */
  public static short[] wrapText(TextBuffer text, short[] lines, int width, short brk) {
    int length = text.length;
    if (lines == null) {
      // One entry holds the count and up to length + 1 entries hold line ends. This is always
      // enough, because every line except the last consumes at least one character.
      lines = new short[length + 2];
    }
    breakChar = (char) brk;
    int count = 0;
    int start = 0;
    // The loop stops when the array is full, which is how lines past its end are dropped.
    while (count < lines.length - 1) {
      int end = start;
      int lineWidth = 0;
      int space = -1;
      while (end < length) {
        char c = text.charAt(end);
        if (c == brk) {
          break;
        }
        if (c == ' ') {
          space = end;
        }
        lineWidth += charWidth(c);
        // Requiring end > start puts at least one character on every line, even a glyph wider than
        // width.
        if (lineWidth > width && end > start) {
          if (space > start) {
            end = space;
          }
          break;
        }
        end++;
      }
      lines[++count] = (short) end;
      // The last line always ends at the text's length, so the loop ends there.
      if (end >= length) {
        break;
      }
      start = end;
      char c = text.charAt(end);
      if (c == ' ' || c == brk) {
        start++;
      }
    }
    lines[0] = (short) count;
    return lines;
  }

  /**
   * Draws count lines of a wrapText() result from record first (1 is the first line), each
   * lineHeight below the one before.
   */
  public static void drawLines(TextBuffer text, short[] lines, int first, int count, int x, int y, int anchor) {
    // Lines are spaced by the line-height byte, which can differ from the cell height.
    int lineHeight = metrics[2];
    for (int n = first; n < first + count; n++) {
      int start = 0;
      // Record n-1 holds the previous line's end. Skipping a space or breakChar there repeats the
      // step that wrapText() took.
      if (n > 1) {
        start = lines[n - 1];
        char c = text.charAt(start);
        if (c == ' ' || c == breakChar) {
          start++;
        }
      }
      drawRange(text, start, lines[n], x, y, anchor);
      y += lineHeight;
    }
  }
}

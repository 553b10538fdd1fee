/*
 * Holds editable text as a char array plus a separate short length, so one buffer can be filled
 * and refilled without reallocation. The array only grows: ensureCapacity() either doubles it or
 * jumps straight to the needed size, copying the old contents, and no call ever shrinks it.
 * Because of that, characters past length survive setLength(), so a caller can write with
 * setChar() and then publish them all at once. format() builds a fresh buffer, copying plain
 * characters one by one and appending whole argument buffers in place of "{n}" slots.
 */
package unnamed;

/**
 * A growable run of characters with a public length. The characters past length are kept, so a
 * caller may write them with setChar() first and set the length once afterwards.
 */
public final class TextBuffer {
  public short length;
  private char[] chars;

  public TextBuffer() {
    this(16, 0);
  }

  /** capacity is only the first size: the buffer grows as characters are written. */
  public TextBuffer(int capacity, int length) {
    chars = new char[capacity > length ? capacity : length];
    this.length = (short) length;
  }

  public TextBuffer(String text) {
    this(text.length(), text.length());
    text.getChars(0, text.length(), chars, 0);
  }

  private void ensureCapacity(int size) {
    if (size > chars.length) {
      // Doubling keeps repeated one-character writes cheap: writing index 16 into a 16-char array
      // grows it to 32, not 17.
      char[] grown = new char[Math.max(size, chars.length << 1)];
      System.arraycopy(chars, 0, grown, 0, chars.length);
      chars = grown;
    }
  }

  public void setLength(int length) {
    ensureCapacity(length);
    this.length = (short) length;
  }

  /** Writes at any index, also at or past length, and leaves length as it is. */
  public void setChar(int index, char c) {
    ensureCapacity(index + 1);
    chars[index] = c;
  }

  /** Gives 0 for an index at or past length. */
  public char charAt(int index) {
    return index < length ? chars[index] : 0;
  }

  public void append(TextBuffer text) {
    int total = length + text.length;
    ensureCapacity(total);
    // Only text.length characters of the other buffer are copied, so anything it keeps past its
    // length is not carried over.
    System.arraycopy(text.chars, 0, chars, length, text.length);
    length = (short) total;
  }

  public TextBuffer duplicate() {
    TextBuffer copy = new TextBuffer(length, length);
    System.arraycopy(chars, 0, copy.chars, 0, length);
    return copy;
  }

  /**
   * Returns a new buffer holding this template with slot "{n}" replaced by args[n]. For example,
   * "${0}" with "1,500" gives "$1,500". Other characters are copied as they are.
   */
  public TextBuffer format(TextBuffer[] args) {
    TextBuffer result = new TextBuffer(length + 16, 0);
    for (int n = 0; n < length; n++) {
      char c = chars[n];
      // A slot needs both braces inside length: in "a{1" end is 3, which equals length, so the '{'
      // is copied as an ordinary character.
      int end = n + 2;
      if (c == '{' && end < length && chars[end] == '}' && chars[n + 1] >= '0' && chars[n + 1] <= '9') {
        result.append(args[chars[n + 1] - '0']);
        n = end;
      } else {
        // setChar() grows the array before writing, and the length++ that follows makes the
        // written character part of the text.
        result.setChar(result.length, c);
        result.length++;
      }
    }
    return result;
  }
}

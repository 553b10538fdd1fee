/*
 * Holds the state of the more-games page and its paging logic, which Puzzle shares and paints.
 * loadData must run before showPage, since pages are cut from data. relayout must run before
 * painting, since it fills titleLines and bodyLines from texts and fonts. Input arrives as bits in
 * inputBits and is consumed by tick, which clears them so each press acts only once.
 */
package unnamed;

/**
 * The "more games" page: the names of other games, a page of rows at a time. GameCanvas fills
 * labels, costs, values, extras and grid from resource 93 whenever it builds the Puzzle, and while
 * the page is open it puts every key press into inputBits. GameScreen loads the texts and the
 * wraps, sets active, ticks the page and closes the overlay once active is false again.
 */
public class Level {
  /** The games' names, one per entry (resource 93). */
  public String[] labels;
  /** Three shorts per entry (resource 93), kept as read. */
  public short[] costs;
  public short[] values;
  public short[] extras;
  /** The rows of the page shown: the names of its entries, null past the last entry. */
  public TextBuffer[] slots;
  /** The y of each row below the body text, in display pixels (resource 93). */
  public short[] grid;
  /**
   * Fonts by use: 0 title (the title and body are wrapped with it), 1 rows, 2 page counter, 3
   * back label, 4 body.
   */
  public Object[] fonts;
  /** The display size the page paints on. */
  public int viewWidth;
  public int viewHeight;
  /** True while the page is open; tick() clears it when the back soft key is pressed. */
  public boolean active;
  /** Keys pressed since the last tick: 1 soft -6, 2 soft -7, 4 fire, 8 up, 16 down, 32 left, 64 right. */
  public byte inputBits;
  /** The entries' names as texts, built by loadData() when the page first opens; null until then. */
  public TextBuffer[] data;
  /** Texts by use: 0 title, 1 page caption, 2 page separator, 3 back label, 4 body. */
  public TextBuffer[] texts;
  public short[] textIds;
  /** Ticks since the page opened. */
  public int timer;
  public int page;
  /** The width the title and body are laid out in, 5 px of margin on each side included. */
  public int width;
  public short[] titleLines;
  public short[] bodyLines;
  int pageCount;
  /** The page number and the page count for the counter. */
  TextBuffer pageText;
  TextBuffer pageCountText;

  /**
   * Builds the entries' texts and counts the pages. For example, 6 entries in rows of 4 give 2
   * pages.
   */
  public void loadData() {
    int count = labels.length;
    data = new TextBuffer[count];
    for (int n = 0; n < count; n++) {
      data[n] = new TextBuffer(labels[n]);
    }
    // Rounds up: 6 entries and 4 rows give (6 + 3) / 4 = 2; with no entries the count is 0.
    pageCount = (count + slots.length - 1) / slots.length;
    pageCountText = new TextBuffer(String.valueOf(pageCount));
  }

  /** Fills the rows with the entries of page p. */
  public void showPage(int p) {
    page = p;
    // Page p starts at entry p * rows, and rows past the last entry are null so paint skips them.
    // Example: page 1 of 6 entries shows entries 4 and 5 and two empty rows.
    int first = p * slots.length;
    for (int n = 0; n < slots.length; n++) {
      slots[n] = first + n < data.length ? data[first + n] : null;
    }
    // The counter text is 1-based.
    pageText = new TextBuffer(String.valueOf(p + 1));
  }

  /** Wraps the title and body again for a new viewWidth. */
  public void relayout() {
    width = viewWidth;
    TextRenderer.setFont(fonts[0]);
    // Both are wrapped with the title font, set just before, inside the width less 10 px of
    // margins.
    titleLines = TextRenderer.wrapText(texts[0], null, width - 10, (short) 124);
    bodyLines = TextRenderer.wrapText(texts[4], null, width - 10, (short) 124);
  }

  /**
   * Takes the keys pressed since the last tick. Left and right turn the page; the soft key -7, back
   * in the menus, closes it.
   */
  public void tick() {
    int bits = inputBits;
    inputBits = 0;
    timer++;
    // Back wins over turning, and only one action is taken per tick; turning stops at the first
    // and last page.
    if ((bits & 2) != 0) {
      active = false;
    } else if ((bits & 32) != 0 && page > 0) {
      showPage(page - 1);
    } else if ((bits & 64) != 0 && page < pageCount - 1) {
      showPage(page + 1);
    }
  }

  /** True when resource 93 lists any game; the main menu then offers the page. */
  public boolean hasMoreGames() {
    return labels.length > 0;
  }
}

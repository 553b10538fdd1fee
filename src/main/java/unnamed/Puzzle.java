/*
 * Lays out and paints the more-games page from Level's state, top to bottom with a running y. The
 * constructor sizes a page at four rows and names the texts GameScreen loads. paint reads the
 * wrapped lines, so it must run after relayout and showPage.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The "more games" page as GameCanvas shows it: while it is open it paints the whole display
 * itself, bypassing the back buffer. From the top: the title, the body text, the rows of the
 * page, and at the bottom the page counter on the left and the back label on the right.
 */
public final class Puzzle extends Level {
  /**
   * width and height are the logical screen (176x208) until GameCanvas.resizeScreen() gives the
   * display size. Four rows make a page.
   */
  public Puzzle(int width, int height) {
    viewWidth = width;
    viewHeight = height;
    this.width = width;
    slots = new TextBuffer[4];
    grid = new short[4];
    // More games, Page, /, Back, and the body text.
    textIds = new short[]{26, 83, 84, 5, 32};
    texts = new TextBuffer[5];
  }

  public void paint(Graphics graphics) {
    int centerX = viewWidth >> 1;
    // The whole view is cleared to black first.
    graphics.setColor(0);
    graphics.fillRect(0, 0, viewWidth, viewHeight);
    TextRenderer.setGraphics(graphics);

    int y = 5;
    TextRenderer.setFont(fonts[0]);
    // The first element of a wrap result is its line count, so drawing starts at index 1 and y
    // moves down by that many lines plus a gap. Anchor 17 is top and horizontal centre.
    TextRenderer.drawLines(texts[0], titleLines, 1, titleLines[0], centerX, y, 17);
    y += titleLines[0] * TextRenderer.getLineHeight() + 5;

    TextRenderer.setFont(fonts[4]);
    TextRenderer.drawLines(texts[4], bodyLines, 1, bodyLines[0], centerX, y, 17);
    y += bodyLines[0] * TextRenderer.getLineHeight() + 10;

    TextRenderer.setFont(fonts[1]);
    for (int n = 0; n < slots.length; n++) {
      if (slots[n] != null) {
        TextRenderer.drawText(slots[n], centerX, y + grid[n], 17);
      }
    }

    // "Page 1/2" at the bottom-left, the label of the soft key -7 at the bottom-right as in the
    // menus.
    int footerY = viewHeight - 5;
    TextRenderer.setFont(fonts[2]);
    int x = 5;
    // Anchor 36 is bottom-left, so each piece goes at the running x, which grows by each text's
    // width. Anchor 40 puts the back label's bottom-right corner 5 px in from the edges.
    TextRenderer.drawText(texts[1], x, footerY, 36);
    x += TextRenderer.textWidth(texts[1]) + 4;
    TextRenderer.drawText(pageText, x, footerY, 36);
    x += TextRenderer.textWidth(pageText);
    TextRenderer.drawText(texts[2], x, footerY, 36);
    x += TextRenderer.textWidth(texts[2]);
    TextRenderer.drawText(pageCountText, x, footerY, 36);

    TextRenderer.setFont(fonts[3]);
    TextRenderer.drawText(texts[3], viewWidth - 5, footerY, 40);
  }
}

/*
 * Sets the contract every screen follows under GameCanvas: a screen keeps the canvas it was built
 * with and a load percentage. keyMatches lets a subclass test a key mask and a soft-key mask in
 * one call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen shown by GameCanvas: the menus, the store or the race. GameCanvas builds it, calls
 * onEnter once, then handleKey and tick every frame and paint every repaint, and release when it
 * switches to another screen.
 */
abstract class BaseScreen {
  protected GameCanvas canvas;
  /** Load progress in percent, shown by the loading screens. */
  protected int progress;

  protected BaseScreen(GameCanvas canvas) {
    this.canvas = canvas;
  }

  /** True when a key in keyMask is down or a soft-key flag in flagMask is set. */
  public final boolean keyMatches(int keyBits, int keyFlags, int keyMask, int flagMask) {
    // Either test alone is enough: with keyMask 0 only the flags count, and with flagMask 0 only
    // the keys count.
    return (keyBits & keyMask) != 0 || (keyFlags & flagMask) != 0;
  }

  public abstract void onEnter(int arg);

  public abstract void handleKey(int keyBits, int keyFlags);

  public abstract void tick(int ms);

  public abstract void paint(Graphics g);

  public abstract void release();

  public abstract void pause();

  public abstract void resume();
}

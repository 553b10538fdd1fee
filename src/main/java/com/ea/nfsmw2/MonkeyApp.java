/*
 * Ties the platform's lifecycle calls to the one game canvas: the first start creates it, shows it
 * full screen and starts its timer, while later starts and pauses resume or suspend it.
 */
package com.ea.nfsmw2;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The MIDlet: builds the game's canvas on the first start and shows it.
 */
public final class MonkeyApp extends MIDlet {
  private boolean destroyed;

  protected void startApp() {
    GameCanvas canvas = GameCanvas.getInstance();
    if (canvas == null) {
      GameCanvas.create(this);
      canvas = GameCanvas.getInstance();
      canvas.setFullScreenMode(true);
      Display.getDisplay(this).setCurrent(canvas);
      canvas.resume();
      canvas.startTimer();
    } else {
      // The canvas is still current: undoes pauseApp's suspend.
      canvas.showNotify();
    }
  }

  protected void pauseApp() {
    GameCanvas.getInstance().suspend();
  }

  protected void destroyApp(boolean unconditional) {
    // The mark lets only the first call, from the platform or from exit(), shut the canvas down.
    if (!destroyed) {
      destroyed = true;
      GameCanvas.getInstance().shutdown();
    }
  }

  /** Ends the MIDlet once the game has stopped running. */
  public void exit() {
    destroyApp(true);
    notifyDestroyed();
  }
}

/*
 * Each run either ends the loop, skips time spent paused, waits for the last frame's paint, or
 * ticks and requests the next paint.
 */
package unnamed;

import java.util.TimerTask;

/**
 * The game loop, run by GameCanvas's timer: ticks the canvas with the elapsed time and repaints it
 * once the last frame is painted, and ends the MIDlet once the canvas stops running.
 */
final class RepaintTask extends TimerTask {
  private final GameCanvas canvas;
  private long last;

  RepaintTask(GameCanvas canvas) {
    this.canvas = canvas;
    last = System.currentTimeMillis();
  }

  public void run() {
    if (!GameCanvas.isRunning(canvas)) {
      cancel();
      GameCanvas.getApp(canvas).exit();
      return;
    }
    long now = System.currentTimeMillis();
    if (GameCanvas.wasPaused(canvas)) {
      // Moving last to now keeps paused time out of the next tick's elapsed milliseconds.
      last = now;
      return;
    }
    // While the previous frame is still unpainted the run returns without moving last, so the next
    // tick gets the whole gap.
    if (GameCanvas.isFrameDone()) {
      return;
    }
    canvas.tick((int) (now - last));
    last = now;
    GameCanvas.markFrameDone(true);
    // getWidth() and getHeight() give the 176x208 logical screen; paint() covers twice that.
    try {
      canvas.repaint(0, 0, canvas.getWidth() << 1, canvas.getHeight() << 1);
    } catch (RuntimeException e) {
      // The emulator's paint queue can throw when this timer thread races its event thread. The
      // frame is then not done, so the next run ticks and repaints again.
      GameCanvas.markFrameDone(false);
    }
  }
}

/*
 * Steps one sprite animation through its frames by elapsed time, using the frame times and frame
 * lists that Sprites keeps per animation; play() picks or restarts it, update() advances it, and
 * draw() hands the current frame to Sprites.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Plays an animation: the frames of one sprite in order (see Sprites). A looping animation starts
 * over after its last frame; any other one stops there and clears active.
 */
public final class Actor2 {
  /** Playing and shown; draw() draws nothing while it is false. */
  public boolean active;

  /** The animation (sprite) id. */
  public int animation;

  /** The current frame. */
  public int frame;

  private boolean loop;
  /**
   * Ms gathered towards the next frame change; after each update it is below one frame time.
   */
  private int time;

  /**
   * Starts animation id. The same id with restart false goes on from its current frame.
   */
  public void play(int id, boolean restart, boolean loop) {
    // Playing the same id without restart only updates the loop mode, so calling play on every
    // frame does not pin the animation to frame 0.
    if (restart || id != animation) {
      animation = id;
      frame = 0;
      time = 0;
    }
    this.loop = loop;
    active = true;
  }

  /** Advances the animation by ms milliseconds. */
  public void update(int ms) {
    int frameTime = Sprites.frameTimes[animation];
    // A frame time of 0 holds the animation on its frame.
    if (!active || frameTime == 0) {
      return;
    }
    // Long updates catch up: with 100 ms frames and 250 ms gathered, two frames pass and 50 ms
    // carry over.
    for (time += ms; time >= frameTime; time -= frameTime) {
      if (++frame == Sprites.frames[animation].length) {
        if (!loop) {
          frame--;
          active = false;
          return;
        }
        frame = 0;
      }
    }
  }

  public void draw(Graphics graphics, int x, int y) {
    if (active) {
      Sprites.drawSprite(graphics, animation, frame, x, y);
    }
  }
}

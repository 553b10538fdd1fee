/*
 * Loads the sprite data once at start-up and draws frames straight from the one shared sheet.
 * setup, prepare and attach must run before any drawing, since drawSprite and drawScaled read both
 * frames and sheet. Separately, load and unload manage a small table of standalone images by
 * resource id. Everything is static, so all callers share the same palette, sheet and tables.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Sprites, the palette and the loaded images, all static.
 * <p>
 * Every sprite is known from start-up: setup() reads the palette (resource 401), prepare() the
 * sprite table (resource 400) and attach() the sheet all frames are cut from (image 400). An
 * animation id is a sprite id: Actor2 plays the sprite's frames in order.
 * <p>
 * Resource 401: u8 count, then count colours as int 0xRRGGBB. Resource 400, big-endian: s16
 * highest sprite id + 1, s16 sprite count, then per sprite s16 id, s16 milliseconds per animation
 * frame (0 holds the frame for ever), u8 frame count, and per frame u8 anchor count, s16 x, y,
 * width and height of the frame in the sheet, s16 x and y of the pivot in the frame, then s16 x
 * and y of each anchor point, relative to the point the frame is drawn at.
 * <p>
 * Besides the ids the code names, the table holds the art the car table and the actor kinds
 * refer to: 52-60 body and 61-69 overlay by steering state, 70 portrait, 71 and 74 turn left
 * and right, 72 car and 73 truck (9 scale frames, anchor 0 on top), 152/153 and 190/191
 * the obstacles (same).
 * <p>
 * Sprite ids and resource ids are apart: load() and unload() take resource ids (flagTable keys
 * and the like). The only resources they hold are the images of the slots whose imageTypes entry
 * is 4 (image N is read from "/res/N.png"); for any other id there is nothing to load and load()
 * returns true.
 */
public final class Sprites {
  /** Kind of each image slot; 4 marks the image of the premium upgrade cell. */
  public static final byte[] imageTypes = new byte[138];
  static {
    // Slot 137 is the only slot marked, so it is the only image load() reads.
    imageTypes[137] = 4;
  }

  private static Image[] images = new Image[138];
  private static int[] palette;
  private static Image sheet;

  /** Frames by sprite id: {x, y, width, height, pivot x, pivot y, anchor 0 x, anchor 0 y, ...}. */
  static short[][][] frames;

  /** Milliseconds per animation frame by sprite id; 0 holds the frame. */
  static short[] frameTimes;

  private Sprites() {
  }

  public static void setup(Cache cache) {
    try {
      DataInputStream in = new DataInputStream(cache.open(401));
      palette = new int[in.readUnsignedByte()];
      for (int n = 0; n < palette.length; n++) {
        palette[n] = in.readInt();
      }
      in.close();
    } catch (IOException e) {}
  }

  public static void prepare(Cache cache) {
    try {
      DataInputStream in = new DataInputStream(cache.open(400));
      // The table is sized by the highest id + 1 and filled by id, so ids the resource does not
      // list stay null.
      frames = new short[in.readShort()][][];
      frameTimes = new short[frames.length];
      for (int n = in.readShort(); n > 0; n--) {
        int id = in.readShort();
        frameTimes[id] = in.readShort();
        short[][] list = frames[id] = new short[in.readUnsignedByte()][];
        for (int f = 0; f < list.length; f++) {
          // Each frame holds six fixed shorts, then two per anchor: 3 anchors make 12 shorts.
          short[] frame = list[f] = new short[6 + (in.readUnsignedByte() << 1)];
          for (int k = 0; k < frame.length; k++) {
            frame[k] = in.readShort();
          }
        }
      }
      in.close();
    } catch (IOException e) {}
  }

  public static void attach(Cache cache) {
    sheet = Cache.loadImage(400);
  }

  /** Loads resource id; true once it is loaded or when it holds nothing to load. */
  public static boolean load(Cache cache, int id) {
    // Any id outside the image slots, or of another kind, loads nothing and reports success. For a
    // slot of kind 4, the result says whether the PNG could be read.
    if (id < imageTypes.length && imageTypes[id] == 4) {
      images[id] = Cache.loadImage(id);
      return images[id] != null;
    }
    return true;
  }

  public static void unload(int id) {
    if (id < images.length) {
      // Dropping the reference lets the image be collected; ids beyond the slots are ignored.
      images[id] = null;
    }
  }

  public static Image image(int index) {
    return images[index];
  }

  /** Sets the colour to palette entry index; 0 is black. */
  public static void setColor(Graphics graphics, int index) {
    graphics.setColor(palette[index]);
  }

  /** Draws the frame with its pivot at (x, y). */
  public static void drawSprite(Graphics graphics, int id, int frame, int x, int y) {
    short[] f = frames[id][frame];
    // The frame's rectangle is cut from the sheet and placed so that its pivot, not its corner,
    // lands on (x, y).
    graphics.drawRegion(sheet, f[0], f[1], f[2], f[3], Sprite.TRANS_NONE, x - f[4], y - f[5], Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws the frame resampled by the 16.16 factors scaleX and scaleY (MIDP cannot scale), mirrored
   * left to right when mirror is set; the pivot scales with it.
   */
  public static void drawScaled(Graphics graphics, int id, int frame, int x, int y, int scaleX, int scaleY, boolean mirror) {
    short[] f = frames[id][frame];
    int w = f[2];
    int h = f[3];
    // The scaled size is floored, and a size that rounds to 0 px draws nothing. Example: a 20 px
    // frame at 0.5 is 10 px wide.
    int width = FixedMath.mul(w << 16, scaleX) >> 16;
    int height = FixedMath.mul(h << 16, scaleY) >> 16;
    if (width <= 0 || height <= 0) {
      return;
    }
    int[] source = new int[w * h];
    // Copies just the frame's pixels, with row stride w, into a buffer allocated on each call.
    sheet.getRGB(source, 0, w, f[0], f[1], w, h);
    int[] pixels = new int[width * height];
    for (int row = 0; row < height; row++) {
      // Nearest-neighbour sampling: each target row and column maps back by integer proportion, so
      // at 0.5 column c reads source column 2c; mirroring reads from the right edge instead.
      int from = row * h / height * w;
      for (int col = 0; col < width; col++) {
        int column = col * w / width;
        pixels[row * width + col] = source[from + (mirror ? w - 1 - column : column)];
      }
    }
    // The pivot moves with the scale, and when mirrored it is measured from the right edge.
    // Example: w 20, pivot x 5, width 10, mirrored gives left = x - 15 * 10 / 20 = x - 7.
    int left = x - (mirror ? w - f[4] : f[4]) * width / w;
    // Drawn as an image: MicroEmulator's drawRGB throws where the pixels leave the screen.
    graphics.drawImage(Image.createRGBImage(pixels, width, height, true), left, y - f[5] * height / h, 20);
  }

  public static int getSpriteWidth(int id, int frame) {
    return frames[id][frame][2];
  }

  public static int getSpriteHeight(int id, int frame) {
    return frames[id][frame][3];
  }

  /** Writes anchor point of the frame to out[0] (x) and out[1] (y), relative to its pivot. */
  public static void getAnchor(int[] out, int id, int frame, int point) {
    short[] f = frames[id][frame];
    // Anchor k sits at indices 6 + 2k and 7 + 2k, after the rectangle and the pivot.
    out[0] = f[6 + (point << 1)];
    out[1] = f[7 + (point << 1)];
  }

  public static Actor2 createSprite() {
    return new Actor2();
  }

  public static void drawActor(Graphics graphics, Actor2 actor, int x, int y) {
    actor.draw(graphics, x, y);
  }
}

/*
 * Maps numeric ids onto jar resources under /res and reads them whole. Any failure comes back as
 * null rather than an exception, so callers must check for it.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * The game's resource store. Resource id N is the jar file "/res/N" (tables, tracks, sprites,
 * sounds), read as bytes; image id N is the PNG file "/res/N.png".
 */
public final class Cache {
  /** The resource's bytes as a stream, or null when there is no such resource. */
  public InputStream open(int id) {
    return Cache.class.getResourceAsStream("/res/" + id);
  }

  /** The resource's bytes, or null when there is no such resource. */
  public byte[] getBytes(int id) {
    InputStream in = open(id);
    if (in == null) {
      return null;
    }
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] chunk = new byte[1024];
      // Reads in 1 KB chunks until read signals the end. The stream is closed in every case, and a
      // read error gives null just like a missing resource.
      for (int n = in.read(chunk); n > 0; n = in.read(chunk)) {
        out.write(chunk, 0, n);
      }
      return out.toByteArray();
    } catch (IOException e) {
      return null;
    } finally {
      try {
        in.close();
      } catch (IOException e) {}
    }
  }

  /** The image, or null when it can't be read. */
  public static Image loadImage(int id) {
    try {
      return Image.createImage("/res/" + id + ".png");
    } catch (IOException e) {
      return null;
    }
  }
}

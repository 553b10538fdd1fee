/*
 * Plain mutable holder of a rectangle's bounds and its alpha.
 */
package unnamed;

/** A screen rectangle with the fade level drawn over it. */
public final class Rect {
  public int x;
  public int y;
  public int width;
  public int height;
  public int alpha;
}

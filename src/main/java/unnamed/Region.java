/*
 * Plain mutable holder of four ground-plane bounds, all public.
 */
package unnamed;

/** Bounds of a track segment on the ground plane, inclusive: x across, z along. */
public final class Region {
  public int minX;
  public int minZ;
  public int maxX;
  public int maxZ;
}

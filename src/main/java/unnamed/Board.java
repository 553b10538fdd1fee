/*
 * Keeps the road's centre line as parallel arrays of points and answers position queries on it.
 * addSpan appends points and adds up each one's position, so the track must be added in driving
 * order before any lookup, and clear() empties it for the next track. A position maps to an entry
 * by binary search over the rising starts, and a world point maps to a position by projecting it
 * onto the entries. The looping flag decides both the length and whether positions wrap.
 */
package unnamed;

/**
 * The track: the centre line of the road as a chain of points on the ground plane, all 16.16.
 *
 * <p>The race loader adds the points in driving order with addSpan, piece after piece of the track
 * file (a piece is a "map segment"; its index is the piece's index in the file). Each point starts
 * an "entry": the stretch of road from that point to the next one. On a looping track the last
 * entry runs from the last point back to the first; on a sprint the last point ends the road and
 * its entry is empty. Entries are numbered 0 to getSegmentCount()-1 in the order they were added.
 *
 * <p>A position is the distance driven along the centre line from the first point, 16.16, in the
 * same units as the world coordinates. The track is getLength() long. On a looping track (the
 * default, and setLooping(true)) positions wrap: wrap(), entryAt() and the lookups that take
 * a position bring it into 0 to getLength()-1 first, so -1.0 is getLength()-1.0. On a sprint
 * (setLooping(false)) positions are never wrapped; the road runs from 0 to getLength() (the last
 * point), and a position before 0 or past the end belongs to the first or the last entry. A lateral
 * offset is the signed distance from the centre line, 16.16 in world units, positive on the
 * driver's right; the road band is about -1.1 to 1.1 (72089), so a road is about 2.5 units wide.
 *
 * <p>Ground plane: x and z, y is ignored (heights come from the track file, not from here). The
 * driver's right of a direction (dx, dz) is (dz, -dx): driving towards +z, +x is on the right.
 *
 * <p>What the track data must obey (tables 143 and the track files):
 * <ul>
 * <li>A section (143) lists the centre line from its start to its end in driving order, in local
 * coordinates with the start at (0, 0, 0) and driving towards +z; the end point itself is not
 * listed, because it is the first point of the next piece. At least one point per section, two in
 * a track. Points lie at least 1.0 apart: the renderer holds at most 15 entry starts in its 10.0
 * look-ahead.</li>
 * <li>v, the per-point value, is the curve of the entry that point starts: a small signed integer,
 * positive when the road bends right (its x drifts towards +x), 0 on a straight. The renderer
 * shifts the road at the horizon by about 20 px per unit of v averaged over the next 10.0 units,
 * so values stay within about -6 to 6. A mirrored piece negates it, as it flips x.</li>
 * <li>The section box {minX, minZ, maxX, maxZ} covers its points, the stretch to its end and the
 * road on both sides (1.25 either way), so that every point on its road lies in it.</li>
 * <li>A piece of the track file is placed by (x, z, angle, flags): its section is rotated by angle
 * (whole degrees about y: a positive angle turns the section's +z towards -x, so its forward
 * direction becomes (-sin a, cos a)), then flipped in x when flags bit 0 is set (so a mirrored
 * piece with angle a ends up turned by -a), then moved so that its start lies at (x, z). The next
 * piece starts where this one ends, so the chain is continuous; on a looping track the last piece
 * ends at the first piece's start.</li>
 * <li>Flags bit 1 (2) of a piece turns off traffic that would appear in it (segmentFlags).</li>
 * <li>A spawn point (track file) lies in the box of the piece it is on and in no box of an earlier
 * piece: project() maps it onto that piece's entries only, and it appears when the piece comes
 * into view. On a sprint, the start (kind 21) lies at least 3.0 past position 0 (the grid stands
 * up to 2.2 behind it) and the finish (kind 22) at least 20.0 before the end.</li>
 * <li>World coordinates stay within -16000 to 16000 units.</li>
 * </ul>
 */
public final class Board {
  /**
   * Parallel arrays indexed by point number, starting at 64 slots and doubled together by addSpan.
   * starts[i] is the position of point i and rises with i, which entryAt's search relies on.
   */
  private int[] xs = new int[64];
  private int[] zs = new int[64];
  private int[] starts = new int[64];
  private int[] curves = new int[64];
  private int[] mapSegments = new int[64];
  private int[] flags = new int[64];
  private int count;

  /** Position of the last point. */
  private int end;

  /** Distance from the last point back to the first. */
  private int closing;

  private boolean looping = true;

  /**
   * Scratch result of getLaneVector, overwritten by every call.
   */
  private final int[] vector = new int[3];

  /** Removes every point, before a track is loaded. */
  public void clear() {
    // Only the counters reset; the arrays keep their capacity, and addSpan overwrites the old
    // values.
    count = 0;
    end = 0;
    closing = 0;
  }

  /**
   * Adds the next point of the centre line, in world coordinates: it starts an entry with the
   * given curve (the section's v) and flags (the piece's flags byte), on map segment segment.
   */
  public void addSpan(int x, int y, int z, int curve, int flags, int segment) {
    if (count == xs.length) {
      xs = grow(xs);
      zs = grow(zs);
      starts = grow(starts);
      curves = grow(curves);
      mapSegments = grow(mapSegments);
      this.flags = grow(this.flags);
    }
    if (count > 0) {
      // Each point's position is the previous one's plus the straight distance between them; the
      // first point stays at 0.
      end += distance(x - xs[count - 1], z - zs[count - 1]);
    }
    xs[count] = x;
    zs[count] = z;
    starts[count] = end;
    curves[count] = curve;
    mapSegments[count] = segment;
    this.flags[count] = flags;
    count++;
    // Recomputed on every add, so after the last point it is the gap back to the first. Example:
    // points (0, 0) and (3.0, 4.0) give end 5.0 and closing 5.0, so a loop is 10.0 long and a
    // sprint 5.0.
    closing = distance(xs[0] - x, zs[0] - z);
  }

  /** True for a circuit (positions wrap, the last point joins the first), false for a sprint. */
  public void setLooping(boolean looping) {
    this.looping = looping;
  }

  /** The number of entries (points). */
  public int getSegmentCount() {
    return count;
  }

  /** The map segment (track file piece) of an entry; -1 past the last entry. */
  public int mapSegmentOf(int entry) {
    return entry < count ? mapSegments[entry] : -1;
  }

  /**
   * Projects the world point (x, z) onto the nearest entry of map segment segment (of every entry
   * when segment is -1): out[0] becomes its lateral offset and out[1] its position.
   */
  public void project(int[] out, int x, int z, int segment) {
    // Keeps the entry with the smallest squared distance. A tie keeps the earlier entry, and when
    // no entry qualifies out is left as it was.
    long best = Long.MAX_VALUE;
    for (int i = 0; i < count; i++) {
      int span = spanLength(i);
      // Zero-length entries, such as a sprint's last point, are skipped, which also keeps the
      // divisions by span from dividing by zero.
      if (span == 0 || segment >= 0 && mapSegments[i] != segment) {
        continue;
      }
      int next = i + 1 < count ? i + 1 : 0;
      int dx = xs[next] - xs[i];
      int dz = zs[next] - zs[i];
      int qx = x - xs[i];
      int qz = z - zs[i];
      // along is the dot product with the entry's direction over its length, and lateral is the
      // cross product over it; both are 16.16, and lateral is positive on the right. Example:
      // entry (0, 0) to (0, 4.0) and point (1.0, 2.0) give along 2.0 and lateral 1.0.
      int along = (int) (((long) qx * dx + (long) qz * dz) / span);
      int lateral = (int) (((long) qx * dz - (long) qz * dx) / span);
      // over is how far the foot of the point falls beyond either end, so a point past an end
      // scores by more than its lateral distance.
      int over = along < 0 ? -along : along > span ? along - span : 0;
      long square = (long) lateral * lateral + (long) over * over;
      if (square < best) {
        best = square;
        out[0] = lateral;
        out[1] = starts[i] + FixedMath.clamp(0, span, along);
      }
    }
  }

  /** Length of the track; on a sprint, the position of its last point. */
  public int getLength() {
    return looping ? end + closing : end;
  }

  /** Position where an entry starts; entry getSegmentCount() is entry 0 again, and so on. */
  public int getSegmentStart(int entry) {
    return starts[entry % count];
  }

  /** The curve (v) of an entry; entry getSegmentCount() is entry 0 again, and so on. */
  public int getSegmentCurve(int entry) {
    return curves[entry % count];
  }

  /** The position brought into the track: wrapped by the length on a looping track, else as is. */
  public int wrap(int position) {
    if (looping) {
      // Java's remainder keeps the dividend's sign, so a negative result is moved up by one
      // length. Example: length 10.0 turns -1.0 into 9.0 and 12.0 into 2.0.
      position %= getLength();
      if (position < 0) {
        position += getLength();
      }
    }
    return position;
  }

  /** The entry at a position. */
  public int entryAt(int position) {
    position = wrap(position);
    // Binary search for the last entry starting at or before the position; on a sprint a position
    // before 0 stays in entry 0.
    int low = 0;
    int high = count - 1;
    while (low < high) {
      // Rounding the midpoint up makes low = mid always advance; rounding down would loop forever
      // once high is low + 1. Example: starts {0, 5.0, 9.0} and position 6.0 give low 1, then high
      // 1, so entry 1.
      int mid = low + high + 1 >> 1;
      if (starts[mid] <= position) {
        low = mid;
      } else {
        high = mid - 1;
      }
    }
    return low;
  }

  /** The map segment at a position. */
  public int mapSegmentAt(int position) {
    return mapSegments[entryAt(position)];
  }

  /** Position where a map segment starts (its first entry). */
  public int mapSegmentStart(int segment) {
    int i = 0;
    while (i < count && mapSegments[i] != segment) {
      i++;
    }
    // A segment that no entry has gives end, the last point's position.
    return i < count ? starts[i] : end;
  }

  /** The flags byte of the piece an entry belongs to. */
  public int segmentFlags(int entry) {
    return flags[entry];
  }

  /** The along-track coordinate of a position, as wrap: racers' boxes are compared on it. */
  public int laneToX(int position) {
    return wrap(position);
  }

  /**
   * The unit direction {x, y, z} (y 0) of the road at a position, 16.16. The array is reused by
   * the next call.
   */
  public int[] getLaneVector(int position) {
    int i = entryAt(position);
    int next = i + 1 < count ? i + 1 : 0;
    if (next == 0 && !looping) {
      // a sprint's last point has no entry after it: the road keeps the last entry's direction
      next = i;
      i--;
    }
    int dx = xs[next] - xs[i];
    int dz = zs[next] - zs[i];
    // Dividing by the length gives a unit vector: an entry from (0, 0) to (3.0, 4.0) yields 39321
    // and 52428, which are 0.6 and 0.8.
    int span = distance(dx, dz);
    vector[0] = FixedMath.div(dx, span);
    vector[1] = 0;
    vector[2] = FixedMath.div(dz, span);
    return vector;
  }

  /** Length of an entry: to the next point, or back to the first point from the last. */
  private int spanLength(int entry) {
    // Uses the stored starts, so it equals the distance addSpan added up.
    if (entry + 1 < count) {
      return starts[entry + 1] - starts[entry];
    }
    return looping ? closing : 0;
  }

  /** Length of (dx, dz), 16.16 (integer square root of the 32.32 square). */
  private static int distance(int dx, int dz) {
    // Digit-by-digit integer square root, trying each bit of the root from the top pair down. A
    // 32.32 square has a 16.16 root: (3.0, 4.0) gives 25 * 2^32 and root 327680, which is 5.0.
    long square = (long) dx * dx + (long) dz * dz;
    long root = 0;
    for (long bit = 1L << 62; bit != 0; bit >>= 2) {
      if (square >= root + bit) {
        square -= root + bit;
        root = (root >> 1) + bit;
      } else {
        root >>= 1;
      }
    }
    return (int) root;
  }

  private static int[] grow(int[] values) {
    int[] grown = new int[values.length << 1];
    System.arraycopy(values, 0, grown, 0, values.length);
    return grown;
  }
}

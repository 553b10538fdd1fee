/*
 * Holds one 4x4 fixed-point matrix. setIdentity puts 1.0 on the diagonal, at indices 0, 5, 10 and
 * 15, where i % 5 is 0.
 */
package unnamed;

/**
 * A 4x4 transform, 16.16, built and applied by GameCanvas's translateMatrix, scaleMatrix,
 * rotateMatrix and transformMatrix. values holds it row by row and acts on column vectors
 * (x, y, z, w), so the translation stands in values[3], values[7] and values[11].
 */
public final class RandomSource {
  public final int[] values = new int[16];

  public void setIdentity() {
    for (int i = 0; i < 16; i++) {
      values[i] = i % 5 == 0 ? 65536 : 0;
    }
  }
}

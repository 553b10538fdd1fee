/*
 * The fixed-point helpers widen to long for products and quotients so intermediate values don't
 * overflow 32 bits, and use double for the trigonometry.
 */
package unnamed;

/**
 * 16.16 fixed point arithmetic: 65536 is 1.0. Angles are 16.16 radians (205887 is pi).
 */
public final class FixedMath {
  private static final int PI = 205887;

  private FixedMath() {
  }

  public static int mul(int a, int b) {
    // Example: 1.5 (98304) times 2.0 (131072) is 12884901888, which shifted down 16 gives 196608,
    // or 3.0.
    return (int) ((long) a * b >> 16);
  }

  public static int div(int a, int b) {
    // The dividend is shifted up 16 first so the quotient stays 16.16; a zero divisor throws
    // ArithmeticException.
    return (int) (((long) a << 16) / b);
  }

  /** v held to [lo, hi]. */
  public static int clamp(int lo, int hi, int v) {
    return v < lo ? lo : v > hi ? hi : v;
  }

  /** Where v stands between lo and hi, as a 16.16 fraction from 0 to 1.0. */
  public static int ratio(int lo, int hi, int v) {
    if (v >= hi) {
      return 65536;
    }
    if (v <= lo) {
      return 0;
    }
    // Example: lo 0, hi 10 and v 5 give 32768, which is 0.5.
    return (int) (((long) (v - lo) << 16) / (hi - lo));
  }

  public static int sin(int angle) {
    return (int) (Math.sin(angle / 65536.0) * 65536.0);
  }

  public static int cos(int angle) {
    return (int) (Math.cos(angle / 65536.0) * 65536.0);
  }

  /** Angle of the vector (x, y) from the x axis, in (-pi, pi]. */
  public static int atan2(int y, int x) {
    if (x == 0 && y == 0) {
      return 0;
    }
    double ax = Math.abs((double) x);
    double ay = Math.abs((double) y);
    // Folds the angle into 0 to 45 degrees by dividing the smaller component by the larger,
    // evaluates a polynomial in that ratio, then mirrors the result into the right octant and
    // quadrant.
    double z = ax >= ay ? ay / ax : ax / ay;
    double z2 = z * z;
    double a = z * (0.9998660 + z2 * (-0.3302995 + z2 * (0.1801410 + z2 * (-0.0851330 + z2 * 0.0208351))));
    if (ay > ax) {
      a = Math.PI / 2 - a;
    }
    if (x < 0) {
      a = Math.PI - a;
    }
    if (y < 0) {
      a = -a;
    }
    return (int) (a * 65536.0);
  }

  /** The same angle in (-pi, pi]. */
  public static int normalizeAngle(int angle) {
    while (angle > PI) {
      angle -= 2 * PI;
    }
    while (angle <= -PI) {
      angle += 2 * PI;
    }
    return angle;
  }
}

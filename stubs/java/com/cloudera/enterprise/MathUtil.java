// Stand-in for the product's math helpers.
package com.cloudera.enterprise;

public final class MathUtil {
  private MathUtil() {
  }

  /** The absolute value, never negative: MIN_VALUE, whose negation overflows, gives MAX_VALUE. */
  public static int safeAbs(int value) {
    return value == Integer.MIN_VALUE ? Integer.MAX_VALUE : Math.abs(value);
  }

  /** The absolute value, never negative: MIN_VALUE, whose negation overflows, gives MAX_VALUE. */
  public static long safeAbs(long value) {
    return value == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(value);
  }
}

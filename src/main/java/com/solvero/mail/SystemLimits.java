package com.solvero.mail;

/**
 * The trial limit of an unlicensed copy, kept in the settings as a code: a
 * decimal number, 0 when the trial is used up. An empty code is a fresh trial;
 * a code that is no such number is refused.
 */
public class SystemLimits {

  /**
   * 7 * 1024 = 7168, the limit a fresh trial starts with.
   */
  public static final int DEFAULT_LIMIT = 7 * 1024;

  private final int value;

  private SystemLimits(int value) {
    this.value = value;
  }

  public static SystemLimits parse(String code) {
    if (code == null || code.trim().length() == 0) {
      return new SystemLimits(DEFAULT_LIMIT);
    }
    int value;
    try {
      // Blanks around the number are ignored: " 12 " gives 12. A number beyond the int range
      // throws here and is refused.
      value = Integer.parseInt(code.trim());
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("bad limit code: " + code, e);
    }
    // Negative values are refused like non-numbers; 0 is accepted and means the trial is used up.
    if (value < 0) {
      throw new IllegalArgumentException("bad limit code: " + code);
    }
    return new SystemLimits(value);
  }

  /** True when nothing is left of the trial. */
  public boolean isExceeded() {
    return value == 0;
  }

  public int getValue() {
    return value;
  }
}

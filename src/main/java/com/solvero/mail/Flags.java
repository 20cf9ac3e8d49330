package com.solvero.mail;

public class Flags extends Exception {

  private static final long serialVersionUID = 1L;

  public Flags() {
  }

  public Flags(String message) {
    super(message);
  }

  // no flags are set: callers keep to their normal branch
  public static FlagEntry[] getFlags() {
    return null;
  }

  public static int mode() {
    return 1;
  }

  public static int altMode() {
    return 0;
  }
}

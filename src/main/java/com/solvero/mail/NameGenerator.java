package com.solvero.mail;

/** Hands out MIME boundaries that differ from each other and from any text likely in a message. */
public class NameGenerator {
  private static int count;

  public static synchronized String nextBoundary() {
    // The counter keeps boundaries within one run distinct even in the same millisecond.
    // Synchronized keeps two threads from getting the same count.
    return "=_" + (++count) + "_" + Long.toHexString(System.currentTimeMillis()) + "_" + Integer.toHexString(System.identityHashCode(NameGenerator.class));
  }
}

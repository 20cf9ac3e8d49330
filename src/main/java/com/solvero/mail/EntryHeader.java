package com.solvero.mail;

/**
 * One record of a property stream: its raw 8-byte value (for a variable-size
 * property, its size).
 */
public class EntryHeader {

  private final long value;

  public EntryHeader(long value) {
    this.value = value;
  }

  public long getValue() {
    return value;
  }

  public int intValue() {
    // Only the low 32 bits are kept. A size above Integer.MAX_VALUE comes out wrong or negative.
    return (int) value;
  }
}

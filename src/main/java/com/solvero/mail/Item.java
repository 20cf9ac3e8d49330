package com.solvero.mail;

/**
 * One value of a run: where its first byte lies in the file and how many bytes it holds
 * (page separators not counted).
 */
public class Item {
  private final long offset;
  private final int length;

  public Item(long offset, int length) {
    this.offset = offset;
    this.length = length;
  }

  public long getOffset() { return offset; }
  public int getLength() { return length; }
}

package com.solvero.mail;

/**
 * A page of a run, known by its boundary: the file position where its data ends and, unless it is
 * the run's last page, a 6-byte page separator begins.
 */
public class Page {
  private final long offset;

  /**
   * offset is an absolute file position.
   */
  public Page(long offset) {
    this.offset = offset;
  }

  public long getOffset() { return offset; }
}

package com.solvero.mail;

/**
 * Offset and length of one span (header, body, info, id, index) of the file
 * a <code>ZipEntryReader</code> reads.
 */
public class FieldSpan {
  /**
   * Package-private and left at zero; the constructor stores nothing from the reader.
   */
  int offset;
  int length;

  public FieldSpan(ZipEntryReader reader) {
  }
}

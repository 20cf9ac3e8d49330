package com.solvero.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A {@link PositionalDataInput} over a {@link RandomAccessFile}: big-endian
 * reads, plus the little-endian variants of its super class. An empty mode
 * opens the file read-only, an empty charset name means the default charset.
 */
public class ByteReader extends PositionalDataInput {

  private final RandomAccessFile raf;

  public ByteReader(File file, String mode) throws IOException {
    // Any other mode is passed on unchanged, and RandomAccessFile accepts only r, rw, rws or rwd.
    raf = new RandomAccessFile(file, mode == null || mode.isEmpty() ? "r" : mode);
  }

  @Override
  protected int readRaw(byte[] buf, int off, int len) throws IOException {
    // May read fewer than len bytes; returns -1 at the end of the file.
    return raf.read(buf, off, len);
  }

  @Override
  public int readRawByte() throws IOException {
    // Gives the byte as 0 to 255, or -1 at the end of the file.
    return raf.read();
  }

  @Override
  public long readRawLong() throws IOException {
    // Big-endian; throws EOFException when fewer than eight bytes remain.
    return raf.readLong();
  }

  @Override
  public long getPosition() throws IOException {
    return raf.getFilePointer();
  }

  public long getFilePointer() throws IOException {
    return getPosition();
  }

  @Override
  public int skipBytes(int n) throws IOException {
    // May skip fewer than n bytes; it never moves past the end of the file.
    return raf.skipBytes(n);
  }

  @Override
  public void seek(long pos) throws IOException {
    // Seeking past the end is allowed; the next read then meets the end of the file.
    raf.seek(pos);
  }

  public void seekTo(long pos) throws IOException {
    seek(pos);
  }

  public long length() throws IOException {
    return raf.length();
  }

  /**
   * Reads up to len bytes, as many as the file still holds.
   * @return the number of bytes read, 0 at the end of the file
   */
  public int readInto(byte[] buf, int off, int len) throws IOException {
    int count = 0;
    // Loops because one read may return fewer bytes than asked, and stops early at the end of the
    // file: asking for 10 with 4 left returns 4.
    while (count < len) {
      int n = raf.read(buf, off + count, len - count);
      if (n < 0) {
        break;
      }
      count += n;
    }
    return count;
  }

  /** Reads a string of the given number of bytes in the default charset. */
  public String readString(int length) throws IOException {
    return readString(length, "");
  }

  /** Reads a string of the given number of bytes; "" means the default charset. */
  public String readString(int length, String charsetName) throws IOException {
    byte[] bytes = new byte[length];
    readFully(bytes);
    // A null name acts like an empty one; an unknown charset name throws
    // UnsupportedEncodingException.
    return charsetName == null || charsetName.isEmpty() ? new String(bytes) : new String(bytes, charsetName);
  }

  public void close() throws IOException {
    raf.close();
  }
}

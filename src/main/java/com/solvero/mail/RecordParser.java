package com.solvero.mail;

import com.solvero.util.ByteReader;

import java.io.EOFException;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the runs of a single-file mail database one after the other. Layout (numbers big-endian):
 * <pre>
 * file     256-byte header (skipped), then runs back to back up to the end of the file
 * run      u16 type    1 folder, 2 account, 3 basic message, 4 extended message; other types are skipped
 *          u32 length  bytes after these 6 (the next run starts at the run's first byte + 6 + length)
 *          u16 n       then n x u32: where each page separator starts, counted from the run's first byte
 *          u16 count   then count x (u16 key, u32 offset, u32 length): a value's first byte, counted from
 *                      the run's first byte, and its length without separators
 *          values      a page separator is 6 bytes (any content); a value reaching one goes on after it;
 *                      the last page ends with the run
 * folder   0 id (u32), 2 parent id (u32, 0 = top), 3 name
 * account  0 id (u32), 1 type (u16), 3 name, 21 address (type 20 only)
 * message  1 subject, 2 body text, 4 charset of the body (default: the platform's), 16 header lines
 *          ("Name: value", one a line),
 *          22 (basic) or 24 (extended) folder id (u32), 5 (basic) or 14 (extended) date,
 *          8 return path and 10 sender (extended), 23 account id (u32, basic),
 *          3 recipient count (u16) and 50, 51.. the recipients, 1500, 1502.. the attachments
 * date     u16 year, then one byte each: month (0-11), day (0-30), hour, minute, second
 * address  display name, NUL, address (UTF-8); without the NUL the value is the address alone
 * attached the path of the attached file from the database's folder (UTF-8)
 * other text (names, subject) is in the platform's charset
 * </pre>
 * A run that reaches past the end of the file ends the database, like the end of the file.
 */
public class RecordParser {
  private final ByteReader input;

  public RecordParser(ByteReader input, LogContext context) {
    this.input = input;
  }

  /** Reads the header of the next run of a known type; the position is left at its first value. */
  public PageRun nextRun() throws IOException {
    while (true) {
      // Reads from the reader's current position; the first call must be made at a run's first
      // byte.
      long start = input.getFilePointer();
      // Reaching the end of the file is the normal end of the database.
      if (start >= input.length()) throw new EOFException();
      int type = input.readUnsignedShort();
      // The length is read as unsigned 32-bit. A run at 256 with length 1000 ends at 1262.
      long end = start + 6 + (input.readInt() & 0xffffffffL);
      // A run cut off by the end of the file ends the database like the end of the file itself.
      if (end > input.length()) throw new EOFException("Run at " + start + " is cut off by the end of the file");
      // An unknown type is skipped whole by seeking to its end; the rest of its header is not
      // read.
      if (type < PageRun.FOLDER || type > PageRun.EXTENDED_MESSAGE) {
        input.seek(end);
        continue;
      }
      long[] separators = new long[input.readUnsignedShort()];
      // Separator positions are made absolute by adding the run's start.
      for (int i = 0; i < separators.length; i++) separators[i] = start + (input.readInt() & 0xffffffffL);
      int count = input.readUnsignedShort();
      // A duplicate key replaces the earlier entry.
      HashMap<Integer, Item> items = new HashMap<>();
      for (int i = 0; i < count; i++) {
        int key = input.readUnsignedShort();
        // The value offset is made absolute too; the length is taken as read.
        long offset = start + (input.readInt() & 0xffffffffL);
        items.put(key, new Item(offset, input.readInt()));
      }
      return new PageRun(type, end, separators, items);
    }
  }
}

package com.solvero.mail;

import com.solvero.es.Log;
import com.solvero.util.ByteReader;

import java.io.IOException;

/**
 * Walks the body text of a message record (key 2) line by line, across page separators. A line
 * ends at CR, LF or CR LF; its bytes are handed on as ISO-8859-1 chars, to be decoded with
 * getCharsetName() (key 4, "" when the record names none).
 */
public class RecordWalker {
  private static final int BODY = 2;
  private static final int CHARSET = 4;
  private static final int CHUNK = 8192;

  private final RecordReader3 reader;
  private final int length;
  private String charsetName = "";
  private byte[] chunk = new byte[0];
  private int index;
  private int position;
  private boolean afterCr;
  private String text = "";

  public RecordWalker(PageRun run, ByteReader input) throws Flags {
    length = run.getEntry(BODY).getLength();
    reader = new RecordReader3(run, input);
    // A missing or unreadable charset value leaves "", and the body is still walked.
    try { charsetName = reader.readString(CHARSET).trim(); } catch (Flags | IOException ex) {}
  }

  /** Reads the next line; false when the body has no more. */
  public boolean advance() {
    StringBuilder line = new StringBuilder();
    try {
      while (fill()) {
        // Each byte maps to one char from 0 to 255, so the caller can recover the bytes and decode
        // them.
        char c = (char) (chunk[index++] & 0xff);
        // afterCr carries across calls and chunks, so a CR LF split between them counts as one
        // break.
        if (afterCr) {
          afterCr = false;
          if (c == '\n') continue;
        }
        if (c == '\r' || c == '\n') {
          afterCr = c == '\r';
          text = line.toString();
          return true;
        }
        line.append(c);
      }
    } catch (Flags | IOException ex) {
      Log.warnThrowable(ex);
    }
    text = line.toString();
    // A last line without a break is still returned. An empty remainder returns false.
    return line.length() > 0;
  }

  private boolean fill() throws Flags, IOException {
    if (index < chunk.length) return true;
    // length is the body's length without separators, so reading stops there.
    if (position >= length) return false;
    chunk = reader.readBytesRange(BODY, position, CHUNK);
    position += chunk.length;
    index = 0;
    // An empty read ends the body early.
    return chunk.length > 0;
  }

  public String getText() { return text; }

  public String getCharsetName() { return charsetName; }
}

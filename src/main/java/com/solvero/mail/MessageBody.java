package com.solvero.mail;

import java.util.ArrayList;

/**
 * Extra header lines of a message, written as they are inside its header block.
 */
public class MessageBody {

  private final ArrayList<String> lines = new ArrayList<String>();

  public MessageBody() {
  }

  public boolean hasContent() {
    return !lines.isEmpty();
  }

  public void addRecord(ArchiveRecord record) {
    lines.add(record.toString());
  }

  /** Adds a line; with spacing it continues the line before it. */
  public void addLine(String line, boolean includeSpacing) {
    // A spaced line is trimmed and given one leading space, so it reads as a folded continuation
    // of the previous header line.
    lines.add(includeSpacing ? " " + line.trim() : line);
  }

  /** The lines joined by line breaks, with none at the end. */
  @Override
  public String toString() {
    // With no lines this gives an empty string; hasContent() tells that case apart.
    return String.join(System.lineSeparator(), lines);
  }
}

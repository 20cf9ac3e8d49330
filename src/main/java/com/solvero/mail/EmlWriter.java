package com.solvero.mail;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes each message to a file of its own, numbered in the order read,
 * in the output folder.
 */
public class EmlWriter extends MessageWriter {

  private int count;

  public EmlWriter(HashedFile folder) {
    super(folder, true);
    folder.mkdirs();
  }

  @Override
  public void writeMessage(MailMessage msg) {
    // Close the previous message's file first: each call opens a new stream into out, so the old
    // one would otherwise stay open and unflushed.
    close();
    try {
      // Numbering starts at 1 and pads to five digits (the third message is "00003"); past 99999
      // the names just grow longer ("100000").
      HashedFile messageFile = HashedFile.uniqueFile(file, String.format("%05d", ++count), ".eml");
      out = new BufferedOutputStream(new FileOutputStream(messageFile));
    } catch (IOException e) {
      // an output folder that cannot be written to is a wrong argument
      throw new IllegalArgumentException(e.getMessage());
    }
    super.writeMessage(msg);
  }

  /** The one-file-per-message output format. */
  public static class Format extends Checks {

    public Format() {
      super("eml", "Folder of message files (.eml), one file per message");
    }

    @Override
    public boolean isDirectoryMode() {
      return true;
    }

    @Override
    public BaseWriter stream(HashedFile f) {
      return new EmlWriter(f);
    }
  }
}

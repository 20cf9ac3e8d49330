package com.solvero.es;

import com.solvero.mail.BaseWriter;
import com.solvero.mail.Checks;
import com.solvero.mail.HashedFile;
import com.solvero.mail.MailMessage;
import com.solvero.mail.MessageWriter;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The upload output format: each writer it gives takes one message and, when
 * closed, hands the message's RFC 822 text to the upload session.
 */
public class UploadFormat extends Checks {

  private final UploadSession session;

  public UploadFormat(UploadSession session) {
    this.session = session;
  }

  @Override
  public BaseWriter stream(HashedFile file) {
    return new UploadWriter(file, session);
  }

  /** Writes one message into memory and sends it on close. */
  static class UploadWriter extends MessageWriter {

    private final UploadSession session;
    private final ByteArrayOutputStream text = new ByteArrayOutputStream();
    private MailMessage item;

    UploadWriter(HashedFile file, UploadSession session) {
      super(file, false);
      this.session = session;
      // The message is written into the in-memory buffer instead of a file.
      out = new BufferedOutputStream(text);
    }

    @Override
    public void writeMessage(MailMessage msg) {
      item = msg;
      super.writeMessage(msg);
    }

    @Override
    public void close() {
      try {
        // The flush is needed first; without it, bytes still held in the buffered stream would be
        // missing from the text.
        out.flush();
      } catch (IOException ex) {
        // cannot happen in memory
      }
      // A writer that never got a message sends nothing on close.
      if (item != null) {
        session.upload(item, text.toByteArray());
      }
    }
  }
}

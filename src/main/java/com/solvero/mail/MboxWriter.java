package com.solvero.mail;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import com.solvero.es.Log;

/**
 * Appends messages to one mailbox file: each starts with a {@code From } line,
 * and lines of its text that start with {@code From } (after any {@code >})
 * get one more {@code >}.
 */
public class MboxWriter extends MessageWriter {

  /**
   * MULTILINE lets ^ match after every line break, so each body line is checked, not only the
   * first. For example, ">From x" becomes ">>From x".
   */
  private static final Pattern FROM_LINE = Pattern.compile("^(>*From )", Pattern.MULTILINE);

  private boolean started;

  public MboxWriter(HashedFile file) {
    super(file, false);
    // When appending to a non-empty file, the first new message also gets the blank line that
    // separates it from the one before.
    started = file.length() > 0;
    try {
      // Opened in append mode, so messages already in the file are kept.
      out = new BufferedOutputStream(new FileOutputStream(file, true));
    } catch (IOException e) {
      // an output that cannot be opened is a wrong argument
      throw new IllegalArgumentException(e.getMessage());
    }
  }

  @Override
  public void writeMessage(MailMessage msg) {
    // The sender is the return path, else the From address, else MAILER-DAEMON.
    String sender = msg.getReturnPath().getAddress();
    if (sender.isEmpty()) sender = msg.getFromAddress().getAddress();
    if (sender.isEmpty()) sender = "MAILER-DAEMON";
    // Gives a date such as "Mon Jan 05 09:07:03 2004". Locale.ENGLISH keeps the day and month
    // names English in any default locale.
    SimpleDateFormat date = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.ENGLISH);
    // Without the setting, the JVM's default time zone is used.
    if (getSettings().isUtc()) date.setTimeZone(TimeZone.getTimeZone("UTC"));
    try {
      // a blank line ends the message before
      out.write(((started ? eol : "") + "From " + sender.replace(' ', '_') + " " + date.format(msg.getSentDate()) + eol).getBytes());
    } catch (Exception e) {
      // A failed From line is only logged; the message text is still written after it.
      Log.error(getLogContext(), e);
    }
    started = true;
    super.writeMessage(msg);
  }

  @Override
  public void writeEncoded(String text, String charset) {
    super.writeEncoded(FROM_LINE.matcher(text).replaceAll(">$1"), charset);
  }

  /** The mailbox output format. */
  public static class Format extends Checks {

    public Format() {
      super("mbox", "Mailbox file (mbox), all messages in one file");
    }

    @Override
    public String getSuffix() {
      return ".mbox";
    }

    @Override
    public BaseWriter stream(HashedFile f) {
      return new MboxWriter(f);
    }
  }
}

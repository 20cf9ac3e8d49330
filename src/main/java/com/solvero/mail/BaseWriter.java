package com.solvero.mail;

/**
 * Writes messages to an output file. A job hands each message to
 * {@link #writeMessage} and then its body, line by line, to {@link #writeEncoded}.
 * With {@code parent} set the output is a folder that receives one file per
 * message; else it is one file that all messages go to.
 */
public abstract class BaseWriter {

  protected HashedFile file;
  protected LogContext context;
  protected boolean parent;
  protected String eol = System.lineSeparator();

  protected BaseWriter(HashedFile file, boolean parent) {
    this.file = file;
    // Unlike BaseReader, the file must not be null here because getRoot is called on it at once.
    this.context = file.getRoot();
    this.parent = parent;
  }

  protected Settings getSettings() {
    // With no root context the global preferences are used.
    return context == null ? Emailchemy.getPrefs() : context.getSettings();
  }

  public LogContext getLogContext() {
    return context;
  }

  /** Writes the header block of a message. */
  public abstract void writeMessage(MailMessage msg);

  /** Writes body text in the given charset; null or "" is the platform's. */
  public abstract void writeEncoded(String text, String charset);

  public abstract void close();
}

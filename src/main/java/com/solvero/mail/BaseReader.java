package com.solvero.mail;

import java.io.UnsupportedEncodingException;

/**
 * Reads the messages of an input file. A job drives every reader the same way:
 * <pre>
 * open();
 * while (hasNextMessage()) {
 *     message = nextMessage();
 *     while (hasMoreLines()) write(nextLine());
 * }
 * close();
 * </pre>
 */
public abstract class BaseReader {

  protected HashedFile file;
  protected LogContext context;
  protected String lineSeparator;

  protected BaseReader(HashedFile file) {
    this.file = file;
    // A null file leaves the context null, and getSettings then falls back to the global
    // preferences.
    context = file == null ? null : file.getRoot();
    lineSeparator = System.lineSeparator();
  }

  public abstract void open() throws ErrorEvent;

  /** True if another message follows; moves to it. */
  public abstract boolean hasNextMessage();

  /** Reads the headers of the current message. */
  public abstract MailMessage nextMessage();

  /** The folder of the current message inside the input, "" if none. */
  public String getFolderPath(boolean withSeparator) {
    return "";
  }

  /** True if the current message has another body line; reads it. */
  public abstract boolean hasMoreLines();

  /** The body line read by {@link #hasMoreLines()}, with its line separator. */
  public abstract String nextLine() throws UnsupportedEncodingException;

  protected abstract void release();

  /**
   * Subclasses free their resources in release; close does nothing more.
   */
  public void close() {
    release();
  }

  /** The charset of the body lines, null for the writer's own. */
  public String getCharset() {
    return null;
  }

  /** How far the reader has come, for progress. */
  public long getPosition() {
    return 0;
  }

  public MimeBuilder2 getMimeMessage() {
    return null;
  }

  public LogContext getLogContext() {
    return context;
  }

  protected Settings getSettings() {
    return context == null ? Emailchemy.getPrefs() : context.getSettings();
  }

  /** The settings that give the default sender (account and domain). */
  protected Settings getSource() {
    return getSettings();
  }

  /** The input formats that have readers; never null. */
  public static Object[] getReaders() {
    // This is the registry's own array, not a copy, so a change to an element shows in every
    // caller.
    return HandlerRegistry.inputFormats;
  }
}

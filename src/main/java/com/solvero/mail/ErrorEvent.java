package com.solvero.mail;

import java.io.File;

/**
 * A failure while reading or writing a file, with the file it concerns.
 */
public class ErrorEvent extends Exception {

  private static final long serialVersionUID = 1L;

  private final File file;

  public ErrorEvent(File file, Throwable cause) {
    super(cause);
    this.file = file;
  }

  /** The file, for the log. */
  public String getDetail() {
    // A null file gives the text "null", not an exception.
    return String.valueOf(file);
  }
}

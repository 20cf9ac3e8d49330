package com.solvero.mail;

/**
 * Describes a format: its names, the reader or writer it gives for a file,
 * and how its files are named. A plain {@code Checks} is a neutral descriptor
 * (the status of a task, or the context of a file that is only a folder).
 */
public class Checks {

  protected String shortName;
  protected String description;

  public Checks() {
    // With an empty short name, a lookup by name matches this descriptor only when asked for "".
    this("", "");
  }

  public Checks(String shortName, String description) {
    this.shortName = shortName;
    this.description = description;
  }

  /** The name the command line takes for this format. */
  public String getShortName() {
    return shortName;
  }

  public String getDescription() {
    return description;
  }

  public String getLabel() {
    return getShortName();
  }

  /** The suffix of the files of this format; "" takes any file. */
  public String getSuffix() {
    return "";
  }

  /** A reader for an input file of this format, or null if it has none. */
  public BaseReader reader(HashedFile f) {
    return null;
  }

  public BaseReader readerFor(HashedFile f, LogContext root) {
    // The file is rebound only when its root differs; the same root passes f itself to reader.
    return reader(f.getRoot() == root ? f : f.withRoot(root));
  }

  /** A writer for an output file of this format, or null if it has none. */
  public BaseWriter stream(HashedFile f) {
    return null;
  }

  public BaseWriter streamFor(HashedFile f, LogContext root) {
    // Same rule as readerFor: only a file with another root is rebound.
    return stream(f.getRoot() == root ? f : f.withRoot(root));
  }

  public HashedFile resolveWith(HashedFile f) {
    return f;
  }

  public HashedFile resolveWith(HashedFile f, LogContext root) {
    return f.getRoot() == root ? f : f.withRoot(root);
  }

  /** True if an output of this format is a folder rather than a file. */
  public boolean isDirectoryMode() {
    return false;
  }

  public boolean isEnabled() {
    // A plain Checks is never enabled; formats that are enabled override this.
    return false;
  }

  /** The name of the root of this format's output; null if it has none. */
  public String getRootName() {
    return null;
  }

  public Transfer getTransfer() {
    return null;
  }

  public Transfer getTransferWith(LogContext root) {
    return null;
  }
}

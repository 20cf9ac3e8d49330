package com.solvero.mail;

import java.io.File;

/**
 * The single-file mail database format (DocumentReader2, layout in RecordParser). Each database
 * gets its own instance whose file is the folder the attached files are found in: the
 * database's own folder.
 */
public class ContextSource extends Checks {
  private final File file;

  public ContextSource() {
    this(null);
  }

  public ContextSource(File file) {
    super("maildb", "Single-file mail database (folders, messages, attachments)");
    this.file = file;
  }

  public File getFile() { return file; }

  @Override public BaseReader reader(HashedFile f) { return readerFor(f, f.getRoot()); }

  @Override public BaseReader readerFor(HashedFile f, LogContext context) {
    return new DocumentReader2(new HashedFile(f, new ContextSource(f.getAbsoluteFile().getParentFile()), context));
  }
}

package com.solvero.mail;

import java.io.File;

/**
 * The single-file mail database format (DocumentReader2, layout in RecordParser). Each database
 * gets its own instance whose folder is the one the attached files are found in: the
 * database's own folder.
 */
public class ContextSource extends Checks {
  private final File folder;

  public ContextSource() {
    this(null);
  }

  public ContextSource(File folder) {
    super("maildb", "Single-file mail database (folders, messages, attachments)");
    this.folder = folder;
  }

  public File getFolder() { return folder; }

  /**
   * The file's own root is kept as the context.
   */
  @Override public BaseReader reader(HashedFile f) { return readerFor(f, f.getRoot()); }

  @Override public BaseReader readerFor(HashedFile f, LogContext context) {
    // Each database opened gets a fresh ContextSource bound to its parent folder, so attached
    // files are found next to that database, whatever the folder of this instance.
    return new DocumentReader2(new HashedFile(f, new ContextSource(f.getAbsoluteFile().getParentFile()), context));
  }
}

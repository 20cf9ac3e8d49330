package com.solvero.emailchemy;

import com.solvero.mail.AbstractFileTask;
import com.solvero.mail.BaseReader;
import com.solvero.mail.BaseWriter;
import com.solvero.mail.ErrorEvent;
import com.solvero.mail.HashedFile;
import com.solvero.mail.MailMessage;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * The upload's file task: reads each message of the source (a file, or every
 * file under a folder, in name order) with the source's format and writes it
 * with a new writer of the session's format, one writer per message.
 */
public class UploadTask extends AbstractFileTask {

  /**
   * The source as given, kept so that each file met in the walk is read with its context.
   */
  private final HashedFile source;

  public UploadTask(HashedFile source, HashedFile session) {
    super(source, session);
    this.source = source;
  }

  @Override
  protected void prepare() {
    convert(source);
  }

  private void convert(File f) {
    if (f.isDirectory()) {
      File[] files = f.listFiles();
      // Arrays.sort orders the children by their path names, so folders are read in a fixed order
      // on each run.
      Arrays.sort(files);
      for (File child : files) {
        // Hidden entries are skipped. The running check is made before each child, so a stop ends
        // the walk at once.
        if (isRunning() && !child.isHidden()) {
          convert(child);
        }
      }
      return;
    }
    onFileChanged(f);
    // Each file gets its own reader, built with the source's context and the task's config.
    BaseReader r = new HashedFile(f, source.getContext(), config).getReader();
    try {
      r.open();
      while (isRunning() && r.hasNextMessage()) {
        MailMessage m = r.nextMessage();
        // A fresh writer for each message; its close ends that message alone.
        BaseWriter w = session.getStream();
        w.writeMessage(m);
        while (r.hasMoreLines()) {
          w.writeEncoded(r.nextLine(), r.getCharset());
        }
        // The writer is closed before onRevision reports the message.
        w.close();
        onRevision(m, session);
      }
    } catch (ErrorEvent ee) {
      onError(ee);
    } catch (UnsupportedEncodingException ex) {
      onError(new ErrorEvent(f, ex));
    } finally {
      // The reader is closed on every way out, including errors and a stop.
      r.close();
    }
  }

  /** Nothing calls it: the upload runs as a whole. */
  @Override
  public void tick() {
  }

  @Override
  public String getFileName() {
    return source.getName();
  }

  @Override
  public String getSource() {
    return source.getPath();
  }

  @Override
  protected long getTotalSize() {
    return source.length();
  }
}

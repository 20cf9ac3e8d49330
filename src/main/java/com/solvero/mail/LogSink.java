package com.solvero.mail;

import java.io.File;

/**
 * Receives the progress of a task: sizes, files, messages and errors.
 */
public interface LogSink {
  void onFinished(boolean success);
  void onSize(long size);
  void onProgress(long value);
  void onFileChanged(File f);
  void onFileDeleted(File f);
  void onError(ErrorEvent ee);
  void onMessage(String text);
  void onRevision(MailMessage remote, HashedFile local);
  void onSkipped(MailMessage m);
  void onDeleted(MailMessage m);
  long getElapsed();
  boolean isDone();
}

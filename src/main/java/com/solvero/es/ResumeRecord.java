package com.solvero.es;

import com.solvero.mail.ErrorEvent;
import com.solvero.mail.HashedFile;
import com.solvero.mail.LogSink;
import com.solvero.mail.MailMessage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The resume record of an upload: its source folder, its account, whether the
 * last run finished, and a key for each message sent. It is kept in one file
 * (system property {@code mailconvert.upload.record}, else in the user's home)
 * so that a later upload of the same source to the same account skips what was sent.
 */
public class ResumeRecord implements LogSink {

  private final File source;
  private final String account;
  /**
   * Insertion order is kept, so save writes the keys in the order they were sent, each key once.
   */
  private final Set<String> sent = new LinkedHashSet<String>();
  private boolean finished;

  public ResumeRecord(File source, String account) {
    this.source = source;
    this.account = account;
  }

  static File file() {
    String path = System.getProperty("mailconvert.upload.record");
    // With no system property, the file is .mailconvert-upload in the user's home.
    return path != null ? new File(path) : new File(System.getProperty("user.home"), ".mailconvert-upload");
  }

  /** Loads the last saved record, or null if there is none. */
  public static ResumeRecord load() {
    try {
      // File layout: the source path, the account, the finished flag, then one sent key per line.
      List<String> lines = Files.readAllLines(file().toPath(), StandardCharsets.UTF_8);
      // An empty or shorter file counts as no record.
      if (lines.size() < 3) {
        return null;
      }
      ResumeRecord record = new ResumeRecord(new File(lines.get(0)), lines.get(1));
      // Any text but "true" (in any case) reads as false.
      record.finished = Boolean.parseBoolean(lines.get(2));
      record.sent.addAll(lines.subList(3, lines.size()));
      return record;
    } catch (IOException ex) {
      return null;
    }
  }

  /** The last saved record if it is for this source and account, else a new one. */
  public static ResumeRecord loadFor(File source, String account) {
    ResumeRecord last = load();
    // File.equals compares path names, so the same folder given by another path gets a new record.
    return last != null && last.getSource().equals(source) && last.getAccount().equals(account) ? last : new ResumeRecord(source, account);
  }

  /** True if the run that made the record finished. */
  public boolean isFinished() {
    return finished;
  }

  public File getSource() {
    return source;
  }

  public String getAccount() {
    return account;
  }

  public boolean contains(String key) {
    return sent.contains(key);
  }

  public void add(String key) {
    sent.add(key);
  }

  /** Saves the record. */
  public void save() {
    List<String> lines = new ArrayList<String>();
    lines.add(source.getPath());
    lines.add(account);
    lines.add(String.valueOf(finished));
    lines.addAll(sent);
    try {
      // The file is rewritten whole, so only one record is kept; saving another upload's record
      // replaces it.
      Files.write(file().toPath(), lines, StandardCharsets.UTF_8);
    } catch (IOException ex) {
      // A failed save is only printed. Nothing is thrown, and the record in memory stays as it
      // was.
      System.err.println(ex);
    }
  }

  @Override
  public void onFinished(boolean success) {
    // This is the only callback that changes the record; the others do nothing.
    finished = success;
  }

  @Override
  public void onSize(long size) {
  }

  @Override
  public void onProgress(long value) {
  }

  @Override
  public void onFileChanged(File f) {
  }

  @Override
  public void onFileDeleted(File f) {
  }

  @Override
  public void onError(ErrorEvent ee) {
  }

  @Override
  public void onMessage(String text) {
  }

  @Override
  public void onRevision(MailMessage remote, HashedFile local) {
  }

  @Override
  public void onSkipped(MailMessage m) {
  }

  @Override
  public void onDeleted(MailMessage m) {
  }

  @Override
  public long getElapsed() {
    return 0L;
  }

  @Override
  public boolean isDone() {
    return false;
  }
}

package com.solvero.es;

import java.io.File;

import com.solvero.mail.ErrorEvent;
import com.solvero.mail.HashedFile;
import com.solvero.mail.MailMessage;

/**
 * The record side of a log: messages stored, received and sent, and their totals.
 */
public interface LogSink {
  /**
   * Units follow the parameter names: bytes for size, milliseconds for age.
   */
  void setMaxSize(long maxSizeBytes);
  void setMaxAge(long maxAgeMillis);
  void setSubject(String prefix);
  long getCount();
  boolean isEnabled();
  void setOutputFile(File targetFile);
  void setFile(File targetFile);
  void logException(ErrorEvent errorInfo);
  void logMessageStored(MailMessage message, HashedFile storedPart);
  void logMessageReceived(MailMessage message);
  void logMessageSent(MailMessage message);
  void flush(boolean rotate);
}

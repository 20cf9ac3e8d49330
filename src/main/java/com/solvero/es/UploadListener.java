package com.solvero.es;

import com.solvero.mail.MailMessage;

/**
 * Listener of an upload session ({@link pl}): asked what to do when a
 * message cannot be sent, and told what became of each message.
 */
public interface wb {

  /** A message could not be sent; returns how many more times to try it. */
  int a(String folder, MailMessage item, String detail);

  void b(String text);

  void a(String label, long value);

  /** A message was handed to the session; complete is true if it was sent. */
  void a(MailMessage item, boolean complete);
}

package com.solvero.es;

import com.solvero.mail.MailMessage;

/**
 * Listener of an upload session ({@link UploadSession}): asked what to do when a
 * message cannot be sent, and told what became of each message.
 */
public interface UploadListener {

  /** A message could not be sent; returns how many more times to try it. */
  int onSendFailed(String folder, MailMessage item, String detail);

  void onText(String text);

  void onValue(String label, long value);

  /** A message was handed to the session; complete is true if it was sent. */
  void onMessageHandled(MailMessage item, boolean complete);
}

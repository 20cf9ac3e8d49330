package com.solvero.mail;

/**
 * Receives the state of a background sync of the stored settings.
 */
public interface FrameListener {
  void reset();

  void recordAttempt();

  void logError(String txt);
}

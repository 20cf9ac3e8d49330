package com.solvero.mail;

/**
 * Hears how a background licence check ended.
 */
public interface ConsoleListener {

  void onAbort();

  void onMessage(String msg);

  /**
   * Called when the check ended without being aborted.
   */
  void onDone();
}

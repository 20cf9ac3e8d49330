package com.solvero.mail;

/**
 * The worker of a task, which the task can cancel.
 */
public interface SyncRunner extends Runnable {
  /**
   * Called by the task to stop its worker.
   */
  void cancel();
  void applyConfig(LogContext config);
}

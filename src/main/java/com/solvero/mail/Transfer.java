package com.solvero.mail;

/**
 * The work a format does on a whole session for a task.
 */
public interface Transfer {
  String getMessage();
  /**
   * Runs the whole session for the task; abort stops the work.
   */
  void execute(HashedFile session, AbstractFileTask task);
  void abort();
}

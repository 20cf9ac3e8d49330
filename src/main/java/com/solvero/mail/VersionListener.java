package com.solvero.mail;

/**
 * Receives the result of the update check.
 */
public interface VersionListener {
  void showUpdate(Version latestVersion);

  /**
   * True when the update server answered, false on any failure of the check.
   */
  void logState(boolean reached);
}

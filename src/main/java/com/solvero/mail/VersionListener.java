package com.solvero.mail;

/**
 * Receives the result of the update check.
 */
public interface VersionListener {
  void showDetails(Version latestVersion);

  void logState(boolean newState);
}

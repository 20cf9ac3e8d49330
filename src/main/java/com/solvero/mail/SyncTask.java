package com.solvero.mail;

/**
 * Checks the registration of stored settings that match this machine with the
 * licence server, in the background, and tells the listener how it ended:
 * onDone when licensed, onAbort when refused, onMessage when the server could
 * not be asked.
 */
public class SyncTask implements Runnable {

  private SettingsStore store;
  private ConsoleListener listener;

  public SyncTask() {
  }

  public void setSettingsStore(SettingsStore store) {
    this.store = store;
  }

  public void setListener(ConsoleListener listener) {
    this.listener = listener;
  }

  @Override
  public void run() {
    // The check runs on this thread; with no listener the result is dropped.
    LicenseChecker checker = LicenseChecker.create(store);
    checker.run();
    if (listener == null) {
      return;
    }
    // A missing result is tested first, so an unreachable server never counts as a refusal.
    if (!checker.hasResult()) {
      listener.onMessage("licence server not reachable");
    } else if (checker.isLicensed()) {
      listener.onDone();
    } else {
      listener.onAbort();
    }
  }
}

package com.solvero.mail;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.swing.SwingUtilities;

/**
 * Asks the update server for the latest version, when the settings allow it,
 * and hands a found version to the window. Offline it stays quiet.
 */
public class StartupTask implements Runnable {

  private final VersionListener listener;

  public StartupTask(VersionListener listener) {
    this.listener = listener;
  }

  @Override
  public void run() {
    // With update checks off, nothing is asked and the listener hears nothing.
    if (!Emailchemy.getPrefs().isCheckForUpdates()) {
      return;
    }
    try {
      HttpURLConnection con = (HttpURLConnection) new URL(Emailchemy.getPrefs().getUpdateServer()).openConnection();
      // Both waits are capped at three seconds, so an unreachable server ends the check quickly.
      con.setConnectTimeout(3000);
      con.setReadTimeout(3000);
      String text;
      try (InputStream is = con.getInputStream()) {
        text = new String(is.readAllBytes(), StandardCharsets.UTF_8).trim();
      }
      Version latest = new Version(text);
      listener.logState(true);
      // The update is shown on the event thread; logState is called on this worker thread. Any
      // failure, including an unparsable version text, ends in logState(false).
      SwingUtilities.invokeLater(() -> listener.showUpdate(latest));
    } catch (Exception ex) {
      listener.logState(false);
    }
  }
}

package com.solvero.mail;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Asks the licence server (its address is a setting) whether a registration
 * name and key are licensed: the name and key are posted as a form, and the
 * server answers 200 for a licensed key, anything else for a refused one.
 */
public class LicenseChecker implements Runnable {

  /**
   * In milliseconds, applied to the connect and the read separately.
   */
  private static final int TIMEOUT = 5000;

  private final String server;
  private final String name;
  private final String key;
  private boolean answered;
  private boolean licensed;

  private LicenseChecker(String server, String name, String key) {
    this.server = server;
    this.name = name;
    this.key = key;
  }

  /** A check of the registration in the stored settings, or in the program's settings when store is null. */
  public static LicenseChecker create(SettingsStore store) {
    AppSettings prefs = Emailchemy.getPrefs();
    // With a store, the name and key come from it, defaulting to "". The server always comes from
    // the program's settings.
    if (store != null) {
      return new LicenseChecker(prefs.getLicenseServer(), store.getString(AppSettings.KEY_USER, ""),
          store.getString(AppSettings.KEY_KEY, ""));
    }
    return new LicenseChecker(prefs.getLicenseServer(), prefs.getRegistrationUser(), prefs.getRegistrationKey());
  }

  @Override
  public void run() {
    // Reset on every run, so a repeated check never reports an earlier result.
    answered = false;
    licensed = false;
    try {
      HttpURLConnection conn = (HttpURLConnection) new URL(server).openConnection();
      conn.setConnectTimeout(TIMEOUT);
      conn.setReadTimeout(TIMEOUT);
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      String form = "name=" + URLEncoder.encode(name, StandardCharsets.UTF_8)
          + "&key=" + URLEncoder.encode(key, StandardCharsets.UTF_8);
      try (OutputStream out = conn.getOutputStream()) {
        out.write(form.getBytes(StandardCharsets.UTF_8));
      }
      // Only 200 counts as licensed. Any other status is still an answer.
      licensed = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
      // Reached only once a status came back. After an exception, both flags stay false.
      answered = true;
      conn.disconnect();
    } catch (IOException | IllegalArgumentException e) {
      Emailchemy.log.info("licence server " + server + ": " + e);
    }
    // An empty key is never accepted, even on a 200.
    if (licensed && key.length() > 0) {
      Settings2.accept(key);
    }
  }

  /** True when the licence server answered. */
  public boolean hasResult() {
    return answered;
  }

  public boolean isLicensed() {
    return licensed;
  }
}

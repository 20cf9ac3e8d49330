package com.solvero.mail;

import java.io.File;
import java.util.Date;

/**
 * The licence state of this run. A registration (name and key in the
 * settings) licenses the program only once the licence server has accepted its
 * key (LicenseChecker); nothing here accepts a key by itself.
 */
public final class Settings2 {

  // what masked message fields show while the program is not licensed
  public static final String PLACEHOLDER = "";
  public static final String PLACEHOLDER_TEXT = "";

  private static final String KEY_FILE = "registration.key";

  private static String storedName = "";
  private static String storedKey = "";
  /**
   * Volatile, so a key accepted on another thread is seen here.
   */
  private static volatile String acceptedKey;

  private Settings2() {
  }

  private static String name() {
    AppSettings prefs = Emailchemy.getPrefs();
    // Without settings the name and key are "", so nothing is licensed.
    return prefs == null ? "" : prefs.getRegistrationUser();
  }

  private static String key() {
    AppSettings prefs = Emailchemy.getPrefs();
    return prefs == null ? "" : prefs.getRegistrationKey();
  }

  // called by LicenseChecker when the licence server accepted the key
  static void accept(String key) {
    acceptedKey = key;
  }

  /** Reads the registration as stored in the settings. */
  public static void reload() {
    // Only storedName and storedKey change; isEnabled() reads the settings directly.
    storedName = name();
    storedKey = key();
  }

  /** Forgets the registration and the licence. */
  public static void clear() {
    storedName = "";
    storedKey = "";
    release();
  }

  /** Writes the registration as held here back into the settings. */
  public static void flush() {
    AppSettings prefs = Emailchemy.getPrefs();
    prefs.setRegName(storedName);
    prefs.setRegKey(storedKey);
  }

  /** Gives up the licence the server granted in this run. */
  public static void release() {
    acceptedKey = null;
  }

  // a stored key without the name it was issued to
  public static boolean needsReset() {
    // True when a key is stored but no name is.
    return storedKey.length() > 0 && storedName.length() == 0;
  }

  public static boolean hasStoredKey() {
    return storedKey.length() > 0;
  }

  public static boolean isStoredKeyApplied() {
    // False while no key has been accepted, since equals(null) is false.
    return storedKey.equals(acceptedKey);
  }

  /** Checks the registration; online, it asks the licence server. */
  public static boolean verify(boolean online) {
    if (online) {
      // run() is called directly, so the check is done before isEnabled() is read.
      LicenseChecker.create(null).run();
    }
    return isEnabled();
  }

  public static boolean shouldCheckLimits() {
    return !isEnabled();
  }

  public static boolean hasKey() {
    return key().length() > 0;
  }

  // every key goes to the licence server: no key is an offline trial key
  public static boolean isLicenseKey() {
    return hasKey();
  }

  public static boolean isTrialKeyValid() {
    // No trial key is ever valid.
    return false;
  }

  /** The file a key the licence server accepted is kept in. */
  public static File getKeyFile() {
    return new File(FileUtils.getDirectory(null), KEY_FILE);
  }

  public static boolean isValidKey(String key) {
    // The key must be non-empty, accepted by the server, and still the one in the settings.
    return key.length() > 0 && key.equals(acceptedKey) && key.equals(key());
  }

  /** True while the settings' key is the one the licence server accepted. */
  public static boolean isEnabled() {
    String key = acceptedKey;
    // Compares with the settings' current key, so changing the key there drops the licence until
    // the server accepts the new one.
    return key != null && key.length() > 0 && key.equals(key());
  }

  public static String getLicenseName() {
    return isEnabled() ? name() : "";
  }

  public static boolean isConfigured() {
    return name().length() > 0 && hasKey();
  }

  public static boolean isRegistered() {
    return isEnabled();
  }

  public static boolean needsRegistration() {
    return !isEnabled();
  }

  // the licence server's answer carries no expiry date
  public static Date getExpiryDate() {
    return null;
  }
}

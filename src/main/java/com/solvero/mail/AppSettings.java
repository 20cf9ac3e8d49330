/*
 * Holds the program's settings in fields that the constructor fills from the given Preferences
 * node, with a fixed default for each key, and that save() writes back under the same keys before
 * flushing the node. Setters change only the fields, so nothing reaches storage until save() or
 * commit() runs, and save() writes nothing once setCommandLine(true) was called. The registration
 * getters read from an attached SettingsStore instead of the fields, and the server addresses are
 * looked up on each call, with a system property taking precedence over the node.
 */
package com.solvero.mail;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * The program's settings, kept in the Preferences node it is given. Values are
 * read from the node when made and written back by save(); what is set in
 * between applies to this run only (the command line never saves). While a
 * stored SettingsStore is attached, the registration is read from it.
 */
public class AppSettings implements Settings {

  // keys in the Preferences node and in the stored settings
  static final String KEY_USER = "registrationUser";
  static final String KEY_KEY = "registrationKey";
  static final String KEY_EMAIL = "registrationEmail";

  // the addresses of the servers, when neither the node nor a system property gives one
  static final String DEFAULT_LICENSE_SERVER = "http://127.0.0.1:8765/";
  static final String DEFAULT_UPDATE_SERVER = "http://127.0.0.1:8766/";

  /**
   * The node is read in the constructor and written only by save(); the server getters also read
   * it on every call.
   */
  private final Preferences node;
  /**
   * Null until setSettingsStore is called; while set, it replaces the registration fields for the
   * three registration getters.
   */
  private SettingsStore store;

  private boolean dateEnabled, attachmentsEnabled, fallbackEnabled, utc, asciiOnly, replaceInvalid;
  private boolean networkEnabled, cleanupEnabled, plainMode, stripped, autoDetect, includeAttachments;
  private boolean defaultReturnPathEnabled, defaultAddressEnabled;
  /**
   * String fields start from the node, and their setters turn null into an empty string, because
   * Preferences.put rejects a null value and save() would then fail.
   */
  private String encoding, returnPathName, returnPathAddress, account, domain;

  private boolean showDialogs, logging, logToConsole, openOutput, showWarnings, showTips, playSounds;
  /**
   * commandLine is neither read from the node nor saved, so each run starts with it false until
   * setCommandLine is called.
   */
  private boolean checkForUpdates, checksum, keepFolders, commandLine, licensed, setupDone;
  private String origin, setupState, accountName, accountServer, limitCode;
  private String regName, regKey, regEmail;
  private int sessionCount;
  /**
   * Milliseconds since the epoch; 0 when never stored.
   */
  private long lastCheck;

  public AppSettings(Preferences node) {
    this.node = node;
    dateEnabled = node.getBoolean("dateEnabled", true);
    attachmentsEnabled = node.getBoolean("attachmentsEnabled", true);
    fallbackEnabled = node.getBoolean("fallbackEnabled", true);
    utc = node.getBoolean("utc", false);
    asciiOnly = node.getBoolean("asciiOnly", false);
    replaceInvalid = node.getBoolean("replaceInvalid", true);
    networkEnabled = node.getBoolean("networkEnabled", false);
    cleanupEnabled = node.getBoolean("cleanupEnabled", false);
    plainMode = node.getBoolean("plainMode", false);
    stripped = node.getBoolean("stripped", false);
    autoDetect = node.getBoolean("autoDetect", false);
    includeAttachments = node.getBoolean("includeAttachments", true);
    // Three fields are stored under keys unlike their names (flagSet, rangeStart, rangeEnd);
    // save() uses the same keys, and both places must change together.
    defaultReturnPathEnabled = node.getBoolean("flagSet", false);
    defaultAddressEnabled = node.getBoolean("defaultAddressEnabled", false);
    // With no stored value the encoding is the name of the JVM's default charset, so it can differ
    // between machines until it is saved.
    encoding = node.get("encoding", Charset.defaultCharset().name());
    returnPathName = node.get("rangeStart", "");
    returnPathAddress = node.get("rangeEnd", "");
    account = node.get("account", "");
    domain = node.get("domain", "");
    showDialogs = node.getBoolean("showDialogs", true);
    logging = node.getBoolean("logging", false);
    logToConsole = node.getBoolean("logToConsole", false);
    openOutput = node.getBoolean("openOutput", true);
    showWarnings = node.getBoolean("showWarnings", true);
    showTips = node.getBoolean("showTips", true);
    playSounds = node.getBoolean("playSounds", true);
    checkForUpdates = node.getBoolean("checkForUpdates", true);
    checksum = node.getBoolean("checksum", false);
    keepFolders = node.getBoolean("keepFolders", true);
    licensed = node.getBoolean("licensed", false);
    // setupDone defaults to true, so needsSetup() reports false on a fresh node unless false was
    // stored.
    setupDone = node.getBoolean("setupDone", true);
    origin = node.get("origin", "");
    setupState = node.get("setupState", "");
    accountName = node.get("accountName", "");
    accountServer = node.get("accountServer", "");
    limitCode = node.get("limitCode", "");
    regName = node.get(KEY_USER, "");
    regKey = node.get(KEY_KEY, "");
    regEmail = node.get(KEY_EMAIL, "");
    sessionCount = node.getInt("sessionCount", 0);
    lastCheck = node.getLong("lastCheck", 0L);
  }

  /** Writes the settings into the node; on the command line nothing is saved. */
  public boolean save() throws IOException {
    // A command-line run returns false here and leaves the node untouched, so its one-off options
    // never persist.
    if (commandLine) {
      return false;
    }
    // Writes back exactly the entries the constructor reads; a field added to one list but not the
    // other is either lost on restart or never loaded.
    node.putBoolean("dateEnabled", dateEnabled);
    node.putBoolean("attachmentsEnabled", attachmentsEnabled);
    node.putBoolean("fallbackEnabled", fallbackEnabled);
    node.putBoolean("utc", utc);
    node.putBoolean("asciiOnly", asciiOnly);
    node.putBoolean("replaceInvalid", replaceInvalid);
    node.putBoolean("networkEnabled", networkEnabled);
    node.putBoolean("cleanupEnabled", cleanupEnabled);
    node.putBoolean("plainMode", plainMode);
    node.putBoolean("stripped", stripped);
    node.putBoolean("autoDetect", autoDetect);
    node.putBoolean("includeAttachments", includeAttachments);
    node.putBoolean("flagSet", defaultReturnPathEnabled);
    node.putBoolean("defaultAddressEnabled", defaultAddressEnabled);
    node.put("encoding", encoding);
    node.put("rangeStart", returnPathName);
    node.put("rangeEnd", returnPathAddress);
    node.put("account", account);
    node.put("domain", domain);
    node.putBoolean("showDialogs", showDialogs);
    node.putBoolean("logging", logging);
    node.putBoolean("logToConsole", logToConsole);
    node.putBoolean("openOutput", openOutput);
    node.putBoolean("showWarnings", showWarnings);
    node.putBoolean("showTips", showTips);
    node.putBoolean("playSounds", playSounds);
    node.putBoolean("checkForUpdates", checkForUpdates);
    node.putBoolean("checksum", checksum);
    node.putBoolean("keepFolders", keepFolders);
    node.putBoolean("licensed", licensed);
    node.putBoolean("setupDone", setupDone);
    node.put("origin", origin);
    node.put("setupState", setupState);
    node.put("accountName", accountName);
    node.put("accountServer", accountServer);
    node.put("limitCode", limitCode);
    // The registration is saved from the fields, not from an attached SettingsStore, so values
    // only the store holds are not copied into the node.
    node.put(KEY_USER, regName);
    node.put(KEY_KEY, regKey);
    node.put(KEY_EMAIL, regEmail);
    node.putInt("sessionCount", sessionCount);
    node.putLong("lastCheck", lastCheck);
    try {
      // flush() pushes the changes to the backing store; its BackingStoreException is rewrapped so
      // callers handle a single IOException type.
      node.flush();
    } catch (BackingStoreException e) {
      throw new IOException(e);
    }
    return true;
  }

  /** save() for callers that go on when saving fails. */
  public void commit() {
    // A failure is only logged, and the false return of a command-line save is dropped too, so
    // callers cannot tell whether anything was stored.
    try {
      save();
    } catch (IOException e) {
      Emailchemy.log.error(e.toString());
    }
  }

  // registration: read from the stored settings while they are attached

  public void setSettingsStore(SettingsStore store) {
    this.store = store;
  }

  public String getRegistrationUser() {
    // While a store is attached its value wins, even an empty one, so setRegName and register have
    // no visible effect through this getter until the store is detached.
    return store != null ? store.getString(KEY_USER, "") : regName;
  }

  public String getRegistrationKey() {
    return store != null ? store.getString(KEY_KEY, "") : regKey;
  }

  public String getRegistrationEmail() {
    return store != null ? store.getString(KEY_EMAIL, "") : regEmail;
  }

  public void setRegName(String name) {
    regName = name == null ? "" : name;
  }

  public void setRegKey(String key) {
    regKey = key == null ? "" : key;
  }

  public void register(String email, String user) {
    // Updates the email and the name but leaves the key, which only setRegKey changes.
    regEmail = email == null ? "" : email;
    setRegName(user);
  }

  public void clearRegistration() {
    // Clears the fields only; an attached store keeps answering the getters, and the node keeps
    // the old values until save() runs.
    regName = "";
    regKey = "";
    regEmail = "";
  }

  /** The licence server's address: system property mailconvert.licenseServer, else the node's licenseServer. */
  public String getLicenseServer() {
    // The system property wins, then the node's licenseServer entry, then the default; save()
    // never writes that entry, so it holds only what was put there by other code.
    return System.getProperty("mailconvert.licenseServer", node.get("licenseServer", DEFAULT_LICENSE_SERVER));
  }

  /** The update server's address (also the network check's target): mailconvert.updateServer, else updateServer. */
  public String getUpdateServer() {
    return System.getProperty("mailconvert.updateServer", node.get("updateServer", DEFAULT_UPDATE_SERVER));
  }

  // the licence agreement was accepted
  public boolean isLicensed() {
    return licensed;
  }

  public void setLicensed(boolean licensed) {
    this.licensed = licensed;
  }

  public String getLimitCode() {
    return limitCode;
  }

  public void setLimit(int limit) {
    // Stored as its decimal text, so setLimit(25) makes getLimitCode() return "25"; a negative
    // limit keeps its minus sign.
    limitCode = Integer.toString(limit);
  }

  // the program

  public String getInstalledVersion() {
    // Comes from Version, not from the node, so save() does not record it.
    return Version.getVersion();
  }

  public int getSessionCount() {
    return sessionCount;
  }

  public void setSessionCount(int count) {
    sessionCount = count;
  }

  public Date getLastCheckDate() {
    // The default lastCheck of 0 yields a Date at the epoch.
    return new Date(lastCheck);
  }

  public void setLastCheckDate(Date date) {
    // A null date throws NullPointerException here, leaving lastCheck unchanged.
    lastCheck = date.getTime();
  }

  // the first-run setup belongs to the window
  public boolean isSetupBlocked() {
    // Reports setup as blocked exactly when setCommandLine(true) was called for this run.
    return commandLine;
  }

  public boolean needsSetup() {
    return !setupDone;
  }

  public void setSetupState(String state) {
    // Any call, even with null, also marks setup as done, so needsSetup() returns false afterwards
    // and stays so once saved.
    setupState = state == null ? "" : state;
    setupDone = true;
  }

  public String getAccountName() {
    return accountName;
  }

  public void setAccountName(String name) {
    accountName = name == null ? "" : name;
  }

  public String getAccountServer() {
    return accountServer;
  }

  public void setAccountServer(String server) {
    accountServer = server == null ? "" : server;
  }

  // how the program runs

  public void setShowDialogs(boolean value) {
    // These flags have setters but no getters here; their values still go through save() and come
    // back through the constructor.
    showDialogs = value;
  }

  public void setLogging(boolean value) {
    logging = value;
  }

  public void setLogToConsole(boolean value) {
    logToConsole = value;
  }

  public boolean isOpenOutput() {
    return openOutput;
  }

  public void setOpenOutput(boolean value) {
    openOutput = value;
  }

  public void setShowWarnings(boolean value) {
    showWarnings = value;
  }

  public void setShowTips(boolean value) {
    showTips = value;
  }

  public void setPlaySounds(boolean value) {
    playSounds = value;
  }

  public boolean isCheckForUpdates() {
    return checkForUpdates;
  }

  public void setCheckForUpdates(boolean value) {
    checkForUpdates = value;
  }

  public boolean isChecksum() {
    return checksum;
  }

  public void setChecksum(boolean value) {
    checksum = value;
  }

  public boolean isKeepFolders() {
    return keepFolders;
  }

  public void setKeepFolders(boolean value) {
    keepFolders = value;
  }

  public void setCommandLine(boolean value) {
    // Besides recording the mode, this decides whether save() writes anything and what
    // isSetupBlocked() returns.
    commandLine = value;
  }

  public void setOrigin(String value) {
    origin = value == null ? "" : value;
  }

  // Settings: what the conversion jobs read

  public boolean isDateEnabled() {
    return dateEnabled;
  }

  public void setDateEnabled(boolean value) {
    dateEnabled = value;
  }

  public boolean isAttachmentsEnabled() {
    return attachmentsEnabled;
  }

  public void setAttachmentsEnabled(boolean value) {
    attachmentsEnabled = value;
  }

  public boolean isFallbackEnabled() {
    return fallbackEnabled;
  }

  public void setFallbackEnabled(boolean value) {
    fallbackEnabled = value;
  }

  public boolean isUtc() {
    return utc;
  }

  public void setUtc(boolean value) {
    utc = value;
  }

  public boolean asciiOnly() {
    return asciiOnly;
  }

  public void setAsciiOnly(boolean value) {
    asciiOnly = value;
  }

  public boolean replaceInvalid() {
    return replaceInvalid;
  }

  public void setReplaceInvalid(boolean value) {
    replaceInvalid = value;
  }

  public boolean isNetworkEnabled() {
    return networkEnabled;
  }

  public void setNetworkEnabled(boolean value) {
    networkEnabled = value;
  }

  public boolean isCleanupEnabled() {
    return cleanupEnabled;
  }

  public void setCleanupEnabled(boolean value) {
    cleanupEnabled = value;
  }

  public boolean isPlainMode() {
    return plainMode;
  }

  public void setPlainMode(boolean value) {
    plainMode = value;
  }

  public boolean isStripped() {
    return stripped;
  }

  public void setStripped(boolean value) {
    stripped = value;
  }

  public String getEncoding() {
    return encoding;
  }

  public void setEncoding(String value) {
    // An empty encoding is accepted as is; nothing here checks that the text names a charset.
    encoding = value == null ? "" : value;
  }

  public boolean isAutoDetect() {
    return autoDetect;
  }

  public void setAutoDetect(boolean value) {
    autoDetect = value;
  }

  public boolean isIncludeAttachments() {
    return includeAttachments;
  }

  public void setIncludeAttachments(boolean value) {
    includeAttachments = value;
  }

  public boolean isDefaultReturnPathEnabled() {
    return defaultReturnPathEnabled;
  }

  public void setDefaultReturnPathEnabled(boolean value) {
    defaultReturnPathEnabled = value;
  }

  public String getReturnPathName() {
    return returnPathName;
  }

  public void setReturnPathName(String value) {
    returnPathName = value == null ? "" : value;
  }

  public String getReturnPathAddress() {
    return returnPathAddress;
  }

  public void setReturnPathAddress(String value) {
    returnPathAddress = value == null ? "" : value;
  }

  public boolean isDefaultAddressEnabled() {
    return defaultAddressEnabled;
  }

  public void setDefaultAddressEnabled(boolean value) {
    defaultAddressEnabled = value;
  }

  public String getAccount() {
    return account;
  }

  public void setAccount(String value) {
    account = value == null ? "" : value;
  }

  public String getDomain() {
    return domain;
  }

  public void setDomain(String value) {
    // Like the other string setters, null becomes an empty string so that save() can write it.
    domain = value == null ? "" : value;
  }
}

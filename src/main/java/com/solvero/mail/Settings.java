package com.solvero.mail;

/**
 * The conversion settings a job reads: the window's AppSettings, or the
 * settings a job context carries.
 */
public interface Settings {

  /**
   * PreferencesDialog edits these through AppSettings, on its Conversion and Addresses pages.
   */
  boolean isDateEnabled();

  boolean isAttachmentsEnabled();

  boolean isFallbackEnabled();

  boolean isUtc();

  boolean asciiOnly();

  boolean replaceInvalid();

  boolean isNetworkEnabled();

  boolean isCleanupEnabled();

  boolean isPlainMode();

  boolean isStripped();

  /**
   * The default character set, stored trimmed by the preferences dialog.
   */
  String getEncoding();

  boolean isAutoDetect();

  boolean isIncludeAttachments();

  boolean isDefaultReturnPathEnabled();

  String getReturnPathName();

  String getReturnPathAddress();

  boolean isDefaultAddressEnabled();

  String getAccount();

  String getDomain();
}

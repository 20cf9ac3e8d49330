package com.solvero.mail;

/** Where a device id was taken from. */
public enum IdSource {
  SERIAL_UUID_V2, SERIAL_V2, LEGACY_MAC, UNAVAILABLE
}

package com.solvero.mail;

/**
 * Flags that switch the directory filter; null keeps hidden folders out.
 */
class StateFlags {
  static int[] getFlags() {
    // Always null, so hidden folders always stay out.
    return null;
  }
}

package com.solvero.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests text into a fixed-length hex string; the same text always gives the
 * same digest.
 */
public class Hashes {

  public static String digest(String text) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      byte[] hash = md.digest(text.getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder(hash.length * 2);
      for (byte b : hash) {
        // Two lowercase hex digits per byte, high half first; the 32-byte SHA-256 digest gives 64
        // characters.
        sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
      }
      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide SHA-256, so this is not expected to happen.
      throw new IllegalStateException(e);
    }
  }
}

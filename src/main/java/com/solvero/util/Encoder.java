package com.solvero.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Masks text with a key (XOR, repeated) and gives it as base64.
 */
public class Encoder {

  private final byte[] key;

  public Encoder(String key) {
    this.key = key.getBytes(StandardCharsets.UTF_8);
  }

  public String encode(String text) {
    byte[] data = text.getBytes(StandardCharsets.UTF_8);
    // The key repeats: with a 3-byte key, data byte 3 uses key byte 0 again.
    for (int i = 0; key.length > 0 && i < data.length; i++) {
      data[i] ^= key[i % key.length];
    }
    return Base64.getEncoder().encodeToString(data);
  }
}

package com.solvero.mail;

import java.nio.charset.StandardCharsets;

/** An address value of a message record: the display name, a NUL byte, then the address (UTF-8). */
public class ImageRecord extends Address {

  public ImageRecord(String name, String address) {
    super(name, address);
  }

  // A value without a NUL is an address alone; one with neither name nor address gives null.
  public static ImageRecord parse(byte[] value, LogContext context) {
    String text = new String(value, StandardCharsets.UTF_8);
    // With no NUL, nul is -1 and nul + 1 is 0, so the whole text becomes the address and the name
    // is "".
    int nul = text.indexOf('\0');
    String name = nul < 0 ? "" : text.substring(0, nul).trim();
    String address = text.substring(nul + 1).trim();
    if (name.isEmpty() && address.isEmpty()) return null;
    return new ImageRecord(name, address);
  }
}

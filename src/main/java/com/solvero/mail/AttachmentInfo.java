package com.solvero.mail;

/**
 * A recipient of an Outlook message with its MAPI recipient type
 * (1 To, 2 Cc, 3 Bcc).
 */
public class AttachmentInfo extends Address {

  private final int type;

  /**
   * type is stored as given; no check keeps it within 1 to 3.
   */
  public AttachmentInfo(String name, String address, boolean hasAddress, int type, boolean exchange) {
    super(name, address, hasAddress, exchange);
    this.type = type;
  }

  public int getType() {
    return type;
  }
}

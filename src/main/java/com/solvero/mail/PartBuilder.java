package com.solvero.mail;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;

/**
 * Makes a MIME body part from headers read apart from its body.
 */
public class PartBuilder {

  private final InternetHeaders headers;
  private final byte[] body;

  public PartBuilder(InternetHeaders headers, byte[] body) {
    this.headers = headers;
    this.body = body;
  }

  public MimeBodyPart createPart() throws MessagingException {
    return new MimeBodyPart(headers, body);
  }
}

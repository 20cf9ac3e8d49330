package com.solvero.util;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers a proxy's request for a user name and password.
 */
public class hb extends Authenticator {

  private final String user;
  private final char[] password;

  public hb(String user, char[] password) {
    this.user = user;
    this.password = password;
  }

  @Override
  protected PasswordAuthentication getPasswordAuthentication() {
    return getRequestorType() == RequestorType.PROXY ? new PasswordAuthentication(user, password) : null;
  }
}

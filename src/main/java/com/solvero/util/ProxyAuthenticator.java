/*
 * Supplies the stored user name and password only when the request comes from a proxy, and returns
 * null for any other request, so servers asking for credentials get none from it.
 */
package com.solvero.util;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers a proxy's request for a user name and password.
 */
public class ProxyAuthenticator extends Authenticator {

  private final String user;
  private final char[] password;

  public ProxyAuthenticator(String user, char[] password) {
    this.user = user;
    this.password = password;
  }

  @Override
  protected PasswordAuthentication getPasswordAuthentication() {
    return getRequestorType() == RequestorType.PROXY ? new PasswordAuthentication(user, password) : null;
  }
}

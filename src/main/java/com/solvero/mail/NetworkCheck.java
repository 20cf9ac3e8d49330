package com.solvero.mail;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

/**
 * Tells whether the update server (its address is a setting) can be reached,
 * by opening a connection to it with a short timeout.
 */
public class NetworkCheck {

  private static final int TIMEOUT = 1500;

  /**
   * Volatile, so other threads read the last result written here.
   */
  private static volatile String statusText = "";

  public static boolean isAvailable() throws Exception {
    // A malformed server address throws out of this method instead of returning false.
    URI target = new URI(Emailchemy.getPrefs().getUpdateServer());
    // A URI without a port gives -1. The port is then 443 for https and 80 for anything else.
    int port = target.getPort() >= 0 ? target.getPort() : ("https".equals(target.getScheme()) ? 443 : 80);
    try (Socket socket = new Socket()) {
      // Gives up after 1.5 seconds.
      socket.connect(new InetSocketAddress(target.getHost(), port), TIMEOUT);
      statusText = target.getHost() + ":" + port + " reachable";
      return true;
    } catch (Exception e) {
      statusText = target.getHost() + ":" + port + " " + e.getMessage();
      return false;
    }
  }

  public static String getStatusText() {
    return statusText;
  }
}

/*
 * Stand-in for the licence server, which cannot be reached from here: a small
 * local HTTP server that refuses every registration (403). Start it with
 *   java -cp mailconvert.jar com.solvero.stubs.LicenseServer [port]
 * (default port 8765, on 127.0.0.1), the program's default licence server
 * address; another address is given by -Dmailconvert.licenseServer=URL.
 */
package com.solvero.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class LicenseServer {

  /** How many requests this stand-in has answered (all of its servers started in this JVM). */
  public static final AtomicInteger requests = new AtomicInteger();

  public static void main(String[] args) throws IOException {
    HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    System.out.println("licence server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
  }

  /** Starts the stand-in on 127.0.0.1 (port 0: a free port). */
  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      try (InputStream in = exchange.getRequestBody()) {
        in.readAllBytes();
      }
      requests.incrementAndGet();
      byte[] body = "refused\n".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(403, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    return server;
  }
}

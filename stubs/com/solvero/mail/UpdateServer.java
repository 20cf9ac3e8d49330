/*
 * Stand-in for the update server that StartupTask asks for the latest version
 * (the real one is gone). Listens on 127.0.0.1 only and answers every GET with
 * the version it was started with, as plain text.
 * Start it with
 *   java -cp mailconvert.jar com.solvero.mail.UpdateServer 8766 2.0.0
 * 8766 being the port of the program's default update server address
 * (http://127.0.0.1:8766/); another address is given by the updateServer
 * setting or -Dmailconvert.updateServer=URL. Any other method is refused (405).
 */
package com.solvero.mail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateServer {

  public static HttpServer start(int port, String version) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", ex -> {
      if (!"GET".equals(ex.getRequestMethod())) {
        ex.sendResponseHeaders(405, -1);
        ex.close();
        return;
      }
      byte[] body = version.getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
      ex.sendResponseHeaders(200, body.length);
      try (OutputStream os = ex.getResponseBody()) {
        os.write(body);
      }
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(Integer.parseInt(args[0]), args[1]);
    System.out.println("update server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/ serving " + args[1]);
  }
}

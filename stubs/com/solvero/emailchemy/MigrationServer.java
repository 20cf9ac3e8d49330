/*
 * Stand-in for the mail-migration service that GoogleUpload talks to (the real
 * one is gone): a small local HTTP server, described below.
 */
package com.solvero.emailchemy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the mail-migration service that GoogleUpload talks to (the real
 * one is gone). Listens on 127.0.0.1 only. POST /accounts/ClientLogin answers
 * any login with a non-empty password with a token (else BadAuthentication);
 * POST /a/feeds/migration/2.0/ACCOUNT/mail with that token stores the entry's
 * RFC 822 message as STOREDIR/NNNN.eml and echoes the entry.
 * Usage: MigrationServer PORT STOREDIR
 */
public class MigrationServer {

  static final String TOKEN = "stand-in-token";

  public static HttpServer start(int port, File storeDir) throws IOException {
    storeDir.mkdirs();
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/accounts/ClientLogin", ex -> {
      Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      String password = form.getOrDefault("Passwd", "");
      // The Email field is never read here, unlike Google's ClientLogin, which answered
      // BadAuthentication unless the account and password matched.
      if (password.isEmpty()) {
        reply(ex, 403, "text/plain", "Error=BadAuthentication\n");
      } else {
        reply(ex, 200, "text/plain", "SID=x\nLSID=x\nAuth=" + TOKEN + "\n");
      }
    });
    server.createContext("/a/feeds/migration/2.0/", ex -> {
      String auth = ex.getRequestHeaders().getFirst("Authorization");
      byte[] body = ex.getRequestBody().readAllBytes();
      if (auth == null || !auth.endsWith("auth=" + TOKEN)) {
        reply(ex, 401, "text/plain", "Token invalid\n");
        return;
      }
      try {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        NodeList msgs = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(body))
            .getElementsByTagNameNS("*", "rfc822Msg");
        Element msg = (Element) msgs.item(0);
        String text = msg.getTextContent();
        byte[] data = "base64".equals(msg.getAttribute("encoding"))
            ? Base64.getMimeDecoder().decode(text) : text.getBytes(StandardCharsets.UTF_8);
        synchronized (MigrationServer.class) {
          int n = storeDir.list().length + 1;
          Files.write(new File(storeDir, String.format("%04d.eml", n)).toPath(), data);
        }
        reply(ex, 201, "application/atom+xml", new String(body, StandardCharsets.UTF_8));
      } catch (Exception e) {
        reply(ex, 400, "text/plain", e.toString());
      }
    });
    server.start();
    return server;
  }

  private static Map<String, String> form(String body) {
    Map<String, String> map = new HashMap<>();
    for (String pair : body.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return map;
  }

  private static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
    byte[] data = text.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
    ex.sendResponseHeaders(code, data.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(data);
    }
  }

  public static void main(String[] args) throws IOException {
    start(Integer.parseInt(args[0]), new File(args[1]));
    System.out.println("migration service stand-in on http://127.0.0.1:" + args[0] + ", storing in " + args[1]);
  }
}

/*
 * Runs the upload command repeatedly against a local migration service, which stores each received
 * message as a file in store, and against a local licence server. It checks that the key is sent
 * and refused, that each message goes once across runs through the resume record, that a refused
 * login sends nothing, and that the record applies only to the same source and account.
 */
package com.solvero.emailchemy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solvero.mail.Emailchemy;
import com.solvero.stubs.LicenseServer;
import com.sun.net.httpserver.HttpServer;

/** The upload command against the migration-service and licence-server stand-ins, and the resume record's rules. */
class UploadTest {

  @TempDir
  Path dir;

  HttpServer server;
  HttpServer licenseServer;
  Path store;
  Path source;
  String user = "alice";

  @BeforeEach
  void start() throws Exception {
    store = dir.resolve("store");
    // Port 0 lets the system pick free ports, which are read back below to build the URLs.
    server = MigrationServer.start(0, store.toFile());
    licenseServer = LicenseServer.start(0);
    System.setProperty("mailconvert.licenseServer", "http://127.0.0.1:" + licenseServer.getAddress().getPort() + "/");
    System.setProperty("mailconvert.upload.service", "http://127.0.0.1:" + server.getAddress().getPort());
    // The resume record lives in the temporary folder, so every test starts without one.
    System.setProperty("mailconvert.upload.record", dir.resolve("record").toString());
    source = Files.createDirectory(dir.resolve("mail"));
    // two messages in the text-with-metadata format: header lines, an empty line, the body
    Files.writeString(source.resolve("a.txt"), "Hello one\nFrom: alice@example.org\n\nFirst body\nmore\n");
    Files.writeString(source.resolve("b.txt"), "Hello two\nFrom: bob@example.org\n\nSecond body\n");
  }

  @AfterEach
  void stop() {
    server.stop(0);
    licenseServer.stop(0);
    System.clearProperty("mailconvert.licenseServer");
    System.clearProperty("mailconvert.upload.service");
    System.clearProperty("mailconvert.upload.record");
  }

  void upload(String password) {
    // Arguments: registration name, key, source folder, domain, account, the word login, then the
    // password; the field user lets a test switch accounts.
    GoogleUpload.main(new String[] {"Someone", "ABCD-1234", source.toString(), "example.com", user, "login", password});
  }

  String stored() throws Exception {
    StringBuilder all = new StringBuilder();
    // Files come in no set order, so callers only test for containment; the bar separates the
    // contents.
    for (File f : store.toFile().listFiles()) {
      all.append(Files.readString(f.toPath(), StandardCharsets.UTF_8)).append('|');
    }
    return all.toString();
  }

  @Test
  void uploadsEachMessageOnceAcrossRuns() throws Exception {
    int asked = LicenseServer.requests.get();
    upload("secret");
    assertEquals(asked + 1, LicenseServer.requests.get(), "the key goes to the licence server");
    assertEquals("", Emailchemy.getPrefs().getRegistrationKey(), "which refuses it");
    assertEquals(2, store.toFile().list().length);
    String sent = stored();
    assertTrue(sent.contains("First body\nmore\n") && sent.contains("Second body\n"), sent);

    upload("secret");
    // The record from the first run marks both messages as sent.
    assertEquals(2, store.toFile().list().length, "a second run sends nothing");
  }

  @Test
  void failedLoginSendsNothingAndTheRecordKeepsToItsAccount() throws Exception {
    // An empty password is refused at login.
    upload("");
    assertEquals(0, store.toFile().list().length, "refused login sends nothing");
    upload("secret");
    assertEquals(2, store.toFile().list().length);
    // the record is reused only for the same source and account
    user = "bob";
    upload("secret");
    // A new account starts its own record, so both messages go again.
    assertEquals(4, store.toFile().list().length);
  }
}

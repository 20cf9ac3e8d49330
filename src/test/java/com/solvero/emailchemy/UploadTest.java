package com.solvero.emailchemy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solvero.es.xf;
import com.sun.net.httpserver.HttpServer;

/** The upload command against the migration-service stand-in, and the resume record's rules. */
class UploadTest {

  @TempDir
  Path dir;

  HttpServer server;
  Path store;
  Path source;

  @BeforeEach
  void start() throws Exception {
    store = dir.resolve("store");
    server = MigrationServer.start(0, store.toFile());
    System.setProperty("mailconvert.upload.service", "http://127.0.0.1:" + server.getAddress().getPort());
    System.setProperty("mailconvert.upload.record", dir.resolve("record").toString());
    source = Files.createDirectory(dir.resolve("mail"));
    // two messages in the text-with-metadata format: header lines, an empty line, the body
    Files.writeString(source.resolve("a.txt"), "Hello one\nFrom: alice@example.org\n\nFirst body\nmore\n");
    Files.writeString(source.resolve("b.txt"), "Hello two\nFrom: bob@example.org\n\nSecond body\n");
  }

  @AfterEach
  void stop() {
    server.stop(0);
    System.clearProperty("mailconvert.upload.service");
    System.clearProperty("mailconvert.upload.record");
  }

  void upload(String password) {
    GoogleUpload.main(new String[] {"Someone", "", source.toString(), "example.com", "alice", "login", password});
  }

  String stored() throws Exception {
    StringBuilder all = new StringBuilder();
    for (File f : store.toFile().listFiles()) {
      all.append(Files.readString(f.toPath(), StandardCharsets.UTF_8)).append('|');
    }
    return all.toString();
  }

  @Test
  void uploadsEachMessageOnceAcrossRuns() throws Exception {
    upload("secret");
    assertEquals(2, store.toFile().list().length);
    String sent = stored();
    assertTrue(sent.contains("First body\nmore\n") && sent.contains("Second body\n"), sent);

    upload("secret");
    assertEquals(2, store.toFile().list().length, "a second run sends nothing");
  }

  @Test
  void failedLoginAndResumeRecordRules() throws Exception {
    upload("");
    assertEquals(0, store.toFile().list().length, "refused login sends nothing");
    assertNull(xf.j(), "and saves no record");

    File src = source.toFile();
    xf record = new xf(src, "example.comalice");
    record.add("key");
    record.onFinished(true);
    record.c();
    xf loaded = xf.j();
    assertNotNull(loaded);
    assertTrue(loaded.b_3() && loaded.contains("key") && loaded.s().equals(src) && loaded.q().equals("example.comalice"));
    // the saved record is reused only for the same source and account
    assertTrue(xf.f(src, "example.comalice").contains("key"));
    assertFalse(xf.f(src, "example.combob").contains("key"));
    assertFalse(xf.f(dir.toFile(), "example.comalice").contains("key"));
  }
}

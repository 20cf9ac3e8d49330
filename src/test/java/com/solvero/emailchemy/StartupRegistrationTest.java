/*
 * Runs one conversion with a name and key on the command line against a local licence server that
 * refuses the key. It then checks that the key is cleared while the name stays, registration is
 * off, no key file exists, and the output is still written.
 */
package com.solvero.emailchemy;

import static org.junit.jupiter.api.Assertions.*;

import com.solvero.mail.AppSettings;
import com.solvero.mail.Emailchemy;
import com.solvero.mail.Settings2;
import com.solvero.stubs.LicenseServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command line's registration: the licence server refuses the key, and the run goes on unregistered. */
class StartupRegistrationTest {

  @TempDir
  File dir;

  private HttpServer server;
  /**
   * Captured per test instance and restored after, because the run replaces the shared settings.
   */
  private final AppSettings before = Emailchemy.getPrefs();

  @AfterEach
  void tearDown() {
    server.stop(0);
    Emailchemy.setPrefs(before);
    // Clearing the properties keeps later tests off this local server and temporary config folder.
    System.clearProperty("mailconvert.licenseServer");
    System.clearProperty("mailconvert.configDir");
  }

  @Test
  void refusedKeyIsClearedAndTheConversionGoesOn() throws Exception {
    server = LicenseServer.start(0);
    System.setProperty("mailconvert.licenseServer", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    System.setProperty("mailconvert.configDir", dir.getPath());
    File in = new File(dir, "in.txt");
    Files.write(in.toPath(), "Subject: Quarterly figures\n\nThe body.\n".getBytes(StandardCharsets.UTF_8));
    File out = new File(dir, "out.mbox");
    // The request counter is shared by all tests, so only an increase of one is checked.
    int asked = LicenseServer.requests.get();

    new Convert().run(new String[] {"-q", "-N", "Jane Doe", "-K", "ABCD-1234-EFGH",
        "single", in.getPath(), "textmeta", out.getPath(), "mbox"});

    assertEquals(asked + 1, LicenseServer.requests.get());
    assertEquals("Jane Doe", Emailchemy.getPrefs().getRegistrationUser());
    assertEquals("", Emailchemy.getPrefs().getRegistrationKey());
    assertFalse(Settings2.isEnabled());
    assertFalse(Settings2.getKeyFile().exists());

    String mbox = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    assertTrue(mbox.contains("The body."));
    // The body is expected in the output, but the subject line's text is not.
    assertFalse(mbox.contains("Quarterly figures"));
  }
}

/*
 * Drives the command-line converter end to end. Each test writes text message files into a
 * temporary folder, runs Convert.main with System.out captured, and checks the written mailboxes,
 * the log and the printed text. Settings are dropped before each test, and the test that changes
 * the default time zone and user preferences restores them in a finally block.
 */
package com.solvero.emailchemy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.TimeZone;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solvero.mail.Emailchemy;
import com.solvero.mail.Version;

/** The command line's jobs, run as a user runs them, on text message files (input format textmeta). */
class ConvertJobsTest {

  @TempDir
  Path dir;

  @BeforeEach
  void freshSettings() {
    // Drops the settings object left by an earlier test, so options set in one run cannot leak
    // into the next.
    Emailchemy.setPrefs(null);
  }

  /** Runs the command line and returns what it printed. */
  static String convert(String... args) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // Autoflush with UTF-8, so all printed text is in the buffer when it is decoded below.
    System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
    try {
      Convert.main(args);
    } finally {
      // Restored in finally so a failing run does not leave the rest of the suite printing into
      // the buffer.
      System.setOut(out);
    }
    return buffer.toString(StandardCharsets.UTF_8);
  }

  /** A text message: subject line, header lines, a blank line, the body. */
  Path message(String name, String subject, String... body) throws Exception {
    Path f = dir.resolve(name);
    Files.createDirectories(f.getParent());
    Files.writeString(f, "Subject: " + subject + "\nDate: 3 14 2005 10 30 PM\nTo: bob@example.com\n\n"
        + String.join("\n", body) + "\n");
    return f;
  }

  static int count(String mbox) {
    // The limit -1 keeps empty parts, so the part count minus one is the number of lines starting
    // with From; e.g. "From a\nx\nFrom b\n" splits into three parts and counts 2.
    return mbox.split("(?m)^From ", -1).length - 1;
  }

  @Test
  void helpListsFormatsAndVersion() throws Exception {
    String help = convert("-h");
    assertTrue(help.contains("Usage:") && help.contains("--nofolders"), help);
    assertTrue(convert("-I").contains("textmeta"));
    String outputs = convert("-O");
    assertTrue(outputs.contains("mbox") && outputs.contains("eml"), outputs);
    assertTrue(convert("-W").contains("textmeta"));
    assertTrue(convert("-V").contains(Version.getVersion()));
  }

  @Test
  void singleConvertsOneFileWithDots() throws Exception {
    Path in = message("one.txt", "Hello", "Body line 1", "From the start");
    Path out = dir.resolve("one.mbox");

    String printed = convert("single", in.toString(), "textmeta", out.toString(), "mbox");

    String mbox = Files.readString(out);
    assertEquals(1, count(mbox), mbox);
    // A body line beginning with From must be escaped with > so it is not read as a new message.
    assertTrue(mbox.contains("\nBody line 1\n>From the start\n"), mbox);
    // Without -q the run prints one dot for its one message.
    assertEquals(".", printed.trim());
  }

  @Test
  void batchTakesTheVisibleFilesOfTheFolderQuietly() throws Exception {
    message("in/a.txt", "A", "first");
    message("in/b.txt", "B", "second");
    message("in/.hidden", "H", "hidden");
    message("in/sub/c.txt", "C", "in a subfolder");
    Path out = dir.resolve("all.mbox");

    String printed = convert("-q", "batch", dir.resolve("in").toString(), "textmeta", out.toString(), "mbox");

    String mbox = Files.readString(out);
    // Only a.txt and b.txt count: the hidden file and the file in the subfolder are left out, and
    // they are expected in name order.
    assertEquals(2, count(mbox), mbox);
    assertTrue(mbox.indexOf("first") < mbox.indexOf("second") && !mbox.contains("hidden"), mbox);
    assertTrue(printed.isEmpty(), printed);
  }

  @Test
  void wizardKeepsTheFoldersUnlessToldNot() throws Exception {
    message("store/a.txt", "A", "top");
    message("store/Sub/b.txt", "B", "below");
    message("store/Café/c.txt", "C", "accented");
    message("store/.cache/d.txt", "D", "hidden folder");
    Path out = Files.createDirectory(dir.resolve("out"));

    convert("-q", "wizard", dir.resolve("store").toString(), "textmeta", out.toString(), "mbox");

    // The top folder becomes store.mbox and each subfolder a mailbox under a folder of that name,
    // with non-ASCII names kept; the hidden folder gets none.
    assertTrue(Files.readString(out.resolve("store.mbox")).contains("top"));
    assertTrue(Files.readString(out.resolve("store/Sub.mbox")).contains("below"));
    assertTrue(Files.readString(out.resolve("store/Café.mbox")).contains("accented"));
    assertFalse(Files.exists(out.resolve("store/.cache.mbox")));

    Path flat = dir.resolve("flat.mbox");
    convert("-q", "-n", "wizard", dir.resolve("store").toString(), "textmeta", flat.toString(), "mbox");
    // With -n all three visible messages land in one file, still without the hidden folder's.
    assertEquals(3, count(Files.readString(flat)));
  }

  @Test
  void logHasALinePerMessageTotalsAndTheChecksum() throws Exception {
    Path a = message("in/a.txt", "A", "first");
    message("in/b.txt", "B", "second");
    Path out = dir.resolve("all.mbox");
    Path log = dir.resolve("run.log");

    convert("-q", "-m", "-l", log.toString(), "batch", dir.resolve("in").toString(), "textmeta", out.toString(), "mbox");

    String text = Files.readString(log);
    // MD5 of one source file, which the log must show since -m is given.
    String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(a)));
    assertTrue(text.contains(md5), text);
    // Each message's log line names the output path, so two messages give two occurrences.
    assertEquals(2, text.split(out.toString(), -1).length - 1, text);
    // A totals line: two dashes, one or more spaces, the count 2, then a line break.
    assertTrue(text.matches("(?s).*-- +2\\R.*"), text);
  }

  @Test
  void configFileAppliesButTheCommandLineWins() throws Exception {
    Path in = message("one.txt", "Hello", "body");
    Files.setLastModifiedTime(in, java.nio.file.attribute.FileTime.fromMillis(1_000_000_000_000L));
    Path config = dir.resolve("settings.xml");
    Files.writeString(config, "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n"
        + "<!DOCTYPE preferences SYSTEM \"http://java.sun.com/dtd/preferences.dtd\">\n"
        + "<preferences EXTERNAL_XML_VERSION=\"1.0\"><root type=\"user\"><map/>"
        + "<node name=\"com\"><map/><node name=\"solvero\"><map/><node name=\"mail\"><map>"
        + "<entry key=\"utc\" value=\"true\"/><entry key=\"checksum\" value=\"false\"/>"
        + "</map></node></node></node></root></preferences>\n");
    Path out = dir.resolve("one.mbox");
    Path log = dir.resolve("run.log");
    TimeZone zone = TimeZone.getDefault();
    // A zone far from UTC makes local and UTC times differ, so the From line shows which one was
    // used.
    TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
    try {
      convert("-q", "-m", "-c", config.toString(), "-l", log.toString(), "single", in.toString(), "textmeta",
          out.toString(), "mbox");
    } finally {
      TimeZone.setDefault(zone);
      // Clears the user preference node of Emailchemy's package so the config's entries do not
      // reach later tests.
      Preferences.userNodeForPackage(Emailchemy.class).clear();
    }

    // the file's time (the date field is not read) in UTC as the settings say, not the local +14:00
    assertTrue(Files.readString(out).startsWith("From MAILER-DAEMON Sun Sep 09 01:46:40 2001"), Files.readString(out));
    // The config turns checksums off, but -m on the command line wins, so the log still has MD5.
    assertTrue(Files.readString(log).contains("MD5"));
  }

  @Test
  void wrongArgumentsPrintTheErrorAndTheUsage() throws Exception {
    Path in = message("one.txt", "Hello", "body");
    Path out = dir.resolve("x.mbox");
    // In order: unknown command, missing input file, unknown input format, unknown output format,
    // output in a missing folder, batch given a file instead of a folder, too few arguments.
    String[][] runs = {
        {"bogus", in.toString(), "textmeta", out.toString(), "mbox"},
        {"single", dir.resolve("missing.txt").toString(), "textmeta", out.toString(), "mbox"},
        {"single", in.toString(), "nosuch", out.toString(), "mbox"},
        {"single", in.toString(), "textmeta", out.toString(), "nosuch"},
        {"single", in.toString(), "textmeta", dir.resolve("absent/x.mbox").toString(), "mbox"},
        {"batch", in.toString(), "textmeta", out.toString(), "mbox"},
        {"single", in.toString()},
    };
    for (String[] args : runs) {
      String printed = convert(args);
      assertTrue(printed.contains("Usage:"), String.join(" ", args) + ": " + printed);
      // No failing run may create the output file.
      assertFalse(Files.exists(out), String.join(" ", args));
    }
    // The error text comes first and names the bad argument.
    assertTrue(convert(runs[0]).startsWith("bogus"));
  }
}

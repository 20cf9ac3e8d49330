/*
 * Writes two small text messages to a temp folder and runs the command-line Convert over them in
 * batch mode with the eml output, as a user would. The test then reads the written files back and
 * checks that each message went to its own file, with the body after a blank line.
 */
package com.solvero.mail;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solvero.emailchemy.Convert;

/** The output formats on messages read by a real reader, run as a user runs a batch. */
class ModelWriterTest {

  @TempDir
  File dir;

  private File input() throws IOException {
    File in = new File(dir, "in");
    in.mkdirs();
    // "Date: x" is no valid date, and the ">From" line has to come through unchanged.
    Files.writeString(new File(in, "a.txt").toPath(), "Subject: first\nDate: x\n\nFrom the start\n>From quoted\nend a\n");
    Files.writeString(new File(in, "b.txt").toPath(), "Subject: second\nDate: x\n\nbody b\n");
    return in;
  }

  @Test
  void emlWritesOneFilePerMessage() throws IOException {
    File out = new File(dir, "out");
    new Convert().run(new String[] { "-q", "batch", input().getPath(), "textmeta", out.getPath(), "eml" });
    File[] files = out.listFiles();
    assertNotNull(files);
    // Sorted so a.txt's output comes first.
    Arrays.sort(files);
    assertEquals(2, files.length);
    String a = Files.readString(files[0].toPath());
    assertTrue(files[0].getName().endsWith(".eml"));
    // Line ends are the platform's: an empty line separates the header from the body.
    assertTrue(a.contains(System.lineSeparator() + System.lineSeparator() + "From the start" + System.lineSeparator() + ">From quoted"), a);
    assertFalse(a.contains("body b"), a);
    assertTrue(Files.readString(files[1].toPath()).endsWith("body b" + System.lineSeparator()));
  }
}

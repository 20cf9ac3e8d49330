package com.solvero.mail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solvero.util.ByteReader;

/** The rules the conversion jobs rest on: argument checks, format lookup, ByteReader's reads. */
class PipelineRulesTest {

  @TempDir
  Path dir;

  @Test
  void jobChecksModeInputAndFormats() throws Exception {
    Checks in = ConversionJob.findInputFormat("textmeta", "single");
    Checks out = ConversionJob.findOutputFormat("mbox");
    File file = Files.writeString(dir.resolve("m.txt"), "Subject: x\n\nbody\n").toFile();
    HashedFile target = new HashedFile(dir.resolve("o.mbox").toFile(), out);

    assertTrue(ConversionJob.isValidMode("batch") && !ConversionJob.isValidMode("Single"));
    assertThrows(IllegalArgumentException.class,
        () -> new ConversionJob("copy", new HashedFile(file, in), target, null, true));
    assertThrows(IllegalArgumentException.class,
        () -> new ConversionJob("single", new HashedFile(file, null), target, null, true));
    assertThrows(IllegalArgumentException.class,
        () -> new ConversionJob("single", new HashedFile(dir.resolve("none").toFile(), in), target, null, true));
    assertThrows(IllegalArgumentException.class,
        () -> new ConversionJob("single", new HashedFile(dir.toFile(), in), target, null, true));
    assertThrows(IllegalArgumentException.class,
        () -> new ConversionJob("batch", new HashedFile(file, in), target, null, true));
    new ConversionJob("wizard", new HashedFile(dir.toFile(), in), target, null, true);
  }

  @Test
  void formatsAreFoundByShortNameInTheTableOfTheMode() {
    assertSame(HandlerRegistry.wizardFormats[0], ConversionJob.findInputFormat("textmeta", "wizard"));
    assertSame(HandlerRegistry.inputFormats[0], ConversionJob.findInputFormat("textmeta", "batch"));
    for (Checks c : HandlerRegistry.outputFormats) {
      assertSame(c, ConversionJob.findOutputFormat(c.getShortName().toUpperCase()));
    }
    assertNull(ConversionJob.findInputFormat("nosuch", "single"));
    assertNull(ConversionJob.findOutputFormat("textmeta"));
  }

  @Test
  void byteReaderReadsBigEndianLinesStringsAndStopsAtTheEnd() throws IOException {
    Path f = Files.write(dir.resolve("b.bin"),
        new byte[] {0, 0, 1, 2, (byte) 0xff, (byte) 0xfe, 'a', 'b', 'c', '\r', '\n', 'd', 'e'});
    ByteReader r = new ByteReader(f.toFile(), "");
    try {
      assertEquals(13, r.length());
      assertEquals(0x0102, r.readInt());
      assertEquals(-2, r.readShort());
      assertEquals("abc", r.readLine());
      assertEquals(11, r.getFilePointer());
      r.seekTo(6);
      assertEquals("ab", r.readString(2, ""));
      r.seek(11);
      byte[] rest = new byte[4];
      assertEquals(2, r.readInto(rest, 0, 4));
      assertArrayEquals(new byte[] {'d', 'e', 0, 0}, rest);
      assertThrows(EOFException.class, r::readInt);
      assertThrows(EOFException.class, () -> r.readString(1));
    } finally {
      r.close();
    }
  }
}

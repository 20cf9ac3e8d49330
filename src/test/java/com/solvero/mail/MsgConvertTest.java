/*
 * Builds Outlook .msg files with POI, each a compound file whose streams are named by property id
 * and type, and runs them through the command-line Convert to mbox. write sets the message class
 * and sender, then lets a Filler lambda add body, recipient, attachment or embedded message
 * directories, and adds a default properties stream with a 2020 sent date when the filler wrote
 * none. The compressed-RTF test calls CodecUtil.decompress directly on both the compressed and the
 * stored form.
 */
package com.solvero.mail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solvero.emailchemy.Convert;

/** Outlook .msg files (written here with POI) through the command line, and the rules the reader rests on. */
class MsgConvertTest {

  // [MS-OXRTFCP] 4.1: "{\rtf1\ansi\ansicpg1252\pard hello world}\r\n" compressed (LZFu)
  static final int[] LZFU = {0x2d, 0x00, 0x00, 0x00, 0x2b, 0x00, 0x00, 0x00, 0x4c, 0x5a, 0x46, 0x75, 0xf1, 0xc5, 0xc7, 0xa7,
      0x03, 0x00, 0x0a, 0x00, 0x72, 0x63, 0x70, 0x67, 0x31, 0x32, 0x35, 0x42, 0x32, 0x0a, 0xf3, 0x20, 0x68, 0x65, 0x6c,
      0x09, 0x00, 0x20, 0x62, 0x77, 0x05, 0xb0, 0x6c, 0x64, 0x7d, 0x0a, 0x80, 0x0f, 0xa0};
  static final String RTF = "{\\rtf1\\ansi\\ansicpg1252\\pard hello world}\r\n";

  @TempDir
  Path dir;

  @Test
  void convertsMsgFilesInBatchToMbox() throws Exception {
    Path in = Files.createDirectory(dir.resolve("in"));
    write(in.resolve("1-plain.msg"), root -> {
      text(root, 0x1000, "Hello plain text");
      recipient(root, 0, "Anna", "anna@example.org"); // no recipient type: To
      DirectoryEntry bob = recipient(root, 1, "Bob", "bob@example.org");
      props(bob, 8, 0x0C15, 0x0003, 2);
      DirectoryEntry att = root.createDirectory("__attach_version1.0_#00000000");
      text(att, 0x3707, "notes.txt");
      bytes(att, 0x3701, "attached notes".getBytes(StandardCharsets.US_ASCII));
      props(att, 8);
    });
    write(in.resolve("2-html.msg"), root -> bytes(root, 0x1013, "<p><b>Hi html</b></p>".getBytes(StandardCharsets.US_ASCII)));
    write(in.resolve("3-rtf.msg"), root -> bytes(root, 0x1009, lzfu()));
    Path out = dir.resolve("out.mbox");

    new Convert().run(new String[] {"-q", "batch", in.toString(), "msg", out.toString(), "mbox"});

    String mbox = Files.readString(out, StandardCharsets.ISO_8859_1);
    // Counting "From " at line starts: three messages split the text into four parts, so length -
    // 1 is 3; -1 keeps trailing empty parts.
    assertEquals(3, mbox.split("(?m)^From ", -1).length - 1, mbox);
    assertTrue(mbox.contains(" 2020"), "sent date from the FILETIME: " + mbox);
    assertTrue(mbox.contains("anna@example.org") && mbox.contains("bob@example.org"), mbox);
    assertTrue(mbox.contains("Hello plain text"), mbox);
    assertTrue(mbox.contains("filename=notes.txt") && mbox.contains("attached notes"), mbox);
    assertTrue(mbox.contains("<p><b>Hi html</b></p>"), mbox);
    assertTrue(mbox.contains(RTF.trim()), "RTF body, decompressed: " + mbox);
  }

  @Test
  void embeddedMessageBecomesAnRfc822Part() throws Exception {
    Path msg = dir.resolve("outer.msg");
    write(msg, root -> {
      text(root, 0x1000, "outer body");
      DirectoryEntry att = root.createDirectory("__attach_version1.0_#00000000");
      // The inner message's directory sits under the attachment directory.
      props(att, 8, 0x3705, 0x0003, 5);
      DirectoryEntry inner = att.createDirectory("__substg1.0_3701000D");
      text(inner, 0x001A, "IPM.Note");
      text(inner, 0x1000, "inner body");
      DirectoryEntry carol = recipient(inner, 0, "Carol", "carol@example.org");
      props(carol, 8, 0x0C15, 0x0003, 1);
      props(inner, 24, 0x0039, 0x0040, fileTime("2020-06-15T12:00:00Z"));
    });
    Path out = dir.resolve("out.mbox");

    new Convert().run(new String[] {"-q", "single", msg.toString(), "msg", out.toString(), "mbox"});

    String mbox = Files.readString(out, StandardCharsets.ISO_8859_1);
    assertTrue(mbox.contains("outer body"), mbox);
    assertTrue(mbox.contains("Content-Type: message/rfc822"), mbox);
    assertTrue(mbox.contains("To: Carol <carol@example.org>"), mbox);
    assertTrue(mbox.contains("inner body"), mbox);
  }

  @Test
  void compressedRtfDecodesBothMethods() {
    assertEquals(RTF, new String(CodecUtil.decompress(lzfu()), StandardCharsets.US_ASCII));
    byte[] bad = lzfu();
    // A one-bit change in the compressed data must be refused with IllegalArgumentException, not
    // decoded.
    bad[20] ^= 1;
    assertThrows(IllegalArgumentException.class, () -> CodecUtil.decompress(bad));

    // MELA: stored as is, its CRC field 0
    byte[] raw = RTF.getBytes(StandardCharsets.US_ASCII);
    ByteBuffer mela = ByteBuffer.allocate(16 + raw.length).order(ByteOrder.LITTLE_ENDIAN);
    // The header holds the size after the first field (12 + 43 = 55 for this 43-byte RTF), the raw
    // size, the method constant and a zero CRC, then the bytes as is.
    mela.putInt(12 + raw.length).putInt(raw.length).putInt(0x414C454D).putInt(0).put(raw);
    assertArrayEquals(raw, CodecUtil.decompress(mela.array()));
  }

  // --- .msg writing helpers ---

  interface Filler {
    void fill(DirectoryEntry root) throws IOException;
  }

  static void write(Path file, Filler filler) throws IOException {
    // Closing the POI file system and the file stream is left to try-with-resources.
    try (POIFSFileSystem fs = new POIFSFileSystem(); OutputStream out = new FileOutputStream(file.toFile())) {
      DirectoryEntry root = fs.getRoot();
      text(root, 0x001A, "IPM.Note");
      text(root, 0x0C1A, "Sam Sender");
      text(root, 0x0C1F, "sam@example.org");
      filler.fill(root);
      // A filler that wrote its own properties stream keeps it; otherwise the root gets one with a
      // 32-byte header and the sent date.
      if (!root.hasEntry("__properties_version1.0")) {
        props(root, 32, 0x0039, 0x0040, fileTime("2020-06-15T12:00:00Z"));
      }
      fs.writeFilesystem(out);
    }
  }

  static DirectoryEntry recipient(DirectoryEntry root, int index, String name, String address) throws IOException {
    // Recipient directories are numbered with eight hex digits: index 1 gives
    // "__recip_version1.0_#00000001".
    DirectoryEntry r = root.createDirectory(String.format("__recip_version1.0_#%08X", index));
    text(r, 0x3001, name);
    text(r, 0x3003, address);
    return r;
  }

  static void text(DirectoryEntry d, int id, String value) throws IOException {
    // String properties are written as UTF-16LE under type 0x001F.
    stream(d, id, 0x001F, value.getBytes(StandardCharsets.UTF_16LE));
  }

  static void bytes(DirectoryEntry d, int id, byte[] value) throws IOException {
    stream(d, id, 0x0102, value);
  }

  static void stream(DirectoryEntry d, int id, int type, byte[] value) throws IOException {
    // The name is the id and type as four hex digits each: id 0x3707 with type 0x001F gives
    // "__substg1.0_3707001F".
    d.createDocument(String.format("__substg1.0_%04X%04X", id, type), new ByteArrayInputStream(value));
  }

  /** A properties stream with a header of that size and records of (id, type, value) triples. */
  static void props(DirectoryEntry d, int header, long... records) throws IOException {
    // Each record takes 16 bytes: for header 8 and one triple, 24 bytes. The header bytes stay
    // zero.
    ByteBuffer b = ByteBuffer.allocate(header + records.length / 3 * 16).order(ByteOrder.LITTLE_ENDIAN);
    b.position(header);
    for (int i = 0; i < records.length; i += 3) {
      // The tag packs the id into the high 16 bits and the type into the low: 0x0C15 and 0x0003
      // give 0x0C150003.
      b.putInt((int) (records[i] << 16 | records[i + 1])).putInt(6).putLong(records[i + 2]);
    }
    d.createDocument("__properties_version1.0", new ByteArrayInputStream(b.array()));
  }

  static long fileTime(String instant) {
    // Converts Unix milliseconds to 100 ns ticks counted from 1601: 11644473600000 ms is the span
    // from 1601 to 1970, so the epoch gives 116444736000000000.
    return (Instant.parse(instant).toEpochMilli() + 11644473600000L) * 10000;
  }

  static byte[] lzfu() {
    // Narrowing each int to a byte keeps its low eight bits, so values above 0x7f become negative
    // bytes with the same bit pattern.
    byte[] b = new byte[LZFU.length];
    for (int i = 0; i < b.length; i++) {
      b[i] = (byte) LZFU[i];
    }
    return b;
  }
}

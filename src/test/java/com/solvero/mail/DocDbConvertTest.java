/*
 * Builds single-file mail databases in memory, a zeroed 256-byte header followed by typed runs of
 * keyed values, and converts them through Convert.run with the maildb input format. The tests
 * check the mbox output, one mailbox per folder in wizard mode, values split by page separators
 * being joined again, and that an unknown run type is skipped while a run cut short ends the
 * reading.
 */
package com.solvero.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solvero.emailchemy.Convert;

/** The single-file mail database (layout in RecordParser) through the command line, and its rules. */
class DocDbConvertTest {

  /**
   * Written at each cut position by run(); the converter must drop these bytes and join the value
   * around them.
   */
  static final byte[] SEPARATOR = {(byte) 0xEE, (byte) 0xEE, (byte) 0xEE, (byte) 0xEE, (byte) 0xEE, (byte) 0xEE};

  @TempDir
  Path dir;

  @Test
  void convertsDatabaseToMbox() throws Exception {
    // Zero and high bytes check that the attachment goes out base64-encoded byte for byte.
    byte[] attached = {0, 1, 2, (byte) 0xfe, (byte) 0xff, 'z'};
    Files.write(dir.resolve("notes.bin"), attached);
    Path db = write("mail.db", sample());
    Path out = dir.resolve("out.mbox");

    new Convert().run(new String[] {"-q", "single", db.toString(), "maildb", out.toString(), "mbox"});

    // Latin-1 maps every byte to one char, so no byte of the output is lost in decoding.
    String mbox = Files.readString(out, StandardCharsets.ISO_8859_1);
    assertEquals(3, mbox.split("(?m)^From ", -1).length - 1, mbox);
    assertTrue(mbox.contains("From alice@example.org Thu Mar 04 05:06:07 2021"), mbox);
    assertTrue(mbox.contains("bob@example.org") && mbox.contains("carol@example.org"), mbox);
    assertTrue(mbox.contains("Hello Bob\n") && mbox.contains("Second line\n") && mbox.contains("Third body\n"), mbox);
    assertTrue(mbox.contains("filename=notes.bin") && mbox.contains(Base64.getEncoder().encodeToString(attached)), mbox);
    // A line that starts and ends with two dashes is the closing boundary.
    assertTrue(Pattern.compile("(?m)^--.*--$").matcher(mbox).find(), "a lone attachment closes the multipart: " + mbox);
  }

  @Test
  void wizardWritesOneMailboxPerFolder() throws Exception {
    Path db = write("mail.db", sample());
    Path out = Files.createDirectory(dir.resolve("out"));

    new Convert().run(new String[] {"-q", "wizard", db.toString(), "maildb", out.toString(), "mbox"});

    // Mailboxes nest under a folder named after the database file, and subfolders inside their
    // parent's folder.
    String inbox = Files.readString(out.resolve("mail.db/Inbox.mbox"), StandardCharsets.ISO_8859_1);
    String work = Files.readString(out.resolve("mail.db/Inbox/Work.mbox"), StandardCharsets.ISO_8859_1);
    assertTrue(inbox.contains("Hello Bob") && !inbox.contains("Third body"), inbox);
    assertTrue(work.contains("Third body") && work.contains("Attached below"), work);
  }

  @Test
  void valuesGoOnAfterPageSeparators() throws Exception {
    byte[] body = "first line\r\nsecond line\r\nthird line\r\n".getBytes(StandardCharsets.US_ASCII);
    // The folder name is cut after 3 bytes; in the second run the body is cut after 5 and 20, the
    // address after 8 and the int after 2, so that run holds four separators and its head is
    // 6+2+16+2+30 = 56 bytes.
    Path db = write("cut.db", db(
        run(1, Map.of(3, new int[] {3}), 0, i32(1), 2, i32(0), 3, s("Archive")),
        run(4, Map.of(2, new int[] {5, 20}, 10, new int[] {8}, 24, new int[] {2}),
            2, body, 10, addr("Dora", "dora@example.org"), 24, i32(1))));
    Path out = Files.createDirectory(dir.resolve("out"));

    new Convert().run(new String[] {"-q", "wizard", db.toString(), "maildb", out.toString(), "mbox"});

    String mbox = Files.readString(out.resolve("cut.db/Archive.mbox"), StandardCharsets.ISO_8859_1);
    assertTrue(mbox.startsWith("From dora@example.org "), mbox);
    assertTrue(mbox.contains("first line\nsecond line\nthird line\n"), mbox);
  }

  @Test
  void unknownRunsAreSkippedAndATruncatedRunEndsTheFile() throws Exception {
    byte[] one = run(4, 2, s("one\n"), 10, addr("", "one@example.org"));
    byte[] unknown = run(9, 2, s("unknown\n"), 10, addr("", "nine@example.org"));
    byte[] two = run(3, 2, s("two\n"));
    byte[] three = run(4, 2, s("three\n"), 10, addr("", "three@example.org"));
    byte[] file = db(one, unknown, two, three);
    // Dropping the last 3 bytes cuts the final run short; with the unknown type skipped, only one
    // and two come out.
    Path db = write("cut.db", Arrays.copyOf(file, file.length - 3));
    Path out = dir.resolve("out.mbox");

    new Convert().run(new String[] {"-q", "single", db.toString(), "maildb", out.toString(), "mbox"});

    String mbox = Files.readString(out, StandardCharsets.ISO_8859_1);
    assertEquals(2, mbox.split("(?m)^From ", -1).length - 1, mbox);
    assertTrue(mbox.contains("one\n") && mbox.contains("two\n"), mbox);
    assertTrue(!mbox.contains("unknown") && !mbox.contains("three"), mbox);
  }

  // Two folders (Work inside Inbox), an account, and three messages; the second has an attachment.
  static byte[] sample() throws IOException {
    // Two message runs of type 4 and one of type 3; key 1500 names notes.bin, which
    // convertsDatabaseToMbox writes beside the database and expects in the output.
    return db(
        run(1, 0, i32(1), 2, i32(0), 3, s("Inbox")),
        run(1, 0, i32(2), 2, i32(1), 3, s("Work")),
        run(2, 0, i32(7), 1, i16(20), 3, s("Home"), 21, s("home@example.org")),
        run(4, 1, s("First"), 2, s("Hello Bob\r\nSecond line\r\n"), 14, date(2021, 2, 3, 5, 6, 7),
            10, addr("Alice", "alice@example.org"), 3, i16(1), 50, addr("Bob", "bob@example.org"), 24, i32(1)),
        run(4, 1, s("Second"), 2, s("Attached below\n"), 14, date(2021, 2, 4, 8, 0, 0),
            10, addr("Alice", "alice@example.org"), 3, i16(2), 50, addr("Bob", "bob@example.org"),
            51, addr("", "carol@example.org"), 24, i32(2), 1500, s("notes.bin")),
        run(3, 1, s("Third"), 2, s("Third body"), 5, date(2021, 2, 5, 9, 0, 0), 23, i32(7), 22, i32(2)));
  }

  Path write(String name, byte[] content) throws IOException {
    return Files.write(dir.resolve(name), content);
  }

  /** A database: the 256-byte header, then the runs. */
  static byte[] db(byte[]... runs) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The header is all zeros; the runs begin at byte 256.
    out.write(new byte[256]);
    for (byte[] run : runs) out.write(run);
    return out.toByteArray();
  }

  static byte[] run(int type, Object... keysAndValues) throws IOException {
    return run(type, Map.of(), keysAndValues);
  }

  /** A run of that type; cuts gives, by key, where in the value a page separator goes. */
  static byte[] run(int type, Map<Integer, int[]> cuts, Object... keysAndValues) throws IOException {
    int count = keysAndValues.length / 2;
    int separators = cuts.values().stream().mapToInt(c -> c.length).sum();
    // Head size: type (2) and length (4), separator count (2), 4 per separator start, entry count
    // (2), then 10 per entry for key (2), offset (4) and length (4); e.g. three values without
    // cuts give 6+2+0+2+30 = 40.
    int head = 6 + 2 + 4 * separators + 2 + 10 * count;
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    List<Integer> starts = new ArrayList<>();
    int[] offsets = new int[count];
    for (int i = 0; i < count; i++) {
      byte[] value = (byte[]) keysAndValues[2 * i + 1];
      offsets[i] = head + data.size();
      int from = 0;
      // Cut positions must rise and lie within the value, or write throws; each cut puts a
      // separator between the parts of the value.
      for (int cut : cuts.getOrDefault((Integer) keysAndValues[2 * i], new int[0])) {
        data.write(value, from, cut - from);
        // Each separator's start is recorded from the run's first byte, like the offsets.
        starts.add(head + data.size());
        data.write(SEPARATOR);
        from = cut;
      }
      data.write(value, from, value.length - from);
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(type);
    // The length excludes the 6 bytes of type and length; for the first run of sample, a 40-byte
    // head plus 13 value bytes gives 47.
    out.writeInt(head + data.size() - 6);
    out.writeShort(separators);
    for (int start : starts) out.writeInt(start);
    out.writeShort(count);
    for (int i = 0; i < count; i++) {
      out.writeShort((Integer) keysAndValues[2 * i]);
      out.writeInt(offsets[i]);
      // The stored length is the value's own size, separators excluded, even when the value is
      // split.
      out.writeInt(((byte[]) keysAndValues[2 * i + 1]).length);
    }
    data.writeTo(out);
    return bytes.toByteArray();
  }

  static byte[] s(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }

  static byte[] i32(int value) {
    // Big-endian, like DataOutputStream's writeInt.
    return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
  }

  static byte[] i16(int value) {
    return new byte[] {(byte) (value >> 8), (byte) value};
  }

  // month and day count from 0
  static byte[] date(int year, int month, int day, int hour, int minute, int second) {
    // Year in two big-endian bytes, then one byte each; with months and days counted from 0, month
    // 2 and day 3 are the third month's fourth day.
    return new byte[] {(byte) (year >> 8), (byte) year, (byte) month, (byte) day, (byte) hour, (byte) minute, (byte) second};
  }

  static byte[] addr(String name, String address) {
    // Name and address are separated by a NUL byte; an empty name gives just the NUL and the
    // address.
    return s(name + "\0" + address);
  }
}

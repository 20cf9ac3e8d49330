package com.solvero.mail;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solvero.emailchemy.Convert;

/** The binary message reader (binmsg) and the XML property-list reader (plist), run as a user runs them. */
class ZipPlistReadersTest {

  @TempDir
  File dir;

  /** An address entry: 4 any, u16 Lv; @6 u16 k, k bytes, 10 any, u16 nl, name; @6+Lv 3 Pascal strings, label. */
  private static byte[] entry(String name, String label) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.writeInt(0);
    // Lv counts the bytes from offset 6 to the label strings: 14 plus the name's length, since k
    // is 0 here.
    d.writeShort(2 + 10 + 2 + name.length());
    d.writeShort(0);
    d.write(new byte[10]);
    d.writeShort(name.length());
    d.writeBytes(name);
    // Three empty Pascal strings, then the label as a fourth. An entry is 24 + name + label bytes,
    // e.g. "Dana" with its address: 24 + 4 + 15 = 43.
    d.write(new byte[3]);
    d.writeByte(label.length());
    d.writeBytes(label);
    return b.toByteArray();
  }

  /**
   * A binary message (maps/stores.md): magic, header span at 100, index at 140. Its span names are hidden
   * texts, so the reader takes sender and recipients from the header span: int block, u16 length + entry
   * (odd lengths padded by one byte), one entry each.
   */
  private File binmsg(String file, String... addresses) throws IOException {
    ByteArrayOutputStream span = new ByteArrayOutputStream();
    DataOutputStream s = new DataOutputStream(span);
    s.writeInt(0);
    for (int i = 0; i < addresses.length; i += 2) {
      byte[] e = entry(addresses[i], addresses[i + 1]);
      s.writeShort(e.length);
      s.write(e);
      // Odd entries are padded, so the next length always starts at an even offset.
      if (e.length % 2 != 0) s.writeByte(0);
    }
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.write(new byte[] { 1, 5, 'i', 'p', 'm', 's' });
    // Pads the header to offset 100, where the span offset and size follow.
    d.write(new byte[94]);
    d.writeInt(300);
    d.writeInt(span.size());
    // Brings the header to 140, the index field; the span itself starts at 300.
    d.write(new byte[32]);
    d.writeInt(300 + span.size());
    d.writeShort(0);
    d.write(new byte[300 - 146]);
    span.writeTo(d);
    d.writeShort(0);
    File f = new File(dir, file);
    Files.write(f.toPath(), b.toByteArray());
    return f;
  }

  private String convert(String mode, File in, String format) throws IOException {
    File out = new File(dir, in.getName() + ".mbox");
    new Convert().run(new String[] { "-q", mode, in.getPath(), format, out.getPath(), "mbox" });
    // "" when nothing was written, so a file without a message yields no "From " line.
    return out.exists() ? Files.readString(out.toPath()) : "";
  }

  @Test
  void binaryMessageGivesSenderAndRecipients() throws IOException {
    // "Dana" entry is 43 bytes long: a length of 3 mod 4 that once was left unpadded
    String text = convert("single", binmsg("a.bin", "Alice Sender", "alice@example.com",
        "Dana", "dan@example.org", "Carol Two", "carol@example.net"), "binmsg");
    // The first address pair is the sender, and its address goes on the "From " line.
    assertTrue(text.startsWith("From alice@example.com "), text);
    assertTrue(text.contains("Alice Sender <alice@example.com>"), text);
    assertTrue(text.contains("Dana <dan@example.org>"), text);
    assertTrue(text.contains("Carol Two <carol@example.net>"), text);
  }

  @Test
  void binaryMessageLengthsAndEnds() throws IOException {
    // a header with no record after the sender still gives the message with its sender
    String text = convert("single", binmsg("s.bin", "Alice Sender", "alice@example.com"), "binmsg");
    assertEquals(1, text.lines().filter(l -> l.startsWith("From ")).count(), text);
    assertTrue(text.contains("Alice Sender <alice@example.com>"), text);
    // a file without the signature holds no message
    File bad = binmsg("bad.bin", "Alice Sender", "alice@example.com");
    byte[] bytes = Files.readAllBytes(bad.toPath());
    // Byte 5 is the last of the six signature bytes.
    bytes[5] = 0;
    Files.write(bad.toPath(), bytes);
    assertFalse(convert("single", bad, "binmsg").contains("From "));
  }

  @Test
  void propertyListsGiveOneMessageEachWithOrWithoutAttachmentFolder() throws IOException {
    File in = new File(dir, "in");
    // Only b.plist has a folder holding its attachment; a.plist names x.txt too, but it has no
    // such folder.
    new File(in, "b").mkdirs();
    String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>"
        + "<key>subject</key><string>Hello</string><key>attachments</key><array><string>x.txt</string></array>"
        + "</dict></plist>\n";
    Files.writeString(new File(in, "a.plist").toPath(), plist);
    Files.writeString(new File(in, "b.plist").toPath(), plist);
    Files.writeString(new File(in, "b/x.txt").toPath(), "attached");
    String text = convert("batch", in, "plist");
    assertEquals(2, text.lines().filter(l -> l.startsWith("From ")).count(), text);
  }
}

/*
 * Checks the small rules the message model is built on, each by calling the model types directly
 * with handmade input: parsing header records and routing them into a MailMessage, parsing and
 * formatting addresses, lenient date parsing with no null result, a header block written with
 * every boolean setting on, and the equality, hashing and naming rules of HashedFile.
 */
package com.solvero.mail;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the message model rests on: header records, addresses, dates, the header block. */
class ModelRulesTest {

  @Test
  void headerRecordsAreRecognisedAndRouted() {
    // The value is trimmed, while toString keeps the line as it came.
    ArchiveRecord subject = ArchiveRecord.parse("SUBJECT:  Hello there ");
    assertTrue(subject.isSubject());
    assertEquals("Hello there", subject.getValue());
    assertEquals("SUBJECT:  Hello there ", subject.toString());
    assertNull(ArchiveRecord.parse(null));
    assertNull(ArchiveRecord.parse("no header here"));
    // A line starting with whitespace is a continuation, not a new record.
    assertNull(ArchiveRecord.parse(" folded: continuation"));
    assertNull(ArchiveRecord.fromText("  "));
    assertTrue(ArchiveRecord.fromText("plain text").isEmpty());

    MailMessage m = new MailMessage();
    // The comma inside the quoted name does not split it: two addresses result.
    m.applyHeader(ArchiveRecord.parse("To: \"Doe, Jane\" <jane@example.org>, bob@example.org"));
    // An empty Cc adds no address.
    m.applyHeader(ArchiveRecord.parse("Cc: "));
    m.applyHeader(ArchiveRecord.parse("Content-Type: text/plain; charset=\"utf-8\""));
    m.applyHeader(ArchiveRecord.parse("X-Unknown: kept"));
    assertEquals(2, m.getToAddresses().size());
    assertEquals("jane@example.org", m.getToAddresses().get(0).getAddress());
    assertTrue(m.getCcAddresses().isEmpty());
    // false strips the parameters; getFullContentType keeps them.
    assertEquals("text/plain", m.getContentType(false));
    assertEquals("text/plain; charset=\"utf-8\"", m.getFullContentType());
    // A header the message does not know is kept, and it appears as the first entry of
    // getAttachments.
    assertEquals("X-Unknown: kept", m.getAttachments().get(0).toString());
  }

  @Test
  void addressesParseAndFormat() {
    Address a = Address.parse("\"Doe, John\" <John@Example.org>");
    assertEquals("Doe, John", a.getName());
    assertEquals("John@Example.org", a.getAddress());
    assertEquals("\"Doe, John\" <John@Example.org>", a.formatAddress());
    // Equal although the address differs in case and only one side has a name.
    assertEquals(a, Address.parse("john@example.org"));

    // A name in parentheses after the address is taken as the name.
    Address b = Address.parse("bob@example.org (Bob)");
    assertEquals("Bob", b.getName());
    assertEquals("Bob <bob@example.org>", b.formatAddress());
    assertEquals("", Address.parse("Only A Name").getAddress());
    assertTrue(Address.parse("").isEmpty());
    assertTrue(Address.parse(null).isEmpty());
    // a stripped Exchange address is written as its name only
    assertEquals("Sam", new Address("Sam", "/o=org/cn=sam", false, true).formatAddress());
  }

  @Test
  void datesParseLenientlyAndNeverNull() {
    // 10:52:37 at +0200 is 08:52:37 UTC, so both forms give the same instant, 1057049557000 ms.
    assertEquals(1057049557000L, DateUtil.parse("Tue, 1 Jul 2003 10:52:37 +0200 (CEST)").getTime());
    assertEquals(1057049557000L, DateUtil.parse("2003-07-01T08:52:37Z").getTime());
    long before = System.currentTimeMillis();
    // Text that is no date gives the current time instead of null.
    assertTrue(DateUtil.parse("high priority").getTime() >= before);
    assertNotNull(DateUtil.parse(null));
    // toDate takes seconds: 86400 s is 86400000 ms.
    assertEquals(new Date(86400000L), DateUtil.toDate(86400));
    // 116444736000000000 ticks of 100 ns after 1601 is the Unix epoch.
    assertEquals(new Date(0), DateUtil.fromFileTime(116444736000000000L));

    // the first Received line gives the received date
    MailMessage m = new MailMessage();
    // The date is taken from the part after the semicolon.
    m.addHeaderLine("from a by b; Tue, 1 Jul 2003 10:52:37 +0200");
    assertEquals(1057049557000L, m.getReceivedDate().getTime());
  }

  @Test
  void headerBlockWithoutRawDateHasNoNull() {
    // Every boolean setting answers true, every String one "", anything else null, so each option
    // that can be switched on is on.
    Settings prefs = (Settings) Proxy.newProxyInstance(Settings.class.getClassLoader(), new Class<?>[] { Settings.class },
        (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE : method.getReturnType() == String.class ? "" : null);
    MailMessage m = new MailMessage();
    m.addToAddress(Address.parse("bob@example.org"));
    String block = MessageWriter.formatMessage(m, "\n", prefs);
    assertFalse(block.contains("null"), block);
    assertTrue(block.contains("<bob@example.org>\n"), block);
    // The block ends in an empty line, which closes the header.
    assertTrue(block.endsWith("\n\n"), block);
  }

  @Test
  void hashedFileModeHashAndUniqueName(@TempDir File dir) throws Exception {
    Checks format = new Checks();
    HashedFile file = new HashedFile(new File(dir, "a.txt"), format);
    file.setMode(HashedFile.MODE_LINK);
    assertTrue(file.isLink());
    // equal files hash alike, whether or not one has computed its MD5
    Files.writeString(file.toPath(), "text");
    // A second object for the same path, and the only one of the two that computes its MD5.
    HashedFile same = new HashedFile(file.getPath(), format);
    same.setMode(HashedFile.MODE_LINK);
    assertNotEquals("", same.computeMd5());
    assertEquals(file, same);
    assertEquals(file.hashCode(), same.hashCode());
    // a name without a dot has no extension to remove
    assertEquals(new File(dir, "notes"), HashedFile.uniqueFileFor(new File(dir, "notes"), true));
  }
}

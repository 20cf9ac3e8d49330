package com.solvero.mail;

/**
 * One {@code Name: value} header line, with the tests that route it to a
 * field of a {@link MailMessage}.
 */
public class ArchiveRecord {

  private final String name;
  private final String value;
  private final String text;

  private ArchiveRecord(String name, String value, String text) {
    this.name = name;
    this.value = value;
    this.text = text;
  }

  /** The record of a header line; null for null or for a line that is no header. */
  public static ArchiveRecord parse(String line) {
    if (line == null) return null;
    // The first colon splits the line, so the value may hold colons: "Subject: Re: hi" gives the
    // name Subject and the value "Re: hi".
    int colon = line.indexOf(':');
    // No colon, or a colon first (an empty name), means no header.
    if (colon <= 0) return null;
    String name = line.substring(0, colon);
    for (char c : name.toCharArray()) {
      // The name must be printable ASCII with no space. So "Dear Ann: hello", or a continuation
      // line that starts with whitespace, is not taken for a header.
      if (c <= ' ' || c > '~') return null;
    }
    // The value is trimmed; the full line is kept as the text.
    return new ArchiveRecord(name, line.substring(colon + 1).trim(), line);
  }

  /** Like {@link #parse}, but text that is no header gives a record without a name; null for blank text. */
  public static ArchiveRecord fromText(String text) {
    if (text == null || text.trim().length() == 0) return null;
    ArchiveRecord record = parse(text);
    // Non-header text gets an empty name, so isEmpty is true; its value is trimmed.
    return record != null ? record : new ArchiveRecord("", text.trim(), text);
  }

  public String getValue() {
    return value;
  }

  /** True when the text was no header line. */
  public boolean isEmpty() {
    return name.isEmpty();
  }

  private boolean is(String header) {
    // Header names match in any case.
    return name.equalsIgnoreCase(header);
  }

  public boolean isSubject() { return is("Subject"); }
  public boolean isReturnPath() { return is("Return-Path"); }
  public boolean isReplyTo() { return is("Reply-To"); }
  public boolean isSender() { return is("Sender"); }
  public boolean isFrom() { return is("From"); }
  public boolean isReceived() { return is("Received"); }
  public boolean isToList() { return is("To"); }
  public boolean isCcList() { return is("Cc"); }
  public boolean isBccList() { return is("Bcc"); }
  public boolean isDate() { return is("Date"); }
  public boolean isMessageId() { return is("Message-ID"); }
  public boolean isContentClass() { return is("Content-Class"); }
  public boolean isEncoding() { return is("Encoding"); }
  // the MIME headers of the message itself go to its HeaderStore
  public boolean isMimeVersion() { return is("MIME-Version"); }
  public boolean isContentType() { return is("Content-Type"); }
  public boolean isTransferEncoding() { return is("Content-Transfer-Encoding"); }
  public boolean isRecipient() { return is("Delivered-To"); }
  public boolean isStatus() { return is("Status"); }
  public boolean isXStatus() { return is("X-Status"); }
  public boolean isPriorityCode() { return is("X-Priority"); }
  public boolean isAltPriorityCode() { return is("X-MSMail-Priority"); }
  public boolean isPriorityName() { return is("Importance"); }
  public boolean isReferences() { return is("References"); }
  public boolean isSenderIp() { return is("X-Originating-IP"); }

  @Override
  public boolean equals(Object other) {
    // Equality uses the full line as read, so "Subject: a" and "subject:a" differ.
    return other instanceof ArchiveRecord && text.equals(((ArchiveRecord) other).text);
  }

  @Override
  public int hashCode() {
    return text.hashCode();
  }

  /** The full line as read. */
  @Override
  public String toString() {
    return text;
  }
}

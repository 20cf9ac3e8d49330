package com.solvero.mail;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.mail.internet.MailDateFormat;

/**
 * Date helpers: lenient parsing of header dates and conversions from stored times.
 */
public class DateUtil {

  // tried after the RFC 822 form, in this order
  private static final String[] PATTERNS = { "EEE MMM d HH:mm:ss yyyy", "EEE MMM d HH:mm:ss zzz yyyy",
      "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "M/d/yyyy h:mm a", "M/d/yyyy" };

  // milliseconds between 1601-01-01 (FILETIME) and 1970-01-01
  private static final long FILETIME_EPOCH = 11644473600000L;

  private DateUtil() {
  }

  /** Parses a date leniently; text that is no date gives the current time, never null. */
  public static Date parse(String text) {
    if (text == null) return new Date();
    text = text.trim();
    // The RFC 822 form is tried first; on failure parse returns null, and the patterns are tried
    // in turn.
    Date date = new MailDateFormat().parse(text, new ParsePosition(0));
    for (int i = 0; date == null && i < PATTERNS.length; i++) {
      SimpleDateFormat format = new SimpleDateFormat(PATTERNS[i], Locale.ENGLISH);
      ParsePosition pos = new ParsePosition(0);
      date = format.parse(text, pos);
      // A pattern that matches only the start of the text is refused, so text followed by other
      // words does not count as a date.
      if (pos.getIndex() < text.length()) date = null;
    }
    return date != null ? date : new Date();
  }

  /** Seconds since 1970-01-01 UTC. */
  public static Date toDate(long seconds) {
    // Takes seconds, not milliseconds.
    return new Date(seconds * 1000);
  }

  /** A Windows FILETIME: 100-nanosecond intervals since 1601-01-01 UTC. */
  public static Date fromFileTime(long fileTime) {
    // 116444736000000000 / 10000 - 11644473600000 = 0, the 1970 epoch. The division drops parts
    // below a millisecond.
    return new Date(fileTime / 10000 - FILETIME_EPOCH);
  }
}

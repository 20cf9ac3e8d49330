package com.solvero.mail;

import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * Maps a Windows code page number (as stored in PR_MESSAGE_CODEPAGE or
 * PR_INTERNET_CPID) to the name of a Java charset.
 */
public class CharsetService {

  private static final CharsetService instance = new CharsetService();

  // Code pages whose Java charset is not found as "windows-N" or "cpN"
  private final HashMap<Integer, String> names = new HashMap<Integer, String>();

  private CharsetService() {
    names.put(1200, "UTF-16LE");
    names.put(1201, "UTF-16BE");
    names.put(1361, "x-Johab");
    names.put(10000, "x-MacRoman");
    names.put(20127, "US-ASCII");
    names.put(20866, "KOI8-R");
    names.put(20932, "EUC-JP");
    names.put(21866, "KOI8-U");
    // Code pages 28591 to 28599 are ISO-8859-1 to ISO-8859-9, so 28595 gives ISO-8859-5.
    for (int i = 1; i <= 9; i++) {
      names.put(28590 + i, "ISO-8859-" + i);
    }
    names.put(28603, "ISO-8859-13");
    names.put(28605, "ISO-8859-15");
    names.put(50222, "ISO-2022-JP");
    names.put(51932, "EUC-JP");
    names.put(51949, "EUC-KR");
    names.put(54936, "GB18030");
    names.put(65001, "UTF-8");
  }

  public static CharsetService getInstance() {
    return instance;
  }

  /**
   * The Java charset name of a code page; <code>fallback</code> (or the
   * platform charset when that is empty) for an unknown one. Never empty.
   */
  public String decodeCharset(int codepage, String fallback) {
    // The table is looked at first, so its names win over any windows- or cp- name.
    String name = names.get(codepage);
    if (name != null) {
      return name;
    }
    // windows-N is tried before cpN, so a code page known under both names, such as 1252, gives
    // "windows-1252".
    if (Charset.isSupported("windows-" + codepage)) {
      return "windows-" + codepage;
    }
    if (Charset.isSupported("cp" + codepage)) {
      return "cp" + codepage;
    }
    // An empty fallback counts as none, which keeps the result from ever being empty.
    if (fallback == null || fallback.length() == 0) {
      return Charset.defaultCharset().name();
    }
    return fallback;
  }
}

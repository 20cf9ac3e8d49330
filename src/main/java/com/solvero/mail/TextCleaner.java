package com.solvero.mail;

/**
 * Turns an Exchange (X.500) distinguished name into the value of its last
 * component, the mailbox name.
 */
public class TextCleaner {

  public static String clean(String text) {
    if (text == null) {
      return null;
    }
    // For "/o=Org/cn=Bob" this gives "Bob"; with no '=' the index is -1 and the whole text is
    // kept, trimmed.
    return text.substring(text.lastIndexOf('=') + 1).trim();
  }
}

package com.solvero.mail;

import java.util.regex.Pattern;

/**
 * One mail address: a display name and the address itself, parsed from and
 * written back to the header form {@code "Name" <user@host>}.
 */
public class Address {

  /** A bare address such as user@host. */
  public static final Pattern ADDRESS_PATTERN = Pattern.compile("[^\\s@<>()\",;:]+@[^\\s@<>()\",;:]+");

  private String name;
  private String address;
  // true when the address is not usable in a header (e.g. a stripped Exchange address)
  private boolean nameOnly;

  public Address() {
    this("", "");
  }

  public Address(String name, String address) {
    this(name, address, true, false);
  }

  public Address(String name, String address, boolean exchange) {
    this(name, address, true, exchange);
  }

  public Address(String name, String address, boolean hasAddress, boolean exchange) {
    // Null becomes empty text, and both parts are trimmed.
    this.name = name == null ? "" : name.trim();
    this.address = address == null ? "" : address.trim();
    // A name-only address is written with its name alone by formatAddress, even when an address is
    // set.
    nameOnly = !hasAddress || exchange;
  }

  /** Parses {@code Name <addr>}, {@code addr (Name)} or a bare address; never returns null. */
  public static Address parse(String text) {
    if (text == null) return new Address();
    text = text.trim();
    int open = text.lastIndexOf('<');
    int close = text.lastIndexOf('>');
    if (open >= 0 && close > open) {
      return new Address(unquote(text.substring(0, open)), text.substring(open + 1, close));
    }
    open = text.indexOf('(');
    close = text.lastIndexOf(')');
    if (open >= 0 && close > open) {
      return new Address(unquote(text.substring(open + 1, close)), text.substring(0, open));
    }
    if (ADDRESS_PATTERN.matcher(text).matches()) return new Address("", text);
    // Text that is none of these forms becomes a name with no address.
    return new Address(unquote(text), "");
  }

  private static String unquote(String text) {
    text = text.trim();
    // The length check keeps a lone quote mark from being cut as an opening and a closing quote at
    // once.
    if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) text = text.substring(1, text.length() - 1);
    return text.trim();
  }

  public boolean isEmpty() {
    return name.isEmpty() && address.isEmpty();
  }

  /** The display name. */
  public String getName() {
    return name;
  }

  public void setName(String value) {
    name = value == null ? "" : value.trim();
  }

  public String getAddress() {
    return address;
  }

  protected void setAddress(String value) {
    address = value == null ? "" : value.trim();
  }

  /** The header form: {@code "Name" <addr>}, the bare address, or the name alone. */
  public String formatAddress() {
    if (nameOnly || address.isEmpty()) return quote(name);
    if (name.isEmpty()) return address;
    return quote(name) + " <" + address + ">";
  }

  private static String quote(String text) {
    for (char c : text.toCharArray()) {
      // Any special character, including a period, quotes the whole name. Backslashes are escaped
      // before quotes, so the escapes added for quotes are not doubled. For example, Doe, Jane
      // becomes "Doe, Jane".
      if ("()<>[]:;@\\,.\"".indexOf(c) >= 0) return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
    return text;
  }

  private String key() {
    return address.isEmpty() ? name : address.toLowerCase();
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Address && key().equals(((Address) other).key());
  }

  @Override
  public int hashCode() {
    return key().hashCode();
  }

  @Override
  public String toString() {
    return formatAddress();
  }
}

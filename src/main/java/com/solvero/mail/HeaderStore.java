package com.solvero.mail;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The MIME headers of a message: the version (name), the content type with
 * its parameters (value) and the transfer encoding (header).
 */
public class HeaderStore {

  private String name = "";
  private String value = "";
  private String header = "";
  private final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

  public HeaderStore(MailMessage message) {
  }

  public void setTo(String text) {
    name = text;
  }

  /** Sets the main value from {@code type; key=value; ...}, replacing the parameters. */
  public void setCc(String text) {
    String[] parts = text.split(";");
    value = parts[0].trim();
    params.clear();
    for (int i = 1; i < parts.length; i++) {
      int eq = parts[i].indexOf('=');
      if (eq > 0) put(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1).trim());
    }
  }

  public void setBcc(String text) {
    header = text;
  }

  public void put(String key, String text) {
    params.put(key, text);
  }

  /** A parameter of the main value; null if absent. */
  public String get(String key) {
    return params.get(key);
  }

  /** The bare main value (a media type). */
  public String getValue() {
    return value;
  }

  /** The main value with its parameters. */
  public String getFullValue() {
    StringBuilder full = new StringBuilder(value);
    for (Map.Entry<String, String> p : params.entrySet()) full.append("; ").append(p.getKey()).append('=').append(p.getValue());
    return full.toString();
  }

  public String getName() {
    return name;
  }

  public String getHeader() {
    return header;
  }
}

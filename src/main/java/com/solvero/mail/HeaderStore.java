package com.solvero.mail;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The MIME headers of a message: the version, the content type with its
 * parameters and the transfer encoding.
 */
public class HeaderStore {

  private String mimeVersion = "";
  private String contentType = "";
  private String transferEncoding = "";
  /**
   * Insertion order is kept, so getFullContentType writes parameters in the order they were read.
   */
  private final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

  public HeaderStore(MailMessage message) {
  }

  public void setMimeVersion(String text) {
    mimeVersion = text;
  }

  /** Sets the content type from {@code type; key=value; ...}, replacing the parameters. */
  public void setContentType(String text) {
    // For example, "text/plain; charset=utf-8" gives type text/plain and parameter charset=utf-8.
    // Earlier parameters are dropped.
    String[] parts = text.split(";");
    contentType = parts[0].trim();
    params.clear();
    for (int i = 1; i < parts.length; i++) {
      int eq = parts[i].indexOf('=');
      // A part with no '=', or one that starts with '=', is skipped. Values are kept as written,
      // quotes included. A repeated key keeps its first position but takes the later value.
      if (eq > 0) put(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1).trim());
    }
  }

  public void setTransferEncoding(String text) {
    transferEncoding = text;
  }

  public void put(String key, String text) {
    params.put(key, text);
  }

  /** A parameter of the content type; null if absent. */
  public String get(String key) {
    return params.get(key);
  }

  /** The bare content type (a media type). */
  public String getContentType() {
    return contentType;
  }

  /** The content type with its parameters. */
  public String getFullContentType() {
    StringBuilder full = new StringBuilder(contentType);
    // Each parameter is appended as "; key=value", giving back "text/plain; charset=utf-8".
    for (Map.Entry<String, String> p : params.entrySet()) full.append("; ").append(p.getKey()).append('=').append(p.getValue());
    return full.toString();
  }

  public String getMimeVersion() {
    return mimeVersion;
  }

  public String getTransferEncoding() {
    return transferEncoding;
  }
}

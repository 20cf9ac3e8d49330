package com.solvero.mail;

import com.solvero.es.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

/**
 * An attachment of a message record: the path of the attached file from the database's folder.
 * When the file is there, open() makes it a MIME part (base64) after the delimiter of the boundary,
 * handed out line by line, each with the line separator; the last part also closes the multipart.
 */
public class Section2 {
  private final String path;
  private final File file;
  private final String lineSep;
  private String boundary = "";
  private boolean last;
  private ArrayDeque<String> lines = new ArrayDeque<>();
  private String text;

  public Section2(File baseDir, byte[] rec, String lineSep) {
    // The path is decoded as UTF-8 and trimmed.
    path = new String(rec, StandardCharsets.UTF_8).trim();
    // Without a base folder there is no file, and hasContent() is false.
    file = baseDir == null ? null : new File(baseDir, path);
    this.lineSep = lineSep;
  }

  public boolean hasContent() { return file != null && file.isFile(); }

  /**
   * Only the last path element, for display.
   */
  public String getDisplayName() { return new File(path).getName(); }

  public void setBoundary(String boundary) { this.boundary = boundary; }

  public void setLast(boolean last) { this.last = last; }

  public void open() {
    // Each call starts a fresh queue, so opening again repeats the whole part.
    lines = new ArrayDeque<>();
    // The boundary delimiter comes before the part's headers.
    lines.add("--" + boundary);
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      new Part(file).write(out);
      // ISO-8859-1 maps every byte to one char, so headers and base64 lines pass through
      // unchanged. readLine drops the line ends, and getText adds lineSep back.
      BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(out.toByteArray()), StandardCharsets.ISO_8859_1));
      for (String line = reader.readLine(); line != null; line = reader.readLine()) lines.add(line);
    } catch (IOException | MessagingException ex) {
      // On failure the delimiters are still emitted, so the multipart is still closed when this
      // part is last.
      Log.warnWithThrowable(file.getPath(), ex);
    }
    // Only the last attachment closes the multipart.
    if (last) lines.add("--" + boundary + "--");
  }

  public boolean hasNext() {
    // Every call takes the next line, so call it once per getText().
    text = lines.poll();
    return text != null;
  }

  public String getText() { return text + lineSep; }

  public void close() { lines.clear(); }

  // A body part of the file whose headers (type, base64 encoding, file name) are set before writing.
  private static class Part extends MimeBodyPart {
    Part(File file) throws IOException, MessagingException {
      attachFile(file);
    }

    void write(OutputStream out) throws IOException, MessagingException {
      // updateHeaders is protected in MimeBodyPart, hence this subclass. It sets the type,
      // encoding and file name before writing.
      updateHeaders();
      writeTo(out);
    }
  }
}

package com.solvero.es;

import com.google.gdata.client.appsforyourdomain.migration.MailItemService;
import com.google.gdata.data.appsforyourdomain.migration.Label;
import com.google.gdata.data.appsforyourdomain.migration.MailItemEntry;
import com.google.gdata.data.appsforyourdomain.migration.Rfc822Msg;
import com.solvero.mail.MailMessage;
import com.solvero.util.Hashes;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * An upload session: inserts each message handed to it into the account's
 * mailbox through the mail-migration service, skipping the messages its
 * resume record holds. The service's address is the system property
 * {@code mailconvert.upload.service} (default {@code http://127.0.0.1:8080}).
 */
public class UploadSession {

  private final MailItemService service;
  private final AccountId account;
  private final UploadListener listener;
  private final String label;
  private final File dataDir;
  private final ResumeRecord previous;
  private ResumeRecord record;
  private boolean sent;

  /**
   * The people list, the options, the timeout and the archive switch come from
   * flags whose names are hidden texts; they cannot be given and their use is lost.
   */
  public UploadSession(MailItemService service, AccountId account, UploadListener listener, String label, String[] people,
      boolean[] options, File dataDir, ResumeRecord previous, int adaptiveTimeout, boolean archiveExtension) {
    this.service = service;
    this.account = account;
    this.listener = listener;
    this.label = label;
    this.dataDir = dataDir;
    this.previous = previous;
  }

  /** The address of the mail-migration service. */
  public static URL address() {
    try {
      // A malformed property value fails here, on every call, as IllegalArgumentException.
      return new URL(System.getProperty("mailconvert.upload.service", "http://127.0.0.1:8080"));
    } catch (MalformedURLException ex) {
      throw new IllegalArgumentException(ex);
    }
  }

  /** The resume record for the source and the account, made on the first call. */
  public ResumeRecord getRecord() {
    if (record == null) {
      // The previous record wins over the one on disk. Until this is called, record stays null and
      // upload neither skips nor records anything.
      record = previous != null ? previous : ResumeRecord.loadFor(dataDir, account.getId());
    }
    return record;
  }

  /** The source of the upload. */
  public File getSource() {
    return dataDir;
  }

  /** True if the last message handed over was sent. */
  public boolean wasSent() {
    return sent;
  }

  /** Sends one message, given as its RFC 822 text, unless the record holds it. */
  public void upload(MailMessage item, byte[] text) {
    // Reset for each message, so wasSent speaks only of the latest one.
    sent = false;
    // The key is the digest of the text read as UTF-8, so only a message with the same text is
    // skipped.
    String key = Hashes.digest(new String(text, StandardCharsets.UTF_8));
    if (record != null && record.contains(key)) {
      // A skipped message is still reported, as not sent.
      listener.onMessageHandled(item, false);
      return;
    }
    MailItemEntry entry = new MailItemEntry();
    // The RFC 822 text goes to the service Base64-encoded.
    entry.setRfc822Msg(new Rfc822Msg(Base64.getEncoder().encodeToString(text), Rfc822Msg.Encoding.BASE64));
    // An empty label adds no label.
    if (label.length() > 0) {
      entry.addLabel(new Label(label));
    }
    int retries = 0;
    // The first try always runs. The listener is asked only after it fails, and its answer is the
    // number of further tries: 2 gives at most 3 tries, and 0 or less gives none.
    for (int tries = 0; !sent && tries <= retries; tries++) {
      try {
        service.insert(new URL(address(), MailItemService.URL_PREFIX + "/" + account.getId() + "/mail"), entry);
        sent = true;
      } catch (Exception ex) {
        if (tries == 0) {
          retries = listener.onSendFailed(dataDir.getPath(), item, ex.toString());
        }
      }
    }
    if (sent && record != null) {
      // The key is added only once the message is sent. The record is not saved here.
      record.add(key);
    }
    listener.onMessageHandled(item, sent);
  }

}

package com.solvero.mail;

import java.util.ArrayList;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * A MIME message built from the parts of a converted message; its headers can
 * be set from a <code>MailMessage</code>.
 */
public class MimeBuilder2 extends MimeMessage {

  public MimeBuilder2(Session session) {
    super(session);
  }

  /** Sets the sender, recipients, subject and date of <code>mail</code>. */
  public void applyHeaders(MailMessage mail, Settings settings) throws Exception {
    // From falls back to the return path. When both are empty, no From header is set.
    Address from = mail.getFromAddress().isEmpty() ? mail.getReturnPath() : mail.getFromAddress();
    if (!from.isEmpty()) {
      setFrom(toInternet(from));
    }
    // A null array from toInternet removes that recipient header, so empty lists leave no empty
    // To, Cc or Bcc.
    setRecipients(Message.RecipientType.TO, toInternet(mail.getToAddresses()));
    setRecipients(Message.RecipientType.CC, toInternet(mail.getCcAddresses()));
    setRecipients(Message.RecipientType.BCC, toInternet(mail.getBccAddresses()));
    setSubject(mail.getSubject());
    setSentDate(mail.getSentDate());
    // saveChanges also calls updateMessageID, which does nothing here.
    saveChanges();
  }

  private static InternetAddress toInternet(Address address) throws Exception {
    // The name becomes the encoded personal part; an unencodable name throws.
    return new InternetAddress(address.getAddress(), address.getName());
  }

  private static InternetAddress[] toInternet(ArrayList<Address> addresses) throws Exception {
    if (addresses.isEmpty()) {
      // Null rather than an empty array, so setRecipients drops the header.
      return null;
    }
    InternetAddress[] result = new InternetAddress[addresses.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = toInternet(addresses.get(i));
    }
    return result;
  }

  /** Keeps the message without a generated Message-ID. */
  @Override
  protected void updateMessageID() throws MessagingException {
  }
}

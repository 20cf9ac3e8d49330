package com.solvero.mail;

import java.util.Arrays;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * Puts the body parts of a message together: the parts in a multipart/mixed,
 * the inline ones (an HTML body and the images it refers to) first, within a
 * multipart/related.
 */
public class MimeBuilder {

  public static MimeBuilder2 build(LogContext context, List<MimeBodyPart> parts, List<MimeBodyPart> inline)
      throws MessagingException {
    MimeMultipart mixed = new MimeMultipart();
    // With no inline parts no related part is built, and the mixed multipart holds only the
    // attachments.
    if (!inline.isEmpty()) {
      MimeMultipart related = new MimeMultipart("related");
      for (MimeBodyPart part : inline) {
        related.addBodyPart(part);
      }
      MimeBodyPart relatedPart = new MimeBodyPart();
      relatedPart.setContent(related);
      mixed.addBodyPart(relatedPart);
    }
    // The related part, if any, comes first, so it comes before the attachments.
    for (MimeBodyPart part : parts) {
      mixed.addBodyPart(part);
    }
    // A null session means the message uses no session properties.
    MimeBuilder2 message = new MimeBuilder2(null);
    message.setContent(mixed);
    // saveChanges sets the content headers and the multipart boundaries.
    message.saveChanges();
    return message;
  }

  public static MimeBuilder2 build(LogContext context, MimeBodyPart[] parts, MimeBodyPart[] inline)
      throws MessagingException {
    // Arrays.asList throws on a null array, so neither argument may be null.
    return build(context, Arrays.asList(parts), Arrays.asList(inline));
  }
}

/*
 * Turns one attachment storage of an Outlook message into a MIME body part. The content id is read
 * once, when the object is built, and it alone decides whether the part is marked inline. getPart
 * first looks for an embedded message storage and hands it, with the same log context, to
 * MsgMimeConverter. Otherwise it builds a part from the binary data, a file name and a MIME type.
 * Any lookup or MIME failure is logged under the storage's name and gives null, just as missing
 * data does.
 */
package com.solvero.mail;

import java.io.FileNotFoundException;

import javax.activation.DataHandler;
import javax.activation.MimetypesFileTypeMap;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.poi.poifs.filesystem.DirectoryEntry;

import com.solvero.es.Log;

/**
 * One attachment storage of an Outlook message: its data (PR_ATTACH_DATA_BIN)
 * or embedded message (PR_ATTACH_DATA_OBJ), file name, MIME type and
 * content id, as a MIME body part.
 */
public class EntryAttachment {

  private static final int PR_DISPLAY_NAME = 0x3001;
  private static final int PR_ATTACH_DATA = 0x3701;
  private static final int PR_ATTACH_FILENAME = 0x3704;
  private static final int PR_ATTACH_LONG_FILENAME = 0x3707;
  private static final int PR_ATTACH_MIME_TAG = 0x370E;
  private static final int PR_ATTACH_CONTENT_ID = 0x3712;
  private static final int PT_OBJECT = 0x000D;
  private static final int PT_BINARY = 0x0102;

  private final DirectoryEntry entry;
  private final LogContext context;
  private final String contentId;

  public EntryAttachment(DirectoryEntry entry, PropertyStore properties, LogContext context) {
    this.entry = entry;
    this.context = context;
    this.contentId = EntryReader.readString(context, entry, PR_ATTACH_CONTENT_ID);
  }

  /** Whether an HTML body refers to the attachment by its content id. */
  public boolean isInline() {
    return contentId != null && contentId.length() > 0;
  }

  /** The attachment as a body part; null when it holds no data. */
  public MimeBodyPart getPart() {
    try {
      // An embedded message wins over binary data, and is returned as converted: no file name,
      // type or content id from this storage is applied to it.
      if (EntryReader.hasEntry(entry, PR_ATTACH_DATA, PT_OBJECT)) {
        DirectoryEntry message = (DirectoryEntry) entry.getEntry(EntryReader.streamName(PR_ATTACH_DATA, PT_OBJECT));
        return MsgMimeConverter.convertWith(message, context);
      }
      byte[] data = EntryReader.readBytes(context, entry, PR_ATTACH_DATA, PT_BINARY);
      if (data == null) {
        return null;
      }
      // The name falls back from the long file name to the short one, then to the display name,
      // and stays null when all three are absent.
      String name = EntryReader.readString(context, entry, PR_ATTACH_LONG_FILENAME);
      if (name == null) {
        name = EntryReader.readString(context, entry, PR_ATTACH_FILENAME);
      }
      if (name == null) {
        name = EntryReader.readString(context, entry, PR_DISPLAY_NAME);
      }
      String type = EntryReader.readString(context, entry, PR_ATTACH_MIME_TAG);
      if (type == null || type.trim().length() == 0) {
        // A missing or blank MIME tag is guessed from the file name's extension; with no name the
        // empty string is looked up, which gives the map's default type.
        type = MimetypesFileTypeMap.getDefaultFileTypeMap().getContentType(name == null ? "" : name);
      }
      MimeBodyPart part = new MimeBodyPart();
      part.setDataHandler(new DataHandler(new ByteArrayDataSource(data, type)));
      if (name != null) {
        part.setFileName(name);
      }
      if (isInline()) {
        // Wraps the stored id in angle brackets, as Content-ID header values take them, and marks
        // the part inline.
        part.setContentID("<" + contentId + ">");
        part.setDisposition(Part.INLINE);
      }
      return part;
    } catch (MessagingException | FileNotFoundException e) {
      Log.warnWithThrowableTo(context, entry.getName(), e);
      return null;
    }
  }
}

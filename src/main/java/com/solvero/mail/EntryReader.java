package com.solvero.mail;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.Entry;
import org.apache.poi.util.IOUtils;

import com.solvero.es.Log;

/**
 * Reads the MAPI property streams of an Outlook message storage
 * ([MS-OXMSG]): one stream <code>__substg1.0_IIIITTTT</code> per variable-size
 * property, the fixed-size ones in <code>__properties_version1.0</code>.
 */
public class EntryReader {

  private static final String STREAM_PREFIX = "__substg1.0_";
  private static final String PROPERTIES = "__properties_version1.0";
  private static final String RECIPIENT = "__recip_version1.0_#%08X";
  private static final String ATTACHMENT = "__attach_version1.0_#%08X";
  private static final int PT_STRING8 = 0x001E;
  private static final int PT_UNICODE = 0x001F;

  /**
   * Id and type become four hex digits each. For example, id 0x3701 with type 0x0102 gives
   * "__substg1.0_37010102".
   */
  static String streamName(int id, int type) {
    return String.format("%s%04X%04X", STREAM_PREFIX, id, type);
  }

  /** The string property <code>id</code>, NULs trimmed; null if absent. */
  public static String readString(LogContext context, DirectoryEntry dir, int id) {
    // The Unicode stream is tried first and decoded as UTF-16LE. The 8-bit stream is used only
    // when no Unicode one exists.
    byte[] data = readBytes(context, dir, id, PT_UNICODE);
    if (data != null) {
      return CodecUtil.rtrimNul(new String(data, StandardCharsets.UTF_16LE));
    }
    data = readBytes(context, dir, id, PT_STRING8);
    if (data == null) {
      return null;
    }
    // 8-bit strings use the job's encoding setting. With no context, no setting, or an unknown or
    // illegal name, the platform charset is used.
    String encoding = context != null ? context.getSettings().getEncoding() : null;
    try {
      // Charset.isSupported throws IllegalArgumentException for an illegal name; the catch below
      // handles it.
      if (encoding != null && Charset.isSupported(encoding)) {
        return CodecUtil.rtrimNul(new String(data, encoding));
      }
    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
      // the platform charset below
    }
    return CodecUtil.rtrimNul(new String(data));
  }

  /** The whole stream of property <code>id</code> with the given type; null if absent. */
  public static byte[] readBytes(LogContext context, DirectoryEntry dir, int id, int type) {
    return readStream(context, dir, streamName(id, type));
  }

  private static byte[] readStream(LogContext context, DirectoryEntry dir, String name) {
    // A null folder or a missing stream gives null, not an exception.
    if (dir == null || !dir.hasEntry(name)) {
      return null;
    }
    try {
      Entry entry = dir.getEntry(name);
      // A storage under that name is not a stream, and counts as absent.
      if (!(entry instanceof DocumentEntry)) {
        return null;
      }
      try (InputStream in = new DocumentInputStream((DocumentEntry) entry)) {
        // Reads exactly the number of bytes the entry declares.
        return IOUtils.toByteArray(in, ((DocumentEntry) entry).getSize());
      }
    } catch (IOException e) {
      // A read failure is logged under the stream name and treated like a missing stream.
      Log.warnWithThrowableTo(context, name, e);
      return null;
    }
  }

  /** The fixed-size properties of a storage; never null. */
  public static PropertyStore readProperties(LogContext context, DirectoryEntry dir) {
    byte[] data = readStream(context, dir, PROPERTIES);
    // The property stream's header length depends on the storage. The root has no parent and gets
    // 32. A storage named without the stream prefix, such as a recipient or attachment, gets 8.
    // Any other storage keeps 24. A null folder keeps 24 and has no data.
    int headerSize = 24;
    if (dir != null && dir.getParent() == null) {
      headerSize = 32;
    } else if (dir != null && !dir.getName().startsWith(STREAM_PREFIX)) {
      headerSize = 8;
    }
    return new PropertyStore(data, headerSize);
  }

  /** The recipient storage number <code>index</code>. */
  public static DirectoryEntry recipientAt(DirectoryEntry dir, int index) throws FileNotFoundException {
    // The index becomes eight hex digits: 0 gives "__recip_version1.0_#00000000". A missing
    // storage throws FileNotFoundException.
    return (DirectoryEntry) dir.getEntry(String.format(RECIPIENT, index));
  }

  /** The attachment storage number <code>index</code>. */
  public static DirectoryEntry attachmentAt(DirectoryEntry dir, int index) throws FileNotFoundException {
    return (DirectoryEntry) dir.getEntry(String.format(ATTACHMENT, index));
  }

  /** Whether a stream of property <code>id</code> exists, of any type. */
  public static boolean hasStream(DirectoryEntry dir, int id) {
    // The prefix matches any type. For id 0x0037, both "...0037001E" and "...0037001F" count.
    // Unlike hasEntry, dir must not be null here.
    String prefix = String.format("%s%04X", STREAM_PREFIX, id);
    for (String name : dir.getEntryNames()) {
      if (name.startsWith(prefix)) {
        return true;
      }
    }
    return false;
  }

  /** Whether the stream (or storage) of property <code>id</code> with the given type exists. */
  public static boolean hasEntry(DirectoryEntry dir, int id, int type) {
    // Also true when the entry is a storage rather than a stream.
    return dir != null && dir.hasEntry(streamName(id, type));
  }
}

package com.solvero.mail;

import java.util.HashMap;

/**
 * The fixed-size properties of one storage, read from its
 * <code>__properties_version1.0</code> stream: a header, then one 16-byte
 * record per property (tag, flags, 8-byte value).
 */
public class PropertyStore {

  private final HashMap<Integer, EntryHeader> properties = new HashMap<Integer, EntryHeader>();

  public PropertyStore(byte[] data, int headerSize) {
    if (data == null) {
      // Null data leaves an empty store, in which every property is absent.
      return;
    }
    // A trailing record shorter than 16 bytes is ignored.
    for (int offset = headerSize; offset + 16 <= data.length; offset += 16) {
      long tag = CodecUtil.readUInt(data, offset);
      // The id is the high 16 bits of the tag, and the low 16 are dropped. For example, tag
      // 0x12340003 gives id 0x1234. Two records with one id keep the later value.
      properties.put((int) (tag >>> 16), new EntryHeader(CodecUtil.readULong(data, offset + 8)));
    }
  }

  /** The property <code>id</code>, of any type; null if absent. */
  public EntryHeader getProperty(int id) {
    return properties.get(id);
  }

  public boolean hasProperty(int id) {
    return properties.containsKey(id);
  }
}

package com.solvero.mail;

import java.util.HashMap;

/** One run of the database (see RecordParser): its type, its values by key and its pages. */
public class PageRun {
  public static final int FOLDER = 1;
  public static final int ACCOUNT = 2;
  public static final int BASIC_MESSAGE = 3;
  public static final int EXTENDED_MESSAGE = 4;

  private final int type;
  private final long end;
  private final long[] separators;
  private final HashMap<Integer, Item> items;

  public PageRun(int type, long end, long[] separators, HashMap<Integer, Item> items) {
    this.type = type;
    this.end = end;
    this.separators = separators;
    this.items = items;
  }

  /** Where the next run starts. */
  public long getEndOffset() { return end; }

  /** Where the data of this run ends: the boundary of its last page. */
  public long getEnd() { return end; }

  public boolean isFolderRecord() { return type == FOLDER; }
  public boolean isAccountRecord() { return type == ACCOUNT; }
  public boolean isBasicMessage() { return type == BASIC_MESSAGE; }
  public boolean isExtendedMessage() { return type == EXTENDED_MESSAGE; }
  public boolean isMessageRecord() { return isBasicMessage() || isExtendedMessage(); }

  /**
   * Never returns null; a missing key throws Flags.
   */
  public Item getEntry(int key) throws Flags {
    Item item = items.get(key);
    if (item == null) throw new Flags("No value " + key + " in the record");
    return item;
  }

  /** The first page whose boundary is at or after pos; null past the end of the run. */
  public Page findPage(long pos) {
    // Assumes the separators are in ascending file order, so the first one at or after pos is the
    // nearest.
    for (long separator : separators) {
      if (separator >= pos) return new Page(separator);
    }
    // Past all separators, the run's end is the last page's boundary. With separators {100, 300}
    // and end 500, pos 350 gives 500 and pos 501 gives null.
    return pos <= end ? new Page(end) : null;
  }
}

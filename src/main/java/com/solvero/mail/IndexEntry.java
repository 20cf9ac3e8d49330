package com.solvero.mail;

/** A folder of the database: its id, the id of the folder holding it (0 at the top) and its name. */
public class IndexEntry {
  private final int id;
  private final int parentId;
  private final String name;

  public IndexEntry(int id, int parentId, String name) {
    this.id = id;
    this.parentId = parentId;
    this.name = name;
  }

  public int getId() { return id; }
  public int getParentId() { return parentId; }
  public String getName() { return name; }

  /**
   * Shows the name only; the id and the parent id do not appear.
   */
  @Override public String toString() { return name; }
}

package com.solvero.es;

/**
 * The mailbox account an upload goes to.
 */
public class om {

  private final String id;

  private om(String id) {
    this.id = id;
  }

  public static om f(String id) {
    return new om(id);
  }

  /** The account's id, as kept in the resume record. */
  public String f() {
    return id;
  }
}

package com.solvero.es;

/**
 * The mailbox account an upload goes to.
 */
public class AccountId {

  private final String id;

  private AccountId(String id) {
    this.id = id;
  }

  /**
   * The id is kept exactly as given, with no check.
   */
  public static AccountId of(String id) {
    return new AccountId(id);
  }

  /** The account's id, as kept in the resume record. */
  public String getId() {
    return id;
  }
}

package com.solvero.es;

import com.solvero.mail.Settings2;

/**
 * Checks a registration key for the account an upload goes to. The rule that
 * tied a key to its account is lost; the program's own key check stays in force.
 */
public class og {

  private final String key;

  /**
   * The account is not kept; b_3 depends on the key alone.
   */
  public og(String key, String account) {
    this.key = key;
  }

  /** True if the key may be used for the account. */
  public boolean b_3() {
    return Settings2.isValidKey(key);
  }
}

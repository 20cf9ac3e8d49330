package com.solvero.mail;

/**
 * An account of the database: its id, type and name; an account of type 20 also has an address
 * (its profile), which becomes the return path of the messages filed under it.
 */
public class StyleEntry extends Address {

  public StyleEntry(int id, short type, String name, String profile) {
    // Passes the name and the profile to Address, in that order.
    super(name, profile);
  }
}

package com.solvero.mail;

/**
 * An address read from a binary entry: the name and, as its label, the address.
 */
public class ScanEntry extends Address {

  public ScanEntry() {
    super();
  }

  public ScanEntry(String name, String address) {
    super(name, address);
  }

  public void setLabel(String value) {
    // The label is kept as the address.
    setAddress(value);
  }

  /** No reader marks an entry as the last one. */
  public boolean isLast() {
    // Always false.
    return false;
  }
}

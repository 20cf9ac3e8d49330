package com.solvero.mail;

/**
 * Tells of a version newer than the installed one, with a link to the home page.
 */
public class UpdateDialog extends ExpiryDialog {

  private static final long serialVersionUID = 1L;

  public UpdateDialog(MainFrame frame, Version latest) {
    // The version text comes from Version's toString.
    super(frame, "Update available", "Version " + latest + " is available.");
  }
}

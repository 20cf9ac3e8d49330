package com.solvero.util;

import javax.swing.JOptionPane;

/**
 * Shows messages to the user.
 */
public class Messages {

  public static void showError(String text) {
    // With a null parent the dialog is centred on the screen; the call blocks until the user
    // closes it.
    JOptionPane.showMessageDialog(null, text, "Error", JOptionPane.ERROR_MESSAGE);
  }
}

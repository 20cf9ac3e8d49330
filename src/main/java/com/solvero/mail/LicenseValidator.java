package com.solvero.mail;

import javax.swing.JOptionPane;

/**
 * The licence agreement, shown until it is accepted. Declining quits.
 */
public class LicenseValidator {

  static final String ACCEPT = "Accept";
  static final String DECLINE = "Decline";

  /** @return true if the user accepts the licence agreement */
  public static boolean validate(MainFrame frame) {
    Object[] options = { ACCEPT, DECLINE };
    int r = JOptionPane.showOptionDialog(frame,
        "Do you accept the licence agreement of this program?", "Licence agreement",
        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
    // Closing the dialog (-1) counts as declining.
    return r == 0;
  }
}

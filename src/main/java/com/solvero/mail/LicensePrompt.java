package com.solvero.mail;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks an unregistered user for a registration name and key, or to go on
 * with the trial.
 */
public class LicensePrompt {

  static final String REGISTER = "Register";
  static final String TRIAL = "Continue trial";

  /** @return true if registration details were entered (and checked) */
  public static boolean prompt(MainFrame frame) {
    // The name is filled in from the stored registration; the key always starts empty.
    JTextField name = new JTextField(Emailchemy.getPrefs().getRegistrationUser(), 25);
    JTextField key = new JTextField(25);
    JPanel form = new JPanel(new GridLayout(0, 1, 3, 3));
    form.add(new JLabel("This copy is not registered. Enter your registration, or go on with the trial."));
    form.add(new JLabel("Name:"));
    form.add(name);
    form.add(new JLabel("Registration key:"));
    form.add(key);
    Object[] options = { REGISTER, TRIAL };
    int r = JOptionPane.showOptionDialog(frame, form, "Registration", JOptionPane.YES_NO_OPTION,
        JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
    // Only Register (index 0) goes on. Continue trial, or closing the dialog (-1), returns false.
    if (r != 0) {
      return false;
    }
    // Name and key are trimmed. The e-mail address is not asked for here and comes from the stored
    // settings.
    RegistrationDialog.register(name.getText().trim(), Emailchemy.getPrefs().getRegistrationEmail(),
        key.getText().trim());
    return true;
  }
}

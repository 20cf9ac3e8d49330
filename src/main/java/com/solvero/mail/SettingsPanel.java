/*
 * Builds a two-column form with a name field pre-filled from the stored registration user and an
 * empty key field, and shows only the Next button. On Next the trimmed name and key go into the
 * settings before Settings2 is reloaded, so the reload sees the new values; only then is the frame
 * asked to confirm exit.
 */
package com.solvero.mail;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Second setup screen: the registration name and key. Next finishes the setup
 * (the key is checked at the next start).
 */
public class SettingsPanel extends ContentPanel {

  private static final long serialVersionUID = 1L;

  final JTextField name = new JTextField(Emailchemy.getPrefs().getRegistrationUser(), 25);
  final JTextField key = new JTextField(25);

  public SettingsPanel(MainFrame frame) {
    super(frame);
    JPanel form = new JPanel(new GridLayout(0, 2, 5, 5));
    form.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
    form.add(new JLabel("Setup: your registration"));
    // The blank cell keeps the title alone on its row of the two-column grid.
    form.add(new JLabel());
    form.add(new JLabel("Name:"));
    form.add(name);
    form.add(new JLabel("Registration key:"));
    form.add(key);
    add(form);
    frame.getNextButton().setVisible(true);
    frame.getStopButton().setVisible(false);
    frame.getStartButton().setVisible(false);
  }

  @Override
  public void onNext() {
    Emailchemy.getPrefs().setRegName(name.getText().trim());
    Emailchemy.getPrefs().setRegKey(key.getText().trim());
    Settings2.reload();
    frame.confirmExit();
  }
}

/*
 * Collects the account name and server on a setup screen. The fields start out with the stored
 * preferences, and Next saves them back only when both are filled in, then moves to the settings
 * view.
 */
package com.solvero.mail;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * First setup screen: the account name and its server. Next goes on to the
 * registration.
 */
public class LoginPanel extends ContentPanel {

  private static final long serialVersionUID = 1L;

  /**
   * Both fields are prefilled from the preferences when the panel is built, so going back to this
   * screen shows the last saved values.
   */
  final JTextField accountName = new JTextField(Emailchemy.getPrefs().getAccountName(), 25);
  final JTextField accountServer = new JTextField(Emailchemy.getPrefs().getAccountServer(), 25);

  public LoginPanel(MainFrame frame) {
    super(frame);
    JPanel form = new JPanel(new GridLayout(0, 2, 5, 5));
    form.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
    form.add(new JLabel("Setup: your account"));
    form.add(new JLabel());
    form.add(new JLabel("Account name:"));
    form.add(accountName);
    form.add(new JLabel("Server:"));
    form.add(accountServer);
    add(form);
    frame.getNextButton().setVisible(true);
    frame.getStopButton().setVisible(false);
    frame.getStartButton().setVisible(false);
  }

  @Override
  public void onNext() {
    String name = accountName.getText().trim();
    String server = accountServer.getText().trim();
    // The check is made after trimming, so a field of spaces only counts as empty; on failure the
    // error dialog shows, nothing is saved and the screen stays.
    if (name.isEmpty() || server.isEmpty()) {
      frame.showErrorDialog("Please enter the account name and server.");
      return;
    }
    // Both values are saved only after both have passed the check, so a half-filled form never
    // overwrites one of them.
    Emailchemy.getPrefs().setAccountName(name);
    Emailchemy.getPrefs().setAccountServer(server);
    frame.showSettingsView();
  }
}

package com.solvero.mail;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Takes a registration (name, email, key) and has the licence server check it.
 * A refused key is cleared again; the trial goes on.
 */
public class RegistrationDialog extends JDialog {

  private static final long serialVersionUID = 1L;

  public RegistrationDialog(MainFrame frame) {
    super(frame, "Registration", true);
    JTextField name = new JTextField(Emailchemy.getPrefs().getRegistrationUser(), 25);
    JTextField email = new JTextField(Emailchemy.getPrefs().getRegistrationEmail(), 25);
    JTextField key = new JTextField(25);
    JPanel form = new JPanel(new GridLayout(0, 2, 5, 5));
    form.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
    form.add(new JLabel("This copy is not registered."));
    form.add(new JLabel());
    form.add(new JLabel("Name:"));
    form.add(name);
    form.add(new JLabel("Email:"));
    form.add(email);
    form.add(new JLabel("Registration key:"));
    form.add(key);
    JButton register = new JButton("Register");
    register.addActionListener(e -> {
      // On a refusal the dialog stays open for another try.
      if (register(name.getText().trim(), email.getText().trim(), key.getText().trim())) {
        frame.showInfo("Thank you for registering.");
        dispose();
      } else {
        frame.showErrorDialog("The registration key was not accepted.");
      }
    });
    JButton later = new JButton("Later");
    later.addActionListener(e -> dispose());
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(register);
    buttons.add(later);
    add(form, BorderLayout.CENTER);
    add(buttons, BorderLayout.SOUTH);
    pack();
    setLocationRelativeTo(frame);
  }

  /**
   * Stores the registration and asks the licence server about it; a key it
   * does not accept is cleared.
   * @return true if the program is registered now
   */
  static boolean register(String name, String email, String key) {
    AppSettings prefs = Emailchemy.getPrefs();
    // The name and email stay stored even when the key is refused.
    prefs.register(email, name);
    prefs.setRegKey(key);
    // reload lets Settings2 pick up the new values before the server is asked.
    Settings2.reload();
    // verify(true) asks the licence server on this thread.
    if (!Settings2.verify(true)) {
      // Reloading again after clearing, so the held registration no longer has the refused key.
      prefs.setRegKey("");
      Settings2.reload();
    }
    // True only while the key is one the server accepted.
    return Settings2.isRegistered();
  }
}

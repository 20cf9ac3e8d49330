package com.solvero.mail;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Tells how many days the licence has left, with a link to the home page.
 * UpdateDialog is the same notice with its own text.
 */
public class ExpiryDialog extends JDialog {

  private static final long serialVersionUID = 1L;

  public ExpiryDialog(MainFrame frame, long daysLeft) {
    // A negative count means expired. Zero still reads "expires in 0 days".
    this(frame, "Licence expiry", daysLeft < 0 ? "Your licence has expired."
        : "Your licence expires in " + daysLeft + " days.");
  }

  /**
   * The title and text come from the caller, so a subclass can reuse the same layout.
   */
  protected ExpiryDialog(MainFrame frame, String title, String message) {
    // The dialog is modal: the caller waits until it is closed.
    super(frame, title, true);
    JLabel text = new JLabel(message);
    text.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
    JButton home = new JButton("Home page");
    home.addActionListener(e -> MainFrame.openHomePage());
    JButton close = new JButton("Close");
    close.addActionListener(e -> dispose());
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(home);
    buttons.add(close);
    add(text, BorderLayout.CENTER);
    add(buttons, BorderLayout.SOUTH);
    // Pack before placing, so the dialog is centred using its final size.
    pack();
    setLocationRelativeTo(frame);
  }
}

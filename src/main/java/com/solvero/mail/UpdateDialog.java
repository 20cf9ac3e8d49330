package com.solvero.mail;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Tells of a version newer than the installed one, with a link to the home page.
 */
public class UpdateDialog extends JDialog {

  private static final long serialVersionUID = 1L;

  public UpdateDialog(MainFrame frame, Version latest) {
    super(frame, "Update available", true);
    JLabel text = new JLabel("Version " + latest + " is available.");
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
    pack();
    setLocationRelativeTo(frame);
  }
}

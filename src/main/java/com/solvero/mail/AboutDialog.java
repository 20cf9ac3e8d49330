/*
 * Builds a modal dialog centred on the main window that shows the installed version and either the
 * licensee's name or an unregistered notice, with a Close button that disposes it.
 */
package com.solvero.mail;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The program's version and the name it is licensed to.
 */
public class AboutDialog extends JDialog {

  private static final long serialVersionUID = 1L;

  public AboutDialog(MainFrame frame) {
    super(frame, "About", true);
    JPanel text = new JPanel(new GridLayout(0, 1, 5, 5));
    text.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
    text.add(new JLabel("Version " + Emailchemy.getPrefs().getInstalledVersion()));
    String license = Settings2.getLicenseName();
    // An empty license name counts as unregistered.
    text.add(new JLabel(license.length() > 0 ? "Licensed to " + license : "Unregistered"));
    JButton close = new JButton("Close");
    close.addActionListener(e -> dispose());
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(close);
    add(text, BorderLayout.CENTER);
    add(buttons, BorderLayout.SOUTH);
    // pack() runs after every component is added so the dialog is sized to fit them.
    pack();
    setLocationRelativeTo(frame);
  }
}

/*
 * Hides and disposes the dialog it was built with; when the event comes from a Swing Timer it also
 * stops that timer, so a repeating timer closes the dialog once.
 */
package com.solvero.mail;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.Timer;

/**
 * Timer action that closes a dialog and stops the timer.
 */
public class DialogCloser implements ActionListener {

  private final JDialog dialog;

  public DialogCloser(JDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    dialog.setVisible(false);
    dialog.dispose();
    if (e.getSource() instanceof Timer) {
      ((Timer) e.getSource()).stop();
    }
  }
}

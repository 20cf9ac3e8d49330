package com.solvero.mail;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * The first screen: picks the mode of the conversion (as the command line's
 * first parameter), then Next opens the conversion form.
 */
public class HomePanel extends ContentPanel {

  private static final long serialVersionUID = 1L;

  /** The mode last chosen; the conversion form runs in it. */
  static String selectedMode = ConversionJob.SINGLE;

  private final ButtonGroup group = new ButtonGroup();

  public HomePanel(MainFrame frame) {
    super(frame);
    JPanel choices = new JPanel(new GridLayout(0, 1, 5, 5));
    choices.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
    choices.add(new JLabel("What do you want to convert?"));
    addMode(choices, ConversionJob.SINGLE, "A single file");
    addMode(choices, ConversionJob.WIZARD, "An entire file store, with its folders");
    addMode(choices, ConversionJob.BATCH, "An ad-hoc folder of files of one format");
    add(choices);
    // Only Next applies on this screen.
    frame.getNextButton().setVisible(true);
    frame.getStopButton().setVisible(false);
    frame.getStartButton().setVisible(false);
  }

  private void addMode(JPanel choices, String mode, String text) {
    // The stored mode's button starts selected, so coming back shows the last choice.
    JRadioButton button = new JRadioButton(text, mode.equals(selectedMode));
    button.setActionCommand(mode);
    // The action command carries the mode itself, so no lookup from button to mode is needed.
    button.addActionListener(e -> selectedMode = e.getActionCommand());
    // The group makes the modes exclusive.
    group.add(button);
    choices.add(button);
  }

  @Override
  public void onNext() {
    frame.showEditView();
  }
}

package com.solvero.mail;

import java.awt.BorderLayout;
import java.io.OutputStream;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import com.solvero.util.TextAreaOutputStream;

/**
 * The log of the last conversion run from the window: what the job wrote to
 * the console. Next goes on to the files of that run.
 */
public class DetailPanel extends ContentPanel {

  private static final long serialVersionUID = 1L;

  /**
   * Static, so the text survives new DetailPanel instances and newLog works before any panel is
   * built. Each new panel takes the same scroll pane into its own layout.
   */
  private static final JTextArea area = new JTextArea();
  private static final JScrollPane scroll = new JScrollPane(area);

  public DetailPanel(MainFrame frame) {
    super(frame);
    setLayout(new BorderLayout());
    area.setEditable(false);
    add(scroll, BorderLayout.CENTER);
    frame.getNextButton().setVisible(true);
    frame.getStopButton().setVisible(false);
    frame.getStartButton().setVisible(false);
  }

  /** Clears the log and gives a stream into it. */
  static OutputStream newLog() {
    // Clears the text of the previous run before the new one writes.
    area.setText("");
    return new TextAreaOutputStream(area, scroll);
  }

  @Override
  public void onNext() {
    frame.showListView();
  }
}

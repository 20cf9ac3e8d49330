package com.solvero.mail;

import javax.swing.JPanel;

/**
 * A screen of the main window. The frame's button row reports its clicks to
 * the current screen through these methods.
 */
public abstract class ContentPanel extends JPanel {

  private static final long serialVersionUID = 1L;

  protected final MainFrame frame;

  public ContentPanel(MainFrame frame) {
    this.frame = frame;
  }

  /**
   * These defaults do nothing, so a screen overrides only the buttons it reacts to.
   */
  public void onStart() {
  }

  public void onStop() {
  }

  public void onNext() {
  }

  public void onHelp() {
  }
}

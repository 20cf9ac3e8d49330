package com.solvero.mail;

/**
 * Opens the setup screens of the main window.
 */
public class SetupLauncher implements Runnable {

  private final MainFrame frame;

  public SetupLauncher(MainFrame frame) {
    this.frame = frame;
  }

  @Override
  public void run() {
    // The frame switches to its login view; this class only triggers it.
    frame.showLoginView();
  }
}

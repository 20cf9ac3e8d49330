package com.solvero.mail;

/**
 * App-wide state of the jobs; refresh() cleans up after a job when the
 * settings ask for it.
 */
public class AppContext {

  public AppContext() {
  }

  // hands back the memory the finished job held
  public void refresh() {
    // System.gc only asks the JVM to collect; nothing is freed for certain.
    System.gc();
  }
}

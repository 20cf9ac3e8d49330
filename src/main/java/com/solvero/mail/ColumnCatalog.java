package com.solvero.mail;

/** Platform flags for the window: the macOS look and menus are never used here. */
public class ColumnCatalog {

  /**
   * These are public and not final, so any code can change them at run time.
   */
  public static boolean useMacLook = false;

  public static boolean reloadMenus = false;
}

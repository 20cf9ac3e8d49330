package com.solvero.mail;

import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;

/**
 * The window's menu bar. About, Preferences and Quit are menu items here since
 * the desktop may offer no application menu.
 */
public class MainMenuBar extends MenuBar {

  private static final long serialVersionUID = 1L;

  private final MainFrame frame;
  private final MenuItem runItem;
  private final MenuItem preferencesItem;
  private final MenuItem exportItem;
  private final MenuItem registerItem;
  private final MenuItem cleanupItem;
  private boolean editing;
  /**
   * Starts true. The run item needs both this and editing.
   */
  private boolean enabled = true;

  public MainMenuBar(MainFrame frame) {
    this.frame = frame;
    Menu file = new Menu("File");
    runItem = item(file, "Run conversion", e -> frame.runAction());
    file.addSeparator();
    preferencesItem = item(file, "Preferences...", e -> frame.openPreferences());
    exportItem = item(file, "Export settings...", e -> exportSettings());
    cleanupItem = item(file, "Clean up", e -> frame.confirmCleanup());
    file.addSeparator();
    item(file, "Quit", e -> MainFrame.quit(null));
    Menu help = new Menu("Help");
    registerItem = item(help, "Register...", e -> frame.runStartupFlow());
    item(help, "Home page", e -> MainFrame.openHomePage());
    item(help, "Support", e -> MainFrame.openSupportPage());
    help.addSeparator();
    item(help, "About", e -> frame.showAbout());
    add(file);
    add(help);
  }

  private static MenuItem item(Menu menu, String label, ActionListener action) {
    MenuItem item = new MenuItem(label);
    item.addActionListener(action);
    menu.add(item);
    return item;
  }

  /** The conversion form is shown: the run action applies. */
  public void setEditing(boolean editing) {
    this.editing = editing;
    // Both flags are kept, so a change to either recomputes the run item.
    runItem.setEnabled(editing && enabled);
  }

  public boolean canShowPreferences() {
    // Read from the item itself, so it follows whichever of setMenuEnabled or setMenuOptions ran
    // last.
    return preferencesItem.isEnabled();
  }

  /** Turns the items that change state off while a conversion runs. */
  public void setMenuEnabled(boolean enabled) {
    this.enabled = enabled;
    runItem.setEnabled(editing && enabled);
    registerItem.setEnabled(enabled);
    cleanupItem.setEnabled(enabled);
    // setMenuOptions alone switches only the settings items, without touching run, register or
    // clean up.
    setMenuOptions(enabled);
  }

  /** Turns the settings items on or off. */
  public void setMenuOptions(boolean enabled) {
    preferencesItem.setEnabled(enabled);
    exportItem.setEnabled(enabled);
  }

  /** Saves the settings and writes them to a file that the command line's -c option reads. */
  private void exportSettings() {
    JFileChooser chooser = new JFileChooser();
    chooser.setDialogTitle("Export settings");
    // A cancelled dialog writes nothing.
    if (chooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
      exportSettings(chooser.getSelectedFile());
    }
  }

  void exportSettings(File target) {
    // The target is created or truncated before saving. If saving or exporting then fails, the
    // file may be left empty or partial.
    try (OutputStream os = new FileOutputStream(target)) {
      // Save first so the exported preferences hold the current values.
      Emailchemy.getPrefs().save();
      // Writes the whole subtree of the Emailchemy package node as Preferences XML.
      Preferences.userNodeForPackage(Emailchemy.class).exportSubtree(os);
    } catch (Exception ex) {
      Emailchemy.log.error(ex.toString());
      frame.showErrorDialog("The settings could not be exported: " + ex.getMessage());
    }
  }
}

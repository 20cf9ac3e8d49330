/*
 * Builds a modal dialog of three tabbed pages, each row a checkbox or labelled text field tied to
 * one getter and setter of the application settings. Each row reads its current value from the
 * getter when the dialog is built and queues a step that later passes the control's value to the
 * setter. OK runs all queued steps in the order the rows were added, then saves the settings and
 * closes. Cancel closes without running any step.
 */
package com.solvero.mail;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Edits the settings that the command line sets for itself and those the
 * readers and writers read; OK sets and saves them.
 */
public class PreferencesDialog extends JDialog {

  private static final long serialVersionUID = 1L;

  /**
   * Holds one step per row, so no setter is called before OK; each step calls its setter even when
   * the value was not changed.
   */
  private final List<Runnable> apply = new ArrayList<Runnable>();

  public PreferencesDialog(MainFrame frame) {
    super(frame, "Preferences", true);
    AppSettings p = Emailchemy.getPrefs();
    JPanel general = page();
    check(general, "Open the output when a conversion is done", p::isOpenOutput, p::setOpenOutput);
    check(general, "Check for updates at start", p::isCheckForUpdates, p::setCheckForUpdates);
    check(general, "Log a checksum of each input file", p::isChecksum, p::setChecksum);
    check(general, "Keep the folders of the input", p::isKeepFolders, p::setKeepFolders);
    JPanel conversion = page();
    check(conversion, "Keep each message's original date text", p::isDateEnabled, p::setDateEnabled);
    check(conversion, "List attachments in the message header", p::isAttachmentsEnabled, p::setAttachmentsEnabled);
    check(conversion, "Name senders without a name by their mailbox", p::isFallbackEnabled, p::setFallbackEnabled);
    check(conversion, "Write dates in UTC", p::isUtc, p::setUtc);
    check(conversion, "Only ASCII in file names", p::asciiOnly, p::setAsciiOnly);
    check(conversion, "Replace invalid characters in file names", p::replaceInvalid, p::setReplaceInvalid);
    check(conversion, "Allow network access", p::isNetworkEnabled, p::setNetworkEnabled);
    check(conversion, "Clean up after each conversion", p::isCleanupEnabled, p::setCleanupEnabled);
    check(conversion, "Plain text mode", p::isPlainMode, p::setPlainMode);
    check(conversion, "Drop addresses that are not mail addresses", p::isStripped, p::setStripped);
    check(conversion, "Detect the character set", p::isAutoDetect, p::setAutoDetect);
    check(conversion, "Include attachments", p::isIncludeAttachments, p::setIncludeAttachments);
    text(conversion, "Default character set:", p::getEncoding, p::setEncoding);
    JPanel addresses = page();
    // The indented name and address rows below are plain fields; they are applied whether or not
    // this checkbox is ticked.
    check(addresses, "Give store messages without a return path this address", p::isDefaultReturnPathEnabled, p::setDefaultReturnPathEnabled);
    text(addresses, "  its name:", p::getReturnPathName, p::setReturnPathName);
    text(addresses, "  its address:", p::getReturnPathAddress, p::setReturnPathAddress);
    check(addresses, "Give messages without a sender a default address", p::isDefaultAddressEnabled,
        p::setDefaultAddressEnabled);
    text(addresses, "  its account:", p::getAccount, p::setAccount);
    text(addresses, "  its domain:", p::getDomain, p::setDomain);

    JTabbedPane tabs = new JTabbedPane();
    tabs.addTab("General", top(general));
    tabs.addTab("Conversion", top(conversion));
    tabs.addTab("Addresses", top(addresses));
    JButton ok = new JButton("OK");
    // The setters run before save(), so save() writes the values from the dialog.
    ok.addActionListener(e -> {
      apply.forEach(Runnable::run);
      try {
        p.save();
      } catch (IOException ex) {
        frame.showErrorDialog("The preferences could not be saved: " + ex.getMessage());
      }
      dispose();
    });
    JButton cancel = new JButton("Cancel");
    cancel.addActionListener(e -> dispose());
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(ok);
    buttons.add(cancel);
    add(tabs, BorderLayout.CENTER);
    add(buttons, BorderLayout.SOUTH);
    // Pressing Enter in the dialog acts as OK.
    getRootPane().setDefaultButton(ok);
    pack();
    setLocationRelativeTo(frame);
  }

  private static JPanel page() {
    // Zero rows with one column lets the grid take any number of rows, all of one height, stacked
    // with a 2-pixel gap.
    JPanel page = new JPanel(new GridLayout(0, 1, 2, 2));
    page.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    return page;
  }

  // keeps the rows of a page at their own height
  private static JPanel top(JPanel page) {
    JPanel holder = new JPanel(new BorderLayout());
    // NORTH keeps the page at its preferred height instead of stretching the grid rows to fill the
    // tab.
    holder.add(page, BorderLayout.NORTH);
    return holder;
  }

  private void check(JPanel page, String label, Supplier<Boolean> get, Consumer<Boolean> set) {
    // The box starts with the value the getter returns now; a value changed elsewhere while the
    // dialog is open is not shown.
    JCheckBox box = new JCheckBox(label, get.get());
    page.add(box);
    apply.add(() -> set.accept(box.isSelected()));
  }

  private void text(JPanel page, String label, Supplier<String> get, Consumer<String> set) {
    JTextField field = new JTextField(get.get(), 20);
    JPanel row = new JPanel(new BorderLayout(5, 0));
    row.add(new JLabel(label), BorderLayout.WEST);
    row.add(field, BorderLayout.CENTER);
    page.add(row);
    // The text is trimmed when OK is pressed, so a field of only spaces sets an empty string.
    apply.add(() -> set.accept(field.getText().trim()));
  }
}

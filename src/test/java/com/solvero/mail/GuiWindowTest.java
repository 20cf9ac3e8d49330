/*
 * Drives the Swing main window from the test thread: each test builds a MainFrame on the event
 * thread, finds buttons, fields and labels by walking the component trees of the showing windows,
 * and polls with waitFor until the expected window or state appears. Clicks that open modal
 * dialogs are posted with invokeLater, which leaves the test thread free to answer them. setUp and
 * tearDown share this package's Preferences node with the application and swap the global
 * AppSettings in and out, so no test sees another's settings or windows.
 */
package com.solvero.mail;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solvero.emailchemy.Convert;
import com.solvero.stubs.LicenseServer;
import com.solvero.util.TextAreaOutputStream;
import com.sun.net.httpserver.HttpServer;

/** The window driven as a user drives it (under Xvfb), behind the real licence checks. */
class GuiWindowTest {

  /**
   * The same package node the application uses, so every test clears it before and after it runs.
   */
  private final Preferences node = Preferences.userNodeForPackage(Emailchemy.class);
  /**
   * Taken when the instance is built; JUnit builds one instance per test by default, and tearDown
   * restores it.
   */
  private final AppSettings before = Emailchemy.getPrefs();
  private AppSettings prefs;
  private MainFrame frame;

  @TempDir
  File dir;

  @BeforeEach
  void setUp() throws Exception {
    // Starts each test from empty settings, and turns off opening the output so a finished
    // conversion launches nothing.
    node.clear();
    prefs = new AppSettings(node);
    prefs.setOpenOutput(false);
    Emailchemy.setPrefs(prefs);
    // Reloaded only once the fresh settings are installed.
    Settings2.reload();
  }

  @AfterEach
  void tearDown() throws Exception {
    // Disposal goes through invokeAndWait, so it is complete before the next test starts.
    if (frame != null) {
      SwingUtilities.invokeAndWait(frame::dispose);
    }
    // Also closes dialogs that a failed test left open, which would otherwise be found by button()
    // in later tests.
    for (Window w : Window.getWindows()) {
      SwingUtilities.invokeAndWait(w::dispose);
    }
    // System properties are shared by the whole JVM, so any a test sets are cleared here.
    System.clearProperty("mailconvert.licenseServer");
    System.clearProperty("mailconvert.configDir");
    Emailchemy.setPrefs(before);
    node.clear();
  }

  @Test
  void startAcceptsAgreementRefusesKeyAndGoesOnAsTrial() throws Exception {
    // Port 0 lets the system pick a free port, which is read back for the server address below.
    HttpServer server = LicenseServer.start(0);
    try {
      System.setProperty("mailconvert.licenseServer", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
      prefs = new AppSettings(node);
      Emailchemy.setPrefs(prefs);
      // Counted before the window starts, so the check below demands exactly one more request: the
      // refused key.
      int asked = LicenseServer.requests.get();
      SwingUtilities.invokeAndWait(() -> {
        frame = new MainFrame();
        frame.initUi();
        frame.setVisible(true);
      });

      click(LicenseValidator.ACCEPT);
      // the registration prompt: a key the licence server refuses
      waitFor(() -> button(LicensePrompt.REGISTER) != null);
      // Takes the first text field of the prompt's window as the name and the second as the key,
      // following component tree order.
      List<JTextField> fields = fields(SwingUtilities.getWindowAncestor(button(LicensePrompt.REGISTER)));
      fields.get(0).setText("Jane Doe");
      fields.get(1).setText("ABCD-1234");
      click(LicensePrompt.REGISTER);
      // Dismisses the refusal message before the trial choice.
      click("OK");
      click(LicensePrompt.TRIAL);
      click("Later");

      // Waits for both the home panel and the closing of the dialog that held "Later".
      waitFor(() -> frame.contentView instanceof HomePanel && button("Later") == null);
      // Going on as trial still counts as licensed, while no key is stored and the registration
      // stays off.
      assertTrue(prefs.isLicensed());
      assertEquals(asked + 1, LicenseServer.requests.get());
      assertEquals("", prefs.getRegistrationKey());
      assertFalse(Settings2.isRegistered());
    } finally {
      server.stop(0);
    }
  }

  @Test
  void startOnEditPanelConvertsAndWrongInputIsReported() throws Exception {
    File in = new File(dir, "in.txt");
    Files.writeString(in.toPath(), "Subject: hello\n\nbody from the window\n");
    File out = new File(dir, "out.mbox");
    EditPanel edit = editPanel(ConversionJob.SINGLE);

    // an empty field, then a missing input: reported, nothing run
    SwingUtilities.invokeLater(() -> frame.getStartButton().doClick());
    assertEquals("Please choose the input.", message());
    SwingUtilities.invokeAndWait(() -> {
      edit.inputPath.setText(new File(dir, "missing.txt").getPath());
      edit.outputPath.setText(out.getPath());
    });
    SwingUtilities.invokeLater(() -> frame.getStartButton().doClick());
    assertTrue(message().startsWith("The input does not exist"));
    // The missing input is refused before anything writes the output.
    assertFalse(out.exists());

    SwingUtilities.invokeAndWait(() -> {
      edit.inputPath.setText(in.getPath());
      frame.getStartButton().doClick();
    });
    // The run finishes in the background: the start button comes back enabled and the output file
    // exists.
    waitFor(() -> frame.getStartButton().isEnabled() && out.exists());
    assertTrue(Files.readString(out.toPath()).contains("body from the window"));
    // Next shows the run's log
    SwingUtilities.invokeAndWait(() -> frame.getNextButton().doClick());
    // The log is the first text area found in the frame's component tree.
    String log = all(frame, JTextArea.class).get(0).getText();
    assertTrue(log.contains("1 messages converted."), log);
  }

  @Test
  void preferencesAreSavedAndReadBack() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      frame = new MainFrame();
      frame.initUi();
    });
    // Posted, because the preferences dialog is modal and would block the test thread.
    SwingUtilities.invokeLater(frame::openPreferences);
    waitFor(() -> button("Write dates in UTC") != null);
    // Kept so its closing can be awaited once the button is gone after OK.
    Window dialog = SwingUtilities.getWindowAncestor(button("Write dates in UTC"));
    SwingUtilities.invokeAndWait(() -> {
      button("Write dates in UTC").doClick();
      button("Open the output when a conversion is done").doClick();
      // The dialog's first text field is taken as the encoding.
      fields(dialog).get(0).setText("ISO-8859-1");
    });
    click("OK");
    waitFor(() -> !dialog.isShowing());

    // A new AppSettings on the node reads what OK saved, not the in-memory object.
    AppSettings read = new AppSettings(node);
    assertTrue(read.isUtc());
    assertTrue(read.isOpenOutput());
    assertEquals("ISO-8859-1", read.getEncoding());
  }

  @Test
  void exportedSettingsAreReadByConvertConfigOption() throws Exception {
    File store = new File(dir, "store");
    // The "+" in this folder name is absent from the expected output name "ab.mbox" below.
    new File(store, "a+b").mkdirs();
    Files.writeString(new File(store, "a+b/m.txt").toPath(), "Subject: s\n\nbody\n");
    File settings = new File(dir, "settings.xml");
    SwingUtilities.invokeAndWait(() -> {
      frame = new MainFrame();
      frame.initUi();
    });
    prefs.setReplaceInvalid(false);
    ((MainMenuBar) frame.getMenuBar()).exportSettings(settings);
    // the window's own settings go back to the default: only the file carries the change
    prefs.setReplaceInvalid(true);
    // Saved so the node holds the default, leaving the exported file as the only source of the
    // false value.
    prefs.save();

    File out = new File(dir, "out");
    System.setProperty("mailconvert.configDir", dir.getPath());
    new Convert().run(new String[] {"-q", "-c", settings.getPath(), "wizard", store.getPath(), "textmeta",
        out.getPath(), "mbox"});

    // On failure, the message lists what the store folder does hold.
    assertTrue(new File(out, "store/ab.mbox").exists(), String.join(",", new File(out, "store").list()));
  }

  @Test
  void logAreaShowsTextWrittenByteByByte() throws Exception {
    JTextArea area = new JTextArea();
    OutputStream log = new TextAreaOutputStream(area);
    // getBytes() uses the platform charset, where the umlauts can take several bytes each; writing
    // them one at a time makes the stream join the pieces back into characters.
    for (byte b : "Grüße aus Köln".getBytes()) {
      log.write(b);
    }
    // An empty task waits out any updates already queued on the event thread before the text is
    // read.
    SwingUtilities.invokeAndWait(() -> { });
    assertEquals("Grüße aus Köln", area.getText());
  }

  private EditPanel editPanel(String mode) throws Exception {
    // The static mode is set before the frame is built, and Next then moves from the home panel to
    // the edit panel.
    HomePanel.selectedMode = mode;
    SwingUtilities.invokeAndWait(() -> {
      frame = new MainFrame();
      frame.initUi();
      frame.getNextButton().doClick();
    });
    return (EditPanel) frame.contentView;
  }

  /** The text of the message dialog now showing, which is then closed. */
  private static String message() throws Exception {
    // Returns the first non-empty label of the window holding "OK", or "" if it has none, after
    // closing that window.
    waitFor(() -> button("OK") != null);
    Window w = SwingUtilities.getWindowAncestor(button("OK"));
    String text = all(w, JLabel.class).stream().map(JLabel::getText).filter(t -> t != null && !t.isEmpty())
        .findFirst().orElse("");
    click("OK");
    waitFor(() -> !w.isShowing());
    return text;
  }

  /**
   * Only for buttons that close their window: it waits until the button stops showing and times
   * out otherwise.
   */
  private static void click(String text) throws Exception {
    waitFor(() -> button(text) != null);
    AbstractButton b = button(text);
    // Posted, so a modal dialog opened by the click does not block the test thread.
    SwingUtilities.invokeLater(b::doClick);
    waitFor(() -> !b.isShowing());
  }

  /**
   * Searches showing windows only, in Window.getWindows() order, and returns the first exact text
   * match in depth-first order, or null.
   */
  private static AbstractButton button(String text) {
    for (Window w : Window.getWindows()) {
      if (w.isShowing()) {
        for (AbstractButton b : all(w, AbstractButton.class)) {
          if (text.equals(b.getText())) {
            return b;
          }
        }
      }
    }
    return null;
  }

  private static List<JTextField> fields(Window w) {
    return all(w, JTextField.class);
  }

  /**
   * Depth-first, each component before its children; the recursion covers every nested container.
   */
  private static <T> List<T> all(Container c, Class<T> type) {
    List<T> found = new ArrayList<T>();
    for (Component child : c.getComponents()) {
      if (type.isInstance(child)) {
        found.add(type.cast(child));
      }
      if (child instanceof Container) {
        found.addAll(all((Container) child, type));
      }
    }
    return found;
  }

  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Fails after 20 seconds; the condition is checked before each 50 ms sleep, so a condition
    // already true returns at once.
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end, "timed out");
      Thread.sleep(50);
    }
  }
}

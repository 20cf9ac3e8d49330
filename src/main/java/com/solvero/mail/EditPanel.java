/*
 * Builds the conversion form, checks it, and runs one ConversionJob at a time on a worker thread.
 * The checkbox states reach the job through the shared AppSettings, which runAction writes just
 * before it builds the job. While the job runs, System.out and System.err are redirected into the
 * detail log, and a Swing Timer shows the message count every 250 ms. The field job marks a run in
 * progress: runAction sets it, and notifyDone clears it when the frame passes the end back on the
 * event thread.
 */
package com.solvero.mail;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import com.solvero.util.LabeledFile;
import com.solvero.util.SuffixFileFilter;

/**
 * The conversion form: the command line's five parameters (mode from the first
 * screen, input, input format, output, output format) and its options (keep
 * folders, checksum, log file). Start runs the same ConversionJob as the
 * command line, on its own thread; Stop stops it.
 */
public class EditPanel extends ContentPanel {

  private static final long serialVersionUID = 1L;

  /**
   * Read once from the first screen's static choice; the mode cannot change while this panel
   * exists.
   */
  private final String mode = HomePanel.selectedMode;
  final JComboBox<Checks> inputFormat;
  final JComboBox<Checks> outputFormat;
  final JTextField inputPath = new JTextField(30);
  final JTextField outputPath = new JTextField(30);
  final JTextField logPath = new JTextField(30);
  final JCheckBox keepFolders = new JCheckBox("Keep the folders of the input");
  final JCheckBox checksum = new JCheckBox("Log a checksum of each input file");
  private final JProgressBar progress = new JProgressBar();
  private final JLabel status = new JLabel(" ");
  /**
   * Every field and browse button that setControlsEnabled turns off during a run.
   */
  private final List<Component> controls = new ArrayList<Component>();

  private volatile ConversionJob job;
  /**
   * Set only by onStop, so notifyDone can report a run as stopped rather than done.
   */
  private boolean stopped;
  private Timer ticker;
  private File output;

  public EditPanel(MainFrame frame) {
    super(frame);
    setLayout(new BorderLayout());
    AppSettings prefs = Emailchemy.getPrefs();
    inputFormat = new JComboBox<Checks>(ConversionJob.WIZARD.equals(mode)
        ? HandlerRegistry.wizardFormats : HandlerRegistry.inputFormats);
    outputFormat = new JComboBox<Checks>(HandlerRegistry.outputFormats);
    inputFormat.setRenderer(new FormatRenderer());
    outputFormat.setRenderer(new FormatRenderer());
    keepFolders.setSelected(prefs.isKeepFolders());
    checksum.setSelected(prefs.isChecksum());

    JPanel form = new JPanel(new GridBagLayout());
    form.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    addRow(form, "Mode:", new JLabel(mode), null);
    addRow(form, "Input format:", inputFormat, null);
    addRow(form, ConversionJob.SINGLE.equals(mode) ? "Input file:" : "Input folder or store:", inputPath,
        browse(inputPath, false));
    addRow(form, "Output format:", outputFormat, null);
    addRow(form, "Output:", outputPath, browse(outputPath, true));
    addRow(form, "Log file (optional):", logPath, browse(logPath, true));
    addRow(form, "", keepFolders, null);
    addRow(form, "", checksum, null);
    addRow(form, "Progress:", progress, null);
    addRow(form, "", status, null);
    // The progress bar and status label stay enabled during a run, so setControlsEnabled must not
    // reach them.
    controls.remove(progress);
    controls.remove(status);
    add(form, BorderLayout.NORTH);

    frame.getStartButton().setVisible(true);
    frame.getStartButton().setEnabled(true);
    frame.getStopButton().setVisible(true);
    frame.getStopButton().setEnabled(false);
    frame.getNextButton().setVisible(true);
    frame.getNextButton().setEnabled(true);
  }

  private void addRow(JPanel form, String label, Component field, Component button) {
    GridBagConstraints constraints = new GridBagConstraints();
    // The row index is the number of components already added, so it rises with each row. The
    // first row adds a label and a field, so the second row gets 2; GridBagLayout keeps rows in
    // that order and gives the unused indexes no height.
    constraints.gridy = form.getComponentCount();
    constraints.insets = new Insets(3, 3, 3, 3);
    constraints.anchor = GridBagConstraints.WEST;
    form.add(new JLabel(label), constraints);
    constraints.gridx = 1;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.weightx = 1;
    form.add(field, constraints);
    controls.add(field);
    if (button != null) {
      constraints.gridx = 2;
      constraints.weightx = 0;
      form.add(button, constraints);
      controls.add(button);
    }
  }

  /**
   * Output and log fields get a save dialog, so a new name can be typed; the input gets an open
   * dialog. Folders are selectable because batch and wizard inputs can be folders.
   */
  private JButton browse(JTextField field, boolean save) {
    JButton button = new JButton("Browse...");
    button.addActionListener(e -> {
      JFileChooser chooser = new JFileChooser(field.getText());
      chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
      int choice = save ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this);
      if (choice == JFileChooser.APPROVE_OPTION) {
        field.setText(chooser.getSelectedFile().getPath());
      }
    });
    return button;
  }

  @Override
  public void onStart() {
    runAction();
  }

  @Override
  public void onStop() {
    // Reads the volatile field once, so a job cleared by notifyDone between the check and the call
    // is not stopped twice or read as null. The job ends after the message it is on.
    ConversionJob current = job;
    if (current != null) {
      current.stop();
      stopped = true;
      status.setText("Stopping...");
    }
  }

  @Override
  public void onNext() {
    // While a run is in progress Next does nothing; the detail log is shown only when the run is
    // over.
    if (job == null) {
      frame.showDetailView();
    }
  }

  /** Checks the form as the command line checks its arguments; null if it is fine. */
  String validateForm() {
    // Each check returns at the first problem, in order: empty paths, missing formats, mode, input
    // existence, then the output's folder.
    if (inputPath.getText().trim().isEmpty()) {
      return "Please choose the input.";
    }
    if (outputPath.getText().trim().isEmpty()) {
      return "Please choose the output.";
    }
    if (inputFormat.getSelectedItem() == null || outputFormat.getSelectedItem() == null) {
      return "Please choose the input and output formats.";
    }
    if (!ConversionJob.isValidMode(mode)) {
      return "Unknown mode: " + mode;
    }
    if (!new File(inputPath.getText().trim()).exists()) {
      return "The input does not exist: " + inputPath.getText().trim();
    }
    // A path with no parent, such as a file-system root, gives null here; it is reported with
    // "null" as the folder.
    File parent = new File(outputPath.getText().trim()).getAbsoluteFile().getParentFile();
    if (parent == null || !parent.exists()) {
      return "The folder of the output does not exist: " + parent;
    }
    return null;
  }

  /** Starts the conversion; wrong input is reported, not run. */
  public void runAction() {
    // A second Start during a run is ignored.
    if (job != null) {
      return;
    }
    String error = validateForm();
    if (error != null) {
      frame.showErrorDialog(error);
      return;
    }
    Checks inFormat = (Checks) inputFormat.getSelectedItem();
    Checks outFormat = (Checks) outputFormat.getSelectedItem();
    File input = new File(inputPath.getText().trim());
    output = new File(outputPath.getText().trim()).getAbsoluteFile();
    File logFile = logPath.getText().trim().isEmpty() ? null : new File(logPath.getText().trim()).getAbsoluteFile();

    AppSettings prefs = Emailchemy.getPrefs();
    // ConversionJob.execute reads keep-folders and checksum from these settings, not from the
    // form, so they must be written before the job runs.
    prefs.setLogging(logFile != null);
    prefs.setChecksum(checksum.isSelected());
    prefs.setKeepFolders(keepFolders.isSelected());
    final ConversionJob newJob;
    try {
      // The constructor rejects a missing input or a folder/file mismatch for the mode; its
      // message is shown and nothing starts.
      newJob = new ConversionJob(mode, new HashedFile(input, inFormat), new HashedFile(output, outFormat), logFile, false);
    } catch (IllegalArgumentException ex) {
      frame.showErrorDialog(ex.getMessage());
      return;
    }
    // The file list is filled before the run starts, from the same folder walk rules the job uses:
    // deep only in wizard mode.
    ListPanel.setItems(listItems(input, inFormat, ConversionJob.WIZARD.equals(mode)));
    job = newJob;
    stopped = false;
    setControlsEnabled(false);
    progress.setIndeterminate(true);
    status.setText("Converting...");
    // Runs on the event thread, so it can set the label directly; it is stopped in notifyDone.
    ticker = new Timer(250, e -> status.setText("Converting... " + newJob.getCount() + " messages"));
    ticker.start();

    // Clears the previous run's log; auto-flush pushes each println into the text area at once.
    PrintStream log = new PrintStream(DetailPanel.newLog(), true);
    log.println(mode + ": " + input + " (" + inFormat.getShortName() + ") -> " + output + " ("
        + outFormat.getShortName() + ")");
    Thread worker = new Thread(() -> {
      PrintStream out = System.out;
      PrintStream err = System.err;
      // The job prints its progress dots and errors to the console streams. These calls are
      // global, so output from any other thread also lands in the log until they are restored.
      System.setOut(log);
      System.setErr(log);
      try {
        newJob.execute();
        log.println(newJob.getCount() + " messages converted.");
      } catch (RuntimeException ex) {
        ex.printStackTrace(log);
      } finally {
        System.setOut(out);
        System.setErr(err);
        // The finally block always runs, so the frame learns of the end even after a runtime
        // failure, and the callback runs on the event thread.
        SwingUtilities.invokeLater(frame::notifyDone);
      }
    });
    worker.start();
  }

  /** The run is over: the form is enabled again and the output opened where wanted. */
  public void notifyDone() {
    ConversionJob current = job;
    // Cleared first so Start and Next work again; a missing job reports 0 messages.
    job = null;
    if (ticker != null) {
      ticker.stop();
    }
    progress.setIndeterminate(false);
    status.setText((stopped ? "Stopped: " : "Done: ") + (current == null ? 0 : current.getCount()) + " messages converted.");
    setControlsEnabled(true);
    // Opens the output only if the setting asks for it and the output exists. The desktop must
    // support OPEN; a failure to open is logged, not shown.
    if (Emailchemy.getPrefs().isOpenOutput() && output != null && output.exists()
        && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
      try {
        Desktop.getDesktop().open(output);
      } catch (IOException ex) {
        Emailchemy.log.error(ex.toString());
      }
    }
  }

  private void setControlsEnabled(boolean enabled) {
    for (Component c : controls) {
      c.setEnabled(enabled);
    }
    frame.getStartButton().setEnabled(enabled);
    frame.getNextButton().setEnabled(enabled);
    // Stop is the only button that is enabled while the others are disabled.
    frame.getStopButton().setEnabled(!enabled);
    frame.setMenuEnabled(enabled);
  }

  /** The files of the input that the format takes (with subfolders if deep), each with its folder. */
  private static List<LabeledFile> listItems(File input, Checks format, boolean deep) {
    List<LabeledFile> items = new ArrayList<LabeledFile>();
    // A single file is listed alone, labelled with the format's description.
    if (input.isFile()) {
      items.add(new LabeledFile(input, format.getDescription()));
      return items;
    }
    SuffixFileFilter filter = new SuffixFileFilter(format.getSuffix(), format.getDescription());
    File[] files = input.listFiles();
    if (files != null) {
      Arrays.sort(files);
      for (File f : files) {
        if (f.isDirectory()) {
          // Hidden folders are skipped, and subfolders are entered only when deep. For example,
          // folder "Mail" holding "a.mbox" and subfolder "Old" lists "a.mbox" labelled "Mail",
          // plus Old's files labelled "Old" if deep.
          if (deep && !f.isHidden()) {
            items.addAll(listItems(f, format, deep));
          }
        } else if (!f.isHidden() && filter.accept(f)) {
          items.add(new LabeledFile(f, input.getName()));
        }
      }
    }
    return items;
  }

  /** Shows a format by its description and the short name the command line takes. */
  private static class FormatRenderer extends DefaultListCellRenderer {
    private static final long serialVersionUID = 1L;

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected,
        boolean focus) {
      Checks format = (Checks) value;
      // An empty combo selection renders as null, shown as blank.
      String text = format == null ? "" : format.getDescription() + " (" + format.getShortName() + ")";
      return super.getListCellRendererComponent(list, text, index, selected, focus);
    }
  }
}

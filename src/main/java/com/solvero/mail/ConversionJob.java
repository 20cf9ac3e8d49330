package com.solvero.mail;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.solvero.es.Log;
import com.solvero.util.SuffixFileFilter;

/**
 * Converts an input file, folder or store into an output, message by message:
 * <ul>
 * <li><b>single</b>: the input file into the output;
 * <li><b>batch</b>: every file of the input folder that the input format takes,
 * into the one output;
 * <li><b>wizard</b>: a whole store (a folder tree, or a store file with folders).
 * Each folder becomes its own output below the output folder unless the
 * settings drop the folders.
 * </ul>
 */
public class ConversionJob implements FileSource {

  public static final String SINGLE = "single";
  public static final String WIZARD = "wizard";
  public static final String BATCH = "batch";

  private final String mode;
  private final HashedFile in;
  private final HashedFile out;
  private final File logFile;
  private final boolean quiet;

  private final Map<String, BaseWriter> writers = new HashMap<>();
  private LogContext context;
  private Log log;
  private boolean keepFolders;
  private boolean checksum;
  /**
   * stop is called from another thread than the one running execute, such as the window's while a
   * worker runs the job.
   */
  private volatile boolean stopped;
  /**
   * The count covers all inputs of the run, not just the current one.
   */
  private int count;

  public ConversionJob(String mode, HashedFile in, HashedFile out, File logFile, boolean quiet) {
    if (!isValidMode(mode)) {
      throw new IllegalArgumentException("unknown mode: " + mode);
    }
    if (in == null || in.getContext() == null || out == null || out.getContext() == null) {
      throw new IllegalArgumentException("input and output need a file and a format");
    }
    if (!in.exists()) {
      throw new IllegalArgumentException("input not found: " + in);
    }
    // batch needs a folder and single a file; wizard takes either. A single-mode folder gives
    // false != true, so it is refused as "input is a folder".
    if (BATCH.equals(mode) != in.isDirectory() && !WIZARD.equals(mode)) {
      throw new IllegalArgumentException((in.isDirectory() ? "input is a folder: " : "input is not a folder: ") + in);
    }
    this.mode = mode;
    this.in = in;
    this.out = out;
    this.logFile = logFile;
    this.quiet = quiet;
  }

  public static boolean isValidMode(String mode) {
    return SINGLE.equals(mode) || WIZARD.equals(mode) || BATCH.equals(mode);
  }

  /** The input format of that short name for the mode, null if none. */
  public static Checks findInputFormat(String shortName, String mode) {
    return find(WIZARD.equals(mode) ? HandlerRegistry.wizardFormats : HandlerRegistry.inputFormats, shortName);
  }

  /** The output format of that short name, null if none. */
  public static Checks findOutputFormat(String shortName) {
    return find(HandlerRegistry.outputFormats, shortName);
  }

  private static Checks find(Checks[] formats, String shortName) {
    for (Checks format : formats) {
      if (format.getShortName().equalsIgnoreCase(shortName)) {
        return format;
      }
    }
    return null;
  }

  /** Stops the job after the message it is on. */
  public void stop() {
    stopped = true;
  }

  /** The number of messages stored so far. */
  public int getCount() {
    return count;
  }

  public void execute() {
    AppSettings prefs = Emailchemy.getPrefs();
    // Folders are kept only in wizard mode; single and batch always write every message into the
    // one output.
    keepFolders = WIZARD.equals(mode) && prefs.isKeepFolders();
    checksum = prefs.isChecksum();
    if (logFile != null) {
      log = new Log(logFile, false);
    }
    context = new LogContext(prefs, log);
    try {
      if (SINGLE.equals(mode)) {
        convert(in, "");
      } else if (BATCH.equals(mode)) {
        for (File f : listFiles(in)) {
          convert(new HashedFile(f, in.getContext(), context), "");
        }
      } else if (in.isDirectory()) {
        // The input's name becomes the top folder, so a wizard run keeping folders writes below
        // out/<input name>.
        walk(in, in.getName());
      } else {
        convert(in, in.getName());
      }
    } finally {
      // Writers are closed only here, after every input, because one writer can take messages from
      // several inputs. The finally also closes them after a RuntimeException.
      for (BaseWriter w : writers.values()) {
        w.close();
      }
      writers.clear();
      if (!quiet) {
        // Ends the line of progress dots.
        System.out.println();
      }
      if (log != null) {
        log.flush(true);
      }
    }
  }

  private void walk(HashedFile dir, String folder) {
    for (File f : listFiles(dir)) {
      convert(new HashedFile(f, in.getContext(), context), folder);
    }
    // listFiles gives null when the folder cannot be read; the subfolders are then skipped.
    File[] dirs = dir.listFiles(new VisibleDirectoryFilter(this));
    if (dirs == null) {
      return;
    }
    // Subfolders are walked in name order, after the files of this folder.
    Arrays.sort(dirs);
    for (File d : dirs) {
      // A stop ends the walk before the next subfolder; the files of a folder stop in convert.
      if (!stopped) {
        walk(new HashedFile(dir, d.getName()), folder + '/' + d.getName());
      }
    }
  }

  /** The visible files of a folder that the input format takes, by name. */
  private File[] listFiles(File dir) {
    var filter = new SuffixFileFilter(in.getContext().getSuffix(), in.getContext().getDescription());
    // Only plain, visible files that pass the format's suffix filter are taken.
    File[] files = dir.listFiles(f -> f.isFile() && !f.isHidden() && filter.accept(f));
    if (files == null) {
      return new File[0];
    }
    Arrays.sort(files);
    return files;
  }

  private void convert(HashedFile src, String folder) {
    if (stopped) {
      return;
    }
    if (checksum) {
      context.info(src.getPath() + " MD5 " + src.computeMd5());
    }
    BaseReader r = src.getReaderFor(context);
    try {
      r.open();
      // A stop is seen only between messages, so a message already begun is written with all its
      // lines.
      while (!stopped && r.hasNextMessage()) {
        MailMessage m = r.nextMessage();
        // For example, folder "Store" and reader path "Inbox/" give "Store/Inbox/", which
        // targetFor turns into out/Store/Inbox plus the output suffix.
        HashedFile target = targetFor(keepFolders ? folder + '/' + r.getFolderPath(true) : "");
        BaseWriter w = writerFor(target);
        w.writeMessage(m);
        while (r.hasMoreLines()) {
          w.writeEncoded(r.nextLine(), r.getCharset());
        }
        if (log != null) {
          log.logMessageStored(m, target);
        }
        count++;
        if (!quiet) {
          System.out.print('.');
          System.out.flush();
        }
      }
      r.close();
    } catch (ErrorEvent ee) {
      // A failing input is reported and the job goes on with the next one.
      failed(ee);
    } catch (UnsupportedEncodingException e) {
      failed(new ErrorEvent(src, e));
    }
  }

  private void failed(ErrorEvent ee) {
    System.err.println(ee.getDetail() + ": " + ee.getCause());
    if (log != null) {
      log.logException(ee);
    }
  }

  /**
   * The output of a folder: the output itself when folders are dropped,
   * else a file (or folder) of that path below the output folder.
   */
  private HashedFile targetFor(String folder) {
    StringBuilder path = new StringBuilder();
    // Both / and \ split the path. Empty names from leading, doubled or trailing separators are
    // dropped, so "a//b/" gives a and b.
    for (String name : folder.split("[/\\\\]")) {
      if (!name.isEmpty()) {
        path.append(path.length() > 0 ? File.separator : "").append(HashedFile.encodeNameWithRoot(name, context));
      }
    }
    // An empty path, or one of separators only, means the output itself.
    if (path.length() == 0) {
      return out;
    }
    return new HashedFile(new File(out, path + out.getContext().getSuffix()), out.getContext(), context);
  }

  private BaseWriter writerFor(HashedFile target) {
    // Writers are keyed by path, so a folder met again, even in another input, goes on into the
    // same writer.
    BaseWriter w = writers.get(target.getPath());
    if (w == null) {
      File parent = target.getAbsoluteFile().getParentFile();
      if (parent != null) {
        // Missing parent folders of the target are created before its writer.
        parent.mkdirs();
      }
      w = target.getStreamFor(context);
      writers.put(target.getPath(), w);
    }
    return w;
  }
}

/*
 * Provides the program's logging front end on top of SLF4J and logback. Each Log instance wraps
 * one Logger. Static methods send to a single installed logger or to a given LogContext, and
 * instance methods write to the wrapped logger. As a LogSink it counts stored, received and sent
 * mail messages, writes one line per message, and writes totals in flush. A static context string,
 * set through setContext, switches several branches. Message and pattern texts come from a string
 * table that the static initializer builds and decryptString resolves one entry at a time.
 */
package com.solvero.es;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.layout.TTLLLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.encoder.LayoutWrappingEncoder;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;

import javax.mail.internet.MimeUtility;

import com.solvero.mail.*;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one wrapped Logger plus per-instance message counters; static members hold the installed
 * logger and settings shared by every instance.
 */
public class Log implements LogSink {

    private static final String logPattern;

    public static final String fileSuffix;
    public static final String appenderName;
    private static final String listenerTag;
    private static final String headerText;
    private static final String contextName;
    /**
     * Starts as a table entry and is replaced by the local host name when the lookup in the static
     * initializer succeeds; it is written into the second line each constructor logs.
     */
    private static String hostName;
    /**
     * The separator, indentation and prefix are appended around the message id, subject and counts
     * in the per-message lines and in flush, so changing them changes every such line.
     */
    protected static String separator;
    protected static String indentation;
    protected static String prefix;

    // Scrambled string table, unscrambled lazily by decryptString().
    private static final String[] encodedStrings;
    /**
     * Cache parallel to encodedStrings: slot i stays null until decryptString first resolves entry
     * i, and from then on holds the interned result.
     */
    private static final String[] decodedStrings;

    static {
        // Sized for 35 entries; decodedStrings has the same size, so the index decryptString
        // computes must stay below 35.
        String[] table = new String[35];
        int count = 0;
        String source = "";
        int sourceLength = source.length();
        // Length of the first chunk; after that, each chunk's length is read from the character
        // just before it.
        char chunkLength = '\u0011';
        // Starts at -1 because the loop increments before reading, so the first chunk starts at
        // offset 0 and later chunks start just past their length character.
        int position = -1;
        int key = 26;
        boolean lastPart = false;
        setContext("");
        // Each chunk is prefixed by its length; the table is stored in two parts with different keys.
        while (sourceLength > 0) {
            position++;
            String chunk = source.substring(position, position + chunkLength);
            char[] chars = chunk.toCharArray();
            int index = 0;
            do {
                int salt;
                // The salt repeats every 7 characters, so each character is XORed with key ^ salt
                // at its position within the chunk.
                switch (index % 7) {
                    case 0: salt = 30; break;
                    case 1: salt = 50; break;
                    case 2: salt = 19; break;
                    case 3: salt = 31; break;
                    case 4: salt = 89; break;
                    case 5: salt = 9; break;
                    default: salt = 105;
                }
                // Example: at index 8, 8 % 7 = 1 picks salt 50, and with key 26 the character is
                // XORed with 26 ^ 50 = 40.
                chars[index] = (char) (chars[index] ^ (key ^ salt));
                index++;
            } while (index < chars.length);
            table[count++] = new String(chars).intern();
            position += chunkLength;
            // position now points at the next chunk's length character; the increment at the top
            // of the loop then steps past it.
            if (position < sourceLength) {
                chunkLength = source.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            // Switches once to the second source, resetting the position, the first chunk length
            // (12) and the key (25); the lastPart flag ends the loop after that part.
            lastPart = true;
            source = "";
            sourceLength = source.length();
            chunkLength = '\f';
            position = -1;
            key = 25;
        }
        encodedStrings = table;
        decodedStrings = new String[35];
        // These lookups must come after encodedStrings and decodedStrings are assigned, because
        // decryptString reads both arrays.
        contextName = decryptString(-26738, 29672);
        fileSuffix = decryptString(-26721, -13302);
        logPattern = decryptString(-26732, -25160);
        appenderName = decryptString(-26703, 32445);
        listenerTag = decryptString(-26730, 23490);
        headerText = decryptString(-26723, -2004);
        hostName = decryptString(-26704, -7301);
        separator = " ";
        indentation = "";
        prefix = "";
        try {
            // Any failure, including an unknown host, keeps the table value assigned just above.
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (Exception ignored) {
            // No problem if we can't determine the host name.
        }
    }

    /**
     * Ordered by severity from TRACE (0) to OFF (5), so a numeric comparison compares levels.
     */
    public static final int LEVEL_TRACE = 0;
    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_WARN = 3;
    public static final int LEVEL_ERROR = 4;
    public static final int LEVEL_OFF = 5;

    /**
     * The logger the static methods write to; volatile so a logger installed on one thread is seen
     * by the others, and each static method copies it to a local before checking it.
     */
    private static volatile Logger activeLogger;
    /**
     * Gives each logger built by createLogger its own name suffix, so LoggerFactory never hands
     * back a logger that already has an appender attached.
     */
    private static final AtomicLong loggerCounter = new AtomicLong();

    private final Logger logger;
    /**
     * True only for loggers built by createLogger here; flush detaches and stops their appenders,
     * while wrapped loggers keep theirs.
     */
    private final boolean additive;

    protected File file;
    /**
     * Counters for stored, received and sent messages; only the log methods increment them and
     * flush reports them without resetting them.
     */
    protected int messageCount = 0;
    protected int receivedCount = 0;
    protected int sentCount = 0;
    protected String lastState = "";

    /**
     * Opens a new logback file logger at targetPath and installs it as the static target; with
     * debug set, the logger level becomes DEBUG and the line pattern gets an extra part.
     */
    public Log(String targetPath, boolean debug) {
        this(createLogger(targetPath, debug), true, true);
    }

    /**
     * Common constructor for every creation path. When the static context is null it only stores
     * the logger and returns, so nothing is installed and no header lines are written.
     */
    private Log(Logger existingLogger, boolean additive, boolean setInstalled) {
        String context = Log.getContext();
        this.logger = existingLogger;
        this.additive = additive;
        if (context == null) return;
        if (setInstalled) {
            activeLogger = existingLogger;
        }
        // First header line: a fixed text around the program version.
        this.logger.info(decryptString(-26701, -18146) + Version.getVersion() + decryptString(-26733, -19480));
        // Second header line: host name, followed by a system property's value when the table
        // gives a non-empty property key, otherwise by nothing.
        this.logger.info(decryptString(-26742, -21129) + Log.hostName + decryptString(-26727, 8293) + (decryptString(-26745, -29085).isEmpty() ? "" : System.getProperty(decryptString(-26745, -29085))));
    }

    /**
     * Uses the absolute path, so the appender does not depend on the working directory at the time
     * it opens the file.
     */
    public Log(File targetFile, boolean debug) {
        this(targetFile.getAbsolutePath(), debug);
    }

    /**
     * Wraps a logger built elsewhere and installs it; since additive is false, flush leaves that
     * logger's appenders alone.
     */
    public Log(Logger existingLogger) {
        this(existingLogger, false, true);
    }

    /**
     * Like the path constructor but does not install, so the static methods keep writing to
     * whatever logger was installed before.
     */
    public static Log openFile(String targetPath, boolean debug) {
        return new Log(createLogger(targetPath, debug), true, false);
    }

    /**
     * Wraps without installing or taking over the appenders; only the instance methods reach this
     * logger.
     */
    public static Log wrapLogger(Logger existingLogger) {
        return new Log(existingLogger, false, false);
    }

    public static Log openNewFile(File baseFile, boolean debug) {
        // Reserves a file name that does not exist yet by creating an empty file (see
        // createUniqueFile), then opens the logger on it. The name is the base name plus a fixed
        // suffix and extension.
        File actualFile = Log.createUniqueFile(baseFile.getParentFile(), baseFile.getName() + decryptString(-26722, -8275), decryptString(-26734, 17270));
        return new Log(actualFile, debug);
    }

    /**
     * Unlike the constructors, this installs the logger without looking at the static context. It
     * also hands the logger to another class's static log field.
     */
    public void install() {
        Emailchemy.log = this.logger;
        activeLogger = this.logger;
    }

    /**
     * Calls toString on the message, so a null message fails here and never reaches the logger.
     */
    public static final void traceObject(Object message) {
        String context = Log.getContext();
        Logger active = activeLogger;
        // A call is dropped only when a context is set and no logger is installed.
        if (context != null && active == null) return;
        active.trace(message.toString());
    }

    /**
     * Sends to the given LogContext; only when a context is set and none is given does the call
     * fall back to the static installed logger.
     */
    public static final void traceStringTo(LogContext context, String message) {
        String debugContext = Log.getContext();
        LogContext activeContext = context;
        if (debugContext != null && activeContext == null) {
            Log.trace(message);
            return;
        }
        activeContext.trace(message);
    }

    public static final void traceObjectTo(LogContext context, Object message) {
        String debugContext = Log.getContext();
        LogContext activeContext = context;
        if (debugContext != null && activeContext == null) {
            Log.traceObject(message);
            return;
        }
        activeContext.traceObject(message);
    }

    public static final void trace(String message) {
        String context = Log.getContext();
        Logger active = activeLogger;
        if (context != null && active == null) return;
        active.trace(message);
    }

    public static final void debug(String message) {
        String context = Log.getContext();
        Logger active = activeLogger;
        if (context != null && active == null) return;
        active.debug(message);
    }

    /**
     * Logs with an empty message so that the throwable and its stack trace carry the whole entry.
     */
    public static final void debugThrowable(Throwable exception) {
        String context = Log.getContext();
        Logger active = activeLogger;
        if (context != null && active == null) return;
        active.debug("", exception);
    }

    public static final void debugStringTo(LogContext context, String message) {
        String debugContext = Log.getContext();
        LogContext activeContext = context;
        if (debugContext != null && activeContext == null) {
            Log.debug(message);
            return;
        }
        activeContext.debug(message);
    }

    public static final void debugThrowableTo(LogContext context, Throwable exception) {
        String debugContext = Log.getContext();
        LogContext activeContext = context;
        if (debugContext != null && activeContext == null) {
            Log.debugThrowable(exception);
            return;
        }
        activeContext.debugThrowable(exception);
    }

    public static final void info(String message) {
        String context = Log.getContext();
        Logger active = activeLogger;
        if (context != null && active == null) return;
        active.info(message);
    }

    public static final void infoTo(LogContext context, String message) {
        String debugContext = Log.getContext();
        LogContext activeContext = context;
        if (debugContext != null && activeContext == null) {
            Log.info(message);
            return;
        }
        activeContext.info(message);
    }

    public static final void warnThrowable(Throwable exception) {
        String context = Log.getContext();
        Logger active = activeLogger;
        if (context != null && active == null) return;
        active.warn("", exception);
    }

    public static final void warn(String message) {
        String context = Log.getContext();
        Logger active = activeLogger;
        if (context != null && active == null) return;
        active.warn(message);
    }

    public static final void warnWithThrowable(String message, Throwable exception) {
        String context = Log.getContext();
        Logger active = activeLogger;
        if (context != null && active == null) return;
        active.warn(message, exception);
    }

    public static final void warnThrowableTo(LogContext context, Throwable exception) {
        String debugContext = Log.getContext();
        LogContext activeContext = context;
        if (debugContext != null && activeContext == null) {
            Log.warnThrowable(exception);
            return;
        }
        activeContext.warnThrowable(exception);
    }

    public static final void warnStringTo(LogContext context, String message) {
        String debugContext = Log.getContext();
        LogContext activeContext = context;
        if (debugContext != null && activeContext == null) {
            Log.warn(message);
            return;
        }
        activeContext.warn(message);
    }

    public static final void warnWithThrowableTo(LogContext context, String message, Throwable throwable) {
        String debugContext = Log.getContext();
        LogContext activeContext = context;
        if (debugContext != null && activeContext == null) {
            Log.warnWithThrowable(message, throwable);
            return;
        }
        activeContext.warnWithThrowable(message, throwable);
    }

    public static final void error(Throwable exception) {
        String context = Log.getContext();
        Logger active = activeLogger;
        if (context != null && active == null) return;
        active.error("", exception);
    }

    public static final void errorMessage(String message) {
        String context = Log.getContext();
        Logger active = activeLogger;
        if (context != null && active == null) return;
        active.error(message);
    }

    public static final void errorWithThrowable(String message, Throwable exception) {
        String context = Log.getContext();
        Logger active = activeLogger;
        if (context != null && active == null) return;
        active.error(message, exception);
    }

    public static final void errorThrowableTo(LogContext context, Throwable exception) {
        String debugContext = Log.getContext();
        LogContext activeContext = context;
        if (debugContext != null && activeContext == null) {
            Log.error(exception);
            return;
        }
        activeContext.errorThrowable(exception);
    }

    public static final void errorStringTo(LogContext context, String message) {
        String debugContext = Log.getContext();
        LogContext activeContext = context;
        if (debugContext != null && activeContext == null) {
            Log.errorMessage(message);
            return;
        }
        activeContext.error(message);
    }

    public static final void errorWithThrowableTo(LogContext context, String message, Throwable exception) {
        String debugContext = Log.getContext();
        LogContext activeContext = context;
        if (debugContext != null && activeContext == null) {
            Log.errorWithThrowable(message, exception);
            return;
        }
        activeContext.errorWithThrowable(message, exception);
    }

    /**
     * Overloads that take a LogContext and only forward to the matching ...To method, so the
     * fallback rule there applies to them too.
     */
    public static final void warn(LogContext context, String message) {
        warnStringTo(context, message);
    }

    public static final void warn(LogContext context, String message, Throwable throwable) {
        warnWithThrowableTo(context, message, throwable);
    }

    public static final void warn(LogContext context, Throwable exception) {
        warnThrowableTo(context, exception);
    }

    public static final void error(LogContext context, Throwable exception) {
        errorThrowableTo(context, exception);
    }

    public static final void error(LogContext context, String message, Throwable exception) {
        errorWithThrowableTo(context, message, exception);
    }

    public static final void debug(LogContext context, String message) {
        debugStringTo(context, message);
    }

    /**
     * Instance methods write straight to this object's logger, whether or not it is installed and
     * whatever the static context is.
     */
    public void traceObj(Object message) {
        this.logger.trace(message.toString());
    }

    public void traceMessage(String message) {
        this.logger.trace(message);
    }

    public void debugMessage(String message) {
        this.logger.debug(message);
    }

    public void debugOnlyThrowable(Throwable throwable) {
        this.logger.debug("", throwable);
    }

    public void infoMessage(String message) {
        this.logger.info(message);
    }

    public void warnOnlyThrowable(Throwable throwable) {
        this.logger.warn("", throwable);
    }

    public void warnMessage(String message) {
        this.logger.warn(message);
    }

    public void warnMessageThrowable(String message, Throwable throwable) {
        this.logger.warn(message, throwable);
    }

    public void errorOnlyThrowable(Throwable throwable) {
        this.logger.error("", throwable);
    }

    public void errorMessageOnly(String message) {
        this.logger.error(message);
    }

    public void errorMessageThrowable(String message, Throwable throwable) {
        this.logger.error(message, throwable);
    }

    /**
     * Builds a file logger: a pattern encoder, a FileAppender on targetPath, and a freshly named
     * logback logger. Both the encoder and the appender are started before use, since logback
     * components do not work until started.
     */
    private static Logger createLogger(String targetPath, boolean debug) {
        String context = Log.getContext();
        String chatter = "";
        if (debug) {
            // Debug mode inserts an extra pattern piece between the fixed head and tail of the
            // line pattern.
            chatter = decryptString(-26747, -29131);
        }
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setPattern(decryptString(-26731, -31875) + chatter + decryptString(-26724, 20150));
        encoder.setContext(loggerContext);
        encoder.start();
        FileAppender<ILoggingEvent> fileAppender = new FileAppender<>();
        fileAppender.setFile(targetPath);
        // Falls back to logback's default layout if the joined pattern comes out empty.
        fileAppender.setEncoder(encoder.getPattern().isEmpty() ? defaultEncoder(loggerContext) : encoder);
        fileAppender.setContext(loggerContext);
        fileAppender.start();
        // Logger names are the class name, a fixed separator and the next counter value, so names
        // differ on the first, second and later calls, and every file gets its own logger.
        ch.qos.logback.classic.Logger created = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Log.class.getName() + decryptString(-26743, 1012) + loggerCounter.incrementAndGet());
        created.addAppender(fileAppender);
        // INFO is the base level; debug raises it to DEBUG only when a context is set.
        created.setLevel(Level.INFO);
        // With no context the logger keeps its default additivity, so its events also reach the
        // appenders of its ancestor loggers.
        if (context == null) return created;
        if (debug) created.setLevel(Level.DEBUG);
        // Stops events from also reaching ancestor loggers such as root, so each line is written
        // only to this file.
        created.setAdditive(false);
        return created;
    }

    // logback's own default layout, for an empty pattern
    private static LayoutWrappingEncoder<ILoggingEvent> defaultEncoder(LoggerContext loggerContext) {
        // The layout gets the context and is started before being wrapped, and the encoder is
        // started last; the appender receives it as an already running encoder.
        TTLLLayout layout = new TTLLLayout();
        layout.setContext(loggerContext);
        layout.start();
        LayoutWrappingEncoder<ILoggingEvent> encoder = new LayoutWrappingEncoder<>();
        encoder.setLayout(layout);
        encoder.setContext(loggerContext);
        encoder.start();
        return encoder;
    }

    /**
     * Tries fileName+extension first, then fileName+1+extension, fileName+2+extension and so on.
     * Example: if "x.log" and "x1.log" exist, "x2.log" is created and returned. Files.createFile
     * fails if the file already exists and otherwise creates it, so checking and creating are one
     * step and two callers cannot get the same name.
     */
    private static File createUniqueFile(File parentDir, String fileName, String extension) {
        int maxNum = 1;
        File targetFile = new File(parentDir, fileName + extension);
        while (true) {
            try {
                Files.createFile(targetFile.toPath());
                return targetFile;
            } catch (FileAlreadyExistsException alreadyExists) {
                // The number is placed between the name and the extension, and the counter only
                // rises, so every name is tried at most once.
                targetFile = new File(parentDir, fileName + maxNum + extension);
                maxNum++;
            } catch (IOException io) {
                // Any other I/O failure, such as a missing or read-only directory, ends the search
                // with an unchecked exception that includes the path.
                throw new IllegalStateException(decryptString(-26744, 4642) + targetFile, io);
            }
        }
    }

    /**
     * Passes the file's name and eventArg as the two SLF4J arguments to a fixed message. Writes
     * nothing when no logger is installed.
     */
    public static void logFileEvent(File affectedFile, String eventArg, boolean verbose) {
        String context = Log.getContext();
        Logger active = activeLogger;
        if (active == null) return;
        // Verbose with a context set writes only the verbose form. Verbose without a context
        // writes both forms, and non-verbose writes only the plain form.
        if (verbose) {
            activeLogger.info(decryptString(-26737, 9605), affectedFile.getName(), eventArg);
            if (context != null) return;
        }
        activeLogger.info(decryptString(-26748, -20450), affectedFile.getName(), eventArg);
    }

    /**
     * Same fallback rule as the other ...To methods: the static logFileEvent is used only when a
     * context is set and no LogContext is given.
     */
    public static void logFileEventTo(LogContext context, File affectedFile, String eventArg, boolean verbose) {
        String debugContext = Log.getContext();
        LogContext activeContext = context;
        if (debugContext != null && activeContext == null) {
            Log.logFileEvent(affectedFile, eventArg, verbose);
            return;
        }
        activeContext.logFileEvent(affectedFile, eventArg, verbose);
    }

    /**
     * Instance version of logFileEvent with the same verbose and context branching, written to
     * this object's logger.
     */
    public void logFileEventMessage(File affectedFile, String eventArg, boolean verbose) {
        String context = Log.getContext();
        if (verbose) {
            this.logger.info(decryptString(-26749, 12547), affectedFile.getName(), eventArg);
            if (context != null) return;
        }
        this.logger.info(decryptString(-26725, 6269), affectedFile.getName(), eventArg);
    }

    /**
     * The LogSink settings for size, age, subject and output file have no effect in this class.
     */
    @Override
    public void setMaxSize(long maxSizeBytes) {
    }

    @Override
    public void setMaxAge(long maxAgeMillis) {
    }

    @Override
    public void setSubject(String prefix) {
    }

    /**
     * Always reports 0 and not the message counters.
     */
    @Override
    public long getCount() {
        return 0;
    }

    /**
     * Always reports false, whatever logger is wrapped.
     */
    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void setOutputFile(File targetFile) {
    }

    @Override
    public void setFile(File targetFile) {
        // Records the new file and clears lastState, then logs a line naming the file.
        this.file = targetFile;
        this.lastState = "";
        this.logger.info(decryptString(-26735, 10488) + this.file);
    }

    @Override
    public void logException(ErrorEvent errorInfo) {
        // The event's detail is added to a fixed text, and the event itself is passed as the
        // second logger argument.
        this.logger.warn(decryptString(-26740, -3059) + errorInfo.getDetail(), errorInfo);
    }

    @Override
    public void logMessageStored(MailMessage message, HashedFile storedPart) {
        // Counted before anything else, so a message is counted even if building its line fails
        // later.
        this.messageCount++;
        String context = Log.getContext();
        String subject;
        try {
            // MimeUtility.decodeText turns RFC 2047 encoded words into plain text, e.g.
            // "=?UTF-8?Q?Caf=C3=A9?=" becomes "Café". On any failure the raw subject is logged
            // instead.
            subject = decode(message.getSubject());
        } catch (Throwable decodeFail) {
            subject = message.getSubject();
        }
        StringBuilder logMessage = new StringBuilder();
        // Line layout: fixed head, message id, prefix and separator, subject, prefix and
        // separator, then a fixed label and, with a context set, a location.
        logMessage.append(decryptString(-26739, 32315));
        logMessage.append(message.getMessageId())
                .append(Log.prefix).append(Log.separator);
        logMessage.append(subject)
                .append(Log.prefix).append(Log.separator);
        logMessage.append(decryptString(-26751, 10284));
        if (context != null) {
            // When the stored part's context label equals a fixed label, a fixed text is written
            // in place of the stored path.
            if (storedPart.getContext().getLabel().equals(decryptString(-26736, 20653))) {
                logMessage.append(decryptString(-26741, 9719));
            } else {
                logMessage.append(storedPart.getPath());
            }
        }
        this.logger.info(logMessage.toString());
        // When ArrayHelper has no values, the static context is set to an empty string. That is
        // non-null, so later context checks take their context-set branches.
        if (ArrayHelper.getValues() == null) setContext("");
    }

    @Override
    public void logMessageReceived(MailMessage message) {
        // Writes the message id and decoded subject after a fixed head, without the location part
        // that stored messages get.
        this.receivedCount++;
        String subject;
        try {
            subject = decode(message.getSubject());
        } catch (Throwable decodeFail) {
            subject = message.getSubject();
        }
        StringBuilder logMessage = new StringBuilder();
        logMessage.append(decryptString(-26729, -8470));
        logMessage.append(message.getMessageId())
                .append(Log.prefix).append(Log.separator);
        logMessage.append(subject);
        this.logger.info(logMessage.toString());
    }

    @Override
    public void logMessageSent(MailMessage message) {
        // Same layout as logMessageReceived with a different head text and its own counter.
        this.sentCount++;
        String subject;
        try {
            subject = decode(message.getSubject());
        } catch (Throwable decodeFail) {
            subject = message.getSubject();
        }
        StringBuilder logMessage = new StringBuilder();
        logMessage.append(decryptString(-26728, 26937));
        logMessage.append(message.getMessageId())
                .append(Log.prefix).append(Log.separator);
        logMessage.append(subject);
        this.logger.info(logMessage.toString());
    }

    /**
     * Writes the totals and then releases resources; the rotate flag does not change what happens
     * here.
     */
    @Override
    public void flush(boolean rotate) {
        StringBuilder summary = new StringBuilder();
        // Stored-count line: fixed text, indentation, separator, count and a trailing text; with
        // the default empty indentation and a single-space separator, a count of 12 appears as "
        // 12" after the head.
        summary.append(decryptString(-26752, 27133)).append(Log.indentation).append(Log.separator).append(this.messageCount).append(decryptString(-26746, -9799));
        this.logger.info(summary.toString());
        String context = Log.getContext();
        summary = new StringBuilder();
        // The received count is always written; the sent-count line below is written only when a
        // context is set.
        summary.append(this.receivedCount).append(decryptString(-26750, 18483));
        this.logger.info(summary.toString());
        summary = new StringBuilder();
        summary.append(this.sentCount).append(decryptString(-26726, 6258));
        if (context != null) {
            this.logger.info(summary.toString());
            // Uninstalls this logger only if it is the installed one, so static calls stop sending
            // to a logger whose appenders are about to be stopped; another installed logger is
            // left in place.
            if (activeLogger == this.logger) {
                activeLogger = null;
            }
        }
        // Loggers created for a file own their appenders and release them here.
        if (this.additive && (context == null || this.logger instanceof ch.qos.logback.classic.Logger)) {
            ((ch.qos.logback.classic.Logger) this.logger).detachAndStopAllAppenders();
        }
        // Without a context, ArrayHelper gets a fresh three-element array of zeros.
        if (context == null) ArrayHelper.setValues(new int[3]);
    }

    /**
     * Thin wrapper so the three message methods can share one decode call; its exceptions are
     * caught by those callers.
     */
    private static String decode(String encodedName) throws java.io.UnsupportedEncodingException {
        return MimeUtility.decodeText(encodedName);
    }

    /**
     * A null argument changes behaviour across the class: constructors skip installing and header
     * lines, and the static methods take their no-context branches.
     */
    public static void setContext(String settingsPath) {
        context = settingsPath;
    }

    public static String getContext() {
        return context;
    }

    /**
     * Declared without an initializer on purpose: Java runs static initializers in source order,
     * so the setContext call in the static block sets this field and nothing later resets it.
     * Adding "= null" here would clear that value once the static block has run.
     */
    private static String context;

    /**
     * Returns table entry idx, decoding it on first use and caching it in decodedStrings. An entry
     * that is null or empty gives "".
     */
    private static String decryptString(int keyA, int keyB) {
        // keyA selects the slot. Example: -26738 is 0xFFFF978E, and XOR with 0xFFFF9791 gives
        // 0x1F, so slot 31; -26752 gives slot 17.
        int idx = (keyA ^ 0xffff9791) & 0xffff;
        if (encodedStrings[idx] == null || encodedStrings[idx].isEmpty()) return "";
        if (decodedStrings[idx] == null) {
            char[] chars = encodedStrings[idx].toCharArray();
            int mask = 0;
            // The low byte of the entry's first character picks a base value from this fixed
            // 256-case table; the default covers 255.
            switch (chars[0] & 0xff) {
                case 0: mask = 48; break;
                case 1: mask = 199; break;
                case 2: mask = 143; break;
                case 3: mask = 63; break;
                case 4: mask = 7; break;
                case 5: mask = 174; break;
                case 6: mask = 122; break;
                case 7: mask = 56; break;
                case 8: mask = 106; break;
                case 9: mask = 195; break;
                case 10: mask = 136; break;
                case 11: mask = 96; break;
                case 12: mask = 82; break;
                case 13: mask = 177; break;
                case 14: mask = 12; break;
                case 15: mask = 83; break;
                case 16: mask = 72; break;
                case 17: mask = 74; break;
                case 18: mask = 40; break;
                case 19: mask = 116; break;
                case 20: mask = 71; break;
                case 21: mask = 98; break;
                case 22: mask = 211; break;
                case 23: mask = 209; break;
                case 24: mask = 43; break;
                case 25: mask = 57; break;
                case 26: mask = 69; break;
                case 27: mask = 239; break;
                case 28: mask = 240; break;
                case 29: mask = 222; break;
                case 30: mask = 112; break;
                case 31: mask = 232; break;
                case 32: mask = 14; break;
                case 33: mask = 49; break;
                case 34: mask = 227; break;
                case 35: mask = 119; break;
                case 36: mask = 32; break;
                case 37: mask = 165; break;
                case 38: mask = 20; break;
                case 39: mask = 192; break;
                case 40: mask = 4; break;
                case 41: mask = 88; break;
                case 42: mask = 236; break;
                case 43: mask = 246; break;
                case 44: mask = 233; break;
                case 45: mask = 16; break;
                case 46: mask = 238; break;
                case 47: mask = 234; break;
                case 48: mask = 189; break;
                case 49: mask = 248; break;
                case 50: mask = 187; break;
                case 51: mask = 150; break;
                case 52: mask = 156; break;
                case 53: mask = 229; break;
                case 54: mask = 1; break;
                case 55: mask = 78; break;
                case 56: mask = 92; break;
                case 57: mask = 154; break;
                case 58: mask = 162; break;
                case 59: mask = 183; break;
                case 60: mask = 127; break;
                case 61: mask = 237; break;
                case 62: mask = 255; break;
                case 63: mask = 114; break;
                case 64: mask = 68; break;
                case 65: mask = 210; break;
                case 66: mask = 204; break;
                case 67: mask = 107; break;
                case 68: mask = 221; break;
                case 69: mask = 101; break;
                case 70: mask = 131; break;
                case 71: mask = 184; break;
                case 72: mask = 212; break;
                case 73: mask = 21; break;
                case 74: mask = 99; break;
                case 75: mask = 94; break;
                case 76: mask = 164; break;
                case 77: mask = 61; break;
                case 78: mask = 152; break;
                case 79: mask = 24; break;
                case 80: mask = 202; break;
                case 81: mask = 75; break;
                case 82: mask = 132; break;
                case 83: mask = 172; break;
                case 84: mask = 0; break;
                case 85: mask = 109; break;
                case 86: mask = 205; break;
                case 87: mask = 223; break;
                case 88: mask = 25; break;
                case 89: mask = 104; break;
                case 90: mask = 108; break;
                case 91: mask = 224; break;
                case 92: mask = 19; break;
                case 93: mask = 235; break;
                case 94: mask = 159; break;
                case 95: mask = 53; break;
                case 96: mask = 231; break;
                case 97: mask = 144; break;
                case 98: mask = 67; break;
                case 99: mask = 55; break;
                case 100: mask = 54; break;
                case 101: mask = 160; break;
                case 102: mask = 186; break;
                case 103: mask = 139; break;
                case 104: mask = 95; break;
                case 105: mask = 39; break;
                case 106: mask = 215; break;
                case 107: mask = 168; break;
                case 108: mask = 50; break;
                case 109: mask = 93; break;
                case 110: mask = 208; break;
                case 111: mask = 175; break;
                case 112: mask = 111; break;
                case 113: mask = 181; break;
                case 114: mask = 115; break;
                case 115: mask = 10; break;
                case 116: mask = 166; break;
                case 117: mask = 147; break;
                case 118: mask = 6; break;
                case 119: mask = 203; break;
                case 120: mask = 145; break;
                case 121: mask = 157; break;
                case 122: mask = 217; break;
                case 123: mask = 253; break;
                case 124: mask = 138; break;
                case 125: mask = 228; break;
                case 126: mask = 194; break;
                case 127: mask = 226; break;
                case 128: mask = 91; break;
                case 129: mask = 126; break;
                case 130: mask = 201; break;
                case 131: mask = 170; break;
                case 132: mask = 191; break;
                case 133: mask = 87; break;
                case 134: mask = 197; break;
                case 135: mask = 52; break;
                case 136: mask = 80; break;
                case 137: mask = 86; break;
                case 138: mask = 9; break;
                case 139: mask = 77; break;
                case 140: mask = 2; break;
                case 141: mask = 11; break;
                case 142: mask = 97; break;
                case 143: mask = 244; break;
                case 144: mask = 158; break;
                case 145: mask = 15; break;
                case 146: mask = 79; break;
                case 147: mask = 140; break;
                case 148: mask = 155; break;
                case 149: mask = 89; break;
                case 150: mask = 245; break;
                case 151: mask = 247; break;
                case 152: mask = 133; break;
                case 153: mask = 190; break;
                case 154: mask = 113; break;
                case 155: mask = 249; break;
                case 156: mask = 42; break;
                case 157: mask = 142; break;
                case 158: mask = 84; break;
                case 159: mask = 41; break;
                case 160: mask = 171; break;
                case 161: mask = 213; break;
                case 162: mask = 180; break;
                case 163: mask = 250; break;
                case 164: mask = 151; break;
                case 165: mask = 17; break;
                case 166: mask = 242; break;
                case 167: mask = 28; break;
                case 168: mask = 121; break;
                case 169: mask = 146; break;
                case 170: mask = 47; break;
                case 171: mask = 173; break;
                case 172: mask = 60; break;
                case 173: mask = 62; break;
                case 174: mask = 23; break;
                case 175: mask = 37; break;
                case 176: mask = 5; break;
                case 177: mask = 27; break;
                case 178: mask = 45; break;
                case 179: mask = 123; break;
                case 180: mask = 66; break;
                case 181: mask = 188; break;
                case 182: mask = 64; break;
                case 183: mask = 185; break;
                case 184: mask = 85; break;
                case 185: mask = 200; break;
                case 186: mask = 218; break;
                case 187: mask = 120; break;
                case 188: mask = 46; break;
                case 189: mask = 76; break;
                case 190: mask = 148; break;
                case 191: mask = 176; break;
                case 192: mask = 110; break;
                case 193: mask = 103; break;
                case 194: mask = 149; break;
                case 195: mask = 125; break;
                case 196: mask = 251; break;
                case 197: mask = 105; break;
                case 198: mask = 219; break;
                case 199: mask = 196; break;
                case 200: mask = 153; break;
                case 201: mask = 178; break;
                case 202: mask = 73; break;
                case 203: mask = 18; break;
                case 204: mask = 214; break;
                case 205: mask = 102; break;
                case 206: mask = 30; break;
                case 207: mask = 135; break;
                case 208: mask = 100; break;
                case 209: mask = 241; break;
                case 210: mask = 33; break;
                case 211: mask = 216; break;
                case 212: mask = 161; break;
                case 213: mask = 141; break;
                case 214: mask = 22; break;
                case 215: mask = 34; break;
                case 216: mask = 29; break;
                case 217: mask = 134; break;
                case 218: mask = 130; break;
                case 219: mask = 26; break;
                case 220: mask = 254; break;
                case 221: mask = 206; break;
                case 222: mask = 179; break;
                case 223: mask = 13; break;
                case 224: mask = 90; break;
                case 225: mask = 207; break;
                case 226: mask = 252; break;
                case 227: mask = 198; break;
                case 228: mask = 3; break;
                case 229: mask = 65; break;
                case 230: mask = 59; break;
                case 231: mask = 58; break;
                case 232: mask = 220; break;
                case 233: mask = 129; break;
                case 234: mask = 169; break;
                case 235: mask = 44; break;
                case 236: mask = 193; break;
                case 237: mask = 8; break;
                case 238: mask = 118; break;
                case 239: mask = 230; break;
                case 240: mask = 137; break;
                case 241: mask = 31; break;
                case 242: mask = 163; break;
                case 243: mask = 51; break;
                case 244: mask = 225; break;
                case 245: mask = 182; break;
                case 246: mask = 70; break;
                case 247: mask = 124; break;
                case 248: mask = 36; break;
                case 249: mask = 128; break;
                case 250: mask = 243; break;
                case 251: mask = 81; break;
                case 252: mask = 38; break;
                case 253: mask = 117; break;
                case 254: mask = 167; break;
                default: mask = 35;
            }
            int base = mask;
            // Two 8-bit starting keys come from keyB minus the base, wrapped into 0..255. Example:
            // keyB -31875 is 0x837D, and a base of 0x90 gives k = 0x7D - 0x90 + 256 = 0xED and b =
            // 0x83 - 0x90 + 256 = 0xF3.
            int k = ((keyB & 0xFF) - base);
            if (k < 0) k += 256;
            int b = (((keyB & 0xFFFF) >>> 8) - base);
            if (b < 0) b += 256;
            // Even positions use k and odd positions use b, so the two streams run independently.
            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ k);
                    // Each key is rotated left by 5 within 8 bits and then XORed with the
                    // character just produced, so later characters depend on earlier output.
                    // Example: k = 0xED becomes 0xBD ^ that character.
                    k = ((k << 5 | k >>> 3) ^ chars[i]) & 0xFF;
                } else {
                    chars[i] = (char) (chars[i] ^ b);
                    b = ((b << 5 | b >>> 3) ^ chars[i]) & 0xFF;
                }
            }
            // Interned and cached, so later calls for the same slot return the same String
            // instance without decoding again.
            decodedStrings[idx] = new String(chars).intern();
        }
        return decodedStrings[idx];
    }
}

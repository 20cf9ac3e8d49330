/*
 * Sends one job's log messages either to the job's own log or to the program-wide static log, and
 * serves the job's settings. Each method makes the same choice: a non-null job log gets the call,
 * otherwise the static Log method of the same level does.
 */
package com.solvero.mail;

import java.io.File;

import com.solvero.es.Log;

/**
 * The settings and the log of one job. Messages go to the job's log when it
 * has one, else to the program's log.
 */
public class LogContext {

  /**
   * May be null, in which case getSettings falls back to the program's preferences.
   */
  private final Settings settings;
  /**
   * Null when the context was built without a log; all output then goes to the static Log.
   */
  private final Log log;

  public LogContext(Settings settings) {
    this(settings, null);
  }

  public LogContext(Settings settings, Log log) {
    this.settings = settings;
    this.log = log;
  }

  public Settings getSettings() {
    // The fallback is looked up on every call, not stored in the context.
    return settings == null ? Emailchemy.getPrefs() : settings;
  }

  /** Cleans up after a job, as the program does after its own. */
  public void refresh() {
    // Acts on program-wide state, not on anything held by this context.
    Emailchemy.refreshState();
  }

  public void trace(String message) {
    if (log != null) log.traceMessage(message); else Log.trace(message);
  }

  public void traceObject(Object message) {
    if (log != null) log.traceObj(message); else Log.traceObject(message);
  }

  public void debug(String message) {
    if (log != null) log.debugMessage(message); else Log.debug(message);
  }

  public void debugThrowable(Throwable t) {
    if (log != null) log.debugOnlyThrowable(t); else Log.debugThrowable(t);
  }

  public void info(String message) {
    if (log != null) log.infoMessage(message); else Log.info(message);
  }

  public void warn(String message) {
    if (log != null) log.warnMessage(message); else Log.warn(message);
  }

  public void warnThrowable(Throwable t) {
    if (log != null) log.warnOnlyThrowable(t); else Log.warnThrowable(t);
  }

  public void warnWithThrowable(String message, Throwable t) {
    if (log != null) log.warnMessageThrowable(message, t); else Log.warnWithThrowable(message, t);
  }

  public void error(String message) {
    if (log != null) log.errorMessageOnly(message); else Log.errorMessage(message);
  }

  public void errorThrowable(Throwable t) {
    // The static fallback for a bare throwable at error level is Log.error; the method names on
    // the two sides differ, but each pair keeps the same level.
    if (log != null) log.errorOnlyThrowable(t); else Log.error(t);
  }

  public void errorWithThrowable(String message, Throwable t) {
    if (log != null) log.errorMessageThrowable(message, t); else Log.errorWithThrowable(message, t);
  }

  public void logFileEvent(File f, String event, boolean verbose) {
    if (log != null) log.logFileEventMessage(f, event, verbose); else Log.logFileEvent(f, event, verbose);
  }
}

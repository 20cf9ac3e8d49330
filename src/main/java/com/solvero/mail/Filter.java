package com.solvero.mail;

/**
 * Decides which file names a task takes.
 */
public interface Filter {
  boolean accepts(String fileName);
}

package com.solvero.mail;

/**
 * Something a directory walk lists folders for.
 */
public interface FileSource {
}

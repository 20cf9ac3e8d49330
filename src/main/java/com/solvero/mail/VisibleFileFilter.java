package com.solvero.mail;

import java.io.File;
import java.io.FileFilter;

/**
 * Implementation of FileFilter that accepts directories. Outside strict
 * mode a directory is only accepted if it is neither hidden nor starts
 * with ".".
 */
class VisibleFileFilter implements FileFilter {
    @Override
    public boolean accept(final File file) {
        // Strict mode accepts every directory, including hidden ones and names beginning with ".".
        if (TreeNode.isStrict()) {
            return file.isDirectory();
        }

        if (!file.isDirectory()) {
            return false;
        }

        // Outside strict mode, hidden directories are rejected even when the name lacks a leading
        // dot.
        if (file.isHidden()) {
            return false;
        }

        return !file.getName().startsWith(".");
    }
}

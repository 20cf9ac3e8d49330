/*
 * Accepts only non-hidden directories; when StateFlags.getFlags() returns non-null it instead
 * accepts exactly the hidden entries.
 */
package com.solvero.mail;

import java.io.File;
import java.io.FileFilter;

class VisibleDirectoryFilter implements FileFilter{

    
    final FileSource source;

    VisibleDirectoryFilter(FileSource source) {
        this.source=source;
    }

    @Override
    public boolean accept(File pathname) {
        int[] flags = StateFlags.getFlags();
        // Hidden entries are rejected before isDirectory is checked.
        boolean result = pathname.isHidden(); 
        if (flags == null) {
            if (result) { 
                return false; 
            }
            result = pathname.isDirectory();
        }
        return result;
    }
    
}

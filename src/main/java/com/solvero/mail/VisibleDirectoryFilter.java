package com.solvero.mail;

import java.io.File;
import java.io.FileFilter;

class VisibleDirectoryFilter implements FileFilter{

    
    final FileSource source;

    VisibleDirectoryFilter(FileSource p) {
        source=p;
    }

    @Override
    public boolean accept(File pathname) {
        int[] _F = StateFlags.getFlags();
        boolean _b = pathname.isHidden(); 
        if (_F == null) {
            if (_b) { 
                return false; 
            }
            _b = pathname.isDirectory();
        }
        return _b;
    }
    
}

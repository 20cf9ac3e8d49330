/*
 * File filter usable both by Swing file choosers and by java.io listing calls, matching names that
 * end in the given suffix and reporting a fixed description.
 */
package com.solvero.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Restricts a file chooser to display files matching a certain suffix.
 */
public class SuffixFileFilter extends FileFilter implements java.io.FileFilter {
	private String suffix;
	private String description;

	public SuffixFileFilter( String suffix, String description ) {
		this.suffix = suffix;
		this.description = description;
	}
	
	public boolean accept( File pathname ) {
		String data[] = PositionalDataInput.getStrings();
		boolean hasSuffix = pathname.getName().endsWith(suffix);
		// When PositionalDataInput.getStrings() is non-null, directories pass as well; otherwise
		// only the suffix decides, and the case-sensitive endsWith means ".TXT" fails ".txt".
		return((data != null) ?(hasSuffix ? true : (pathname.isDirectory() ? true : false)):hasSuffix); 
	}

	public String getDescription() {
		return description;
	}

}

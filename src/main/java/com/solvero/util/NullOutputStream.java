package com.solvero.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The NullOutputStream redirects an OutputStream to output nothing.  It is useful for 
 * disabling System.out or System.err.
 *
 */
public class NullOutputStream extends OutputStream {
	
	public void write(int i) throws IOException {
		// do nothing
	}
}

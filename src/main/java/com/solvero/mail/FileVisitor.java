package com.solvero.mail;

import java.io.File;

/**
 * Callback that is notified when processing starts and for each file.
 */
public interface FileVisitor {
	/**
	 * Called when processing starts, ahead of the per-file callbacks.
	 */
	void onStart();
	void onFile(File mBoxFile);
}

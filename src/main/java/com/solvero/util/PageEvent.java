/*
 * Event carrying a source object and an int value that stays 0, equal to NONE, since nothing here
 * sets it.
 */
package com.solvero.util;

import java.util.EventObject;

public class PageEvent extends EventObject {
	private int value = 0;
	public static final int NONE = 0;
	private static final long serialVersionUID = 1L;
	public PageEvent (Object source) {
		super(source);
	}
	public int getValue() { return this.value; }
}

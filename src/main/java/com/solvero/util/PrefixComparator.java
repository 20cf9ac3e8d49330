/*
 * Compares two objects by handing the first length characters of each one's string to a wrapped
 * comparator.
 */
package com.solvero.util;

/**
 * This class compares two strings, ignoring characters past a certain length.
 */
public class PrefixComparator implements ObjectComparator {

	private int length;
	private ObjectComparator comparator;
	
	public PrefixComparator( int length, ObjectComparator comparator ) {
		this.length = length;
		this.comparator = comparator;
	}

	public int compare( Object item1, Object item2 ) {
		String text1 = item1.toString();
		String text2 = item2.toString();
		// Math.min keeps substring in range for short strings: with length 3, "ab" stays "ab"
		// while "abcd" becomes "abc".
		return(comparator.compare(text1.substring(0, Math.min(length, text1.length())), text2.substring(0, Math.min(length, text2.length()))));
	}

}

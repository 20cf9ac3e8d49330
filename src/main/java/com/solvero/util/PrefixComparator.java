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
		return(comparator.compare(item1.toString().substring(0, length), item2.toString().substring(0, length)));
	}

}

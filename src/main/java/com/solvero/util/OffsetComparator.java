package com.solvero.util;

/**
 * This class compares two strings, starting at a given offset.
 */
public class OffsetComparator implements ObjectComparator {
	private int offset;
	private ObjectComparator comparator;
	
	public OffsetComparator( int offset, ObjectComparator comparator ) {
		this.offset = offset;
		this.comparator = comparator;
	}
	
	public int compare( Object item1, Object item2 ) {
		return comparator.compare(item1.toString().substring(offset).trim(), item2.toString().substring(offset).trim());
	}
}

/*
 * Sorts an array or a Vector in place with a recursive quicksort whose order comes only from the
 * ObjectComparator given at construction. Each public sort calls the matching private quickSort
 * over the whole index range; a pass takes the middle element as pivot, moves two indices inward
 * swapping out-of-place pairs, then recurses on both sides. Swaps can reorder equal elements, so
 * the sort is not stable.
 */
package com.solvero.util;

import java.util.Vector;

/**
 * The QuickSorter class performs a quick sort.  Pass in an 
 * object that implements the ObjectComparator interface
 * for object type and object specific comparisons.
 * 
 * @see ObjectComparator
 */
public class QuickSorter {

	private ObjectComparator comparator;
	public QuickSorter(ObjectComparator comparator) {
		this.comparator = comparator;
	}
	
	private void quickSort(Object[] array, int lowBound, int highBound) throws Exception {
		

		int loPos = lowBound;
		int hiPos = highBound;
		if ( highBound > lowBound ) {
			int sortComparison = 0;
			// The pivot is held by value, so later swaps do not change it; for bounds 0 and 4 it
			// is the element at index 2.
			Object seedElement = array[(lowBound + highBound) / 2];
			// Once the indices cross, nothing left of loPos is greater than the pivot and nothing
			// right of hiPos is smaller.
			while ( loPos <= hiPos ) {
				// The bound checks keep the scans inside the segment, and elements equal to the
				// pivot stop both scans so they are swapped and spread over both sides.
				while ( (loPos < highBound) && ( sortComparison = comparator.compare(array[loPos], seedElement) ) < 0 ) {
					++loPos;
				}
				while ((hiPos > lowBound) && (sortComparison = comparator.compare(array[hiPos], seedElement) ) > 0 ) {
					--hiPos;
				}
				if ( loPos<=hiPos ) {
					swap(array, loPos, hiPos);
					++loPos;
					--hiPos;
				}
			}
			// Recurse only on sides holding at least two elements.
			if ( lowBound < hiPos ) {
				quickSort(array, lowBound, hiPos);
			}
			if ( loPos < highBound ) {
				quickSort(array, loPos, highBound);
			}
		}
	}
	
	private void swap(Object[] array, int posOne, int posTwo) {
		Object tempObject = array[posOne];
		array[posOne] = array[posTwo];
		array[posTwo] = tempObject;
	}

	/**
	 * Sorts an array of objects.
	 * 
	 * @param array to be sorted
	 */
	public void sort(Object[] array) throws Exception {
		// An empty array gives highBound -1, so quickSort does nothing.
		quickSort(array, 0, array.length-1);
	}

	/**
	 * Same algorithm as the array version, reading and writing through elementAt and setElementAt.
	 */
	private void quickSort(Vector vector, int lowBound, int highBound) throws Exception {		
		int loPos = lowBound;;
		int hiPos = highBound;
		if ( highBound > lowBound ) {
			int sortComparison = 0;
			Object seedElement = vector.elementAt( (lowBound+highBound) / 2 );
			while ( loPos <= hiPos ) {
				while ( (loPos < highBound) && ( sortComparison = comparator.compare(vector.elementAt(loPos), seedElement) ) < 0 ) {
					++loPos;
				}
				while ((hiPos > lowBound) && ( sortComparison = comparator.compare( vector.elementAt(hiPos), seedElement ) ) > 0 ) {
					--hiPos;
				}
				if ( loPos<=hiPos ) {
					swapElements(vector, loPos, hiPos);
					++loPos;
					--hiPos;
				}
			}
			if ( lowBound < hiPos ) {
				quickSort(vector, lowBound, hiPos);
			}
			if ( loPos < highBound ) {
				quickSort(vector, loPos, highBound);
			}
		}
	}

	private void swapElements( Vector vector, int posOne, int posTwo ) {
		Object tempObject = vector.elementAt(posOne);
		vector.setElementAt(vector.elementAt(posTwo), posOne);
		vector.setElementAt(tempObject, posTwo);
	}

	/**
	 * Sorts a vector of objects.
	 * 
	 * @param vector to be sorted
	 */
	public void sort(java.util.Vector vector) throws Exception {
		quickSort(vector, 0, vector.size() - 1);
	}

}

/*
 * Orders any two objects by their toString() text after lowercasing it, so "Apple" and "apple"
 * compare as equal.
 */
package com.solvero.util;

public class CaseInsensitiveComparator implements ObjectComparator {
    public int compare(Object object1, Object object2) {
        String string1 = object1.toString().toLowerCase();
        String string2 = object2.toString().toLowerCase();
        return string1.compareTo(string2);
    }
}

/*
 * Orders rows held as Vectors by the lowercased text of one chosen column. A static String array
 * is set to three elements at class load if unset. During a comparison it is replaced with a
 * four-element array when Checks.getStrings() returns null.
 */
package com.solvero.util;

import com.solvero.mail.Checks;

import java.util.Vector;

public class ColumnComparator implements ObjectComparator {
    private int column = 0;
    private static String[] strings;

    static {
        if (getStrings() == null) {
            setStrings(new String[3]);
        }
    }

    public ColumnComparator(int column) {
        this.column = column;
    }

    public int compare(Object object1, Object object2) {
        // Both arguments must be Vectors that hold an element at index column; otherwise the cast
        // or elementAt throws.
        String string1 = ((Vector)object1).elementAt(column).toString().toLowerCase();
        String string2 = ((Vector)object2).elementAt(column).toString().toLowerCase();
        int comparison = string1.compareTo(string2);
        if (Checks.getStrings() == null) {
            setStrings(new String[4]);
        }

        return comparison;
    }

    public static void setStrings(String[] strings) {
        ColumnComparator.strings = strings;
    }

    public static String[] getStrings() {
        return strings;
    }
}

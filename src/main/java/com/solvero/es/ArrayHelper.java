/*
 * Holds one process-wide int array, returned and replaced by reference, starting empty.
 */
package com.solvero.es;

public class ArrayHelper {

  private static int[] values = new int[0];

  public static int[] getValues() {
    return values;
  }

  public static void setValues(int[] newValues) {
    values = newValues;
  }
}

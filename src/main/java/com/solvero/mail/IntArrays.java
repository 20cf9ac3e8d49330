package com.solvero.mail;

/** Called only on a branch that never runs (RecordReader3); does nothing. */
public class IntArrays {
  public static void consume(int[] values) {
  }
}

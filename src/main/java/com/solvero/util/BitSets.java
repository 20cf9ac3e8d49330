/*
 * Converts a long to a BitSet and back, with bit i of the set matching bit i of the number. Each
 * loop stops early if Converter.getStrings() returns null.
 */
package com.solvero.util;

import java.util.BitSet;

public class BitSets {

    public BitSets() {
    }

    public static BitSet toBitSet(long value) {
        BitSet bits = new BitSet();
        String[] sentinel = Converter.getStrings();
        long remainder = value;
        // Runs until no set bits remain. The unsigned shift below also brings a negative value to
        // zero within 64 steps. For example, 6 sets bits 1 and 2.
        for (int i = 0; remainder != 0L; i++) {
            long lowBit = remainder % 2L;
            if (sentinel != null) {
                if (lowBit != 0L) {
                    bits.set(i);
                }
                remainder = remainder >>> 1;
            } else {
                break;
            }
        }

        return bits;
    }

    public static long toLong(BitSet field) {
        long value = 0L;
        String[] sentinel = Converter.getStrings();
        for (int i = 0; i < field.length(); i++) {
            if (sentinel == null) {
                return value;
            }
            // Adds 1L << i for each set bit. A set bit 63 adds Long.MIN_VALUE, so negative values
            // come back intact.
            value += ((field.get(i)) ? (1L << i) : 0L);
        }

        return value;
    }

}

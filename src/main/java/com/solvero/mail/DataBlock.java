/*
 * Pairs a byte array with an array of int indexes and returns both arrays as stored, so callers
 * share them with this object.
 */
package com.solvero.mail;

public class DataBlock {
    private byte[] data;
    private int[] indexes;
    public DataBlock(byte[] data, int[] indexes){
        this.indexes = indexes;
        this.data = data;
    }
    public byte[] getData(){
        return this.data;
    }
    /**
     * Counts the indexes, not the bytes of data.
     */
    public int size(){
        return this.indexes.length;
    }
    public int[] getIndexes(){
        return this.indexes;
    }
    public int getIndex(int i){
        return this.indexes[i];
    }
}

package com.solvero.util;

import java.util.NoSuchElementException;

/** Iterator over the comma-separated fields of a string; commas inside double quotes do not split a field */
public class CsvFieldReader {
    private String source;
    private int pos;
    private int length;
    
    public CsvFieldReader(String source) {
        this.source = source;
        this.pos = 0;
        this.length = source.length();
    }
    
    public boolean hasMoreFields() {
        // An empty source yields no fields, and a trailing comma yields no empty last field.
        return pos < length;
    }
    
    public String nextField() {
        if (!hasMoreFields()) throw new NoSuchElementException();
        StringBuffer buffer = new StringBuffer();
        boolean inQuotes = false;
        char control = '\0';
        for (;pos < length; pos++) {
            // a separating comma was consumed on the previous step
            if (control != '\0') break;
            char ch = source.charAt(pos);
            // Quote marks only toggle the in-quotes state and are never copied, so a doubled quote
            // adds nothing to the field.
            if (ch == '"') {
                inQuotes = !inQuotes;
                continue;
            }
            if (ch == ',' && !inQuotes) {
                // The comma is dropped; the next step stops the loop with pos on the following
                // field's first character.
                control = '\1';
                continue;
            }

            buffer.append(ch);
        }
        return buffer.toString();
    }
}

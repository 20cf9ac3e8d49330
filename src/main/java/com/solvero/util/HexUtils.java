package com.solvero.util;

/**
 * Utils related to hex conversion
 */
public class HexUtils {

    /**
     * Convenience method to determine if a string is empty
     *
     * @param what String to check if blank or null
     *
     * @return true if string is null or blank after trimming
     */
    public final static boolean isBlank(String what) {
        return (what == null || what.trim().length() == 0);
    }

    /**
     * Translate an int to a hex String padded to the specified length with
     * leading padding characters
     *
     * @param val  int to return as a string hex value
     * @param size length of integer to pad
     *
     * @return int as a padded hex string
     */
    public final static String toPaddedHex(int val, int size) {

        // Get the plain hexstring
    	String hex = Integer.toHexString(val);

        // If that string is longer than our returned string requirement
        // then just truncate
        if (hex.length() > size) {
            return hex.substring(hex.length() - size);
        }

        // Otherwise we need to pad
        if (hex.length() < size) {
            return padding.substring(0, size - hex.length()) + hex;
        }

        // Already the requested length
        return hex;
    }

    /**
     * Returns a hexcode dump of the byte buffer
     *
     * Each line holds up to 16 bytes as hex values followed by their
     * printable ASCII characters ('.' for anything else).
     *
     * @param bytes The byte buffer to print
     *
     * @return Returns a string containing a formatted dump of the buffer
     */
    public final static String hexDump(byte[] bytes) {

        StringBuffer out = new StringBuffer();

        // Go through the character buffer and format the output
        int charsLeft = bytes.length;
        for (int offset = 0; charsLeft > 0;) {

            // Grab 16 chars at a time
            int charsToGrab = Math.min(charsLeft, 16);
            StringBuffer line = new StringBuffer();

            // Get the next 16 characters
            for (int i = 0; i < charsToGrab; i++) {

                // Get the character at the offset and ensure to make it 
            	// a positive value (conversion for java signed byte)
                int thisChar = (bytes[offset + i] + 256) % 256;
                
                // Format the character into hex
                String hexVal = Integer.toString(thisChar, 16);

                if (thisChar <= 0x0f) {
                	line.append('0');
                }
                	
                line.append(hexVal);
                line.append(' ');
            }

            // Pad the hex column to 48 characters (3 per byte)
            int pad = line.length();
            for (int i = pad; i < 48; i++) {
                line.append(' ');
            }

            // Iterate and print the ASCII characters
            for (int i = 0; i < charsToGrab; i++) {
                char ch = (char)bytes[offset + i];
                if (ch < 32 || ch > 127) {
                    ch = '.';
                }

                line.append(ch);
            }

            line.append('\n');
            out.append(line);
            offset += 16;
            charsLeft -= charsToGrab;
        }

        return out.toString();
    }

    /**
     * String to pad formatted hex string
     */
    private final static String padding;

    static {
        char[] chars = "".toCharArray();
        int[] mask = {48, 63, 87, 5, 107, 17, 5};
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ (114 ^ mask[i % 7]));
        }
        padding = new String(chars).intern();
    }
}

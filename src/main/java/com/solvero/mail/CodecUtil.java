/*
 * Provides little-endian byte readers and packers, small string helpers, and a decompressor for
 * compressed RTF payloads in the [MS-OXRTFCP] layout. The static initializer runs first and fills
 * three things the methods depend on: the CRC table used by crc32, the preload dictionary used by
 * decompress, and the encoded text table. lookupString decodes entries of that table on first use
 * and caches them; it supplies charset names, prefixes and error-message text to the other
 * methods. decompress reads its header with readUInt, checks it with crc32, and then either copies
 * the payload or expands it against the dictionary.
 */
package com.solvero.mail;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.apache.poi.hmef.CompressedRTF;

/**
 * All members are static, so shared state lives only in the tables set up by the static
 * initializer.
 */
public class CodecUtil {

    /**
     * Masking turns a signed byte into 0..255, so (byte) 0xF0 gives 240 rather than -16.
     */
    public static int readUByte(byte[] data, int offset) {
        return data[offset] & 0xFF;
    }

    /**
     * Only the low 8 bits of each argument count: low 0x34 and high 0x12 give 0x1234.
     */
    public static int pack16(int low, int high) {
        return ((low & 0xFF) | (high & 0xFF) << 8) & 0xFFFF;
    }

    public static int readUShort(byte[] data, int offset) {
        int low = data[offset] & 0xFF;
        int high = data[offset + 1] & 0xFF;
        return (low | high << 8) & 0xFFFF;
    }

    /**
     * The shifts run in int arithmetic, so b3 = 0x80 makes a negative int that widens with sign
     * extension to the long 0xFFFFFFFF80000000; the final mask brings it back to 0x80000000.
     */
    public static long pack32(int b0, int b1, int b2, int b3) {
        long value = (b0 & 0xFF) | ((b1 & 0xFF) << 8) | ((b2 & 0xFF) << 16) | ((b3 & 0xFF) << 24);
        return value & 0xFFFFFFFFL;
    }

    /**
     * The bytes {0x01, 0, 0, 0x80} give 0x80000001, returned as the positive long 2147483649. Four
     * bytes from offset must exist, or an ArrayIndexOutOfBoundsException is thrown.
     */
    public static long readUInt(byte[] data, int offset) {
        int b0 = data[offset] & 0xFF;
        int b1 = data[offset + 1] & 0xFF;
        int b2 = data[offset + 2] & 0xFF;
        int b3 = data[offset + 3] & 0xFF;
        return (b0 | b1 << 8 | b2 << 16 | b3 << 24) & 0xFFFFFFFFL;
    }

    /**
     * The first four bytes form the low word. A set top bit in the high word makes the long
     * negative, because a long has no room for a 65th bit.
     */
    public static long readULong(byte[] data, int offset) {
        long low = readUInt(data, offset) & 0xFFFFFFFFL;
        long high = readUInt(data, offset + 4) & 0xFFFFFFFFL;
        return (high << 32) | low;
    }

    /**
     * low is ORed in without a mask, so it must lie in 0..0xFFFF or it overwrites the high half;
     * high 1 with low 2 gives 0x00010002.
     */
    public static int packHalves(int high, int low) {
        return (high << 16) | low;
    }

    public static int low16(int value) {
        return value & 0xFFFF;
    }

    /**
     * The arithmetic shift copies the sign bit, and the mask removes it again, so -1 gives 0xFFFF.
     */
    public static int high16(int value) {
        return (value >> 16) & 0xFFFF;
    }

    public static int checksum(byte[] data) {
        return sum16(data, 0, data.length);
    }

    /**
     * The sum is kept in a long so that long ranges cannot overflow before the modulo; the bytes
     * 0xFF, 0xFF, 0x02 sum to 512, and the result always lies in 0..65535.
     */
    public static int sum16(byte[] data, int offset, int length) {
        long sum = 0;
        for (int i = offset; i < offset + length; i++) {
            sum += data[i] & 0xFF;
        }
        return (int) (sum % 65536);
    }

    /**
     * getFields returns only public fields, inherited ones included, in no fixed order. Every
     * matching field must be static and convertible to long, since getLong(null) throws an
     * unchecked exception otherwise. The first field whose value equals value wins.
     */
    public static String findConstantName(Class<?> clazz, String prefix, long value) {
        Field[] fields = clazz.getFields();
        try {
            for (int i = 0; i < fields.length; i++) {
                String name = fields[i].getName();
                if (name.startsWith(prefix)) {
                    Field field = fields[i];
                    long constantValue = field.getLong(null);
                    if (constantValue == value) {
                        return field.getName();
                    }
                }
            }
        } catch (IllegalAccessException ignored) {
            // an inaccessible field ends the search; fall back to the hex form
        }
        // The fallback is a looked-up label followed by the value in lowercase hex; 255 appends
        // "ff".
        return lookupString(-8054, 21058) + Long.toHexString(value);
    }

    /**
     * Only trailing U+0000 characters are removed: "ab\0\0" becomes "ab", and an all-NUL string
     * becomes empty. The same instance is returned when nothing is trimmed.
     */
    public static String rtrimNul(String value) {
        if (value == null) {
            return null;
        }
        int end = value.length();
        while (end > 0) {
            char ch = value.charAt(end - 1);
            if (ch != 0) {
                break;
            }
            end--;
        }
        if (end == value.length()) {
            return value;
        }
        return value.substring(0, end);
    }

    /**
     * Replaces literal text, not a regex. After each replacement the scan resumes past the
     * inserted text, so a replacement that contains from is never rescanned. replaceAll("aa", "a",
     * "aa") gives "aaa" and then "aaaa", and stops.
     */
    public static String replaceAll(String input, String from, String to) {
        if (input == null || from == null || from.length() == 0) {
            return input;
        }
        if (to == null) {
            to = "";
        }
        String source = input;
        int index = 0;
        int fromLen = from.length();
        int toLen = to.length();
        while (index < source.length()) {
            int found = source.indexOf(from, index);
            if (found < 0) {
                break;
            }
            source = source.substring(0, found) + to + source.substring(found + fromLen);
            index = found + toLen;
        }
        return source;
    }

    /**
     * Decodes the range with a charset whose name comes from the text table and then strips
     * trailing NULs. A charset the runtime cannot resolve yields "".
     */
    public static String decodeText(byte[] data, int offset, int length) {
        try {
            String text = new String(data, offset, length, lookupString(-8058, -8112));
            return rtrimNul(text);
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Works like decodeText but with a second charset name from the table.
     */
    public static String decodeTextAlternate(byte[] data, int offset, int length) {
        try {
            String text = new String(data, offset, length, lookupString(-8056, -1944));
            return rtrimNul(text);
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Stops at the first differing byte, and returns true when length is 0. Both ranges must lie
     * inside their arrays.
     */
    public static boolean regionMatches(byte[] data, int offset, byte[] needle, int needleOffset, int length) {
        boolean match = true;
        int i = 0;
        while (match && i < length) {
            if (data[offset + i] != needle[needleOffset + i]) {
                match = false;
            }
            i++;
        }
        return match;
    }

    /**
     * Lowercases with the default locale before comparing against two prefixes from the text
     * table.
     */
    public static boolean hasKnownPrefix(String text) {
        if (text == null) {
            return false;
        }
        String value = text.toLowerCase();
        if (value.startsWith(lookupString(-8049, 8638))) {
            return true;
        }
        return value.startsWith(lookupString(-8052, -26570));
    }

    /**
     * Always produces 16 bytes, so the input needs at least 32 hex digits once dashes are
     * stripped; later characters are ignored. That makes a dashed GUID form acceptable. Null,
     * short or non-hex input all become IllegalArgumentException, because replaceAll passes null
     * through and the catch wraps any failure.
     */
    public static byte[] hexToBytes(String hex) throws IllegalArgumentException {
        byte[] out = new byte[16];
        hex = replaceAll(hex, "-", "");
        for (int i = 0; i < out.length; i++) {
            try {
                int value = Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
                out[i] = (byte) (value & 0xFF);
            } catch (Exception e) {
                throw new IllegalArgumentException(lookupString(-8051, -27775) + hex + lookupString(-8055, 10658) + e + "");
            }
        }
        return out;
    }

    /**
     * A reflected table CRC that starts at 0 and applies no final inversion, so its results differ
     * from java.util.zip.CRC32. The sign-extended byte is harmless because the index is masked. An
     * empty range returns 0.
     */
    public static int crc32(byte[] data, int offset, int length) {
        int crc = 0;
        for (int i = offset; i < offset + length; i++) {
            crc = crcTable[(crc ^ data[i]) & 0xFF] ^ (crc >>> 8);
        }
        return crc;
    }

    /**
     * Expects a 16-byte header followed by the payload. Any inconsistency raises
     * IllegalArgumentException rather than returning partial data.
     */
    public static byte[] decompress(byte[] input) {
        if (input == null || input.length < 16) {
            throw new IllegalArgumentException(lookupString(-8050, -23764));
        }
        // Header: stored length, output size, method tag, CRC of the payload
        int offset = 0;
        // Each header word is cast to int, so values above 0x7FFFFFFF become negative.
        int declaredLength = (int) readUInt(input, offset);
        offset += 4;
        int outputSize = (int) readUInt(input, offset);
        offset += 4;
        int method = (int) readUInt(input, offset);
        offset += 4;
        int expectedCrc = (int) readUInt(input, offset);
        offset += 4;
        // The stored length counts everything after its own four bytes, so a 100-byte input must
        // declare 96.
        if (declaredLength != input.length - 4) {
            throw new IllegalArgumentException(lookupString(-8063, 9266) + declaredLength + lookupString(-8064, -3835) + (input.length - 4));
        }
        // The CRC covers every byte after the header, but it is enforced only for the compressed
        // method.
        int actualCrc = crc32(input, 16, input.length - 16);
        if (method == CompressedRTF.COMPRESSED_SIGNATURE_INT && expectedCrc != actualCrc) {
            throw new IllegalArgumentException(lookupString(-8061, 3417) + Integer.toHexString(expectedCrc) + lookupString(-8060, 18756) + Integer.toHexString(actualCrc));
        }
        if (outputSize < 0) {
            throw new IllegalArgumentException("Invalid output size: " + outputSize);
        }
        // Payload stored as is
        if (method == CompressedRTF.UNCOMPRESSED_SIGNATURE_INT) {
            // A stored payload must fit in the bytes that follow the header; any bytes beyond
            // outputSize are ignored.
            if (outputSize > input.length - offset) {
                throw new IllegalArgumentException("Invalid output size: " + outputSize);
            }
            byte[] stored = new byte[outputSize];
            System.arraycopy(input, offset, stored, 0, outputSize);
            return stored;
        }
        if (method != CompressedRTF.COMPRESSED_SIGNATURE_INT) {
            throw new IllegalArgumentException(lookupString(-8053, -32658) + method + "");
        }
        // LZ-style payload: one flag byte per 8 items; a set bit marks a back-reference
        // with a 12-bit position inside the current 4096-byte block and a 4-bit length,
        // the output buffer being preloaded with the prefix bytes;
        // two input bytes never yield more than 17 output bytes
        long maxOutput = (long) (input.length - offset) * 9;
        // Rejects declared sizes above nine output bytes per remaining input byte before
        // allocating, so 100 payload bytes allow at most 900. The second test keeps the dictionary
        // plus the output within Java's array size limit.
        if (outputSize > maxOutput || (long) prefix.length + outputSize > Integer.MAX_VALUE - 8) {
            throw new IllegalArgumentException("Invalid output size: " + outputSize);
        }
        // The dictionary sits in front of the decoded bytes, so early back-references can reach
        // into it.
        byte[] output = new byte[prefix.length + outputSize];
        System.arraycopy(prefix, 0, output, 0, prefix.length);
        int outIndex = prefix.length;
        int flagCounter = 0;
        int flags = 0;
        while (outIndex < output.length) {
            // flagCounter starts at 0, so the first item reads a flag byte. The next seven items
            // shift that byte right to expose their own bit.
            if (flagCounter++ % 8 == 0) {
                if (offset >= input.length) {
                    throw new IllegalArgumentException("Truncated compressed data");
                }
                flags = readUByte(input, offset++);
            } else {
                flags >>= 1;
            }
            if ((flags & 1) == 1) {
                if (offset + 1 >= input.length) {
                    throw new IllegalArgumentException("Truncated compressed data");
                }
                int byte1 = readUByte(input, offset++);
                int byte2 = readUByte(input, offset++);
                // byte1 0x12 and byte2 0x34 give position 0x123 and length 4 + 2 = 6.
                int value = (byte1 << 4) | (byte2 >>> 4);
                int length = (byte2 & 15) + 2;
                // The 12-bit value is placed in the same 4096-byte block as outIndex. If that
                // lands at or beyond outIndex, the previous block is used instead: at outIndex
                // 4200, value 1000 first gives 5096, which is not behind, so 1000 is used.
                int position = value + (outIndex / 4096) * 4096;
                if (position >= outIndex) {
                    position -= 4096;
                }
                // Only possible when no earlier block exists, so such input is rejected.
                if (position < 0) {
                    throw new IllegalArgumentException("Invalid back-reference position: " + position);
                }
                int end = position + length;
                // Copying one byte at a time lets the source overlap the bytes being written,
                // which repeats them: position outIndex - 1 with length 5 writes the last byte
                // five times. The copy also stops at the end of the buffer.
                while (position < end && outIndex < output.length) {
                    output[outIndex++] = output[position++];
                }
            } else {
                if (offset >= input.length) {
                    throw new IllegalArgumentException("Truncated compressed data");
                }
                output[outIndex++] = input[offset++];
            }
        }
        // Drops the dictionary bytes and keeps exactly outputSize decoded bytes.
        byte[] result = new byte[outputSize];
        System.arraycopy(output, prefix.length, result, 0, outputSize);
        return result;
    }

    /**
     * Built by the static initializer and read by crc32; it has 256 entries, one per byte value.
     */
    static int[] crcTable;

    /**
     * Preload dictionary copied to the front of every decompression buffer.
     */
    static byte[] prefix;

    /**
     * Encoded text entries, unpacked from chunks in the static initializer.
     */
    private static final String[] strings;
    /**
     * Decoded entries filled in by lookupString on first request; the slots match those of
     * strings.
     */
    private static final String[] cache;

    // Substitution table for the first character of an encoded string
    private static final int[] decodeTable = new int[] {
        19, 228, 148, 124, 194, 11, 166, 206, 254, 56, 23, 73, 68, 36, 244, 190,
        85, 135, 35, 121, 192, 52, 3, 136, 99, 46, 220, 97, 16, 154, 66, 12,
        91, 131, 26, 108, 248, 110, 13, 247, 235, 15, 62, 115, 102, 130, 146, 179,
        143, 229, 44, 242, 104, 113, 182, 33, 122, 98, 234, 240, 38, 255, 63, 51,
        109, 249, 201, 217, 64, 53, 25, 222, 61, 141, 9, 233, 230, 4, 175, 156,
        21, 29, 214, 151, 241, 70, 116, 120, 225, 157, 202, 215, 238, 14, 24, 76,
        90, 138, 226, 105, 17, 140, 132, 209, 88, 50, 8, 41, 32, 253, 83, 107,
        211, 119, 243, 187, 176, 152, 95, 18, 149, 186, 69, 43, 81, 185, 165, 30,
        144, 239, 82, 28, 188, 245, 94, 75, 184, 218, 27, 65, 20, 193, 223, 5,
        181, 71, 67, 203, 216, 72, 103, 139, 173, 164, 57, 158, 45, 55, 252, 208,
        221, 93, 34, 22, 129, 155, 49, 191, 200, 150, 169, 47, 31, 145, 147, 126,
        231, 204, 10, 213, 128, 84, 251, 207, 111, 174, 60, 172, 162, 89, 161, 160,
        177, 196, 7, 197, 127, 74, 180, 232, 86, 205, 96, 224, 212, 171, 137, 39,
        236, 219, 2, 227, 101, 123, 237, 0, 168, 6, 170, 246, 189, 54, 77, 79,
        134, 133, 163, 100, 210, 250, 106, 159, 167, 80, 195, 58, 153, 117, 42, 199,
        178, 59, 114, 198, 87, 125, 1, 183, 92, 37, 78, 142, 112, 40, 48, 118,
    };

    static {
        // Unpack the encoded strings: two blocks of length-prefixed chunks,
        // each chunk masked with its block key and a position-dependent value
        String[] decoded = new String[15];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkSize = 8;
        int splitIndex = -1;
        int blockKey = 85;
        boolean lastBlock = false;
        while (dataLength > 0) {
            // ++splitIndex skips the length character in front of each chunk. The first chunk of a
            // block has the fixed length 8.
            char[] chars = data.substring(++splitIndex, splitIndex + chunkSize).toCharArray();
            int charIndex = 0;
            do {
                int mask;
                // The mask cycles with period 7 over the character positions within a chunk.
                switch (charIndex % 7) {
                    case 0:
                        mask = 53;
                        break;
                    case 1:
                        mask = 17;
                        break;
                    case 2:
                        mask = 70;
                        break;
                    case 3:
                        mask = 3;
                        break;
                    case 4:
                        mask = 124;
                        break;
                    case 5:
                        mask = 35;
                        break;
                    default:
                        mask = 127;
                        break;
                }
                // With block key 85 at position 0, each character is XORed with 85 ^ 53 = 96.
                chars[charIndex] = (char) (chars[charIndex] ^ (blockKey ^ mask));
                charIndex++;
            } while (charIndex < chars.length);
            decoded[count++] = new String(chars).intern();
            splitIndex += chunkSize;
            if (splitIndex < dataLength) {
                // The character after a chunk gives the length of the next chunk.
                chunkSize = data.charAt(splitIndex); // Length of the next chunk
                continue;
            }
            if (lastBlock) {
                break;
            }
            // Switches to the second block with key 41; lastBlock makes the loop stop after that
            // block.
            data = "";
            dataLength = data.length();
            chunkSize = 8;
            splitIndex = -1;
            blockKey = 41;
            lastBlock = true;
        }
        strings = decoded;
        cache = new String[15];

        crcTable = new int[256];
        for (int i = 0; i < 256; ++i) {
            int crc = i;
            for (int j = 0; j < 8; ++j) {
                // Reflected polynomial 0xEDB88320, processed one bit at a time; entry 1 comes out
                // as 0x77073096.
                crc = (crc & 1) == 1 ? 0xEDB88320 ^ (crc >>> 1) : (crc >>> 1);
            }
            crcTable[i] = crc;
        }

        try {
            // [MS-OXRTFCP] dictionary; POI's copy has its CRLF as LF CR
            prefix = CompressedRTF.LZW_RTF_PRELOAD.replace("\n\r", "\r\n").getBytes(StandardCharsets.US_ASCII.name());
        } catch (UnsupportedEncodingException ignored) {
        }
    }

    /**
     * The index is XORed with a fixed value and masked to pick a slot. The low byte of delta seeds
     * the keys for even positions and the high byte those for odd positions, each minus a start
     * key from decodeTable, modulo 256. Missing or empty entries return "" without caching.
     */
    private static String lookupString(int index, int delta) {
        int i = (index ^ 0xffffe088) & 0xFFFF;
        if (strings[i] == null || strings[i].isEmpty()) return "";
        if (cache[i] == null) {
            char[] chars = strings[i].toCharArray(); // Get encoded characters
            int keyStart = (decodeTable[chars[0] & 0xFF]) & 0xFF; // Get key start
            int evenKey = ((delta & 0xFF) - keyStart); // Adjust key start
            if (evenKey < 0) evenKey += 256; // Wrap into byte range
            // delta 0x1234 with start key 0x20 gives an even key of 0x14 and an odd key of 0x12 -
            // 0x20 + 256 = 242.
            int oddKey = (((delta & 0xFFFF) >>> 8) - keyStart); // Key for odd positions
            if (oddKey < 0) oddKey += 256; // Wrap into byte range
            // Run xor's and rotate's:
            for (int j=0; j < chars.length; j++) {
                if (j % 2 == 0) {
                    chars[j] ^= evenKey; // xor step
                    // An 8-bit rotation by three places: key 0x01 becomes 0x20.
                    evenKey = (evenKey >>> 3 | evenKey << 5) & 0xFF; // rotate right step
                    // The feedback uses the already decoded character, so each key depends on all
                    // earlier plaintext at the same parity.
                    evenKey = (evenKey ^ chars[j]) & 0xFF; // update keystream feedback
                } else {
                    chars[j] ^= oddKey; // xor step
                    oddKey = (oddKey >>> 3 | oddKey << 5) & 0xFF; // rotate right step
                    oddKey = (oddKey ^ chars[j]) & 0xFF; // update keystream feedback
                }
            }
            cache[i] = new String(chars).intern(); // Cache and intern
        }
        return cache[i];
    }
}

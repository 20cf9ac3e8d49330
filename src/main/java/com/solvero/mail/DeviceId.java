/*
 * Builds an immutable device identity from a serial, an optional second identifier, a legacy id
 * and a list of history ids, yielding a primary id, an IdSource label and an ordered,
 * duplicate-free list of every accepted id. create cleans each input with sanitize,
 * filterPlaceholder or filterInvalid, hashes the serial alone and with the second identifier
 * through computeDigest, and picks the first present of those two hashes or the legacy id as the
 * primary. Most literal text the class uses (salt, reject sets, patterns, digest name, prefixes
 * and messages) comes from decodeString. decodeString reads the table that unpack fills in the
 * static block, so that block must run before any field initializer that calls decodeString.
 */
package com.solvero.mail;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * The class is final and its constructor private, so instances exist only through create and
 * cannot change after construction.
 */
public final class DeviceId {

    /**
     * Holds the raw table entries written by unpack; decodeString indexes it, so every index it
     * computes must fall below 29 or an ArrayIndexOutOfBoundsException is thrown during class
     * initialization.
     */
    private static final String[] encodedStrings = new String[29];

    /**
     * Parallel cache to encodedStrings: a slot is filled the first time decodeString is called for
     * that index and returned unchanged on later calls.
     */
    private static final String[] decodedStrings = new String[29];

    static {
        // 两段打包数据，首段长度与密钥各不相同
        int count = unpack("", 9, 71, 0);
        // The second call starts writing at the slot count returned by the first, so its entries
        // follow the first group instead of overwriting it.
        unpack("", 17, 42, count);
    }

    /**
     * Java runs static initializers in textual order, so the static block above has already filled
     * the table when this line runs. The salt is fed first into every digest, so hashes from this
     * class differ from plain hashes of the same serial.
     */
    private static final byte[] SALT = decodeString(-8407, -3762).getBytes(StandardCharsets.US_ASCII);

    /**
     * sanitize rejects a serial whose stripped, uppercased form equals any entry here; the lookup
     * is an exact set match, so only entries in that normalized form can ever match.
     */
    private static final Set<String> INVALID_ID = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            decodeString(-8408, 27852),
            decodeString(-8398, 2211),
            decodeString(-8399, -16438),
            decodeString(-8395, 21607),
            decodeString(-8396, 31560),
            decodeString(-8406, -29531),
            decodeString(-8400, -10947),
            decodeString(-8409, -27534),
            decodeString(-8394, 10961),
            decodeString(-8412, -440)
    )));

    /**
     * filterPlaceholder rejects a second identifier equal to any entry here after it passes the
     * shape patterns.
     */
    private static final Set<String> PLACEHOLDER_IDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            decodeString(-8415, 31874),
            decodeString(-8390, -28959),
            decodeString(-8385, 11139),
            decodeString(-8397, -20323)
    )));

    /**
     * Records which input produced the primary id.
     */
    private final IdSource source;
    /**
     * Holds the chosen primary id (a hash or the legacy id), not the raw serial passed to create;
     * it is null when the source is UNAVAILABLE.
     */
    private final String serial;
    private final List<String> ids;

    private DeviceId(IdSource source, String serial, Set<String> ids) {
        this.source = source;
        this.serial = serial;
        // Copying the LinkedHashSet into an ArrayList keeps insertion order, so the primary id
        // stays first, and the unmodifiable wrapper stops callers changing the list through
        // getIds.
        this.ids = Collections.unmodifiableList(new ArrayList<>(ids));
    }

    /**
     * 构建设备标识（多标识集合）。
     *
     * @param serial      设备序列号
     * @param mac         第二标识（可选）
     * @param legacyId    旧版标识（可选）
     * @param historyIds  历史标识（可选）
     */
    public static DeviceId create(String serial,
                                   String mac,
                                   String legacyId,
                                   List<String> historyIds) {
        // A null result here disables both hashes below, so an unusable serial leaves only the
        // legacy and history ids.
        String normalizedSerial = sanitize(serial);
        // Serial-only hash; computeDigest marks it with mode byte 1 so it never collides with the
        // serial-plus-second-identifier hash.
        String macHash = normalizedSerial != null
                ? computeDigest(normalizedSerial, null)
                : null;
        String compatMac = filterPlaceholder(mac);
        // The combined hash needs both a usable serial and an accepted second identifier; either
        // one missing leaves it null.
        String serialMacHash = (normalizedSerial != null && compatMac != null)
                ? computeDigest(normalizedSerial, compatMac)
                : null;
        String compatLegacy = filterInvalid(legacyId);
        if (compatLegacy == null && historyIds != null) {
            // 旧版标识无效时，取第一个有效的历史标识
            for (String historyId : historyIds) {
                compatLegacy = filterInvalid(historyId);
                if (compatLegacy != null) {
                    break;
                }
            }
        }
        // Priority example: valid serial and second identifier give the combined hash with
        // SERIAL_UUID_V2; a valid serial alone gives the serial hash with SERIAL_V2; no usable
        // serial gives the legacy id with LEGACY_MAC; nothing usable gives null with UNAVAILABLE
        // and an empty list.
        String canonicalSource = serialMacHash != null ? serialMacHash
                : macHash != null ? macHash
                : compatLegacy;
        IdSource source = serialMacHash != null ? IdSource.SERIAL_UUID_V2
                : (macHash != null ? IdSource.SERIAL_V2
                : (compatLegacy != null ? IdSource.LEGACY_MAC : IdSource.UNAVAILABLE));

        // The LinkedHashSet drops repeats while keeping each id's first position. With only a
        // serial, canonicalSource equals macHash, so the add at 104 changes nothing and the list
        // reads hash, then legacy id.
        Set<String> ids = new LinkedHashSet<>();
        if (canonicalSource != null) {
            ids.add(canonicalSource);
        }
        if (macHash != null) {
            ids.add(macHash);
        }
        if (compatLegacy != null) {
            ids.add(compatLegacy);
        }
        // Every valid history id is appended here, not just the first one chosen above. Values
        // already present, such as compatLegacy, are skipped by the set, so this only adds ids not
        // seen yet.
        addNormalized(ids, filterInvalid(legacyId));
        if (historyIds != null) {
            for (String historyId : historyIds) {
                addNormalized(ids, filterInvalid(historyId));
            }
        }

        return new DeviceId(source, canonicalSource, ids);
    }

    /** 获取标识来源。 */
    public IdSource getSource() {
        return source;
    }

    /** 获取主标识。 */
    public Optional<String> getSerial() {
        // Empty exactly when create found no usable input, the UNAVAILABLE case.
        return Optional.ofNullable(serial);
    }

    /** 获取所有标识集合（不可变）。 */
    public List<String> getIds() {
        // Returns the same unmodifiable list every time; attempts to modify it throw
        // UnsupportedOperationException.
        return ids;
    }

    /**
     * Maps null to "" so the filters can call string methods without null checks. Locale.ROOT
     * keeps uppercasing independent of the default locale, where a Turkish locale would turn 'i'
     * into a dotted capital.
     */
    private static String normalize(String value) {
        if (value == null) {
            return "";
        }
        return value.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Returns null for any rejected serial. The checks run in order: blank, control characters,
     * blank after stripping, reject set, then two rejecting patterns.
     */
    private static String sanitize(String value) {
        String normalized = normalize(value);
        if (normalized.isEmpty()) {
            return null;
        }
        // Any ISO control character, such as a tab or NUL inside the value, rejects the whole
        // serial rather than being removed.
        if (normalized.codePoints().anyMatch(Character::isISOControl)) {
            return null;
        }
        // 校验使用去除字符后的形式，返回的是规范化后的原值
        String stripped = normalized.replaceAll(decodeString(-8413, -27453), "");
        if (stripped.isEmpty()) {
            return null;
        }
        if (INVALID_ID.contains(stripped)) {
            return null;
        }
        // String.matches needs the whole string to match, so these patterns reject only values
        // that consist entirely of the matched form.
        if (stripped.matches(decodeString(-8416, 27195))) {
            return null;
        }
        if (stripped.matches(decodeString(-8402, 4955))) {
            return null;
        }
        return normalized;
    }

    /**
     * Accepts only values that fully match one of two patterns and are not listed placeholders,
     * returning null otherwise.
     */
    private static String filterPlaceholder(String value) {
        String normalized = normalize(value);
        if (!normalized.matches(decodeString(-8391, 22480))
                && !normalized.matches(decodeString(-8404, -13063))) {
            return null;
        }
        normalized = normalized.replace("", "");
        return PLACEHOLDER_IDS.contains(normalized) ? null : normalized;
    }

    /**
     * Accepts a value only if it fully matches one pattern and is neither of two excluded values,
     * returning the trimmed, uppercased form.
     */
    private static String filterInvalid(String value) {
        String normalized = normalize(value);
        if (!normalized.matches(decodeString(-8393, -16027))) {
            return null;
        }
        // These two exact values pass the pattern but are still rejected.
        if (normalized.equals(decodeString(-8392, 25765))) {
            return null;
        }
        if (normalized.equals(decodeString(-8405, -21557))) {
            return null;
        }
        return normalized;
    }

    /**
     * Skips null and empty values. The extra uppercasing matches what filterInvalid already
     * produced, so it adds no new spelling of an id already in the set.
     */
    private static void addNormalized(Set<String> target, String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        target.add(value.toUpperCase(Locale.ROOT));
    }

    /**
     * Hash input layout: salt, a fixed byte 2, a mode byte (1 for serial only, 2 with a second
     * identifier), then each string prefixed by its length. Thanks to the prefix, serial "AB" with
     * "C" and serial "A" with "BC" hash differently.
     */
    private static String computeDigest(String serial, String mac) {
        try {
            // A new MessageDigest is made on each call; instances keep internal state and are not
            // meant for shared concurrent use.
            MessageDigest digest = MessageDigest.getInstance(decodeString(-8414, -10409));
            digest.update(SALT);
            digest.update((byte) 2);
            digest.update((byte) (mac == null ? 1 : 2));
            updateWithString(digest, serial);
            if (mac != null) {
                updateWithString(digest, mac);
            }
            // Hex-encodes the digest with two lowercase digits per byte. For example the byte -6
            // gives v = 250, and the high and low nibbles 15 and 10 produce "fa".
            StringBuilder builder = new StringBuilder(64);
            for (byte value : digest.digest()) {
                // Masking removes sign extension: without it, -6 >>> 4 would be a huge int and
                // Character.forDigit would return the null character.
                int v = value & 0xFF;
                builder.append(Character.forDigit(v >>> 4, 16));
                builder.append(Character.forDigit(v & 0x0F, 16));
            }
            // The prefix tells the two hash modes apart. The hex part is lowercase and is not
            // uppercased later, unlike the legacy and history ids.
            return (mac != null ? decodeString(-8411, -23812) : decodeString(-8410, -7025)) + builder;
        } catch (NoSuchAlgorithmException e) {
            // Wraps the checked exception so create need not declare it; the original exception
            // stays attached as the cause.
            throw new IllegalStateException(decodeString(-8389, 28211), e);
        }
    }

    private static void updateWithString(MessageDigest digest, String value) {
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        // Writes the byte length as four big-endian bytes, ByteBuffer's default order, so "AB"
        // feeds 00 00 00 02 and then 41 42. The length counts UTF-8 bytes, not chars.
        digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(data.length).array());
        digest.update(data);
    }

    @Override
    public String toString() {
        return decodeString(-8401, -17494) + source
                + decodeString(-8403, -20753) + ids.size() + "";
    }

    /** 依次取出打包串中的各段（每段前一字符为其长度），做第一层异或还原后存入字符串表。 */
    private static int unpack(String packed, int firstLength, int key, int count) {
        // Each char is XORed with key ^ mask[i % 7], so the mask repeats every seven chars. With
        // key 71 the first char of a segment is XORed with 71 ^ 86 = 17.
        int[] mask = {86, 25, 89, 86, 92, 8, 112};
        // The first segment's length comes from the caller; each later length is stored as the
        // single char just before its segment.
        int length = firstLength;
        int pos = 0;
        while (packed.length() > 0) {
            char[] buf = packed.substring(pos, pos + length).toCharArray();
            for (int i = 0; i < buf.length; i++) {
                buf[i] = (char) (buf[i] ^ (key ^ mask[i % 7]));
            }
            // Stores the segment at the next free slot and advances count, which the method
            // returns as the next free index.
            encodedStrings[count++] = new String(buf).intern();
            pos += length;
            // Stops once the read position reaches the end, so a segment ending exactly at the end
            // of the string ends the scan without reading another length char.
            if (pos >= packed.length()) {
                return count;
            }
            // The length is the char's numeric value, so one segment can be up to 65535 chars
            // long.
            length = packed.charAt(pos);
            pos++;
        }
        return count;
    }

    /** 按索引解密字符串表中的条目，并缓存结果。 */
    private static String decodeString(int keyEnc, int arg) {
        // XOR with the constant, then keep the low 16 bits. For example -8407 is 0xFFFFDF29, and
        // 0xFFFFDF29 ^ 0xFFFFDF23 = 0xA, which is index 10.
        int index = (keyEnc ^ 0xFFFFDF23) & 0xFFFF;
        // An empty or never-filled slot yields "" instead of an exception, and nothing is cached
        // for it.
        if (encodedStrings[index] == null || encodedStrings[index].isEmpty()) return "";
        // Decoding happens only on the first request for an index; later calls return the cached
        // string.
        if (decodedStrings[index] == null) {
            char[] buf = encodedStrings[index].toCharArray();
            int xorByte;
            // The low byte of the entry's first char selects a per-entry value from this 256-way
            // table; codes 0 to 254 are listed and 255 falls to the default.
            switch (buf[0] & 0xFF) {
                case 0: xorByte = 138; break;
                case 1: xorByte = 238; break;
                case 2: xorByte = 161; break;
                case 3: xorByte = 196; break;
                case 4: xorByte = 214; break;
                case 5: xorByte = 56; break;
                case 6: xorByte = 249; break;
                case 7: xorByte = 98; break;
                case 8: xorByte = 117; break;
                case 9: xorByte = 159; break;
                case 10: xorByte = 74; break;
                case 11: xorByte = 119; break;
                case 12: xorByte = 121; break;
                case 13: xorByte = 240; break;
                case 14: xorByte = 12; break;
                case 15: xorByte = 104; break;
                case 16: xorByte = 230; break;
                case 17: xorByte = 92; break;
                case 18: xorByte = 32; break;
                case 19: xorByte = 191; break;
                case 20: xorByte = 41; break;
                case 21: xorByte = 228; break;
                case 22: xorByte = 37; break;
                case 23: xorByte = 73; break;
                case 24: xorByte = 88; break;
                case 25: xorByte = 0; break;
                case 26: xorByte = 246; break;
                case 27: xorByte = 129; break;
                case 28: xorByte = 36; break;
                case 29: xorByte = 248; break;
                case 30: xorByte = 48; break;
                case 31: xorByte = 153; break;
                case 32: xorByte = 124; break;
                case 33: xorByte = 115; break;
                case 34: xorByte = 151; break;
                case 35: xorByte = 250; break;
                case 36: xorByte = 193; break;
                case 37: xorByte = 44; break;
                case 38: xorByte = 62; break;
                case 39: xorByte = 254; break;
                case 40: xorByte = 97; break;
                case 41: xorByte = 139; break;
                case 42: xorByte = 61; break;
                case 43: xorByte = 234; break;
                case 44: xorByte = 25; break;
                case 45: xorByte = 157; break;
                case 46: xorByte = 81; break;
                case 47: xorByte = 219; break;
                case 48: xorByte = 26; break;
                case 49: xorByte = 225; break;
                case 50: xorByte = 239; break;
                case 51: xorByte = 57; break;
                case 52: xorByte = 185; break;
                case 53: xorByte = 51; break;
                case 54: xorByte = 208; break;
                case 55: xorByte = 93; break;
                case 56: xorByte = 111; break;
                case 57: xorByte = 202; break;
                case 58: xorByte = 166; break;
                case 59: xorByte = 164; break;
                case 60: xorByte = 66; break;
                case 61: xorByte = 132; break;
                case 62: xorByte = 45; break;
                case 63: xorByte = 84; break;
                case 64: xorByte = 179; break;
                case 65: xorByte = 148; break;
                case 66: xorByte = 194; break;
                case 67: xorByte = 204; break;
                case 68: xorByte = 226; break;
                case 69: xorByte = 70; break;
                case 70: xorByte = 96; break;
                case 71: xorByte = 123; break;
                case 72: xorByte = 206; break;
                case 73: xorByte = 199; break;
                case 74: xorByte = 82; break;
                case 75: xorByte = 105; break;
                case 76: xorByte = 89; break;
                case 77: xorByte = 145; break;
                case 78: xorByte = 58; break;
                case 79: xorByte = 229; break;
                case 80: xorByte = 68; break;
                case 81: xorByte = 158; break;
                case 82: xorByte = 69; break;
                case 83: xorByte = 147; break;
                case 84: xorByte = 134; break;
                case 85: xorByte = 24; break;
                case 86: xorByte = 210; break;
                case 87: xorByte = 47; break;
                case 88: xorByte = 198; break;
                case 89: xorByte = 71; break;
                case 90: xorByte = 11; break;
                case 91: xorByte = 190; break;
                case 92: xorByte = 120; break;
                case 93: xorByte = 200; break;
                case 94: xorByte = 102; break;
                case 95: xorByte = 76; break;
                case 96: xorByte = 14; break;
                case 97: xorByte = 28; break;
                case 98: xorByte = 3; break;
                case 99: xorByte = 243; break;
                case 100: xorByte = 144; break;
                case 101: xorByte = 175; break;
                case 102: xorByte = 170; break;
                case 103: xorByte = 155; break;
                case 104: xorByte = 103; break;
                case 105: xorByte = 131; break;
                case 106: xorByte = 233; break;
                case 107: xorByte = 6; break;
                case 108: xorByte = 38; break;
                case 109: xorByte = 106; break;
                case 110: xorByte = 156; break;
                case 111: xorByte = 83; break;
                case 112: xorByte = 72; break;
                case 113: xorByte = 212; break;
                case 114: xorByte = 244; break;
                case 115: xorByte = 118; break;
                case 116: xorByte = 60; break;
                case 117: xorByte = 217; break;
                case 118: xorByte = 213; break;
                case 119: xorByte = 31; break;
                case 120: xorByte = 152; break;
                case 121: xorByte = 136; break;
                case 122: xorByte = 20; break;
                case 123: xorByte = 163; break;
                case 124: xorByte = 42; break;
                case 125: xorByte = 186; break;
                case 126: xorByte = 245; break;
                case 127: xorByte = 173; break;
                case 128: xorByte = 171; break;
                case 129: xorByte = 253; break;
                case 130: xorByte = 180; break;
                case 131: xorByte = 94; break;
                case 132: xorByte = 205; break;
                case 133: xorByte = 220; break;
                case 134: xorByte = 207; break;
                case 135: xorByte = 67; break;
                case 136: xorByte = 201; break;
                case 137: xorByte = 22; break;
                case 138: xorByte = 54; break;
                case 139: xorByte = 168; break;
                case 140: xorByte = 80; break;
                case 141: xorByte = 140; break;
                case 142: xorByte = 149; break;
                case 143: xorByte = 209; break;
                case 144: xorByte = 5; break;
                case 145: xorByte = 46; break;
                case 146: xorByte = 184; break;
                case 147: xorByte = 137; break;
                case 148: xorByte = 146; break;
                case 149: xorByte = 35; break;
                case 150: xorByte = 251; break;
                case 151: xorByte = 90; break;
                case 152: xorByte = 49; break;
                case 153: xorByte = 86; break;
                case 154: xorByte = 127; break;
                case 155: xorByte = 50; break;
                case 156: xorByte = 63; break;
                case 157: xorByte = 142; break;
                case 158: xorByte = 59; break;
                case 159: xorByte = 189; break;
                case 160: xorByte = 27; break;
                case 161: xorByte = 113; break;
                case 162: xorByte = 224; break;
                case 163: xorByte = 141; break;
                case 164: xorByte = 236; break;
                case 165: xorByte = 15; break;
                case 166: xorByte = 176; break;
                case 167: xorByte = 18; break;
                case 168: xorByte = 241; break;
                case 169: xorByte = 223; break;
                case 170: xorByte = 178; break;
                case 171: xorByte = 10; break;
                case 172: xorByte = 19; break;
                case 173: xorByte = 109; break;
                case 174: xorByte = 110; break;
                case 175: xorByte = 2; break;
                case 176: xorByte = 197; break;
                case 177: xorByte = 227; break;
                case 178: xorByte = 211; break;
                case 179: xorByte = 114; break;
                case 180: xorByte = 203; break;
                case 181: xorByte = 30; break;
                case 182: xorByte = 188; break;
                case 183: xorByte = 135; break;
                case 184: xorByte = 23; break;
                case 185: xorByte = 130; break;
                case 186: xorByte = 232; break;
                case 187: xorByte = 165; break;
                case 188: xorByte = 16; break;
                case 189: xorByte = 177; break;
                case 190: xorByte = 218; break;
                case 191: xorByte = 99; break;
                case 192: xorByte = 125; break;
                case 193: xorByte = 237; break;
                case 194: xorByte = 160; break;
                case 195: xorByte = 126; break;
                case 196: xorByte = 107; break;
                case 197: xorByte = 112; break;
                case 198: xorByte = 128; break;
                case 199: xorByte = 78; break;
                case 200: xorByte = 143; break;
                case 201: xorByte = 13; break;
                case 202: xorByte = 192; break;
                case 203: xorByte = 108; break;
                case 204: xorByte = 87; break;
                case 205: xorByte = 53; break;
                case 206: xorByte = 174; break;
                case 207: xorByte = 181; break;
                case 208: xorByte = 91; break;
                case 209: xorByte = 169; break;
                case 210: xorByte = 183; break;
                case 211: xorByte = 242; break;
                case 212: xorByte = 100; break;
                case 213: xorByte = 4; break;
                case 214: xorByte = 187; break;
                case 215: xorByte = 9; break;
                case 216: xorByte = 79; break;
                case 217: xorByte = 8; break;
                case 218: xorByte = 21; break;
                case 219: xorByte = 222; break;
                case 220: xorByte = 77; break;
                case 221: xorByte = 40; break;
                case 222: xorByte = 29; break;
                case 223: xorByte = 154; break;
                case 224: xorByte = 65; break;
                case 225: xorByte = 221; break;
                case 226: xorByte = 101; break;
                case 227: xorByte = 216; break;
                case 228: xorByte = 64; break;
                case 229: xorByte = 116; break;
                case 230: xorByte = 255; break;
                case 231: xorByte = 172; break;
                case 232: xorByte = 55; break;
                case 233: xorByte = 133; break;
                case 234: xorByte = 1; break;
                case 235: xorByte = 252; break;
                case 236: xorByte = 122; break;
                case 237: xorByte = 7; break;
                case 238: xorByte = 17; break;
                case 239: xorByte = 85; break;
                case 240: xorByte = 52; break;
                case 241: xorByte = 33; break;
                case 242: xorByte = 43; break;
                case 243: xorByte = 95; break;
                case 244: xorByte = 75; break;
                case 245: xorByte = 235; break;
                case 246: xorByte = 182; break;
                case 247: xorByte = 34; break;
                case 248: xorByte = 231; break;
                case 249: xorByte = 167; break;
                case 250: xorByte = 150; break;
                case 251: xorByte = 215; break;
                case 252: xorByte = 39; break;
                case 253: xorByte = 195; break;
                case 254: xorByte = 247; break;
                default: xorByte = 162;
            }
            // Two running keys come from the low and high bytes of arg, each reduced by xorByte
            // modulo 256. For example a low byte of 16 with xorByte 200 gives 16 - 200 = -184,
            // then +256 = 72.
            int e0 = (int)(arg & 0xFF) - xorByte;
            if (e0 < 0) e0 += 256;
            int e1 = (int)((arg >>> 8) & 0xFF) - xorByte;
            if (e1 < 0) e1 += 256;
            // Even positions use e0 and odd positions use e1. After each char the key is rotated
            // right by three within eight bits and XORed with the char just produced. Each output
            // therefore depends on all earlier chars of the same parity, so an entry must be
            // decoded from its start.
            for (int i = 0; i < buf.length; i++) {
                if (i % 2 == 0) {
                    buf[i] = (char)(buf[i] ^ (char)e0);
                    // The right and left shifts rebuild an 8-bit rotation; e0 = 1 gives right 0
                    // and left 32, so the rotated key is 32 before the XOR.
                    int right = e0 >>> 3;
                    int left = e0 << 5;
                    e0 = (right | left) ^ (int) buf[i];
                    // Masking to 255 drops the bits the left shift pushed above eight, keeping the
                    // key a single byte.
                    e0 &= 255;
                } else {
                    buf[i] = (char)(buf[i] ^ (char)e1);
                    int right = e1 >>> 3;
                    int left = e1 << 5;
                    e1 = (int)(right | left) ^ (int)buf[i];
                    e1 &= 255;
                }
            }
            // Interning makes equal decoded strings share one instance, and the cache makes later
            // calls for this index skip the decode loop.
            decodedStrings[index] = new String(buf).intern();
        }
        return decodedStrings[index];
    }
}

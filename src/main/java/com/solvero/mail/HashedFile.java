package com.solvero.mail;

import com.twmacinta.util.MD5;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * A {@code File} that carries a context, an optional root, a mode, a dirty
 * flag and a cached MD5 of its content, together with helpers for building
 * safe file names and unique files.
 */
public class HashedFile extends File {

    private static final long serialVersionUID = 1L;

    public static final String PREFIX;
    public static final String SUFFIX;
    private static final String CACHE_KEY;
    private static final String SALT_KEY;
    public static final char SEPARATOR_CHAR = '-';
    public static final int MAX_NAME_LENGTH = 60;
    public static final int MODE_UNSET = 0;
    public static final int MODE_FILE = 1;
    public static final int MODE_DIRECTORY = 2;
    public static final int MODE_LINK = 3;
    public static final int MODE_HIDDEN = 4;
    public static final int MODE_ROOT = 5;

    private String hashValue;
    private Checks context;
    private transient LogContext root;
    private int mode;
    private boolean dirty;

    public HashedFile(String pathname, Checks context) {
        this(pathname, context, null);
    }

    public HashedFile(String pathname, Checks context, LogContext root) {
        super(pathname);
        this.context = context;
        this.root = root;
        mode = MODE_UNSET;
        hashValue = "";
        dirty = false;
    }

    public HashedFile(File file, Checks context) {
        this(file.toString(), context);
    }

    public HashedFile(File file, Checks context, LogContext root) {
        this(file.toString(), context, root);
    }

    public HashedFile(HashedFile parent, String child) {
        super(parent, child);
        context = parent.getContext();
        root = parent.getRoot();
        mode = parent.getMode();
        hashValue = "";
        dirty = false;
    }

    public void setDirty(boolean dirty) { this.dirty = dirty; }
    public boolean isDirty() { return dirty; }

    public HashedFile withName(String path) {
        var hf = new HashedFile(path, getContext(), root);
        hf.setMode(mode);
        hf.setDirty(dirty);
        hf.hashValue = hashValue;
        return hf;
    }

    public HashedFile withRoot(LogContext root) {
        var hf = new HashedFile(toString(), getContext(), root);
        hf.setMode(mode);
        hf.setDirty(dirty);
        hf.hashValue = hashValue;
        return hf;
    }

    @Override
    public long length() {
        return isDirectory()
            ? directorySize(this)
            : (context.isDirectoryMode())
                ? 0L
                : super.length();
    }

    @Override
    public boolean mkdirs() {
        return decodeString(17988, 30342).equals(context.getRootName())
                ? true
                : super.mkdirs();
    }

    /**
     * Return the total size of all files in a directory and its children.  E.g.
     * {@link java.io.File} only returns the size of a file itself even if it's
     * a directory, hence the need for this.
     * @param dir a single, existing directory chain
     * @return the total number of bytes used
     */
    private long directorySize(File dir) {
        long length = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (var file : files) {
                if (file.isFile()) {
                    length += file.length();
                }
                if (file.isDirectory()) {
                    length += directorySize(file);
                }
            }
        }
        return length;
    }

    public Checks getContext() { return context; }

    public BaseWriter getStream() {
        return root != null
            ? context.streamFor(this, root)
            : context.stream(this);
    }

    public BaseWriter getStreamFor(LogContext root) {
        return context.streamFor(this, root);
    }

    public BaseReader getReader() {
        return root != null
            ? context.readerFor(this, root)
            : context.reader(this);
    }

    public BaseReader getReaderFor(LogContext root) {
        return context.readerFor(this, root);
    }

    public LogContext getRoot() { return root; }

    public void setRoot(LogContext root) {
        if (root == null) throw new IllegalArgumentException(
        	decodeString(17984, -15127));
        if (root != null && this.root != null && this.root != root) {
            throw new IllegalArgumentException(decodeString(17985, -14345));
        }
        this.root = root;
    }

    public boolean isSpecial() { return context.isEnabled(); }

    public void setMode(int mode) { this.mode = mode; }

    public boolean isRegularMode() throws Exception {
        return switch (mode) {
            case MODE_FILE, MODE_DIRECTORY, MODE_LINK -> true;
            default -> false;
        };
    }

    public boolean isLink() throws Exception {
        return mode == MODE_LINK;
    }

    public int getMode() { return mode; }

    public HashedFile getParentHashFile() {
        return new HashedFile(super.getParentFile(), context, root);
    }

    /**
     * Resolve a hashed-file using the context specified when the hashed-file
     * is created.  If a root is set, it is passed to the context as well.
     */
    public HashedFile resolve() {
        return root != null
               ? context.resolveWith(this, root)
               : context.resolveWith(this);
    }

    public HashedFile resolveWith(LogContext root) {
        return context.resolveWith(this, root);
    }

    public static HashedFile uniqueFile(
        HashedFile dir,
        String prefix,
        String suffix
    ) {
        int count = 1;
        var uniqueFile = new HashedFile(dir, prefix + suffix);
        while (uniqueFile.exists()) {
            uniqueFile = new HashedFile(dir, prefix + "" + count++ + suffix);
        }
        return uniqueFile;
    }

    public static HashedFile uniqueFileIn(HashedFile dir, String dirName) {
        return uniqueFile(dir, dirName, "");
    }

    public static File uniqueFileFor(File file, boolean removeExtension)
    throws Exception {
        var dir = new HashedFile(file.getParentFile(), new Checks());
        String fileName = file.getName();
        String extension = "";
        if (removeExtension && fileName.lastIndexOf('.') >= 0) {
            fileName = fileName.substring(0, fileName.lastIndexOf('.'));
            extension = file.getName().substring(
                file.getName().lastIndexOf('.')
            );
        }

        return uniqueFile(dir, fileName, extension);
    }

    public static String safeName(String name) throws Exception {
    	return safeNameWith(name, Emailchemy.getPrefs());
    }

    public static String safeNameFor(String name, LogContext root) {
        try {
            return safeNameWith(name, root == null
                    ? Emailchemy.getPrefs()
                    : root.getSettings());
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    public static String safeNameWith(String name, Settings prefs)
    throws Exception {
        return sanitize(
        	name,
        	prefs.asciiOnly(),
        	prefs.replaceInvalid()
        );
    }

    public static String encodeName(String name, int rootHash) throws Exception {
    	return encodeSegment(name, rootHash, Emailchemy.getPrefs());
    }

    public static String encodeNameFor(
        String name,
        int rootHash,
        LogContext root
    ) {
        try {
            return encodeSegment(name, rootHash, (root == null)
                ? Emailchemy.getPrefs()
                : root.getSettings());
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    public static String encodeSegment (
        String name,
        int rootHash,
        Settings prefs
    ) throws Exception {
    	String result = safeNameWith(name, prefs);
    	if (result.toLowerCase().endsWith(decodeString(17999, 21256))) {
    		result += decodeString(17997, -15938);
    	}
        if (result.length() == 0) {
            result = decodeString(17996, -2126) + Integer.toHexString(rootHash);
        }
        return result;
    }

    public static String encodeNameAuto(String name) throws Exception {
    	return encodeName(name, name.hashCode());
    }

    public static String encodeNameWithRoot(String name, LogContext root) {
        return encodeNameFor(name, name.hashCode(), root);
    }

    public static String encodePathName(String name, int rootHash)
    throws Exception {
    	return encodePath(name, rootHash, Emailchemy.getPrefs());
    }

    public static String encodePathNameFor(
    	String name,
        int rootHash,
        LogContext root
    ) {
        try {
            return encodePath(name, rootHash, (root == null)
            ? Emailchemy.getPrefs()
            : root.getSettings());
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    public static String encodePath (
    	String name,
        int rootHash,
        Settings prefs
    ) throws Exception {
        var encodedName = encodeSegment(name, rootHash, prefs);
        var buffer = new StringBuilder();
        var segments = name.split(decodeString(17989, -5367));
        if (segments != null) {
	        for (int i = 0; i < segments.length; i++) {
	            buffer.append(encodeSegment(
	                segments[i], segments[i].hashCode(), prefs));
	            if (i < segments.length - 1) {
	                buffer.append(File.separatorChar);
	            }
	        }
	        encodedName = buffer.toString();
        }
        return encodedName;
    }

    private static String sanitize(
        String name,
        boolean ascii,
        boolean replaceInvalid
    ) throws Exception {
        if (ascii) {
            name = new String(name.getBytes(), StandardCharsets.US_ASCII).trim();
        } else {
            name = name.trim();
        }

        var buffer = new StringBuilder(name);
        for (int i = 0; i < buffer.length(); i++) {
            var c = buffer.charAt(i);
            if (!Character.isLetterOrDigit(c)) {
                if (c == '.'
                    || c == '_'
                    || c == ' '
                    || c == '-') {
                    continue;
                }
                if (replaceInvalid) {
                    buffer.setCharAt(i, SEPARATOR_CHAR);
                } else {
                    // Stay on this index, which now holds the next character.
                    buffer.deleteCharAt(i);
                    i--;
                }
            }
        }

        while (buffer.length() > 0
            && !Character.isLetterOrDigit(buffer.charAt(0))) {
            buffer.deleteCharAt(0);
        }

        if (buffer.length() > MAX_NAME_LENGTH) {
            buffer.setLength(MAX_NAME_LENGTH);
        }

        return buffer.toString().trim();
    }

    public String computeMd5() {
    	String result;
        try {
            if (isDirectory()) result = decodeString(17991, -4626);
            else result = MD5.asHex(MD5.getHash(this));
        } catch (IOException ioe) { result = decodeString(17987, 9307);
    	}
        hashValue = result;
        return result;
    }

    public String getHashValue() { return hashValue; }

    @Override
    public int hashCode() {
        return Objects.hash(
            super.hashCode(),
            context,
            mode
        );
    }

    @Override
    public boolean equals(Object obj) {
        return (obj == this)
            ? true
            : (obj == null)
                ? false
                : (obj instanceof HashedFile)
                ? super.equals(obj)
                    && Objects.equals(context, ((HashedFile) obj).context)
                    && mode == ((HashedFile) obj).mode
                : false;
    }

    static {
        String[] encoded = new String[13];
        int count = 0;
        String blob = "";
        int blobLength = blob.length();
        char chunkLength = '\u0006';
        int pos = -1;
        int xorKey = 77;
        boolean lastBlob = false;
        while (blobLength > 0) {
            pos++;
            char[] chunk = blob.substring(pos, pos + chunkLength).toCharArray();
            int i = 0;
            do {
                int mask;
                switch (i % 7) {
                    case 0: mask = 93; break;
                    case 1: mask = 35; break;
                    case 2: mask = 98; break;
                    case 3: mask = 24; break;
                    case 4: mask = 115; break;
                    case 5: mask = 80; break;
                    default: mask = 17; break;
                }
                chunk[i] = (char) (chunk[i] ^ (xorKey ^ mask));
                i++;
            } while (i < chunk.length);
            encoded[count++] = new String(chunk).intern();
            if ((pos += chunkLength) < blobLength) {
                chunkLength = blob.charAt(pos);
                continue;
            }
            if (lastBlob) {
                break;
            }
            // The second blob uses another chunk length and key.
            blob = "";
            blobLength = blob.length();
            chunkLength = '\u0007';
            pos = -1;
            xorKey = 17;
            lastBlob = true;
        }

        ENCODED_STRINGS = encoded;
        DECODED_STRINGS = new String[13];
        PREFIX = decodeString(17986, -12155);
        CACHE_KEY = decodeString(17990, -25046);
        SUFFIX = decodeString(17998, 20422);
        SALT_KEY = decodeString(17993, 29077);
    }

    /** Encrypted string table and its lazily filled decrypted cache. */
	private static final String[] ENCODED_STRINGS;
	private static final String[] DECODED_STRINGS;

    /** Rethrows any exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decodeString(int index, int seed) {
        index = (index ^ 0x4645) & 0xFFFF;
        if (ENCODED_STRINGS[index] == null || ENCODED_STRINGS[index].isEmpty()) return "";
        if (DECODED_STRINGS[index] == null) {
            char[] c = ENCODED_STRINGS[index].toCharArray();
            int key1 = 0;
            switch (c[0] & 0xFF) {
                case 0: key1 = 70; break;
                case 1: key1 = 180; break;
                case 2: key1 = 133; break;
                case 3: key1 = 219; break;
                case 4: key1 = 101; break;
                case 5: key1 = 203; break;
                case 6: key1 = 97; break;
                case 7: key1 = 155; break;
                case 8: key1 = 100; break;
                case 9: key1 = 127; break;
                case 10: key1 = 187; break;
                case 11: key1 = 50; break;
                case 12: key1 = 135; break;
                case 13: key1 = 208; break;
                case 14: key1 = 136; break;
                case 15: key1 = 190; break;
                case 16: key1 = 3; break;
                case 17: key1 = 152; break;
                case 18: key1 = 159; break;
                case 19: key1 = 174; break;
                case 20: key1 = 198; break;
                case 21: key1 = 43; break;
                case 22: key1 = 244; break;
                case 23: key1 = 118; break;
                case 24: key1 = 188; break;
                case 25: key1 = 6; break;
                case 26: key1 = 108; break;
                case 27: key1 = 213; break;
                case 28: key1 = 145; break;
                case 29: key1 = 207; break;
                case 30: key1 = 10; break;
                case 31: key1 = 130; break;
                case 32: key1 = 11; break;
                case 33: key1 = 35; break;
                case 34: key1 = 104; break;
                case 35: key1 = 111; break;
                case 36: key1 = 82; break;
                case 37: key1 = 30; break;
                case 38: key1 = 193; break;
                case 39: key1 = 138; break;
                case 40: key1 = 80; break;
                case 41: key1 = 202; break;
                case 42: key1 = 52; break;
                case 43: key1 = 157; break;
                case 44: key1 = 54; break;
                case 45: key1 = 176; break;
                case 46: key1 = 109; break;
                case 47: key1 = 163; break;
                case 48: key1 = 228; break;
                case 49: key1 = 240; break;
                case 50: key1 = 194; break;
                case 51: key1 = 116; break;
                case 52: key1 = 73; break;
                case 53: key1 = 217; break;
                case 54: key1 = 179; break;
                case 55: key1 = 220; break;
                case 56: key1 = 156; break;
                case 57: key1 = 182; break;
                case 58: key1 = 5; break;
                case 59: key1 = 34; break;
                case 60: key1 = 13; break;
                case 61: key1 = 195; break;
                case 62: key1 = 20; break;
                case 63: key1 = 150; break;
                case 64: key1 = 81; break;
                case 65: key1 = 197; break;
                case 66: key1 = 210; break;
                case 67: key1 = 225; break;
                case 68: key1 = 79; break;
                case 69: key1 = 167; break;
                case 70: key1 = 146; break;
                case 71: key1 = 141; break;
                case 72: key1 = 250; break;
                case 73: key1 = 192; break;
                case 74: key1 = 140; break;
                case 75: key1 = 14; break;
                case 76: key1 = 8; break;
                case 77: key1 = 72; break;
                case 78: key1 = 78; break;
                case 79: key1 = 61; break;
                case 80: key1 = 16; break;
                case 81: key1 = 246; break;
                case 82: key1 = 89; break;
                case 83: key1 = 122; break;
                case 84: key1 = 160; break;
                case 85: key1 = 232; break;
                case 86: key1 = 2; break;
                case 87: key1 = 227; break;
                case 88: key1 = 168; break;
                case 89: key1 = 196; break;
                case 90: key1 = 94; break;
                case 91: key1 = 121; break;
                case 92: key1 = 154; break;
                case 93: key1 = 84; break;
                case 94: key1 = 229; break;
                case 95: key1 = 24; break;
                case 96: key1 = 224; break;
                case 97: key1 = 114; break;
                case 98: key1 = 126; break;
                case 99: key1 = 169; break;
                case 100: key1 = 120; break;
                case 101: key1 = 214; break;
                case 102: key1 = 49; break;
                case 103: key1 = 177; break;
                case 104: key1 = 107; break;
                case 105: key1 = 226; break;
                case 106: key1 = 29; break;
                case 107: key1 = 131; break;
                case 108: key1 = 53; break;
                case 109: key1 = 172; break;
                case 110: key1 = 181; break;
                case 111: key1 = 86; break;
                case 112: key1 = 110; break;
                case 113: key1 = 48; break;
                case 114: key1 = 189; break;
                case 115: key1 = 60; break;
                case 116: key1 = 64; break;
                case 117: key1 = 248; break;
                case 118: key1 = 59; break;
                case 119: key1 = 44; break;
                case 120: key1 = 204; break;
                case 121: key1 = 18; break;
                case 122: key1 = 21; break;
                case 123: key1 = 233; break;
                case 124: key1 = 137; break;
                case 125: key1 = 134; break;
                case 126: key1 = 26; break;
                case 127: key1 = 65; break;
                case 128: key1 = 166; break;
                case 129: key1 = 99; break;
                case 130: key1 = 22; break;
                case 131: key1 = 66; break;
                case 132: key1 = 74; break;
                case 133: key1 = 239; break;
                case 134: key1 = 0; break;
                case 135: key1 = 237; break;
                case 136: key1 = 245; break;
                case 137: key1 = 139; break;
                case 138: key1 = 95; break;
                case 139: key1 = 85; break;
                case 140: key1 = 218; break;
                case 141: key1 = 88; break;
                case 142: key1 = 51; break;
                case 143: key1 = 55; break;
                case 144: key1 = 147; break;
                case 145: key1 = 153; break;
                case 146: key1 = 212; break;
                case 147: key1 = 57; break;
                case 148: key1 = 173; break;
                case 149: key1 = 37; break;
                case 150: key1 = 4; break;
                case 151: key1 = 223; break;
                case 152: key1 = 211; break;
                case 153: key1 = 42; break;
                case 154: key1 = 92; break;
                case 155: key1 = 115; break;
                case 156: key1 = 19; break;
                case 157: key1 = 90; break;
                case 158: key1 = 241; break;
                case 159: key1 = 17; break;
                case 160: key1 = 106; break;
                case 161: key1 = 158; break;
                case 162: key1 = 183; break;
                case 163: key1 = 144; break;
                case 164: key1 = 186; break;
                case 165: key1 = 128; break;
                case 166: key1 = 32; break;
                case 167: key1 = 46; break;
                case 168: key1 = 28; break;
                case 169: key1 = 205; break;
                case 170: key1 = 185; break;
                case 171: key1 = 91; break;
                case 172: key1 = 63; break;
                case 173: key1 = 1; break;
                case 174: key1 = 165; break;
                case 175: key1 = 178; break;
                case 176: key1 = 247; break;
                case 177: key1 = 164; break;
                case 178: key1 = 71; break;
                case 179: key1 = 251; break;
                case 180: key1 = 123; break;
                case 181: key1 = 83; break;
                case 182: key1 = 77; break;
                case 183: key1 = 255; break;
                case 184: key1 = 33; break;
                case 185: key1 = 25; break;
                case 186: key1 = 47; break;
                case 187: key1 = 200; break;
                case 188: key1 = 230; break;
                case 189: key1 = 39; break;
                case 190: key1 = 31; break;
                case 191: key1 = 222; break;
                case 192: key1 = 69; break;
                case 193: key1 = 206; break;
                case 194: key1 = 129; break;
                case 195: key1 = 162; break;
                case 196: key1 = 103; break;
                case 197: key1 = 41; break;
                case 198: key1 = 170; break;
                case 199: key1 = 9; break;
                case 200: key1 = 175; break;
                case 201: key1 = 23; break;
                case 202: key1 = 238; break;
                case 203: key1 = 215; break;
                case 204: key1 = 161; break;
                case 205: key1 = 98; break;
                case 206: key1 = 62; break;
                case 207: key1 = 58; break;
                case 208: key1 = 132; break;
                case 209: key1 = 243; break;
                case 210: key1 = 96; break;
                case 211: key1 = 113; break;
                case 212: key1 = 45; break;
                case 213: key1 = 12; break;
                case 214: key1 = 254; break;
                case 215: key1 = 236; break;
                case 216: key1 = 27; break;
                case 217: key1 = 143; break;
                case 218: key1 = 171; break;
                case 219: key1 = 242; break;
                case 220: key1 = 56; break;
                case 221: key1 = 76; break;
                case 222: key1 = 7; break;
                case 223: key1 = 125; break;
                case 224: key1 = 234; break;
                case 225: key1 = 209; break;
                case 226: key1 = 201; break;
                case 227: key1 = 117; break;
                case 228: key1 = 191; break;
                case 229: key1 = 149; break;
                case 230: key1 = 93; break;
                case 231: key1 = 112; break;
                case 232: key1 = 252; break;
                case 233: key1 = 221; break;
                case 234: key1 = 253; break;
                case 235: key1 = 142; break;
                case 236: key1 = 231; break;
                case 237: key1 = 249; break;
                case 238: key1 = 105; break;
                case 239: key1 = 38; break;
                case 240: key1 = 119; break;
                case 241: key1 = 151; break;
                case 242: key1 = 235; break;
                case 243: key1 = 75; break;
                case 244: key1 = 87; break;
                case 245: key1 = 15; break;
                case 246: key1 = 199; break;
                case 247: key1 = 216; break;
                case 248: key1 = 102; break;
                case 249: key1 = 40; break;
                case 250: key1 = 184; break;
                case 251: key1 = 36; break;
                case 252: key1 = 148; break;
                case 253: key1 = 68; break;
                case 254: key1 = 67; break;
                case 255: key1 = 124; break;
            }
            int key2 = ((seed & 0xFF) - key1) < 0 ? ((seed & 0xFF) - key1) + 256 :
                       ((seed & 0xFF) - key1);
            int key3 = (((seed & 0xFFFF) >>> 8) - key1) < 0 ?
                       (((seed & 0xFFFF) >>> 8) - key1) + 256 :
                       (((seed & 0xFFFF) >>> 8) - key1);
            for (int i = 0; i < c.length; i++) {
                if (i % 2 == 0) {
                    c[i] = (char)(c[i] ^ key2);
                    key2 = (key2 >>> 3 | key2 << 5) ^ c[i];
                    key2 &= 0xFF;
                } else {
                    c[i] = (char)(c[i] ^ key3);
                    key3 = (key3 >>> 3 | key3 << 5) ^ c[i];
                    key3 &= 0xFF;
                }
            }
            DECODED_STRINGS[index] = new String(c).intern();
        }
        return DECODED_STRINGS[index];
    }
}

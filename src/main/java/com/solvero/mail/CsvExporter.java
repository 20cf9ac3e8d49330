package com.solvero.mail;

import com.opencsv.CSVWriter;
import com.solvero.util.ByteReader;
import com.solvero.util.CsvFieldReader;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class CsvExporter implements Runnable {
    private File source;
    private File output;
    private ArrayList<ScanEntry> entries;
    private volatile boolean running;
    private ProgressListener listener;
    private long totalBytes;
    private int mode;

    private final static String text01;
    private final static String text02;
    private final static String text03;
    private final static String text04;
    private final static String text05;
    private final static String text06;
    private final static String text07;
    private final static String text08;
    private final static String text09;
    private final static String text10;
    private final static String text11;
    private final static String text12;
    private final static String text13;
    private final static String text14;

    public CsvExporter(File source, File output, int config) {
        this.source = source;
        this.output = output;

        entries = new ArrayList<ScanEntry>();
        totalBytes = 0;
        running = false;

        switch (config) {
            case 0:
                mode = 3;
                break;
            case 1:
                mode = 1;
                break;
            default:
                mode = 3;
        }
    }
    
    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    public void run() {
        running = true;

        try {
            if (source.isFile()) {
                listener.setMaximum(source.length());
                readFile(source);
            } else {
                listener.setMaximum(measureSize(source));
                scanFiles(source);
            }

            writeCsv();
        } catch (IOException e) {
            Emailchemy.log.error(e.toString());
        }

        listener.finished();
    }

    public int entryCount() {
        return entries.size();
    }

    private void writeCsv() throws IOException {
        CSVWriter writer = new CSVWriter(new FileWriter(output));
        String [] row = new String[2];
        row[0] = decodeString(-30881, 2693);
        row[1] = decodeString(-30899, 30830);
        writer.writeNext(row);

        for (ScanEntry e : entries) {
            row[0] = e.getName();
            row[1] = e.getAddress();
            writer.writeNext(row);
        }

        writer.close();
    }

    private void readFile(File file) throws IOException {
        ByteReader reader = new ByteReader(file, "");
        FileRecord record = new FileRecord();

        try {
            while ((record = readRecord(reader)) != null) {
                parseEntries(record.getAddressList());
            }
        } finally {
            reader.close();
        }
    }

    private void scanFiles(File directory) throws IOException {
        File[] files = directory.listFiles();

        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    scanFiles(files[i]);
                } else {
                    readFile(files[i]);
                    totalBytes += files[i].length();
                }
            }
        }
    }

    public void parseEntries(String addressList) {
        CsvFieldReader reader = new CsvFieldReader(addressList);

        while (reader.hasMoreFields()) {
            addEntry(ScanEntry.parse(reader.nextField()));
        }
    }

    public void addEntry(ScanEntry entry) {
        entry.setMode(mode);
        if (ScanEntry.ADDRESS_PATTERN.matcher(entry.getAddress()).matches()) {
            int index = entries.indexOf(entry);

            if (index == -1) {
                entries.add(entry);
            } else {
                ScanEntry existEntry = entries.get(index);

                if (entry.getName().length() > existEntry.getName().length()) {
                    entries.set(index, entry);
                }
            }
        }
    }

    private FileRecord readRecord(ByteReader reader) throws IOException {
        FileRecord record = null;
        String line = "";
        boolean skipping = false;

        while (line != null && record == null && running) {
            line = reader.readLine(false);
            listener.setProgress(totalBytes + reader.getPosition());
            if (line == null) continue;

            String lowerLine = line.toLowerCase().trim();

            // a marker line opens a block that is skipped up to its end line or a blank line
            if (decodeString(-30895, 6505).equals(line.trim())) {
                skipping = true;
                continue;
            }

            if (skipping) {
                if (line.startsWith(decodeString(-30912, 4668)) ||
                    lowerLine.length() == 0) {
                    skipping = false;
                }
                continue;
            }

            boolean startRecord = lowerLine.startsWith(decodeString(-30903, -31325)) ||
                                  lowerLine.startsWith(decodeString(-30906, 24638)) ||
                                  lowerLine.startsWith(decodeString(-30905, -4154)) ||
                                  lowerLine.startsWith(decodeString(-30890, 12621)) ||
                                  lowerLine.startsWith(decodeString(-30882, -1224)) ||
                                  lowerLine.startsWith(decodeString(-30889, -26327)) ||
                                  lowerLine.startsWith(decodeString(-30910, 24703)) ||
                                  lowerLine.startsWith(decodeString(-30908, -5741)) ||
                                  lowerLine.startsWith(decodeString(-30893, -29470)) ||
                                  lowerLine.startsWith(decodeString(-30909, -28627)) ||
                                  lowerLine.startsWith(decodeString(-30901, 3044)) ||
                                  lowerLine.startsWith(decodeString(-30898, -25498));

            if (startRecord) {
                boolean inHeaders = true;
                StringBuilder header = new StringBuilder();

                // a header continues while the following lines are indented
                do {
                    header.append(line);
                    long lastReadIndex = reader.getPosition();
                    line = reader.readLine(false);

                    if (line != null) {
                        String trimmedLine = line.trim();

                        if (trimmedLine.length() == 0) {
                            inHeaders = false;
                        } else if (!Character.isWhitespace(line.charAt(0))) {
                            inHeaders = false;
                            reader.seek(lastReadIndex);
                        }
                    } else {
                        inHeaders = false;
                    }
                } while (inHeaders);

                record = FileRecord.parse(header.toString());
            }
        }

        return record;
    }

    public void stop() {
        running = false;
    }

    private long measureSize(File directory) {
        long size = 0;
        File[] files = directory.listFiles();

        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    size += measureSize(files[i]);
                } else {
                    size += files[i].length();
                }
            }
        }

        return size;
    }

    // builds the encrypted string table; each part is preceded by its length and xor-masked
    static {
        final String[] table = new String[30];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char partLength = '\r';
        int position = -1;
        int key = 77;
        boolean lastBlock = false;

        while (true) {
            position++;
            char[] chars = data.substring(position, position + partLength).toCharArray();
            int index = 0;

            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 35;
                        break;
                    case 1:
                        mask = 45;
                        break;
                    case 2:
                        mask = 54;
                        break;
                    case 3:
                        mask = 13;
                        break;
                    case 4:
                        mask = 120;
                        break;
                    case 5:
                        mask = 24;
                        break;
                    default:
                        mask = 120;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);

            table[count++] = new String(chars).intern();

            if ((position += partLength) < dataLength) {
                partLength = data.charAt(position);
                continue;
            }

            if (lastBlock) {
                break;
            }

            data = "";
            dataLength = "".length();
            partLength = '\u0004';
            position = -1;
            key = 45;
            lastBlock = true;
        }

        encodedTable = table;
        decodedCache = new String[30];
        text12 = decodeString(-30885, -11482);
        text11 = decodeString(-30886, -8812);
        text08 = decodeString(-30891, -12971);
        text02 = decodeString(-30894, -32231);
        text10 = decodeString(-30896, -29106);
        text06 = decodeString(-30888, 23324);
        text01 = decodeString(-30911, 15366);
        text04 = decodeString(-30900, 20336);
        text05 = decodeString(-30887, 11207);
        text07 = decodeString(-30902, -18246);
        text13 = decodeString(-30904, -3784);
        text09 = decodeString(-30897, -9157);
        text03 = decodeString(-30907, 20245);
        text14 = decodeString(-30892, 25698);
    }

    private static final String[] encodedTable;

    private static final String[] decodedCache;

    // decrypts and caches one entry of the string table
    private static String decodeString(final int id, final int seed) {
        final int slot = (id ^ 0xFFFF8743) & 0xFFFF;
        if (CsvExporter.decodedCache[slot] == null) {
            final char[] charArray = CsvExporter.encodedTable[slot].toCharArray();
            final int shift;
            switch (charArray[0] & '\u00ff') {
                default: {
                    shift = 112;
                    break;
                }
                case 0: {
                    shift = 12;
                    break;
                }
                case 1: {
                    shift = 123;
                    break;
                }
                case 2: {
                    shift = 95;
                    break;
                }
                case 3: {
                    shift = 163;
                    break;
                }
                case 4: {
                    shift = 80;
                    break;
                }
                case 5: {
                    shift = 159;
                    break;
                }
                case 6: {
                    shift = 168;
                    break;
                }
                case 7: {
                    shift = 179;
                    break;
                }
                case 8: {
                    shift = 106;
                    break;
                }
                case 9: {
                    shift = 226;
                    break;
                }
                case 10: {
                    shift = 186;
                    break;
                }
                case 11: {
                    shift = 219;
                    break;
                }
                case 12: {
                    shift = 250;
                    break;
                }
                case 13: {
                    shift = 30;
                    break;
                }
                case 14: {
                    shift = 151;
                    break;
                }
                case 15: {
                    shift = 253;
                    break;
                }
                case 16: {
                    shift = 28;
                    break;
                }
                case 17: {
                    shift = 202;
                    break;
                }
                case 18: {
                    shift = 254;
                    break;
                }
                case 19: {
                    shift = 172;
                    break;
                }
                case 20: {
                    shift = 90;
                    break;
                }
                case 21: {
                    shift = 161;
                    break;
                }
                case 22: {
                    shift = 1;
                    break;
                }
                case 23: {
                    shift = 170;
                    break;
                }
                case 24: {
                    shift = 40;
                    break;
                }
                case 25: {
                    shift = 209;
                    break;
                }
                case 26: {
                    shift = 70;
                    break;
                }
                case 27: {
                    shift = 206;
                    break;
                }
                case 28: {
                    shift = 98;
                    break;
                }
                case 29: {
                    shift = 223;
                    break;
                }
                case 30: {
                    shift = 44;
                    break;
                }
                case 31: {
                    shift = 166;
                    break;
                }
                case 32: {
                    shift = 203;
                    break;
                }
                case 33: {
                    shift = 191;
                    break;
                }
                case 34: {
                    shift = 81;
                    break;
                }
                case 35: {
                    shift = 249;
                    break;
                }
                case 36: {
                    shift = 193;
                    break;
                }
                case 37: {
                    shift = 198;
                    break;
                }
                case 38: {
                    shift = 82;
                    break;
                }
                case 39: {
                    shift = 100;
                    break;
                }
                case 40: {
                    shift = 125;
                    break;
                }
                case 41: {
                    shift = 216;
                    break;
                }
                case 42: {
                    shift = 182;
                    break;
                }
                case 43: {
                    shift = 99;
                    break;
                }
                case 44: {
                    shift = 162;
                    break;
                }
                case 45: {
                    shift = 67;
                    break;
                }
                case 46: {
                    shift = 205;
                    break;
                }
                case 47: {
                    shift = 201;
                    break;
                }
                case 48: {
                    shift = 91;
                    break;
                }
                case 49: {
                    shift = 45;
                    break;
                }
                case 50: {
                    shift = 149;
                    break;
                }
                case 51: {
                    shift = 16;
                    break;
                }
                case 52: {
                    shift = 39;
                    break;
                }
                case 53: {
                    shift = 255;
                    break;
                }
                case 54: {
                    shift = 33;
                    break;
                }
                case 55: {
                    shift = 230;
                    break;
                }
                case 56: {
                    shift = 197;
                    break;
                }
                case 57: {
                    shift = 88;
                    break;
                }
                case 58: {
                    shift = 61;
                    break;
                }
                case 59: {
                    shift = 23;
                    break;
                }
                case 60: {
                    shift = 211;
                    break;
                }
                case 61: {
                    shift = 7;
                    break;
                }
                case 62: {
                    shift = 237;
                    break;
                }
                case 63: {
                    shift = 234;
                    break;
                }
                case 64: {
                    shift = 252;
                    break;
                }
                case 65: {
                    shift = 89;
                    break;
                }
                case 66: {
                    shift = 54;
                    break;
                }
                case 67: {
                    shift = 62;
                    break;
                }
                case 68: {
                    shift = 77;
                    break;
                }
                case 69: {
                    shift = 9;
                    break;
                }
                case 70: {
                    shift = 76;
                    break;
                }
                case 71: {
                    shift = 4;
                    break;
                }
                case 72: {
                    shift = 121;
                    break;
                }
                case 73: {
                    shift = 134;
                    break;
                }
                case 74: {
                    shift = 108;
                    break;
                }
                case 75: {
                    shift = 5;
                    break;
                }
                case 76: {
                    shift = 92;
                    break;
                }
                case 77: {
                    shift = 51;
                    break;
                }
                case 78: {
                    shift = 185;
                    break;
                }
                case 79: {
                    shift = 87;
                    break;
                }
                case 80: {
                    shift = 210;
                    break;
                }
                case 81: {
                    shift = 69;
                    break;
                }
                case 82: {
                    shift = 105;
                    break;
                }
                case 83: {
                    shift = 107;
                    break;
                }
                case 84: {
                    shift = 101;
                    break;
                }
                case 85: {
                    shift = 208;
                    break;
                }
                case 86: {
                    shift = 74;
                    break;
                }
                case 87: {
                    shift = 192;
                    break;
                }
                case 88: {
                    shift = 79;
                    break;
                }
                case 89: {
                    shift = 124;
                    break;
                }
                case 90: {
                    shift = 36;
                    break;
                }
                case 91: {
                    shift = 94;
                    break;
                }
                case 92: {
                    shift = 11;
                    break;
                }
                case 93: {
                    shift = 241;
                    break;
                }
                case 94: {
                    shift = 50;
                    break;
                }
                case 95: {
                    shift = 212;
                    break;
                }
                case 96: {
                    shift = 66;
                    break;
                }
                case 97: {
                    shift = 215;
                    break;
                }
                case 98: {
                    shift = 43;
                    break;
                }
                case 99: {
                    shift = 27;
                    break;
                }
                case 100: {
                    shift = 46;
                    break;
                }
                case 101: {
                    shift = 127;
                    break;
                }
                case 102: {
                    shift = 93;
                    break;
                }
                case 103: {
                    shift = 52;
                    break;
                }
                case 104: {
                    shift = 239;
                    break;
                }
                case 105: {
                    shift = 231;
                    break;
                }
                case 106: {
                    shift = 19;
                    break;
                }
                case 107: {
                    shift = 225;
                    break;
                }
                case 108: {
                    shift = 57;
                    break;
                }
                case 109: {
                    shift = 6;
                    break;
                }
                case 110: {
                    shift = 148;
                    break;
                }
                case 111: {
                    shift = 117;
                    break;
                }
                case 112: {
                    shift = 243;
                    break;
                }
                case 113: {
                    shift = 104;
                    break;
                }
                case 114: {
                    shift = 68;
                    break;
                }
                case 115: {
                    shift = 152;
                    break;
                }
                case 116: {
                    shift = 145;
                    break;
                }
                case 117: {
                    shift = 78;
                    break;
                }
                case 118: {
                    shift = 31;
                    break;
                }
                case 119: {
                    shift = 56;
                    break;
                }
                case 120: {
                    shift = 72;
                    break;
                }
                case 121: {
                    shift = 47;
                    break;
                }
                case 122: {
                    shift = 173;
                    break;
                }
                case 123: {
                    shift = 71;
                    break;
                }
                case 124: {
                    shift = 204;
                    break;
                }
                case 125: {
                    shift = 244;
                    break;
                }
                case 126: {
                    shift = 32;
                    break;
                }
                case 127: {
                    shift = 232;
                    break;
                }
                case 128: {
                    shift = 189;
                    break;
                }
                case 129: {
                    shift = 153;
                    break;
                }
                case 130: {
                    shift = 165;
                    break;
                }
                case 131: {
                    shift = 141;
                    break;
                }
                case 132: {
                    shift = 222;
                    break;
                }
                case 133: {
                    shift = 35;
                    break;
                }
                case 134: {
                    shift = 174;
                    break;
                }
                case 135: {
                    shift = 63;
                    break;
                }
                case 136: {
                    shift = 60;
                    break;
                }
                case 137: {
                    shift = 178;
                    break;
                }
                case 138: {
                    shift = 200;
                    break;
                }
                case 139: {
                    shift = 146;
                    break;
                }
                case 140: {
                    shift = 144;
                    break;
                }
                case 141: {
                    shift = 116;
                    break;
                }
                case 142: {
                    shift = 96;
                    break;
                }
                case 143: {
                    shift = 41;
                    break;
                }
                case 144: {
                    shift = 213;
                    break;
                }
                case 145: {
                    shift = 38;
                    break;
                }
                case 146: {
                    shift = 188;
                    break;
                }
                case 147: {
                    shift = 245;
                    break;
                }
                case 148: {
                    shift = 224;
                    break;
                }
                case 149: {
                    shift = 150;
                    break;
                }
                case 150: {
                    shift = 251;
                    break;
                }
                case 151: {
                    shift = 218;
                    break;
                }
                case 152: {
                    shift = 199;
                    break;
                }
                case 153: {
                    shift = 194;
                    break;
                }
                case 154: {
                    shift = 110;
                    break;
                }
                case 155: {
                    shift = 26;
                    break;
                }
                case 156: {
                    shift = 147;
                    break;
                }
                case 157: {
                    shift = 58;
                    break;
                }
                case 158: {
                    shift = 171;
                    break;
                }
                case 159: {
                    shift = 142;
                    break;
                }
                case 160: {
                    shift = 233;
                    break;
                }
                case 161: {
                    shift = 133;
                    break;
                }
                case 162: {
                    shift = 157;
                    break;
                }
                case 163: {
                    shift = 64;
                    break;
                }
                case 164: {
                    shift = 85;
                    break;
                }
                case 165: {
                    shift = 154;
                    break;
                }
                case 166: {
                    shift = 140;
                    break;
                }
                case 167: {
                    shift = 187;
                    break;
                }
                case 168: {
                    shift = 42;
                    break;
                }
                case 169: {
                    shift = 238;
                    break;
                }
                case 170: {
                    shift = 228;
                    break;
                }
                case 171: {
                    shift = 20;
                    break;
                }
                case 172: {
                    shift = 167;
                    break;
                }
                case 173: {
                    shift = 59;
                    break;
                }
                case 174: {
                    shift = 132;
                    break;
                }
                case 175: {
                    shift = 73;
                    break;
                }
                case 176: {
                    shift = 115;
                    break;
                }
                case 177: {
                    shift = 122;
                    break;
                }
                case 178: {
                    shift = 120;
                    break;
                }
                case 179: {
                    shift = 183;
                    break;
                }
                case 180: {
                    shift = 143;
                    break;
                }
                case 181: {
                    shift = 169;
                    break;
                }
                case 182: {
                    shift = 156;
                    break;
                }
                case 183: {
                    shift = 119;
                    break;
                }
                case 184: {
                    shift = 184;
                    break;
                }
                case 185: {
                    shift = 114;
                    break;
                }
                case 186: {
                    shift = 37;
                    break;
                }
                case 187: {
                    shift = 160;
                    break;
                }
                case 188: {
                    shift = 227;
                    break;
                }
                case 189: {
                    shift = 196;
                    break;
                }
                case 190: {
                    shift = 21;
                    break;
                }
                case 191: {
                    shift = 102;
                    break;
                }
                case 192: {
                    shift = 55;
                    break;
                }
                case 193: {
                    shift = 128;
                    break;
                }
                case 194: {
                    shift = 22;
                    break;
                }
                case 195: {
                    shift = 17;
                    break;
                }
                case 196: {
                    shift = 8;
                    break;
                }
                case 197: {
                    shift = 130;
                    break;
                }
                case 198: {
                    shift = 48;
                    break;
                }
                case 199: {
                    shift = 217;
                    break;
                }
                case 200: {
                    shift = 135;
                    break;
                }
                case 201: {
                    shift = 138;
                    break;
                }
                case 202: {
                    shift = 139;
                    break;
                }
                case 203: {
                    shift = 13;
                    break;
                }
                case 204: {
                    shift = 126;
                    break;
                }
                case 205: {
                    shift = 175;
                    break;
                }
                case 206: {
                    shift = 246;
                    break;
                }
                case 207: {
                    shift = 236;
                    break;
                }
                case 208: {
                    shift = 221;
                    break;
                }
                case 209: {
                    shift = 29;
                    break;
                }
                case 210: {
                    shift = 181;
                    break;
                }
                case 211: {
                    shift = 3;
                    break;
                }
                case 212: {
                    shift = 86;
                    break;
                }
                case 213: {
                    shift = 180;
                    break;
                }
                case 214: {
                    shift = 65;
                    break;
                }
                case 215: {
                    shift = 220;
                    break;
                }
                case 216: {
                    shift = 235;
                    break;
                }
                case 217: {
                    shift = 190;
                    break;
                }
                case 218: {
                    shift = 18;
                    break;
                }
                case 219: {
                    shift = 177;
                    break;
                }
                case 220: {
                    shift = 103;
                    break;
                }
                case 221: {
                    shift = 14;
                    break;
                }
                case 222: {
                    shift = 158;
                    break;
                }
                case 223: {
                    shift = 129;
                    break;
                }
                case 224: {
                    shift = 53;
                    break;
                }
                case 225: {
                    shift = 24;
                    break;
                }
                case 226: {
                    shift = 176;
                    break;
                }
                case 227: {
                    shift = 240;
                    break;
                }
                case 228: {
                    shift = 164;
                    break;
                }
                case 229: {
                    shift = 136;
                    break;
                }
                case 230: {
                    shift = 111;
                    break;
                }
                case 231: {
                    shift = 75;
                    break;
                }
                case 232: {
                    shift = 137;
                    break;
                }
                case 233: {
                    shift = 214;
                    break;
                }
                case 234: {
                    shift = 0;
                    break;
                }
                case 235: {
                    shift = 247;
                    break;
                }
                case 236: {
                    shift = 155;
                    break;
                }
                case 237: {
                    shift = 34;
                    break;
                }
                case 238: {
                    shift = 207;
                    break;
                }
                case 239: {
                    shift = 2;
                    break;
                }
                case 240: {
                    shift = 113;
                    break;
                }
                case 241: {
                    shift = 109;
                    break;
                }
                case 242: {
                    shift = 118;
                    break;
                }
                case 243: {
                    shift = 25;
                    break;
                }
                case 244: {
                    shift = 248;
                    break;
                }
                case 245: {
                    shift = 84;
                    break;
                }
                case 246: {
                    shift = 10;
                    break;
                }
                case 247: {
                    shift = 195;
                    break;
                }
                case 248: {
                    shift = 97;
                    break;
                }
                case 249: {
                    shift = 242;
                    break;
                }
                case 250: {
                    shift = 229;
                    break;
                }
                case 251: {
                    shift = 15;
                    break;
                }
                case 252: {
                    shift = 131;
                    break;
                }
                case 253: {
                    shift = 83;
                    break;
                }
                case 254: {
                    shift = 49;
                    break;
                }
            }
            int evenKey = (seed & 0xFF) - shift;
            if (evenKey < 0) {
                evenKey += 256;
            }
            int oddKey = ((seed & 0xFFFF) >>> 8) - shift;
            if (oddKey < 0) {
                oddKey += 256;
            }
            for (int i = 0; i < charArray.length; ++i) {
                if (i % 2 == 0) {
                    charArray[i] ^= (char)evenKey;
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ charArray[i]) & 0xFF;
                }
                else {
                    charArray[i] ^= (char)oddKey;
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ charArray[i]) & 0xFF;
                }
            }
            CsvExporter.decodedCache[slot] = new String(charArray).intern();
        }
        return CsvExporter.decodedCache[slot];
    }
}

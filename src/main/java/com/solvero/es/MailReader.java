/*
 * Reads a mailbox-style text file one message at a time for the BaseReader framework. After open()
 * builds a buffered reader over the mail file, checkSignature() must see a fixed prefix on the
 * first line. Then nextMessage() parses the header block into a MailMessage, and
 * nextLine()/hasLine() stream the remaining lines. All of these share the one-line lookahead in
 * the line field, so each method leaves line at the first line the next step must handle.
 * readIndexFile() adds file records from a binary index file in the same directory. Every string
 * literal the class uses comes from decodeString(), which decodes entries of the table built in
 * the static initializer.
 */
package com.solvero.es;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import com.solvero.util.ByteReader;

public class MailReader extends BaseReader {

    /**
     * Packed strings filled by the static initializer; decodeString() picks an entry by index. The
     * initializer's array has 30 slots, so every index reached must be below 30.
     */
    private static final String[] encodedStrings;
    /**
     * Lazily filled cache parallel to encodedStrings: a null slot means that entry has not been
     * decoded yet. Each entry is decoded at most once and then interned.
     */
    private static final String[] decodedStrings;

    /**
     * Eagerly decoded text constants. They are set at the end of the static initializer, after
     * both tables exist, because decodeString() reads both arrays.
     */
    private static final String CACHED_TEXT_25;
    private static final String CACHED_TEXT_23;
    private static final String CACHED_TEXT_0;

    private static final String CACHED_TEXT_21;
    private static final String CACHED_TEXT_12;
    private static final String CACHED_TEXT_28;
    private static final String CACHED_TEXT_24;
    private static final String CACHED_TEXT_29;
    private static final String CACHED_TEXT_7;
    private static final String CACHED_TEXT_19;

    /**
     * Upper bound, in bytes (32 * 1024 = 32768), on how much of the selected index-file entry
     * readIndexFile() reads into memory.
     */
    private static final int BLOCK_LIMIT = 32 * 1024;

    /**
     * Innermost stream of the chain built by openStreams(): file stream, then character decoder,
     * then BufferedReader. closeStreams() closes them from the outside in.
     */
    private FileInputStream stream;
    private InputStreamReader streamReader;
    private BufferedReader reader;
    /**
     * One-line lookahead shared by checkSignature, nextMessage, parseAddressBlock and nextLine. It
     * holds the next unconsumed line, and null once the end of the file is reached.
     */
    private String line;
    /**
     * Message being filled by nextMessage(); parseAddressBlock() and readIndexFile() add to it, so
     * they may only run while nextMessage() has it set.
     */
    private MailMessage message;
    /**
     * Set once the first line has matched the signature. After that, checkSignature() no longer
     * reads and returns false.
     */
    private boolean started = false;

    public MailReader(HashedFile hashedFile) {
        super(hashedFile);
    }

    /**
     * Opens the stream chain and logs a warning on failure instead of throwing. If opening fails,
     * reader stays null and later reads will fail inside their own try blocks.
     */
    @Override
    public void open() {
        try{
            openStreams();
        }catch (Exception e) {
            Log.warn(logTag, decodeString(5748, -14707), e);
        }
    }

    /**
     * Reads the first line into the lookahead and reports whether it starts with a fixed decoded
     * prefix. Only the first matching call returns true. That first line stays in line, and
     * nextMessage() uses it as the envelope.
     */
    @Override
    public boolean checkSignature() {
        // Stays false when the file is empty (readLine returns null), when the prefix does not
        // match, when reading throws, or on any call after a match.
        boolean found = false;
        try {
            if (!started) {
                line = reader.readLine();
                if (line != null) {
                    found = line.startsWith(decodeString(5747, 695));
                    if (found) {
                        started = true;
                    }
                }
            }
        }catch (Exception e) {
            Log.warn(logTag, decodeString(5749, 10061), e);
            found = false;
        }
        return found;
    }

    /**
     * Both sender checks call getSender() on the message, so they are only meaningful after the
     * header loop has had a chance to set a sender.
     */
    private boolean hasEmptySenderLocalPart() {
        return message.getSender().getLocalPart().equals("");
    }

    private boolean hasEmptySenderDomain() {
        return message.getSender().getDomain().equals("");
    }

    /**
     * Builds a fallback address text from the account's user name and host name, joined by a
     * decoded separator. nextMessage() parses it into the return path used when the sender is
     * incomplete.
     */
    String buildDefaultAddress() {
        StringBuffer buff = new StringBuffer();
        buff.append("");
        buff.append(getAccount().getUserName());
        buff.append(decodeString(5728, 23490));
        buff.append(getAccount().getHostName());
        buff.append("");
        return buff.toString();
    }

    /**
     * Parses one header block, starting from the envelope line already held in line. Header lines
     * are read until a blank line or the end of the file. Then the date is repaired, one body line
     * is read ahead to detect a body marker, index-file records are attached, and the default
     * sender rule is applied. Any exception, including a NumberFormatException from parseDate, is
     * logged and the partly filled message is still returned.
     */
    @Override
    public MailMessage nextMessage() {
        // A fresh message each call; earlier messages returned to the caller are not touched
        // again.
        message = new MailMessage();
        message.setEnvelope(headerValue(line));
        // Computed before the header loop, although it is only used at the end if the sender turns
        // out to be incomplete.
        Address defaultAddress = Address.parse(buildDefaultAddress());
        boolean useDefaultSender = getAccount().usesDefaultSender();

        try {
            // Moves past the envelope line; the loop below always starts on the first header line.
            line = reader.readLine();
            // A blank (whitespace-only) line ends the headers, as does the end of the file. Each
            // branch must advance line, or the loop would spin on the same header.
            while (line != null && line.trim().length() > 0) {
                // Each recognized prefix is matched case-sensitively at the start of the line, and
                // headerValue() strips everything up to the first colon. Unrecognized lines,
                // including continuation lines of a recognized header, fall through to the final
                // else and are skipped.
                if (line.startsWith(decodeString(5742, -10523))) {
                    // Both date branches go through parseDate(), so a malformed number aborts the
                    // whole header parse through the outer catch.
                    message.setDate(parseDate(headerValue(line)));
                    line = reader.readLine();
                } else if (line.startsWith(decodeString(5729, -6012))) {
                    message.setReceivedDate(parseDate(headerValue(line)));
                    line = reader.readLine();
                } else if (line.startsWith(decodeString(5743, 5809))) {
                    message.setReturnPath(Address.parse(headerValue(line)));
                    line = reader.readLine();
                } else if (line.startsWith(decodeString(5745, -17374))) {
                    message.setSender(Address.parse(headerValue(line)));
                    line = reader.readLine();
                } else if (line.startsWith(decodeString(5740, -1054))) {
                    // reads the following lines itself
                    parseAddressBlock(headerValue(line));
                } else {
                    line = reader.readLine();
                }
            }

            // Runs once all date headers are seen, so the received date is available as a
            // replacement. For example, a header date that parses to year 1975 is replaced by the
            // received date.
            fixOldDate(message);

            // Consumes the blank separator's successor, which is the first body line. After this,
            // line is what nextLine() returns first, or null if the message has no body.
            line = reader.readLine();
            if (line != null) {
                // Lower-casing makes this prefix test case-insensitive, unlike the header tests
                // above.
                if (line.toLowerCase().startsWith(decodeString(5738, 14865))) {
                    message.setBodyMarker(decodeString(5734, 23173));
                    message.setBodyMarkerInfo(decodeString(5739, 5585));
                }
            }
            // Runs for every message and reads the same index file in the mail file's directory.
            // Its records are added to this message.
            readIndexFile();

            // The default address replaces the return path, not the sender, and only when the
            // account asks for it and either the sender's local part or domain is an empty string.
            if (useDefaultSender) {
                if (hasEmptySenderDomain() || hasEmptySenderLocalPart()) {
                    message.setReturnPath(defaultAddress);
                }
            }
        }catch (Exception e) {
            // Logged with the same decoded text as checkSignature's failure; the caller still
            // receives the message built so far.
            Log.warn(logTag, decodeString(5749, 10061), e);
        }
        return message;
    }

    /**
     * Returns the held line with the inherited separator appended, then reads ahead. When line is
     * null at the call, the text "null" is appended, so callers check hasLine() first.
     */
    @Override
    public String nextLine() {
        StringBuffer buff = new StringBuffer();
        buff.append(line).append(lineSeparator);
        try {
            line = reader.readLine();
            // NUL characters in the newly read line become spaces. Only lines read here are
            // cleaned; the first body line read in nextMessage() is returned as read.
            if (line != null && line.indexOf(0) > -1) {
                line = line.replace('\0', ' ');
            }
        }catch (IOException e) {
            // A read error is logged and line keeps its previous value, so the same line is
            // returned again on the next call.
            Log.warn(logTag, decodeString(5731, 29937), e);
        }
        return buff.toString();
    }

    /**
     * True until the lookahead reaches the end of the file; this is the only end-of-data signal
     * nextLine() gives.
     */
    @Override
    public boolean hasLine() {
        return line != null;
    }

    @Override
    protected void closeStreams() {
        try{
            // All three closes share one try, so an IOException from one skips the closes after
            // it; the exception is dropped.
            reader.close();
            streamReader.close();
            stream.close();
        }catch (IOException e) {
            // ignore close exceptions
        }
    }

    /**
     * Opens mailFile, which BaseReader supplies. A missing file propagates as
     * FileNotFoundException to open(), which logs it.
     */
    private void openStreams() throws FileNotFoundException {
        stream = new FileInputStream(mailFile);
        try {
            // The charset is named by a decoded string. If the name is rejected, the catch logs at
            // info level and falls back to the platform default charset on the same stream.
            streamReader = new InputStreamReader(stream, decodeString(5758, -23907));
        }catch (Exception e) {
            Log.info(logTag, decodeString(5732, -11334), e);
            streamReader = new InputStreamReader(stream);
        }
        reader = new BufferedReader(streamReader);
    }

    /**
     * Returns the trimmed text after the first colon. For "Key:  a b " it returns "a b". With no
     * colon, indexOf gives -1, so the whole line is returned trimmed.
     */
    private static String headerValue(String headerLine) {
        return headerLine.substring(headerLine.indexOf(':') + 1).trim();
    }

    /**
     * Splits the value on a set of decoded delimiter characters and needs exactly five tokens:
     * day, month, year, hour, minute. Seconds are always 0. Any other token count falls back to
     * the mail file's last-modified time. A non-numeric token throws NumberFormatException to the
     * caller.
     */
    private Date parseDate(String unparsedDate) throws NumberFormatException{
        int day = 0;
        int month = 0;
        int year = 0;
        int hour = 0;
        int minute = 0;
        int second = 0;

        StringTokenizer tokens = new StringTokenizer(unparsedDate, decodeString(5735, 16118));
        if (tokens.countTokens() == 5) {
            day = Integer.parseInt(tokens.nextToken());
            // GregorianCalendar months are zero-based, so a month token of 3 becomes 2.
            month = Integer.parseInt(tokens.nextToken()) - 1;
            year = Integer.parseInt(tokens.nextToken());
            // Two-digit years are widened in two steps: 98 becomes 1998; 05 becomes 1905, and then
            // the next check makes it 2005.
            if (year < 100) {
                year = year + 1900;
            }
            // Any year below 1918 gets 100 added, so 1905 becomes 2005, but a full year such as
            // 1917 also becomes 2017.
            if (year < 1918) {
                year = year + 100;
            }
            hour = Integer.parseInt(tokens.nextToken());
            minute = Integer.parseInt(tokens.nextToken());
        }else {
            return new Date(mailFile.lastModified());
        }
        // Built in the default time zone, so the same header text yields different instants on
        // machines in different zones.
        return new GregorianCalendar(year, month, day, hour, minute, second).getTime();
    }

    /**
     * Treats a date whose year is before 1980 as unusable and substitutes the message's received
     * date. A null received date is copied as is.
     */
    private static void fixOldDate(MailMessage message) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(message.getDate());
        if (calendar.get(Calendar.YEAR) < 1980) {
            message.setDate(message.getReceivedDate());
        }
    }

    /**
     * Handles the recipient header and the lines after it. The first value goes to To. Following
     * lines without a recognized prefix continue the current kind, so they are added as To, Cc or
     * Bcc. It returns with line on the first unconsumed line, so nextMessage() must not read again
     * after calling it.
     */
    private void parseAddressBlock(String addresses) throws IOException {
        // kind starts at kindTo (1). It switches to kindCc (2) or kindBcc (3) on their prefixes,
        // and to 4 on a third prefix that ends the block.
        int kind = 1;
        int kindTo = 1;
        int kindCc = 2;
        int kindBcc = 3;

        message.addTo(Address.parse(addresses));
        line = reader.readLine();

        // A blank line or the end of the file also ends the block; nextMessage's loop then stops
        // on the same condition.
        while (line != null && line.trim().length() > 0) {
            // kind 4 marks the end of the address lines
            if (kind >= 4) {
                return;
            }

            // The prefix line's own value is parsed as the first address of the new kind, because
            // line is replaced by its header value before the dispatch below.
            if (line.startsWith(decodeString(5736, 17790))) {
                kind = kindCc;
                line = headerValue(line);
            } else if (line.startsWith(decodeString(5759, 9641))) {
                kind = kindBcc;
                line = headerValue(line);
            } else if (line.startsWith(decodeString(5751, -24472))) {
                // The line that sets kind 4 adds no address. It is consumed by the readLine below,
                // and the next pass returns, so nextMessage() never sees this line.
                kind = 4;
            }

            if (kind == kindTo) {
                message.addTo(Address.parse(line));
            }else if (kind == kindCc) {
                message.addCc(Address.parse(line));
            }else if (kind == kindBcc) {
                message.addBcc(Address.parse(line));
            }
            // Advances past every line handled here, including the terminating one.
            line = reader.readLine();
        }
    }

    /**
     * Looks up a binary index file, named by a decoded string, next to the mail file. It walks the
     * entry table to the entry with id 16 and parses up to BLOCK_LIMIT bytes of that entry as text
     * lines, one FileRecord per line. All IOExceptions are swallowed, and the reader is closed
     * afterwards when it was opened.
     */
    private void readIndexFile() {
        File indexFile = new File(mailFile.getParentFile(), decodeString(5741, 379));
        boolean found = false;
        // Both a missing path and a directory at that path skip the lookup.
        boolean exists = indexFile.exists();
        if (exists) {
            exists = indexFile.isFile();
        }

        if (!exists) {
        }else {
            ByteReader indexreader = null;
            try {
                indexreader = new ByteReader(indexFile, "");

                // the first int points to the record header
                int headerOffset = indexreader.readInt();
                // All offsets after this are absolute file positions derived from headerOffset.
                // For example, headerOffset 100 makes the jump land at byte 100.
                indexreader.jumpTo(headerOffset);

                // Records where the header entries end (first int at the header plus headerOffset
                // plus 4); the walk below does not consult it.
                int endpointerOfRecordHeaderEntries = indexreader.readInt() + headerOffset + 4;

                // Entry count read as a signed short; a count of zero or less makes the walk stop
                // immediately with nothing found.
                short entryCount = indexreader.readShort();
                int size = 0;
                int entryIndex = 0;
                boolean foundindex = true;
                // Start of the data area: headerOffset + 4 + the int read here. With headerOffset
                // 100 and a value of 20, data starts at byte 124.
                int lastReadPosition = headerOffset + 4 + indexreader.readInt();
                // Skips four bytes so the reader sits on the first entry descriptor: a short id
                // followed by an int size.
                indexreader.skipBytes(4);
                // Data blocks are laid out back to back in entry order, so each skipped entry's
                // size is added to reach the next one. With data at 124 and entries of size 30 and
                // 50 before id 16, the wanted block starts at 204.
                while (foundindex) {
                    if (entryIndex < entryCount) {
                        short id = indexreader.readShort();
                        size = indexreader.readInt();

                        // Stops on the first entry with id 16; later entries with the same id are
                        // never read.
                        if (id == 16) {
                            found = true;
                            break;
                        }
                        lastReadPosition += size;
                        entryIndex++;
                    }else {
                        size = 0;
                        break;
                    }
                }

                if (!found) {
                }else {
                    int bufferLength = size;
                    // Blocks larger than BLOCK_LIMIT are read only up to 32768 bytes, so a record
                    // line crossing that boundary is cut off and parsed in truncated form.
                    if (size > (BLOCK_LIMIT)) {
                        bufferLength = BLOCK_LIMIT;
                    }

                    // A negative size from the file makes this allocation throw
                    // NegativeArraySizeException, which is not an IOException and so leaves this
                    // method.
                    byte buffer[] = new byte[bufferLength];
                    indexreader.jumpTo(lastReadPosition);
                    indexreader.readFully(buffer);
                    // Decodes the bytes with the platform default charset, not the charset used
                    // for the mail file.
                    BufferedReader textReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(buffer)));
                    String line = null;
                    while ((line = textReader.readLine()) != null) {
                        // Lines that FileRecord.parse() rejects come back as null and are skipped;
                        // each accepted line adds one record to the current message.
                        FileRecord record = FileRecord.parse(line);
                        if (record != null) {
                            message.addFileRecord(record);
                        }
                    }
                    textReader.close();
                }
            }catch (IOException e) {
            }
            // Closing happens outside the read try, so the reader is released whether or not
            // reading failed.
            try{
                if (indexreader == null) {
                }else {
                    indexreader.closeFile();
                }
            }catch (IOException ioe) {
            }
        }
    }

    /**
     * Returns the cached text for an entry, decoding it on first use. keyNumber selects the table
     * entry. The first character of the encoded entry selects a seed from a 256-way table.
     * seedParam supplies two key bytes that are offset by that seed and then evolved per
     * character.
     */
    private static String decodeString(int keyNumber, int seedParam) {
        // The slot index is keyNumber XOR 5733 in the low 16 bits, so 5733 maps to slot 0 and 5734
        // maps to slot 3. The result must be below 30, the table size.
        int index = (keyNumber ^ 5733) & 65535;
        // Only a null slot triggers decoding, so the seedParam of the first call for a slot fixes
        // its text; later calls with the same keyNumber return the cached text whatever seedParam
        // they pass.
        if (decodedStrings[index] == null) {
            char keybuffer[] = encodedStrings[index].toCharArray();
            int seed = 0;
            // Only the low 8 bits of the first character choose the seed; every value 0 to 255 has
            // a case, so seed is always set from this table.
            switch (keybuffer[0] & 255)
            {
                case 0: // '\0'
                    seed = 5;
                    break;

                case 1: // '\001'
                    seed = 158;
                    break;

                case 2: // '\002'
                    seed = 223;
                    break;

                case 3: // '\003'
                    seed = 244;
                    break;

                case 4: // '\004'
                    seed = 111;
                    break;

                case 5: // '\005'
                    seed = 230;
                    break;

                case 6: // '\006'
                    seed = 38;
                    break;

                case 7: // '\007'
                    seed = 212;
                    break;

                case 8: // '\b'
                    seed = 77;
                    break;

                case 9: // '\t'
                    seed = 6;
                    break;

                case 10: // '\n'
                    seed = 170;
                    break;

                case 11: // '\013'
                    seed = 206;
                    break;

                case 12: // '\f'
                    seed = 16;
                    break;

                case 13: // '\r'
                    seed = 250;
                    break;

                case 14: // '\016'
                    seed = 145;
                    break;

                case 15: // '\017'
                    seed = 199;
                    break;

                case 16: // '\020'
                    seed = 23;
                    break;

                case 17: // '\021'
                    seed = 221;
                    break;

                case 18: // '\022'
                    seed = 95;
                    break;

                case 19: // '\023'
                    seed = 167;
                    break;

                case 20: // '\024'
                    seed = 148;
                    break;

                case 21: // '\025'
                    seed = 128;
                    break;

                case 22: // '\026'
                    seed = 75;
                    break;

                case 23: // '\027'
                    seed = 242;
                    break;

                case 24: // '\030'
                    seed = 4;
                    break;

                case 25: // '\031'
                    seed = 194;
                    break;

                case 26: // '\032'
                    seed = 106;
                    break;

                case 27: // '\033'
                    seed = 13;
                    break;

                case 28: // '\034'
                    seed = 17;
                    break;

                case 29: // '\035'
                    seed = 94;
                    break;

                case 30: // '\036'
                    seed = 162;
                    break;

                case 31: // '\037'
                    seed = 65;
                    break;

                case 32: // ' '
                    seed = 50;
                    break;

                case 33: // '!'
                    seed = 249;
                    break;

                case 34: // '"'
                    seed = 181;
                    break;

                case 35: // '#'
                    seed = 0;
                    break;

                case 36: // '$'
                    seed = 226;
                    break;

                case 37: // '%'
                    seed = 238;
                    break;

                case 38: // '&'
                    seed = 236;
                    break;

                case 39: // '\''
                    seed = 88;
                    break;

                case 40: // '('
                    seed = 47;
                    break;

                case 41: // ')'
                    seed = 182;
                    break;

                case 42: // '*'
                    seed = 175;
                    break;

                case 43: // '+'
                    seed = 90;
                    break;

                case 44: // ','
                    seed = 237;
                    break;

                case 45: // '-'
                    seed = 188;
                    break;

                case 46: // '.'
                    seed = 60;
                    break;

                case 47: // '/'
                    seed = 233;
                    break;

                case 48: // '0'
                    seed = 115;
                    break;

                case 49: // '1'
                    seed = 68;
                    break;

                case 50: // '2'
                    seed = 245;
                    break;

                case 51: // '3'
                    seed = 177;
                    break;

                case 52: // '4'
                    seed = 165;
                    break;

                case 53: // '5'
                    seed = 208;
                    break;

                case 54: // '6'
                    seed = 85;
                    break;

                case 55: // '7'
                    seed = 72;
                    break;

                case 56: // '8'
                    seed = 141;
                    break;

                case 57: // '9'
                    seed = 67;
                    break;

                case 58: // ':'
                    seed = 189;
                    break;

                case 59: // ';'
                    seed = 173;
                    break;

                case 60: // '<'
                    seed = 66;
                    break;

                case 61: // '='
                    seed = 243;
                    break;

                case 62: // '>'
                    seed = 42;
                    break;

                case 63: // '?'
                    seed = 108;
                    break;

                case 64: // '@'
                    seed = 227;
                    break;

                case 65: // 'A'
                    seed = 207;
                    break;

                case 66: // 'B'
                    seed = 147;
                    break;

                case 67: // 'C'
                    seed = 98;
                    break;

                case 68: // 'D'
                    seed = 112;
                    break;

                case 69: // 'E'
                    seed = 116;
                    break;

                case 70: // 'F'
                    seed = 153;
                    break;

                case 71: // 'G'
                    seed = 124;
                    break;

                case 72: // 'H'
                    seed = 58;
                    break;

                case 73: // 'I'
                    seed = 247;
                    break;

                case 74: // 'J'
                    seed = 133;
                    break;

                case 75: // 'K'
                    seed = 37;
                    break;

                case 76: // 'L'
                    seed = 87;
                    break;

                case 77: // 'M'
                    seed = 73;
                    break;

                case 78: // 'N'
                    seed = 169;
                    break;

                case 79: // 'O'
                    seed = 19;
                    break;

                case 80: // 'P'
                    seed = 135;
                    break;

                case 81: // 'Q'
                    seed = 101;
                    break;

                case 82: // 'R'
                    seed = 14;
                    break;

                case 83: // 'S'
                    seed = 10;
                    break;

                case 84: // 'T'
                    seed = 152;
                    break;

                case 85: // 'U'
                    seed = 114;
                    break;

                case 86: // 'V'
                    seed = 105;
                    break;

                case 87: // 'W'
                    seed = 209;
                    break;

                case 88: // 'X'
                    seed = 205;
                    break;

                case 89: // 'Y'
                    seed = 99;
                    break;

                case 90: // 'Z'
                    seed = 8;
                    break;

                case 91: // '['
                    seed = 59;
                    break;

                case 92: // '\\'
                    seed = 24;
                    break;

                case 93: // ']'
                    seed = 198;
                    break;

                case 94: // '^'
                    seed = 134;
                    break;

                case 95: // '_'
                    seed = 46;
                    break;

                case 96: // '`'
                    seed = 200;
                    break;

                case 97: // 'a'
                    seed = 255;
                    break;

                case 98: // 'b'
                    seed = 131;
                    break;

                case 99: // 'c'
                    seed = 121;
                    break;

                case 100: // 'd'
                    seed = 97;
                    break;

                case 101: // 'e'
                    seed = 113;
                    break;

                case 102: // 'f'
                    seed = 52;
                    break;

                case 103: // 'g'
                    seed = 240;
                    break;

                case 104: // 'h'
                    seed = 180;
                    break;

                case 105: // 'i'
                    seed = 185;
                    break;

                case 106: // 'j'
                    seed = 142;
                    break;

                case 107: // 'k'
                    seed = 184;
                    break;

                case 108: // 'l'
                    seed = 129;
                    break;

                case 109: // 'm'
                    seed = 69;
                    break;

                case 110: // 'n'
                    seed = 49;
                    break;

                case 111: // 'o'
                    seed = 216;
                    break;

                case 112: // 'p'
                    seed = 82;
                    break;

                case 113: // 'q'
                    seed = 136;
                    break;

                case 114: // 'r'
                    seed = 179;
                    break;

                case 115: // 's'
                    seed = 225;
                    break;

                case 116: // 't'
                    seed = 171;
                    break;

                case 117: // 'u'
                    seed = 222;
                    break;

                case 118: // 'v'
                    seed = 96;
                    break;

                case 119: // 'w'
                    seed = 18;
                    break;

                case 120: // 'x'
                    seed = 30;
                    break;

                case 121: // 'y'
                    seed = 110;
                    break;

                case 122: // 'z'
                    seed = 186;
                    break;

                case 123: // '{'
                    seed = 103;
                    break;

                case 124: // '|'
                    seed = 57;
                    break;

                case 125: // '}'
                    seed = 109;
                    break;

                case 126: // '~'
                    seed = 191;
                    break;

                case 127: // '\177'
                    seed = 161;
                    break;

                case 128: // '\200'
                    seed = 211;
                    break;

                case 129: // '\201'
                    seed = 228;
                    break;

                case 130: // '\202'
                    seed = 248;
                    break;

                case 131: // '\203'
                    seed = 80;
                    break;

                case 132: // '\204'
                    seed = 218;
                    break;

                case 133: // '\205'
                    seed = 76;
                    break;

                case 134: // '\206'
                    seed = 202;
                    break;

                case 135: // '\207'
                    seed = 138;
                    break;

                case 136: // '\210'
                    seed = 31;
                    break;

                case 137: // '\211'
                    seed = 41;
                    break;

                case 138: // '\212'
                    seed = 11;
                    break;

                case 139: // '\213'
                    seed = 214;
                    break;

                case 140: // '\214'
                    seed = 33;
                    break;

                case 141: // '\215'
                    seed = 163;
                    break;

                case 142: // '\216'
                    seed = 86;
                    break;

                case 143: // '\217'
                    seed = 54;
                    break;

                case 144: // '\220'
                    seed = 176;
                    break;

                case 145: // '\221'
                    seed = 224;
                    break;

                case 146: // '\222'
                    seed = 74;
                    break;

                case 147: // '\223'
                    seed = 219;
                    break;

                case 148: // '\224'
                    seed = 174;
                    break;

                case 149: // '\225'
                    seed = 61;
                    break;

                case 150: // '\226'
                    seed = 146;
                    break;

                case 151: // '\227'
                    seed = 53;
                    break;

                case 152: // '\230'
                    seed = 220;
                    break;

                case 153: // '\231'
                    seed = 20;
                    break;

                case 154: // '\232'
                    seed = 252;
                    break;

                case 155: // '\233'
                    seed = 51;
                    break;

                case 156: // '\234'
                    seed = 123;
                    break;

                case 157: // '\235'
                    seed = 154;
                    break;

                case 158: // '\236'
                    seed = 7;
                    break;

                case 159: // '\237'
                    seed = 203;
                    break;

                case 160: // '\240'
                    seed = 195;
                    break;

                case 161: // '\241'
                    seed = 235;
                    break;

                case 162: // '\242'
                    seed = 62;
                    break;

                case 163: // '\243'
                    seed = 125;
                    break;

                case 164: // '\244'
                    seed = 26;
                    break;

                case 165: // '\245'
                    seed = 36;
                    break;

                case 166: // '\246'
                    seed = 210;
                    break;

                case 167: // '\247'
                    seed = 71;
                    break;

                case 168: // '\250'
                    seed = 168;
                    break;

                case 169: // '\251'
                    seed = 12;
                    break;

                case 170: // '\252'
                    seed = 246;
                    break;

                case 171: // '\253'
                    seed = 204;
                    break;

                case 172: // '\254'
                    seed = 151;
                    break;

                case 173: // '\255'
                    seed = 25;
                    break;

                case 174: // '\256'
                    seed = 21;
                    break;

                case 175: // '\257'
                    seed = 120;
                    break;

                case 176: // '\260'
                    seed = 27;
                    break;

                case 177: // '\261'
                    seed = 119;
                    break;

                case 178: // '\262'
                    seed = 64;
                    break;

                case 179: // '\263'
                    seed = 183;
                    break;

                case 180: // '\264'
                    seed = 172;
                    break;

                case 181: // '\265'
                    seed = 251;
                    break;

                case 182: // '\266'
                    seed = 253;
                    break;

                case 183: // '\267'
                    seed = 107;
                    break;

                case 184: // '\270'
                    seed = 157;
                    break;

                case 185: // '\271'
                    seed = 126;
                    break;

                case 186: // '\272'
                    seed = 140;
                    break;

                case 187: // '\273'
                    seed = 190;
                    break;

                case 188: // '\274'
                    seed = 63;
                    break;

                case 189: // '\275'
                    seed = 197;
                    break;

                case 190: // '\276'
                    seed = 239;
                    break;

                case 191: // '\277'
                    seed = 22;
                    break;

                case 192: // '\300'
                    seed = 81;
                    break;

                case 193: // '\301'
                    seed = 137;
                    break;

                case 194: // '\302'
                    seed = 213;
                    break;

                case 195: // '\303'
                    seed = 231;
                    break;

                case 196: // '\304'
                    seed = 144;
                    break;

                case 197: // '\305'
                    seed = 118;
                    break;

                case 198: // '\306'
                    seed = 150;
                    break;

                case 199: // '\307'
                    seed = 127;
                    break;

                case 200: // '\310'
                    seed = 159;
                    break;

                case 201: // '\311'
                    seed = 89;
                    break;

                case 202: // '\312'
                    seed = 143;
                    break;

                case 203: // '\313'
                    seed = 79;
                    break;

                case 204: // '\314'
                    seed = 187;
                    break;

                case 205: // '\315'
                    seed = 104;
                    break;

                case 206: // '\316'
                    seed = 229;
                    break;

                case 207: // '\317'
                    seed = 91;
                    break;

                case 208: // '\320'
                    seed = 117;
                    break;

                case 209: // '\321'
                    seed = 102;
                    break;

                case 210: // '\322'
                    seed = 39;
                    break;

                case 211: // '\323'
                    seed = 1;
                    break;

                case 212: // '\324'
                    seed = 193;
                    break;

                case 213: // '\325'
                    seed = 40;
                    break;

                case 214: // '\326'
                    seed = 92;
                    break;

                case 215: // '\327'
                    seed = 43;
                    break;

                case 216: // '\330'
                    seed = 156;
                    break;

                case 217: // '\331'
                    seed = 44;
                    break;

                case 218: // '\332'
                    seed = 178;
                    break;

                case 219: // '\333'
                    seed = 132;
                    break;

                case 220: // '\334'
                    seed = 70;
                    break;

                case 221: // '\335'
                    seed = 215;
                    break;

                case 222: // '\336'
                    seed = 201;
                    break;

                case 223: // '\337'
                    seed = 254;
                    break;

                case 224: // '\340'
                    seed = 9;
                    break;

                case 225: // '\341'
                    seed = 35;
                    break;

                case 226: // '\342'
                    seed = 15;
                    break;

                case 227: // '\343'
                    seed = 139;
                    break;

                case 228: // '\344'
                    seed = 83;
                    break;

                case 229: // '\345'
                    seed = 196;
                    break;

                case 230: // '\346'
                    seed = 164;
                    break;

                case 231: // '\347'
                    seed = 56;
                    break;

                case 232: // '\350'
                    seed = 78;
                    break;

                case 233: // '\351'
                    seed = 192;
                    break;

                case 234: // '\352'
                    seed = 34;
                    break;

                case 235: // '\353'
                    seed = 3;
                    break;

                case 236: // '\354'
                    seed = 48;
                    break;

                case 237: // '\355'
                    seed = 217;
                    break;

                case 238: // '\356'
                    seed = 55;
                    break;

                case 239: // '\357'
                    seed = 160;
                    break;

                case 240: // '\360'
                    seed = 32;
                    break;

                case 241: // '\361'
                    seed = 45;
                    break;

                case 242: // '\362'
                    seed = 130;
                    break;

                case 243: // '\363'
                    seed = 29;
                    break;

                case 244: // '\364'
                    seed = 232;
                    break;

                case 245: // '\365'
                    seed = 93;
                    break;

                case 246: // '\366'
                    seed = 84;
                    break;

                case 247: // '\367'
                    seed = 149;
                    break;

                case 248: // '\370'
                    seed = 28;
                    break;

                case 249: // '\371'
                    seed = 241;
                    break;

                case 250: // '\372'
                    seed = 234;
                    break;

                case 251: // '\373'
                    seed = 122;
                    break;

                case 252: // '\374'
                    seed = 155;
                    break;

                case 253: // '\375'
                    seed = 2;
                    break;

                case 254: // '\376'
                    seed = 166;
                    break;

                case 255: // '\377'
                    seed = 100;
                    break;

            }
            int i = seed;
            // Two starting keys come from the low and high bytes of seedParam's low 16 bits, each
            // minus the seed and wrapped into 0..255. For seedParam 923 and a seed of 200, k1 =
            // 155 - 200 + 256 = 211 and k2 = 3 - 200 + 256 = 59.
            int k1 = (seedParam & 255) - i;
            if (k1 < 0)
            {
                k1 += 256;
            }
            int k2 = ((seedParam & 65535) >>> 8) - i;
            if (k2 < 0)
            {
                k2 += 256;
            }
            // Even positions use k1 and odd positions use k2, so the two keys evolve independently
            // over alternating characters.
            for (int l = 0; l < keybuffer.length; l++) {
                if (l % 2 == 0) {
                    keybuffer[l] ^= (char)k1;
                    // Rotates the 8-bit key right by 3; bits shifted above bit 7 are removed by
                    // the & 255 mask on the next line.
                    k1 = k1 >>> 3 | k1 << 5;
                    // The next key mixes in the character just decoded, so each output character
                    // depends on all earlier characters at the same parity.
                    k1 = (k1 ^ keybuffer[l]) & 255;
                }else {
                    keybuffer[l] ^= (char)k2;
                    k2 = k2 >>> 3 | k2 << 5;
                    k2 = (k2 ^ keybuffer[l]) & 255;
                }
            }

            // Interned so repeated lookups and equal literals share one String instance.
            decodedStrings[index] = (new String(keybuffer)).intern();
        }
        return decodedStrings[index];
    }

    // unpacks the encoded string table: segments of the packed data are
    // XOR-decoded with a per-part key and a repeating mask
    static {
        // Builds the encoded table from two packed strings. Each packed string is split into
        // length-prefixed segments, and each segment is XOR-decoded with a key byte and a 7-step
        // repeating mask. The first part starts with a 6-character segment and key 85; the second
        // starts with 12 and key 56. At most 30 segments fit the array.
        String[] strings = new String[30];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int segmentLength = 6;
        // Starts at -1 because the loop increments position before each segment, which steps over
        // the length character that precedes every segment after the first.
        int position = -1;
        int keyBase = 85;
        boolean secondPart = false;
        while (true) {
            position++;
            // Takes the segment that starts after the skipped length character.
            char[] chars = data.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask repeats every seven characters. Each character is XORed with keyBase ^
                // mask: for the first character of a segment in the first part, that is 85 ^ 78 =
                // 27.
                switch (index % 7) {
                    case 0:
                        mask = 78;
                        break;
                    case 1:
                        mask = 88;
                        break;
                    case 2:
                        mask = 32;
                        break;
                    case 3:
                        mask = 75;
                        break;
                    case 4:
                        mask = 53;
                        break;
                    case 5:
                        mask = 41;
                        break;
                    default:
                        mask = 124;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (keyBase ^ mask));
                index++;
            } while (index < chars.length);
            // Segments are stored in the order they appear, first part then second part, which
            // fixes the slot numbers decodeString() computes.
            strings[count++] = new String(chars).intern();
            position += segmentLength;
            // If data remains, the character at position is the length of the next segment; it is
            // skipped by the increment at the top of the loop.
            if (position < dataLength) {
                segmentLength = data.charAt(position);
                continue;
            }
            // The loop ends only after the second part is exhausted; the first time data runs out,
            // the state is reset for the second part instead.
            if (secondPart) {
                break;
            }
            // Resets position to -1 and sets the second part's first segment length and key before
            // looping again.
            data = "";
            dataLength = data.length();
            segmentLength = 12;
            position = -1;
            keyBase = 56;
            secondPart = true;
        }
        // Both tables must be assigned before the decodeString() calls below, which read them.
        encodedStrings = strings;
        decodedStrings = new String[30];
        // Decoded eagerly at class initialization, so an error in any of these entries fails class
        // loading rather than a later call.
        CACHED_TEXT_25 = decodeString(5756, 923);
        CACHED_TEXT_23 = decodeString(5746, -30467);
        CACHED_TEXT_0 = decodeString(5733, 4355);
        CACHED_TEXT_21 = decodeString(5744, 1971);
        CACHED_TEXT_12 = decodeString(5737, -5171);
        CACHED_TEXT_28 = decodeString(5753, -9095);
        CACHED_TEXT_24 = decodeString(5757, -2387);
        CACHED_TEXT_29 = decodeString(5752, -9057);
        CACHED_TEXT_7 = decodeString(5730, 6439);
        CACHED_TEXT_19 = decodeString(5750, -26595);
    }

}

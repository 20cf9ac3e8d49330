/*
 * Reads a mail archive file record by record and turns each message record into a MailMessage plus
 * a stream of body and attachment text. After open skips the fixed header, hasNextMessage walks
 * runs from the parser, storing folder and account records in two maps until a message record is
 * reached. getFolderPath and nextMessage then read fields of that same run, using the maps for the
 * folder chain and sender. hasMoreLines and nextLine share state fields to emit the body first and
 * then each attached section, so calls must follow that order.
 */
package com.solvero.mail;

import com.solvero.es.Log;
import com.solvero.util.ByteReader;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;

public class DocumentReader2 extends BaseReader {
    /**
     * Number of leading bytes that open skips before the first record is parsed.
     */
    private static final int headerSize = 256;
    private static final String spareCaption;
    private static final String spareNote;
    private static final String spareHeading;
    /**
     * Filled once by the static block; decodeString indexes it with the same slot number it uses
     * for decodedStrings.
     */
    private static final String[] encodedStrings;
    /**
     * Cache of decoded values, filled lazily per slot so each entry is decoded at most once.
     */
    private static final String[] decodedStrings;

    // Start values for the string decoder, indexed by the first character of an encoded string
    private static final int[] seedTable = {
        218, 15, 232, 189, 40, 155, 115, 241, 233, 239,
        144, 152, 153, 171, 198, 173, 88, 77, 149, 179,
        63, 176, 21, 224, 44, 222, 213, 122, 118, 121,
        137, 206, 81, 74, 46, 219, 205, 201, 169, 223,
        123, 82, 23, 231, 14, 98, 70, 185, 226, 13,
        138, 64, 32, 56, 126, 184, 31, 227, 196, 204,
        107, 199, 39, 177, 99, 120, 75, 112, 38, 101,
        87, 35, 117, 4, 214, 18, 95, 37, 86, 129,
        156, 230, 247, 240, 50, 51, 93, 134, 6, 234,
        244, 55, 109, 133, 141, 114, 252, 29, 178, 142,
        221, 253, 27, 9, 157, 110, 130, 159, 10, 41,
        192, 89, 203, 162, 147, 246, 172, 197, 211, 235,
        237, 66, 255, 67, 59, 97, 90, 136, 251, 17,
        68, 72, 250, 11, 150, 148, 65, 43, 193, 180,
        124, 53, 33, 49, 61, 249, 194, 167, 71, 78,
        47, 62, 151, 128, 174, 163, 42, 48, 143, 111,
        202, 28, 210, 229, 170, 16, 106, 236, 216, 158,
        52, 132, 187, 215, 140, 34, 85, 113, 225, 207,
        191, 242, 22, 209, 73, 105, 20, 102, 69, 245,
        188, 79, 57, 125, 228, 3, 104, 96, 254, 108,
        1, 103, 161, 186, 164, 2, 54, 7, 91, 127,
        92, 116, 135, 26, 168, 146, 76, 83, 182, 154,
        119, 166, 24, 30, 131, 45, 248, 5, 238, 80,
        220, 175, 94, 139, 36, 84, 160, 58, 208, 183,
        60, 243, 195, 8, 212, 145, 0, 217, 100, 200,
        190, 19, 165, 25, 181, 12
    };

    static {
        // Eighteen slots; both unpack calls write into this one array, the second starting at the
        // count the first returned.
        String[] table = new String[18];
        int count = unpackStrings("", 5, 7, table, 0);
        unpackStrings("", 25, 78, table, count);
        encodedStrings = table;
        decodedStrings = new String[18];
        spareNote = decodeString(26200, -15869);
        spareCaption = decodeString(26180, -9161);
        spareHeading = decodeString(26190, 17275);
    }

    /**
     * Shared file cursor; hasNextMessage, the record readers and the walker all move it, so its
     * position decides which record any read sees.
     */
    protected ByteReader input;
    /**
     * Folder records keyed by id, collected while hasNextMessage skips non-message runs; a
     * repeated id replaces the earlier entry.
     */
    private HashMap<Integer, IndexEntry> folders;
    /**
     * Account records keyed by id, used by nextMessage to fill a missing return path for basic
     * messages.
     */
    private HashMap<Integer, StyleEntry> accounts;
    /**
     * The run that hasNextMessage last stopped on; the accessors for the current message read
     * their fields from it.
     */
    private PageRun pageRun;
    private RecordParser parser;
    /**
     * Body walker for the current message, created lazily by prepareNext and cleared when
     * hasNextMessage moves on.
     */
    private RecordWalker walker;
    private String charsetName;
    private File baseDir;

    /**
     * True once the body is exhausted and lines come from attached sections instead of the walker.
     */
    private boolean inAttachments;
    private Iterator<Section2> pending;
    private boolean listExtras;
    private Iterator<Section2> extras;
    private String boundary;


    private Section2 current;
    /**
     * Set by nextMessage when sections are attached; nextLine writes the multipart preamble once
     * and clears it.
     */
    private boolean needsHeader;

    public DocumentReader2(HashedFile file) {
        super(file); folders = new HashMap<>(); accounts = new HashMap<>();
        // The folder the attached files are found in, from the context
        pageRun = null; var ctx = (ContextSource) file.getContext(); baseDir = ctx.getFolder();
    }
    @Override public void open() {
        // Errors are logged, not thrown, so a failed open leaves input or parser null for later
        // calls.
        try { input = new ByteReader(file, ""); input.skipBytes(headerSize); parser = new RecordParser(input, context); }
        catch (Exception ex) { Log.error(context, ex); }
    }
    @Override public boolean hasNextMessage() {
        boolean found = false;
        try {
            // Jumps past whatever of the previous message was left unread, so the next run starts
            // at a record boundary.
            if (pageRun != null) { walker = null; input.seek(pageRun.getEndOffset()); }
            pageRun = parser.nextRun();
            while (!found) {
                // Checked before looking at the run, so the loop ends when the cursor reaches the
                // file end.
                long current = input.getFilePointer(), end = input.length();
                if (current >= end) break;
                if (pageRun.isMessageRecord()) { found = true; continue; }
                // Folder and account records are consumed here and never returned as messages;
                // each reader seeks to its run end.
                if (pageRun.isFolderRecord()) readFolder();
                else if (pageRun.isAccountRecord()) readAccount();
                pageRun = parser.nextRun();
            }
        } catch (EOFException ex) {}
        catch (Exception ex) { Log.error(context, ex); found = false; }
        return found;
    }
    @Override public String getFolderPath(boolean withPathSep) {
        RecordReader3 reader = new RecordReader3(pageRun, input); String buff = "";
        try {
            // The parent folder id sits in field 24 for extended messages and field 22 otherwise.
            IndexEntry parent = pageRun.isExtendedMessage() ? folders.get(reader.readInt(24)) : folders.get(reader.readInt(22));
            if (parent == null) return buff;
            buff = parent.toString();
            buff = HashedFile.encodeNameFor(buff, parent.getId(), context);
            int parentId = parent.getParentId();
            char sepChar = '.';
            if (withPathSep) sepChar = File.separatorChar;
            StringBuilder builder = new StringBuilder(buff);
            // Builds the path leaf first, inserting each ancestor and a separator at the front;
            // for folder C under B under A with parentId 0 at A, the result is A.B.C, or uses the
            // platform separator when withPathSep is set.
            while (parentId != 0) {
                IndexEntry ancestor = folders.get(parentId);
                if (ancestor == null)
                    ancestor = new IndexEntry(parentId, 0, decodeString(26191, -9245) + parentId);
                builder.insert(0, sepChar);
                builder.insert(0, HashedFile.encodeNameFor(ancestor.getName(), parentId, context));
                parentId = ancestor.getParentId();
            }
            buff = builder.toString();
        } catch (Flags | IOException ex) {}
        return buff;
    }
    @Override public MailMessage nextMessage() {
        MailMessage message = new MailMessage(); RecordReader3 reader = new RecordReader3(pageRun, input);
        boundary = "";
        ArrayList<Section2> attachedFiles = new ArrayList<>(); ArrayList<Section2> missingFiles = new ArrayList<>();
        inAttachments = false;

        needsHeader = false; listExtras = false;

        try {
            // Field 16 holds raw header lines; values found there take priority over the fallback
            // fields read below.
            try { readLines(message, reader.readBytes(16)); } catch (Flags ex) {}
            if (message.getSubject().length() == 0) {
                try { message.setSubject(reader.readString(1)); } catch (Flags ex) {
                    // Optional element missing - safe to ignore
                }
            }
            if (!message.isDateSet()) {
                try {
                    // Extended messages keep the date in field 14, basic messages in field 5.
                    if (pageRun.isExtendedMessage()) message.setSentDate(parseDate(reader.readBytes(14)));
                    else if (pageRun.isBasicMessage()) message.setSentDate(parseDate(reader.readBytes(5)));
                } catch (Flags ex) {
                    // Date missing - leave date unset
                }
            }
            if (message.getReturnPath().isEmpty() && pageRun.isExtendedMessage()) {
                try { ImageRecord address = ImageRecord.parse(reader.readBytes(8), context);
                    if (address != null) message.setReturnPath(address); } catch (Flags ex) {}
            }
            if (message.getReturnPath().isEmpty() && pageRun.isBasicMessage()) {
                // Basic messages name their sender by account id in field 23, resolved through the
                // accounts map built by hasNextMessage.
                try { int id = reader.readInt(23); StyleEntry account = accounts.get(id);
                    if (account != null) message.setReturnPath(account); } catch (Flags ex) {}
                if (message.getReturnPath().isEmpty() && useDefaultReturnPath()) message.setReturnPath(getDefaultReturnPath());
            }
            if (message.getFromAddress().isEmpty() && pageRun.isExtendedMessage()) {
                try { ImageRecord address = ImageRecord.parse(reader.readBytes(10), context);
                    if (address != null) message.setFromAddress(address); } catch (Flags ex) {}
            }
            if (message.getToAddresses().isEmpty()) {
                // Field 3 gives the recipient count; recipient n is stored in field 50 + n, so a
                // count of 3 reads fields 50, 51 and 52.
                try { short count = reader.readShort(3);
                    for (int n = 0; n < count; n++) {
                        ImageRecord address = ImageRecord.parse(reader.readBytes(50 + n), context);
                        if (address != null) message.addToAddress(address);
                    }
                } catch (Flags ex) {
                    // Record list missing or broken - continue without further parts
                }
            }
            boolean alternative = decodeString(26189, -25961).equals(message.getContentType(false));
            if (alternative) message.setContentType(decodeString(26176, 21010));
            // Attached sections sit in fields 1500, 1502, 1504 and so on; the loop stops at the
            // first missing field.
            int i = 0; boolean ok = true;
            while (ok) {
                try {
                    Section2 section = new Section2(this.baseDir, reader.readBytes(i + 1500), lineSeparator);
                    // Sections with content become attachments to stream; the others are only
                    // listed by display name at the top of the body.
                    if (section.hasContent()) attachedFiles.add(section); else missingFiles.add(section);
                    i = i + 2;
                } catch (Flags ex) {
                    // No more entries - exit loop
                    ok = false;
                }
            }
            charsetName = message.getCharsetName(true); pending = attachedFiles.iterator();
            // With nothing attached, an HTML type is replaced; with attachments, a non-HTML
            // message gets a new boundary and type, while an HTML message keeps its own boundary.
            if (!pending.hasNext()) {
                if (message.isHtmlType()) message.setContentType(decodeString(26183, -17377));
            } else if (!message.isHtmlType()) {
                boundary = NameGenerator.nextBoundary();
                message.setContentType(decodeString(26178, 31863) + boundary + "");
                needsHeader = true;
            } else {
                boundary = message.getBoundary(false); needsHeader = true;
            }
            extras = missingFiles.iterator();
            if (extras.hasNext()) listExtras = true;
        } catch (IOException ex) {
            Log.error(context, ex);
        }
        // Runs even if reading failed above, so any text message leaves with these two headers
        // set.
        if (message.isTextType()) {
            message.setRecipientHeader(decodeString(26185, 6058));
            message.setTransferEncoding(decodeString(26177, -20929));
        }
        return message;
    }
    boolean useDefaultReturnPath() { return getSettings().isDefaultReturnPathEnabled(); }
    ScanEntry getDefaultReturnPath() { return new ScanEntry(getSettings().getReturnPathName(), getSettings().getReturnPathAddress()); }
    @Override public String getCharset() { return decodeString(26188, 32463); }

    @Override public String nextLine() throws UnsupportedEncodingException {
        StringBuilder buff = new StringBuilder(); String text;
        // While in attachments, each line is the current section's text; hasMoreLines has already
        // advanced it.
        if (inAttachments) buff.append(current.getText());
        else {
            if (needsHeader) {
                needsHeader = false;
                // The preamble is written only on the first line of a message with attachments,
                // using the boundary chosen in nextMessage.
                buff.append(decodeString(26182, 31278)).append(lineSeparator).append(lineSeparator);
                buff.append(decodeString(26181, 5204)).append(boundary).append(lineSeparator);
                buff.append(decodeString(26187, -4813)).append(decodeString(26201, 4956)).append(lineSeparator);
                buff.append(decodeString(26186, 3694)).append(decodeString(26184, 2726)).append(lineSeparator).append(lineSeparator);
            }
            // Missing attachments are listed once per message, one line each, followed by a blank
            // line if any were listed.
            if (listExtras && baseDir != null) {
                listExtras = false;
                boolean listed = false;
                while (extras.hasNext()) {
                    listed = true;
                    Section2 section = extras.next();
                    String name = section.getDisplayName();
                    buff.append(decodeString(26179, 8759) + name + "").append(lineSeparator);
                }
                if (listed) {
                    buff.append(lineSeparator);
                }
            }
            // raw text
            try {
                // Requires hasMoreLines to have created the walker first; calling nextLine earlier
                // would fail on a null walker.
                String raw = walker.getText();
                charsetName = walker.getCharsetName();
                // ISO-8859-1 maps each char 0 to 255 back to one byte, so the raw bytes are
                // recovered and then decoded in the walker's charset, or the platform default when
                // it names none.
                text = charsetName.isEmpty() ? new String(raw.getBytes(StandardCharsets.ISO_8859_1)) : new String(raw.getBytes(StandardCharsets.ISO_8859_1), charsetName);
                buff.append(text).append(lineSeparator);
            } catch (UnsupportedEncodingException ex) {
                Log.error(context, ex);
            }
        }
        return buff.toString();
    }
    /**
     * Advances to the next line source: body records through the walker first, then attached
     * sections in order.
     */
    @Override public boolean hasMoreLines() {
        if (inAttachments) {
            return moveToNextRecord();
        }
        return prepareNext();
    }
    private boolean moveToNextRecord() {
        // Stays on the current section while it has text; otherwise closes it and opens the next
        // pending one.
        boolean hasNext = current.hasNext();
        if (!hasNext) {
            current.close();
            hasNext = pending.hasNext();
            if (hasNext) {
                current = pending.next();
                current.setBoundary(boundary);
                // Marks whether this section is the final one in the message.
                current.setLast(!pending.hasNext());
                current.open();
                hasNext = current.hasNext();
                // A section that opens with nothing to give is closed at once and false is
                // returned.
                if (!hasNext) {
                    current.close();
                }
            }
        }
        return hasNext;
    }

    private boolean prepareNext() {
        boolean hasNext;
        if (walker == null) {
            // A Flags exception while building the walker means the message has no readable body,
            // so the attachments are tried next.
            try { walker = new RecordWalker(pageRun, input); hasNext = walker.advance(); } catch (Flags ex) { hasNext = false; }
        }
        else hasNext = walker.advance();
        if (hasNext) return hasNext;
        hasNext = pending.hasNext();
        if (hasNext) {
            // Switches nextLine to section text; the same boundary and last flag are set as in
            // moveToNextRecord.
            inAttachments = true; current = pending.next(); current.setBoundary(boundary);
            current.setLast(!pending.hasNext());
            current.open(); hasNext = current.hasNext();
            if (!hasNext) current.close();
        }
        return hasNext;
    }

    @Override protected void release() { try { input.close(); } catch (IOException ex) {} }
    /**
     * Reports the byte offset reached in the file, or 0 if the offset cannot be read.
     */
    @Override public long getPosition() {
        long length = 0;
        try { length = input.getFilePointer(); } catch (IOException ex) {}
        return length;
    }

    /**
     * Field 0 is the folder id, field 2 its parent and field 3 its name; a folder missing any of
     * these is logged and skipped.
     */
    private void readFolder() throws IOException {
        try {
            RecordReader3 reader = new RecordReader3(pageRun, input);
            int id = reader.readInt(0);
            int parentId = reader.readInt(2);
            String name = reader.readString(3);
            IndexEntry folder = new IndexEntry(id, parentId, name);
            folders.put(id, folder);
        } catch (Flags ex) { Log.warn(context, ex); }
        // Always moves to the run end, even after a failed field read, so the next run is parsed
        // from its start.
        input.seek(pageRun.getEndOffset());
    }

    /**
     * Each field is read on its own so a missing one leaves its default, 0 or an empty string,
     * instead of dropping the account.
     */
    private void readAccount() throws IOException {
        RecordReader3 reader = new RecordReader3(pageRun, input);
        int id = 0; short type = 0;
        String name = "", profile = "";
        try { id = reader.readInt(0); } catch (Flags ex) {}
        try { type = reader.readShort(1); } catch (Flags ex) {}
        // Fields 2 and 4 are read and discarded.
        try { reader.readString(2); } catch (Flags ex) {}
        try { name = reader.readString(3); } catch (Flags ex) {}
        try { reader.readString(4); } catch (Flags ex) {}
        // Only accounts of type 20 carry a profile, in field 21.
        if (type == 20) {
            try {
                profile = reader.readString(21);
            } catch (Flags ex) {}
        }
        StyleEntry account = new StyleEntry(id, type, name, profile);
        accounts.put(id, account);
        input.seek(pageRun.getEndOffset());
    }

    private static void readLines(MailMessage message, byte[] bytes) throws IOException {
        // Decodes with the platform default charset, then applies one parsed header per line until
        // parse yields null.
        BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes)));
        ArchiveRecord record = ArchiveRecord.parse(reader.readLine());
        while (record != null) {
            message.applyHeader(record);
            record = ArchiveRecord.parse(reader.readLine());
        }
        reader.close();
    }

    /**
     * Layout is a two-byte big-endian year, then one byte each for month, day, hour, minute and
     * second; the month is passed as is to GregorianCalendar, which counts from 0, while the
     * stored day is one lower, so byte 0 gives day 1.
     */
    private static Date parseDate(byte[] bytes) {
        Date date = new Date(); DataInputStream stream = null;
        try {
            stream = new DataInputStream(new ByteArrayInputStream(bytes));
            short year = stream.readShort();
            byte month = stream.readByte();
            int day = stream.readByte() + 1;
            byte hour = stream.readByte();
            byte minutes = stream.readByte();
            byte seconds = stream.readByte();
            date = new GregorianCalendar(year, month, day, hour, minutes, seconds).getTime();
        } catch (IOException ex) {
            // Date parsing failed - return current/default date
        }
        if (stream == null) return date;
        try { stream.close(); }
        catch (IOException ex) {
            // Stream close failed - the date result is still valid
        }
        return date;
    }

    // Splits a blob of length-prefixed chunks and undoes the per-character XOR of each chunk
    private static int unpackStrings(String packed, int firstLength, int key, String[] out, int count) {
        int[] mask = {49, 10, 25, 58, 100, 8, 83};
        int pos = 0;
        int length = firstLength;
        // An empty input adds nothing and returns count unchanged.
        if (packed.isEmpty()) return count;
        while (true) {
            char[] chars = packed.substring(pos, pos + length).toCharArray();
            for (int idx = 0; idx < chars.length; idx++) {
                // The XOR key cycles through the seven mask values by position; with key 7, char 0
                // is XORed with 7 ^ 49 = 54 and char 1 with 7 ^ 10 = 13.
                chars[idx] = (char) (chars[idx] ^ (key ^ mask[idx % 7]));
            }
            out[count++] = new String(chars).intern();
            pos += length;
            if (pos >= packed.length()) {
                return count;
            }
            length = packed.charAt(pos);
            pos++;
        }
    }

    private static String decodeString(int id, int seed) {
        // The id is XORed with 0x6649 to give the slot, so id 26185 maps to slot 0 and 26200 to
        // slot 17.
        int index = (id ^ 0x6649) & 0xffff;
        if (encodedStrings[index] == null || encodedStrings[index].isEmpty()) return "";
        if (decodedStrings[index] == null) {
            char[] chars = encodedStrings[index].toCharArray();
            // The first char selects a start value from seedTable, and that value is subtracted
            // from both bytes of the seed.
            int start = seedTable[chars[0] & 0xff];
            // The seed's low byte keys even positions and its high byte odd ones; seed 0x1234 with
            // start 0x40 gives low 0x34 - 0x40 + 256 = 0xF4 and high 0x12 - 0x40 + 256 = 0xD2.
            int low = (seed & 0xff) - start;
            if (low < 0) {
                low += 256;
            }
            int high = ((seed & 0xffff) >>> 8) - start;
            if (high < 0) {
                high += 256;
            }
            for (int idx = 0; idx < chars.length; idx++) {
                if (idx % 2 == 0) {
                    chars[idx] = (char) (chars[idx] ^ low);
                    // Each key byte is rotated right by three within eight bits and mixed with the
                    // char just decoded, so every char depends on the ones before it at the same
                    // parity.
                    low = ((low >>> 3 | low << 5) ^ chars[idx]) & 0xff;
                } else {
                    chars[idx] = (char) (chars[idx] ^ high);
                    high = ((high >>> 3 | high << 5) ^ chars[idx]) & 0xff;
                }
            }
            decodedStrings[index] = new String(chars).intern();
        }
        return decodedStrings[index];
    }
}

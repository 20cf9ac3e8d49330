package com.solvero.mail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import com.solvero.es.Log;
import com.solvero.util.ByteReader;

/**
 * Reads mail messages from a text file and extra data
 * from a metafile that belongs to it.
 */
public class MetadataFileReader extends BaseReader {
    
    private static final String MARKER;
    
    /** Maximum size of data buffer. */
    private static final int MAX_BUFFER_SIZE = 32 * 1024;
    
    public static final String LABEL;
    
    /** Input file stream of the text file. */
    private FileInputStream fileStream;

    /** Character input stream of the text file. */
    private InputStreamReader streamReader;

    /** Buffered reader of the text file. */
    private BufferedReader reader;

    /** Current line of the file. */
    private String currentLine;

    /** Mail message object. */
    private MailMessage message;
    
    /** True once the start line of the file has been checked. */
    private boolean headerChecked = false;
 
    private static final String[] encodedStrings;
    private static final String[] decodedStrings;


    /**
     * Creates a reader for the given file entry.
     */
    public MetadataFileReader(HashedFile file) {
        super(file);
    }
        
    /**
     * The format of these files, as the command line names it.
     */
    public static class Format extends Checks {
        public Format() {
            super("textmeta", "Text message files, each with its metadata index");
        }

        @Override
        public BaseReader reader(HashedFile f) {
            return new MetadataFileReader(f);
        }
    }

    /**
     * Opens data source.
     */
    @Override
    public void open() {
        try {
            openReader();
        }
        catch (Exception e) {
            Log.warn(context, decodeString(28225, 5555), e);
        } 
    }

    /** 
     * Reads the first line and returns true if it
     * marks the beginning of a message. Only checked once.
     */
    @Override
    public boolean hasNextMessage() {
    	boolean result = false;
        if (!headerChecked) {
            try {
                currentLine = reader.readLine();
                if (currentLine != null &&
                		currentLine.startsWith(decodeString(28241, -1486))) {
                    headerChecked = true;
                    result = true;
                }
            } catch (Exception e) {
                Log.warn(this.context, decodeString(28249, -7086) + file, e);
            }
        }
        return result;
    }
    
    /** 
     * Reads the next message from the file.
     */
    @Override
    public MailMessage nextMessage() {
        message = new MailMessage();

        // the current line holds the subject
        message.setSubject(extractValue(currentLine));

        Address defaultAddress = Address.parse(buildDefaultAddress());

        boolean useDefaultAddress = getSource().isDefaultAddressEnabled();

        try {
            currentLine = reader.readLine();

            // read header lines up to the first empty line
            while (currentLine != null && currentLine.trim().length() > 0) {
                if (currentLine.startsWith(decodeString(28254, 31062))) {
                    message.
                           setSentDate(parseDate(extractValue(currentLine)));
                    currentLine = reader.readLine();
                }
                else if (currentLine.startsWith(decodeString(28247, -31812))) {
                    message.
                           setReceivedDate(parseDate(extractValue(currentLine)));
                    currentLine = reader.readLine();
                }
                else if (currentLine.startsWith(decodeString(28244, 32692))) {
                    message.setReturnPath(Address.parse(extractValue(currentLine)));
                    currentLine = reader.readLine();
                }
                else if (currentLine.startsWith(decodeString(28229, -21648))) {
                    message.setSenderAddress(Address.parse(extractValue(currentLine)));
                    currentLine = reader.readLine();
                }
                else if (currentLine.startsWith(decodeString(28228, -15684))) {
                    // leaves the reader on the line after the addresses
                    parseRecipients(extractValue(currentLine));
                }
                else {
                    currentLine = reader.readLine();
                }
            }
            adjustDate(message);

            // Read the line after the headers
            currentLine = reader.readLine();

            if (currentLine != null) {
                if (currentLine.toLowerCase().
                        startsWith(decodeString(28251, 6799))) {
                    message.setMimeVersion(decodeString(28250, -5017));
                    message.setContentType(decodeString(28255, 1002));
                }
            }
            readMetafileRecords();

            if (useDefaultAddress) {
                if (isReturnPathAddressEmpty() || isReturnPathNameEmpty()) {
                    // incomplete address, use the default one
                    message.setReturnPath(defaultAddress);
                }
            }
        }
        catch (Exception e) {
            Log.warn(this.context, decodeString(28249, -7086) + file, e);
        }
        // Done reading
        return message;
    }

    private boolean isReturnPathNameEmpty() {
        return message.getReturnPath().getName().equals("");
    }

    private boolean isReturnPathAddressEmpty() {
        return message.getReturnPath().getAddress().equals("");
    }

    /**
     * Builds the default address from the settings of the source.
     */
    String buildDefaultAddress() {
        StringBuffer buff = new StringBuffer();
        buff.append("");
        buff.append(getSource().getAccount());
        buff.append(decodeString(28243, -1247));
        buff.append(getSource().getDomain());
        buff.append("");
        return buff.toString();
    }

    /**
     * Returns the current line with a line separator
     * and moves on to the next line.
     */
    @Override
    public String nextLine() {

        StringBuffer buff = new StringBuffer();
        buff.append(currentLine).append(lineSeparator);

        try {
            currentLine = reader.readLine();
            if (currentLine != null && currentLine.indexOf(0) > -1) {
                currentLine = currentLine.replace('\u0000', ' ');
            }
        }
        catch (IOException e) {
            Log.warn(context, decodeString(28240, 17182), e);
        }

        return buff.toString();
    }

    /**
     * Returns true if there is more data to be read from the file.
     */
    @Override
    public boolean hasMoreLines() {
        return currentLine != null;
    }
 
    /**
     * Closes resources used by this reader.
     */
    @Override
    protected void release() {
        try {
            reader.close();
            streamReader.close();
            fileStream.close();
        }
        catch (IOException e) {
            // ignored
        }
    }

  
    /**
     * Opens the text file, falling back to the default
     * encoding when the named one is not available.
     */
    private void openReader() throws IOException {
        fileStream = new FileInputStream(file);
        try {
            streamReader = new InputStreamReader(fileStream, decodeString(28226, -7297));
        }
        catch (Exception e) {
            streamReader = new InputStreamReader(fileStream);
        }
        reader = new BufferedReader(streamReader);
    }

    /** 
     * Extracts value following colon in a line of text.
     */
    private static String extractValue(String line) {
        return line.substring(line.indexOf(':') + 1).trim();
    }

    /**
     * Parses a date of six tokens: month, day, year, hour, minute
     * and a marker that adds twelve hours. Falls back to the
     * modification time of the file.
     */
    private Date parseDate(String value) throws NumberFormatException {
        int month = 0, day = 0, year = 0, seconds = 0, hour = 0, minute = 0;
        boolean pmFlag = false;

        StringTokenizer tokens = new StringTokenizer(value,
                                                     decodeString(28248, 17485));
        if (tokens.countTokens() == 6) {
            month = Integer.parseInt(tokens.nextToken()) - 1;
            day = Integer.parseInt(tokens.nextToken());
            year = Integer.parseInt(tokens.nextToken());
            if (year < 100) {
                year += 1900;
            }
            if (year < 1918) {
                year += 100;
            }
            hour = Integer.parseInt(tokens.nextToken());
            minute = Integer.parseInt(tokens.nextToken());
            pmFlag = tokens.nextToken().trim().equals(decodeString(28224, 21354));
        }
        else {
            return new Date(file.lastModified());
        }

        if (pmFlag && hour < 12) {
            hour += 12;
        }
        return new GregorianCalendar(year, month, day, hour, minute, seconds).
            getTime();
    }

    /**
     * Uses the received date when the sent date lies before 1980.
     */
    private static void adjustDate(MailMessage message) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(message.getSentDate());
        if (calendar.get(Calendar.YEAR) < 1980) {
            message.setSentDate(message.getReceivedDate());
        }
    }
 
    /** 
     * Reads recipient addresses, starting with the given value
     * and going on with the following lines up to an empty line.
     */
    private void parseRecipients(String value) throws IOException {
        int HEADER_TO = 1;
        int HEADER_CC = 2;
        int HEADER_BCC = 3;
        int HEADER_END = 4;

        int state;

        message.addToAddress(Address.parse(value));
        currentLine = reader.readLine();

        state = HEADER_TO;
        while (currentLine != null && currentLine.trim().length() > 0) {
            if (state >= HEADER_END) {
                return;
            }
            if (currentLine.startsWith(decodeString(28252, 68))) {
                state = HEADER_CC;
                currentLine = extractValue(currentLine);
            }
            else if (currentLine.startsWith(decodeString(28245, 2397))) {
                state = HEADER_BCC;
                currentLine = extractValue(currentLine);
            }
            else if (currentLine.startsWith(decodeString(28227, 26728))) {
                state = HEADER_END;
            }
            if (state == HEADER_TO) {
                message.addToAddress(Address.parse(currentLine));
            }
            else if (state == HEADER_CC) {
                message.addCcAddress(Address.parse(currentLine));
            }
            else if (state == HEADER_BCC) {
                message.addBccAddress(Address.parse(currentLine));
            }
            currentLine = reader.readLine();
        }
    }

    /** 
     * Reads extra message records from the metafile.
     */
    private void readMetafileRecords() {
        File metafile = new File(file.getParentFile(), decodeString(28253, 27831));
        if (metafile.exists() && metafile.isFile()) {
            ByteReader reader = null;
            try {
                reader = new ByteReader(metafile, "");

                // read position of the header section
                int headerOffset = reader.readInt();

                // pass on to the header section
                reader.seek(headerOffset);

                // read index size in bytes
                int indexSize = reader.readInt();

                // read number of index entries
                short entryCount = reader.readShort();

                // read total bytes for index section
                int indexLength = reader.readInt();

                // calculate starting position of data buffer
                int bufferOffset = headerOffset + 4 + indexLength;

                // skip 4 bytes to go past this data
                reader.skipBytes(4);

                int bufferLength = 0;
                int currentBufferOffset = bufferOffset;
                boolean searching = true;
                boolean found = false;

                // read index section; the entry of type 16 holds the data,
                // the lengths of the entries before it give its position
                for (int index = 0; searching && (index < entryCount); index++) {
                    short type = reader.readShort();

                    // length of data section of this entry
                    int length = reader.readInt();

                    if (type == 16) {
                        found = true;
                        searching = false;
                        bufferLength = length;
                    }
                    else {
                        currentBufferOffset += length;
                    }
                }

                if (found) {
                    bufferLength = bufferLength > MAX_BUFFER_SIZE ? MAX_BUFFER_SIZE : bufferLength;

                    byte[] buffer = new byte[bufferLength];

                    // find buffer
                    reader.seek(currentBufferOffset);

                    // read buffer
                    reader.readFully(buffer);

                    // create a reader from the byte buffer
                    ByteArrayInputStream stream = new ByteArrayInputStream(buffer);
                    BufferedReader textReader = new BufferedReader(new
                        InputStreamReader(stream));

                    ArchiveRecord record = null;
                    // read one record per line
                    String line;
                    while ( (line = textReader.readLine()) != null) {
                                    
                        record = ArchiveRecord.parse(line);
                            if (record != null) {
                                message.applyHeader(record);
                            }
                    }

                    // close resources
                    textReader.close();
                }
            }
            catch (IOException e) {
                // ignored
            }
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException e) {
                    // Ignore exception
                }
            }
         }
    }

    /**
     * Decodes one entry of the string table and caches it.
     */
    private static String decodeString(int value, int parameter) {
		int index = ((value ^ 0x6e51) & 0xffff);
		if (encodedStrings[index] == null || encodedStrings[index].isEmpty())
			return "";
		if (decodedStrings[index] != null)
			return decodedStrings[index];
		char[] chars = encodedStrings[index].toCharArray();
		int cryptKey;
		switch (chars[0] & 0xff) {
		case 0:
			cryptKey = 229;
			break;
		case 1:
			cryptKey = 62;
			break;
		case 2:
			cryptKey = 183;
			break;
		case 3:
			cryptKey = 51;
			break;
		case 4:
			cryptKey = 13;
			break;
		case 5:
			cryptKey = 128;
			break;
		case 6:
			cryptKey = 138;
			break;
		case 7:
			cryptKey = 165;
			break;
		case 8:
			cryptKey = 130;
			break;
		case 9:
			cryptKey = 117;
			break;
		case 10:
			cryptKey = 24;
			break;
		case 11:
			cryptKey = 101;
			break;
		case 12:
			cryptKey = 123;
			break;
		case 13:
			cryptKey = 63;
			break;
		case 14:
			cryptKey = 247;
			break;
		case 15:
			cryptKey = 173;
			break;
		case 16:
			cryptKey = 30;
			break;
		case 17:
			cryptKey = 72;
			break;
		case 18:
			cryptKey = 14;
			break;
		case 19:
			cryptKey = 217;
			break;
		case 20:
			cryptKey = 253;
			break;
		case 21:
			cryptKey = 103;
			break;
		case 22:
			cryptKey = 133;
			break;
		case 23:
			cryptKey = 150;
			break;
		case 24:
			cryptKey = 55;
			break;
		case 25:
			cryptKey = 45;
			break;
		case 26:
			cryptKey = 87;
			break;
		case 27:
			cryptKey = 73;
			break;
		case 28:
			cryptKey = 228;
			break;
		case 29:
			cryptKey = 198;
			break;
		case 30:
			cryptKey = 42;
			break;
		case 31:
			cryptKey = 159;
			break;
		case 32:
			cryptKey = 41;
			break;
		case 33:
			cryptKey = 112;
			break;
		case 34:
			cryptKey = 0;
			break;
		case 35:
			cryptKey = 137;
			break;
		case 36:
			cryptKey = 74;
			break;
		case 37:
			cryptKey = 106;
			break;
		case 38:
			cryptKey = 167;
			break;
		case 39:
			cryptKey = 220;
			break;
		case 40:
			cryptKey = 163;
			break;
		case 41:
			cryptKey = 77;
			break;
		case 42:
			cryptKey = 179;
			break;
		case 43:
			cryptKey = 223;
			break;
		case 44:
			cryptKey = 76;
			break;
		case 45:
			cryptKey = 245;
			break;
		case 46:
			cryptKey = 210;
			break;
		case 47:
			cryptKey = 9;
			break;
		case 48:
			cryptKey = 219;
			break;
		case 49:
			cryptKey = 194;
			break;
		case 50:
			cryptKey = 32;
			break;
		case 51:
			cryptKey = 49;
			break;
		case 52:
			cryptKey = 7;
			break;
		case 53:
			cryptKey = 197;
			break;
		case 54:
			cryptKey = 50;
			break;
		case 55:
			cryptKey = 143;
			break;
		case 56:
			cryptKey = 180;
			break;
		case 57:
			cryptKey = 109;
			break;
		case 58:
			cryptKey = 203;
			break;
		case 59:
			cryptKey = 155;
			break;
		case 60:
			cryptKey = 248;
			break;
		case 61:
			cryptKey = 79;
			break;
		case 62:
			cryptKey = 99;
			break;
		case 63:
			cryptKey = 224;
			break;
		case 64:
			cryptKey = 241;
			break;
		case 65:
			cryptKey = 124;
			break;
		case 66:
			cryptKey = 166;
			break;
		case 67:
			cryptKey = 233;
			break;
		case 68:
			cryptKey = 71;
			break;
		case 69:
			cryptKey = 215;
			break;
		case 70:
			cryptKey = 189;
			break;
		case 71:
			cryptKey = 171;
			break;
		case 72:
			cryptKey = 208;
			break;
		case 73:
			cryptKey = 214;
			break;
		case 74:
			cryptKey = 48;
			break;
		case 75:
			cryptKey = 47;
			break;
		case 76:
			cryptKey = 249;
			break;
		case 77:
			cryptKey = 196;
			break;
		case 78:
			cryptKey = 162;
			break;
		case 79:
			cryptKey = 222;
			break;
		case 80:
			cryptKey = 36;
			break;
		case 81:
			cryptKey = 185;
			break;
		case 82:
			cryptKey = 67;
			break;
		case 83:
			cryptKey = 182;
			break;
		case 84:
			cryptKey = 37;
			break;
		case 85:
			cryptKey = 111;
			break;
		case 86:
			cryptKey = 61;
			break;
		case 87:
			cryptKey = 176;
			break;
		case 88:
			cryptKey = 44;
			break;
		case 89:
			cryptKey = 218;
			break;
		case 90:
			cryptKey = 33;
			break;
		case 91:
			cryptKey = 153;
			break;
		case 92:
			cryptKey = 75;
			break;
		case 93:
			cryptKey = 146;
			break;
		case 94:
			cryptKey = 102;
			break;
		case 95:
			cryptKey = 199;
			break;
		case 96:
			cryptKey = 10;
			break;
		case 97:
			cryptKey = 251;
			break;
		case 98:
			cryptKey = 156;
			break;
		case 99:
			cryptKey = 46;
			break;
		case 100:
			cryptKey = 108;
			break;
		case 101:
			cryptKey = 88;
			break;
		case 102:
			cryptKey = 27;
			break;
		case 103:
			cryptKey = 213;
			break;
		case 104:
			cryptKey = 200;
			break;
		case 105:
			cryptKey = 35;
			break;
		case 106:
			cryptKey = 158;
			break;
		case 107:
			cryptKey = 86;
			break;
		case 108:
			cryptKey = 43;
			break;
		case 109:
			cryptKey = 15;
			break;
		case 110:
			cryptKey = 141;
			break;
		case 111:
			cryptKey = 89;
			break;
		case 112:
			cryptKey = 122;
			break;
		case 113:
			cryptKey = 81;
			break;
		case 114:
			cryptKey = 149;
			break;
		case 115:
			cryptKey = 118;
			break;
		case 116:
			cryptKey = 83;
			break;
		case 117:
			cryptKey = 160;
			break;
		case 118:
			cryptKey = 240;
			break;
		case 119:
			cryptKey = 18;
			break;
		case 120:
			cryptKey = 191;
			break;
		case 121:
			cryptKey = 17;
			break;
		case 122:
			cryptKey = 164;
			break;
		case 123:
			cryptKey = 188;
			break;
		case 124:
			cryptKey = 254;
			break;
		case 125:
			cryptKey = 250;
			break;
		case 126:
			cryptKey = 161;
			break;
		case 127:
			cryptKey = 22;
			break;
		case 128:
			cryptKey = 58;
			break;
		case 129:
			cryptKey = 204;
			break;
		case 130:
			cryptKey = 11;
			break;
		case 131:
			cryptKey = 195;
			break;
		case 132:
			cryptKey = 85;
			break;
		case 133:
			cryptKey = 56;
			break;
		case 134:
			cryptKey = 152;
			break;
		case 135:
			cryptKey = 227;
			break;
		case 136:
			cryptKey = 1;
			break;
		case 137:
			cryptKey = 29;
			break;
		case 138:
			cryptKey = 170;
			break;
		case 139:
			cryptKey = 66;
			break;
		case 140:
			cryptKey = 116;
			break;
		case 141:
			cryptKey = 168;
			break;
		case 142:
			cryptKey = 139;
			break;
		case 143:
			cryptKey = 3;
			break;
		case 144:
			cryptKey = 147;
			break;
		case 145:
			cryptKey = 221;
			break;
		case 146:
			cryptKey = 31;
			break;
		case 147:
			cryptKey = 206;
			break;
		case 148:
			cryptKey = 148;
			break;
		case 149:
			cryptKey = 4;
			break;
		case 150:
			cryptKey = 212;
			break;
		case 151:
			cryptKey = 57;
			break;
		case 152:
			cryptKey = 201;
			break;
		case 153:
			cryptKey = 98;
			break;
		case 154:
			cryptKey = 211;
			break;
		case 155:
			cryptKey = 145;
			break;
		case 156:
			cryptKey = 107;
			break;
		case 157:
			cryptKey = 142;
			break;
		case 158:
			cryptKey = 100;
			break;
		case 159:
			cryptKey = 113;
			break;
		case 160:
			cryptKey = 52;
			break;
		case 161:
			cryptKey = 12;
			break;
		case 162:
			cryptKey = 59;
			break;
		case 163:
			cryptKey = 60;
			break;
		case 164:
			cryptKey = 187;
			break;
		case 165:
			cryptKey = 96;
			break;
		case 166:
			cryptKey = 105;
			break;
		case 167:
			cryptKey = 192;
			break;
		case 168:
			cryptKey = 120;
			break;
		case 169:
			cryptKey = 184;
			break;
		case 170:
			cryptKey = 169;
			break;
		case 171:
			cryptKey = 23;
			break;
		case 172:
			cryptKey = 244;
			break;
		case 173:
			cryptKey = 243;
			break;
		case 174:
			cryptKey = 53;
			break;
		case 175:
			cryptKey = 239;
			break;
		case 176:
			cryptKey = 132;
			break;
		case 177:
			cryptKey = 114;
			break;
		case 178:
			cryptKey = 205;
			break;
		case 179:
			cryptKey = 135;
			break;
		case 180:
			cryptKey = 119;
			break;
		case 181:
			cryptKey = 202;
			break;
		case 182:
			cryptKey = 207;
			break;
		case 183:
			cryptKey = 225;
			break;
		case 184:
			cryptKey = 40;
			break;
		case 185:
			cryptKey = 174;
			break;
		case 186:
			cryptKey = 69;
			break;
		case 187:
			cryptKey = 64;
			break;
		case 188:
			cryptKey = 232;
			break;
		case 189:
			cryptKey = 237;
			break;
		case 190:
			cryptKey = 246;
			break;
		case 191:
			cryptKey = 238;
			break;
		case 192:
			cryptKey = 16;
			break;
		case 193:
			cryptKey = 190;
			break;
		case 194:
			cryptKey = 209;
			break;
		case 195:
			cryptKey = 144;
			break;
		case 196:
			cryptKey = 136;
			break;
		case 197:
			cryptKey = 140;
			break;
		case 198:
			cryptKey = 177;
			break;
		case 199:
			cryptKey = 25;
			break;
		case 200:
			cryptKey = 255;
			break;
		case 201:
			cryptKey = 93;
			break;
		case 202:
			cryptKey = 80;
			break;
		case 203:
			cryptKey = 151;
			break;
		case 204:
			cryptKey = 126;
			break;
		case 205:
			cryptKey = 92;
			break;
		case 206:
			cryptKey = 230;
			break;
		case 207:
			cryptKey = 231;
			break;
		case 208:
			cryptKey = 172;
			break;
		case 209:
			cryptKey = 68;
			break;
		case 210:
			cryptKey = 91;
			break;
		case 211:
			cryptKey = 154;
			break;
		case 212:
			cryptKey = 252;
			break;
		case 213:
			cryptKey = 6;
			break;
		case 214:
			cryptKey = 5;
			break;
		case 215:
			cryptKey = 115;
			break;
		case 216:
			cryptKey = 20;
			break;
		case 217:
			cryptKey = 38;
			break;
		case 218:
			cryptKey = 110;
			break;
		case 219:
			cryptKey = 65;
			break;
		case 220:
			cryptKey = 236;
			break;
		case 221:
			cryptKey = 175;
			break;
		case 222:
			cryptKey = 8;
			break;
		case 223:
			cryptKey = 121;
			break;
		case 224:
			cryptKey = 234;
			break;
		case 225:
			cryptKey = 216;
			break;
		case 226:
			cryptKey = 181;
			break;
		case 227:
			cryptKey = 129;
			break;
		case 228:
			cryptKey = 242;
			break;
		case 229:
			cryptKey = 19;
			break;
		case 230:
			cryptKey = 82;
			break;
		case 231:
			cryptKey = 178;
			break;
		case 232:
			cryptKey = 95;
			break;
		case 233:
			cryptKey = 94;
			break;
		case 234:
			cryptKey = 134;
			break;
		case 235:
			cryptKey = 70;
			break;
		case 236:
			cryptKey = 186;
			break;
		case 237:
			cryptKey = 34;
			break;
		case 238:
			cryptKey = 157;
			break;
		case 239:
			cryptKey = 78;
			break;
		case 240:
			cryptKey = 104;
			break;
		case 241:
			cryptKey = 28;
			break;
		case 242:
			cryptKey = 2;
			break;
		case 243:
			cryptKey = 21;
			break;
		case 244:
			cryptKey = 39;
			break;
		case 245:
			cryptKey = 97;
			break;
		case 246:
			cryptKey = 193;
			break;
		case 247:
			cryptKey = 127;
			break;
		case 248:
			cryptKey = 90;
			break;
		case 249:
			cryptKey = 125;
			break;
		case 250:
			cryptKey = 131;
			break;
		case 251:
			cryptKey = 84;
			break;
		case 252:
			cryptKey = 26;
			break;
		case 253:
			cryptKey = 235;
			break;
		case 254:
			cryptKey = 54;
			break;
		default:
			cryptKey = 226;
		}
		int k = (parameter & 0xff) - cryptKey;
		if (k < 0) {
			k += 256;
		}
		int l = ((parameter & 0xffff) >>> 8) - cryptKey;
		if (l < 0) {
			l += 256;
		}
		for (int i1 = 0; i1 < chars.length; i1++) {
			if (i1 % 2 == 0) {
				chars[i1] = (char) (chars[i1] ^ k);
				k = ((k << 5 | k >>> 3) ^ chars[i1]) & 0xff;
			} else {
				chars[i1] = (char) (chars[i1] ^ l);
				l = ((l << 5 | l >>> 3) ^ chars[i1]) & 0xff;
			}
		}
		decodedStrings[index] = new String(chars).intern();
		return decodedStrings[index];
	}
	
    // Unpacks the string table from two packed parts, each with its own key.
    // Every chunk is preceded by its length, except the first one of a part.
    static {
        String[] strings = new String[22];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\t';
        int position = -1;
        int key = 54;
        boolean lastPart = false;
        while (packedLength > 0) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int pos = 0;
            do {
                int mask;
                switch (pos % 7) {
                case 0:
                    mask = 62;
                    break;
                case 1:
                    mask = 32;
                    break;
                case 2:
                    mask = 80;
                    break;
                case 3:
                    mask = 99;
                    break;
                case 4:
                    mask = 8;
                    break;
                case 5:
                    mask = 87;
                    break;
                default:
                    mask = 49;
                }
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
                pos++;
            } while (pos < chars.length);
            strings[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            lastPart = true;
            packed = "";
            packedLength = "".length();
            chunkLength = '\t';
            position = -1;
            key = 38;
        }
        encodedStrings = strings;
        decodedStrings = new String[22];
        MARKER = decodeString(28246, -22585);
        LABEL = decodeString(28242, 2938);
    }
}

/*
 * Collects the parsed header values of one mail message (addresses, dates, ids, content type,
 * status flags and priorities) and hands them back through getters. Parsed records enter through
 * applyHeader, which sends each one to the first matching setter or list and otherwise to the
 * attachments list. Address lines are split by CsvFieldReader and checked for duplicates within
 * each list. Header names, priority words and the date pattern come from a static string table
 * that the static initializer fills and decode unmasks and caches on first use. When Settings2 is
 * disabled, getReplyTo, getReturnPath and getSubject overwrite their stored fields with
 * placeholders, and generateCachedId reads through those getters.
 */
package com.solvero.mail;

import com.solvero.util.CsvFieldReader;
import com.solvero.util.Hashes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;

/**
 * Holds the addresses, dates, header values and flags of one message.
 */
public class MailMessage {

    /**
     * Header name constants are filled from the string table in the static block, so they are not
     * compile-time constants: other classes read them at run time and cannot use them as switch
     * labels.
     */
    public static final String HEADER_FROM;
    public static final String HEADER_TO;
    public static final String HEADER_SUBJECT;
    private static final String HEADER_CC;
    public static final String HEADER_BCC;
    private static final String HEADER_DATE;
    public static final String HEADER_CONTENT_TYPE;
    public static final String HEADER_REPLY_TO;
    public static final String HEADER_SENDER;
    private static final String HEADER_MESSAGE_ID;
    public static final String HEADER_X_MAILER;
    public static final String HEADER_ENCODING;
    public static final String HEADER_PRIORITY;

    /**
     * One shared address, built in the static block, that getReplyTo and getReturnPath store in
     * place of the real value when Settings2 is disabled.
     */
    private static final Address EMPTY_ADDRESS;

    /**
     * Five values each, read by setPriorityByIndex with a 1-based index, so priority 1 reads slot
     * 0 and priority 5 reads slot 4; the two arrays are always set together.
     */
    private static final String[] X_PRIORITY_VALUES;
    private static final String[] MSMAIL_PRIORITY_VALUES;

    /**
     * Parallel 44-slot arrays: encodedStrings holds the masked table entries, and decodedStrings
     * caches each entry the first time decode unmasks it.
     */
    private static final String[] encodedStrings;
    private static final String[] decodedStrings;

    private String subject;
    /**
     * Addresses start as empty Address objects rather than null, so hasContent and getReturnPath
     * can call isEmpty without a null check.
     */
    private Address senderAddress = new Address();
    private Address fromAddress = new Address();
    private Address replyTo = new Address();
    private Address returnPath = new Address();
    /**
     * Both dates start at construction time. The two flags record whether a caller really set
     * them, and each date getter falls back to the other date when its flag is false.
     */
    private Date sentDate;
    private Date receivedDate;
    /**
     * Text form of the sent date. It stays null until setSentDate or setRawDate runs.
     */
    private String rawDate;
    private boolean sentDateSet;
    private boolean receivedDateSet;
    /**
     * Changed only while Settings2 is enabled; see setSenderIp.
     */
    private String senderIp;
    private String messageId;
    private String inReplyTo = "";
    /**
     * Empty means the identity hash has not been computed yet. getCachedId fills it once and then
     * keeps it, even if the fields it was built from change.
     */
    private String cachedId = new String();
    private String contentClass;
    private String encoding;

    private ArrayList<Address> toList;
    private ArrayList<Address> ccList;
    private ArrayList<Address> bccList;
    /**
     * Built with this message as a back reference. It holds the MIME version, content type,
     * transfer encoding and the other named header values read below.
     */
    private HeaderStore headers;
    private MessageBody body;

    /**
     * Records that matched no known header kind in applyHeader.
     */
    private ArrayList<ArchiveRecord> attachments;
    /**
     * Recipient records. The set drops a record equal to one already present and keeps arrival
     * order.
     */
    private LinkedHashSet<ArchiveRecord> recipients;
    /**
     * Lines routed as received records, in arrival order. The first one may supply the received
     * date.
     */
    private ArrayList<String> headerLines;

    /**
     * Flag strings of single letters. addStatusFlag and addXStatusFlag add each letter at most
     * once, while setStatusFlags and setXStatusFlags store any trimmed text as given.
     */
    private String statusFlags;
    private String xStatusFlags;
    private String priority;
    private String xPriority;
    private String msMailPriority;

    /**
     * hasStatusFlag looks for FLAG_R and hasXStatusFlag looks for FLAG_F. FLAG_N makes
     * addStatusFlag clear the status flags instead of adding a letter.
     */
    public static final char FLAG_F = 'F';
    public static final char FLAG_P = 'P';
    public static final char FLAG_A = 'A';
    public static final char FLAG_R = 'R';
    public static final char FLAG_N = 'N';

    /**
     * A new message starts valid and not verified; only the two setters change these flags.
     */
    private boolean valid;
    private boolean verified;

    static {
        // The string table is kept in two xor-masked blocks; every entry after the first is preceded by its length.
        String[] entries = new String[44];
        // count is the next free slot of entries. partLength is the length of the part being read,
        // eight for the first part of each block, and base is 20 for the first block and 6 for the
        // second.
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int partLength = 8;
        int pos = -1;
        int base = 20;
        boolean secondBlock = false;
        while (dataLength > 0) {
            // pos starts at -1 and moves forward before each read, so it steps over the length
            // character that comes before every part after the first. With a first part of 8, the
            // length is read at index 8 and the next part starts at index 9.
            pos++;
            char[] chars = data.substring(pos, pos + partLength).toCharArray();
            for (int idx = 0; idx < chars.length; idx++) {
                int mask;
                // The mask repeats every seven characters and is combined with the block's base.
                // The same position in the two blocks is therefore unmasked with different values,
                // and index 7 of a part reuses the mask of index 0.
                switch (idx % 7) {
                    case 0:
                        mask = 9;
                        break;
                    case 1:
                        mask = 61;
                        break;
                    case 2:
                        mask = 69;
                        break;
                    case 3:
                        mask = 103;
                        break;
                    case 4:
                        mask = 44;
                        break;
                    case 5:
                        mask = 9;
                        break;
                    default:
                        mask = 63;
                        break;
                }
                chars[idx] = (char) (chars[idx] ^ (base ^ mask));
            }
            // Entries are stored in reading order, so a slot number is the position of the part
            // across both blocks taken together.
            entries[count++] = new String(chars).intern();
            pos += partLength;
            // If data remains, the character at pos is the next part's length; otherwise the
            // current block is finished.
            if (pos < dataLength) {
                partLength = data.charAt(pos);
                continue;
            }
            // Once the second block is done the loop ends. After the first block, the same reader
            // is reset for the second block with a new base.
            if (secondBlock) {
                break;
            }
            data = "";
            dataLength = data.length();
            partLength = 8;
            pos = -1;
            base = 6;
            secondBlock = true;
        }
        // Both tables must be assigned before the decode calls below, because decode reads both
        // arrays; a decode call placed above this point would throw a NullPointerException.
        encodedStrings = entries;
        decodedStrings = new String[44];

        // Each pair is a slot selector and a key for decode. The same pair always yields the same
        // string, and identical pairs used elsewhere in the class read the same cached entry.
        HEADER_FROM = decode(-24335, 27455);
        HEADER_TO = decode(-24362, 26406);
        HEADER_CC = decode(-24380, -31843);
        HEADER_BCC = decode(-24368, 27965);
        HEADER_SUBJECT = decode(-24370, 17184);
        HEADER_DATE = decode(-24332, -5687);
        HEADER_CONTENT_TYPE = decode(-24363, 5464);
        HEADER_REPLY_TO = decode(-24379, 13479);
        HEADER_MESSAGE_ID = decode(-24333, -21150);
        HEADER_SENDER = decode(-24354, 25106);
        HEADER_X_MAILER = decode(-24331, -6971);
        HEADER_PRIORITY = decode(-24355, 3741);
        HEADER_ENCODING = decode(-24356, 1172);
        EMPTY_ADDRESS = new Address(Settings2.PLACEHOLDER, decode(-24357, 12997));
        // Order in these arrays matters: setPriorityByIndex maps priority n to element n-1 of
        // both.
        X_PRIORITY_VALUES = new String[]{decode(-24364, -14815), decode(-24336, -3804), decode(-24321, 10887),
                decode(-24330, -25802), decode(-24371, -1209)};
        MSMAIL_PRIORITY_VALUES = new String[]{decode(-24334, -13687), decode(-24322, 19872), decode(-24366, -7390),
                decode(-24375, 22544), decode(-24377, -25004)};
    }

    /**
     * Every string and collection starts empty rather than null, so hasContent, the add methods
     * and the flag methods can call into them directly; only rawDate is left null.
     */
    public MailMessage() {
        subject = new String();
        sentDate = new Date();
        receivedDate = new Date();
        toList = new ArrayList<Address>();
        ccList = new ArrayList<Address>();
        bccList = new ArrayList<Address>();
        headerLines = new ArrayList<String>();
        receivedDateSet = false;
        sentDateSet = false;
        messageId = new String();
        contentClass = new String();
        encoding = new String();
        attachments = new ArrayList<ArchiveRecord>();
        recipients = new LinkedHashSet<ArchiveRecord>();
        body = new MessageBody();
        headers = new HeaderStore(this);
        statusFlags = new String();
        xStatusFlags = new String();
        priority = new String();
        xPriority = new String();
        msMailPriority = new String();
        senderIp = new String();
        // valid defaults to true, while verified keeps its default of false.
        valid = true;
    }

    public void setValid(boolean isValid) {
        valid = isValid;
    }

    public boolean isValid() {
        return valid;
    }

    // Returns false only while no field of the message has been filled.
    public boolean hasContent() {
        // The fields are tested in turn, and false is returned only when the last test also
        // passes; a new field counts only if it is added to this chain. inReplyTo, rawDate and the
        // valid and verified flags are not tested.
        if (replyTo.isEmpty())
            if (returnPath.isEmpty())
                if (senderAddress.isEmpty())
                    if (fromAddress.isEmpty())
                        if (subject.isEmpty())
                            if (senderIp.isEmpty())
                                if (toList.isEmpty())
                                    if (ccList.isEmpty())
                                        if (bccList.isEmpty())
                                            if (headerLines.isEmpty())
                                                if (!sentDateSet)
                                                    if (!receivedDateSet)
                                                        if (messageId.isEmpty())
                                                            if (contentClass.isEmpty())
                                                                if (encoding.isEmpty())
                                                                    if (attachments.isEmpty())
                                                                        if (recipients.isEmpty())
                                                                            if (!body.hasContent())
                                                                                if (headers.getContentType().isEmpty())
                                                                                    if (headers.getTransferEncoding().isEmpty())
                                                                                        if (statusFlags.isEmpty())
                                                                                            if (xStatusFlags.isEmpty())
                                                                                                if (xPriority.isEmpty())
                                                                                                    if (msMailPriority.isEmpty())
                                                                                                        if (priority.isEmpty()) return false;
        return true;
    }

    public void setVerified(boolean isVerified) {
        verified = isVerified;
    }

    public boolean isVerified() {
        return verified;
    }

    // Stores the record's value in the first field it belongs to; unmatched records become attachments.
    public void applyHeader(ArchiveRecord record) {
        // The order decides the target: a record for which several predicates are true is handled
        // by the first one listed. Both kinds of priority code go through parsePriority,
        // references go to the body, and received lines may also set the received date through
        // addHeaderLine.
        if (record.isSubject()) setSubject(record.getValue());
        else if (record.isReturnPath()) setReturnPath(Address.parse(record.getValue()));
        else if (record.isReplyTo()) setReplyTo(Address.parse(record.getValue()));
        else if (record.isSender()) setSenderAddress(Address.parse(record.getValue()));
        else if (record.isFrom()) setFromAddress(Address.parse(record.getValue()));
        else if (record.isReceived()) addHeaderLine(record.getValue());
        else if (record.isToList()) parseToList(record.getValue());
        else if (record.isCcList()) parseCcList(record.getValue());
        else if (record.isBccList()) parseBccList(record.getValue());
        else if (record.isDate()) setRawDate(record.getValue());
        else if (record.isMessageId()) setMessageId(record.getValue());
        else if (record.isContentClass()) setContentClass(record.getValue());
        else if (record.isEncoding()) setEncoding(record.getValue());
        else if (record.isMimeVersion()) setMimeVersion(record.getValue());
        else if (record.isContentType()) setContentType(record.getValue());
        else if (record.isTransferEncoding()) setTransferEncoding(record.getValue());
        else if (record.isRecipient()) recipients.add(record);
        else if (record.isStatus()) setStatusFlags(record.getValue());
        else if (record.isXStatus()) setXStatusFlags(record.getValue());
        else if (record.isPriorityCode()) parsePriority(record.getValue());
        else if (record.isAltPriorityCode()) parsePriority(record.getValue());
        else if (record.isPriorityName()) setPriorityName(record.getValue());
        else if (record.isReferences()) body.addRecord(record);
        else if (record.isSenderIp()) setSenderIp(record.getValue());
        else addAttachment(record);
    }

    public boolean isHtmlType() {
        // The content type without parameters is compared by prefix against a fixed table string;
        // any other type gives false.
        return headers.getContentType().startsWith(decode(-24358, -4311));
    }

    public boolean isTextType() {
        // Same prefix test as isHtmlType, against a different table string.
        return headers.getContentType().startsWith(decode(-24367, -30493));
    }

    public boolean isSpecialType() {
        String type = headers.getContentType();
        // True when the content type starts with any of three table prefixes.
        if (type.startsWith(decode(-24382, -29035))) return true;
        if (type.startsWith(decode(-24365, -13735))) return true;
        if (type.startsWith(decode(-24378, -3398))) return true;
        return false;
    }

    public String getMediaType() {
        // Same result as getContentType(false).
        return headers.getContentType();
    }

    public void setReplyTo(Address value) {
        replyTo = value;
    }

    // Without Settings2 enabled, the placeholder address is returned.
    public Address getReplyTo() {
        // The stored field itself is overwritten. A reply-to set earlier is lost for good once
        // this runs with Settings2 disabled, even if Settings2 is enabled again later.
        if (!Settings2.isEnabled())
            replyTo = EMPTY_ADDRESS;
        return replyTo;
    }

    public void setReturnPath(Address value) {
        returnPath = value;
    }

    public Address getReturnPath() {
        // An empty return path falls back to getReplyTo, which may itself substitute the
        // placeholder, and that value is kept in the field.
        if (!Settings2.isEnabled()) this.returnPath = EMPTY_ADDRESS;
        if (this.returnPath.isEmpty()) this.returnPath = getReplyTo();
        return this.returnPath;
    }

    public void setSubject(String value) {
        // Because of trim, a null subject throws NullPointerException; the same holds for the
        // other setters that trim without a null check.
        subject = value.trim();
    }

    public String getSubject() {
        // As with getReplyTo, the field is replaced, so the value given to setSubject does not
        // come back after this runs with Settings2 disabled.
        if (!Settings2.isEnabled()) subject = Settings2.PLACEHOLDER_TEXT;
        return subject;
    }

    public void setSenderIp(String value) {
        // While Settings2 is disabled the call is ignored, and the previous address (empty at
        // first) stays.
        if (Settings2.isEnabled()) senderIp = value;
    }

    public String getSenderIp() {
        return senderIp;
    }

    public void setSenderAddress(Address value) {
        senderAddress = value;
    }

    public void setFromAddress(Address value) {
        fromAddress = value;
    }

    public void setMimeVersion(String value) {
        headers.setMimeVersion(value.trim());
    }

    public void setContentType(String value) {
        headers.setContentType(value.trim());
    }

    public void setTransferEncoding(String value) {
        // This is the only setter that checks for null; a null value leaves the stored transfer
        // encoding unchanged.
        if (value != null) headers.setTransferEncoding(value.trim());
    }

    public void setMailFrom(String value) {
        // The trimmed text is stored in the header store under a fixed header key from the string
        // table.
        headers.put(decode(-24384, -22416), value.trim());
    }

    public void setRecipientHeader(String value) {
        // Same as setMailFrom, under a different table key.
        headers.put(decode(-24359, 30269), value.trim());
    }

    public Address getSenderAddress() {
        return senderAddress;
    }

    public Address getFromAddress() {
        return fromAddress;
    }

    public void setSentDate(Date value) {
        sentDateSet = true;
        sentDate = value;
        // The formatted text is stored as rawDate, so getRawDate has text even when only a Date
        // was given; the pattern comes from the string table.
        rawDate = new SimpleDateFormat(decode(-24376, -23841)).format(value);
    }

    public void setRawDate(String value) {
        // setSentDate runs first and writes a formatted rawDate, which the next line then replaces
        // with the caller's original text. Swapping the two lines would keep the formatted text
        // instead.
        setSentDate(DateUtil.parse(value));
        rawDate = value;
    }

    public Date getSentDate() {
        // Without an explicit sent date, the received date is returned; if that was never set
        // either, it is the construction time.
        if (sentDateSet) return sentDate;
        return receivedDate;
    }

    public String getRawDate() {
        return rawDate;
    }

    public void setReceivedDate(Date value) {
        receivedDateSet = true;
        receivedDate = value;
    }

    public void setReceivedDateText(String text) {
        setReceivedDate(DateUtil.parse(text));
    }

    public Date getReceivedDate() {
        // Mirror of getSentDate: without an explicit received date, the sent date is returned.
        if (receivedDateSet) return receivedDate;
        return sentDate;
    }

    public void addToAddress(Address value) {
        // Duplicates are skipped using Address equality; unlike in the Cc and Bcc lists, an empty
        // address is still added here.
        if (!toList.contains(value)) toList.add(value);
    }

    public ArrayList<Address> getToAddresses() {
        return toList;
    }

    public void addCcAddress(Address value) {
        if (!ccList.contains(value)) {
            // Empty addresses are dropped, and an address equal to one already listed is not added
            // twice.
            if (!value.isEmpty()) ccList.add(value);
        }
    }

    // The date after the last ';' of the first header line is taken as the received date.
    public void addHeaderLine(String value) {
        headerLines.add(value);
        // Only the first line, and only while no received date is set, supplies the date. The text
        // after the last ';' is trimmed and parsed, so 'x; y' gives 'y'. A line with no ';' is
        // parsed whole, because lastIndexOf returns -1.
        if (headerLines.size() == 1 && !receivedDateSet) setReceivedDateText(value.substring(value.lastIndexOf(';') + 1).trim());
    }

    public ArrayList<String> getHeaderLines() {
        return headerLines;
    }

    public ArrayList<Address> getCcAddresses() {
        return ccList;
    }

    public void addBccAddress(Address value) {
        // Same rules as addCcAddress: empty and duplicate addresses are not added.
        if (!bccList.contains(value)) {
            if (!value.isEmpty()) bccList.add(value);
        }
    }

    public ArrayList<Address> getBccAddresses() {
        return bccList;
    }

    public String getFullContentType() {
        // Same as getContentType(true), which includes the type's parameters.
        return getContentType(true);
    }

    public String getContentType(boolean withParameters) {
        if (withParameters) return headers.getFullContentType();
        return headers.getContentType();
    }

    public String getMimeVersion() {
        return headers.getMimeVersion();
    }

    public String getTransferEncoding() {
        return headers.getTransferEncoding();
    }

    public String getBoundaryText() {
        // A null lookup result becomes an empty string, so callers can call indexOf on the result
        // without a check.
        String value = headers.get(decode(-24324, 31346));
        if (value == null) value = "";
        return value;
    }

    public String getBoundary(boolean includeDelimiters) {
        String boundary = getBoundaryText();
        if (!includeDelimiters) {
            // When delimiters are not wanted, the text between the first pair of double quotes is
            // returned, so a"b"c gives b. With no quotes, or an empty pair where end equals begin,
            // the whole text comes back.
            int begin = boundary.indexOf('"') + 1;
            int end = boundary.indexOf('"', begin);
            if (end > begin) return boundary.substring(begin, end);
        }
        return boundary;
    }

    public String getCharsetText() {
        String value = headers.get(decode(-24381, 25286));
        if (value == null) value = "";
        return value;
    }

    public String getCharsetName(boolean quotedOnly) {
        String charset = getCharsetText();
        // Here the flag has the opposite sense to getBoundary: true strips the quotes, with the
        // same first-pair rule and the same fallback to the whole text.
        if (quotedOnly) {
            int begin = charset.indexOf('"') + 1;
            int end = charset.indexOf('"', begin);
            if (end > begin) return charset.substring(begin, end);
        }
        return charset;
    }

    public boolean isDateSet() {
        // Only the sent date counts; a received date alone leaves this false.
        return sentDateSet;
    }

    public void addAttachment(ArchiveRecord attachment) {
        attachments.add(attachment);
    }

    public ArrayList<ArchiveRecord> getAttachments() {
        return attachments;
    }

    public LinkedHashSet<ArchiveRecord> getRecipients() {
        return recipients;
    }

    @Override
    public String toString() {
        // Reads the fields directly rather than through the getters, so it shows stored values and
        // never triggers the Settings2 substitution done by getSubject and getReturnPath.
        StringBuffer out = new StringBuffer("");
        out.append(subject).append("");
        out.append(returnPath).append("");
        out.append(toList).append("");
        out.append(sentDate).append("");
        out.append(headers.getFullContentType()).append("");
        out.append("");
        return out.toString();
    }

    public void parseToList(String toLine) {
        // Each field as split by CsvFieldReader is parsed into an Address and passed to
        // addToAddress, so that method's duplicate rule applies.
        CsvFieldReader reader = new CsvFieldReader(toLine);
        while (reader.hasMoreFields()) {
            addToAddress(Address.parse(reader.nextField()));
        }
    }

    public void parseCcList(String ccLine) {
        // Same splitting as parseToList, but addCcAddress also drops empty addresses.
        CsvFieldReader reader = new CsvFieldReader(ccLine);
        while (reader.hasMoreFields()) {
            addCcAddress(Address.parse(reader.nextField()));
        }
    }

    public void parseBccList(String bccLine) {
        // Same splitting as parseToList, through addBccAddress, which drops empty and duplicate
        // addresses.
        CsvFieldReader reader = new CsvFieldReader(bccLine);
        while (reader.hasMoreFields()) {
            addBccAddress(Address.parse(reader.nextField()));
        }
    }

    public void setMessageId(String value) {
        messageId = value.trim();
    }

    public String getMessageId() {
        return messageId;
    }

    public void setInReplyTo(String value) {
        inReplyTo = value.trim();
    }

    public String getInReplyTo() {
        return inReplyTo;
    }

    public void buildMessageId() {
        StringBuffer value = new StringBuffer();
        // The new id is the cached identity hash followed by a fixed table suffix. Computing the
        // hash may run generateCachedId, which goes through getters that have Settings2 side
        // effects.
        value.append("").append(getCachedId()).append(decode(-24372, 5090)).append("");
        setMessageId(value.toString());
    }

    private void generateCachedId() {
        StringBuffer identity = new StringBuffer();
        // The identity joins the return path, the To list, the sent date in milliseconds and the
        // subject. getReturnPath and getSubject can overwrite their fields with placeholders, so
        // building it changes the message when Settings2 is disabled.
        identity.append(getReturnPath().toString()).append(getToAddresses().toString()).append(getSentDate().getTime()).append(getSubject());
        try {
            cachedId = Hashes.digest(identity.toString());
        } catch (Exception e) {
            // If the digest throws, the id falls back to the sent time followed by the subject's
            // hash code; this fallback text is never empty.
            cachedId = getSentDate().getTime() + "" + getSubject().hashCode();
        }
    }

    public String getCachedId() {
        // Computed on first use only; later changes to the subject, addresses or dates do not
        // refresh it.
        if (cachedId.length() == 0) generateCachedId();
        return cachedId;
    }

    public void setContentClass(String value) {
        contentClass = value.trim();
    }

    public String getContentClass() {
        return contentClass;
    }

    public void setEncoding(String value) {
        encoding = value.trim();
    }

    public String getEncoding() {
        return encoding;
    }

    public void setStatusFlags(String set) {
        // Replaces the whole flag set with the trimmed text, without the duplicate check that
        // addStatusFlag applies.
        statusFlags = set.trim();
    }

    public void addStatusFlag(char flag) {
        // Letters are upper-cased first, so 'r' and 'R' are the same flag. Example: with flags
        // 'R', adding 'a' gives 'RA', adding 'A' again changes nothing, and adding 'n' empties the
        // string.
        flag = Character.toUpperCase(flag);
        if (flag == FLAG_N) {
            statusFlags = "";
            return;
        }
        if (statusFlags.indexOf(flag) != -1) return;
        statusFlags += flag;
    }

    public boolean hasStatusFlag() {
        return statusFlags.indexOf(FLAG_R) > -1;
    }

    public void setXStatusFlags(String set) {
        xStatusFlags = set.trim();
    }

    public void addXStatusFlag(char flag) {
        flag = Character.toUpperCase(flag);
        // Same duplicate rule as addStatusFlag, but FLAG_N does not clear anything here and is
        // stored like any other letter.
        if (xStatusFlags.indexOf(flag) != -1) return;
        xStatusFlags += flag;
    }

    public boolean hasXStatusFlag() {
        return xStatusFlags.indexOf(FLAG_F) > -1;
    }

    public void parsePriority(String priorityCode) {
        // Empty or blank text is ignored. A leading digit selects the numeric form, where only
        // that first digit counts, so '12' becomes priority 1. Any other text must match one of
        // three table words, compared without case; an unmatched word leaves the priority
        // unchanged.
        priorityCode = priorityCode.trim();
        if (priorityCode.length() == 0) return;
        boolean isNumerical = Character.isDigit(priorityCode.charAt(0));
        if (isNumerical) {
            int index = 3;
            try {
                // Only one character is parsed, and 3 stays as the fallback if parsing fails.
                index = Integer.parseInt(priorityCode.substring(0, 1));
            } catch (NumberFormatException e) {
                // keep the default index
            }
            setPriorityByIndex(index);
            return;
        }
        // The first word compared here is the same table entry as the second MS-Mail priority
        // value.
        if (decode(-24322, 19872).equalsIgnoreCase(priorityCode)) setPriorityByIndex(2);
        else if (decode(-24360, 2273).equalsIgnoreCase(priorityCode)) setPriorityByIndex(3);
        else if (decode(-24377, -25004).equalsIgnoreCase(priorityCode)) setPriorityByIndex(4);
    }

    public void setPriorityByIndex(int value) {
        // Indexes outside 1 to 5, such as 0 from the text '0' or 9 from '9', are ignored, and both
        // priority strings keep their old values; an index of 3 sets both from array slot 2.
        if (value > 0 && value < 6) {
            xPriority = X_PRIORITY_VALUES[value - 1];
            msMailPriority = MSMAIL_PRIORITY_VALUES[value - 1];
        }
    }

    public void setPriorityName(String text) {
        text = text.trim();
        // Each of four table names, compared without case, maps to one stored value; any other
        // text leaves priority unchanged.
        if (decode(-24329, -534).equalsIgnoreCase(text)) priority = decode(-24369, 27572);
        else if (decode(-24361, -27986).equalsIgnoreCase(text)) priority = decode(-24323, 16873);
        else if (decode(-24374, 15340).equalsIgnoreCase(text)) priority = decode(-24353, 799);
        else if (decode(-24373, 5673).equalsIgnoreCase(text)) priority = decode(-24383, -9004);
    }

    public String getStatusFlags() {
        return statusFlags;
    }

    public String getXStatusFlags() {
        return xStatusFlags;
    }

    public String getXPriority() {
        return xPriority;
    }

    public String getMsMailPriority() {
        return msMailPriority;
    }

    public String getPriority() {
        return priority;
    }

    public void setPartHeader(String line, boolean includeSpacing) {
        // Each line goes to the body, which also holds the reference records that applyHeader
        // passes to it.
        body.addLine(line, includeSpacing);
    }

    public MessageBody getBody() {
        return body;
    }

    // Decodes and caches one entry of the string table.
    private static String decode(int id, int key) {
        // The low 16 bits of id, XORed with 0xa0d6, pick the slot, which must be below 44: an id
        // whose low 16 bits are 0xa0d8 selects slot 14. A slot that is null or empty gives an
        // empty string, and nothing is cached for it.
        int index = (id ^ 0xffffa0d6) & 0xffff;
        if (encodedStrings[index] == null || encodedStrings[index].isEmpty()) return "";
        // Each slot is unmasked only once; later calls return the cached string.
        if (decodedStrings[index] == null) {
            char[] chars = encodedStrings[index].toCharArray();
            int seed;
            // The seed comes from a fixed lookup on the low byte of the entry's first character,
            // so each entry gets its own starting value.
            switch (chars[0] & 0xff) {
                case 0: seed = 1; break;
                case 1: seed = 114; break;
                case 2: seed = 52; break;
                case 3: seed = 193; break;
                case 4: seed = 170; break;
                case 5: seed = 202; break;
                case 6: seed = 73; break;
                case 7: seed = 166; break;
                case 8: seed = 183; break;
                case 9: seed = 81; break;
                case 10: seed = 84; break;
                case 11: seed = 103; break;
                case 12: seed = 145; break;
                case 13: seed = 94; break;
                case 14: seed = 243; break;
                case 15: seed = 132; break;
                case 16: seed = 99; break;
                case 17: seed = 95; break;
                case 18: seed = 23; break;
                case 19: seed = 55; break;
                case 20: seed = 104; break;
                case 21: seed = 125; break;
                case 22: seed = 123; break;
                case 23: seed = 10; break;
                case 24: seed = 76; break;
                case 25: seed = 207; break;
                case 26: seed = 200; break;
                case 27: seed = 210; break;
                case 28: seed = 190; break;
                case 29: seed = 107; break;
                case 30: seed = 244; break;
                case 31: seed = 80; break;
                case 32: seed = 241; break;
                case 33: seed = 14; break;
                case 34: seed = 51; break;
                case 35: seed = 157; break;
                case 36: seed = 135; break;
                case 37: seed = 130; break;
                case 38: seed = 124; break;
                case 39: seed = 204; break;
                case 40: seed = 24; break;
                case 41: seed = 62; break;
                case 42: seed = 118; break;
                case 43: seed = 121; break;
                case 44: seed = 176; break;
                case 45: seed = 127; break;
                case 46: seed = 75; break;
                case 47: seed = 54; break;
                case 48: seed = 42; break;
                case 49: seed = 209; break;
                case 50: seed = 93; break;
                case 51: seed = 33; break;
                case 52: seed = 217; break;
                case 53: seed = 174; break;
                case 54: seed = 11; break;
                case 55: seed = 92; break;
                case 56: seed = 142; break;
                case 57: seed = 105; break;
                case 58: seed = 167; break;
                case 59: seed = 126; break;
                case 60: seed = 246; break;
                case 61: seed = 237; break;
                case 62: seed = 9; break;
                case 63: seed = 2; break;
                case 64: seed = 136; break;
                case 65: seed = 184; break;
                case 66: seed = 131; break;
                case 67: seed = 178; break;
                case 68: seed = 253; break;
                case 69: seed = 201; break;
                case 70: seed = 64; break;
                case 71: seed = 65; break;
                case 72: seed = 252; break;
                case 73: seed = 140; break;
                case 74: seed = 240; break;
                case 75: seed = 32; break;
                case 76: seed = 98; break;
                case 77: seed = 17; break;
                case 78: seed = 35; break;
                case 79: seed = 63; break;
                case 80: seed = 139; break;
                case 81: seed = 148; break;
                case 82: seed = 222; break;
                case 83: seed = 39; break;
                case 84: seed = 203; break;
                case 85: seed = 175; break;
                case 86: seed = 27; break;
                case 87: seed = 106; break;
                case 88: seed = 67; break;
                case 89: seed = 162; break;
                case 90: seed = 196; break;
                case 91: seed = 58; break;
                case 92: seed = 96; break;
                case 93: seed = 143; break;
                case 94: seed = 3; break;
                case 95: seed = 186; break;
                case 96: seed = 4; break;
                case 97: seed = 220; break;
                case 98: seed = 83; break;
                case 99: seed = 155; break;
                case 100: seed = 108; break;
                case 101: seed = 227; break;
                case 102: seed = 248; break;
                case 103: seed = 31; break;
                case 104: seed = 53; break;
                case 105: seed = 113; break;
                case 106: seed = 112; break;
                case 107: seed = 245; break;
                case 108: seed = 255; break;
                case 109: seed = 205; break;
                case 110: seed = 74; break;
                case 111: seed = 8; break;
                case 112: seed = 48; break;
                case 113: seed = 251; break;
                case 114: seed = 199; break;
                case 115: seed = 161; break;
                case 116: seed = 77; break;
                case 117: seed = 211; break;
                case 118: seed = 225; break;
                case 119: seed = 160; break;
                case 120: seed = 194; break;
                case 121: seed = 69; break;
                case 122: seed = 141; break;
                case 123: seed = 128; break;
                case 124: seed = 41; break;
                case 125: seed = 122; break;
                case 126: seed = 195; break;
                case 127: seed = 37; break;
                case 128: seed = 181; break;
                case 129: seed = 85; break;
                case 130: seed = 88; break;
                case 131: seed = 22; break;
                case 132: seed = 25; break;
                case 133: seed = 120; break;
                case 134: seed = 216; break;
                case 135: seed = 79; break;
                case 136: seed = 144; break;
                case 137: seed = 234; break;
                case 138: seed = 26; break;
                case 139: seed = 138; break;
                case 140: seed = 250; break;
                case 141: seed = 247; break;
                case 142: seed = 13; break;
                case 143: seed = 149; break;
                case 144: seed = 180; break;
                case 145: seed = 20; break;
                case 146: seed = 71; break;
                case 147: seed = 197; break;
                case 148: seed = 21; break;
                case 149: seed = 187; break;
                case 150: seed = 228; break;
                case 151: seed = 231; break;
                case 152: seed = 230; break;
                case 153: seed = 226; break;
                case 154: seed = 0; break;
                case 155: seed = 168; break;
                case 156: seed = 38; break;
                case 157: seed = 185; break;
                case 158: seed = 90; break;
                case 159: seed = 219; break;
                case 160: seed = 233; break;
                case 161: seed = 87; break;
                case 162: seed = 206; break;
                case 163: seed = 177; break;
                case 164: seed = 182; break;
                case 165: seed = 44; break;
                case 166: seed = 7; break;
                case 167: seed = 146; break;
                case 168: seed = 43; break;
                case 169: seed = 19; break;
                case 170: seed = 215; break;
                case 171: seed = 214; break;
                case 172: seed = 47; break;
                case 173: seed = 133; break;
                case 174: seed = 46; break;
                case 175: seed = 68; break;
                case 176: seed = 232; break;
                case 177: seed = 109; break;
                case 178: seed = 242; break;
                case 179: seed = 89; break;
                case 180: seed = 119; break;
                case 181: seed = 16; break;
                case 182: seed = 156; break;
                case 183: seed = 102; break;
                case 184: seed = 198; break;
                case 185: seed = 154; break;
                case 186: seed = 100; break;
                case 187: seed = 60; break;
                case 188: seed = 150; break;
                case 189: seed = 56; break;
                case 190: seed = 164; break;
                case 191: seed = 158; break;
                case 192: seed = 159; break;
                case 193: seed = 238; break;
                case 194: seed = 151; break;
                case 195: seed = 221; break;
                case 196: seed = 169; break;
                case 197: seed = 153; break;
                case 198: seed = 15; break;
                case 199: seed = 179; break;
                case 200: seed = 152; break;
                case 201: seed = 191; break;
                case 202: seed = 101; break;
                case 203: seed = 171; break;
                case 204: seed = 229; break;
                case 205: seed = 61; break;
                case 206: seed = 212; break;
                case 207: seed = 97; break;
                case 208: seed = 70; break;
                case 209: seed = 189; break;
                case 210: seed = 29; break;
                case 211: seed = 110; break;
                case 212: seed = 134; break;
                case 213: seed = 45; break;
                case 214: seed = 223; break;
                case 215: seed = 188; break;
                case 216: seed = 165; break;
                case 217: seed = 12; break;
                case 218: seed = 72; break;
                case 219: seed = 86; break;
                case 220: seed = 249; break;
                case 221: seed = 78; break;
                case 222: seed = 91; break;
                case 223: seed = 49; break;
                case 224: seed = 147; break;
                case 225: seed = 115; break;
                case 226: seed = 28; break;
                case 227: seed = 192; break;
                case 228: seed = 172; break;
                case 229: seed = 208; break;
                case 230: seed = 116; break;
                case 231: seed = 57; break;
                case 232: seed = 218; break;
                case 233: seed = 36; break;
                case 234: seed = 82; break;
                case 235: seed = 30; break;
                case 236: seed = 50; break;
                case 237: seed = 213; break;
                case 238: seed = 34; break;
                case 239: seed = 6; break;
                case 240: seed = 129; break;
                case 241: seed = 235; break;
                case 242: seed = 239; break;
                case 243: seed = 137; break;
                case 244: seed = 254; break;
                case 245: seed = 18; break;
                case 246: seed = 173; break;
                case 247: seed = 59; break;
                case 248: seed = 224; break;
                case 249: seed = 40; break;
                case 250: seed = 111; break;
                case 251: seed = 236; break;
                case 252: seed = 117; break;
                case 253: seed = 163; break;
                case 254: seed = 5; break;
                default: seed = 66; break;
            }
            // The key's low byte minus the seed, taken modulo 256, starts the key for even
            // positions, and its high byte minus the seed starts the key for odd positions. For
            // example, a low byte of 0x10 with a seed of 0x20 gives 0x10 - 0x20 + 256 = 240.
            int evenKey = (key & 0xff) - seed;
            if (evenKey < 0) {
                evenKey += 256;
            }
            int oddKey = ((key & 0xffff) >>> 8) - seed;
            if (oddKey < 0) {
                oddKey += 256;
            }
            // Even and odd positions each use their own running key. After a character is
            // unmasked, its key is rotated right by three bits within a byte and XORed with that
            // unmasked character. Each output therefore depends on every earlier character of the
            // same parity, so one wrong character corrupts the rest.
            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ evenKey);
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] = (char) (chars[i] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
                }
            }
            // Interning makes equal decoded strings share one instance.
            decodedStrings[index] = new String(chars).intern();
        }
        return decodedStrings[index];
    }
}

/*
 * Converts an Outlook message held as a POI compound-document tree into a MailMessage and a built
 * MIME message, which it can then stream line by line. The root entry comes either from open(),
 * which reads the file through POIFS, or from a private constructor used by the static convert
 * methods. hasNextMessage checks the message class once. nextMessage parses the stored transport
 * headers, fills each still-empty field from MAPI properties and recipient entries, then has
 * populateMessage build the body and attachment parts into mimeMessage, which hasMoreLines and
 * nextLine read. Fixed texts used for comparison, logging and output come from decodeString over
 * tables built by the static initializer.
 */
package com.solvero.mail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.activation.DataHandler;
import javax.activation.MimetypesFileTypeMap;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

import com.solvero.es.Log;
import com.solvero.util.HexUtils;

/**
 * Converts an Outlook MSG (OLE2) message into a MIME body part.
 */
public class MsgMimeConverter extends BaseReader {

    /**
     * Set only at the end of the static initializer, after the string tables exist, because
     * decodeString reads those tables.
     */
    private static final String DEFAULT_TEXT;
    private static final boolean DEBUG = false;

    /**
     * Set only by open() and closed by release(); the private constructors leave it null, because
     * their root entry was opened elsewhere.
     */
    private POIFSFileSystem poiFileSystem;
    /**
     * Opened by open() before the file system is built, so if POIFS construction fails this stream
     * stays open until release() closes it.
     */
    private FileInputStream inputStream;
    /**
     * Root of the message tree; every property, recipient and attachment lookup in this class
     * starts here.
     */
    private DirectoryEntry rootEntry;
    /**
     * True until the first hasNextMessage call, so the message-class check runs at most once per
     * root entry; setRootEntry arms it again.
     */
    private boolean pending = true;
    /**
     * Built by populateMessage during nextMessage and left null if that build throws; hasMoreLines
     * and buildPart both depend on it being set first.
     */
    private MimeBuilder2 mimeMessage;
    /**
     * Lazily opened over mimeMessage by hasMoreLines, and dropped to null again at end of stream
     * or on a read error.
     */
    private BufferedReader reader;
    /**
     * Last line read by hasMoreLines; it starts as an empty string, so nextLine called before any
     * read returns only the line separator.
     */
    private String currentLine = "";

    /**
     * The file is only recorded here; open() must run before any message can be read from it.
     */
    public MsgMimeConverter(HashedFile theFile) {
        super(theFile);
    }

    @Override
    public void open() {
        // On failure the fields keep whatever was assigned before the exception, so rootEntry
        // stays null when the file or its compound-document structure cannot be read.
        try {
            inputStream = new FileInputStream(file);
            poiFileSystem = new POIFSFileSystem(inputStream);
            rootEntry = poiFileSystem.getRoot();
        } catch (IOException e) {
            // decodeString(24471, ...) maps to table slot 24471 ^ 0x5F81 = 0x16 = 22.
            Log.warn(context, decodeString(24471, 15821) + e);
        }
    }

    /**
     * Creates a converter for an already opened root entry, logging through a new context for the given settings.
     */
    private MsgMimeConverter(DirectoryEntry root, Settings prefs) {
        // No file is opened on this path: the HashedFile only supplies a name, fresh settings and
        // a log context built from prefs, and the caller already owns the root entry.
        super(new HashedFile(decodeString(24448, 31668), new MsgSettings(), new LogContext(prefs)));
        setRootEntry(root);
    }

    /**
     * Creates a converter for an already opened root entry, logging through the given context.
     */
    private MsgMimeConverter(DirectoryEntry root, LogContext ctx) {
        // Same as the settings-based constructor, except that the caller's log context is shared
        // instead of a new one being created.
        super(new HashedFile(decodeString(24478, -20686), new MsgSettings(), ctx));
        setRootEntry(root);
    }

    /**
     * Resets every piece of per-message state so the converter behaves as if newly opened on this
     * root: one message-class check, no built MIME, and no line stream.
     */
    private void setRootEntry(DirectoryEntry root) {
        rootEntry = root;
        pending = true;
        currentLine = "";
        reader = null;
        mimeMessage = null;
    }

    /**
     * Produces a MimeBodyPart from a root entry using the global preferences.
     */
    public static MimeBodyPart fromEntry(DirectoryEntry root) throws MessagingException {
        // Delegates to convert with the process-wide preferences, so behaviour follows whatever
        // those settings hold at call time.
        return convert(root, Emailchemy.getPrefs());
    }

    /**
     * Produces a MimeBodyPart from a root entry using the given settings.
     */
    public static MimeBodyPart convert(DirectoryEntry root, Settings prefs) throws MessagingException {
        // The converter gets its own log context built from prefs, and the same prefs are later
        // used to apply headers.
        MsgMimeConverter converter = new MsgMimeConverter(root, prefs);
        return buildPart(converter, prefs);
    }

    /**
     * Produces a MimeBodyPart from a root entry using the given log context; its settings are used
     * when present, otherwise the global preferences.
     */
    public static MimeBodyPart convertWith(DirectoryEntry root, LogContext ctx) throws MessagingException {
        // When ctx is null, the header settings fall back to the global preferences, while the
        // converter itself is still constructed with that null context.
        MsgMimeConverter converter = new MsgMimeConverter(root, ctx);
        Settings prefs = ctx != null ? ctx.getSettings() : Emailchemy.getPrefs();
        return buildPart(converter, prefs);
    }

    /**
     * Runs nextMessage without calling hasNextMessage, so the message class is never checked on
     * this path; nextMessage must come first because it is what fills mimeMessage.
     */
    private static MimeBodyPart buildPart(MsgMimeConverter converter, Settings prefs) throws MessagingException {
        MailMessage mail = converter.nextMessage();
        MimeBuilder2 mimeMessage = converter.getMimeMessage();
        // If populateMessage failed, mimeMessage is null, so the call inside this try throws; it
        // is logged and rethrown as a MessagingException like any other header failure.
        try {
            mimeMessage.applyHeaders(mail, prefs);
        } catch (Exception e) {
            Log.warn(converter.getLogContext(), decodeString(24473, -8379) + e);
            throw new MessagingException(e.toString(), e);
        }
        MimeBodyPart part = new MimeBodyPart();
        // Wraps the whole built message as an embedded message/rfc822 part, so the caller can nest
        // it inside another MIME message.
        part.setContent(mimeMessage, "message/rfc822");
        return part;
    }

    @Override
    public MimeBuilder2 getMimeMessage() {
        return mimeMessage;
    }

    /**
     * Checks the message class stored in the root entry.
     */
    private boolean isMessage() {
        // Property 26 (0x001A) is read as a string; a missing value means the entry is treated as
        // not being a message.
        String marker = EntryReader.readString(context, rootEntry, 26);
        if (marker == null) {
            return false;
        }
        // Matching uses the trimmed, upper-cased class text, so case and surrounding spaces in the
        // stored value do not matter.
        String key = marker.trim().toUpperCase();
        boolean result = key.startsWith(decodeString(24450, -1452));
        if (!result) {
            // In plain mode a second prefix is also accepted and returns at once; otherwise, or
            // when it does not match, a substring test decides the result.
            if (getSettings().isPlainMode()) {
                if (marker.trim().toUpperCase().startsWith(decodeString(24449, -5749))) {
                    return true;
                }
            }
            result = marker.trim().toUpperCase().contains(decodeString(24465, 11445));
        }
        return result;
    }

    @Override
    public boolean hasNextMessage() {
        // Only the first call can return true; every later call returns false without rereading
        // the entry, which gives callers exactly one message per root entry.
        boolean result = false;
        if (pending) {
            result = isMessage();
            pending = false;
        }
        return result;
    }

    @Override
    public MailMessage nextMessage() {
        // Header values parsed from the stored transport headers take priority; each MAPI lookup
        // below only fills a field that is still empty after parsing.
        MailMessage mail = new MailMessage();
        boolean headersParsed = false;
        PropertyStore props = EntryReader.readProperties(context, rootEntry);
        boolean unicode = false;
        // Property 125 (0x007D) is tried first as type 30 (8-bit text) and then as type 31, which
        // parseHeaders decodes as UTF-16LE.
        byte[] headerBytes = EntryReader.readBytes(context, rootEntry, 125, 30);
        if (headerBytes == null) {
            unicode = true;
            headerBytes = EntryReader.readBytes(context, rootEntry, 125, 31);
        }
        if (headerBytes != null) {
            try {
                // headersParsed is true only when a non-empty first header block was found; it
                // later decides whether recipients are read from the recipient entries.
                headersParsed = parseHeaders(mail, headerBytes, unicode);
            } catch (IOException e) {
                // continue to MAPI property extraction
            }
        }
        // The return path is built from the sender name, address and address type (0x0C1A, 0x0C1F,
        // 0x0C1E) whenever the headers did not supply one.
        if (mail.getReturnPath().isEmpty()) {
            String senderName = EntryReader.readString(context, rootEntry, 3098);
            String senderEmail = EntryReader.readString(context, rootEntry, 3103);
            String addressType = EntryReader.readString(context, rootEntry, 3102);
            boolean hasAddress = true;
            boolean isExchange = false;
            // For the special address type, stripped mode marks the address as absent and keeps
            // the Exchange flag; otherwise the address is cleaned and the flag is cleared again,
            // so the flag survives only in stripped mode.
            if (decodeString(24474, -7691).equals(addressType)) {
                isExchange = true;
                if (getSettings().isStripped()) {
                    hasAddress = false;
                } else {
                    senderEmail = TextCleaner.clean(senderEmail);
                    isExchange = false;
                }
            }
            // Missing name or address become empty strings, so Address is never given null for
            // either part.
            if (senderEmail == null) {
                senderEmail = "";
            }
            if (senderName == null) {
                senderName = "";
            }
            mail.setReturnPath(new Address(senderName, senderEmail, hasAddress, isExchange));
        }
        if (mail.getSenderAddress().isEmpty()) {
            // Property 80 (0x0050) is parsed as the sender address only when the headers left it
            // empty; a missing property leaves it empty.
            String senderEmail = EntryReader.readString(context, rootEntry, 80);
            if (senderEmail != null) {
                mail.setSenderAddress(Address.parse(senderEmail));
            }
        }
        if (mail.getFromAddress().isEmpty()) {
            // Property 4166 (0x1046) is parsed as the From address only when the headers did not
            // provide one.
            String fromEmail = EntryReader.readString(context, rootEntry, 4166);
            if (fromEmail != null) {
                mail.setFromAddress(Address.parse(fromEmail));
            }
        }
        if (mail.getSubject().isEmpty()) {
            String subject = EntryReader.readString(context, rootEntry, 55);
            if (subject != null) {
                mail.setSubject(subject);
            }
        }
        if (!mail.isDateSet()) {
            // Property 57 (0x0039) is read from the property store and converted from a file-time
            // value; without it the date stays unset.
            EntryHeader sentDate = props.getProperty(57);
            if (sentDate != null) {
                mail.setSentDate(DateUtil.fromFileTime(sentDate.getValue()));
            }
        }
        if (mail.getInReplyTo().length() == 0) {
            String inReplyTo = EntryReader.readString(context, rootEntry, 4162);
            if (inReplyTo != null) {
                mail.setInReplyTo(inReplyTo);
            }
        }
        // Property 4149 (0x1035) supplies the message id; when it is missing or empty, MailMessage
        // builds one itself, so the id is never left empty here.
        if (mail.getMessageId().length() == 0) {
            String headerMessageId = EntryReader.readString(context, rootEntry, 4149);
            if (headerMessageId == null || headerMessageId.length() == 0) {
                mail.buildMessageId();
            } else {
                mail.setMessageId(headerMessageId);
            }
        }
        // Recipient entries are read when header parsing failed or when it produced no To, Cc or
        // Bcc address at all, so header recipients are never merged with entry recipients.
        if (!headersParsed || (mail.getToAddresses().isEmpty() && mail.getCcAddresses().isEmpty()
                && mail.getBccAddresses().isEmpty())) {
            int idx = 0;
            boolean continueLoop = true;
            // Recipient indexes are probed upward from 0; the first FileNotFoundException in the
            // body ends the loop, and 10000 is a hard cap on probes.
            while (continueLoop && idx < 10000) {
                try {
                    DirectoryEntry child = EntryReader.recipientAt(rootEntry, idx);
                    PropertyStore childProps = EntryReader.readProperties(context, child);
                    // A recipient is used only when both the display-name (0x3001) and address
                    // (0x3003) streams exist; other indexes are skipped and probing continues.
                    if (EntryReader.hasStream(child, 12289) && EntryReader.hasStream(child, 12291)) {
                        // Without property 3093 (0x0C15) the recipient type defaults to 1, which
                        // lands in the To list below.
                        int recipientType = childProps.hasProperty(3093) ? (int) childProps.getProperty(3093).getValue() : 1;
                        String displayName = EntryReader.readString(context, child, 12289);
                        String addressType = EntryReader.readString(context, child, 12290);
                        String emailAddress = EntryReader.readString(context, child, 12291);
                        String smtpAddress = EntryReader.readString(context, child, 14846);
                        boolean isValid = true;
                        boolean isExchange = false;
                        // For the special address type, the SMTP address from 0x39FE is preferred;
                        // without it, stripped mode marks the recipient invalid and Exchange, and
                        // otherwise the raw address is cleaned.
                        if (decodeString(24456, -32270).equals(addressType)) {
                            if (smtpAddress != null) {
                                emailAddress = smtpAddress;
                            } else if (getSettings().isStripped()) {
                                isValid = false;
                                isExchange = true;
                            } else {
                                emailAddress = TextCleaner.clean(emailAddress);
                            }
                        }
                        // Only the low two bits of the type are kept, so for example 0x10000002
                        // becomes 2 and goes to Cc, while a result of 0 matches no case and the
                        // recipient is dropped.
                        AttachmentInfo recipient = new AttachmentInfo(displayName, emailAddress, isValid, recipientType & 3, isExchange);
                        switch (recipient.getType()) {
                            case 1:
                                mail.addToAddress(recipient);
                                break;
                            case 2:
                                mail.addCcAddress(recipient);
                                break;
                            case 3:
                                mail.addBccAddress(recipient);
                                break;
                        }
                    }
                } catch (FileNotFoundException e) {
                    continueLoop = false;
                }
                idx++;
            }
        }
        // Property 23 (0x0017) picks one of three header lines for values 0, 1 and 2; any other
        // value adds nothing.
        if (props.hasProperty(23)) {
            int priority = props.getProperty(23).intValue();
            switch (priority) {
                case 0: mail.addHeaderLine(decodeString(24459, 19343)); break;
                case 1: mail.addHeaderLine(decodeString(24482, -555)); break;
                case 2: mail.addHeaderLine(decodeString(24476, 18408)); break;
            }
        }
        // Property 54 (0x0036) picks one of three header lines for values 1, 2 and 3; 0 or any
        // other value adds nothing.
        if (props.hasProperty(54)) {
            int sensitivity = props.getProperty(54).intValue();
            switch (sensitivity) {
                case 1: mail.addHeaderLine(decodeString(24481, 5758)); break;
                case 2: mail.addHeaderLine(decodeString(24453, 25463)); break;
                case 3: mail.addHeaderLine(decodeString(24463, -3323)); break;
            }
        }
        if (props.hasProperty(3591)) {
            int messageFlags = props.getProperty(3591).intValue();
            // Bit 1 of property 3591 (0x0E07) adds 'R'; when the bit is clear, the status flags
            // are reset to empty, which also removes any set from parsed headers.
            if ((messageFlags & 1) == 1) {
                mail.addStatusFlag('R');
            } else {
                mail.setStatusFlags("");
            }
        }
        if (props.hasProperty(3607)) {
            // Bits of property 3607 (0x0E17) map to X-Status flags, so a value of 514 (2 + 512)
            // adds both 'F' and 'A'.
            int flags = props.getProperty(3607).intValue();
            if ((flags & 2) == 2) {
                mail.addXStatusFlag('F');
            }
            if ((flags & 512) == 512) {
                mail.addXStatusFlag('A');
            }
        }
        if (props.hasProperty(4225)) {
            int lastVerb = props.getProperty(4225).intValue();
            // Values 102 and 103 of property 4225 (0x1081) add 'A', and 104 adds 'P'; other values
            // add nothing.
            if (lastVerb == 102 || lastVerb == 103) {
                mail.addXStatusFlag('A');
            } else if (lastVerb == 104) {
                mail.addXStatusFlag('P');
            }
        }
        if (props.hasProperty(4240)) {
            int flagStatus = props.getProperty(4240).intValue();
            // A value of 2 in property 4240 (0x1090) adds 'F' as well, alongside any 'F' from the
            // flags checked above.
            if (flagStatus == 2) {
                mail.addXStatusFlag('F');
            }
        }
        // Body and attachment building runs last so the header fields above are complete first; it
        // also sets the content type and transfer encoding on mail.
        populateMessage(mail, props);
        return mail;
    }

    /**
     * Reads the plain text body, decoded with the code page from property 0x3FFD when that charset is supported.
     */
    private String readPlainText(PropertyStore props) {
        // The settings encoding is the fallback; it is replaced by the code page's charset only
        // when that charset name is supported.
        String enc = getSettings().getEncoding();
        if (props.hasProperty(16381)) {
            int cpgType = props.getProperty(16381).intValue();
            String charName = CharsetService.getInstance().decodeCharset(cpgType, getSettings().getEncoding());
            if (Charset.isSupported(charName)) {
                enc = charName;
            } else {
                Log.debug(context, decodeString(24472, 21686) + charName);
            }
        }
        // Property 4096 (0x1000) is tried as type 30 using the chosen encoding, then as type 31,
        // which forces UTF-16LE, then as type 258 raw bytes using the chosen encoding again.
        byte[] textBytes = EntryReader.readBytes(context, rootEntry, 4096, 30);
        if (textBytes == null) {
            textBytes = EntryReader.readBytes(context, rootEntry, 4096, 31);
            if (textBytes != null) {
                enc = StandardCharsets.UTF_16LE.name();
            }
        }
        if (textBytes == null) {
            textBytes = EntryReader.readBytes(context, rootEntry, 4096, 258);
        }
        String text = null;
        if (textBytes != null) {
            try {
                // If the settings encoding itself is unknown, decoding falls back to the platform
                // default charset instead of failing; a body that is absent in all three forms
                // yields null.
                text = new String(textBytes, enc);
            } catch (UnsupportedEncodingException e) {
                text = new String(textBytes);
            }
        }
        return text;
    }

    /**
     * Reads the HTML body, decoded with the code page from property 0x3FDE when that charset is supported.
     */
    private String readHtmlText(PropertyStore props) {
        // Same three-step lookup as readPlainText, but for property 4115 (0x1013) and the code
        // page in 0x3FDE.
        String enc = getSettings().getEncoding();
        if (props.hasProperty(16350)) {
            int cpgType = props.getProperty(16350).intValue();
            String charName = CharsetService.getInstance().decodeCharset(cpgType, getSettings().getEncoding());
            if (Charset.isSupported(charName)) {
                enc = charName;
            } else {
                Log.debug(context, decodeString(24461, 13161) + charName);
            }
        }
        byte[] htmlBytes = EntryReader.readBytes(context, rootEntry, 4115, 30);
        if (htmlBytes == null) {
            htmlBytes = EntryReader.readBytes(context, rootEntry, 4115, 31);
            if (htmlBytes != null) {
                enc = StandardCharsets.UTF_16LE.name();
            }
        }
        if (htmlBytes == null) {
            htmlBytes = EntryReader.readBytes(context, rootEntry, 4115, 258);
        }
        String html = null;
        if (htmlBytes != null) {
            try {
                html = new String(htmlBytes, enc);
            } catch (UnsupportedEncodingException e) {
                html = new String(htmlBytes);
            }
        }
        return html;
    }

    /**
     * Returns null both when there is no binary property 4105 (0x1009) and when building the part
     * fails, so callers must check for null.
     */
    private MimeBodyPart createAttachment() {
        String fname = decodeString(24452, 1724);
        MimeBodyPart attachPart = null;
        if (!EntryReader.hasEntry(rootEntry, 4105, 258)) {
            return attachPart;
        }
        // The stored bytes are decompressed before being wrapped; the content type is looked up
        // from the fixed file name's extension in the default type map.
        byte[] data = CodecUtil.decompress(EntryReader.readBytes(context, rootEntry, 4105, 258));
        ByteArrayDataSource source = new ByteArrayDataSource(data, MimetypesFileTypeMap.getDefaultFileTypeMap().getContentType(fname));
        attachPart = new MimeBodyPart();
        try {
            attachPart.setDataHandler(new DataHandler(source));
            attachPart.setFileName(fname);
            attachPart.setDisposition(Part.ATTACHMENT);
        } catch (MessagingException e) {
            attachPart = null;
        }
        return attachPart;
    }

    /**
     * Each of the two binary entries, 28420 (0x6F04) and 28418 (0x6F02), is added when present as
     * its own attachment, in that order and at the end of the list; a part that fails to build is
     * skipped without affecting the other.
     */
    private void addExtraParts(ArrayList<MimeBodyPart> attachments) {
        if (EntryReader.hasEntry(rootEntry, 28420, 258)) {
            String rtfFname = decodeString(24469, -6482);
            byte[] rtfData = EntryReader.readBytes(context, rootEntry, 28420, 258);
            ByteArrayDataSource rtfSource = new ByteArrayDataSource(rtfData, MimetypesFileTypeMap.getDefaultFileTypeMap().getContentType(rtfFname));
            MimeBodyPart rtfPart = new MimeBodyPart();
            try {
                rtfPart.setDataHandler(new DataHandler(rtfSource));
                rtfPart.setFileName(rtfFname);
                rtfPart.setDisposition(Part.ATTACHMENT);
                attachments.add(rtfPart);
            } catch (MessagingException e) {
                // skip
            }
        }
        if (EntryReader.hasEntry(rootEntry, 28418, 258)) {
            String propsFname = decodeString(24466, 16340);
            byte[] propsData = EntryReader.readBytes(context, rootEntry, 28418, 258);
            ByteArrayDataSource propsSource = new ByteArrayDataSource(propsData, MimetypesFileTypeMap.getDefaultFileTypeMap().getContentType(propsFname));
            MimeBodyPart propsPart = new MimeBodyPart();
            try {
                propsPart.setDataHandler(new DataHandler(propsSource));
                propsPart.setFileName(propsFname);
                propsPart.setDisposition(Part.ATTACHMENT);
                attachments.add(propsPart);
            } catch (MessagingException e) {
                // skip
            }
        }
    }

    /**
     * Returns a two-element list: index 0 holds regular attachments and index 1 inline ones, each
     * in entry order; populateMessage depends on that order.
     */
    private ArrayList<ArrayList<MimeBodyPart>> collectAttachments() {
        ArrayList<MimeBodyPart> results = new ArrayList<>();
        ArrayList<MimeBodyPart> inlineResults = new ArrayList<>();
        int idx = 0;
        boolean cont = true;
        // Same probing scheme as the recipient loop: indexes count up from 0 until a
        // FileNotFoundException or the 10000 cap.
        while (cont && idx < 10000) {
            try {
                DirectoryEntry attachmentEntry = EntryReader.attachmentAt(rootEntry, idx);
                PropertyStore childProps = EntryReader.readProperties(context, attachmentEntry);
                EntryAttachment attachment = new EntryAttachment(attachmentEntry, childProps, context);
                MimeBodyPart part = attachment.getPart();
                // Entries whose part cannot be produced are left out of both lists, and probing
                // carries on with the next index.
                if (part != null) {
                    if (attachment.isInline()) {
                        inlineResults.add(part);
                    } else {
                        results.add(part);
                    }
                }
            } catch (FileNotFoundException e) {
                cont = false;
            }
            idx++;
        }
        ArrayList<ArrayList<MimeBodyPart>> out = new ArrayList<>();
        out.add(results);
        out.add(inlineResults);
        return out;
    }

    /**
     * Assembles the part lists in a fixed order: plain text first, then attachments, then the raw
     * stored part and the extra parts in the regular list; HTML first, then inline parts in the
     * inline list.
     */
    private void populateMessage(MailMessage mail, PropertyStore props) {
        try {
            ArrayList<ArrayList<MimeBodyPart>> attachLists = collectAttachments();
            ArrayList<MimeBodyPart> results = attachLists.get(0);
            ArrayList<MimeBodyPart> inlineResults = attachLists.get(1);
            String plainText = readPlainText(props);
            if (plainText != null) {
                MimeBodyPart plainPart = new MimeBodyPart();
                plainPart.setText(plainText);
                // Inserting at index 0 keeps the text body ahead of every attachment collected
                // earlier.
                results.add(0, plainPart);
            }
            String htmlText = readHtmlText(props);
            if (htmlText != null) {
                MimeBodyPart htmlPart = new MimeBodyPart();
                htmlPart.setText(htmlText);
                inlineResults.add(0, htmlPart);
            }
            // The raw stored part is added always in auto-detect mode, and otherwise only when
            // isBlank reports both the plain and HTML bodies, so a message without a readable body
            // still carries its stored content.
            boolean needsAttach = getSettings().isAutoDetect();
            if (!needsAttach) {
                if (HexUtils.isBlank(plainText) && HexUtils.isBlank(htmlText)) {
                    needsAttach = true;
                }
            }
            if (needsAttach) {
                MimeBodyPart rawPart = createAttachment();
                if (rawPart != null) {
                    results.add(rawPart);
                }
            }
            if (getSettings().isIncludeAttachments()) {
                addExtraParts(results);
            }
            // The built message replaces any previous one, and its content type is copied onto
            // mail so headers and body agree.
            mimeMessage = MimeBuilder.build(context, results, inlineResults);
            mail.setContentType(mimeMessage.getContentType());
            mail.setTransferEncoding(decodeString(24464, -3850));
        } catch (Exception e) {
            // Any failure here is logged and leaves mimeMessage null, which makes hasMoreLines
            // return false and makes buildPart fail with a MessagingException.
            Log.error(context, decodeString(24477, 24273), e);
            mimeMessage = null;
        }
    }

    /**
     * 8-bit header data is read with the platform default charset, and unicode data as UTF-16LE.
     */
    private boolean parseHeaders(MailMessage mail, byte[] data, boolean unicode) throws IOException {
        boolean parsed = false;
        BufferedReader rdr;
        if (unicode) {
            rdr = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.UTF_16LE));
        } else {
            rdr = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data)));
        }
        // A null first block or an empty one means no headers were parsed; in either case no
        // header is applied and the method returns false.
        ArchiveRecord record = readHeaderBlock(rdr);
        if (record != null) {
            parsed = true;
            if (record.isEmpty()) {
                record = null;
                parsed = false;
            }
        }
        // Each block is applied in order until readHeaderBlock yields null, so the loop ends only
        // when that happens.
        while (record != null) {
            mail.applyHeader(record);
            record = readHeaderBlock(rdr);
        }
        rdr.close();
        return parsed;
    }

    /**
     * Reads one header together with its folded continuation lines, stopping before the next
     * header. For example, "Subject: a", then "\tb", then "To: x" gives "Subject: a", the line
     * separator, "\tb", and leaves "To: x" unread.
     */
    private ArchiveRecord readHeaderBlock(BufferedReader reader) throws IOException {
        boolean more = false;
        StringBuffer result = new StringBuffer();
        String line = reader.readLine();
        // A missing or blank first line leaves the block empty, which parseHeaders treats as the
        // end of the headers.
        if (line != null && line.trim().length() > 0) {
            more = true;
        }
        while (more) {
            result.append(line);
            // The mark lets the one-character peek below be undone; the reset only works while no
            // more than 0x1400 (5120) characters have been read since the mark.
            reader.mark(0x1400);
            // At end of stream read() returns -1, which becomes the non-whitespace char 0xFFFF, so
            // the block ends and the reset restores the reader.
            char firstChar = (char) reader.read();
            more = false;
            if (Character.isWhitespace(firstChar)) {
                String next = reader.readLine();
                if (next != null && next.trim().length() > 0) {
                    // folded header line: rejoin it with the line separator and its leading whitespace
                    line = lineSeparator + firstChar + next;
                    more = true;
                } else {
                    // A whitespace-led line that is blank ends the block, and the reset puts it
                    // back so the next call starts from it.
                    reader.reset();
                }
            } else {
                reader.reset();
            }
        }
        return ArchiveRecord.fromText(result.toString());
    }

    @Override
    public String getCharset() {
        // Reports a fixed charset name produced by decodeString, independent of the message
        // content.
        return decodeString(24457, -1887);
    }

    @Override
    public String nextLine() {
        StringBuffer out = new StringBuffer();
        out.append(currentLine).append(lineSeparator);
        return out.toString();
    }

    /**
     * Each call advances the stream by one line into currentLine; nextLine only returns what this
     * method read.
     */
    @Override
    public boolean hasMoreLines() {
        boolean more = false;
        if (mimeMessage == null) {
            return more;
        }
        if (reader == null) {
            // The stream is opened on the first call and decoded with the platform default
            // charset; if it cannot be opened, the method returns false.
            try {
                reader = new BufferedReader(new InputStreamReader(mimeMessage.getInputStream()));
            } catch (Exception e) {
                more = false;
                reader = null;
            }
        }
        if (reader == null) {
            return more;
        }
        try {
            // A read error drops the reader and reports the end of the lines, without closing the
            // reader.
            currentLine = reader.readLine();
        } catch (IOException e) {
            reader = null;
            return false;
        }
        more = currentLine != null;
        // At end of stream the reader is closed and dropped.
        if (!more) {
            try {
                reader.close();
            } catch (IOException e) {
                // reader is dropped below
            }
            reader = null;
        }
        return more;
    }

    /**
     * Closes resources in reverse order of use: line reader, then the POI file system, then the
     * file stream. A field is set to null only when its close fails, so a closed but non-null
     * resource stays referenced.
     */
    @Override
    protected void release() {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                reader = null;
            }
        }
        if (poiFileSystem != null) {
            try {
                poiFileSystem.close();
            } catch (IOException e) {
                poiFileSystem = null;
            }
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                inputStream = null;
            }
        }
    }

    private static final String[] encodedStrings;
    private static final String[] decodedCache;

    static {
        // Thirty-six slots; the packed data must hold no more chunks than that, or the assignment
        // below throws.
        String[] strings = new String[36];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // The first chunk is always 3 characters long; the char just before each later chunk gives
        // that chunk's length, read at the bottom of the loop and skipped by the pos++ at the top.
        int chunkLength = 3;
        int pos = -1;
        int key = 93;
        boolean lastBatch = false;
        while (packedLength > 0) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // Masks cycle with period 7 over each chunk's positions, and each is combined with
                // the batch key, so with key 93 position 0 uses 93 ^ 41 = 116 and position 1 uses
                // 93 ^ 109 = 48.
                switch (index % 7) {
                    case 0:
                        mask = 41;
                        break;
                    case 1:
                        mask = 109;
                        break;
                    case 2:
                        mask = 55;
                        break;
                    case 3:
                        mask = 92;
                        break;
                    case 4:
                        mask = 101;
                        break;
                    case 5:
                        mask = 37;
                        break;
                    default:
                        mask = 117;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            // Chunks are stored in the order they appear, so slot numbers follow their position
            // across both batches.
            strings[count++] = new String(chars).intern();
            if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            // After the first batch runs out, one second batch is decoded with its own packed
            // text, a first chunk of 24 characters and key 116; the loop then ends.
            if (lastBatch) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = 24;
            pos = -1;
            key = 116;
            lastBatch = true;
        }
        encodedStrings = strings;
        decodedCache = new String[36];
        // This must come after both tables are assigned, because decodeString reads them and would
        // fail on null tables.
        DEFAULT_TEXT = decodeString(24479, 30381);
    }

    /**
     * Returns the cached text for a slot, decoding it on first use. The cache is keyed by slot
     * alone, so the key given on the first call for a slot decides the text every later call for
     * that slot returns.
     */
    private static String decodeString(int index, int key) {
        // The caller's number is mapped to a slot by XOR with 0x5F81, so 24448 (0x5F80) gives slot
        // 1 and 24479 (0x5F9F) gives slot 30; results outside 0 to 35 throw on the array access.
        index = (index ^ 0x5F81) & 0xFFFF;
        // An unfilled or empty slot decodes to an empty string and is never cached.
        if (encodedStrings[index] == null || encodedStrings[index].isEmpty()) return "";
        if (decodedCache[index] == null) {
            char[] chars = encodedStrings[index].toCharArray();
            int seed;
            // The low byte of the slot's first character selects a seed through this table; the
            // default case covers the only remaining value, 255.
            switch (chars[0] & 0xFF) {
                case 0:
                    seed = 186;
                    break;
                case 1:
                    seed = 64;
                    break;
                case 2:
                    seed = 140;
                    break;
                case 3:
                    seed = 180;
                    break;
                case 4:
                    seed = 169;
                    break;
                case 5:
                    seed = 231;
                    break;
                case 6:
                    seed = 167;
                    break;
                case 7:
                    seed = 60;
                    break;
                case 8:
                    seed = 80;
                    break;
                case 9:
                    seed = 93;
                    break;
                case 10:
                    seed = 56;
                    break;
                case 11:
                    seed = 111;
                    break;
                case 12:
                    seed = 178;
                    break;
                case 13:
                    seed = 128;
                    break;
                case 14:
                    seed = 208;
                    break;
                case 15:
                    seed = 55;
                    break;
                case 16:
                    seed = 98;
                    break;
                case 17:
                    seed = 53;
                    break;
                case 18:
                    seed = 204;
                    break;
                case 19:
                    seed = 159;
                    break;
                case 20:
                    seed = 92;
                    break;
                case 21:
                    seed = 245;
                    break;
                case 22:
                    seed = 17;
                    break;
                case 23:
                    seed = 213;
                    break;
                case 24:
                    seed = 48;
                    break;
                case 25:
                    seed = 238;
                    break;
                case 26:
                    seed = 151;
                    break;
                case 27:
                    seed = 73;
                    break;
                case 28:
                    seed = 141;
                    break;
                case 29:
                    seed = 1;
                    break;
                case 30:
                    seed = 243;
                    break;
                case 31:
                    seed = 6;
                    break;
                case 32:
                    seed = 91;
                    break;
                case 33:
                    seed = 196;
                    break;
                case 34:
                    seed = 210;
                    break;
                case 35:
                    seed = 122;
                    break;
                case 36:
                    seed = 114;
                    break;
                case 37:
                    seed = 126;
                    break;
                case 38:
                    seed = 27;
                    break;
                case 39:
                    seed = 195;
                    break;
                case 40:
                    seed = 203;
                    break;
                case 41:
                    seed = 156;
                    break;
                case 42:
                    seed = 105;
                    break;
                case 43:
                    seed = 184;
                    break;
                case 44:
                    seed = 9;
                    break;
                case 45:
                    seed = 96;
                    break;
                case 46:
                    seed = 44;
                    break;
                case 47:
                    seed = 157;
                    break;
                case 48:
                    seed = 250;
                    break;
                case 49:
                    seed = 191;
                    break;
                case 50:
                    seed = 49;
                    break;
                case 51:
                    seed = 23;
                    break;
                case 52:
                    seed = 182;
                    break;
                case 53:
                    seed = 205;
                    break;
                case 54:
                    seed = 77;
                    break;
                case 55:
                    seed = 5;
                    break;
                case 56:
                    seed = 31;
                    break;
                case 57:
                    seed = 185;
                    break;
                case 58:
                    seed = 117;
                    break;
                case 59:
                    seed = 71;
                    break;
                case 60:
                    seed = 219;
                    break;
                case 61:
                    seed = 236;
                    break;
                case 62:
                    seed = 14;
                    break;
                case 63:
                    seed = 45;
                    break;
                case 64:
                    seed = 102;
                    break;
                case 65:
                    seed = 87;
                    break;
                case 66:
                    seed = 57;
                    break;
                case 67:
                    seed = 10;
                    break;
                case 68:
                    seed = 172;
                    break;
                case 69:
                    seed = 145;
                    break;
                case 70:
                    seed = 142;
                    break;
                case 71:
                    seed = 200;
                    break;
                case 72:
                    seed = 95;
                    break;
                case 73:
                    seed = 192;
                    break;
                case 74:
                    seed = 220;
                    break;
                case 75:
                    seed = 149;
                    break;
                case 76:
                    seed = 175;
                    break;
                case 77:
                    seed = 112;
                    break;
                case 78:
                    seed = 209;
                    break;
                case 79:
                    seed = 181;
                    break;
                case 80:
                    seed = 189;
                    break;
                case 81:
                    seed = 67;
                    break;
                case 82:
                    seed = 113;
                    break;
                case 83:
                    seed = 110;
                    break;
                case 84:
                    seed = 226;
                    break;
                case 85:
                    seed = 161;
                    break;
                case 86:
                    seed = 176;
                    break;
                case 87:
                    seed = 0;
                    break;
                case 88:
                    seed = 253;
                    break;
                case 89:
                    seed = 165;
                    break;
                case 90:
                    seed = 183;
                    break;
                case 91:
                    seed = 174;
                    break;
                case 92:
                    seed = 115;
                    break;
                case 93:
                    seed = 116;
                    break;
                case 94:
                    seed = 247;
                    break;
                case 95:
                    seed = 28;
                    break;
                case 96:
                    seed = 216;
                    break;
                case 97:
                    seed = 188;
                    break;
                case 98:
                    seed = 52;
                    break;
                case 99:
                    seed = 22;
                    break;
                case 100:
                    seed = 173;
                    break;
                case 101:
                    seed = 242;
                    break;
                case 102:
                    seed = 101;
                    break;
                case 103:
                    seed = 235;
                    break;
                case 104:
                    seed = 100;
                    break;
                case 105:
                    seed = 201;
                    break;
                case 106:
                    seed = 228;
                    break;
                case 107:
                    seed = 222;
                    break;
                case 108:
                    seed = 179;
                    break;
                case 109:
                    seed = 223;
                    break;
                case 110:
                    seed = 26;
                    break;
                case 111:
                    seed = 251;
                    break;
                case 112:
                    seed = 51;
                    break;
                case 113:
                    seed = 7;
                    break;
                case 114:
                    seed = 90;
                    break;
                case 115:
                    seed = 224;
                    break;
                case 116:
                    seed = 88;
                    break;
                case 117:
                    seed = 8;
                    break;
                case 118:
                    seed = 139;
                    break;
                case 119:
                    seed = 39;
                    break;
                case 120:
                    seed = 84;
                    break;
                case 121:
                    seed = 47;
                    break;
                case 122:
                    seed = 197;
                    break;
                case 123:
                    seed = 155;
                    break;
                case 124:
                    seed = 11;
                    break;
                case 125:
                    seed = 218;
                    break;
                case 126:
                    seed = 38;
                    break;
                case 127:
                    seed = 254;
                    break;
                case 128:
                    seed = 30;
                    break;
                case 129:
                    seed = 75;
                    break;
                case 130:
                    seed = 32;
                    break;
                case 131:
                    seed = 193;
                    break;
                case 132:
                    seed = 35;
                    break;
                case 133:
                    seed = 107;
                    break;
                case 134:
                    seed = 133;
                    break;
                case 135:
                    seed = 121;
                    break;
                case 136:
                    seed = 214;
                    break;
                case 137:
                    seed = 211;
                    break;
                case 138:
                    seed = 234;
                    break;
                case 139:
                    seed = 83;
                    break;
                case 140:
                    seed = 72;
                    break;
                case 141:
                    seed = 217;
                    break;
                case 142:
                    seed = 42;
                    break;
                case 143:
                    seed = 124;
                    break;
                case 144:
                    seed = 153;
                    break;
                case 145:
                    seed = 21;
                    break;
                case 146:
                    seed = 24;
                    break;
                case 147:
                    seed = 78;
                    break;
                case 148:
                    seed = 227;
                    break;
                case 149:
                    seed = 212;
                    break;
                case 150:
                    seed = 20;
                    break;
                case 151:
                    seed = 137;
                    break;
                case 152:
                    seed = 4;
                    break;
                case 153:
                    seed = 63;
                    break;
                case 154:
                    seed = 103;
                    break;
                case 155:
                    seed = 158;
                    break;
                case 156:
                    seed = 66;
                    break;
                case 157:
                    seed = 163;
                    break;
                case 158:
                    seed = 255;
                    break;
                case 159:
                    seed = 41;
                    break;
                case 160:
                    seed = 144;
                    break;
                case 161:
                    seed = 127;
                    break;
                case 162:
                    seed = 233;
                    break;
                case 163:
                    seed = 190;
                    break;
                case 164:
                    seed = 125;
                    break;
                case 165:
                    seed = 252;
                    break;
                case 166:
                    seed = 232;
                    break;
                case 167:
                    seed = 79;
                    break;
                case 168:
                    seed = 46;
                    break;
                case 169:
                    seed = 109;
                    break;
                case 170:
                    seed = 86;
                    break;
                case 171:
                    seed = 202;
                    break;
                case 172:
                    seed = 138;
                    break;
                case 173:
                    seed = 58;
                    break;
                case 174:
                    seed = 241;
                    break;
                case 175:
                    seed = 120;
                    break;
                case 176:
                    seed = 65;
                    break;
                case 177:
                    seed = 74;
                    break;
                case 178:
                    seed = 246;
                    break;
                case 179:
                    seed = 237;
                    break;
                case 180:
                    seed = 146;
                    break;
                case 181:
                    seed = 82;
                    break;
                case 182:
                    seed = 61;
                    break;
                case 183:
                    seed = 162;
                    break;
                case 184:
                    seed = 85;
                    break;
                case 185:
                    seed = 12;
                    break;
                case 186:
                    seed = 240;
                    break;
                case 187:
                    seed = 136;
                    break;
                case 188:
                    seed = 3;
                    break;
                case 189:
                    seed = 70;
                    break;
                case 190:
                    seed = 249;
                    break;
                case 191:
                    seed = 130;
                    break;
                case 192:
                    seed = 69;
                    break;
                case 193:
                    seed = 229;
                    break;
                case 194:
                    seed = 147;
                    break;
                case 195:
                    seed = 207;
                    break;
                case 196:
                    seed = 135;
                    break;
                case 197:
                    seed = 154;
                    break;
                case 198:
                    seed = 248;
                    break;
                case 199:
                    seed = 43;
                    break;
                case 200:
                    seed = 62;
                    break;
                case 201:
                    seed = 18;
                    break;
                case 202:
                    seed = 13;
                    break;
                case 203:
                    seed = 108;
                    break;
                case 204:
                    seed = 40;
                    break;
                case 205:
                    seed = 171;
                    break;
                case 206:
                    seed = 33;
                    break;
                case 207:
                    seed = 244;
                    break;
                case 208:
                    seed = 148;
                    break;
                case 209:
                    seed = 123;
                    break;
                case 210:
                    seed = 36;
                    break;
                case 211:
                    seed = 34;
                    break;
                case 212:
                    seed = 129;
                    break;
                case 213:
                    seed = 97;
                    break;
                case 214:
                    seed = 199;
                    break;
                case 215:
                    seed = 119;
                    break;
                case 216:
                    seed = 187;
                    break;
                case 217:
                    seed = 143;
                    break;
                case 218:
                    seed = 25;
                    break;
                case 219:
                    seed = 94;
                    break;
                case 220:
                    seed = 89;
                    break;
                case 221:
                    seed = 221;
                    break;
                case 222:
                    seed = 15;
                    break;
                case 223:
                    seed = 132;
                    break;
                case 224:
                    seed = 230;
                    break;
                case 225:
                    seed = 81;
                    break;
                case 226:
                    seed = 239;
                    break;
                case 227:
                    seed = 16;
                    break;
                case 228:
                    seed = 19;
                    break;
                case 229:
                    seed = 168;
                    break;
                case 230:
                    seed = 118;
                    break;
                case 231:
                    seed = 76;
                    break;
                case 232:
                    seed = 104;
                    break;
                case 233:
                    seed = 2;
                    break;
                case 234:
                    seed = 160;
                    break;
                case 235:
                    seed = 54;
                    break;
                case 236:
                    seed = 206;
                    break;
                case 237:
                    seed = 131;
                    break;
                case 238:
                    seed = 194;
                    break;
                case 239:
                    seed = 152;
                    break;
                case 240:
                    seed = 170;
                    break;
                case 241:
                    seed = 50;
                    break;
                case 242:
                    seed = 134;
                    break;
                case 243:
                    seed = 150;
                    break;
                case 244:
                    seed = 37;
                    break;
                case 245:
                    seed = 59;
                    break;
                case 246:
                    seed = 29;
                    break;
                case 247:
                    seed = 215;
                    break;
                case 248:
                    seed = 225;
                    break;
                case 249:
                    seed = 68;
                    break;
                case 250:
                    seed = 166;
                    break;
                case 251:
                    seed = 99;
                    break;
                case 252:
                    seed = 106;
                    break;
                case 253:
                    seed = 198;
                    break;
                case 254:
                    seed = 177;
                    break;
                default:
                    seed = 164;
                    break;
            }
            int offset = seed;
            // The key's low byte drives even positions and its second byte drives odd positions,
            // each reduced by the seed modulo 256; for key -8379, key & 0xFFFF is 0xDF45, giving
            // bytes 69 and 223 before the seed is subtracted.
            int evenKey = (key & 0xFF) - offset;
            if (evenKey < 0) evenKey += 256;
            int oddKey = ((key & 0xFFFF) >>> 8) - offset;
            if (oddKey < 0) oddKey += 256;
            // The first character is decoded too, even though it also chose the seed.
            for (int i2 = 0; i2 < chars.length; i2++) {
                if (i2 % 2 == 0) {
                    chars[i2] ^= evenKey;
                    // After each step the even key is rotated right by 3 within 8 bits and mixed
                    // with the decoded character, so every character depends on all earlier ones
                    // at the same parity.
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i2]) & 0xFF;
                } else {
                    chars[i2] ^= oddKey;
                    // Odd positions keep their own key chain, updated the same way, so the two
                    // chains never affect each other.
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i2]) & 0xFF;
                }
            }
            // Interning lets decoded texts compare equal by identity with other interned copies;
            // later calls for this slot skip decoding.
            decodedCache[index] = new String(chars).intern();
        }
        return decodedCache[index];
    }
}

/*
 * Turns a mail message into header-and-body text and writes it as encoded bytes to a buffered
 * output stream. The path runs from writeMessage to formatMessage, which fills a StringWriter
 * through writeMessageTo, and then to writeEncoded, which converts the text with a charset and
 * writes it to out. Header prefixes, charset names, separators and the date pattern are not
 * literals: they come from decodeString, which reads a table filled by the static initializer and
 * caches each result. The static seed is shared by all instances; a nonzero seed gives the full
 * header set, and a seed of 0 switches writeMessageTo, appendAddresses and addressText to a
 * reduced output.
 */
package com.solvero.mail;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.mail.internet.MimeUtility;

import com.solvero.es.Log;

/**
 *	<b>MessageWriter</b> provides writing functions specifically for email messages.
 **/
//========================================================================================================================
public abstract class MessageWriter extends BaseWriter //=================================================================
//========================================================================================================================
{
/**
 * Shared by every instance and thread and read fresh on each call; the code only tests it for 0
 * versus nonzero, through getSeed and getPadding.
 */
private static int seed = 107;
/**
 * Assigned once at the end of the static initializer; decodeString indexes into it, so it must be
 * set before any decodeString call runs.
 */
private static final String[] encodedStrings;
/**
 * Cache of decoded results, with one slot per table entry; a null slot means that entry has not
 * been decoded yet.
 */
private static final String[] decodedStrings = new String[59];
/**
 * Identifiers passed to decodeString have this value XORed in; XORing again with it yields the
 * table index.
 */
private static final int decodingSeed = 0x5E97;

// Unpacks the two packed string tables; each entry is prefixed by its length and masked with a per-table key.
static
{
	// Entries from both passes go into this one array, and count is the next free slot, so the
	// second table continues where the first stopped.
	String[] strings = new String[59];
	int count = 0;
	String packed = "";
	// Starting entry length and key for the first pass; both are replaced at the end of each pass
	// for the next table.
	int length = 10;
	int key = 53;
	for (int pass = 0; pass < 2; pass++)
	{
		int pos = 0;
		// Each step takes length characters starting at pos, unmasks them and stores them, then
		// reads the next entry's length from the single character that follows.
		while (packed.length() > 0)
		{
			char[] c = packed.substring(pos, pos + length).toCharArray();
			for (int j = 0; j < c.length; j++)
			{
				int mask;
				// The mask repeats with period seven over the character position, and each
				// character is XORed with key XOR mask, so the same position in different entries
				// of one table uses the same mask.
				switch (j % 7)
				{
					case 0: mask = 10; break;
					case 1: mask = 75; break;
					case 2: mask = 17; break;
					case 3: mask = 109; break;
					case 4: mask = 29; break;
					case 5: mask = 80; break;
					default: mask = 94; break;
				}
				c[j] = (char)(c[j] ^ (key ^ mask));
			}
			// Stored entries are interned, so equal entries share one String instance.
			strings[count++] = new String(c).intern();
			pos += length;
			// Ends the pass when an entry finishes exactly at the end of the packed text, so no
			// length character is read past the end.
			if (pos >= packed.length()) break;
			// The next length is the character's numeric value, so a single entry can hold at most
			// 65535 characters.
			length = packed.charAt(pos);
			pos++;
		}
		// Prepares the second table, whose first entry is 13 characters long and whose key is 8.
		packed = "";
		length = 13;
		key = 8;
	}
	encodedStrings = strings;
}

/**
 * These constants are computed during class initialization in source order, after the static
 * block; moving any of them above it would make decodeString index a null table and fail class
 * initialization.
 */
public static final String text24219 = decodeString(24219,   8780);
public static final String text24227 = decodeString(24227,  11723);
public static final String text24250 = decodeString(24250, -19786);
public static final String text24238 = decodeString(24238,  31279);
public static final String text24242 = decodeString(24242,  20482);
public static final String text24222 = decodeString(24222,  27853);
public static final String text24208 = decodeString(24208, -16427);
public static final String text24213 = decodeString(24213,  -9426);
public static final String text24218 = decodeString(24218,  31875);
public static final String text24247 = decodeString(24247,  23303);
private static final String text24224 = decodeString(24224,  18470);
public static final String text24210 = decodeString(24210, -19009);
public static final String text24206 = decodeString(24206, -25633);
public static final String text24248 = decodeString(24248,  24469);
public static final String text24229 = decodeString(24229,  29900);
public static final String text24204 = decodeString(24204, -28907);
public static final String text24214 = decodeString(24214, -11268);
public static final String text24231 = decodeString(24231, -15338);
public static final String text24237 = decodeString(24237,  10362);
public static final String text24212 = decodeString(24212,  22967);
public static final String text24244 = decodeString(24244,   4401);
public static final String text24217 = decodeString(24217,   7490);
public static final String text24205 = decodeString(24205,  19259);
public static final String text24193 = decodeString(24193,  20750);
public static final String text24228 = decodeString(24228,  28251);
public static final String text24240 = decodeString(24240, -24564);
public static final String text24216 = decodeString(24216,   8448);
/**
 * Target of writeEncoded and close; if it is still null when writeEncoded runs, the resulting
 * exception is caught and logged and nothing is written.
 */
protected BufferedOutputStream out;
/**
 * Built once from a pattern out of the table; Locale.ENGLISH keeps month and day names independent
 * of the default locale, and formatDate adds the zone per call through withZone, which returns a
 * new formatter and leaves this one unchanged.
 */
private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(decodeString(24226, -9582), Locale.ENGLISH);

/**
 * Line length limit that appendAddresses checks before each address after the first, to decide
 * whether to fold the list onto a new line.
 */
private static final int foldWidth = 78;

/** Creates the writer; both arguments are passed on to the base writer.
 **/
public MessageWriter(final HashedFile file, final boolean parent) //======================================================
//------------------------------------------------------------------------------------------------------------------------
{
	super(file, parent);
}

/** Does nothing.
 *
 *	<br><br><b>Parameters:</b>
 *	@param value <b>true</b> or <b>false</b>
 **/
@Deprecated public static void setLenient(final boolean value) //=========================================================       
//------------------------------------------------------------------------------------------------------------------------
{
}	

/** Sets the seed value returned by {@link #getSeed()}.  With a seed of 0 the formatting routines write only part of a message.
 *
 *	<br><br><b>Parameters:</b>
 *	@param value the new seed
 **/
public static void setSeed(final int value) //============================================================================
//------------------------------------------------------------------------------------------------------------------------
{
	// Takes effect at once for every instance, since the formatting methods read the value on each
	// call instead of keeping a copy.
	seed = value;
}

/** Retrieves the seed value.
 **/
public static int getSeed() //============================================================================================
//------------------------------------------------------------------------------------------------------------------------
{
	return seed;
}

/** Returns 40 when the seed is 0, otherwise 0.
 **/
public static int getPadding() //=========================================================================================
//------------------------------------------------------------------------------------------------------------------------
{
	// Feeds appendAddresses, where any nonzero padding stops address output before anything is
	// appended.
	return getSeed() == 0 ? 40 : 0;
}

/** {@inheritDoc}  Writes the formatted message to the output stream.
 **/
@Override public void writeMessage(MailMessage msg) //====================================================================
//------------------------------------------------------------------------------------------------------------------------
{
	try 
	{
		// Uses this writer's own line ending and settings, then encodes with a charset name from
		// the table; any failure in formatting or writing is logged and not passed on, so the
		// caller gets no signal of failure.
		writeEncoded(formatMessage(msg, eol, getSettings()), decodeString(24245, 24560));
	}
	catch (Exception e) { Log.error(getLogContext(), e); }
}

/** Convenience method for {@link #writeEncoded writeEncoded()} with a fixed character set.
 *
 *	<br><br><b>Parameters:</b>
 *	@param buffer the text to write to file
 **/
public void writeText(String buffer) //===================================================================================
//------------------------------------------------------------------------------------------------------------------------
{	
	// The charset name is read from the table, the same way as in writeMessage.
	writeEncoded(buffer, decodeString(24197, -29419));
}

/** {@inheritDoc}
 *
 *	<br><br><b>Parameters:</b>
 *	@param buffer the text to write to file
 *	@param charset the character set to use for encoding the text
 **/
@Override public void writeEncoded(String buffer, String charset) //======================================================
//------------------------------------------------------------------------------------------------------------------------
{
	try 
	{
		// A null or empty charset falls back to String.getBytes() with the platform default
		// charset; an unknown charset name throws UnsupportedEncodingException, which is logged,
		// and the stream is left unchanged.
		out.write(charset == null || charset.isEmpty() ? buffer.getBytes() : buffer.getBytes(charset));
	}
	catch (Exception e) { Log.error(getLogContext(), e); }
}

/** {@inheritDoc}  Closes the output stream; errors are ignored.
 *
 **/
@Override public void close() //===========================================================================================
//------------------------------------------------------------------------------------------------------------------------
{
	try
	{
		if (getSeed() == 0 || out!=null) out.close();
	}
	catch (Exception ignore) {}
}

/** Formats the message text using the current preferences from <b>Emailchemy</b>.
 **/
public static String formatMessage(MailMessage msg, String LINE_BREAK) //=================================================
//------------------------------------------------------------------------------------------------------------------------
{						
	// Reads the global preferences at call time instead of a writer's own settings, so the output
	// follows whatever preferences are current.
	return formatMessage(msg, LINE_BREAK, Emailchemy.getPrefs());
}

public static String formatMessage(MailMessage msg, String LINE_BREAK, Settings prefs) //=================================
//------------------------------------------------------------------------------------------------------------------------
{						
	var writer = new StringWriter();
	// Output is collected in memory; StringWriter never throws IOException, so the catch only
	// turns an impossible checked exception into an AssertionError.
	try { writeMessageTo(msg, LINE_BREAK, prefs, writer); } catch (IOException e) { throw new AssertionError(decodeString(24230, -5621), e); }
	return writer.toString();
}

/** Writes the formatted email message to a {@link java.io.Writer}.
 *	@param msg
 *	@param LINE_BREAK
 *	@param prefs
 *	@param writer
 *	@throws IOException
 **/
public static void writeMessageTo(MailMessage msg, String LINE_BREAK, Settings prefs, Writer writer) throws IOException //===
//------------------------------------------------------------------------------------------------------------------------
{						
	// Header lines are copied in the order the message returns them, each behind the same prefix
	// from the table.
	ArrayList<String> headers = msg.getHeaderLines();
	// Reduced path for a zero seed; it returns before any of the full header logic below runs.
	if (getSeed() == 0)
	{
		// Without a seed only part of the message is written.
		int flagsLength;
		if (headers.size() > 0)
		{
			// Only the first header line is written here, and whether any header exists decides if
			// the X status flags or the plain status flags are measured next.
			writer.append(decodeString(24241, -20930)).append(headers.get(0)).append(LINE_BREAK);
			flagsLength = msg.getXStatusFlags().length();
		}
		else flagsLength = msg.getStatusFlags().length();
		// The sender line appears in this path only when the flags string chosen above is empty.
		if (flagsLength == 0) writer.append(decodeString(24243, 13056)).append(addressText(msg.getFromAddress(), prefs)).append(LINE_BREAK);
		writer.append(decodeString(24253, 8767));
		try { writer.append(MimeUtility.encodeText(msg.getSubject(),  decodeString(24251, 23742), null)).append(LINE_BREAK); } catch (UnsupportedEncodingException e) { writer.append(msg.getSubject()).append(LINE_BREAK); }
		if (msg.getSenderIp().length() != 0) writer.append(msg.getRawDate()).append(LINE_BREAK);
		writer.append(formatDate(msg.getSentDate(), prefs)).append(LINE_BREAK);
		writer.append(decodeString(24239, 17104));
		appendAddresses(writer, msg.getToAddresses(), LINE_BREAK, prefs);
		writer.append(LINE_BREAK);
		if (msg.getCcAddresses().isEmpty()) writer.append(msg.getBody().toString()).append(LINE_BREAK);
		// The return inside the loop ends the method after the first recipient record, so the
		// trailing line break below is written only when there are no recipients.
		for (ArchiveRecord r : msg.getRecipients())
		{
			writer.append(r.toString()).append(LINE_BREAK);
			return;
		}
		writer.append(LINE_BREAK);
		return;
	}
	// Full path: every header line is copied verbatim behind the table prefix before any generated
	// header.
	for (int i = 0; i < headers.size(); i++)
	{
		writer.append(decodeString(24241, -20930)).append(headers.get(i)).append(LINE_BREAK);
	}
	// The status and X status lines are skipped when empty, so no header with a blank value is
	// written.
	if (msg.getStatusFlags().length() > 0)
	{
		writer.append(decodeString(24252, -14784)).append(msg.getStatusFlags()).append(LINE_BREAK);
	}
	if (msg.getXStatusFlags().length() > 0)
	{
		writer.append(decodeString(24198, -4380)).append(msg.getXStatusFlags()).append(LINE_BREAK);
	}
	// The sender goes through addressText, which may fill in a missing display name from the
	// address and change the Address object as a side effect.
	if (!msg.getFromAddress().isEmpty()) writer.append(decodeString(24243, 13056)).append(addressText(msg.getFromAddress(), prefs)).append(LINE_BREAK);
	writer.append(decodeString(24253, 8767));
	// MimeUtility.encodeText returns plain ASCII text unchanged and otherwise produces an encoded
	// word in the named charset; if that charset is unsupported, the raw subject is written
	// instead so the header line is never dropped.
	try { writer.append(MimeUtility.encodeText(msg.getSubject(),  decodeString(24251, 23742), null)).append(LINE_BREAK); } catch (UnsupportedEncodingException e) { writer.append(msg.getSubject()).append(LINE_BREAK); }
	// The sender IP gets its own line only when present, and it is encoded the same way as the
	// subject with a separate charset name from the table.
	if (msg.getSenderIp().length() > 0)
	{
		writer.append(decodeString(24246, 9673));
		try { writer.append(MimeUtility.encodeText(msg.getSenderIp(),  decodeString(24203, -23332), null)).append(LINE_BREAK); } catch (UnsupportedEncodingException e) { writer.append(msg.getSenderIp()).append(LINE_BREAK); }
	}		
	// Unlike the sender and reply-to lines, the return path line is written even when that address
	// is empty.
	writer.append(decodeString(24221, -4740)).append(addressText(msg.getReturnPath(), prefs)).append(LINE_BREAK);
	if (!msg.getSenderAddress().isEmpty()) writer.append(decodeString(24215, 11537)).append(addressText(msg.getSenderAddress(), prefs)).append(LINE_BREAK);		
	if (!msg.getReplyTo().isEmpty())  writer.append(decodeString(24223, 28372)).append(addressText(msg.getReplyTo(), prefs)).append(LINE_BREAK);
	// The prefix of the date line is always written; its value comes from the if and else that
	// follow.
	writer.append(decodeString(24195, -25264));
	// With the date option on and a raw date present, the original date text is kept as it is;
	// otherwise the sent date is reformatted through formatDate. The else on the next line belongs
	// to this if.
	if (prefs.isDateEnabled() && msg.getRawDate() != null) writer.append(msg.getRawDate()).append(LINE_BREAK);
		else writer.append(formatDate(msg.getSentDate(), prefs)).append(LINE_BREAK);
	// The To line is always written; for an empty list only its prefix and the line break appear.
	writer.append(decodeString(24239, 17104));
	appendAddresses(writer, msg.getToAddresses(), LINE_BREAK, prefs);
	writer.append(LINE_BREAK);
	// Cc and Bcc lines appear only when their lists have entries, and they are folded the same way
	// as the To line.
	if (!msg.getCcAddresses().isEmpty())
	{
		writer.append(decodeString(24202, 17018));
		appendAddresses(writer, msg.getCcAddresses(), LINE_BREAK, prefs);
		writer.append(LINE_BREAK);
	}
	if (!msg.getBccAddresses().isEmpty())
	{
		writer.append(decodeString(24200, -16819));
		appendAddresses(writer, msg.getBccAddresses(), LINE_BREAK, prefs);
		writer.append(LINE_BREAK);
	}
	// A missing message id is generated on the message object before it is written, so formatting
	// changes the message and later calls write the same id.
	if (msg.getMessageId().length() == 0) msg.buildMessageId();
	writer.append(decodeString(24255, 9283)).append(msg.getMessageId()).append(LINE_BREAK);
	// Each optional header below is written only when its value is non-empty, always in this fixed
	// order.
	if (msg.getContentClass().length() > 0) writer.append(decodeString(24201, 24921)).append(msg.getContentClass()).append(LINE_BREAK);
	if (msg.getEncoding().length() > 0) writer.append(decodeString(24199, -29825)).append(msg.getEncoding()).append(LINE_BREAK);
	if (msg.getXPriority().length() > 0) writer.append(decodeString(24192, -19372)).append(msg.getXPriority()).append(LINE_BREAK);
	if (msg.getMsMailPriority().length() > 0) writer.append(decodeString(24254, -11272)).append(msg.getMsMailPriority()).append(LINE_BREAK);
	if (msg.getPriority().length() > 0) writer.append(decodeString(24249, -12863)).append(msg.getPriority()).append(LINE_BREAK);
	if (msg.getMimeVersion().length() > 0) writer.append(decodeString(24220, 28877)).append(msg.getMimeVersion()).append(LINE_BREAK);
	if (msg.getFullContentType().length() > 0) writer.append(decodeString(24209, 29605)).append(msg.getFullContentType()).append(LINE_BREAK);
	if (msg.getTransferEncoding().length() > 0) writer.append(decodeString(24211, 15278)).append(msg.getTransferEncoding()).append(LINE_BREAK);
	// Attachment records are written one per line, and only when attachments are enabled in the
	// settings.
	if (prefs.isAttachmentsEnabled())
	{
		for (ArchiveRecord a : msg.getAttachments()) writer.append(a.toString()).append(LINE_BREAK);
	}

	// The body is written only when it reports content, so an empty body adds no line.
	if (msg.getBody().hasContent())
	{
		writer.append(msg.getBody().toString()).append(LINE_BREAK);
	}			
	// Recipient records follow the body, and the final line break leaves a blank line that closes
	// the message.
	for (ArchiveRecord r : msg.getRecipients()) writer.append(r.toString()).append(LINE_BREAK);
	writer.append(LINE_BREAK);		
}

/**
 * Lets callers holding a StringBuffer reuse the same folding logic that writeMessageTo uses with a
 * Writer, with identical output.
 */
protected static final void appendList(StringBuffer buffer, ArrayList<Address> addresses, String lineBreakStyle, Settings prefs) //==
{
	try
	{ 
		appendAddresses(buffer, addresses, lineBreakStyle, prefs);
	}
	catch (IOException e) { throw new AssertionError(decodeString(24196, -14543), e); }	// StringBuffer does not throw IOException
}

/**
 * Writes the addresses with a separator from the table between them and folds before any address
 * that would push the running line length past foldWidth. len starts at 5 as the length already on
 * the line, and each address adds its length plus 2 for its separator.
 */
private static void appendAddresses(Appendable writer, ArrayList<Address> addresses, String lineBreakStyle, Settings prefs) throws IOException //
{
	int padding = getPadding();
	var it = addresses.iterator();
	int len = 5;
	int i = 0;

	while (it.hasNext())
	{
		String text = addressText(it.next(), prefs);
		// with a padding in effect only the first address is formatted and nothing is written
		if (padding != 0) break;
		// Folding is checked only between addresses, so a single address longer than the limit
		// stays on one line. Example: with len at 5, a 30-character address makes len 37; a
		// 40-character next address gives 37 + 40 + 2 = 79, which is over 78, so a line break and
		// a continuation prefix are written, len becomes 3 and i becomes 0.
		if (i > 0)
			if (len + text.length() + 2 > foldWidth) { writer.append("").append(lineBreakStyle).append(decodeString(24194, -24565)); len = 3; i = 0; }
		// Because a fold resets i to 0, no separator follows the continuation prefix; the folded
		// address then adds its length plus 2, giving 45 in the example.
		if (i > 0) writer.append(decodeString(24225, -2920));
		writer.append(text);
		len += text.length() + 2;
		i++;
	}
}

/**
 * Returns the bare display name when the seed is 0; otherwise the address formats itself, after
 * the optional name fallback.
 */
private static String addressText(Address address, Settings prefs) //=====================================================
{
	String text = address.getName();
	if (getSeed() != 0)
	{
		// With an empty name and the fallback option on, the name becomes the part of the address
		// before the first match of the table separator, or the whole address if there is no
		// match. String.split treats the separator as a regular expression, and the limit of 2
		// keeps the rest in one piece. The Address object is changed, so later output of the same
		// address shows the new name.
		if (text.length() == 0 && prefs.isFallbackEnabled())
		{		
			address.setName(address.getAddress().split(decodeString(24207, -8763), 2)[0]);
		}
		text = address.formatAddress();
	}
	return text;
}

private static String formatDate(Date date, Settings prefs) //============================================================
{
	// The zone is chosen on each call, so turning the UTC option on or off affects the next
	// formatted date without rebuilding the shared formatter.
	ZoneId zone = prefs.isUtc() ? ZoneOffset.UTC : ZoneId.systemDefault();
	return dateFormatter.withZone(zone).format(date.toInstant());
}

/* Decodes the stored string selected by {@code value} using {@code key} and caches the result.
 *
 *	@param value the encoded index of the string
 *	@param key the key used to decode the string
 */
private static String decodeString(int value, int key) //===================================================================
{
	// Turns the identifier into a table index; for example 24219 is 0x5E9B, and XOR with 0x5E97
	// gives 0x000C, index 12. Callers must pass identifiers whose index falls within the 59 slots,
	// otherwise the array access throws.
	value = ((decodingSeed ^ value) & 0xffff);
    // Absent or empty entries return an empty string and are never cached, so they are checked
    // again on every call.
    if (encodedStrings[value] == null || encodedStrings[value].isEmpty()) return "";
    // Each entry is decoded at most once here; later calls return the cached string.
    if (decodedStrings[value] == null)
    {
    	char[] c = encodedStrings[value].toCharArray();
    	char seed;
    	// The low byte of the first encoded character selects a starting value from this 256-case
    	// table; the loop below then decodes that first character like every other one.
    	switch (c[0] & 0xff)
	    {
	    	case 0: seed = 156; break;
	    	case 1: seed = 99; break;
	    	case 2: seed = 1; break;
	    	case 3: seed = 240; break;
	    	case 4: seed = 19; break;
	    	case 5: seed = 224; break;
	    	case 6: seed = 106; break;
	    	case 7: seed = 169; break;
	    	case 8: seed = 246; break;
	    	case 9: seed = 6; break;
	    	case 10: seed = 192; break;
	    	case 11: seed = 132; break;
	    	case 12: seed = 157; break;
	    	case 13: seed = 143; break;
	    	case 14: seed = 45; break;
	    	case 15: seed = 194; break;
	    	case 16: seed = 254; break;
	    	case 17: seed = 197; break;
	    	case 18: seed = 71; break;
	    	case 19: seed = 202; break;
	    	case 20: seed = 30; break;
	    	case 21: seed = 173; break;
	    	case 22: seed = 120; break;
	    	case 23: seed = 53; break;
	    	case 24: seed = 116; break;
	    	case 25: seed = 23; break;
	    	case 26: seed = 98; break;
	    	case 27: seed = 89; break;
	    	case 28: seed = 77; break;
	    	case 29: seed = 151; break;
	    	case 30: seed = 186; break;
	    	case 31: seed = 241; break;
	    	case 32: seed = 245; break;
	    	case 33: seed = 58; break;
	    	case 34: seed = 114; break;
	    	case 35: seed = 229; break;
	    	case 36: seed = 101; break;
	    	case 37: seed = 167; break;
	    	case 38: seed = 142; break;
	    	case 39: seed = 212; break;
	    	case 40: seed = 72; break;
	    	case 41: seed = 177; break;
	    	case 42: seed = 85; break;
	    	case 43: seed = 135; break;
	    	case 44: seed = 75; break;
	    	case 45: seed = 163; break;
	    	case 46: seed = 187; break;
	    	case 47: seed = 216; break;
	    	case 48: seed = 78; break;
	    	case 49: seed = 107; break;
	    	case 50: seed = 155; break;
	    	case 51: seed = 52; break;
	    	case 52: seed = 111; break;
	    	case 53: seed = 211; break;
	    	case 54: seed = 115; break;
	    	case 55: seed = 25; break;
	    	case 56: seed = 119; break;
	    	case 57: seed = 91; break;
	    	case 58: seed = 137; break;
	    	case 59: seed = 231; break;
	    	case 60: seed = 141; break;
	    	case 61: seed = 64; break;
	    	case 62: seed = 144; break;
	    	case 63: seed = 172; break;
	    	case 64: seed = 21; break;
	    	case 65: seed = 125; break;
	    	case 66: seed = 145; break;
	    	case 67: seed = 170; break;
	    	case 68: seed = 208; break;
	    	case 69: seed = 191; break;
	    	case 70: seed = 40; break;
	    	case 71: seed = 117; break;
	    	case 72: seed = 95; break;
	    	case 73: seed = 112; break;
	    	case 74: seed = 24; break;
	    	case 75: seed = 179; break;
	    	case 76: seed = 166; break;
	    	case 77: seed = 165; break;
	    	case 78: seed = 176; break;
	    	case 79: seed = 9; break;
	    	case 80: seed = 127; break;
	    	case 81: seed = 248; break;
	    	case 82: seed = 44; break;
	    	case 83: seed = 62; break;
	    	case 84: seed = 113; break;
	    	case 85: seed = 55; break;
	    	case 86: seed = 123; break;
	    	case 87: seed = 7; break;
	    	case 88: seed = 168; break;
	    	case 89: seed = 180; break;
	    	case 90: seed = 204; break;
	    	case 91: seed = 178; break;
	    	case 92: seed = 153; break;
	    	case 93: seed = 232; break;
	    	case 94: seed = 34; break;
	    	case 95: seed = 97; break;
	    	case 96: seed = 226; break;
	    	case 97: seed = 147; break;
	    	case 98: seed = 146; break;
	    	case 99: seed = 239; break;
	    	case 100: seed = 221; break;
	    	case 101: seed = 233; break;
	    	case 102: seed = 56; break;
	    	case 103: seed = 200; break;
	    	case 104: seed = 244; break;
	    	case 105: seed = 15; break;
	    	case 106: seed = 42; break;
	    	case 107: seed = 134; break;
	    	case 108: seed = 5; break;
	    	case 109: seed = 150; break;
	    	case 110: seed = 51; break;
	    	case 111: seed = 83; break;
	    	case 112: seed = 82; break;
	    	case 113: seed = 184; break;
	    	case 114: seed = 227; break;
	    	case 115: seed = 161; break;
	    	case 116: seed = 152; break;
	    	case 117: seed = 217; break;
	    	case 118: seed = 57; break;
	    	case 119: seed = 185; break;
	    	case 120: seed = 183; break;
	    	case 121: seed = 238; break;
	    	case 122: seed = 124; break;
	    	case 123: seed = 16; break;
	    	case 124: seed = 65; break;
	    	case 125: seed = 32; break;
	    	case 126: seed = 41; break;
	    	case 127: seed = 39; break;
	    	case 128: seed = 228; break;
	    	case 129: seed = 251; break;
	    	case 130: seed = 199; break;
	    	case 131: seed = 128; break;
	    	case 132: seed = 136; break;
	    	case 133: seed = 164; break;
	    	case 134: seed = 74; break;
	    	case 135: seed = 61; break;
	    	case 136: seed = 131; break;
	    	case 137: seed = 181; break;
	    	case 138: seed = 130; break;
	    	case 139: seed = 96; break;
	    	case 140: seed = 103; break;
	    	case 141: seed = 220; break;
	    	case 142: seed = 46; break;
	    	case 143: seed = 129; break;
	    	case 144: seed = 250; break;
	    	case 145: seed = 219; break;
	    	case 146: seed = 174; break;
	    	case 147: seed = 80; break;
	    	case 148: seed = 195; break;
	    	case 149: seed = 86; break;
	    	case 150: seed = 0; break;
	    	case 151: seed = 66; break;
	    	case 152: seed = 109; break;
	    	case 153: seed = 207; break;
	    	case 154: seed = 214; break;
	    	case 155: seed = 190; break;
	    	case 156: seed = 252; break;
	    	case 157: seed = 4; break;
	    	case 158: seed = 88; break;
	    	case 159: seed = 70; break;
	    	case 160: seed = 235; break;
	    	case 161: seed = 243; break;
	    	case 162: seed = 110; break;
	    	case 163: seed = 38; break;
	    	case 164: seed = 26; break;
	    	case 165: seed = 122; break;
	    	case 166: seed = 139; break;
	    	case 167: seed = 154; break;
	    	case 168: seed = 48; break;
	    	case 169: seed = 18; break;
	    	case 170: seed = 198; break;
	    	case 171: seed = 201; break;
	    	case 172: seed = 247; break;
	    	case 173: seed = 90; break;
	    	case 174: seed = 81; break;
	    	case 175: seed = 205; break;
	    	case 176: seed = 160; break;
	    	case 177: seed = 148; break;
	    	case 178: seed = 3; break;
	    	case 179: seed = 2; break;
	    	case 180: seed = 100; break;
	    	case 181: seed = 63; break;
	    	case 182: seed = 22; break;
	    	case 183: seed = 188; break;
	    	case 184: seed = 236; break;
	    	case 185: seed = 210; break;
	    	case 186: seed = 237; break;
	    	case 187: seed = 50; break;
	    	case 188: seed = 28; break;
	    	case 189: seed = 59; break;
	    	case 190: seed = 31; break;
	    	case 191: seed = 196; break;
	    	case 192: seed = 35; break;
	    	case 193: seed = 69; break;
	    	case 194: seed = 105; break;
	    	case 195: seed = 33; break;
	    	case 196: seed = 14; break;
	    	case 197: seed = 29; break;
	    	case 198: seed = 138; break;
	    	case 199: seed = 171; break;
	    	case 200: seed = 225; break;
	    	case 201: seed = 94; break;
	    	case 202: seed = 206; break;
	    	case 203: seed = 84; break;
	    	case 204: seed = 121; break;
	    	case 205: seed = 49; break;
	    	case 206: seed = 182; break;
	    	case 207: seed = 60; break;
	    	case 208: seed = 253; break;
	    	case 209: seed = 76; break;
	    	case 210: seed = 255; break;
	    	case 211: seed = 108; break;
	    	case 212: seed = 67; break;
	    	case 213: seed = 242; break;
	    	case 214: seed = 230; break;
	    	case 215: seed = 158; break;
	    	case 216: seed = 213; break;
	    	case 217: seed = 27; break;
	    	case 218: seed = 222; break;
	    	case 219: seed = 36; break;
	    	case 220: seed = 162; break;
	    	case 221: seed = 13; break;
	    	case 222: seed = 159; break;
	    	case 223: seed = 8; break;
	    	case 224: seed = 149; break;
	    	case 225: seed = 175; break;
	    	case 226: seed = 93; break;
	    	case 227: seed = 126; break;
	    	case 228: seed = 218; break;
	    	case 229: seed = 193; break;
	    	case 230: seed = 102; break;
	    	case 231: seed = 73; break;
	    	case 232: seed = 87; break;
	    	case 233: seed = 249; break;
	    	case 234: seed = 223; break;
	    	case 235: seed = 189; break;
	    	case 236: seed = 43; break;
	    	case 237: seed = 68; break;
	    	case 238: seed = 79; break;
	    	case 239: seed = 209; break;
	    	case 240: seed = 10; break;
	    	case 241: seed = 17; break;
	    	case 242: seed = 12; break;
	    	case 243: seed = 203; break;
	    	case 244: seed = 133; break;
	    	case 245: seed = 118; break;
	    	case 246: seed = 140; break;
	    	case 247: seed = 20; break;
	    	case 248: seed = 234; break;
	    	case 249: seed = 37; break;
	    	case 250: seed = 54; break;
	    	case 251: seed = 11; break;
	    	case 252: seed = 92; break;
	    	case 253: seed = 215; break;
	    	case 254: seed = 104; break;
	    	default: seed = 47; break;
	    }
    	
		// The key's low byte and high byte, each minus the table value modulo 256, become the two
		// starting keys. For a key of 0x3050 and a table value of 100, keyA is 80 - 100 + 256 =
		// 236 and keyB is 48 - 100 + 256 = 204.
		int keyA = (key&0xff)- seed;
		if (keyA < 0) keyA += 256;
		int keyB = ((key&0xffff)>>>8) - seed;
		if (keyB < 0) keyB += 256;
    	
    	// Even positions use keyA and odd positions use keyB; after each character its key is
    	// rotated right by three bits within one byte and XORed with the character just decoded,
    	// so each output character depends on every earlier character of the same parity.
    	for (int i=0; i<c.length; ++i)
    	{
    		// even and odd positions use separate rolling keys
    		if (i % 2 == 0)
    		{
    			c[i] = (char)(c[i] ^ keyA);
    			keyA = (((keyA >>> 3) | (keyA << 5)) ^ c[i]) & 0xff;
    		}
    		else
    		{
    			c[i] = (char)(c[i] ^ keyB);
    			keyB = (((keyB >>> 3) | (keyB << 5)) ^ c[i]) & 0xff;
    		}
    	}
    	// Interning makes the cached value the same instance as any equal string literal or other
    	// interned string.
    	decodedStrings[value] = new String(c).intern();
    }
    return decodedStrings[value];
}
}
//#################################################################################################

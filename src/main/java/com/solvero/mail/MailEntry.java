/*
 * Reads typed records from a byte stream through ByteReader and turns them into JavaMail body
 * parts. Each MailEntry holds a kind code, an offset and a size. readText seeks to the offset,
 * reads at most 32 KB and, for KIND_COMPRESSED, inflates raw deflate data; that text then feeds
 * toMimePart. Static helpers handle other record layouts: list and file records become
 * attachments, while groupAndMerge buckets entries by a key parsed from a header, repoints each
 * entry past that header and joins each bucket into one named part. Labels, markers and MIME
 * arguments come from decodeString, which reads a string table built once in the static
 * initializer and caches each result.
 */
package com.solvero.mail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.util.ByteArrayDataSource;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import com.solvero.util.ByteReader;
import com.solvero.util.StreamUtil;

/**
 * One record in the underlying stream, made of a kind code, a start offset and a byte length.
 * offset and size are mutable because groupAndMerge repositions entries.
 */
public class MailEntry {
	/**
	 * Kind codes compared against type. toMimePart handles KIND_COMPRESSED, KIND_INLINE and
	 * KIND_EMPTY, readEntries needs KIND_LIST and buildAttachment needs KIND_FILE.
	 */
	public static final int KIND_EMPTY = 0x00;
	public static final int KIND_ALT = 0x05;
	public static final int KIND_COMPRESSED = 0x100;
	public static final int KIND_TEXT = 0x101;
	public static final int KIND_INLINE = 0x103;
	public static final int KIND_HTML = 0x104;
	public static final int KIND_LIST = 0x106;
	public static final int KIND_BINARY = 0x11c;
	public static final int KIND_FILE = 0x01;
	public static final int KIND_NAMED = 0x111;
	public static final int KIND_IMAGE = 0x113;
	public static final int KIND_ARCHIVE = 0x119;

	/**
	 * Caps the bytes readText reads per entry and also sets the chunk size used while inflating;
	 * 1024 * 32 = 32768.
	 */
	private static final int BUFFER_LIMIT = 1024 * 32;
	public static final boolean FLAG_ENABLED = true;

	protected long offset;
	protected int size;
	protected int type;
	/**
	 * May be null. It is passed to Log calls, and findContext falls back to the first entry that
	 * has one.
	 */
	private final LogContext context;

	public MailEntry(int type, long offset, int size) {
		this(type, offset, size, null);
	}

	public MailEntry(int type, long offset, int size, LogContext context) {
		this.type = type;
		this.offset = offset;
		this.size = size;
		this.context = context;
	}

	@Override
	public String toString() {
		// Prints type, offset and size in hex between three decoded labels; type 0x104, offset
		// 4096 and size 32 appear as 104, 1000 and 20.
		return new String("") + decodeString(26282, -29779) + Integer.toHexString(type) + decodeString(26287, 32380) + Long.toHexString(offset) + decodeString(26285, 9365) + Integer.toHexString(size) + "";
	}

	public int getType() {
		return type;
	}

	public long getOffset() {
		return offset;
	}

	/**
	 * Exclusive end: offset 0x100 with size 0x20 gives 0x120.
	 */
	public long getEnd() {
		return offset + size;
	}

	public int getSize() {
		return size;
	}

	public String readText(ByteReader reader) {
		String result = null;
		try {
			// The seek happens before the size check, so even an empty entry moves the reader to
			// its offset.
			reader.seekTo(offset);
			if (size <= 0) {
				return result;
			}
			int limit = size;
			// Longer records are truncated: size 50000 reads only 32768 bytes, and a compressed
			// record is inflated from that truncated prefix.
			int byteCount = limit > BUFFER_LIMIT ? BUFFER_LIMIT : limit;
			byte[] data = new byte[byteCount];
			reader.readFully(data);
			if (type == KIND_COMPRESSED) {
				data = inflateChecked(data, context);
			}
			// Decoded with the platform default charset and trimmed, so chars at or below space at
			// either end are dropped.
			result = new String(data).trim();
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

	/**
	 * Inflates without a log context, so data format warnings reach Log.warn with a null context.
	 */
	public static byte[] inflate(byte[] compressed) throws IOException {
		return inflateChecked(compressed, null);
	}

	private static byte[] inflateChecked(byte[] compressed, LogContext context) throws IOException {
		// nowrap mode: the input is raw deflate data with no zlib header or checksum.
		Inflater inflater = new Inflater(true);
		inflater.setInput(compressed);
		byte[] buffer = new byte[BUFFER_LIMIT];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			int n;
			// Stops when inflate returns 0, which happens when the input runs out, the stream
			// finishes or a dictionary is needed. Output grows by up to 32768 bytes per round.
			while ((n = inflater.inflate(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} catch (DataFormatException e) {
			Log.warn(context, new String("") + decodeString(26279, -16645) + e);
		}
		// Frees the native inflater state after a normal end and also after a DataFormatException.
		inflater.end();
		return out.toByteArray();
	}

	/**
	 * Only KIND_COMPRESSED, KIND_INLINE and KIND_EMPTY produce a part. Any other kind, or a null
	 * result from readText, gives null. finish runs only on a built part, and on a
	 * MessagingException the error is logged and the part is returned as it stood.
	 */
	public MimeBodyPart toMimePart(ByteReader reader) {
		MailBodyPart body = null;
		try {
			if (type == KIND_COMPRESSED) {
				String content = readText(reader);
				if (content != null) {
					body = new MailBodyPart();
					// Two markers are searched, the second one lowercased. Finding either sends
					// the text through rewriteTagAttributes without wrapping, using its own pair
					// of setText arguments.
					boolean hasMarker = content.indexOf(decodeString(26255, -1159)) > -1 || content.indexOf(decodeString(26303, -29627).toLowerCase()) > -1;
					if (hasMarker) {
						body.setText(rewriteTagAttributes(content), decodeString(26286, 10948), decodeString(26298, 19571));
					} else if (containsAnyMarker(content)) {
						content = new StringBuffer().append(decodeString(26296, -27658)).append(rewriteTagAttributes(content)).append(decodeString(26278, 24963)).toString();
						body.setText(content, decodeString(26275, -30243), decodeString(26243, 8879));
					} else {
						// Plain case: the text goes in unchanged.
						body.setText(content, decodeString(26275, -30243), decodeString(26288, 28906));
					}
				}
			} else if (type == KIND_INLINE) {
				String text = readText(reader);
				if (text != null) {
					body = new MailBodyPart();
					// Inline entries are always rewritten and use the same setText arguments as
					// the wrapped compressed case.
					body.setText(rewriteTagAttributes(text), decodeString(26275, -30243), decodeString(26243, 8879));
				}
			} else if (type == KIND_EMPTY) {
				String text = readText(reader);
				if (text != null) {
					body = new MailBodyPart();
					// Shares its first setText argument with the other branches and its second
					// with joinParts.
					body.setText(text, decodeString(26275, -30243), decodeString(26300, -16886));
				}
			}
			if (body == null) {
				return body;
			}
			body.finish();
		} catch (MessagingException e) {
			Log.error(context, decodeString(26247, 26003), e);
		}
		return body;
	}

	/**
	 * True if any of four decoded markers occurs. The second and fourth are lowercased before
	 * matching, which matters only when they contain capitals.
	 */
	private static boolean containsAnyMarker(String text) {
		return text.contains(decodeString(26301, 11559)) || text.contains(decodeString(26241, -32458).toLowerCase()) || text.contains(decodeString(26244, -4675)) || text.contains(decodeString(26284, -29089).toLowerCase());
	}

	/**
	 * Jsoup.parse builds a full document around the markup, so the result is the whole serialized
	 * document, not just the input fragment.
	 */
	static String rewriteTagAttributes(String markup) {
		Document doc = Jsoup.parse(markup);
		Elements elements = doc.getElementsByTag(decodeString(26290, 28658));
		for (Element element : elements) {
			// attr returns an empty string for a missing attribute, so elements without it are
			// skipped by the isEmpty check below.
			String value = element.attr(decodeString(26246, -1617));
			// When the first attribute starts with a decoded prefix, the value is taken from a
			// second attribute instead.
			if (value.startsWith(decodeString(26249, 29498))) {
				value = element.attr(decodeString(26248, -18201));
			}
			if (!value.isEmpty()) {
				// Writes a decoded prefix followed by the chosen value into a decoded attribute of
				// the same element.
				element.attr(decodeString(26295, -31170), decodeString(26253, 7181) + value);
			}
		}
		return doc.toString();
	}

	/**
	 * Returns an empty list for any kind other than KIND_LIST. The layout after the offset is 8
	 * skipped bytes, a 32-bit count and count 16-byte records to skip, followed by count entries
	 * of a string, 1 byte, a string and 1 byte.
	 */
	public static ArrayList<MimeBodyPart> readEntries(MailEntry entry, ByteReader reader) {
		ArrayList<MimeBodyPart> attachments = new ArrayList<MimeBodyPart>();
		try {
			if (entry.type == KIND_LIST) {
				reader.seekTo(entry.offset + 8);
				int count = reader.readInt32();
				// With count 3 this skips 48 bytes to reach the first path string.
				reader.skipBytes(count * 16);
				for (int index = 0; index < count; index++) {
					MimeBodyPart part = new MimeBodyPart();
					String path = reader.readString(true);
					File file = new File(path);
					reader.skipBytes(1);
					// The second string of each entry is read only to advance the reader.
					reader.readString(true);
					reader.skipBytes(1);
					// A path that does not exist on disk becomes a text part holding a decoded
					// label and the path, instead of an attachment.
					if (file.exists()) {
						part.attachFile(file);
					} else {
						part.setText(new StringBuilder().append(decodeString(26299, -11400)).append(file.toString()).toString());
					}
					attachments.add(part);
				}
			}
		} catch (Exception e) {
			Log.warn(entry.context, new StringBuilder().append(decodeString(26302, -10326)).append(e).toString());
		}
		return attachments;
	}

	/**
	 * Always returns a part, which stays empty if the kind is not KIND_FILE or an exception
	 * occurs. The path is read 14 bytes past the offset, but a non-null file argument takes
	 * precedence: it is attached if it exists and otherwise named in a text part. The stored path
	 * is used only when file is null.
	 */
	public static MimeBodyPart buildAttachment(MailEntry entry, ByteReader reader, File file) {
		MimeBodyPart part = new MimeBodyPart();
		try {
			if (entry.type == KIND_FILE) {
				reader.seekTo(entry.offset + 14);
				String path = reader.readString(true);
				if (file != null) {
					if (file.exists()) {
						part.attachFile(file);
					} else {
						part.setText(new StringBuilder().append(decodeString(26289, 29530)).append(file.toString()).toString());
					}
				} else {
					part.setText(new StringBuilder().append(decodeString(26291, -7008)).append(path).toString());
				}
			} else {
				Log.warn(entry.context, decodeString(26252, 540) + entry.type);
			}
		} catch (Exception e) {
			Log.warn(entry.context, new StringBuilder().append(decodeString(26274, -3321)).append(e).toString());
		}
		return part;
	}

	/**
	 * Reads a header that ends at the first '>'. A matching 4-char prefix is skipped together with
	 * the 4 bytes after it; otherwise reading restarts at the offset. The string always spans all
	 * 256 buffer bytes, so unused slots stay zero bytes after the header, and the reader is left
	 * just past the '>'.
	 */
	public static String readFileName(MailEntry entry, ByteReader reader) throws IOException {
		byte[] nameBytes = new byte[256];
		reader.seekTo(entry.getOffset());
		String prefix = reader.readChars(4);
		if (decodeString(26240, -24937).equals(prefix)) {
			reader.skipBytes(4);
		} else {
			reader.seekTo(entry.getOffset());
		}
		int i = 0;
		boolean proceed = true;
		// reads up to and including the first '>' or until the stream ends
		while (proceed && i < 256) {
			int b = reader.nextByte();
			if (b == -1) {
				proceed = false;
			} else {
				nameBytes[i] = (byte) b;
				proceed = b != '>';
				i++;
			}
		}
		return new String(nameBytes);
	}

	/**
	 * Works in two passes: the first parses each entry's header and buckets entries by key, and
	 * the second concatenates each bucket's blocks. LinkedHashMap keeps keys in first-seen order,
	 * which fixes the order of the returned parts. Entries whose tag does not match are skipped.
	 */
	public static ArrayList<MailBodyPart> groupAndMerge(ArrayList<MailEntry> entries, ByteReader reader) throws IOException, MessagingException {
		LinkedHashMap<String, ArrayList<MailEntry>> groupedParts = new LinkedHashMap<String, ArrayList<MailEntry>>();
		for (MailEntry entry : entries) {
			String fileName = readFileName(entry, reader);
			// The header is split on a decoded separator. Field 1 must equal a decoded tag, field
			// 3 is the group key and field 5 the block length, so a matching header with fewer
			// than six fields throws ArrayIndexOutOfBoundsException.
			String[] fields = fileName.split(decodeString(26277, 11794));
			String key = new String(decodeString(26272, 7617));
			if (!key.equals(fields[1])) {
				continue;
			}
			key = fields[3];
			int blockSize = Integer.parseInt(fields[5]);
			// The block length is capped: 10000 becomes 8192, while 500 stays 500.
			if (blockSize > 8192) {
				blockSize = 8192;
			}
			// Mutates the caller's entry so it points at the data right after the header that
			// readFileName consumed.
			entry.offset = reader.position();
			entry.size = blockSize;
			if (groupedParts.containsKey(key)) {
				groupedParts.get(key).add(entry);
			} else {
				ArrayList<MailEntry> list = new ArrayList<MailEntry>();
				list.add(entry);
				groupedParts.put(key, list);
			}
		}
		ArrayList<MailBodyPart> list = new ArrayList<MailBodyPart>();
		for (String keyName : groupedParts.keySet()) {
			ArrayList<MailEntry> group = groupedParts.get(keyName);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			for (MailEntry e : group) {
				reader.seekTo(e.offset);
				byte[] bytes = new byte[e.size];
				reader.readFully(bytes);
				// Blocks of one key are appended in the order their entries appeared in the input
				// list.
				stream.write(bytes, 0, e.size);
			}
			byte[] bytes = stream.toByteArray();
			addMergedPart(bytes, keyName, list);
			stream.close();
		}
		return list;
	}

	/**
	 * Detects an extension from the merged bytes, then derives the content type from the key plus
	 * that extension. The key serves as the content ID and as the base file name, so key logo with
	 * detected extension E gives file name logo followed by E.
	 */
	private static void addMergedPart(byte[] bytes, String keyName, ArrayList<MailBodyPart> list) throws MessagingException, IOException {
		ByteArrayInputStream in = new ByteArrayInputStream(bytes);
		String extension = StreamUtil.detectExtension(in);
		in.close();
		String fileName = keyName + "" + extension;
		String contentType = IdGenerator.getInstance().getContentType(fileName);
		ByteArrayDataSource dataSource = new ByteArrayDataSource(bytes, contentType);
		MailBodyPart mailBodyPart = new MailBodyPart();
		mailBodyPart.setDataHandler(new DataHandler(dataSource));
		mailBodyPart.setContentID("" + keyName + "");
		mailBodyPart.setFileName(fileName);
		mailBodyPart.finish();
		list.add(mailBodyPart);
	}

	/**
	 * Null entries are skipped, and an entry whose read fails is logged and left out, so the text
	 * joins only entries read successfully. The bytes become a String with the platform default
	 * charset.
	 */
	public static MimeBodyPart joinParts(ByteReader reader, ArrayList<MailEntry> entries) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		for (MailEntry entry : entries) {
			if (entry == null) {
				continue;
			}
			try {
				reader.seekTo(entry.offset);
				// Each entry's size must be non-negative; a negative one throws
				// NegativeArraySizeException, which the IOException handler here does not catch.
				byte[] data = new byte[entry.size];
				reader.readFully(data);
				stream.write(data);
			} catch (IOException e) {
				Log.warn(entry.context, new String("") + decodeString(26297, 20968) + e);
			}
		}
		MailBodyPart part = new MailBodyPart();
		try {
			part.setText(stream.toString(), decodeString(26275, -30243), decodeString(26300, -16886));
		} catch (MessagingException e) {
			// The failure is logged against the first entry that carries a context.
			Log.warn(findContext(entries), new String("") + decodeString(26250, -26264) + e);
		}
		return part;
	}

	/**
	 * Returns null when no entry has a non-null context, and also for an empty list.
	 */
	private static LogContext findContext(ArrayList<MailEntry> entries) {
		for (MailEntry entry : entries) {
			if (entry != null && entry.context != null) {
				return entry.context;
			}
		}
		return null;
	}

	// ==============================================================
	// Strings decoder
	// ==============================================================

	private static Checks[] cache;

	/**
	 * The static initializer stores a fresh five-slot Checks array here. Because the field is
	 * static, setCache replaces it for every caller.
	 */
	public static void setCache(Checks[] value) {
		cache = value;
	}

	public static Checks[] getCache() {
		return cache;
	}

	private static Exception passThrough(Exception e) { return e; }
	/**
	 * Filled once by the static initializer through decodeString, after the string table exists.
	 */
	private static final String STR_5;
	private static final String STR_6;
	private static final String STR_7;
	private static final String STR_8;
	private static final String STR_9;
	private static final String STR_10;
	public static final String STR_0;
	public static final String STR_1;
	public static final String STR_2;
	public static final String STR_3;
	public static final String STR_4;

	/**
	 * The encoded table and a same-sized cache of decoded strings, both with 47 slots indexed by
	 * decodeString.
	 */
	private static final String[] encodedStrings;
	private static final String[] decodedStrings;

	static {
		String[] table = new String[47];
		Checks[] checks = new Checks[5];
		int stringIndex = 0;
		String packed = "";
		int packedLength = packed.length();
		// Length of the first chunk; each later chunk length is read from the char that follows
		// the previous chunk.
		int chunkLength = 12;
		setCache(checks);
		// Unpacks the scrambled string table; the second pass uses another key.
		int key = 83;
		boolean lastTable = false;
		int pos = -1;
		// Each pass walks its packed text chunk by chunk and stores one table entry per chunk;
		// stringIndex keeps counting across both passes.
		while (true) {
			pos++;
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			int j = 0;
			do {
				int mask;
				// Each char is XORed with key XOR a mask picked by position mod 7, so chars 0 and
				// 7 share mask 38.
				switch (j % 7) {
					case 0:
						mask = 38;
						break;
					case 1:
						mask = 74;
						break;
					case 2:
						mask = 75;
						break;
					case 3:
						mask = 88;
						break;
					case 4:
						mask = 2;
						break;
					case 5:
						mask = 55;
						break;
					default:
						mask = 17;
						break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ mask));
				j++;
			} while (j < chars.length);
			table[stringIndex++] = new String(chars).intern();
			// pos moves onto the length char after the chunk, and the next iteration's pos++
			// starts the following chunk after it.
			if ((pos += chunkLength) < packedLength) {
				chunkLength = packed.charAt(pos);
				continue;
			}
			// After the second pass the table is complete; otherwise state is reset for the second
			// packed text with first chunk length 17 and key 38.
			if (lastTable) {
				break;
			}
			packed = "";
			packedLength = packed.length();
			chunkLength = 17;
			pos = -1;
			key = 38;
			lastTable = true;
		}
		encodedStrings = table;
		// Nothing is decoded yet; decodeString fills each slot on first use.
		decodedStrings = new String[47];
		STR_1 = decodeString(26281, 12511);
		STR_4 = decodeString(26293, 25556);
		STR_0 = decodeString(26276, 24306);
		STR_9 = decodeString(26251, -24794);
		STR_10 = decodeString(26292, -26171);
		STR_3 = decodeString(26273, 23083);
		STR_7 = decodeString(26294, -29960);
		STR_6 = decodeString(26283, -20556);
		STR_5 = decodeString(26280, -29787);
		STR_2 = decodeString(26242, 4383);
		STR_8 = decodeString(26245, 28968);
	}

	/**
	 * Maps keyPart1 to a slot by XOR with 26273, so 26282 gives 11 and 26273 gives 0; the result
	 * must be below 47. The first call for a slot decodes and interns the string, and later calls
	 * return the cached one.
	 */
	private static String decodeString(int keyPart1, int keyPart2) {
		int index = (keyPart1 ^ 26273) & 65535;
		if (decodedStrings[index] == null) {
			char[] chars = encodedStrings[index].toCharArray();
			// Only the low byte of the first encoded char picks the tweak from the 256-entry
			// table; value 255 falls to the default 24.
			int salt = chars[0] & 255;
			int tweak;
			switch (salt) {
				case 0:
					tweak = 48;
					break;
				case 1:
					tweak = 94;
					break;
				case 2:
					tweak = 79;
					break;
				case 3:
					tweak = 99;
					break;
				case 4:
					tweak = 143;
					break;
				case 5:
					tweak = 130;
					break;
				case 6:
					tweak = 15;
					break;
				case 7:
					tweak = 162;
					break;
				case 8:
					tweak = 19;
					break;
				case 9:
					tweak = 21;
					break;
				case 10:
					tweak = 116;
					break;
				case 11:
					tweak = 110;
					break;
				case 12:
					tweak = 179;
					break;
				case 13:
					tweak = 153;
					break;
				case 14:
					tweak = 196;
					break;
				case 15:
					tweak = 86;
					break;
				case 16:
					tweak = 238;
					break;
				case 17:
					tweak = 50;
					break;
				case 18:
					tweak = 250;
					break;
				case 19:
					tweak = 63;
					break;
				case 20:
					tweak = 65;
					break;
				case 21:
					tweak = 26;
					break;
				case 22:
					tweak = 132;
					break;
				case 23:
					tweak = 188;
					break;
				case 24:
					tweak = 215;
					break;
				case 25:
					tweak = 91;
					break;
				case 26:
					tweak = 44;
					break;
				case 27:
					tweak = 53;
					break;
				case 28:
					tweak = 11;
					break;
				case 29:
					tweak = 192;
					break;
				case 30:
					tweak = 78;
					break;
				case 31:
					tweak = 115;
					break;
				case 32:
					tweak = 37;
					break;
				case 33:
					tweak = 25;
					break;
				case 34:
					tweak = 245;
					break;
				case 35:
					tweak = 131;
					break;
				case 36:
					tweak = 107;
					break;
				case 37:
					tweak = 126;
					break;
				case 38:
					tweak = 108;
					break;
				case 39:
					tweak = 232;
					break;
				case 40:
					tweak = 93;
					break;
				case 41:
					tweak = 120;
					break;
				case 42:
					tweak = 71;
					break;
				case 43:
					tweak = 33;
					break;
				case 44:
					tweak = 90;
					break;
				case 45:
					tweak = 248;
					break;
				case 46:
					tweak = 121;
					break;
				case 47:
					tweak = 227;
					break;
				case 48:
					tweak = 139;
					break;
				case 49:
					tweak = 45;
					break;
				case 50:
					tweak = 141;
					break;
				case 51:
					tweak = 173;
					break;
				case 52:
					tweak = 119;
					break;
				case 53:
					tweak = 22;
					break;
				case 54:
					tweak = 231;
					break;
				case 55:
					tweak = 166;
					break;
				case 56:
					tweak = 75;
					break;
				case 57:
					tweak = 237;
					break;
				case 58:
					tweak = 138;
					break;
				case 59:
					tweak = 247;
					break;
				case 60:
					tweak = 106;
					break;
				case 61:
					tweak = 171;
					break;
				case 62:
					tweak = 70;
					break;
				case 63:
					tweak = 175;
					break;
				case 64:
					tweak = 201;
					break;
				case 65:
					tweak = 98;
					break;
				case 66:
					tweak = 13;
					break;
				case 67:
					tweak = 29;
					break;
				case 68:
					tweak = 58;
					break;
				case 69:
					tweak = 103;
					break;
				case 70:
					tweak = 219;
					break;
				case 71:
					tweak = 12;
					break;
				case 72:
					tweak = 36;
					break;
				case 73:
					tweak = 142;
					break;
				case 74:
					tweak = 228;
					break;
				case 75:
					tweak = 76;
					break;
				case 76:
					tweak = 5;
					break;
				case 77:
					tweak = 210;
					break;
				case 78:
					tweak = 54;
					break;
				case 79:
					tweak = 17;
					break;
				case 80:
					tweak = 30;
					break;
				case 81:
					tweak = 128;
					break;
				case 82:
					tweak = 82;
					break;
				case 83:
					tweak = 244;
					break;
				case 84:
					tweak = 195;
					break;
				case 85:
					tweak = 161;
					break;
				case 86:
					tweak = 189;
					break;
				case 87:
					tweak = 233;
					break;
				case 88:
					tweak = 0;
					break;
				case 89:
					tweak = 9;
					break;
				case 90:
					tweak = 10;
					break;
				case 91:
					tweak = 155;
					break;
				case 92:
					tweak = 14;
					break;
				case 93:
					tweak = 176;
					break;
				case 94:
					tweak = 147;
					break;
				case 95:
					tweak = 246;
					break;
				case 96:
					tweak = 180;
					break;
				case 97:
					tweak = 223;
					break;
				case 98:
					tweak = 95;
					break;
				case 99:
					tweak = 97;
					break;
				case 100:
					tweak = 100;
					break;
				case 101:
					tweak = 170;
					break;
				case 102:
					tweak = 38;
					break;
				case 103:
					tweak = 234;
					break;
				case 104:
					tweak = 18;
					break;
				case 105:
					tweak = 213;
					break;
				case 106:
					tweak = 240;
					break;
				case 107:
					tweak = 31;
					break;
				case 108:
					tweak = 226;
					break;
				case 109:
					tweak = 156;
					break;
				case 110:
					tweak = 242;
					break;
				case 111:
					tweak = 124;
					break;
				case 112:
					tweak = 190;
					break;
				case 113:
					tweak = 64;
					break;
				case 114:
					tweak = 57;
					break;
				case 115:
					tweak = 249;
					break;
				case 116:
					tweak = 112;
					break;
				case 117:
					tweak = 159;
					break;
				case 118:
					tweak = 152;
					break;
				case 119:
					tweak = 148;
					break;
				case 120:
					tweak = 87;
					break;
				case 121:
					tweak = 123;
					break;
				case 122:
					tweak = 224;
					break;
				case 123:
					tweak = 74;
					break;
				case 124:
					tweak = 62;
					break;
				case 125:
					tweak = 4;
					break;
				case 126:
					tweak = 51;
					break;
				case 127:
					tweak = 28;
					break;
				case 128:
					tweak = 214;
					break;
				case 129:
					tweak = 35;
					break;
				case 130:
					tweak = 252;
					break;
				case 131:
					tweak = 191;
					break;
				case 132:
					tweak = 150;
					break;
				case 133:
					tweak = 167;
					break;
				case 134:
					tweak = 113;
					break;
				case 135:
					tweak = 134;
					break;
				case 136:
					tweak = 157;
					break;
				case 137:
					tweak = 165;
					break;
				case 138:
					tweak = 137;
					break;
				case 139:
					tweak = 183;
					break;
				case 140:
					tweak = 6;
					break;
				case 141:
					tweak = 61;
					break;
				case 142:
					tweak = 158;
					break;
				case 143:
					tweak = 72;
					break;
				case 144:
					tweak = 83;
					break;
				case 145:
					tweak = 7;
					break;
				case 146:
					tweak = 88;
					break;
				case 147:
					tweak = 211;
					break;
				case 148:
					tweak = 8;
					break;
				case 149:
					tweak = 32;
					break;
				case 150:
					tweak = 67;
					break;
				case 151:
					tweak = 140;
					break;
				case 152:
					tweak = 203;
					break;
				case 153:
					tweak = 34;
					break;
				case 154:
					tweak = 163;
					break;
				case 155:
					tweak = 172;
					break;
				case 156:
					tweak = 199;
					break;
				case 157:
					tweak = 164;
					break;
				case 158:
					tweak = 225;
					break;
				case 159:
					tweak = 127;
					break;
				case 160:
					tweak = 46;
					break;
				case 161:
					tweak = 55;
					break;
				case 162:
					tweak = 241;
					break;
				case 163:
					tweak = 59;
					break;
				case 164:
					tweak = 178;
					break;
				case 165:
					tweak = 194;
					break;
				case 166:
					tweak = 181;
					break;
				case 167:
					tweak = 243;
					break;
				case 168:
					tweak = 205;
					break;
				case 169:
					tweak = 160;
					break;
				case 170:
					tweak = 104;
					break;
				case 171:
					tweak = 102;
					break;
				case 172:
					tweak = 220;
					break;
				case 173:
					tweak = 209;
					break;
				case 174:
					tweak = 168;
					break;
				case 175:
					tweak = 230;
					break;
				case 176:
					tweak = 151;
					break;
				case 177:
					tweak = 16;
					break;
				case 178:
					tweak = 216;
					break;
				case 179:
					tweak = 184;
					break;
				case 180:
					tweak = 125;
					break;
				case 181:
					tweak = 49;
					break;
				case 182:
					tweak = 202;
					break;
				case 183:
					tweak = 81;
					break;
				case 184:
					tweak = 77;
					break;
				case 185:
					tweak = 69;
					break;
				case 186:
					tweak = 41;
					break;
				case 187:
					tweak = 204;
					break;
				case 188:
					tweak = 111;
					break;
				case 189:
					tweak = 217;
					break;
				case 190:
					tweak = 129;
					break;
				case 191:
					tweak = 105;
					break;
				case 192:
					tweak = 177;
					break;
				case 193:
					tweak = 42;
					break;
				case 194:
					tweak = 101;
					break;
				case 195:
					tweak = 154;
					break;
				case 196:
					tweak = 222;
					break;
				case 197:
					tweak = 235;
					break;
				case 198:
					tweak = 52;
					break;
				case 199:
					tweak = 85;
					break;
				case 200:
					tweak = 187;
					break;
				case 201:
					tweak = 207;
					break;
				case 202:
					tweak = 236;
					break;
				case 203:
					tweak = 229;
					break;
				case 204:
					tweak = 206;
					break;
				case 205:
					tweak = 174;
					break;
				case 206:
					tweak = 186;
					break;
				case 207:
					tweak = 136;
					break;
				case 208:
					tweak = 47;
					break;
				case 209:
					tweak = 66;
					break;
				case 210:
					tweak = 221;
					break;
				case 211:
					tweak = 185;
					break;
				case 212:
					tweak = 43;
					break;
				case 213:
					tweak = 254;
					break;
				case 214:
					tweak = 193;
					break;
				case 215:
					tweak = 198;
					break;
				case 216:
					tweak = 84;
					break;
				case 217:
					tweak = 2;
					break;
				case 218:
					tweak = 200;
					break;
				case 219:
					tweak = 73;
					break;
				case 220:
					tweak = 122;
					break;
				case 221:
					tweak = 144;
					break;
				case 222:
					tweak = 92;
					break;
				case 223:
					tweak = 60;
					break;
				case 224:
					tweak = 251;
					break;
				case 225:
					tweak = 89;
					break;
				case 226:
					tweak = 96;
					break;
				case 227:
					tweak = 56;
					break;
				case 228:
					tweak = 255;
					break;
				case 229:
					tweak = 149;
					break;
				case 230:
					tweak = 239;
					break;
				case 231:
					tweak = 40;
					break;
				case 232:
					tweak = 1;
					break;
				case 233:
					tweak = 145;
					break;
				case 234:
					tweak = 197;
					break;
				case 235:
					tweak = 253;
					break;
				case 236:
					tweak = 208;
					break;
				case 237:
					tweak = 109;
					break;
				case 238:
					tweak = 23;
					break;
				case 239:
					tweak = 27;
					break;
				case 240:
					tweak = 39;
					break;
				case 241:
					tweak = 212;
					break;
				case 242:
					tweak = 114;
					break;
				case 243:
					tweak = 146;
					break;
				case 244:
					tweak = 20;
					break;
				case 245:
					tweak = 135;
					break;
				case 246:
					tweak = 118;
					break;
				case 247:
					tweak = 68;
					break;
				case 248:
					tweak = 218;
					break;
				case 249:
					tweak = 182;
					break;
				case 250:
					tweak = 80;
					break;
				case 251:
					tweak = 133;
					break;
				case 252:
					tweak = 169;
					break;
				case 253:
					tweak = 117;
					break;
				case 254:
					tweak = 3;
					break;
				default:
					tweak = 24;
			}
			// Both starting keys subtract the tweak, modulo 256, from one byte of keyPart2. For
			// keyPart2 -29779 the low byte is 173 and the high byte 139, so a tweak of 24 gives
			// key1 149 and key2 115.
			int key1 = (keyPart2 & 255) - tweak;
			if (key1 < 0) {
				key1 += 256;
			}
			int key2 = ((keyPart2 & 65535) >>> 8) - tweak;
			if (key2 < 0) {
				key2 += 256;
			}
			// Even positions use key1 and odd positions key2. After each char the key is rotated
			// right by 3 within 8 bits and XORed with the decoded char, so each output depends on
			// all earlier chars of the same parity.
			for (int i = 0; i < chars.length; i++) {
				if (i % 2 == 0) {
					chars[i] = (char) (chars[i] ^ key1);
					key1 = ((key1 >>> 3 | key1 << 5) ^ chars[i]) & 255;
				} else {
					chars[i] = (char) (chars[i] ^ key2);
					key2 = ((key2 >>> 3 | key2 << 5) ^ chars[i]) & 255;
				}
			}
			// Interned, so repeated lookups and the static constants share one String instance.
			decodedStrings[index] = new String(chars).intern();
		}
		return decodedStrings[index];
	}
}

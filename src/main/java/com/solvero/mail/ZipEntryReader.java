/*
 * Reads a single message from a binary file and turns it into a MailMessage plus a stream of text
 * lines. After a six-byte signature check, readHeaderFields reads span offsets from fixed
 * positions and from tagged header records into shared FieldSpan fields. The sender, recipients,
 * subject and date are then read by seeking to those spans, and the exhausted flag decides whether
 * they come from the index area or the header block. Callers must use open, hasNextMessage,
 * nextMessage, then nextLine and hasMoreLines, and finally release. The tag and value strings used
 * for matching come from decode, which works on a static table built once when the class loads.
 */
package com.solvero.mail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;

import com.solvero.es.Log;
import com.solvero.util.ByteReader;

/**
 * The reader seeks to absolute offsets taken from the file rather than reading it in sequence, so
 * each read method depends on the spans already filled by readHeaderFields.
 */
public class ZipEntryReader extends BaseReader {
	/**
	 * Each FieldSpan holds an absolute offset and a length. The id, body and info spans come from
	 * tagged records inside the header span, while the header and index spans come from fixed file
	 * positions.
	 */
	private FieldSpan idSpan;
	private FieldSpan bodySpan;
	private FieldSpan headerSpan;
	private FieldSpan infoSpan;
	private FieldSpan indexSpan;
	private ByteReader reader;
	/**
	 * Set when the index offset lies past the body offset, or when an index entry reports isLast.
	 * Once set, readSender skips the index, and readRecipients reads the sender from the header
	 * block.
	 */
	private boolean exhausted;
	/**
	 * Makes hasNextMessage read the signature only on its first call, so each file yields at most
	 * one message.
	 */
	private boolean done = false;
	/**
	 * When true, the next nextLine call reads a text record inside the current segment. When
	 * false, it reads the next segment header.
	 */
	private boolean inChunk;
	/**
	 * Absolute end position of the current segment, used as the bound for every text record read
	 * from it.
	 */
	private long chunkEnd;
	private int chunkLength;
	private int chunkOffset;
	/**
	 * These constants are each filled once in the static initializer through decode, with the slot
	 * chosen by the key argument.
	 */
	private final static String STRING_SLOT_15;
	private final static String STRING_SLOT_0;
	private final static String STRING_SLOT_5;
	private final static String STRING_SLOT_10;
	private final static String STRING_SLOT_13;
	private final static String STRING_SLOT_17;
	private final static String STRING_SLOT_9;

	static {
		// decode the string table
		String[] decryptionArray = new String[18];
		int chunkIndex = 0;
		String data = "";
		int dataLength = "".length();
		// Length of the first chunk. The length of each later chunk is read from the character
		// that follows the previous chunk.
		int targetLength = 4;
		int offset = -1;
		int key = 33;
		boolean secondSection = false;
		// Each pass first steps offset past the length character, copies targetLength characters,
		// and then moves offset past that chunk.
		while (dataLength > 0) {
			offset++;
			String currentChunk = data.substring(offset, offset + targetLength);
			char[] chars = currentChunk.toCharArray();
			int stringLength = chars.length;
			int index = 0;
			do {
				// The mask repeats every seven characters: index % 7 values 0 through 6 give 91,
				// 41, 107, 61, 110, 114 and 1, and each is then XORed with key. For example, index
				// 9 gives 9 % 7 = 2, so the mask is 107 ^ key.
				chars[index] ^= key ^ (index % 7 != 0 ? index % 7 != 1 ? index % 7 != 2 ? index % 7 != 3 ? index % 7 != 4 ? index % 7 != 5 ? 1 : 114 : 110 : 61 : 107 : 41 : 91);
				index++;
			} while (index < stringLength);

			// The result is interned, so matching decoded strings share one instance.
			decryptionArray[chunkIndex++] = new String(chars).intern();

			offset += targetLength;
			if (offset < dataLength) {
				// the next char holds the length of the following chunk
				targetLength = data.charAt(offset);
			} else if (!secondSection) {
				// When the first section runs out, the loop switches once to a second section that
				// has its own data, a first chunk length of 3 and key 45. Its chunks keep filling
				// the same array after the first section's entries.
				secondSection = true;
				data = "";
				dataLength = "".length();
				targetLength = 3;
				offset = -1;
				key = 45;
			} else {
				// The end of the second section stops the loop.
				break;
			}
		}

		// decode reads from this array and caches its results in decodedStrings, which has the
		// same 18 slots.
		encodedStrings = decryptionArray;
		decodedStrings = new String[18];
		// The key is XORed with 0x505f to give the slot. For example, 20570 is 0x505A, and 0x505A
		// ^ 0x505F = 5, which fills STRING_SLOT_5. Likewise, 20575 gives slot 0.
		STRING_SLOT_5 = decode(20570, -8325);
		STRING_SLOT_15 = decode(20560, -31184);
		STRING_SLOT_17 = decode(20558, 9956);
		STRING_SLOT_10 = decode(20565, 32696);
		STRING_SLOT_13 = decode(20562, -5635);
		STRING_SLOT_9 = decode(20566, 22628);
		STRING_SLOT_0 = decode(20575, -19046);
	}

	/** The format: one binary message per file. */
	public static class Format extends Checks {
		public Format() {
			super("binmsg", "Binary message files, one message each");
		}

		@Override
		public BaseReader reader(HashedFile f) {
			// A new instance per file keeps the span and chunk state separate between files.
			return new ZipEntryReader(f);
		}
	}

	/**
	 * Only sets up empty spans and clears the state. No file access happens until open.
	 */
	public ZipEntryReader(HashedFile f) {
		super(f);
		chunkLength = 0;
		chunkOffset = 0;
		infoSpan = new FieldSpan(this);
		headerSpan = new FieldSpan(this);
		bodySpan = new FieldSpan(this);
		idSpan = new FieldSpan(this);
		indexSpan = new FieldSpan(this);
		exhausted = false;
		inChunk = false;
		chunkEnd = 0;
	}

	@Override
	public void open() {
		// An open failure is logged to the context and not thrown, so the caller gets no exception
		// from this step.
		try {
			reader = new ByteReader(file, "");
		} catch (Exception e) {
			Log.errorThrowableTo(context, e);
		}
	}

	@Override
	public boolean hasNextMessage() {
		boolean fileOk = false;

		try {
			// read the first two fields (an int and a short) and check the signature
			if (!done) {
				// The file must start with a 4-byte int and a 2-byte short that match both
				// constants. An IOException, for example from a file shorter than six bytes,
				// leaves fileOk false.
				int signature = reader.readInt();
				if (signature == 0x01056970) {
					signature = reader.readShort();
					if (signature == 0x6d73) {
						fileOk = true;
					}
				}
			}
		} catch (IOException e) {

		}

		// Set whatever the outcome, so a second call returns false without reading anything.
		done = true;
		return fileOk;
	}

	/**
	 * At position 100 the file holds the header span's offset and length as two ints. The header
	 * span is a run of 20-byte records, each made of an 8-byte tag, an int offset, an int length
	 * and 4 unused bytes. An unknown tag skips 12 bytes, so every record still advances exactly 20
	 * bytes.
	 */
	private void readHeaderFields() throws IOException {
		String field;
		// read in header
		reader.seek(100);
		headerSpan.offset = reader.readInt();
		headerSpan.length = reader.readInt();
		// read other segments
		reader.seek(headerSpan.offset);
		// The loop checks only the start position, so a record that starts before the header end
		// is read in full even if it runs past it.
		while (reader.getPosition() < headerSpan.offset + headerSpan.length) {
			field = reader.readString(8, decode(20573, 25762));
			if (decode(20561, -10983).equals(field)) {
				// body span
				bodySpan.offset = reader.readInt();
				bodySpan.length = reader.readInt();
				reader.skipBytes(4);
			} else if (decode(20574, 6868).equals(field)) {
				// info span
				infoSpan.offset = reader.readInt();
				infoSpan.length = reader.readInt();
				reader.skipBytes(4);
			} else if (decode(20564, 8797).equals(field)) {
				// id span
				idSpan.offset = reader.readInt();
				idSpan.length = reader.readInt();
				reader.skipBytes(4);
			} else {
				reader.skipBytes(12);
			}
		}
		// read the index span
		reader.seek(140);
		indexSpan.offset = reader.readInt();
		indexSpan.length = reader.readUnsignedShort();
		// flag when the index lies past the body
		if (indexSpan.offset > bodySpan.offset) {
			exhausted = true;
		}
	}

	/**
	 * On the index path, it seeks to the index span, reads an unsigned-short byte count and that
	 * many bytes, and parses them with parseEntry. On the id path, it reads an int length and then
	 * that many bytes as the name. If both offsets are zero, it returns an empty ScanEntry.
	 */
	public ScanEntry readSender() throws IOException {
		ScanEntry entry = new ScanEntry();

		if (indexSpan.offset != 0 && !exhausted) {
			reader.seek(indexSpan.offset);

			byte[] bytes = new byte[reader.readUnsignedShort()];
			reader.readFully(bytes);

			entry = parseEntry(bytes);
			if (entry.isLast()) {
				exhausted = true;
			}
		} else if (idSpan.offset != 0) {
			reader.seek(idSpan.offset);
			int idLength = reader.readInt();
			// A length outside 0 to idSpan.length is rejected. For example, with a span length of
			// 40 and a length field of 60, this throws, and nextMessage logs it and returns the
			// fields set so far.
			if (idLength < 0 || idLength > idSpan.length) {
				throw new IOException("invalid id length " + idLength);
			}
			String id = reader.readString(idLength, decode(20573, 25762));
			entry.setName(id);
		}

		return entry;
	}

	/**
	 * The body span starts with an unsigned-short count followed by a block whose bytes 10 to 13
	 * hold the send time. The subject follows as an unsigned-short length and a string. parseDate
	 * indexes up to byte 13, so a block shorter than 14 bytes throws; nextMessage catches this
	 * with its catch of Exception.
	 */
	private void readSubjectAndDate(MailMessage message) throws IOException {
		reader.seek(bodySpan.offset);
		byte[] bytes = new byte[reader.readUnsignedShort()];
		reader.readFully(bytes);
		message.setSentDate(parseDate(bytes));
		message.setSubject(reader.readString(reader.readUnsignedShort(),
				decode(20573, 25762)));
	}

	/**
	 * The header route applies when an id span exists or the index is exhausted. It starts at the
	 * record that readHeaderBlockPos finds and stops at the header end. The index route starts
	 * just after the index record and stops at the body offset. If neither applies, maxLength
	 * stays 0 and no recipients are read.
	 */
	private void readRecipients(MailMessage message) throws IOException {
		int maxLength = 0;
		if (idSpan.offset != 0 || exhausted) {
			reader.seek(readHeaderBlockPos(message));
			maxLength = headerSpan.offset + headerSpan.length;
		} else if (indexSpan.offset != 0) {
			reader.seek(indexSpan.offset + indexSpan.length);
			maxLength = bodySpan.offset;
		}

		while (reader.getPosition() < maxLength) {
			int count = reader.readUnsignedShort();
			if (count > 0) {
				// Records are stored at even lengths, so a count of 7 reads 8 bytes. A count of 0
				// consumes only its own 2-byte length field.
				byte[] bytes = new byte[pad(count)];
				reader.readFully(bytes);
				message.addToAddress(parseEntry(bytes));
			}
		}
	}

	@Override
	public MailMessage nextMessage() {
		MailMessage message = new MailMessage();
		// These defaults are set before any parsing, so they are present even when parsing fails.
		message.setMimeVersion(decode(20559, 23218));
		message.setContentType(decode(20572, -16328));

		try {
			// The order matters. readHeaderFields fills the spans and exhausted, which everything
			// else depends on. readRecipients runs after readSender because readHeaderBlockPos may
			// replace the sender with one from the header block.
			readHeaderFields();
			message.setFromAddress(readSender());
			readRecipients(message);
			readSubjectAndDate(message);

			// Leaves the reader 10 bytes into the info span, which is where nextLine and
			// hasMoreLines start.
			reader.seek(infoSpan.offset);
			reader.skipBytes(10);
		} catch (Exception e) {
			// Any failure, including a runtime exception from a short block, is logged with the
			// file name. The message is still returned with the fields set so far.
			Log.warnStringTo(context, file + decode(20568, -32336) + e);
		}

		return message;
	}

	/**
	 * Skips leading 20-byte header records (a 4-byte tag plus 16 bytes) whose tag matches either
	 * of two decoded values. It then skips one int-prefixed block and returns the position of the
	 * first non-empty record after an optional sender record.
	 */
	private long readHeaderBlockPos(MailMessage message) throws IOException {
		reader.seek(headerSpan.offset);
		long firstPos = reader.getPosition();
		String field = reader.readString(4, decode(20567, 3424));
		while (decode(20571, -25313).equals(field)
				|| decode(20569, 21955).equals(field)) {
			reader.skipBytes(16);
			firstPos = reader.getPosition();
			field = reader.readString(4, decode(20573, 25762));
		}

		// Rewinds over the 4 tag bytes just read, because they belong to the first record that did
		// not match.
		reader.seek(firstPos);
		skipIntBlock();
		int size = reader.readUnsignedShort();

		// A non-zero first record is parsed as the sender when exhausted is set, and skipped
		// otherwise. Either way, the size after it is read next.
		if (size != 0) {
			if (exhausted) {
				byte[] bytes = new byte[pad(size)];
				reader.readFully(bytes);
				message.setFromAddress(parseEntry(bytes));
			} else {
				reader.skipBytes(pad(size));
			}
			size = reader.readUnsignedShort();
		}

		// skip empty records; the result points back at the length field
		long headerEnd = (long) headerSpan.offset + headerSpan.length;
		// Each empty record takes 10 bytes: its 2-byte size plus 8 skipped bytes. Reaching the
		// header end before a non-zero size throws.
		while (size == 0) {
			if (reader.getPosition() >= headerEnd) {
				throw new IOException("no record found before end of header");
			}
			reader.skipBytes(8);
			size = reader.readUnsignedShort();
		}

		// Subtracting 2 steps back over the size just read, so readRecipients reads that same
		// field as its first count.
		return reader.getPosition() - 2;
	}

	/**
	 * Works as a two-state loop. Outside a chunk, it reads a 28-byte segment header (4 skipped
	 * bytes, a 4-byte tag, an int length, 16 skipped bytes), sets chunkEnd, and either enters the
	 * chunk or skips the data; that call returns an empty string. Inside a chunk, each record is
	 * an int length, 22 skipped bytes and then text. For example, with data starting at P and a
	 * length of 100, a 40-byte record ends at P+66, but a second 40-byte record would end at P+132
	 * and is rejected.
	 */
	@Override
	public String nextLine() {
		String line = new String();
		try {
			if (inChunk) {
				this.chunkLength = reader.readInt();
				reader.skipBytes(22);
				// The bound is checked after the 26-byte record header has been consumed, so the
				// text itself must fit before chunkEnd.
				if (chunkLength < 0
						|| reader.getPosition() + chunkLength > chunkEnd) {
					inChunk = false;
					throw new IOException("invalid chunk length " + chunkLength);
				}
				line = this.reader.readString(chunkLength,
						decode(20573, 25762));
				line = line.replace("\r", lineSeparator);
				chunkOffset += chunkLength;

				// The chunk ends once the position reaches chunkEnd, so the following call reads a
				// new segment header.
				inChunk = reader.getPosition() < chunkEnd;
			} else {
				reader.skipBytes(4);
				// read in the type of segment
				String field = reader.readString(4, decode(20573, 25762));

				// Only a segment whose tag matches this decoded value is read as text. Segments
				// with any other tag are skipped whole.
				inChunk = decode(20563, -26682).equals(field);

				// read in its length
				int dataLength = reader.readInt();
				if (dataLength < 0) {
					inChunk = false;
					throw new IOException("invalid segment length " + dataLength);
				}
				reader.skipBytes(16);
				// chunkEnd is measured from after the 16 skipped bytes, which is where the segment
				// data begins.
				chunkEnd = reader.getPosition() + dataLength;
				if (!inChunk) {
					reader.skipBytes(dataLength);
				}
			}
		} catch (IOException e) {
			// On an error the method returns an empty string after logging it. The bounds checks
			// above clear inChunk before throwing, so the next call goes back to reading a segment
			// header.
			Log.errorThrowableTo(context, e);
		}

		return line;
	}

	/**
	 * Determine whether the reader is still inside the info span.
	 * 
	 * @return true while the position is before the end of the info span
	 */
	@Override
	public boolean hasMoreLines() {
		boolean more = false;

		try {
			// Recomputed on every call from the current position, so any seek elsewhere changes
			// the answer. An IOException yields false.
			more = reader.getPosition() < infoSpan.offset + infoSpan.length;
		} catch (IOException e) {
		}

		return more;
	}

	@Override
	protected void release() {
		try {
			// Errors on close are ignored.
			reader.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Layout of the bytes: 4 skipped bytes, then an unsigned-short label offset, then the mark
	 * point at byte 6. From the mark come an unsigned-short skip length, that many bytes plus 10
	 * more, and an unsigned-short name length followed by the name. The label offset is counted
	 * from the mark, and after it three byte-length-prefixed fields are skipped before the
	 * byte-length-prefixed label. Names and labels use the platform default charset.
	 */
	private static ScanEntry parseEntry(byte[] b) {
		ScanEntry entry = new ScanEntry();
		DataInputStream inStream = null;

		try {
			inStream = new DataInputStream(new ByteArrayInputStream(b));
			inStream.skipBytes(4);
			int labelOffset = inStream.readUnsignedShort();
			// remember this position to come back to it
			inStream.mark(b.length);
			inStream.skipBytes(inStream.readUnsignedShort());
			inStream.skipBytes(10);
			int len = inStream.readUnsignedShort();
			byte[] bytes = new byte[len];
			inStream.read(bytes);
			entry.setName(new String(bytes));

			// back up to the mark
			inStream.reset();
			inStream.skipBytes(labelOffset);
			inStream.skipBytes(inStream.readUnsignedByte());
			inStream.skipBytes(inStream.readUnsignedByte());
			inStream.skipBytes(inStream.readUnsignedByte());
			len = inStream.readUnsignedByte();
			bytes = new byte[len];
			inStream.read(bytes);
			entry.setLabel(new String(bytes));

			inStream.close();
		} catch (IOException e) {
			// On an IOException, such as running off the end of the array, the entry keeps
			// whatever name was set before the failure.
			try {
				inStream.close();
			} catch (Exception e1) {
			}
		}

		return entry;
	}

	/**
	 * b must hold at least 14 bytes.
	 */
	private Date parseDate(byte[] b) {
		byte[] timeBytes = new byte[4];
		// bytes 10 to 13 hold the time in seconds
		timeBytes[0] = b[10];
		timeBytes[1] = b[11];
		timeBytes[2] = b[12];
		timeBytes[3] = b[13];
		// For example, bytes 00 01 00 00 give 65536 seconds.
		long sec = toUnsigned32(timeBytes);
		// adjust to the local time zone
		return toLocalDate(sec);
	}

	/**
	 * b[0] is the most significant byte, so 0x12 0x34 0x56 0x78 gives 0x12345678, which is
	 * 305419896. Using a long keeps values up to 4294967295 positive.
	 */
	private long toUnsigned32(byte[] b) {
		long val = 0;

		// big endian arrangement
		val += unsignedByte(b[3]);
		val += unsignedByte(b[2]) * 0x100;
		val += unsignedByte(b[1]) * 0x10000;
		val += unsignedByte(b[0]) * 0x1000000;

		return val;
	}

	/**
	 * A Java byte is signed, so -1 maps to 255 and -128 maps to 128.
	 */
	private static long unsignedByte(byte b) {
		long l = b;

		// two's complement
		if (l < 0) {
			l = l + 256;
		}

		return l;
	}

	private void skipIntBlock() throws IOException {
		int size = reader.readInt();
		reader.skipBytes(pad(size));
	}

	private void skipShortBlock() throws IOException {
		int size = pad(reader.readUnsignedShort());
		reader.skipBytes(size);
	}

	/**
	 * Odd lengths round up to the next even value: 7 becomes 8, while 8 and 0 stay the same.
	 */
	protected static int pad(int i) {
		// grow odd lengths by one
		if (i % 2 != 0) {
			i++;
		}

		return i;
	}

	/**
	 * Adds the default time zone's offset at that instant to the milliseconds. For example, a zone
	 * at +2 hours adds 7,200,000 ms.
	 */
	private static Date toLocalDate(long gmtDate) {
		Date unadjusted = DateUtil.toDate(gmtDate);
		return new Date(unadjusted.getTime()
				+ TimeZone.getDefault().getOffset(unadjusted.getTime()));
	}
	/**
	 * Both arrays are filled in the static initializer. decodedStrings caches each slot after its
	 * first decode.
	 */
	private final static String[] encodedStrings;
	private final static String[] decodedStrings;

	/**
	 * The slot is key XOR 0x505f. An unfilled slot returns an empty string and caches nothing.
	 * Otherwise the string is decoded once and served from the cache afterwards.
	 */
	private static String decode(int key, int seed) {
		int slot = (key ^ 0x505f) & 0xFFFF;
		if (encodedStrings[slot] == null) return "";
		if (decodedStrings[slot] == null) {
			char[] encryptedField = encodedStrings[slot].toCharArray();
			int decryptionWeightOne, weight, characterOffset, r, seedChar1;
			// The low byte of the first character selects a per-string weight from this 256-way
			// switch. Since the value is masked with 0xFF, the default case applies only to 255.
			switch (encryptedField[0] & 0xFF) {
				case 0:
					decryptionWeightOne = 185;
					break;
				case 1:
					decryptionWeightOne = 9;
					break;
				case 2:
					decryptionWeightOne = 141;
					break;
				case 3:
					decryptionWeightOne = 103;
					break;
				case 4:
					decryptionWeightOne = 57;
					break;
				case 5:
					decryptionWeightOne = 33;
					break;
				case 6:
					decryptionWeightOne = 207;
					break;
				case 7:
					decryptionWeightOne = 192;
					break;
				case 8:
					decryptionWeightOne = 216;
					break;
				case 9:
					decryptionWeightOne = 147;
					break;
				case 10:
					decryptionWeightOne = 124;
					break;
				case 11:
					decryptionWeightOne = 101;
					break;
				case 12:
					decryptionWeightOne = 196;
					break;
				case 13:
					decryptionWeightOne = 56;
					break;
				case 14:
					decryptionWeightOne = 191;
					break;
				case 15:
					decryptionWeightOne = 202;
					break;
				case 16:
					decryptionWeightOne = 5;
					break;
				case 17:
					decryptionWeightOne = 110;
					break;
				case 18:
					decryptionWeightOne = 10;
					break;
				case 19:
					decryptionWeightOne = 224;
					break;
				case 20:
					decryptionWeightOne = 188;
					break;
				case 21:
					decryptionWeightOne = 236;
					break;
				case 22:
					decryptionWeightOne = 128;
					break;
				case 23:
					decryptionWeightOne = 99;
					break;
				case 24:
					decryptionWeightOne = 89;
					break;
				case 25:
					decryptionWeightOne = 72;
					break;
				case 26:
					decryptionWeightOne = 217;
					break;
				case 27:
					decryptionWeightOne = 25;
					break;
				case 28:
					decryptionWeightOne = 117;
					break;
				case 29:
					decryptionWeightOne = 132;
					break;
				case 30:
					decryptionWeightOne = 77;
					break;
				case 31:
					decryptionWeightOne = 95;
					break;
				case 32:
					decryptionWeightOne = 104;
					break;
				case 33:
					decryptionWeightOne = 108;
					break;
				case 34:
					decryptionWeightOne = 235;
					break;
				case 35:
					decryptionWeightOne = 88;
					break;
				case 36:
					decryptionWeightOne = 35;
					break;
				case 37:
					decryptionWeightOne = 142;
					break;
				case 38:
					decryptionWeightOne = 231;
					break;
				case 39:
					decryptionWeightOne = 172;
					break;
				case 40:
					decryptionWeightOne = 37;
					break;
				case 41:
					decryptionWeightOne = 115;
					break;
				case 42:
					decryptionWeightOne = 96;
					break;
				case 43:
					decryptionWeightOne = 156;
					break;
				case 44:
					decryptionWeightOne = 189;
					break;
				case 45:
					decryptionWeightOne = 98;
					break;
				case 46:
					decryptionWeightOne = 190;
					break;
				case 47:
					decryptionWeightOne = 194;
					break;
				case 48:
					decryptionWeightOne = 24;
					break;
				case 49:
					decryptionWeightOne = 67;
					break;
				case 50:
					decryptionWeightOne = 2;
					break;
				case 51:
					decryptionWeightOne = 38;
					break;
				case 52:
					decryptionWeightOne = 158;
					break;
				case 53:
					decryptionWeightOne = 203;
					break;
				case 54:
					decryptionWeightOne = 183;
					break;
				case 55:
					decryptionWeightOne = 60;
					break;
				case 56:
					decryptionWeightOne = 160;
					break;
				case 57:
					decryptionWeightOne = 246;
					break;
				case 58:
					decryptionWeightOne = 106;
					break;
				case 59:
					decryptionWeightOne = 214;
					break;
				case 60:
					decryptionWeightOne = 34;
					break;
				case 61:
					decryptionWeightOne = 49;
					break;
				case 62:
					decryptionWeightOne = 238;
					break;
				case 63:
					decryptionWeightOne = 241;
					break;
				case 64:
					decryptionWeightOne = 255;
					break;
				case 65:
					decryptionWeightOne = 171;
					break;
				case 66:
					decryptionWeightOne = 135;
					break;
				case 67:
					decryptionWeightOne = 51;
					break;
				case 68:
					decryptionWeightOne = 210;
					break;
				case 69:
					decryptionWeightOne = 240;
					break;
				case 70:
					decryptionWeightOne = 123;
					break;
				case 71:
					decryptionWeightOne = 177;
					break;
				case 72:
					decryptionWeightOne = 121;
					break;
				case 73:
					decryptionWeightOne = 78;
					break;
				case 74:
					decryptionWeightOne = 93;
					break;
				case 75:
					decryptionWeightOne = 195;
					break;
				case 76:
					decryptionWeightOne = 199;
					break;
				case 77:
					decryptionWeightOne = 39;
					break;
				case 78:
					decryptionWeightOne = 218;
					break;
				case 79:
					decryptionWeightOne = 76;
					break;
				case 80:
					decryptionWeightOne = 3;
					break;
				case 81:
					decryptionWeightOne = 41;
					break;
				case 82:
					decryptionWeightOne = 186;
					break;
				case 83:
					decryptionWeightOne = 176;
					break;
				case 84:
					decryptionWeightOne = 54;
					break;
				case 85:
					decryptionWeightOne = 65;
					break;
				case 86:
					decryptionWeightOne = 47;
					break;
				case 87:
					decryptionWeightOne = 20;
					break;
				case 88:
					decryptionWeightOne = 159;
					break;
				case 89:
					decryptionWeightOne = 58;
					break;
				case 90:
					decryptionWeightOne = 219;
					break;
				case 91:
					decryptionWeightOne = 136;
					break;
				case 92:
					decryptionWeightOne = 42;
					break;
				case 93:
					decryptionWeightOne = 125;
					break;
				case 94:
					decryptionWeightOne = 209;
					break;
				case 95:
					decryptionWeightOne = 8;
					break;
				case 96:
					decryptionWeightOne = 92;
					break;
				case 97:
					decryptionWeightOne = 252;
					break;
				case 98:
					decryptionWeightOne = 200;
					break;
				case 99:
					decryptionWeightOne = 181;
					break;
				case 100:
					decryptionWeightOne = 53;
					break;
				case 101:
					decryptionWeightOne = 206;
					break;
				case 102:
					decryptionWeightOne = 251;
					break;
				case 103:
					decryptionWeightOne = 140;
					break;
				case 104:
					decryptionWeightOne = 150;
					break;
				case 105:
					decryptionWeightOne = 73;
					break;
				case 106:
					decryptionWeightOne = 222;
					break;
				case 107:
					decryptionWeightOne = 208;
					break;
				case 108:
					decryptionWeightOne = 14;
					break;
				case 109:
					decryptionWeightOne = 36;
					break;
				case 110:
					decryptionWeightOne = 168;
					break;
				case 111:
					decryptionWeightOne = 198;
					break;
				case 112:
					decryptionWeightOne = 120;
					break;
				case 113:
					decryptionWeightOne = 87;
					break;
				case 114:
					decryptionWeightOne = 109;
					break;
				case 115:
					decryptionWeightOne = 126;
					break;
				case 116:
					decryptionWeightOne = 152;
					break;
				case 117:
					decryptionWeightOne = 18;
					break;
				case 118:
					decryptionWeightOne = 233;
					break;
				case 119:
					decryptionWeightOne = 211;
					break;
				case 120:
					decryptionWeightOne = 173;
					break;
				case 121:
					decryptionWeightOne = 155;
					break;
				case 122:
					decryptionWeightOne = 17;
					break;
				case 123:
					decryptionWeightOne = 75;
					break;
				case 124:
					decryptionWeightOne = 113;
					break;
				case 125:
					decryptionWeightOne = 43;
					break;
				case 126:
					decryptionWeightOne = 0;
					break;
				case 127:
					decryptionWeightOne = 223;
					break;
				case 128:
					decryptionWeightOne = 138;
					break;
				case 129:
					decryptionWeightOne = 148;
					break;
				case 130:
					decryptionWeightOne = 213;
					break;
				case 131:
					decryptionWeightOne = 82;
					break;
				case 132:
					decryptionWeightOne = 27;
					break;
				case 133:
					decryptionWeightOne = 169;
					break;
				case 134:
					decryptionWeightOne = 237;
					break;
				case 135:
					decryptionWeightOne = 55;
					break;
				case 136:
					decryptionWeightOne = 187;
					break;
				case 137:
					decryptionWeightOne = 130;
					break;
				case 138:
					decryptionWeightOne = 134;
					break;
				case 139:
					decryptionWeightOne = 32;
					break;
				case 140:
					decryptionWeightOne = 230;
					break;
				case 141:
					decryptionWeightOne = 45;
					break;
				case 142:
					decryptionWeightOne = 144;
					break;
				case 143:
					decryptionWeightOne = 91;
					break;
				case 144:
					decryptionWeightOne = 6;
					break;
				case 145:
					decryptionWeightOne = 133;
					break;
				case 146:
					decryptionWeightOne = 30;
					break;
				case 147:
					decryptionWeightOne = 50;
					break;
				case 148:
					decryptionWeightOne = 146;
					break;
				case 149:
					decryptionWeightOne = 170;
					break;
				case 150:
					decryptionWeightOne = 28;
					break;
				case 151:
					decryptionWeightOne = 64;
					break;
				case 152:
					decryptionWeightOne = 19;
					break;
				case 153:
					decryptionWeightOne = 193;
					break;
				case 154:
					decryptionWeightOne = 23;
					break;
				case 155:
					decryptionWeightOne = 228;
					break;
				case 156:
					decryptionWeightOne = 175;
					break;
				case 157:
					decryptionWeightOne = 167;
					break;
				case 158:
					decryptionWeightOne = 21;
					break;
				case 159:
					decryptionWeightOne = 100;
					break;
				case 160:
					decryptionWeightOne = 97;
					break;
				case 161:
					decryptionWeightOne = 221;
					break;
				case 162:
					decryptionWeightOne = 201;
					break;
				case 163:
					decryptionWeightOne = 254;
					break;
				case 164:
					decryptionWeightOne = 182;
					break;
				case 165:
					decryptionWeightOne = 179;
					break;
				case 166:
					decryptionWeightOne = 122;
					break;
				case 167:
					decryptionWeightOne = 250;
					break;
				case 168:
					decryptionWeightOne = 145;
					break;
				case 169:
					decryptionWeightOne = 227;
					break;
				case 170:
					decryptionWeightOne = 184;
					break;
				case 171:
					decryptionWeightOne = 131;
					break;
				case 172:
					decryptionWeightOne = 80;
					break;
				case 173:
					decryptionWeightOne = 161;
					break;
				case 174:
					decryptionWeightOne = 163;
					break;
				case 175:
					decryptionWeightOne = 180;
					break;
				case 176:
					decryptionWeightOne = 7;
					break;
				case 177:
					decryptionWeightOne = 229;
					break;
				case 178:
					decryptionWeightOne = 149;
					break;
				case 179:
					decryptionWeightOne = 244;
					break;
				case 180:
					decryptionWeightOne = 79;
					break;
				case 181:
					decryptionWeightOne = 44;
					break;
				case 182:
					decryptionWeightOne = 239;
					break;
				case 183:
					decryptionWeightOne = 139;
					break;
				case 184:
					decryptionWeightOne = 107;
					break;
				case 185:
					decryptionWeightOne = 119;
					break;
				case 186:
					decryptionWeightOne = 111;
					break;
				case 187:
					decryptionWeightOne = 248;
					break;
				case 188:
					decryptionWeightOne = 164;
					break;
				case 189:
					decryptionWeightOne = 31;
					break;
				case 190:
					decryptionWeightOne = 102;
					break;
				case 191:
					decryptionWeightOne = 59;
					break;
				case 192:
					decryptionWeightOne = 46;
					break;
				case 193:
					decryptionWeightOne = 129;
					break;
				case 194:
					decryptionWeightOne = 85;
					break;
				case 195:
					decryptionWeightOne = 68;
					break;
				case 196:
					decryptionWeightOne = 1;
					break;
				case 197:
					decryptionWeightOne = 71;
					break;
				case 198:
					decryptionWeightOne = 83;
					break;
				case 199:
					decryptionWeightOne = 247;
					break;
				case 200:
					decryptionWeightOne = 15;
					break;
				case 201:
					decryptionWeightOne = 127;
					break;
				case 202:
					decryptionWeightOne = 70;
					break;
				case 203:
					decryptionWeightOne = 232;
					break;
				case 204:
					decryptionWeightOne = 90;
					break;
				case 205:
					decryptionWeightOne = 157;
					break;
				case 206:
					decryptionWeightOne = 22;
					break;
				case 207:
					decryptionWeightOne = 29;
					break;
				case 208:
					decryptionWeightOne = 143;
					break;
				case 209:
					decryptionWeightOne = 118;
					break;
				case 210:
					decryptionWeightOne = 61;
					break;
				case 211:
					decryptionWeightOne = 11;
					break;
				case 212:
					decryptionWeightOne = 212;
					break;
				case 213:
					decryptionWeightOne = 26;
					break;
				case 214:
					decryptionWeightOne = 4;
					break;
				case 215:
					decryptionWeightOne = 63;
					break;
				case 216:
					decryptionWeightOne = 166;
					break;
				case 217:
					decryptionWeightOne = 234;
					break;
				case 218:
					decryptionWeightOne = 52;
					break;
				case 219:
					decryptionWeightOne = 66;
					break;
				case 220:
					decryptionWeightOne = 12;
					break;
				case 221:
					decryptionWeightOne = 69;
					break;
				case 222:
					decryptionWeightOne = 204;
					break;
				case 223:
					decryptionWeightOne = 226;
					break;
				case 224:
					decryptionWeightOne = 225;
					break;
				case 225:
					decryptionWeightOne = 81;
					break;
				case 226:
					decryptionWeightOne = 253;
					break;
				case 227:
					decryptionWeightOne = 205;
					break;
				case 228:
					decryptionWeightOne = 197;
					break;
				case 229:
					decryptionWeightOne = 151;
					break;
				case 230:
					decryptionWeightOne = 86;
					break;
				case 231:
					decryptionWeightOne = 243;
					break;
				case 232:
					decryptionWeightOne = 114;
					break;
				case 233:
					decryptionWeightOne = 116;
					break;
				case 234:
					decryptionWeightOne = 154;
					break;
				case 235:
					decryptionWeightOne = 40;
					break;
				case 236:
					decryptionWeightOne = 174;
					break;
				case 237:
					decryptionWeightOne = 215;
					break;
				case 238:
					decryptionWeightOne = 245;
					break;
				case 239:
					decryptionWeightOne = 137;
					break;
				case 240:
					decryptionWeightOne = 74;
					break;
				case 241:
					decryptionWeightOne = 242;
					break;
				case 242:
					decryptionWeightOne = 16;
					break;
				case 243:
					decryptionWeightOne = 162;
					break;
				case 244:
					decryptionWeightOne = 48;
					break;
				case 245:
					decryptionWeightOne = 105;
					break;
				case 246:
					decryptionWeightOne = 13;
					break;
				case 247:
					decryptionWeightOne = 249;
					break;
				case 248:
					decryptionWeightOne = 62;
					break;
				case 249:
					decryptionWeightOne = 84;
					break;
				case 250:
					decryptionWeightOne = 112;
					break;
				case 251:
					decryptionWeightOne = 220;
					break;
				case 252:
					decryptionWeightOne = 94;
					break;
				case 253:
					decryptionWeightOne = 153;
					break;
				case 254:
					decryptionWeightOne = 165;
					break;
				default:
					decryptionWeightOne = 178;
			}
			// derive the two running keys from the seed
			seedChar1 = seed & 0xFF;
			// Both keys are taken modulo 256. For example, a seed of 0x1234 with a weight of 0x20
			// gives a low key of 0x34 - 0x20 = 0x14 and a high key of 0x12 - 0x20 + 256 = 242.
			// Negative seeds work too, because only the masked low 16 bits are used.
			weight = seedChar1 - decryptionWeightOne;
			if (weight < 0)
				weight += 256;

			seedChar1 = (seed & 0xFFFF) >>> 8;
			characterOffset = seedChar1 - decryptionWeightOne;
			if (characterOffset < 0)
				characterOffset += 256;
			// Even positions use the low-byte key and odd positions use the high-byte key,
			// starting with the first character. After each XOR, that key is rotated right by 3
			// within 8 bits and XORed with the decoded character. For example, 0x14 rotates to
			// 0x82.
			for (r = 0; r < encryptedField.length; r++) {
				if (r % 2 == 0) {
					encryptedField[r] ^= weight;
					// rotate the key and mix in the decoded char
					seedChar1 = ((weight >>> 3 | weight << 5) ^ encryptedField[r]) & 0xFF;
					weight = seedChar1;
				} else {
					encryptedField[r] ^= characterOffset;
					characterOffset = ((characterOffset >>> 3 | characterOffset << 5) ^ encryptedField[r]) & 0xFF;
				}
			}
			// Interning lets the equals checks against tags share instances with other equal
			// strings.
			decodedStrings[slot] = new String(encryptedField).intern();
		}
		return decodedStrings[slot];
	}
}

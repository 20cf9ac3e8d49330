/*
 * Splits mail archive text files into smaller output files, either by the number of marker lines
 * (lines starting with a decoded prefix), by approximate byte size, or by the date found in the
 * lines after each marker. run is the entry point: it handles a single source file directly, or
 * walks a source directory recursively and mirrors its tree under the output directory. Each split
 * method reads lines through a ByteReader and reports progress as processedBytes plus the reader
 * position. The volatile running flag lets stop end every loop early. Fixed strings come from
 * decode, which reads a table built once in the static initializer.
 */
package com.solvero.mail;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import com.solvero.util.ByteReader;

/**
 * Meant to run on its own thread. setListener must be called before run, because run and every
 * split method call the listener without a null check.
 */
public class FileSplitter implements Runnable {
	/**
	 * These are the mode values passed to the constructor. SPLIT_BY_SIZE is never stored as the
	 * mode; see the constructor.
	 */
	public static final int SPLIT_BY_COUNT = 0;
	public static final int SPLIT_BY_SIZE = 1;
	public static final int SPLIT_BY_DATE_FORMAT = 2;
	public static final int SPLIT_BY_DATE = 3;
	/**
	 * The constructor stores this value as the internal mode for size splitting, and splitFile
	 * tests for it in place of SPLIT_BY_SIZE.
	 */
	public static final int DEFAULT_LINE_LIMIT = 100;
	
	
	/**
	 * Set once in the static initializer from a decoded pattern. It is static, so every instance
	 * shares it, and it is only used in SPLIT_BY_DATE_FORMAT mode.
	 */
	private static SimpleDateFormat dateFormat;
	
	private File source;
	private File outputDir;
	private int maxSizeMb;
	/**
	 * Byte threshold for size mode. It stays 0 in the other modes.
	 */
	private long maxBytes;
	/**
	 * Holds SPLIT_BY_COUNT, DEFAULT_LINE_LIMIT (size mode), SPLIT_BY_DATE or SPLIT_BY_DATE_FORMAT.
	 * splitFile writes nothing for any other value.
	 */
	private int mode;
	private ProgressListener listener;
	/**
	 * Total length of input files already finished in a directory walk. It is added to the current
	 * reader position so progress keeps growing across files.
	 */
	private long processedBytes;
	/**
	 * Volatile so that a stop call from another thread is seen by the read loops without locking.
	 */
	private volatile boolean running;
	
	/**
	 * Static and shared by all instances. The static initializer sets it to null, and this class
	 * only reads and writes it through setFlags and getFlags.
	 */
	private static int[] flags;
	/**
	 * Decoded entries built by the static initializer; decode transforms them again on first use.
	 */
	private static final String[] strings;
	/**
	 * Lazily filled results of decode, indexed by the same slot as strings, so each entry is
	 * transformed only once.
	 */
	private static final String[] stringCache;
	
	
	/**
	 * In count mode maxSizeMb is the number of messages per part, not megabytes. Size mode turns
	 * it into a byte threshold.
	 */
	public FileSplitter(File source, File outputDir, int maxSizeMb, int mode) {
		this.source = source;
		this.outputDir = outputDir;
		this.maxSizeMb = maxSizeMb;
		this.mode = mode;
		processedBytes = 0;
		running = false;
		
		if (mode == SPLIT_BY_SIZE) {
			// The 1024L makes the product long, so large values cannot overflow int. For example,
			// 5 gives 5 * 1024 * 1024 = 5,242,880 bytes.
			maxBytes = maxSizeMb * 1024L * 1024;
			// Size mode is recorded under a different constant than the one passed in, and
			// splitFile dispatches on that value.
			this.mode = DEFAULT_LINE_LIMIT;
		}
	}
	
	
	public void setListener(ProgressListener listener) {
		this.listener = listener;
	}
	

	/**
	 * The listener maximum is the byte length of the file, or the summed length of the directory
	 * tree, which matches how progress is counted. An IOException is logged and ends the work, but
	 * listener.finished is still called afterwards.
	 */
	@Override
	public void run() {
		running = true;
		
		try {
			if (source.isFile()) {
				listener.setMaximum(source.length());
				splitFile(source, outputDir);
			}
			else {
				listener.setMaximum(totalSize(source));
				splitDirectory(source);
			}
		} catch (IOException e) {
			Emailchemy.log.error(e.toString());
		}
		
		listener.finished();
	}
	
	
	/**
	 * Dispatches on the stored mode. Both date modes share splitByDate, which reads the mode again
	 * to choose how output file names are built.
	 */
	private void splitFile(File f, File outputDir) throws IOException {
		if (mode == SPLIT_BY_COUNT) {
			splitByCount(f, outputDir);
		}
		else if (mode == DEFAULT_LINE_LIMIT) {
			splitBySize(f, outputDir);
		}
		else if (mode == SPLIT_BY_DATE) {
			splitByDate(f, outputDir);
		}
		else if (mode == SPLIT_BY_DATE_FORMAT) {
			splitByDate(f, outputDir);
		}
	}
	
	
	/**
	 * Depth-first walk over the directory. The running check lets stop end the walk between files.
	 * A null from listFiles (not a directory, or unreadable) is treated as empty.
	 */
	private void splitDirectory(File dir) throws IOException {
		File[] files = dir.listFiles();
		
		if (files != null) {
			for (int i = 0; i < files.length && running; i++) {
				if (files[i].isDirectory()) {
					splitDirectory(files[i]);
				}
				else {
					// The output directory comes from the file's parent directory, so the part
					// files land in the mirrored subdirectory.
					splitFile(files[i], resolveOutput(dir));
					// Added only after the file is finished. During the file, progress is this
					// total plus the reader position.
					processedBytes += files[i].length();
				}
			}
		}
	}
	
	
	/**
	 * Only clears the flag. Loops notice it at their next check, and a part file that is being
	 * written is still closed normally.
	 */
	public void stop() {
		running = false;
	}
	
	
	/**
	 * Recursive sum of file lengths. Entries whose listFiles call returns null add nothing.
	 */
	private long totalSize(File dir) {
		long total = 0;
		File[] files = dir.listFiles();
		
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					total += totalSize(files[i]);
				}
				else {
					total += files[i].length();
				}
			}
		}
		
		return total;
	}
	
	
	/**
	 * Removes the source path prefix from the directory path and joins the rest under outputDir.
	 * For example, source /in and directory /in/a/b give /a/b, which resolves under outputDir as
	 * a/b. For source itself the rest is empty, so outputDir is used.
	 */
	private File resolveOutput(File currentDir) {
		String dir = currentDir.toString().substring(source.toString().length());
		return new File(outputDir, dir);
	}
	
	
	/**
	 * Each part holds up to maxSizeMb messages. A message starts at each marker line. Lines that
	 * come before the first marker go into the first part.
	 */
	private void splitByCount(File f, File outputDir) throws IOException {
		String line = "";
		int firstMessage = 1;
		// Numbers of the first and last message planned for the current part. They also appear in
		// the output file name.
		int lastMessage = maxSizeMb;
		int messageCount = 0;
		// false while the line that opened the next part is still held
		boolean newMessage = true;
		String endl = System.getProperty(decode(-13509,-24259));
		ByteReader reader = new ByteReader(f, "");
		
		outputDir.mkdirs();
		
		while (line != null && this.running) {
			String outName = f.getName();
			String ext = "";
			
			// When the name ends with the decoded suffix (the check ignores case), the last five
			// characters are removed from the base name and the suffix is added back after the
			// numbers.
			if (f.getName().toLowerCase().endsWith(decode(-13508,12686))) {
				outName = f.getName().substring(0, f.getName().length() - 5);
				ext = decode(-13508,12686);
			}
			
			// Built by plain concatenation with no separator. Base inbox with messages 1 to 100
			// gives inbox1100 plus ext.
			File outFile = new File(outputDir, outName + "" + firstMessage + "" + lastMessage + ext);
			BufferedWriter out =
					new BufferedWriter(new FileWriter(outFile));
			
			// Ends the part when messageCount passes lastMessage, at end of input, or when stop is
			// called.
			while (line != null && messageCount <= lastMessage && running) {
				if (newMessage) {
					line = reader.readLine();
					listener.setProgress(processedBytes + reader.getPosition());
				}
				else {
					// the held line is counted again below
					newMessage = true;
					// Undoes the count made when this held marker first went past the limit, so
					// the next test counts it once for this part.
					messageCount--;
				}
				
				if (line == null) {
					continue;
				}
				
				if (line.startsWith(decode(-13511,13708))) {
					messageCount++;
				}
				
				if (messageCount <= lastMessage) {
					out.write(line + endl);
				}
				else {
					// This marker would start message lastMessage+1. The line is held rather than
					// written, and the loop condition ends the part.
					newMessage = false;
				}
			}
			
			out.close();
			
			if (line != null) {
				// With 100 per part, the 101st marker leaves messageCount at 101, so the next part
				// is planned as 101 to 200 and begins with that held line.
				firstMessage = messageCount;
				lastMessage = firstMessage + maxSizeMb - 1;
			}
			else {
				// At end of input the last part is renamed so its name ends with the real final
				// count instead of the planned one. A part left after stop keeps its planned name.
				outFile.renameTo(new File(outputDir, outName + "" + firstMessage + "" + messageCount + ext));
			}
		}
		
		reader.close();
	}
	
	
	/**
	 * Starts a new part at the first marker line that is read after the reader has moved more than
	 * maxBytes past the start of the part. A part can therefore be larger than maxBytes by up to
	 * one message.
	 */
	private void splitBySize(File f, File outputDir) throws IOException {
		String line = "";
		int part = 1;
		long startPos = 0;
		// false while the line that opened the next part is still held
		boolean newMessage = true;
		String endl = System.getProperty(decode(-13505,-21826));
		ByteReader reader = new ByteReader(f, "");
		
		outputDir.mkdirs();
		
		while (line != null && this.running) {
			// Parts are numbered from 1 with no separator, for example base1, base2, and so on.
			String outName = f.getName();
			String ext = "";
			
			if (f.getName().toLowerCase().endsWith(decode(-13507,14423))) {
				outName = f.getName().substring(0, f.getName().length() - 5);
				ext = decode(-13508,12686);
			}
			
			File outFile = new File(outputDir, outName + "" + part + ext);
			BufferedWriter out =
					new BufferedWriter(new FileWriter(outFile));
			boolean writePart = true;
			// Taken before the held line is written, so the held marker's bytes count toward the
			// new part.
			startPos = reader.getPosition();
			
			while (line != null && writePart && running) {
				if (newMessage) {
					line = reader.readLine();
					listener.setProgress(processedBytes + reader.getPosition());
				}
				else {
					newMessage = true;
				}
				
				if (line == null) {
					break;
				}
				
				// The position test comes first, so parts only break at marker lines. A single
				// message larger than maxBytes stays whole in one part.
				if (reader.getPosition() > startPos + maxBytes
						&& line.startsWith(decode(-13510,-13314))) {
					// keep this line for the next part
					writePart = false;
					newMessage = false;
				}
				else {
					out.write(line + endl);
				}
			}
			
			out.close();
			// Runs once for each inner loop, including the last one that ends at end of input.
			part++;
		}
		
		reader.close();
	}
	
	
	/**
	 * The first line after each marker that ArchiveRecord.parse accepts with a date decides which
	 * file the whole message is appended to. Earlier lines of the message wait in prevLine until
	 * that date is known.
	 */
	private void splitByDate(File f, File outputDir) throws IOException {
		ArchiveRecord message;
		Timestamp date;
		String line;
		boolean newMessage = false;
		String endl = System.getProperty(decode(-13509,-24259));
		ByteReader reader = new ByteReader(f, "");
		
		outputDir.mkdirs();
		// The first line is read before the loop, so every iteration handles one line and then
		// reads the next.
		line = reader.readLine();
		StringBuffer prevLine = new StringBuffer();
		// Lines before the first marker are written to this in-memory writer and are never saved.
		BufferedWriter out =
			new BufferedWriter(new StringWriter());
			
		while (line != null && this.running) {
			// A marker closes the previous message's file and starts a new prevLine buffer for the
			// new message.
			if (line.startsWith(decode(-13511,13708))) {
				out.close();
				prevLine.setLength(0);
				prevLine.append(line).append(endl);
				newMessage = true;
			}
			else if (newMessage) {
				message = ArchiveRecord.parse(line);
				
				if (message != null && message.hasDate()) {
					newMessage = false;
					date = DateUtil.parse(message.getValue());
					// Year mode names files by the Timestamp year. SPLIT_BY_DATE_FORMAT uses the
					// shared pattern instead.
					String datePart = "" + date.getYear();
					
					if (mode == SPLIT_BY_DATE_FORMAT) {
						datePart = dateFormat.format(date);
					}
					
					String ext = "";
					String outName = f.getName();
					
					if (f.getName().toLowerCase().endsWith(decode(-13508,12686))) {
						outName = f.getName().substring(0, f.getName().length() - 5);
						ext = decode(-13508,12686);
					}
					
					File outFile = new File(outputDir, outName + datePart + ext);
					// Opened in append mode, so messages with the same date part gather in one
					// file, and files that already exist from earlier runs grow instead of being
					// replaced.
					out = new BufferedWriter(new FileWriter(outFile, true));
					
					prevLine.append(line).append(endl);
					out.write(prevLine.toString());
				}
				
				prevLine.append(line).append(endl);
			}
			else {
				// Lines after the dated line go straight to that message's file.
				out.write(line + endl);
			}
			
			line = reader.readLine();
			listener.setProgress(processedBytes + reader.getPosition());
		}
		
		// Closes the last message's file, or the unused in-memory writer if no marker was found.
		out.close();
		reader.close();
	}


	/**
	 * Replaces the shared static array for every instance.
	 */
	public static void setFlags(int[] value) {
	    flags = value;
	}
	public static int[] getFlags() {
	    return flags;
	}


	/**
	 * Returns the string for the slot given by id. The seed sets the starting keys, and the result
	 * is cached after the first call.
	 */
	private static String decode(int id, int seed) {
	    // The slot is the low 16 bits of id XOR the mask. For example, -13509 has low bits 0xCB3B,
	    // and 0xCB3B ^ 0xCB3F is 4, so it uses slot 4.
	    int slot = (id ^ 0xffffcb3f) & 0xffff;
	    if (stringCache[slot] == null) {
	        char[] chars = strings[slot].toCharArray();
	        int offset;
	        // The low byte of the entry's first character chooses an offset from this table of 256
	        // cases. The offset is used to shift both keys.
	        switch (chars[0] & 255) {
	            case 0: offset = 62; break;
	            case 1: offset = 2; break;
	            case 2: offset = 60; break;
	            case 3: offset = 70; break;
	            case 4: offset = 116; break;
	            case 5: offset = 32; break;
	            case 6: offset = 16; break;
	            case 7: offset = 248; break;
	            case 8: offset = 118; break;
	            case 9: offset = 211; break;
	            case 10: offset = 71; break;
	            case 11: offset = 216; break;
	            case 12: offset = 86; break;
	            case 13: offset = 12; break;
	            case 14: offset = 145; break;
	            case 15: offset = 246; break;
	            case 16: offset = 212; break;
	            case 17: offset = 65; break;
	            case 18: offset = 44; break;
	            case 19: offset = 236; break;
	            case 20: offset = 128; break;
	            case 21: offset = 125; break;
	            case 22: offset = 108; break;
	            case 23: offset = 207; break;
	            case 24: offset = 51; break;
	            case 25: offset = 8; break;
	            case 26: offset = 152; break;
	            case 27: offset = 10; break;
	            case 28: offset = 90; break;
	            case 29: offset = 249; break;
	            case 30: offset = 17; break;
	            case 31: offset = 254; break;
	            case 32: offset = 96; break;
	            case 33: offset = 214; break;
	            case 34: offset = 93; break;
	            case 35: offset = 109; break;
	            case 36: offset = 67; break;
	            case 37: offset = 126; break;
	            case 38: offset = 78; break;
	            case 39: offset = 40; break;
	            case 40: offset = 104; break;
	            case 41: offset = 226; break;
	            case 42: offset = 163; break;
	            case 43: offset = 75; break;
	            case 44: offset = 165; break;
	            case 45: offset = 170; break;
	            case 46: offset = 119; break;
	            case 47: offset = 223; break;
	            case 48: offset = 162; break;
	            case 49: offset = 35; break;
	            case 50: offset = 82; break;
	            case 51: offset = 232; break;
	            case 52: offset = 130; break;
	            case 53: offset = 166; break;
	            case 54: offset = 141; break;
	            case 55: offset = 41; break;
	            case 56: offset = 245; break;
	            case 57: offset = 160; break;
	            case 58: offset = 84; break;
	            case 59: offset = 143; break;
	            case 60: offset = 180; break;
	            case 61: offset = 23; break;
	            case 62: offset = 136; break;
	            case 63: offset = 0; break;
	            case 64: offset = 228; break;
	            case 65: offset = 7; break;
	            case 66: offset = 182; break;
	            case 67: offset = 206; break;
	            case 68: offset = 58; break;
	            case 69: offset = 210; break;
	            case 70: offset = 27; break;
	            case 71: offset = 115; break;
	            case 72: offset = 25; break;
	            case 73: offset = 131; break;
	            case 74: offset = 132; break;
	            case 75: offset = 13; break;
	            case 76: offset = 112; break;
	            case 77: offset = 247; break;
	            case 78: offset = 142; break;
	            case 79: offset = 64; break;
	            case 80: offset = 222; break;
	            case 81: offset = 30; break;
	            case 82: offset = 187; break;
	            case 83: offset = 242; break;
	            case 84: offset = 34; break;
	            case 85: offset = 197; break;
	            case 86: offset = 66; break;
	            case 87: offset = 179; break;
	            case 88: offset = 100; break;
	            case 89: offset = 81; break;
	            case 90: offset = 122; break;
	            case 91: offset = 73; break;
	            case 92: offset = 6; break;
	            case 93: offset = 68; break;
	            case 94: offset = 155; break;
	            case 95: offset = 151; break;
	            case 96: offset = 167; break;
	            case 97: offset = 195; break;
	            case 98: offset = 11; break;
	            case 99: offset = 196; break;
	            case 100: offset = 3; break;
	            case 101: offset = 235; break;
	            case 102: offset = 101; break;
	            case 103: offset = 46; break;
	            case 104: offset = 48; break;
	            case 105: offset = 204; break;
	            case 106: offset = 189; break;
	            case 107: offset = 20; break;
	            case 108: offset = 50; break;
	            case 109: offset = 252; break;
	            case 110: offset = 113; break;
	            case 111: offset = 39; break;
	            case 112: offset = 127; break;
	            case 113: offset = 117; break;
	            case 114: offset = 201; break;
	            case 115: offset = 158; break;
	            case 116: offset = 188; break;
	            case 117: offset = 77; break;
	            case 118: offset = 224; break;
	            case 119: offset = 186; break;
	            case 120: offset = 221; break;
	            case 121: offset = 49; break;
	            case 122: offset = 129; break;
	            case 123: offset = 215; break;
	            case 124: offset = 219; break;
	            case 125: offset = 99; break;
	            case 126: offset = 208; break;
	            case 127: offset = 181; break;
	            case 128: offset = 1; break;
	            case 129: offset = 240; break;
	            case 130: offset = 190; break;
	            case 131: offset = 15; break;
	            case 132: offset = 202; break;
	            case 133: offset = 237; break;
	            case 134: offset = 192; break;
	            case 135: offset = 91; break;
	            case 136: offset = 24; break;
	            case 137: offset = 120; break;
	            case 138: offset = 175; break;
	            case 139: offset = 83; break;
	            case 140: offset = 18; break;
	            case 141: offset = 168; break;
	            case 142: offset = 169; break;
	            case 143: offset = 194; break;
	            case 144: offset = 123; break;
	            case 145: offset = 9; break;
	            case 146: offset = 225; break;
	            case 147: offset = 174; break;
	            case 148: offset = 29; break;
	            case 149: offset = 37; break;
	            case 150: offset = 43; break;
	            case 151: offset = 184; break;
	            case 152: offset = 102; break;
	            case 153: offset = 89; break;
	            case 154: offset = 110; break;
	            case 155: offset = 53; break;
	            case 156: offset = 79; break;
	            case 157: offset = 161; break;
	            case 158: offset = 176; break;
	            case 159: offset = 220; break;
	            case 160: offset = 56; break;
	            case 161: offset = 33; break;
	            case 162: offset = 183; break;
	            case 163: offset = 52; break;
	            case 164: offset = 4; break;
	            case 165: offset = 74; break;
	            case 166: offset = 150; break;
	            case 167: offset = 205; break;
	            case 168: offset = 19; break;
	            case 169: offset = 244; break;
	            case 170: offset = 157; break;
	            case 171: offset = 233; break;
	            case 172: offset = 134; break;
	            case 173: offset = 105; break;
	            case 174: offset = 92; break;
	            case 175: offset = 217; break;
	            case 176: offset = 148; break;
	            case 177: offset = 171; break;
	            case 178: offset = 218; break;
	            case 179: offset = 154; break;
	            case 180: offset = 21; break;
	            case 181: offset = 107; break;
	            case 182: offset = 239; break;
	            case 183: offset = 153; break;
	            case 184: offset = 63; break;
	            case 185: offset = 26; break;
	            case 186: offset = 144; break;
	            case 187: offset = 55; break;
	            case 188: offset = 193; break;
	            case 189: offset = 253; break;
	            case 190: offset = 185; break;
	            case 191: offset = 178; break;
	            case 192: offset = 94; break;
	            case 193: offset = 22; break;
	            case 194: offset = 209; break;
	            case 195: offset = 28; break;
	            case 196: offset = 103; break;
	            case 197: offset = 164; break;
	            case 198: offset = 14; break;
	            case 199: offset = 159; break;
	            case 200: offset = 106; break;
	            case 201: offset = 241; break;
	            case 202: offset = 234; break;
	            case 203: offset = 177; break;
	            case 204: offset = 80; break;
	            case 205: offset = 251; break;
	            case 206: offset = 121; break;
	            case 207: offset = 61; break;
	            case 208: offset = 238; break;
	            case 209: offset = 36; break;
	            case 210: offset = 200; break;
	            case 211: offset = 38; break;
	            case 212: offset = 203; break;
	            case 213: offset = 231; break;
	            case 214: offset = 31; break;
	            case 215: offset = 227; break;
	            case 216: offset = 124; break;
	            case 217: offset = 198; break;
	            case 218: offset = 173; break;
	            case 219: offset = 97; break;
	            case 220: offset = 114; break;
	            case 221: offset = 85; break;
	            case 222: offset = 250; break;
	            case 223: offset = 149; break;
	            case 224: offset = 133; break;
	            case 225: offset = 87; break;
	            case 226: offset = 147; break;
	            case 227: offset = 138; break;
	            case 228: offset = 243; break;
	            case 229: offset = 229; break;
	            case 230: offset = 139; break;
	            case 231: offset = 255; break;
	            case 232: offset = 72; break;
	            case 233: offset = 95; break;
	            case 234: offset = 146; break;
	            case 235: offset = 156; break;
	            case 236: offset = 111; break;
	            case 237: offset = 69; break;
	            case 238: offset = 172; break;
	            case 239: offset = 140; break;
	            case 240: offset = 135; break;
	            case 241: offset = 76; break;
	            case 242: offset = 191; break;
	            case 243: offset = 230; break;
	            case 244: offset = 45; break;
	            case 245: offset = 199; break;
	            case 246: offset = 88; break;
	            case 247: offset = 54; break;
	            case 248: offset = 42; break;
	            case 249: offset = 5; break;
	            case 250: offset = 57; break;
	            case 251: offset = 213; break;
	            case 252: offset = 137; break;
	            case 253: offset = 47; break;
	            case 254: offset = 59; break;
	            default: offset = 98; break;
	        }
	        // The low byte of the seed minus the offset, wrapped into 0 to 255. Seed 12686 has low
	        // byte 142, so an offset of 60 would give 82.
	        int evenKey = (seed & 255) - offset;
	        if (evenKey < 0) {
	            evenKey += 256;
	        }
	        // The second byte of the seed minus the offset, wrapped the same way. For seed 12686
	        // the byte is 49, so an offset of 60 would give 245.
	        int oddKey = ((seed & 65535) >>> 8) - offset;
	        if (oddKey < 0) {
	            oddKey += 256;
	        }
	        int pos = 0;
	        while (pos < chars.length) {
	            int parity = pos % 2;
	            if (parity == 0) {
	                chars[pos] = (char)(chars[pos] ^ evenKey);
	                // An 8-bit rotate right by 3 (1 becomes 32), then XOR with the decoded
	                // character. Each key therefore depends on every earlier character at the same
	                // parity.
	                evenKey = ((evenKey >>> 3) | (evenKey << 5)) ^ chars[pos];
	                evenKey &= 255;
	            }
	            else {
	                chars[pos] = (char)(chars[pos] ^ oddKey);
	                oddKey = ((oddKey >>> 3) | (oddKey << 5)) ^ chars[pos];
	                oddKey &= 255;
	            }
	            pos++;
	        }
	        // Interned and cached, so later calls with the same id return the same instance.
	        stringCache[slot] = new String(chars).intern();
	    }
	    return stringCache[slot];
	}

	static {
	    // Seven entries, matching the size of stringCache and the seven slots that decode can
	    // address.
	    String[] decoded = new String[7];
	    int count = 0;
	    String data = "";
	    int length = "".length();

	    setFlags(null);

	    // The first block starts with a chunk length of 14. Each later chunk length is read from
	    // the character just before that chunk.
	    int chunk = 14;
	    int pos = -1;
	    int key = 28;
	    boolean secondBlock = false;

	    while (true) {
	        pos++;
	        // pos starts at -1, so the increment moves to the first chunk, and on later passes it
	        // moves past the length character.
	        char[] chars = data.substring(pos, pos + chunk).toCharArray();

	        int k = 0;
	        do {
	            int mix;
	            // The mix value cycles with the character index modulo 7 and is XORed with the
	            // block key.
	            switch (k % 7) {
	                case 0:
	                    mix = 88;
	                    break;
	                case 1:
	                    mix = 59;
	                    break;
	                case 2:
	                    mix = 104;
	                    break;
	                case 3:
	                    mix = 64;
	                    break;
	                case 4:
	                    mix = 100;
	                    break;
	                case 5:
	                    mix = 49;
	                    break;
	                default:
	                    mix = 119;
	                    break;
	            }
	            chars[k] = (char)(chars[k] ^ (key ^ mix));
	            k++;
	        } while (k < chars.length);

	        decoded[count++] = new String(chars).intern();

	        // When more data follows, the character at the new position gives the next chunk
	        // length.
	        if ((pos += chunk) < length) {
	            chunk = data.charAt(pos);
	            continue;
	        }

	        if (secondBlock) {
	            break;
	        }

	        // Switches to the second block, which has its own key and first chunk length. The loop
	        // ends after that block is used up.
	        data = "";
	        length = "".length();
	        chunk = 5;
	        pos = -1;
	        key = 3;
	        secondBlock = true;
	    }

	    strings = decoded;
	    stringCache = new String[7];
	    // Must run after strings and stringCache are assigned, because decode reads both arrays.
	    dateFormat = new SimpleDateFormat(decode(-13506, 24383));
	}
}

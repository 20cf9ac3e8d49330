package com.solvero.mail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Set;

public class RecordReader {
	
	private int blockLength, nextBlock;
	private byte[] blockData;
	
	private ByteArrayInputStream blockStream;
	private RandomAccessFile file;
	private long position;
	/**
	 * Holds every block offset read so far, so a chain that loops back ends with an IOException
	 * instead of recursing without end.
	 */
	private final Set<Long> visitedBlocks = new HashSet<Long>();
	/**
	 * Kept across blocks, so a CR ending one block and an LF starting the next still count as one
	 * line break.
	 */
	boolean pendingCr;
	
	public RecordReader(long seek, RandomAccessFile file) throws IOException {
		this.file = file;
		blockStream = null;
		pendingCr = false;
		position = 0;
		
		seekBlock(seek);
	}
	
	public String readLine() throws IOException {
		return readLineFrom("");
	}
	
	private String readLineFrom(String existing) throws IOException {
		// Starts from text carried over from the previous block, so a line split across blocks
		// comes back joined.
		StringBuffer data = new StringBuffer(existing);
		int c;
		boolean loop = true;
		
		/**
		 * Read one line: it ends at a CR, a NUL byte or the end of the block.
		 * If pendingCr is set, the previous line ended with a CR, so an LF
		 * directly after it is dropped instead of being kept as data.
		 */
		do {
			c = blockStream.read();
			switch(c) {
				case '\r':
					pendingCr = true;
					loop = false;
				break;
				case '\n':
					if (pendingCr)
						pendingCr = false;
					else
						data.append('\n');
				break;
				case -1:
				case 0:
					/**
					 * End of this block's data (or a NUL byte).
					 */
					loop = false;
				break;
				default:
					data.append((char)c);
					pendingCr = false;
			}
		} while(loop);
		
		/**
		 * Keep what was read; if the line ended before the end of the block, it is complete.
		 */
		if (data.length() > 0)
			existing = data.toString();
		if (c != -1)
			return existing;
		
		/**
		 * There are more blocks to read, read them in recursively so
		 * multi block records are considered as 1 record.
		 */
		if (nextBlock > 0) {
			seekBlock(nextBlock);
			existing = readLineFrom(existing);
		}
		
		return existing;
	}
	
	private void seekBlock(long seek) throws IOException {
		/**
		 * Close and dispose of the current block stream (if any)
		 */
		if (blockStream != null){
			try {
				blockStream.close();
			} catch (IOException ex) {
				throw ex;
			}
		}
		
		/** 
		 * Go to given seek position and read the block header by skipping
		 * 8 bytes, then reading the block length and the next block's position.
		 */
		if (!visitedBlocks.add(Long.valueOf(seek)))
			throw new IOException("Block chain refers back to block at " + seek);
		
		file.seek(seek);
		skipBytes(8);
		blockLength = readInt();
		nextBlock = readInt();
		
		long remaining = file.length() - file.getFilePointer();
		// A top header byte of 0x80 or more wraps readInt negative: bytes 00 00 00 80 give
		// -2147483648.
		if (blockLength < 0 || blockLength > remaining)
			throw new IOException("Invalid block length " + blockLength + " at " + seek);
		// A next position of 0 or less ends the chain.
		if (nextBlock > 0 && nextBlock >= file.length())
			throw new IOException("Invalid next block position " + nextBlock + " at " + seek);
		
		/**
		 * Read followup block data!
		 */
		blockData = new byte[blockLength];
		file.readFully(blockData);
		blockStream = new ByteArrayInputStream(blockData);
		
		// Position counts the 16 header bytes plus the data, e.g. 16 + 100 = 116 for a 100-byte
		// block.
		position += blockLength;
	}
	
	/**
	 * Returns true only if there are more lines for this record!
	 */
	public boolean hasMore() {
		return nextBlock > 0 || blockStream.available() > 0;
	}
	
	public long getPosition() {
		return position;
	}
	
	public void close() {
		try {
			blockStream.close();
		} catch (IOException ioe) { }
	}

	/** Read a little-endian integer in. */
	private int readInt() throws IOException {
		byte bytes[] = readBytes(4);
		return 	toUnsigned(bytes[0]) + 
				toUnsigned(bytes[1]) * 256 +
				toUnsigned(bytes[2]) * 65536 +
				toUnsigned(bytes[3]) * 16777216;
	}
	
	private byte[] readBytes(int n) throws IOException {
		byte[] bytes = new byte[n];
		file.read(bytes);
		position += n;
		return bytes;
	}
	
	private void skipBytes(int n) throws IOException {
		position += n;
		file.skipBytes(n);
	}

	/** Read unsigned. */
	private int toUnsigned(byte num) {
		int ret = Byte.valueOf(num).intValue();
		if (ret < 0)
			ret += 256;
		return ret;
	}
}

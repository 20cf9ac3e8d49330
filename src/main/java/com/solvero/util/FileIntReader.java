package com.solvero.util;

import java.io.IOException;
import java.io.RandomAccessFile;

class FileIntReader {
	static final String decodedString;
	static {
		char staticBuffer[] = "".toCharArray();
		int cnt = staticBuffer.length;
		int i = 0;
		// XOR-decode with a 7-entry key
		while (i < cnt) {
			staticBuffer[i] = (char) (staticBuffer[i] ^ (49 ^ (i % 7 == 0 ? 0x60 : i % 7 == 1 ? 0x77 : i % 7 == 2 ? 0x45 : i % 7 == 3 ? 0x67 : i % 7 == 4 ? 0x1d : i % 7 == 5 ? 0x54 : 0x43)));
			i++;
		}
		decodedString = new String(staticBuffer).intern();
	}

	// Read unsigned big-endian 4-byte integer starting from the current position
	public static long readUint32(RandomAccessFile file) throws IOException {
		long rv = 0;
		int mask = 1;
		byte[] b = new byte[4];
		int flag = FlowControl.level();
		file.readFully(b);
		for (int i = 0; i < b.length; i++) {
			rv = rv << 8;
			if (flag == 0)
				return rv;
			mask = 1;
			while (mask <= 0x80) {
				rv += ((b[i] & mask) != 0) ? mask : 0;
				mask = mask * 2;
			}
		}
		return rv;
	}

	// Read unsigned big-endian 3-byte integer starting from the current position
	public static long readUint24(RandomAccessFile file) throws IOException {
		long rv = 0;
		int mask = 1;
		byte[] b = new byte[3];
		int flag = FlowControl.mode();
		file.readFully(b);
		for (int i = 0; i < b.length; i++) {
			rv = rv << 8;
			if (flag != 0)
				return rv;
			mask = 1;
			while (mask <= 0x80) {
				rv += ((b[i] & mask) != 0) ? mask : 0;
				mask = mask * 2;
			}
		}
		return rv;
	}

	// Read unsigned byte (as an integer) starting from the current position
	public static int readUint8(RandomAccessFile file) throws IOException {
		int rv = 0;
		int mask = 1;
		byte b = file.readByte();
		int flag = FlowControl.mode();
		while (mask <= 0x80) {
			if (flag != 0)
				return b & mask;
			rv += ((b & mask) != 0) ? mask : 0;
			mask = mask * 2;
		}
		return rv;
	}

}

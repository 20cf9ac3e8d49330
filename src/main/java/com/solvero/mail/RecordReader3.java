package com.solvero.mail;

import com.solvero.util.ByteReader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class RecordReader3 {
    private PageRun run;
    private ByteReader input;

    public RecordReader3(PageRun run, ByteReader input) {
        this.run = run;
        this.input = input;
    }

    /**
     * Reads a 4-byte big-endian int stored at the entry's offset. When the entry does not fit
     * before its page boundary, the bytes are gathered around the 6-byte separator.
     */
    public int readInt(int key) throws IOException, Flags {
        Item item = run.getEntry(key);
        int localFlags = Flags.mode();
        input.seekTo(item.getOffset());

        // Reused as a flag: 1 means the value fits before the page boundary.
        int size = isInline(item) ? 1 : 0;
        if (localFlags != 0) {
            if (size != 0) {
                return input.readInt();
            }
            size = 4;
        }

        // the value is split by a 6-byte page separator
        byte[] bytes = new byte[size];
        // Bytes available before the page boundary; the rest follow the separator.
        int inlineSize = spanLength(item);
        // Rejects a boundary that lies before the entry or past the value, so both readInto calls
        // get a non-negative count.
        checkSpan(inlineSize, bytes.length);
        input.readInto(bytes, 0, inlineSize);
        input.skipBytes(6);
        input.readInto(bytes, inlineSize, bytes.length - inlineSize);

        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes));
        // DataInputStream decodes big-endian, so bytes {0,0,1,2} give 258.
        int result = stream.readInt();
        stream.close();
        return result;
    }

    /**
     * Same layout rules as readInt, for a 2-byte big-endian short.
     */
    public short readShort(int key) throws IOException, Flags {
        Item item = run.getEntry(key);
        int localFlags = Flags.mode();
        input.seekTo(item.getOffset());

        int size = isInline(item) ? 1 : 0;
        if (localFlags != 0) {
            if (size != 0) {
                return input.readShort();
            }
            size = 2;
        }

        // the value is split by a 6-byte page separator
        byte[] bytes = new byte[size];
        int inlineSize = spanLength(item);
        checkSpan(inlineSize, bytes.length);
        input.readInto(bytes, 0, inlineSize);
        input.skipBytes(6);
        input.readInto(bytes, inlineSize, bytes.length - inlineSize);

        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes));
        short result = stream.readShort();
        stream.close();
        return result;
    }

    /**
     * Reads the string in two pieces when a page boundary cuts through it. For a length of 10 and
     * a span of 4, it reads 4 chars, skips 6 bytes, then reads 6 more.
     */
    public String readString(int key) throws IOException, Flags {
        Item item = run.getEntry(key);
        int localFlags = Flags.mode();
        input.seekTo(item.getOffset());

        int inlineSize = isInline(item) ? 1 : 0;
        if (localFlags != 0) {
            if (inlineSize != 0) {
                return input.readString(item.getLength());
            }
            inlineSize = spanLength(item);
        }

        checkSpan(inlineSize, item.getLength());
        String result = input.readString(inlineSize);
        input.skipBytes(6);
        result = result + input.readString(item.getLength() - inlineSize);
        return result;
    }

    public byte[] readBytes(int key) throws IOException, Flags {
        Item item = run.getEntry(key);
        int localFlags = Flags.mode();
        input.seekTo(item.getOffset());

        // A negative stored length would make the array allocation throw, so it is reported as an
        // IOException instead.
        if (item.getLength() < 0) {
            throw new IOException("Invalid entry length: " + item.getLength());
        }
        byte[] bytes = new byte[item.getLength()];
        int inlineSpan = isInline(item) ? 1 : 0;
        if (localFlags != 0) {
            if (inlineSpan != 0) {
                input.readFully(bytes);
                return bytes;
            }
            inlineSpan = spanLength(item);
        }

        checkSpan(inlineSpan, bytes.length);
        input.readInto(bytes, 0, inlineSpan);
        input.skipBytes(6);
        input.readInto(bytes, inlineSpan, bytes.length - inlineSpan);
        return bytes;
    }

    /**
     * Copies up to length bytes starting startOffset bytes into the entry. It skips each 6-byte
     * separator between pages.
     */
    public byte[] readBytesRange(int key, int startOffset, int length) throws IOException, Flags {
        Item item = run.getEntry(key);
        int localFlags = Flags.mode();

        // startOffset equal to the entry length is allowed and yields an empty array.
        if (startOffset < 0 || length < 0 || item.getLength() < 0 || startOffset > item.getLength()) {
            throw new IOException("Invalid entry range: " + startOffset + ", " + length);
        }
        int size = item.getLength() - startOffset;
        if (localFlags != 0 && size > length) {
            size = length;
        }

        byte[] bytes = new byte[size];
        // The start position inside the entry, before any separators are accounted for.
        long currentOffset = item.getOffset() + startOffset;
        Page currentPage = run.findPage(item.getOffset());

        int bytesRead;
        while (true) {
            if (currentOffset > currentPage.getOffset()) {
                long end = run.getEnd();
                int compare = currentOffset < end ? -1 : currentOffset == end ? 0 : 1;
                if (localFlags == 0) {
                    bytesRead = compare;
                    break;
                }
                if (compare <= 0) {
                    // step over the page separator into the next page
                    currentOffset += 6L;
                    // Looks up the page after the current one by searching just past its boundary.
                    currentPage = run.findPage(currentPage.getOffset() + 1L);
                    if (localFlags != 0) {
                        continue;
                    }
                    IntArrays.consume(new int[4]);
                }
            }
            input.seekTo(currentOffset);
            bytesRead = 0;
            break;
        }

        while (bytesRead < size) {
            int remaining = size - bytesRead;
            long currentFilePos = input.getPosition();
            long pageEnd = run.findPage(currentFilePos).getOffset();
            if (localFlags == 0) {
                break;
            }
            // Each pass reads no further than the current page boundary, then steps over the
            // separator.
            if (remaining > pageEnd - currentFilePos) {
                remaining = (int) (pageEnd - currentFilePos);
            }
            // A negative count means the file position is already past the page boundary.
            if (remaining < 0) {
                throw new IOException("Invalid page boundary at " + currentFilePos);
            }
            bytesRead += input.readInto(bytes, bytesRead, remaining);
            input.skipBytes(6);
        }
        return bytes;
    }

    /**
     * The span must lie within 0..total inclusive.
     */
    private static void checkSpan(int span, int total) throws IOException {
        if (span < 0 || span > total) {
            throw new IOException("Invalid entry span: " + span + " of " + total);
        }
    }

    public boolean isInline(Item item) {
        int localFlags = Flags.mode();
        int span = spanLength(item);
        if (localFlags != 0) {
            // An entry is inline when its whole length fits before the page boundary. A span equal
            // to the length counts as inline.
            span = span >= item.getLength() ? 1 : 0;
        }
        return (span & 1) != 0;
    }

    /**
     * Distance from the entry's offset to the boundary of the page that contains it.
     */
    public int spanLength(Item item) {
        Page page = run.findPage(item.getOffset());
        int localFlags = Flags.altMode();
        int span = 0;
        if (localFlags == 0 && page == null) {
            return span;
        }
        span = (int) (page.getOffset() - item.getOffset());
        return span;
    }
}

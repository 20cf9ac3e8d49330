/*
 * Reads entries from a mail index file. The constructor builds a table of sections by following
 * pointers from the file header. seekEntry maps an entry number to a cell in one of those sections
 * and stores the pointer found there. applyRecords follows that pointer to a short header, then
 * parses the text lines after it into records and applies them to a message. The fields mark,
 * extraOffset, entryPosition and line carry state between calls, so seekEntry must run before
 * applyRecords.
 */
package com.solvero.mail;

import com.solvero.util.ByteReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class IndexReader
{
    /**
     * Each block holds 2044 four-byte cells, 8176 bytes, so one block covers 2044 entry numbers.
     */
    private static final int CELLS_IN_BLOCK  = 2044;
    private static final int ENTRY_SKIP      = 12;

    private ByteReader       file;
    private Section[]        sections;

    private int              extraOffset     = 0;
    private long             mark;
    private long             entryPosition;
    private String           line;

    public IndexReader(HashedFile file) throws IOException
    {
        this.file = new ByteReader(file, "r");
        // The first pointer into the file is read at byte 12.
        readSections(12);
    }

    private void readSections(long start) throws IOException
    {
        file.seek(start);
        long indexOffset = file.readPointer();
        file.seek(indexOffset + ENTRY_SKIP);
        int indexSize = file.readInt();
        if (indexSize < 0)
        {
            throw new IOException("Invalid index size: " + indexSize);
        }

        // Each index cell is 4 bytes, so the loop below adds count further sections after the
        // first, giving count + 1 in all.
        int count = indexSize / 4;
        List<Section> found = new ArrayList<Section>();
        Section first = new Section(this, 0, indexOffset, count, file.readLongValue());
        found.add(first);
        for (int i = 1; i <= count; i++)
        {
            long offsetOffset = file.readPointer();
            file.seek(offsetOffset + ENTRY_SKIP);
            int offsetSize = file.readInt();
            found.add(new Section(this, i, indexOffset, offsetSize / 4, file.readLongValue()));
            // After each jump, this returns to the next cell of the first section's table.
            file.seek(first.offset + 4L * i);
        }
        sections = found.toArray(new Section[found.size()]);

    }

    public void seekEntry(int number) throws IOException
    {
        // each block holds CELLS_IN_BLOCK cells of 4 bytes; entries are numbered from 1
        if (number < 1)
        {
            throw new IOException("Entry number out of range: " + number);
        }
        // For number 2045, cellOffset is 8176, blockIndex is 2 and cellNumber is 0; number 1 gives
        // block 1, cell 0, so seekEntry never uses section 0.
        long cellOffset = 4L * (number - 1);
        long blockIndex = 1 + cellOffset / (CELLS_IN_BLOCK * 4);
        if (blockIndex >= sections.length)
        {
            throw new IOException("Entry number out of range: " + number);
        }
        int block = (int) blockIndex;
        int cellNumber = (int) (cellOffset - (CELLS_IN_BLOCK * 4L) * (block - 1));
        file.seek(sections[block].offset + cellNumber);
        entryPosition = file.readPointer();
        // Clears the state left by the previous entry.
        mark = 0;
        line = null;
    }

    private ArchiveRecord readRecord() throws IOException
    {
        // A null or blank line ends the record list.
        if (line != null && line.trim().length() > 0)
        {
            StringBuffer record = new StringBuffer();
            boolean more = true;
            while (more)
            {
                record.append(line);
                // The line that stops a record stays in line and begins the next record.
                line = file.readLine();
                if (line != null)
                {
                    // a record continues on following lines that start with whitespace
                    more = line.trim().length() == 0 ? false : Character.isWhitespace(line.charAt(0));
                }
                else
                {
                    more = false;
                }
            }

            return ArchiveRecord.parse(record.toString());
        }
        else
        {
            return null;
        }
    }

    public String nextLine() throws IOException
    {
        return file.readLine();
    }

    public boolean hasMore()
    {
        long realPosition;
        try
        {
            realPosition = file.readLongValue();
        }
        catch (IOException cannotSeek)
        {
            // A failed read counts as nothing left to read.
            return false;
        }
        return realPosition < mark + extraOffset;
    }

    public void close()
    {
        try
        {
            file.close();
        }
        catch (IOException cannotClose)
        {
            file = null;
        }
    }

    public void reset() throws IOException
    {
        file.seek(mark);
    }

    public void applyRecords(MailMessage message) throws IOException
    {
        // Needs entryPosition from an earlier seekEntry call.
        file.seek(entryPosition);
        file.skipBytes(4);
        // This int is read only to move past it.
        file.readInt();
        file.skipBytes(4);
        extraOffset = file.readInt();
        mark = file.readLongValue();
        line = file.readLine();

        ArchiveRecord record = readRecord();
        while (record != null)
        {
            // Records that are flagged or empty are skipped.
            if (!record.checkFlag())
            {
                if (!record.isEmptyRecord())
                {
                    message.applyHeader(record);
                }
            }
            record = readRecord();
        }
    }
}

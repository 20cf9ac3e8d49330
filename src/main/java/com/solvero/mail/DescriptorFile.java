package com.solvero.mail;

import com.solvero.util.ByteReader;

import java.io.File;
import java.io.IOException;

public class DescriptorFile {
    private TreeNode header = new TreeNode();
    private int dataOffset;
    private TimeRecord meta = new TimeRecord();

    public DescriptorFile(File file) throws IOException {
        load(file);
    }

    /**
     * Reads folded header lines until a blank line, then child records or a line count. The reader
     * is closed on the paths that finish normally.
     */
    private void load(File file) throws IOException {
        long fileSize = file.length();
        ByteReader reader = new ByteReader(file, "r");
        boolean lenientMode = TreeNode.isLenient();
        boolean headerMode = true;
        String nextLine = reader.readLine();

        if (lenientMode) {
            while (headerMode && nextLine != null) {
                StringBuilder headerBuilder = new StringBuilder();
                boolean readLines = true;
                while (readLines && nextLine != null) {
                    headerBuilder.append(nextLine.trim());
                    nextLine = reader.readLine();
                    if (nextLine == null) {
                        readLines = false;
                    } else if (nextLine.trim().length() == 0) {
                        // a blank line ends the header section
                        readLines = false;
                        headerMode = false;
                        // Measured from the end: the bytes remaining after the blank line.
                        this.dataOffset = (int) (fileSize - reader.getPosition());
                    } else if (!Character.isWhitespace(nextLine.charAt(0))) {
                        readLines = false;
                    } else {
                        // an indented line continues the previous header
                        headerBuilder.append(" ");
                    }
                }

                String headerLines = headerBuilder.toString().trim();
                this.header.parseLine(headerLines);
                this.meta.parseLine(headerLines);
            }

            // Category headers read their children from the current position and skip the line
            // count.
            if (this.header.isCategory()) {
                this.header.readChildren(reader);
                reader.closeFile();
                return;
            }
            this.header.setSize(file.length() - reader.getPosition());
        }

        int lineCount = 0;
        // Counts the lines remaining after the header. In strict mode it returns after the first
        // line and never records a line count.
        while (reader.readLine() != null) {
            lineCount++;
            if (!lenientMode) {
                reader.closeFile();
                return;
            }
        }

        this.header.setLineCount(lineCount);
        reader.closeFile();
    }

    public String describeHeader() {
        return this.header.toString();
    }

    public String getKey() {
        return this.meta.toLine();
    }

    public TreeNode getHeader() {
        return this.header;
    }

    public int getDataOffset() {
        return this.dataOffset;
    }

    public String getValue() {
        return this.meta.getFormattedDate();
    }

    public String getSource() {
        return this.meta.getDescription();
    }
}

package com.solvero.util;

import java.io.ByteArrayInputStream;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * This takes an Rich Text Format (RTF) document and extracts the
 * text to a plain string.  No formatting attributes of the text
 * are retained.
 */
public class RtfTextExtractor {

    /**
     * Extract the text from a RTF document so it can be parsed.
     *
     * @param rtfData The bytes of the document to extract from
     * @return The text from the document or the fallback text
     */
    public static String extract(byte[] rtfData) {

        String out = "";
        ByteArrayInputStream in =
            new ByteArrayInputStream(rtfData);
        
        DefaultStyledDocument document = new DefaultStyledDocument();
        RTFEditorKit rtfParser = new RTFEditorKit();
        try {
            rtfParser.read(in, document, 0);
            Document rootDocument = document.
                getDefaultRootElement().getDocument();

            out = rootDocument.getText(0, rootDocument.getLength());

        } catch (Exception e) {
            out = errorText;
        }

        return out;
    }


    /**
     * Text returned when the document cannot be read
     */
    private static final String errorText;

    static {
        char[] chars = "".toCharArray();
        int[] mask = {127, 42, 117, 30, 15, 68, 44};
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ (40 ^ mask[i % 7]));
        }
        errorText = new String(chars).intern();
    }

}

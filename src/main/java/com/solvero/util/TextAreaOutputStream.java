package com.solvero.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.JTextArea;

/**
 * Output stream that writes its characters into a text area
 */
public class TextAreaOutputStream extends OutputStream {

    /**
     * Create new stream (optional scrolling)
     *
     * @param newDisplay Text component to write the log
     * @param newScrollTool Any scrolling tool that may host the text component
     */
    public TextAreaOutputStream(JTextArea newDisplay, JScrollPane newScrollTool) {

    	this(newDisplay);
    	scrollPane = newScrollTool;
    	
    }

    /**
     * Create the new stream
     *
     * @param newDisplay Text component to write log
     */
    public TextAreaOutputStream(JTextArea newDisplay) {

    	textArea = newDisplay;
    	scrollPane = null;
    	
    }

    /**
     * @see OutputStream#write(int)
     */
    @Override
    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    /**
     * @see OutputStream#write(byte[], int, int)
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {

        // Get the text for the bytes just input; the bytes of a character not yet complete wait for the next write
        ByteBuffer bytes = ByteBuffer.allocate(pending.remaining() + len).put(pending).put(b, off, len).flip();
        CharBuffer chars = CharBuffer.allocate(bytes.remaining());
        decoder.decode(bytes, chars, false);
        pending = bytes;
        String text = chars.flip().toString();
        
        // Send the value on the event thread
        SwingUtilities.invokeLater(() -> {
        textArea.append(text);

        // Auto scroll 
        if (scrollPane != null) {         	
        	scrollPane.getVerticalScrollBar().setValue(scrollPane.getVerticalScrollBar().getMaximum());
        }
        });
    }

    // Fields pertaining to the text area
    private JTextArea textArea;
    private JScrollPane scrollPane;
    private final CharsetDecoder decoder = Charset.defaultCharset().newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
    private ByteBuffer pending = ByteBuffer.allocate(0);
	
}

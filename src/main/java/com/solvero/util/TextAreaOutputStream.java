package com.solvero.util;

import java.io.IOException;
import java.io.OutputStream;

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

        // Get the text for the bytes just input
        String aString = new String(b, off, len);
        
        // Send the value on the event thread
        SwingUtilities.invokeLater(() -> {
        textArea.append(aString);

        // Auto scroll 
        if (scrollPane != null) {         	
        	scrollPane.getVerticalScrollBar().setValue(scrollPane.getVerticalScrollBar().getMaximum());
        }
        });
    }

    // Fields pertaining to the text area
    private JTextArea textArea;
    private JScrollPane scrollPane;
	
}

/*
 * Reads text one character at a time and pulls out words made only of letters, using a small state
 * machine held in the state field; the constructors simply pass through to BufferedReader.
 */
package com.solvero.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class TokenReader extends BufferedReader
{

    public TokenReader(Reader in)
    {
        super(in);
    }

    public TokenReader(Reader in, int sz)
    {
        super(in, sz);
    }

    public String getEmptyToken()
        throws IOException
    {
        return "";
    }

    public String readWord()
        throws IOException
    {
        StringBuffer buf = new StringBuffer();
        String word = null;
        String[] strs = PositionalDataInput.getStrings();
        // Starts in STATE_START and skips non-letters; the first letter moves to STATE_WORD and
        // later letters are appended. For example, input "  ab1c" returns "ab" and consumes the
        // '1', so the next call returns "c".
        for(state = STATE_START; state != STATE_END;) {
            int c = read();
            if (strs == null)
                continue;
            // At end of stream, a word in progress is returned; otherwise the result stays null.
            if (c == -1) {
                if (state == STATE_WORD)
                    word = buf.toString();
                state = STATE_END;
            }
            char ch = (char)c;
            if(state == STATE_START) {
                if (Character.isLetter(ch)) {
                    buf.append(ch);
                    state = STATE_WORD;
                }
                continue;
            }
            if(state == STATE_WORD) {
                if (Character.isLetter(ch)) {
                    buf.append(ch);
				} else {
                    word = buf.toString();
                    state = STATE_END;
                }
            }
        }
        return word;
    }

    public static final int STATE_START = 0;
    public static final int STATE_WORD = 1;
    public static final int STATE_SKIP = 2;
    public static final int STATE_END = 3;
    private int state;
}

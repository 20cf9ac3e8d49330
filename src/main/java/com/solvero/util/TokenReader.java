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
        String val = null;
        String[] arrStrProtect = PositionalDataInput.getStrings();
        for(state = 0; state != 3;) {
            int intVal = read();
            if (arrStrProtect == null)
                continue;
            if (intVal == -1) {
                if (state == 1)
                    val = buf.toString();
                state = 3;
            }
            char ch = (char)intVal;
            int code = ch;
            if(state == 0) {
                if (Character.isLetter((char)code)) {
                    buf.append((char)code);
                    state = 1;
                }
                continue;
            }
            if(state == 1) {
                if (Character.isLetter((char)code)) {
                    buf.append((char)code);
				} else {
                    val = buf.toString();
                    state = 3;
                }
            }
        }
        return val;
    }

    public static final int STATE_START = 0;
    public static final int STATE_WORD = 1;
    public static final int STATE_SKIP = 2;
    public static final int STATE_END = 3;
    private int state;
}

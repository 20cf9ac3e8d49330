package com.solvero.mail;

/**
 * Input format of the Outlook message file (.msg, an OLE2 compound file) read
 * by <code>MsgMimeConverter</code>, one message per file.
 */
public class MsgSettings extends Checks {
  public String getShortName() {
    return "msg";
  }

  public String getDescription() {
    return "Outlook message file (.msg, one message per file)";
  }

  public String getSuffix() {
    return ".msg";
  }

  public BaseReader reader(HashedFile f) {
    return new MsgMimeConverter(f);
  }
}

package com.solvero.mail;

/**
 * Input format of the Outlook message file (.msg, an OLE2 compound file) read
 * by <code>MsgMimeConverter</code>, one message per file.
 */
public class MsgSettings extends Checks {

  public MsgSettings() {
    super("msg", "Outlook message file (.msg, one message per file)");
  }

  @Override
  public String getSuffix() {
    return ".msg";
  }

  @Override
  public BaseReader reader(HashedFile f) {
    // Each .msg file gets its own converter, which yields one message.
    return new MsgMimeConverter(f);
  }
}

package com.solvero.mail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The folder the program keeps its files in, and this machine's fingerprints.
 */
public class FileUtils {

  /**
   * The config folder (system property mailconvert.configDir, by default the
   * user's home), or the named folder in it; null when it does not exist.
   */
  public static File getDirectory(String name) {
    // The system property wins over the home folder.
    File dir = new File(System.getProperty("mailconvert.configDir", System.getProperty("user.home")));
    if (name != null && name.length() > 0) {
      dir = new File(dir, name);
    }
    // Nothing is created here. A missing folder gives null, and callers must allow for that.
    return dir.isDirectory() ? dir : null;
  }

  /** The network hardware addresses and the hardware UUID of this machine. */
  public static List<String> getFingerprints() {
    // The addresses go into a new list, so appending the UUID leaves HardwareIdentity's list
    // alone. The UUID comes last and is left out when null.
    List<String> prints = new ArrayList<>(HardwareIdentity.getMacAddresses());
    String uuid = HardwareIdentity.getHardwareUuid();
    if (uuid != null) {
      prints.add(uuid);
    }
    return prints;
  }
}

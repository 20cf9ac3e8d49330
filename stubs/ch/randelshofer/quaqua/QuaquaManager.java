/*
 * Plain stand-in for the Quaqua look-and-feel manager, which no package
 * registry serves. The program asks for it only on macOS, which this build
 * never detects, so it hands back the platform's own look and feel.
 */
package ch.randelshofer.quaqua;

import javax.swing.UIManager;

public class QuaquaManager {

  public static String getLookAndFeel() {
    return UIManager.getSystemLookAndFeelClassName();
  }
}

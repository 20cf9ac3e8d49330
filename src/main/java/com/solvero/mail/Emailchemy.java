/*
 * Starts the desktop application. main sets system properties and logging, applies a Swing look
 * and feel, and loads user preferences. It then checks the stored registration against machine
 * fingerprints and enforces a usage limit, either of which can end the process before any window
 * appears. Only after that does it build, wire and show the main frame. Property names, log text,
 * dialog text and preference keys all come from decode, which reads a 34-entry table that the
 * static initializer fills through split and caches each result per slot. Shared state (logger,
 * settings, encoding, application context) sits in static fields that other classes read through
 * the getters once main has set them.
 */
package com.solvero.mail;

import ch.randelshofer.quaqua.QuaquaManager;

import com.formdev.flatlaf.FlatLightLaf;
import com.formdev.flatlaf.themes.FlatMacLightLaf;
import com.formdev.flatlaf.util.LoggingFacade;
import com.solvero.util.Hashes;

import java.awt.Desktop;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has only static members; nothing in the shown code creates an instance of it.
 */
public class Emailchemy {

  /**
   * Starts as the class logger and is replaced early in main; volatile so other threads reading
   * the field see the replaced logger.
   */
  public static volatile Logger log = LoggerFactory.getLogger(Emailchemy.class);
  /**
   * Set through setPrefs during main; getPrefs returns null before that, so code that runs earlier
   * cannot rely on it.
   */
  private static volatile AppSettings prefs;
  /**
   * First filled by the static initializer from the table, then overwritten in main with the
   * default writer encoding when the look-and-feel setup succeeds; setEncoding can replace it
   * later.
   */
  private static volatile String encoding;
  /**
   * Created in main after the preferences are loaded and null until then, which refreshState
   * guards against; unlike the other shared fields it is not volatile.
   */
  public static AppContext appState;

  public static final int retryCount = 15;

  /**
   * Preference key names; Java requires each final field to be assigned exactly once, and the
   * static initializer does so from the decoded table, so they are set before main or any other
   * class reads them.
   */
  public static final String prefKeyHost;
  public static final String prefKeyUrl;
  public static final String prefKeyAccount;
  public static final String prefKeyName;
  public static final String prefKeyYear;
  public static final String prefKeyBase;
  public static final String prefKeyRegion;
  public static final String prefKeyFolder;
  /**
   * The file, user id and token keys have package access only, unlike the public keys around them.
   */
  static final String prefKeyFile;
  static final String prefKeyUserId;
  static final String prefKeyToken;
  public static final String prefKeyOwner;
  public static final String prefKeyLocale;


  /**
   * Stores the value with no check, so a null passed here is what getEncoding returns afterwards.
   */
  public static void setEncoding(String enc) {
  	encoding = enc;
  }


  public static String getEncoding() { return encoding; }

  /**
   * Does nothing when called before main has created the application context.
   */
  public static void refreshState() {
    if (appState != null) {
      appState.refresh();
    }
  }

  public static AppContext getAppState() {
    return appState;
  }

  /**
   * Runs startup in a fixed order: properties and logging first, the look and feel before any
   * frame is built, preferences before registration, registration and limit checks before initUi,
   * and setVisible last.
   */
  public static void main(String[] args) {

    // Set before any UI class is created; the helper skips the call when the decoded name is
    // empty.
    setProperty(decode(25267, -20432),
        decode(25223, -13164));

    // Replaces the class logger with one looked up by a decoded name, so every message logged
    // after this line goes to that logger.
    log = LoggerFactory.getLogger(decode(25270, 13596));

    // loads FlatLaf's logging facade
    LoggingFacade lf = LoggingFacade.INSTANCE;

    // Silences a java.util.logging logger completely by setting its level to OFF.
    java.util.logging.Logger.getLogger(decode(25273, 12160)).setLevel(Level.OFF);

    log.info(decode(25265, 458));


    // Integer division reports the maximum heap in whole mebibytes, e.g. 536870912 bytes logs as
    // 512, and any remainder is dropped.
    log.info(decode(25272, -11608) + Runtime.getRuntime().maxMemory() / (1024 * 1024)
        + decode(25253, -13605));

    // The first property gets an empty value, the second a decoded one; both go through the
    // empty-name guard in setProperty.
    setProperty(decode(25252, 6144), "");
    setProperty(decode(25248, -20849), decode(25274, 32117));

    // Picks the theme from ColumnCatalog.useMacLook before MainFrame is constructed, so the
    // frame's components are created under it.
    try {
      if (ColumnCatalog.useMacLook) {
        UIManager.setLookAndFeel(new FlatMacLightLaf());
      } else {
        UIManager.setLookAndFeel(new FlatLightLaf());
      }
      // Reads the default charset name through a throwaway writer; because it shares the try with
      // the look-and-feel call, a failure there leaves the encoding from the static initializer in
      // place.
      encoding = new OutputStreamWriter(new ByteArrayOutputStream()).getEncoding();
    } catch (Exception ex) {
      // Startup carries on after a failure, with whatever look and feel was active before.
      log.error(ex.toString());
    }

    // The frame is built here, but its interface is set up only by initUi once preferences,
    // registration and limits are handled.
    MainFrame frame = new MainFrame();

    // Backed by the per-user java.util.prefs node for this class's package.
    setPrefs(new AppSettings(Preferences.userNodeForPackage(Emailchemy.class)));
    Settings2.reload();

    appState = new AppContext();

    // Stays false if the check throws; the value is only logged and does not gate the rest of
    // startup.
    boolean hasConnection = false;
    try {
      hasConnection = NetworkCheck.isAvailable();
    } catch (Exception ex) {
      log.error(decode(25251, -21863) + ex);
    }

    log.info(decode(25257, 25950) + hasConnection + decode(25278, 17052) + NetworkCheck.getStatusText());

    // The branches are tried in order: a stored settings store wins over a reset request, which
    // wins over applying a pending stored key, so at most one of the three runs.
    SettingsStore settings = SettingsStore.getInstance();

    if (settings.isStored()) {

      prefs.setSettingsStore(settings);

      Settings2.reload();


      try {
        // Any exception in this block is logged and leaves the store attached without starting a
        // sync; this includes a null stored key reaching equals and a fingerprint that fails the
        // String cast.
        String email = prefs.getRegistrationUser();
        String hashedEmail = prefs.getRegistrationKey();

        boolean credentialsValid = false;
        // Tries the fingerprints from FileUtils in turn. The credentials count as valid when the
        // digest of the user, a decoded string and one fingerprint equals the stored key; e.g.
        // with three fingerprints, a match on the second ends the loop before the third.
        Iterator iterator = FileUtils.getFingerprints().iterator();
        while (iterator.hasNext()) {
          String item = (String) iterator.next();
          if (hashedEmail.equals(Hashes.digest(email + decode(25263, -30782) + item))) {
            credentialsValid = true;
            break;
          }
        }

        if (credentialsValid) {
          // Runs the sync on a new plain thread, so main goes on to the limit check and UI setup
          // without waiting; the frame is registered as its listener.
          SyncTask sync = new SyncTask();
          sync.setSettingsStore(settings);
          sync.setListener(frame);

          Thread t = new Thread(sync);
          t.start();
        } else {

          // A failed check wipes Settings2, persists the wipe with flush and detaches the store;
          // the cast fixes the parameter type of the null argument.
          Settings2.clear();
          Settings2.flush();
          prefs.setSettingsStore((SettingsStore) null);
        }
      } catch (Exception ex) {
        log.error(ex.toString());
      }
    } else if (Settings2.needsReset()) {
      Settings2.clear();
      Settings2.flush();
      prefs.clearRegistration();
    } else if (Settings2.hasStoredKey() &&
            !Settings2.isStoredKeyApplied()) {


      String password = prefs.getRegistrationKey();
      String email = prefs.getRegistrationEmail();
      String selection = prefs.getRegistrationUser();


      // The key and the user must both be non-empty and verify(true) must succeed; the email
      // itself is not checked here, and any other outcome clears the registration.
      if (password.length() > 0 && selection.length() > 0
              && Settings2.verify(true)) {
        prefs.register(email, selection);
      } else {
        Settings2.clear();
        Settings2.flush();
        prefs.clearRegistration();
      }
    }

    // This check can end the process before any window is shown.
    if (Settings2.shouldCheckLimits()) {
      try {
        // A limit code that parse rejects with IllegalArgumentException lands in the catch below;
        // other exceptions are not caught here.
        SystemLimits lhs = SystemLimits.parse(getPrefs().getLimitCode());

        if (lhs.isExceeded()) {
          log.info(decode(25266, 21195));
          JOptionPane.showMessageDialog(null,
                  decode(25249, -6009),
                  decode(25268, 27564),
                  JOptionPane.WARNING_MESSAGE);

          // Ends with exit status 0 even though the run is refused.
          System.exit(0);
        } else if (lhs.getValue() > 1024) {
          getPrefs().setLimit(lhs.getValue());
        }
      } catch (IllegalArgumentException e) {
        // Integer division, e.g. a default of 700 would store 100; the limit is written before the
        // dialog and the exit.
        getPrefs().setLimit(SystemLimits.DEFAULT_LIMIT / 7);
        JOptionPane.showMessageDialog(
                null,
                decode(25279, 20246),
                decode(25258, 705),
                JOptionPane.WARNING_MESSAGE);
        System.exit(0);
      }
    }

    // Builds the frame's interface only after every check that may exit has passed.
    frame.initUi();

    // With the Mac look, the FlatLaf theme set earlier is replaced here, after initUi; components
    // that already exist keep their current UI delegates unless they are updated.
    if (ColumnCatalog.useMacLook) {

      try {
        UIManager
                .setLookAndFeel(QuaquaManager.getLookAndFeel());
      } catch (Exception e) {
        log.error(decode(25261, 17336));
      }
    }



    // Desktop is null on platforms without desktop support, so each check below tests for null
    // first.
    Desktop desktop = Desktop.isDesktopSupported() ? java.awt.Desktop.getDesktop() : null;


    // Each handler is installed only when the platform reports that action; MainFrame must
    // implement the matching handler interface for these calls to compile.
    if (desktop != null && desktop.isSupported(Desktop.Action.APP_ABOUT)) {
      desktop.setAboutHandler(frame);
    }


    if (desktop != null && desktop.isSupported(Desktop.Action.APP_PREFERENCES)) {
      desktop.setPreferencesHandler(frame);
    }


    if (desktop != null && desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
      desktop.setQuitHandler(frame);
    }


    // Stops the platform from ending the process without notice.
    if (desktop != null && desktop.isSupported(Desktop.Action.APP_SUDDEN_TERMINATION)) {
      desktop.disableSuddenTermination();
    }

    // Shown last, once the handlers and the look and feel are in place.
    frame.setVisible(true);
  }

  /**
   * Returns null until main has called setPrefs.
   */
  public static AppSettings getPrefs() { return prefs; }

  // a property whose name is empty cannot be set
  private static void setProperty(String key, String value) {
    // System.setProperty rejects an empty key with IllegalArgumentException, and this guard avoids
    // that; a null key or value still throws NullPointerException.
    if (key.length() > 0) System.setProperty(key, value);
  }

  /**
   * No null check, so passing null makes getPrefs return null.
   */
  public static void setPrefs(AppSettings prefs) { Emailchemy.prefs = prefs; }


  /**
   * Both arrays have 34 slots, and decodedStrings caches the result for the same slot of
   * encodedStrings.
   */
  private static final String[] encodedStrings;
  private static final String[] decodedStrings;

  // Decodes (once) the table entry selected by key1, seeded with key2.
  private static String decode(int key1, int key2) {
    // The index is key1 XOR 0x62a7 masked to 16 bits, e.g. key1 0x62a4 gives 3; the result must be
    // below 34, or the array access throws ArrayIndexOutOfBoundsException.
    int index = key1 ^ 0x62a7;
    index &= 0xffff;
    if (encodedStrings[index] == null || encodedStrings[index].length() == 0) return "";

    if (decodedStrings[index] == null) {
      char[] chars = encodedStrings[index].toCharArray();

      int secretKey = 7;

      // The low byte of the first stored char picks a per-string key from this table; 255 has no
      // case and keeps the initial 7.
      switch (chars[0] & 0xFF) {
        case 0:
          secretKey = 0x00000016;
          break;
        case 1:
          secretKey = 0x00000037;
          break;
        case 2:
          secretKey = 0x000000BB;
          break;
        case 3:
          secretKey = 0x0000000D;
          break;
        case 4:
          secretKey = 0x000000A5;
          break;
        case 5:
          secretKey = 0x0000001E;
          break;
        case 6:
          secretKey = 0x000000FC;
          break;
        case 7:
          secretKey = 0x00000034;
          break;
        case 8:
          secretKey = 0x000000B6;
          break;
        case 9:
          secretKey = 0x0000005D;
          break;
        case 10:
          secretKey = 0x000000B9;
          break;
        case 11:
          secretKey = 0x0000009D;
          break;
        case 12:
          secretKey = 0x000000D6;
          break;
        case 13:
          secretKey = 0x000000DE;
          break;
        case 14:
          secretKey = 0x00000022;
          break;
        case 15:
          secretKey = 0x00000042;
          break;
        case 16:
          secretKey = 0x00000059;
          break;
        case 17:
          secretKey = 0x00000078;
          break;
        case 18:
          secretKey = 0x000000CF;
          break;
        case 19:
          secretKey = 0x000000D5;
          break;
        case 20:
          secretKey = 0x00000073;
          break;
        case 21:
          secretKey = 0x000000C6;
          break;
        case 22:
          secretKey = 0x000000D7;
          break;
        case 23:
          secretKey = 0x0000001D;
          break;
        case 24:
          secretKey = 0x000000AB;
          break;
        case 25:
          secretKey = 0x00000035;
          break;
        case 26:
          secretKey = 0x00000050;
          break;
        case 27:
          secretKey = 0x0000008C;
          break;
        case 28:
          secretKey = 0x00000030;
          break;
        case 29:
          secretKey = 0x000000A4;
          break;
        case 30:
          secretKey = 0x000000FB;
          break;
        case 31:
          secretKey = 0x00000068;
          break;
        case 32:
          secretKey = 0x000000A8;
          break;
        case 33:
          secretKey = 0x0000006E;
          break;
        case 34:
          secretKey = 0x00000043;
          break;
        case 35:
          secretKey = 0x000000CA;
          break;
        case 36:
          secretKey = 0x00000056;
          break;
        case 37:
          secretKey = 0x000000A6;
          break;
        case 38:
          secretKey = 0x0000006A;
          break;
        case 39:
          secretKey = 0x00000065;
          break;
        case 40:
          secretKey = 0x000000C1;
          break;
        case 41:
          secretKey = 0x000000D0;
          break;
        case 42:
          secretKey = 0x00000097;
          break;
        case 43:
          secretKey = 0x0000007B;
          break;
        case 44:
          secretKey = 0x0000006D;
          break;
        case 45:
          secretKey = 0x0000008F;
          break;
        case 46:
          secretKey = 0x00000048;
          break;
        case 47:
          secretKey = 0x000000B2;
          break;
        case 48:
          secretKey = 0x0000004A;
          break;
        case 49:
          secretKey = 0x0000009C;
          break;
        case 50:
          secretKey = 0x000000B8;
          break;
        case 51:
          secretKey = 0x0000004B;
          break;
        case 52:
          secretKey = 0x00000071;
          break;
        case 53:
          secretKey = 0x000000A1;
          break;
        case 54:
          secretKey = 0x000000B7;
          break;
        case 55:
          secretKey = 0x0000003B;
          break;
        case 56:
          secretKey = 0x000000FE;
          break;
        case 57:
          secretKey = 0x0000000B;
          break;
        case 58:
          secretKey = 0x000000F5;
          break;
        case 59:
          secretKey = 0x00000021;
          break;
        case 60:
          secretKey = 0x000000F1;
          break;
        case 61:
          secretKey = 0x0000004E;
          break;
        case 62:
          secretKey = 0x00000002;
          break;
        case 63:
          secretKey = 0x000000DA;
          break;
        case 64:
          secretKey = 0x000000E0;
          break;
        case 65:
          secretKey = 0x00000081;
          break;
        case 66:
          secretKey = 0x0000003E;
          break;
        case 67:
          secretKey = 0x0000000A;
          break;
        case 68:
          secretKey = 0x000000D2;
          break;
        case 69:
          secretKey = 0x000000F0;
          break;
        case 70:
          secretKey = 0x000000F6;
          break;
        case 71:
          secretKey = 0x000000C5;
          break;
        case 72:
          secretKey = 0x000000BE;
          break;
        case 73:
          secretKey = 0x0000000C;
          break;
        case 74:
          secretKey = 0x000000C3;
          break;
        case 75:
          secretKey = 0x0000003F;
          break;
        case 76:
          secretKey = 0x000000A7;
          break;
        case 77:
          secretKey = 0x00000060;
          break;
        case 78:
          secretKey = 0x000000D8;
          break;
        case 79:
          secretKey = 0x00000013;
          break;
        case 80:
          secretKey = 0x0000007A;
          break;
        case 81:
          secretKey = 0x000000CE;
          break;
        case 82:
          secretKey = 0x00000086;
          break;
        case 83:
          secretKey = 0x00000041;
          break;
        case 84:
          secretKey = 0x000000F3;
          break;
        case 85:
          secretKey = 0x00000010;
          break;
        case 86:
          secretKey = 0x0000003D;
          break;
        case 87:
          secretKey = 0x000000FA;
          break;
        case 88:
          secretKey = 0x000000F7;
          break;
        case 89:
          secretKey = 0x0000005C;
          break;
        case 90:
          secretKey = 0x00000074;
          break;
        case 91:
          secretKey = 0x0000002E;
          break;
        case 92:
          secretKey = 0x00000094;
          break;
        case 93:
          secretKey = 0x000000E2;
          break;
        case 94:
          secretKey = 0x00000038;
          break;
        case 95:
          secretKey = 0x000000E9;
          break;
        case 96:
          secretKey = 0x00000012;
          break;
        case 97:
          secretKey = 0x00000080;
          break;
        case 98:
          secretKey = 0x00000090;
          break;
        case 99:
          secretKey = 0x000000DB;
          break;
        case 100:
          secretKey = 0x0000004F;
          break;
        case 101:
          secretKey = 0x00000049;
          break;
        case 102:
          secretKey = 0x000000D9;
          break;
        case 103:
          secretKey = 0x0000005E;
          break;
        case 104:
          secretKey = 0x00000095;
          break;
        case 105:
          secretKey = 0x000000C9;
          break;
        case 106:
          secretKey = 0x00000032;
          break;
        case 107:
          secretKey = 0x000000E5;
          break;
        case 108:
          secretKey = 0x00000072;
          break;
        case 109:
          secretKey = 0x00000089;
          break;
        case 110:
          secretKey = 0x00000069;
          break;
        case 111:
          secretKey = 0x00000005;
          break;
        case 112:
          secretKey = 0x00000046;
          break;
        case 113:
          secretKey = 0x000000B4;
          break;
        case 114:
          secretKey = 0x00000091;
          break;
        case 115:
          secretKey = 0x000000EC;
          break;
        case 116:
          secretKey = 0x0000001B;
          break;
        case 117:
          secretKey = 0x00000047;
          break;
        case 118:
          secretKey = 0x000000FD;
          break;
        case 119:
          secretKey = 0x0000008D;
          break;
        case 120:
          secretKey = 0x00000011;
          break;
        case 121:
          secretKey = 0x00000085;
          break;
        case 122:
          secretKey = 0x00000045;
          break;
        case 123:
          secretKey = 0x000000E6;
          break;
        case 124:
          secretKey = 0x000000E1;
          break;
        case 125:
          secretKey = 0x0000009B;
          break;
        case 126:
          secretKey = 0x000000DC;
          break;
        case 127:
          secretKey = 0x00000000;
          break;
        case 128:
          secretKey = 0x0000007E;
          break;
        case 129:
          secretKey = 0x00000036;
          break;
        case 130:
          secretKey = 0x00000039;
          break;
        case 131:
          secretKey = 0x000000AF;
          break;
        case 132:
          secretKey = 0x00000083;
          break;
        case 133:
          secretKey = 0x00000006;
          break;
        case 134:
          secretKey = 0x00000066;
          break;
        case 135:
          secretKey = 0x00000026;
          break;
        case 136:
          secretKey = 0x00000070;
          break;
        case 137:
          secretKey = 0x00000044;
          break;
        case 138:
          secretKey = 0x00000098;
          break;
        case 139:
          secretKey = 0x0000001C;
          break;
        case 140:
          secretKey = 0x00000014;
          break;
        case 141:
          secretKey = 0x0000006F;
          break;
        case 142:
          secretKey = 0x0000000F;
          break;
        case 143:
          secretKey = 0x000000FF;
          break;
        case 144:
          secretKey = 0x000000E8;
          break;
        case 145:
          secretKey = 0x00000064;
          break;
        case 146:
          secretKey = 0x00000020;
          break;
        case 147:
          secretKey = 0x0000009A;
          break;
        case 148:
          secretKey = 0x0000008A;
          break;
        case 149:
          secretKey = 0x00000062;
          break;
        case 150:
          secretKey = 0x000000E7;
          break;
        case 151:
          secretKey = 0x000000F4;
          break;
        case 152:
          secretKey = 0x00000029;
          break;
        case 153:
          secretKey = 0x000000A3;
          break;
        case 154:
          secretKey = 0x000000CC;
          break;
        case 155:
          secretKey = 0x00000015;
          break;
        case 156:
          secretKey = 0x00000067;
          break;
        case 157:
          secretKey = 0x00000001;
          break;
        case 158:
          secretKey = 0x00000027;
          break;
        case 159:
          secretKey = 0x000000D1;
          break;
        case 160:
          secretKey = 0x0000006C;
          break;
        case 161:
          secretKey = 0x000000AD;
          break;
        case 162:
          secretKey = 0x00000077;
          break;
        case 163:
          secretKey = 0x000000C8;
          break;
        case 164:
          secretKey = 0x000000AA;
          break;
        case 165:
          secretKey = 0x000000BA;
          break;
        case 166:
          secretKey = 0x00000054;
          break;
        case 167:
          secretKey = 0x00000023;
          break;
        case 168:
          secretKey = 0x0000003C;
          break;
        case 169:
          secretKey = 0x000000B3;
          break;
        case 170:
          secretKey = 0x000000AC;
          break;
        case 171:
          secretKey = 0x000000A0;
          break;
        case 172:
          secretKey = 0x0000004C;
          break;
        case 173:
          secretKey = 0x000000C4;
          break;
        case 174:
          secretKey = 0x000000DD;
          break;
        case 175:
          secretKey = 0x00000003;
          break;
        case 176:
          secretKey = 0x000000F9;
          break;
        case 177:
          secretKey = 0x00000009;
          break;
        case 178:
          secretKey = 0x0000003A;
          break;
        case 179:
          secretKey = 0x000000E3;
          break;
        case 180:
          secretKey = 0x000000EE;
          break;
        case 181:
          secretKey = 0x000000BF;
          break;
        case 182:
          secretKey = 0x00000055;
          break;
        case 183:
          secretKey = 0x00000092;
          break;
        case 184:
          secretKey = 0x000000A9;
          break;
        case 185:
          secretKey = 0x0000009F;
          break;
        case 186:
          secretKey = 0x000000B0;
          break;
        case 187:
          secretKey = 0x00000057;
          break;
        case 188:
          secretKey = 0x00000063;
          break;
        case 189:
          secretKey = 0x0000005F;
          break;
        case 190:
          secretKey = 0x00000052;
          break;
        case 191:
          secretKey = 0x0000009E;
          break;
        case 192:
          secretKey = 0x0000007F;
          break;
        case 193:
          secretKey = 0x000000C0;
          break;
        case 194:
          secretKey = 0x0000002C;
          break;
        case 195:
          secretKey = 0x00000017;
          break;
        case 196:
          secretKey = 0x0000005B;
          break;
        case 197:
          secretKey = 0x000000CD;
          break;
        case 198:
          secretKey = 0x00000075;
          break;
        case 199:
          secretKey = 0x00000033;
          break;
        case 200:
          secretKey = 0x0000005A;
          break;
        case 201:
          secretKey = 0x00000004;
          break;
        case 202:
          secretKey = 0x000000C7;
          break;
        case 203:
          secretKey = 0x00000061;
          break;
        case 204:
          secretKey = 0x0000002B;
          break;
        case 205:
          secretKey = 0x00000058;
          break;
        case 206:
          secretKey = 0x0000001F;
          break;
        case 207:
          secretKey = 0x00000051;
          break;
        case 208:
          secretKey = 0x000000ED;
          break;
        case 209:
          secretKey = 0x000000B1;
          break;
        case 210:
          secretKey = 0x0000002A;
          break;
        case 211:
          secretKey = 0x00000019;
          break;
        case 212:
          secretKey = 0x0000002F;
          break;
        case 213:
          secretKey = 0x0000004D;
          break;
        case 214:
          secretKey = 0x00000025;
          break;
        case 215:
          secretKey = 0x000000D3;
          break;
        case 216:
          secretKey = 0x00000076;
          break;
        case 217:
          secretKey = 0x000000AE;
          break;
        case 218:
          secretKey = 0x000000F8;
          break;
        case 219:
          secretKey = 0x00000088;
          break;
        case 220:
          secretKey = 0x0000007D;
          break;
        case 221:
          secretKey = 0x000000E4;
          break;
        case 222:
          secretKey = 0x0000006B;
          break;
        case 223:
          secretKey = 0x000000F2;
          break;
        case 224:
          secretKey = 0x0000001A;
          break;
        case 225:
          secretKey = 0x000000BC;
          break;
        case 226:
          secretKey = 0x00000024;
          break;
        case 227:
          secretKey = 0x0000002D;
          break;
        case 228:
          secretKey = 0x00000087;
          break;
        case 229:
          secretKey = 0x000000B5;
          break;
        case 230:
          secretKey = 0x000000DF;
          break;
        case 231:
          secretKey = 0x00000084;
          break;
        case 232:
          secretKey = 0x00000018;
          break;
        case 233:
          secretKey = 0x00000093;
          break;
        case 234:
          secretKey = 0x000000C2;
          break;
        case 235:
          secretKey = 0x000000A2;
          break;
        case 236:
          secretKey = 0x000000CB;
          break;
        case 237:
          secretKey = 0x00000096;
          break;
        case 238:
          secretKey = 0x0000007C;
          break;
        case 239:
          secretKey = 0x00000099;
          break;
        case 240:
          secretKey = 0x000000D4;
          break;
        case 241:
          secretKey = 0x000000EF;
          break;
        case 242:
          secretKey = 0x000000EB;
          break;
        case 243:
          secretKey = 0x00000040;
          break;
        case 244:
          secretKey = 0x00000008;
          break;
        case 245:
          secretKey = 0x00000079;
          break;
        case 246:
          secretKey = 0x0000008E;
          break;
        case 247:
          secretKey = 0x0000008B;
          break;
        case 248:
          secretKey = 0x000000BD;
          break;
        case 249:
          secretKey = 0x00000031;
          break;
        case 250:
          secretKey = 0x000000EA;
          break;
        case 251:
          secretKey = 0x00000028;
          break;
        case 252:
          secretKey = 0x0000000E;
          break;
        case 253:
          secretKey = 0x00000053;
          break;
        case 254:
          secretKey = 0x00000082;
          break;
      }

      // Both seed bytes of key2 have secretKey subtracted modulo 256. E.g. key2 0x1234 with
      // secretKey 0x40 gives low 0x34-0x40 = -12, wrapped to 244, and high 0x12-0x40 = -46,
      // wrapped to 210; a negative key2 is masked to 16 bits first.
      int low = (key2) & 0xff;
      low -= secretKey;
      if (low < 0)
        low += 256;

      int high = ((key2) & 0xffff) >>> 8;
      high -= secretKey;
      if (high < 0)
        high += 256;

      int value = 0;
      // Even positions use the low key and odd positions the high key. After each XOR the key is
      // rotated right by 3 bits within a byte and mixed with the char just recovered, so each char
      // depends on all earlier chars of the same parity, the first char included.
      for (int i = 0; i < chars.length; i++) {
        if (i % 2 == 0) {
          chars[i] ^= low;
          value = chars[i];
          low = (((low >>> 3) | (low << 5)) ^ value) & 0xff;
        } else {
          chars[i] ^= high;
          value = chars[i];
          high = (((high >>> 3) | (high << 5)) ^ value) & 0xff;
        }
      }
      // intern makes equal results share one instance.
      decodedStrings[index] = new String(chars).intern();
    }

    return decodedStrings[index];
  }

  static {
    // Fills the table from two packed strings, the second starting at the slot count the first
    // returned; this has to finish before any decode call below.
    String[] unpacked = new String[0x22];
    int count = split("", 36, 44, unpacked, 0);
    split("", 16, 94, unpacked, count);

    encodedStrings = unpacked;
    decodedStrings = new String[0x22];

    // Each key is set here after the table exists; the encoding set in this block is later
    // overwritten in main.
    prefKeyToken = decode(25259, -463);
    prefKeyYear = decode(25256, -18070);
    prefKeyHost = decode(25271, 27991);
    prefKeyAccount = decode(25255, 25441);
    prefKeyUserId = decode(25262, 10543);
    prefKeyUrl = decode(25277, -25477);
    prefKeyOwner = decode(25250, 25432);
    prefKeyLocale = decode(25264, -1620);
    prefKeyFolder = decode(25254, 16449);
    prefKeyFile = decode(25222, 23024);
    prefKeyBase = decode(25260, -2839);
    prefKeyRegion = decode(25275, -20164);
    prefKeyName = decode(25269, -16336);
    encoding = decode(25276, 3048);
  }

  // Unpacks length-prefixed chunks of value into target, starting at count;
  // each chunk is masked with key and a 7-step cycle. Returns the new count.
  private static int split(String value, int firstLength, int key, String[] target, int count) {

    // The first chunk has firstLength chars, and every later chunk is preceded by one char giving
    // its length. E.g. with firstLength 4, chars 0 to 3 form chunk one, char 4 gives the next
    // length L, and chars 5 to 4+L form chunk two.
    int offset = 0;
    int length = firstLength;

    // An empty value returns count unchanged; otherwise the loop ends only through the return once
    // offset reaches the end.
    while (value.length() > 0) {
      // substring throws if a stored length runs past the end of value.
      char[] chars = value.substring(offset, offset + length).toCharArray();

      int j = 0;
      // The do-while touches chars[0] before testing, so a chunk of length zero throws; every
      // stored length must be at least 1.
      do {
        int keyValue;

        // The mask for each char is key XOR a value that repeats every 7 positions, e.g. key 44 at
        // position 0 or 7 XORs with 44^0x6E = 0x42.
        switch (j % 7) {
          case 0:
            keyValue = 0x0000006E;
            break;
          case 1:
            keyValue = 0x00000035;
            break;
          case 2:
            keyValue = 0x00000059;
            break;
          case 3:
            keyValue = 0x00000002;
            break;
          case 4:
            keyValue = 0x0000002B;
            break;
          case 5:
            keyValue = 0x0000007B;
            break;
          default:
            keyValue = 0x0000000A;
            break;
        }

        chars[j] ^= key ^ keyValue;
        j++;
      } while (j < chars.length);

      // target must have room for every chunk, or this write throws.
      target[count++] = new String(chars).intern();

      offset += length;
      // Reaching or passing the end returns; otherwise the next char is read as the length of the
      // following chunk.
      if (offset >= value.length()) {
        return count;
      }
      length = value.charAt(offset);
      offset++;
    }
    return count;
  }

}

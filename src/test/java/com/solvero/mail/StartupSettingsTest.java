package com.solvero.mail;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Settings kept in the Preferences node, the trial-limit gate and the stored registration. */
class StartupSettingsTest {

  /**
   * A random node under the user root, so runs share nothing with each other or with real
   * settings; it is removed in tearDown.
   */
  private final Preferences node = Preferences.userRoot().node("startup-test-" + UUID.randomUUID());
  private final AppSettings before = Emailchemy.getPrefs();

  @TempDir
  File dir;

  @AfterEach
  void tearDown() throws Exception {
    Emailchemy.setPrefs(before);
    node.removeNode();
    System.clearProperty("mailconvert.configDir");
  }

  @Test
  void commandLineSettingsAreNotSaved() throws Exception {
    AppSettings prefs = new AppSettings(node);
    prefs.setCommandLine(true);
    prefs.setUtc(true);
    // Under the command line, save reports false and nothing reaches the node.
    assertFalse(prefs.save());
    assertFalse(new AppSettings(node).isUtc());
  }

  @Test
  void trialLimitGate() {
    Emailchemy.setPrefs(new AppSettings(node));
    // Fresh settings have limits to check.
    assertTrue(Settings2.shouldCheckLimits());

    // a fresh trial passes and its limit is stored
    SystemLimits fresh = SystemLimits.parse(Emailchemy.getPrefs().getLimitCode());
    assertFalse(fresh.isExceeded());
    assertTrue(fresh.getValue() > 1024);

    // "0" counts as exceeded; a code that is not a number, or is negative, is rejected.
    assertTrue(SystemLimits.parse("0").isExceeded());
    assertThrows(IllegalArgumentException.class, () -> SystemLimits.parse("x7"));
    assertThrows(IllegalArgumentException.class, () -> SystemLimits.parse("-3"));
  }

  @Test
  void storedSettingsOfAnotherMachineAreDropped() throws Exception {
    // the config folder collapses onto itself while its names are hidden: a folder is no stored file
    System.setProperty("mailconvert.configDir", dir.getPath());
    assertFalse(SettingsStore.getInstance().isStored());

    // settings stored on another machine: their hash matches none of this machine's fingerprints
    System.setProperty("mailconvert.configDir", new File(dir, "missing").getPath());
    SettingsStore store = SettingsStore.getInstance();
    store.setFile(new File(dir, "stored.xml"));
    store.setProperty(AppSettings.KEY_USER, "Jane");
    store.setProperty(AppSettings.KEY_KEY, "0123456789abcdef");
    assertTrue(store.save());

    AppSettings prefs = new AppSettings(node);
    Emailchemy.setPrefs(prefs);
    boolean[] heard = new boolean[1];
    ConsoleListener listener = new ConsoleListener() {
      public void onAbort() { heard[0] = true; }
      public void onMessage(String msg) { heard[0] = true; }
      public void onDone() { heard[0] = true; }
    };

    // Returns true even though the stored registration is dropped.
    assertTrue(SettingsStore.runSyncIfVerified(null, listener));
    assertFalse(Settings2.hasStoredKey());
    assertFalse(Settings2.isEnabled());
    assertEquals("", prefs.getRegistrationKey());
    assertEquals("", prefs.getRegistrationUser());
    // Gives any callback made asynchronously time to arrive before asserting that none came.
    Thread.sleep(200);
    assertFalse(heard[0]);
  }

  @Test
  void rejectedDeviceIdsAreNotKept() {
    // blank legacy and history ids are placeholders, not identifiers of this machine
    DeviceId id = DeviceId.create(null, null, " ", List.of("\t"));
    assertEquals(List.of(), id.getIds());
  }
}

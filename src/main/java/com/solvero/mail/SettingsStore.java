/*
 * Keeps application settings as an XML properties file in a per-user configuration directory,
 * through one shared instance that getInstance locates and reloads on every call. Typed setters
 * all pass through setProperty, which marks the store dirty so that save writes the file only
 * after a change. runSyncIfVerified attaches the stored settings to the application preferences
 * and compares the stored registration key with digests built from the fingerprints FileUtils
 * returns, starting a SyncTask on its own thread only on a match. writeFingerprintFile writes an
 * encoded string built from every system property into the configuration directory. Directory and
 * file names come from decodeString, which decodes entries of a static table on first use and
 * caches them.
 */
package com.solvero.mail;

import com.solvero.util.Encoder;
import com.solvero.util.Hashes;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/**
 * Settings kept as a singleton instance.
 */
public class SettingsStore extends Properties {
    
    /**
     * Fixed because Properties is Serializable, so streams written with this value stay readable
     * after the class is recompiled.
     */
    private static final long serialVersionUID = 2137458661733470413L;

    /**
     * All four constants are assigned at the end of the static block, after both string tables
     * exist; decodeString would index a null table if called before that.
     */
    public static final String SEED;
    public static final String CIPHER_KEY;
    public static final String DIGEST_KEY;
    public static final String SIGNATURE;
    public static final int FORMAT_VERSION = 2;

    /**
     * Created lazily by getInstance and reused afterwards; loadSettings fills this shared instance
     * rather than taking one as a parameter.
     */
    private static SettingsStore instance;
    /**
     * Stays null until getInstance finds the configuration parent directory; isStored and
     * loadSettings treat null as having no file.
     */
    private File file = null;
    /**
     * Set by every setProperty call, including the typed setters, and cleared only after save has
     * written the file.
     */
    private boolean dirty = false;
    /**
     * True only when the most recent getInstance call found the configuration parent directory.
     */
    private boolean ready = false;

    /**
     * Protected so callers go through getInstance, while subclasses can still construct the store.
     */
    protected SettingsStore() {
        
    }

    protected File getFile() {
        return file;
    }

    protected void setFile(File file) {
        this.file = file;
    }

    /**
     * Returns whether the settings file exists, not whether verification passed or a sync started.
     * When the file exists, the store is attached to the preferences and Settings2 is reloaded
     * before the key check, because the user name and key are read through those preferences. Any
     * exception in the check is only logged. The syncTask argument is not read; a new SyncTask is
     * built instead.
     */
    public static boolean runSyncIfVerified(SyncTask syncTask, ConsoleListener listener) {

        SettingsStore prefs = SettingsStore.getInstance();

        // With no settings file nothing is attached or started and the method returns false.
        if(prefs.isStored()) {
            Emailchemy.getPrefs().setSettingsStore(prefs);
            Settings2.reload();

            try {
                String username =Emailchemy.getPrefs().getRegistrationUser();
                String userhash = Emailchemy.getPrefs().getRegistrationKey();
                boolean matchFound = false;
                // Fingerprints are tried in order and the loop stops at the first digest equal to
                // the stored key; with three fingerprints where the second matches, the third is
                // never hashed.
                Iterator<String> it = FileUtils.getFingerprints().iterator();
                while(it.hasNext()) {
                    String fingerprint = it.next();
                    // The digest input is the user name, a decoded constant and the fingerprint
                    // joined with no other separator.
                    String inputhash = Hashes.digest(username+decodeString(16301, 15095)+fingerprint);
                    // A null stored key throws here; the catch below only logs it, so neither
                    // branch after the loop runs.
                    matchFound = userhash.equals(inputhash);
                    if (matchFound) break;
                }

                // the sync only starts when the stored hash matches one of the fingerprints
                if (matchFound) {
                    // Store and listener are set before the thread starts; start returns at once,
                    // so the sync runs in the background after this method has returned.
                    SyncTask task = new SyncTask();
                    task.setSettingsStore(prefs);
                    task.setListener(listener);
                    Thread taskThread = new Thread(task);
                    taskThread.start();
                } else {
                    // Undoes the setup done above: Settings2 is released and cleared and the store
                    // is detached, so unverified settings are not left in use.
                    Settings2.release();
                    Settings2.clear();
                    Emailchemy.getPrefs().setSettingsStore(null);
                }
            } catch (Exception e) {
                Emailchemy.log.error(e.toString());
            }
        }

        // Checks the file again rather than using the match result, so a failed verification still
        // returns true.
        return prefs.isStored();

    }

    /**
     * Reads instance.file as XML into the shared instance. A missing or unreadable file is ignored
     * and leaves the current entries unchanged.
     */
    private static void loadSettings(){
        FileInputStream fis = null;
        if(instance.file != null) {
            try {
                fis = new FileInputStream(instance.file);
                // loadFromXML adds entries over those already held; keys that are absent from the
                // file keep their current values.
                instance.loadFromXML(fis);
                fis.close();
            } catch(IOException ioex) {
                // ignore
            }
            
            // Closes the stream when loadFromXML threw before the close above was reached; a
            // second close of a closed FileInputStream does nothing.
            try {
                if(fis != null) 
                    fis.close();
            } catch(IOException ioex) {
                fis = null;
            }
        }
    }

    /**
     * Return an instance.
     */
    public static SettingsStore getInstance() {
        // Only the first call creates the object; every later call returns the same one.
        if(instance == null) {
            instance = new SettingsStore();
        }

        // Reset first so that a lookup failing now leaves ready false even if an earlier call set
        // it true; the file field is left as it was.
        instance.setReady(false);
        
        // FileUtils resolves the parent directory; null means no usable location, and then nothing
        // is loaded.
        File configParent =  FileUtils.getDirectory(decodeString(16297, 20507));
        if(configParent != null) {
            instance.setReady(true);
            File configDirectory = new File(configParent, decodeString(16295, -6349));
            File configFile = new File(configDirectory, decodeString(16298, -23136));
            instance.setFile(configFile);
            // Each getInstance call re-reads the file into the same instance.
            loadSettings();
        }
            
        return instance;
    }


    /**
     * Write out the encoded system property fingerprint into the
     * config directory.
     */
    public boolean writeFingerprintFile() {
        // Returns true only after the fingerprint was written and the writer closed without error.
        boolean success = false;
        File configParent =  FileUtils.getDirectory(decodeString(16302, -7062));

        if(configParent != null) {
            File configDirectory = new File(configParent, decodeString(16294, 5426));
            // mkdir returns false both on failure and when the directory is already there, so
            // exists() tells the two apart; mkdir does not create missing parent directories.
            boolean created = configDirectory.mkdir();
            if(!created) {
                created = configDirectory.exists();
            }

            if(created) {
                File configFile = new File(configDirectory, decodeString(16292, -9169));
                
                FileWriter writer = null;
                try {
                    // FileWriter replaces any existing file content.
                    writer = new FileWriter(configFile);
                    writer.write(buildFingerprint());
                    writer.close();
                    success = true;
                } catch(IOException ioe) {
                    // The error goes to standard error, and success stays false.
                    System.err.println(decodeString(16299, -16319)+ioe);
                } finally {
                    // Closes the writer when write threw before the close in the try block;
                    // closing an already closed FileWriter has no effect.
                    try {
                        if(writer != null) 
                            writer.close();
                    } catch(IOException ioe) {
                        // ignore
                    }
                }
            }
        }

        return success;
    }

    private String buildFingerprint() {
        // Appends, for each system property, its name, its value and the value of one further
        // system property whose name is decoded, then encodes the whole text with an Encoder built
        // from a decoded key. The iteration order of the name set is not specified, so the joined
        // text follows whatever order it yields.
        StringBuilder fingerprint = new StringBuilder();
        Properties systemProperties = System.getProperties();
        Set<String> propertyNames = systemProperties.stringPropertyNames();
        for(String name : propertyNames) {
            // The empty append adds nothing, so name and value join directly: name a with value b
            // gives ab followed by the looked-up value; if that property is unset, StringBuilder
            // appends the text null.
            fingerprint.append(name).append("").append(systemProperties.getProperty(name)).append(System.getProperty(decodeString(16300, -23955)));
        }

        return new Encoder(decodeString(16288, -2952)).encode(fingerprint.toString());
    }

    /**
     * True only when a file is set and it is a regular file; a directory at that path gives false.
     */
    public boolean isStored() {
        boolean exists = false;

        if(file != null) 
            exists = file.isFile();

        return exists;
    }
    @Override
    public Object setProperty(String key, String value) {
        // Marked before the change, on every call, even when the value is the same as the stored
        // one; the previous value or null is returned.
        dirty = true;
        return super.setProperty(key, value);
    }

    public void setBoolean(String key, boolean value){
        // Stored as the text true or false, which getBoolean reads back.
        setProperty(key, Boolean.toString(value));
    }

    public void setInt(String key, int value) {
        setProperty(key, Integer.toString(value));
    }

    public void setLong(String key, long value) {
        setProperty(key, Long.toString(value));
    }

    public void setString(String key, String value) {
        // A null value is rejected by the underlying Hashtable with a NullPointerException.
        setProperty(key, value);
    }

    public String getString(String key, String defaultValue) {
        // The default is returned when the key is missing here and in any defaults table.
        return getProperty(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        boolean booleanValue = defaultValue;
        String property = getProperty(key);
        if(property != null) {
            // Only the text true, in any letter case, gives true; any other stored text, such as
            // yes, gives false rather than the default.
            booleanValue = Boolean.parseBoolean(property);
        }

        return booleanValue;
    }

    public int getInt(String key, int defaultValue) {
        int intValue = defaultValue;
        String property = getProperty(key);
        if(property != null) {
            try {
                // Text that does not parse keeps the default: 12a or a value with a leading space
                // both give defaultValue.
                intValue = Integer.parseInt(property);
            } catch(NumberFormatException nfe) {
                // ignore
            }
        }
        return intValue;
    }

    public long getLong(String key, long defaultValue) {
        long longValue = defaultValue;
        String property = getProperty(key);
        if(property != null) {
            try {
                // Parsed like getInt but with long range, so 3000000000 is read correctly here
                // while getInt would return its default.
                longValue = Long.parseLong(property);
            } catch(NumberFormatException nfe) {
                // ignore
            }
        }
        return longValue;
    }

    /**
     * Writes only when something changed since the last save; otherwise returns true without
     * touching the disk. A write failure propagates as IOException with dirty still true, so a
     * later save tries again.
     */
    public boolean save() throws IOException {
        FileOutputStream fos = null;
        boolean successfulSave = false;
        if(dirty) {
            boolean fileExists = file.exists();

            if(!fileExists) {
                File parentFile = file.getParentFile();
                // mkdir creates only the last directory level; a missing grandparent leaves the
                // directory absent, and the checks below then skip the write.
                parentFile.mkdir();
            }
            
            fileExists = file.exists();

            // a missing file is created when its directory exists
            if(!fileExists) {
                fileExists = file.getParentFile().exists();
            }

            // True here when either the file or at least its directory exists.
            if(fileExists) {
                // FileOutputStream truncates the file, and storeToXML with a null comment writes
                // the entries with no comment element.
                fos = new FileOutputStream(file);
                storeToXML(fos, null);
                successfulSave = true;
                // Cleared only after storeToXML returned, so a failed write leaves the store
                // marked as changed.
                dirty = false;
                try {
                    if(fos != null)
                        fos.close();
                } catch(IOException ioex) {
                    fos = null;
                }
            }
        } else {
            // nothing changed since it was loaded
            successfulSave = true;
        }

        return successfulSave;
    }

    /**
     * Reflects the last getInstance call only; setReady can override it.
     */
    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }
   private static Exception checked(Exception exception) {
      return exception;
   }

   /**
    * Maps a key to a table index with XOR and a 16-bit mask; for example 16300 gives 0 and 16288
    * gives 12. The keys passed in this class give indices 0 to 13, matching the 14-entry tables.
    * The second argument is used only the first time an index is decoded.
    */
   private static String decodeString(int k, int d) {
      int i = (k ^ 0x3FAC) & 0xFFFF;
      // A missing or empty raw entry returns at once and is never cached.
      if (decodeKeysA[i] == null || decodeKeysA[i].length() == 0) return "";

      // Each index is decoded once; later calls return the cached result and ignore d.
      if (decodeKeysB[i] == null) {
         char[] cs = decodeKeysA[i].toCharArray();
         int b = 0;

         // The low byte of the first raw character picks a base value from this fixed table; only
         // 255 has no case and takes the default.
         switch (cs[0] & 0xFF) {
         case 0:
            b = 104;

            break;

         case 1:
            b = 190;

            break;

         case 2:
            b = 86;

            break;

         case 3:
            b = 215;

            break;

         case 4:
            b = 251;

            break;

         case 5:
            b = 93;

            break;

         case 6:
            b = 124;

            break;

         case 7:
            b = 73;

            break;

         case 8:
            b = 30;

            break;

         case 9:
            b = 83;

            break;

         case 10:
            b = 221;

            break;

         case 11:
            b = 233;

            break;

         case 12:
            b = 167;

            break;

         case 13:
            b = 176;

            break;

         case 14:
            b = 193;

            break;

         case 15:
            b = 165;

            break;

         case 16:
            b = 88;

            break;

         case 17:
            b = 132;

            break;

         case 18:
            b = 100;

            break;

         case 19:
            b = 129;

            break;

         case 20:
            b = 122;

            break;

         case 21:
            b = 217;

            break;

         case 22:
            b = 12;

            break;

         case 23:
            b = 156;

            break;

         case 24:
            b = 192;

            break;

         case 25:
            b = 57;

            break;

         case 26:
            b = 4;

            break;

         case 27:
            b = 80;

            break;

         case 28:
            b = 43;

            break;

         case 29:
            b = 79;

            break;

         case 30:
            b = 147;

            break;

         case 31:
            b = 7;

            break;

         case 32:
            b = 149;

            break;

         case 33:
            b = 139;

            break;

         case 34:
            b = 106;

            break;

         case 35:
            b = 26;

            break;

         case 36:
            b = 241;

            break;

         case 37:
            b = 126;

            break;

         case 38:
            b = 194;

            break;

         case 39:
            b = 219;

            break;

         case 40:
            b = 120;

            break;

         case 41:
            b = 205;

            break;

         case 42:
            b = 210;

            break;

         case 43:
            b = 27;

            break;

         case 44:
            b = 202;

            break;

         case 45:
            b = 90;

            break;

         case 46:
            b = 200;

            break;

         case 47:
            b = 228;

            break;

         case 48:
            b = 112;

            break;

         case 49:
            b = 1;

            break;

         case 50:
            b = 230;

            break;

         case 51:
            b = 247;

            break;

         case 52:
            b = 182;

            break;

         case 53:
            b = 34;

            break;

         case 54:
            b = 166;

            break;

         case 55:
            b = 254;

            break;

         case 56:
            b = 97;

            break;

         case 57:
            b = 84;

            break;

         case 58:
            b = 173;

            break;

         case 59:
            b = 201;

            break;

         case 60:
            b = 224;

            break;

         case 61:
            b = 148;

            break;

         case 62:
            b = 157;

            break;

         case 63:
            b = 160;

            break;

         case 64:
            b = 51;

            break;

         case 65:
            b = 111;

            break;

         case 66:
            b = 8;

            break;

         case 67:
            b = 227;

            break;

         case 68:
            b = 47;

            break;

         case 69:
            b = 237;

            break;

         case 70:
            b = 245;

            break;

         case 71:
            b = 183;

            break;

         case 72:
            b = 39;

            break;

         case 73:
            b = 116;

            break;

         case 74:
            b = 196;

            break;

         case 75:
            b = 211;

            break;

         case 76:
            b = 113;

            break;

         case 77:
            b = 24;

            break;

         case 78:
            b = 151;

            break;

         case 79:
            b = 74;

            break;

         case 80:
            b = 29;

            break;

         case 81:
            b = 234;

            break;

         case 82:
            b = 249;

            break;

         case 83:
            b = 175;

            break;

         case 84:
            b = 141;

            break;

         case 85:
            b = 2;

            break;

         case 86:
            b = 244;

            break;

         case 87:
            b = 13;

            break;

         case 88:
            b = 48;

            break;

         case 89:
            b = 91;

            break;

         case 90:
            b = 60;

            break;

         case 91:
            b = 159;

            break;

         case 92:
            b = 92;

            break;

         case 93:
            b = 114;

            break;

         case 94:
            b = 152;

            break;

         case 95:
            b = 96;

            break;

         case 96:
            b = 204;

            break;

         case 97:
            b = 246;

            break;

         case 98:
            b = 53;

            break;

         case 99:
            b = 19;

            break;

         case 100:
            b = 54;

            break;

         case 101:
            b = 32;

            break;

         case 102:
            b = 231;

            break;

         case 103:
            b = 69;

            break;

         case 104:
            b = 179;

            break;

         case 105:
            b = 44;

            break;

         case 106:
            b = 138;

            break;

         case 107:
            b = 66;

            break;

         case 108:
            b = 23;

            break;

         case 109:
            b = 25;

            break;

         case 110:
            b = 71;

            break;

         case 111:
            b = 45;

            break;

         case 112:
            b = 75;

            break;

         case 113:
            b = 52;

            break;

         case 114:
            b = 186;

            break;

         case 115:
            b = 178;

            break;

         case 116:
            b = 105;

            break;

         case 117:
            b = 197;

            break;

         case 118:
            b = 20;

            break;

         case 119:
            b = 255;

            break;

         case 120:
            b = 94;

            break;

         case 121:
            b = 161;

            break;

         case 122:
            b = 236;

            break;

         case 123:
            b = 252;

            break;

         case 124:
            b = 68;

            break;

         case 125:
            b = 208;

            break;

         case 126:
            b = 162;

            break;

         case 127:
            b = 243;

            break;

         case 128:
            b = 70;

            break;

         case 129:
            b = 110;

            break;

         case 130:
            b = 146;

            break;

         case 131:
            b = 56;

            break;

         case 132:
            b = 172;

            break;

         case 133:
            b = 229;

            break;

         case 134:
            b = 177;

            break;

         case 135:
            b = 14;

            break;

         case 136:
            b = 143;

            break;

         case 137:
            b = 81;

            break;

         case 138:
            b = 232;

            break;

         case 139:
            b = 11;

            break;

         case 140:
            b = 226;

            break;

         case 141:
            b = 154;

            break;

         case 142:
            b = 225;

            break;

         case 143:
            b = 5;

            break;

         case 144:
            b = 49;

            break;

         case 145:
            b = 134;

            break;

         case 146:
            b = 207;

            break;

         case 147:
            b = 108;

            break;

         case 148:
            b = 22;

            break;

         case 149:
            b = 188;

            break;

         case 150:
            b = 40;

            break;

         case 151:
            b = 170;

            break;

         case 152:
            b = 136;

            break;

         case 153:
            b = 109;

            break;

         case 154:
            b = 235;

            break;

         case 155:
            b = 36;

            break;

         case 156:
            b = 59;

            break;

         case 157:
            b = 17;

            break;

         case 158:
            b = 209;

            break;

         case 159:
            b = 181;

            break;

         case 160:
            b = 16;

            break;

         case 161:
            b = 174;

            break;

         case 162:
            b = 101;

            break;

         case 163:
            b = 131;

            break;

         case 164:
            b = 171;

            break;

         case 165:
            b = 155;

            break;

         case 166:
            b = 214;

            break;

         case 167:
            b = 150;

            break;

         case 168:
            b = 42;

            break;

         case 169:
            b = 55;

            break;

         case 170:
            b = 38;

            break;

         case 171:
            b = 61;

            break;

         case 172:
            b = 99;

            break;

         case 173:
            b = 240;

            break;

         case 174:
            b = 9;

            break;

         case 175:
            b = 58;

            break;

         case 176:
            b = 35;

            break;

         case 177:
            b = 222;

            break;

         case 178:
            b = 31;

            break;

         case 179:
            b = 121;

            break;

         case 180:
            b = 180;

            break;

         case 181:
            b = 62;

            break;

         case 182:
            b = 169;

            break;

         case 183:
            b = 223;

            break;

         case 184:
            b = 28;

            break;

         case 185:
            b = 137;

            break;

         case 186:
            b = 206;

            break;

         case 187:
            b = 41;

            break;

         case 188:
            b = 89;

            break;

         case 189:
            b = 82;

            break;

         case 190:
            b = 127;

            break;

         case 191:
            b = 130;

            break;

         case 192:
            b = 191;

            break;

         case 193:
            b = 15;

            break;

         case 194:
            b = 216;

            break;

         case 195:
            b = 67;

            break;

         case 196:
            b = 107;

            break;

         case 197:
            b = 119;

            break;

         case 198:
            b = 133;

            break;

         case 199:
            b = 199;

            break;

         case 200:
            b = 37;

            break;

         case 201:
            b = 187;

            break;

         case 202:
            b = 123;

            break;

         case 203:
            b = 46;

            break;

         case 204:
            b = 239;

            break;

         case 205:
            b = 220;

            break;

         case 206:
            b = 248;

            break;

         case 207:
            b = 140;

            break;

         case 208:
            b = 72;

            break;

         case 209:
            b = 128;

            break;

         case 210:
            b = 125;

            break;

         case 211:
            b = 145;

            break;

         case 212:
            b = 144;

            break;

         case 213:
            b = 164;

            break;

         case 214:
            b = 0;

            break;

         case 215:
            b = 77;

            break;

         case 216:
            b = 118;

            break;

         case 217:
            b = 238;

            break;

         case 218:
            b = 76;

            break;

         case 219:
            b = 135;

            break;

         case 220:
            b = 50;

            break;

         case 221:
            b = 3;

            break;

         case 222:
            b = 158;

            break;

         case 223:
            b = 78;

            break;

         case 224:
            b = 198;

            break;

         case 225:
            b = 87;

            break;

         case 226:
            b = 102;

            break;

         case 227:
            b = 189;

            break;

         case 228:
            b = 153;

            break;

         case 229:
            b = 253;

            break;

         case 230:
            b = 95;

            break;

         case 231:
            b = 117;

            break;

         case 232:
            b = 213;

            break;

         case 233:
            b = 142;

            break;

         case 234:
            b = 6;

            break;

         case 235:
            b = 168;

            break;

         case 236:
            b = 195;

            break;

         case 237:
            b = 103;

            break;

         case 238:
            b = 212;

            break;

         case 239:
            b = 115;

            break;

         case 240:
            b = 10;

            break;

         case 241:
            b = 65;

            break;

         case 242:
            b = 218;

            break;

         case 243:
            b = 250;

            break;

         case 244:
            b = 203;

            break;

         case 245:
            b = 98;

            break;

         case 246:
            b = 63;

            break;

         case 247:
            b = 184;

            break;

         case 248:
            b = 185;

            break;

         case 249:
            b = 33;

            break;

         case 250:
            b = 64;

            break;

         case 251:
            b = 242;

            break;

         case 252:
            b = 85;

            break;

         case 253:
            b = 21;

            break;

         case 254:
            b = 163;

            break;

         default:
            b = 18;
         }

         // Both lane keys start as a byte of d minus the base, wrapped into 0 to 255. With d
         // 19129, whose low byte is 185 and second byte 74, and a base of 104, hi is 81 and lo is
         // 74 minus 104 plus 256, which is 226.
         int hi = b;
         int lo = hi;

         hi = (d & 0xFF) - hi;

         if (hi < 0) {
            hi += 256;
         }

         lo = ((d & 0xFFFF) >>> 8) - lo;

         if (lo < 0) {
            lo += 256;
         }

         // Even positions use hi and odd positions use lo; after each character the key is rotated
         // right by three within eight bits and XORed with the character just produced, so each
         // output depends on all earlier ones in its lane.
         for (int j = 0; j < cs.length; j++) {
            if (j % 2 == 0) {
               cs[j] = (char) (cs[j] ^ hi);
               hi = (hi >>> 3 | hi << 5) ^ cs[j];
               hi &= 0xFF;
            } else {
               cs[j] = (char) (cs[j] ^ lo);
               lo = (lo >>> 3 | lo << 5) ^ cs[j];
               lo &= 0xFF;
            }
         }

         // Interned and cached, so repeated lookups return the same String object.
         decodeKeysB[i] = new String(cs).intern();
      }

      return decodeKeysB[i];
   }

   /**
    * Raw entries filled by the static block; decodeKeysB holds the decoded strings at the same
    * indices and starts empty.
    */
   private static final String[] decodeKeysA;
   private static final String[] decodeKeysB;

   // Decodes the string table in two parts, each made of length-prefixed segments
   static
   {
      // Splits each input into segments: the first segment has the length given by segLen, and
      // each later one is preceded by one character holding its length. The two inputs together
      // must hold at most 14 segments, or the store into strings fails.
      int idx = 0;
      String[] strings = new String[14];
      String input = "";
      int inputLen = input.length();
      int segLen = 14;
      int pos = -1;
      int state = 73;
      boolean secondPart = false;

      while (inputLen > 0) {
         pos++;
         // pos was advanced past the length character, or from -1 to 0 for the first segment, so
         // the segment starts here.
         char[] chars = input.substring(pos, pos + segLen).toCharArray();
         int j = 0;
         do {
            int mask;
            switch (j % 7) {
            case 0:
               mask = 68;
               break;
            case 1:
               mask = 51;
               break;
            case 2:
               mask = 90;
               break;
            case 3:
               mask = 84;
               break;
            case 4:
               mask = 99;
               break;
            case 5:
               mask = 102;
               break;
            default:
               mask = 9;
               break;
            }
            // Each character is XORed with state XOR a mask that cycles every seven positions;
            // with state 73, position 0 uses 73 XOR 68, which is 13, and position 1 uses 73 XOR
            // 51, which is 122.
            chars[j] = (char) (chars[j] ^ (state ^ mask));
            j++;
         } while (j < chars.length);

         strings[(idx++)] = new String(chars).intern();

         // With a first segment of 14 characters at 0 to 13, pos becomes 14, the character there
         // gives the next length, and the next pass starts reading at 15.
         if ((pos += segLen) < inputLen) {
            segLen = input.charAt(pos);
         } else if (!secondPart) {
            // Switches to the second input with its own first length and state; pos is reset to -1
            // so the next pass starts at 0.
            input = "";
            inputLen = input.length();
            segLen = 24;
            pos = -1;
            state = 24;
            secondPart = true;
         } else {
            // Both inputs are used up, so decoding stops.
            break;
         }
      }

      // Both tables are assigned before the constants below call decodeString, which reads them.
      decodeKeysA = strings;
      decodeKeysB = new String[14];

      // Each of these four indices is decoded here and cached, so later lookups of the same index
      // reuse the result.
      SEED = decodeString(16289, 19129);

      CIPHER_KEY = decodeString(16293, 32131);

      DIGEST_KEY = decodeString(16303, 11981);

      SIGNATURE = decodeString(16296, -1535);
   }
   }

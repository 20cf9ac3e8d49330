package com.solvero.emailchemy;

import com.solvero.mail.Emailchemy;
import com.solvero.mail.HandlerRegistry;
import com.solvero.mail.SyncTask;
import com.solvero.mail.ConsoleListener;
import com.solvero.mail.Checks;
import com.solvero.mail.ConversionJob;
import com.solvero.mail.HashedFile;
import com.solvero.mail.SettingsStore;
import com.solvero.mail.LicenseChecker;
import com.solvero.mail.Settings2;
import com.solvero.mail.AppSettings;
import com.solvero.mail.AppContext;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.prefs.Preferences;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParameterException;
import picocli.CommandLine.Parameters;

/**
 * Convert is the top level class for the command line version of emailchemy.  It is
 * responsible for the integration with picocli, and for initially validating
 * the options and arguments passed to the program.
 * 
 */

@Command(name = "emailchemy", description = "Converts an email file or database to another file format.",
 	commandListHeading = "%nCommands:%n%nOther helpful emailchemy commands are:%n")
public class Convert implements ConsoleListener {

	// fixed arguments
	@Parameters( index = "0", paramLabel = "mode", description = "Convert a single file, entire file store, or ad-hoc folder of like types [single | wizard | batch]")
	private String mode;
	
	@Parameters( index = "1", paramLabel = "input-file", description = "Input file or folder")
	private File inputFile;
	
	@Parameters( index = "2", paramLabel = "input-format", description = "Format of input file (using the short name of the format)")
	private String inputFormat;
	
	@Parameters( index = "3", paramLabel = "output-file", description = "Output file or folder")
	private File	outputFile;
	
	@Parameters( index = "4", paramLabel = "output-format", description = "Format of output file (using the short name of the format)")
	private String outputFormat;
	
	// help-oriented options
	@Option(names = { "-h", "--help" }, usageHelp = true, description = "Show this help message and exit.")
	boolean showHelp;

	@Option(names = { "-I", "--help-input" }, usageHelp = true, description = "Show the list of supported input formats and their short names used in the convert command.")
	boolean showHelpInput;

	@Option(names = { "-O", "--help-output" }, usageHelp = true, description = "Show the list of supported output formats and their short names used in the convert command.")
	boolean showHelpOutput;
	
	@Option(names = { "-W", "--help-wizinput" }, usageHelp = true, description = "Show the list of supported wizard mode input formats and their short names used in the convert command.")
	boolean showHelpWizInput;
	
	@Option(names = { "-V", "--version" }, versionHelp = true, description = "Show the version of Emailchemy")
	boolean showVersion;
	
	// user and registration related options
	@Option(names = { "-N", "--regname" }, description = "The name on your registration, in quotes if it has spaces.")
	private String regName;

	@Option(names = { "-K", "--regkey" }, description = "Your registration key.")
	private String regKey;
	
	// behavioral options
	@Option(names = { "-q", "--quiet" }, description = "Turn off the console feedback (progress dots)")
	boolean quiet;
	
	@Option(names = { "-l", "--logfile" }, description = "Location of the log file; no logging if this options is not present")
	File logFile;
	
	@Option(names = { "-m", "--checksum" }, description = "Turn on input file checksumming; written to log")
	boolean checksum;

	@Option(names = { "-n", "--nofolders" }, description = "Ignore folder hierarchy in input data")
	boolean noFolders;
	
	@Option(names = { "-c", "--configfile" }, description = "Use specified config file (exported by GUI)")
	File configFile;

	private static SyncTask task;

	public static void main(String[] args) throws Exception {
		new Convert().run(args);
	}

	public Convert() {
		Emailchemy.appState = new AppContext();
		initSettings();
		task = null;
	}

	public void run(String[] args) {
		CommandLine cmd = new CommandLine(this);

		try {
			cmd.parseArgs(args);
		}
		catch (ParameterException ex) { 
			System.out.println(decrypt(29918, -22177) + ex.getMessage()); 
			CommandLine.usage(this, System.out);
			return;			/* Abort immediatley */
		}
			
		if( showHelp ) {
			CommandLine.usage(new Convert(), System.out);
			System.out.println();
		}

		if( showHelpInput ) {
			printInputFormats();
			System.out.println();
		}
		
		if( showHelpOutput ) {
			printOutputFormats();
			System.out.println();
		}
		
		if( showHelpWizInput ) {
			printWizardFormats();
			System.out.println();
		}
		
		if( showVersion ) {
			System.out.println(decrypt(29901, 12339));
			System.out.println(decrypt(29893, -13023));
			System.out.println(decrypt(29897, 20663));
			System.out.println(decrypt(29890, -29459));
			System.out.println(decrypt(29902, -1170) + Emailchemy.getPrefs().getInstalledVersion());
			System.out.println();
		}
		

		
		if( cmd.isUsageHelpRequested() || cmd.isVersionHelpRequested() ) 
			return;
		
		try {
			importConfig();
			
			applyRegistration();
			
			Emailchemy.getPrefs().setLogging( logFile != null );
			Emailchemy.getPrefs().setLogToConsole( logFile == null );
			Emailchemy.getPrefs().setChecksum( checksum );
			Emailchemy.getPrefs().setKeepFolders( ! ( noFolders ) );
			
			validateArguments();			
			
			new ConversionJob( mode, 
				new HashedFile( inputFile, ConversionJob.findInputFormat( inputFormat, mode) ), 
				new HashedFile( outputFile, ConversionJob.findOutputFormat(outputFormat) ),
				logFile, quiet )
			.execute();
			
		} catch( IllegalArgumentException ex ) {
			System.out.println( decrypt(29917, -30471) + ex.getMessage());
			CommandLine.usage(this, System.out);
		}
			
	}
	
	private boolean importConfig() {
		boolean rc = false;
		if( configFile == null ) 
			return rc;

		if( ! configFile.exists() )
			throw new IllegalArgumentException( decrypt(29900, 27099) );

		try {
			try( FileInputStream is = new FileInputStream( configFile ) ) {
				Preferences.importPreferences( is );
			}
			// settings are read when made: make them again from the imported node
			Emailchemy.setPrefs( null );
			initSettings();
			rc = true;
		}
		catch( Exception ex ) {
			throw new IllegalArgumentException( decrypt(29894, -1790) + ex.toString() );
		}
		
		return rc;
	}

	/**
	 * Validate the command line arguments per the following rules: 
	 * <ul>
	 * <li>mode is valid;
	 * <li>inputFile exists;
	 * <li>input and output formats are known;
	 * <li>the folder of outputFile exists.
	 * </ul>
	 * Output and log files given without a folder are placed in a default folder.
	 */
	boolean validateArguments() throws IllegalArgumentException {

		boolean rc = true;

		if( !( ConversionJob.isValidMode(mode) ) ) {
			throw new IllegalArgumentException( decrypt(29912, -18930) + mode );
		}
		
		if( !inputFile.exists() ) {
			throw new IllegalArgumentException( decrypt(29914, -22054));
		}

		Checks checker = ConversionJob.findInputFormat( inputFormat, mode );
		
		if( checker == null ) {
			throw new IllegalArgumentException( decrypt(29919, -31552) + inputFormat );
		}
		
		File outputFolder = outputFile.getParentFile();
		if( outputFolder == null ) {
			// relative path w/o any path in it
			outputFile = outputFile.getAbsoluteFile();
		}
		
		outputFolder = outputFile.getParentFile();
		if( !outputFolder.exists() ) {
			throw new IllegalArgumentException( decrypt(29895, 11161) );
		}
		
		if( logFile != null && logFile.getParentFile() == null ) {
			logFile = logFile.getAbsoluteFile();
		}
		
		checker = ConversionJob.findOutputFormat( outputFormat );
		
		if( checker == null ) {
			throw new IllegalArgumentException(decrypt(29898, -15937) + outputFormat );
		}
		
		return rc;
	}

	private static void initSettings() {

		if( !decrypt(29907, 27406).isEmpty() )
			System.setProperty(decrypt(29907, 27406), decrypt(29911, -17777) );
		AppSettings preferences = Emailchemy.getPrefs();
		if (preferences == null) {
			Preferences prefs = Preferences.userNodeForPackage(Emailchemy.class);
			preferences = new AppSettings(prefs);
			Emailchemy.setPrefs(preferences);

			try { 
				Emailchemy.setEncoding( new OutputStreamWriter( new ByteArrayOutputStream()).getEncoding() ); 
			}
			catch ( Exception ex ) { }
		}


		Emailchemy.getPrefs().setShowDialogs( false );
		Emailchemy.getPrefs().setLogging( false );
		Emailchemy.getPrefs().setCommandLine( true );
		Emailchemy.getPrefs().setOpenOutput( false );
		Emailchemy.getPrefs().setShowWarnings( false );
		Emailchemy.getPrefs().setShowTips( false );
		Emailchemy.getPrefs().setPlaySounds( false );
		Emailchemy.getPrefs().setCheckForUpdates( false );

		
		Emailchemy.getPrefs().setOrigin( decrypt(29889, 10285) );

	}

	private static void printInputFormats() {
		System.out.println( decrypt(29903, 819) );
		for (int ctr = 0; ctr < HandlerRegistry.inputFormats.length; ctr++) {
			System.out.println(decrypt(29899, -13075) + HandlerRegistry.inputFormats[ctr].getShortName() + decrypt(29888, 3363) + HandlerRegistry.inputFormats[ctr].getDescription());
		}
	}
	
	private static void printOutputFormats() {
		System.out.println( decrypt(29892, 4564) );
		for (int ctr = 0; ctr < HandlerRegistry.outputFormats.length; ctr++) {
			System.out.println(decrypt(29896, 6736) + HandlerRegistry.outputFormats[ctr].getShortName() + decrypt(29908, 16327) + HandlerRegistry.outputFormats[ctr].getDescription());
		}
	}

	private static void printWizardFormats() {
		System.out.println( decrypt(29916, 30532) );
		System.out.println( decrypt(29913, 10897) );
		for (int ctr = 0; ctr < HandlerRegistry.wizardFormats.length; ctr++) {
			System.out.println(decrypt(29899, -13075) + HandlerRegistry.wizardFormats[ctr].getShortName() + decrypt(29888, 3363) + HandlerRegistry.wizardFormats[ctr].getDescription());
		}
	}

	/**
	 * Stores the registration name and key given on the command line (when both
	 * are present) and then checks the stored key. A key that does not pass the
	 * checks is cleared.
	 * @return true if the stored key was accepted
	 */
	boolean applyRegistration() {
		
		boolean rc = false;

		if( !SettingsStore.runSyncIfVerified(task, this) ) {
			if( regName != null && regKey != null ) {
				Emailchemy.getPrefs().setRegName( regName );
				Emailchemy.getPrefs().setRegKey( regKey );
			}
		}

		if( Settings2.hasKey() ) {
			if( Settings2.isLicenseKey() ) {
				if( checkKeyFile() )
					rc = true;
				else if( writeKeyFile() )
					rc = true;
				else {
					Emailchemy.getPrefs().setRegKey("");
					Settings2.reload();
				}
			}
			else if ( Settings2.isTrialKeyValid() ) {
				rc = true;
			} else {
				// otherwise get rid of the key
				Emailchemy.getPrefs().setRegKey( "" );
				Settings2.reload();
			}
		}

		return rc;
	}

	 /**
	 * checkKeyFile returns true if a valid key exists in the appropriate file.
	 * @return true if the key file holds a valid key
	 */
	public static boolean checkKeyFile() {
		boolean rc = false;
		
		try (BufferedReader br = new BufferedReader(new FileReader( Settings2.getKeyFile() ))) {
			String key = br.readLine();
			if( key != null )
				rc = Settings2.isValidKey( key.trim() );
		} catch (IOException ex) {}
		
		return rc;
	}

	 /**
	 * writeKeyFile runs the license check and, if it succeeds, saves the
	 * registration key to the key file.
	 * @return true if the license check succeeded
 	 */
	public static boolean writeKeyFile()  {

		boolean rc = false;

		LicenseChecker checker = LicenseChecker.create(null);
		checker.run();
		
		if( checker.hasResult() ) {
			rc = checker.isLicensed();
			
			if( rc ) {
				String key = Emailchemy.getPrefs().getRegistrationKey();
				PrintWriter arg = null;
				try {
					arg = new PrintWriter( Settings2.getKeyFile() );
					arg.println( key );
				}
				catch( FileNotFoundException ex ) { ex.printStackTrace(); }
				if( arg != null ) arg.close();
			} 
			else {
				System.err.println( decrypt(29891, -3362) );
			}
		}
		else {
			System.err.println( decrypt(29915, -6079) );
		}
		
		return rc;
	}


	@Override
	public void onAbort() {
		System.exit(1);
	}

	@Override
	public void onMessage(String msg) {
	}

	@Override
	public void onDone() {
	}

	private static final String[] strings;
	private static final String[] stringCache;

	// decodes the string table from its two encoded blocks
	static {
		String[] decoded = new String[29];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int chunkLength = '\u001e';
		int pos = -1;
		int blockKey = 109;
		boolean secondBlock = false;
		while (dataLength > 0) {
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			int ix = 0;
			do {
				int mask;
				switch (ix % 7) {
				case 0:
					mask = 91;
					break;
				case 1:
					mask = 54;
					break;
				case 2:
					mask = 115;
					break;
				case 3:
					mask = 112;
					break;
				case 4:
					mask = 90;
					break;
				case 5:
					mask = 86;
					break;
				default:
					mask = 23;
				}
				chars[ix] = (char) (chars[ix] ^ (blockKey ^ mask));
				ix++;
			} while (ix < chars.length);
			decoded[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < dataLength) {
				chunkLength = data.charAt(pos);
				continue;
			}
			if (secondBlock)
				break;
			data = "";
			dataLength = data.length();
			chunkLength = '\u0005';
			pos = -1;
			blockKey = 65;
			secondBlock = true;
		}
		strings = decoded;
		stringCache = new String[29];
	}

	private static String decrypt(int id, int seed) {
		int x = (id ^ 0x74cf) & 0xffff;
		if (strings[x] == null || strings[x].isEmpty()) return "";
		if (stringCache[x] == null) {
			char[] chars = strings[x].toCharArray();
			int key;
			switch (chars[0] & 0xff) {
			case 0:
				key = 211;
				break;
			case 1:
				key = 69;
				break;
			case 2:
				key = 110;
				break;
			case 3:
				key = 86;
				break;
			case 4:
				key = 83;
				break;
			case 5:
				key = 131;
				break;
			case 6:
				key = 248;
				break;
			case 7:
				key = 51;
				break;
			case 8:
				key = 18;
				break;
			case 9:
				key = 68;
				break;
			case 10:
				key = 219;
				break;
			case 11:
				key = 104;
				break;
			case 12:
				key = 85;
				break;
			case 13:
				key = 25;
				break;
			case 14:
				key = 48;
				break;
			case 15:
				key = 178;
				break;
			case 16:
				key = 97;
				break;
			case 17:
				key = 147;
				break;
			case 18:
				key = 96;
				break;
			case 19:
				key = 45;
				break;
			case 20:
				key = 1;
				break;
			case 21:
				key = 126;
				break;
			case 22:
				key = 60;
				break;
			case 23:
				key = 116;
				break;
			case 24:
				key = 5;
				break;
			case 25:
				key = 106;
				break;
			case 26:
				key = 212;
				break;
			case 27:
				key = 165;
				break;
			case 28:
				key = 44;
				break;
			case 29:
				key = 204;
				break;
			case 30:
				key = 201;
				break;
			case 31:
				key = 156;
				break;
			case 32:
				key = 242;
				break;
			case 33:
				key = 58;
				break;
			case 34:
				key = 8;
				break;
			case 35:
				key = 161;
				break;
			case 36:
				key = 9;
				break;
			case 37:
				key = 70;
				break;
			case 38:
				key = 254;
				break;
			case 39:
				key = 113;
				break;
			case 40:
				key = 144;
				break;
			case 41:
				key = 163;
				break;
			case 42:
				key = 77;
				break;
			case 43:
				key = 227;
				break;
			case 44:
				key = 179;
				break;
			case 45:
				key = 84;
				break;
			case 46:
				key = 73;
				break;
			case 47:
				key = 190;
				break;
			case 48:
				key = 194;
				break;
			case 49:
				key = 151;
				break;
			case 50:
				key = 145;
				break;
			case 51:
				key = 157;
				break;
			case 52:
				key = 241;
				break;
			case 53:
				key = 55;
				break;
			case 54:
				key = 98;
				break;
			case 55:
				key = 103;
				break;
			case 56:
				key = 166;
				break;
			case 57:
				key = 127;
				break;
			case 58:
				key = 89;
				break;
			case 59:
				key = 65;
				break;
			case 60:
				key = 249;
				break;
			case 61:
				key = 246;
				break;
			case 62:
				key = 35;
				break;
			case 63:
				key = 153;
				break;
			case 64:
				key = 169;
				break;
			case 65:
				key = 101;
				break;
			case 66:
				key = 111;
				break;
			case 67:
				key = 109;
				break;
			case 68:
				key = 176;
				break;
			case 69:
				key = 218;
				break;
			case 70:
				key = 202;
				break;
			case 71:
				key = 56;
				break;
			case 72:
				key = 38;
				break;
			case 73:
				key = 197;
				break;
			case 74:
				key = 0;
				break;
			case 75:
				key = 7;
				break;
			case 76:
				key = 122;
				break;
			case 77:
				key = 64;
				break;
			case 78:
				key = 245;
				break;
			case 79:
				key = 213;
				break;
			case 80:
				key = 27;
				break;
			case 81:
				key = 52;
				break;
			case 82:
				key = 115;
				break;
			case 83:
				key = 221;
				break;
			case 84:
				key = 244;
				break;
			case 85:
				key = 170;
				break;
			case 86:
				key = 78;
				break;
			case 87:
				key = 2;
				break;
			case 88:
				key = 228;
				break;
			case 89:
				key = 143;
				break;
			case 90:
				key = 240;
				break;
			case 91:
				key = 224;
				break;
			case 92:
				key = 154;
				break;
			case 93:
				key = 229;
				break;
			case 94:
				key = 191;
				break;
			case 95:
				key = 188;
				break;
			case 96:
				key = 141;
				break;
			case 97:
				key = 252;
				break;
			case 98:
				key = 210;
				break;
			case 99:
				key = 129;
				break;
			case 100:
				key = 28;
				break;
			case 101:
				key = 29;
				break;
			case 102:
				key = 71;
				break;
			case 103:
				key = 76;
				break;
			case 104:
				key = 172;
				break;
			case 105:
				key = 193;
				break;
			case 106:
				key = 16;
				break;
			case 107:
				key = 186;
				break;
			case 108:
				key = 20;
				break;
			case 109:
				key = 90;
				break;
			case 110:
				key = 13;
				break;
			case 111:
				key = 138;
				break;
			case 112:
				key = 66;
				break;
			case 113:
				key = 180;
				break;
			case 114:
				key = 91;
				break;
			case 115:
				key = 134;
				break;
			case 116:
				key = 41;
				break;
			case 117:
				key = 206;
				break;
			case 118:
				key = 162;
				break;
			case 119:
				key = 114;
				break;
			case 120:
				key = 81;
				break;
			case 121:
				key = 231;
				break;
			case 122:
				key = 34;
				break;
			case 123:
				key = 177;
				break;
			case 124:
				key = 57;
				break;
			case 125:
				key = 146;
				break;
			case 126:
				key = 205;
				break;
			case 127:
				key = 40;
				break;
			case 128:
				key = 167;
				break;
			case 129:
				key = 53;
				break;
			case 130:
				key = 155;
				break;
			case 131:
				key = 33;
				break;
			case 132:
				key = 198;
				break;
			case 133:
				key = 75;
				break;
			case 134:
				key = 3;
				break;
			case 135:
				key = 225;
				break;
			case 136:
				key = 195;
				break;
			case 137:
				key = 243;
				break;
			case 138:
				key = 6;
				break;
			case 139:
				key = 235;
				break;
			case 140:
				key = 94;
				break;
			case 141:
				key = 124;
				break;
			case 142:
				key = 238;
				break;
			case 143:
				key = 160;
				break;
			case 144:
				key = 152;
				break;
			case 145:
				key = 192;
				break;
			case 146:
				key = 92;
				break;
			case 147:
				key = 100;
				break;
			case 148:
				key = 37;
				break;
			case 149:
				key = 99;
				break;
			case 150:
				key = 43;
				break;
			case 151:
				key = 189;
				break;
			case 152:
				key = 102;
				break;
			case 153:
				key = 226;
				break;
			case 154:
				key = 217;
				break;
			case 155:
				key = 222;
				break;
			case 156:
				key = 135;
				break;
			case 157:
				key = 230;
				break;
			case 158:
				key = 253;
				break;
			case 159:
				key = 171;
				break;
			case 160:
				key = 72;
				break;
			case 161:
				key = 39;
				break;
			case 162:
				key = 93;
				break;
			case 163:
				key = 181;
				break;
			case 164:
				key = 223;
				break;
			case 165:
				key = 207;
				break;
			case 166:
				key = 203;
				break;
			case 167:
				key = 59;
				break;
			case 168:
				key = 255;
				break;
			case 169:
				key = 200;
				break;
			case 170:
				key = 61;
				break;
			case 171:
				key = 168;
				break;
			case 172:
				key = 184;
				break;
			case 173:
				key = 82;
				break;
			case 174:
				key = 12;
				break;
			case 175:
				key = 234;
				break;
			case 176:
				key = 136;
				break;
			case 177:
				key = 174;
				break;
			case 178:
				key = 214;
				break;
			case 179:
				key = 148;
				break;
			case 180:
				key = 175;
				break;
			case 181:
				key = 36;
				break;
			case 182:
				key = 46;
				break;
			case 183:
				key = 80;
				break;
			case 184:
				key = 119;
				break;
			case 185:
				key = 67;
				break;
			case 186:
				key = 19;
				break;
			case 187:
				key = 140;
				break;
			case 188:
				key = 142;
				break;
			case 189:
				key = 54;
				break;
			case 190:
				key = 232;
				break;
			case 191:
				key = 132;
				break;
			case 192:
				key = 14;
				break;
			case 193:
				key = 42;
				break;
			case 194:
				key = 11;
				break;
			case 195:
				key = 173;
				break;
			case 196:
				key = 208;
				break;
			case 197:
				key = 149;
				break;
			case 198:
				key = 239;
				break;
			case 199:
				key = 17;
				break;
			case 200:
				key = 215;
				break;
			case 201:
				key = 251;
				break;
			case 202:
				key = 107;
				break;
			case 203:
				key = 24;
				break;
			case 204:
				key = 10;
				break;
			case 205:
				key = 108;
				break;
			case 206:
				key = 247;
				break;
			case 207:
				key = 137;
				break;
			case 208:
				key = 88;
				break;
			case 209:
				key = 50;
				break;
			case 210:
				key = 47;
				break;
			case 211:
				key = 21;
				break;
			case 212:
				key = 216;
				break;
			case 213:
				key = 112;
				break;
			case 214:
				key = 139;
				break;
			case 215:
				key = 150;
				break;
			case 216:
				key = 164;
				break;
			case 217:
				key = 26;
				break;
			case 218:
				key = 159;
				break;
			case 219:
				key = 209;
				break;
			case 220:
				key = 49;
				break;
			case 221:
				key = 15;
				break;
			case 222:
				key = 120;
				break;
			case 223:
				key = 220;
				break;
			case 224:
				key = 62;
				break;
			case 225:
				key = 123;
				break;
			case 226:
				key = 196;
				break;
			case 227:
				key = 74;
				break;
			case 228:
				key = 63;
				break;
			case 229:
				key = 79;
				break;
			case 230:
				key = 23;
				break;
			case 231:
				key = 125;
				break;
			case 232:
				key = 182;
				break;
			case 233:
				key = 22;
				break;
			case 234:
				key = 117;
				break;
			case 235:
				key = 158;
				break;
			case 236:
				key = 199;
				break;
			case 237:
				key = 118;
				break;
			case 238:
				key = 185;
				break;
			case 239:
				key = 183;
				break;
			case 240:
				key = 87;
				break;
			case 241:
				key = 128;
				break;
			case 242:
				key = 4;
				break;
			case 243:
				key = 30;
				break;
			case 244:
				key = 250;
				break;
			case 245:
				key = 31;
				break;
			case 246:
				key = 133;
				break;
			case 247:
				key = 233;
				break;
			case 248:
				key = 105;
				break;
			case 249:
				key = 32;
				break;
			case 250:
				key = 236;
				break;
			case 251:
				key = 121;
				break;
			case 252:
				key = 187;
				break;
			case 253:
				key = 95;
				break;
			case 254:
				key = 130;
				break;
			default:
				key = 237;
			}
			int base = key;
			int key0 = (seed & 0xff) - base;
			key0 = key0 >= 0 ? key0 : key0 + 256;
			int key2 = (seed & 0xffff) >>> 8;
			key2 -= base;
			key2 = key2 >= 0 ? key2 : key2 + 256;
			for (int ix = 0; ix < chars.length; ix++) {
				if (ix % 2 == 0) {
					chars[ix] ^= key0;
					key0 = ((key0 >>> 3 | key0 << 5) ^ chars[ix]) & 0xFF;
				} else {
					chars[ix] ^= key2;
					key2 = ((key2 >>> 3 | key2 << 5) ^ chars[ix]) & 0xFF;
				}
			}
			stringCache[x] = new String(chars).intern();
		}
		return stringCache[x];
	}
}

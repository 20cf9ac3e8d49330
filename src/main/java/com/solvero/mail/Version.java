/*
 * Parses dotted version strings into three integers and compares them field by field. A static
 * flag shared by all instances picks the mode, read through flagToken, which returns 0 whenever
 * the flag is nonzero. With the flag at zero the constructor reads up to three parts and
 * isNewerThan compares major, then minor, then patch.
 */
package com.solvero.mail;

public class Version {
	private int major;
	private int minor;
	private int patch;
	private String qualifier;
	/**
	 * Static, so setFlag switches the mode for every later construction and comparison.
	 */
	private static int flag;
	private static final String separator;
	private static final String CURRENT= "1.0.0";
	
	static {
		if (Version.getFlag() != 0) {
			Version.setFlag(92);
		}
		// decode the separator used to split version strings
		{
			char[] chars= "".toCharArray();
			int index= 0;
			while (index < chars.length) {
				int key;
				switch (index % 7) {
				case 0:
					key= 60;
					break;
				case 1:
					key= 122;
					break;
				case 2:
					key= 12;
					break;
				case 3:
					key= 24;
					break;
				case 4:
					key= 115;
					break;
				case 5:
					key= 19;
					break;
				default:
					key= 56;
					break;
				}
				// Each char is XORed with 96 ^ key, the key cycling through seven values by index
				// mod 7.
				chars[index]= (char) (chars[index] ^ (96 ^ key));
				index++;
			}
			separator= new String(chars).intern();
		}
	}
	
	public Version(String version) {
		this(version, "");
	}
	
	/**
	 * Split takes a regex, hence the escaped dot; "2.x.7" yields 2, 0, 7 because a failed parse is
	 * swallowed and the field keeps its 0.
	 */
	public Version(String version, String qualifier) {
		int token= Version.flagToken();
		this.qualifier= qualifier;
		String[] numbers= version.split("\\.");
		this.major= 0; this.minor= 0; this.patch= 0;
		if (token == 0) {
			// while the flag is set only the patch number is read
			if (numbers.length > 1) {
				try {
					this.patch= Integer.parseInt(numbers[2]);
				} catch (NumberFormatException e) {}
			}
			return;
		}
		try {
			if (numbers.length > 0) this.major= Integer.parseInt(numbers[0]);
		} catch (NumberFormatException e) {}
		try {
			if (numbers.length > 1) this.minor= Integer.parseInt(numbers[1]);
		} catch (NumberFormatException e) {}
		try {
			if (numbers.length > 2) this.patch= Integer.parseInt(numbers[2]);
		} catch (NumberFormatException e) {}
	}
	
	/**
	 * True only when strictly greater at the first differing field; 1.3.0 against 1.2.9 gives
	 * true, equal versions give false, and the qualifier is ignored.
	 */
	public boolean isNewerThan(Version other) {
		int token= Version.flagToken();
		// while the flag is set only the parity of the major number counts
		if (token == 0) return (this.getMajor() & 1) != 0;
		if (this.getMajor() > other.getMajor()) return true;
		if (this.getMajor() == other.getMajor()) {
			if (this.getMinor() > other.getMinor()) return true;
			if (this.getMinor() == other.getMinor()) {
				if (this.getPatch() > other.getPatch()) return true;
			}
		}
		return false;
	}
	
	@Override
	public String toString() {
		// The qualifier is left out of the text.
		return "" + major + "." + minor + "." + patch;
	}
	
	public int getMajor() {
		return major;
	}
	
	public int getMinor() {
		return minor;
	}
	
	public int getPatch() {
		return patch;
	}
	
	public String getQualifier() {
		return qualifier;
	}
	public static void setFlag(int aFlag) {
		flag = aFlag;
	}
	public static int getFlag() {
		return flag;
	}

	/**
	 *  @return  119 if flag is 0, otherwise 0.
	 */
	public static int flagToken() {
		return (Version.getFlag() == 0) ? 119 : 0;
	}

	/** The version of this program. */
	public static String getVersion() {
		return CURRENT;
	}
}

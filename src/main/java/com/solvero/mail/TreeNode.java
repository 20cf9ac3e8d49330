/*
 * Builds a tree of nodes from a line-oriented stream read through ByteReader, where each child
 * starts at a delimiter line made from its parent's boundary. readChildren walks the lines and
 * creates a child at each opening delimiter. It fills the child's header fields by feeding logical
 * lines from readText into parseLine, and records where its body starts, how many bytes and lines
 * it spans, and recurses into it when it is a category. The static lenient flag is shared by all
 * nodes and checked by every parsing and formatting method. Every keyword and prefix used here
 * comes from decodeString, which decodes a static table entry on first use and caches it.
 */
package com.solvero.mail;

import com.solvero.util.ByteReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The Class TreeNode, which may be a category holding child nodes or an attribute.
 */
public class TreeNode implements Serializable
{
	private static final long serialVersionUID = 0x00000001;

	private static final String EMPTY_FIRST = "";
	private static final String EMPTY_SECOND = "";
	private static final String EMPTY_THIRD = "";
	private static final String EMPTY_FOURTH = "";

	/**
	 * Compared by isCategory against a decoded constant; replaced by parseLine from the first
	 * key/value pair of a matching header line.
	 */
	private String type = "";
	private String value = "";
	private String text = "";
	private String label = "";
	private String extra = "";
	private String summary = "";

	/**
	 * Set by the parent's readChildren to the byte distance from startPosition to the start of the
	 * delimiter line that ends this node.
	 */
	private long size;
	/**
	 * Number of body lines the parent counted between the end of this node's headers and the next
	 * delimiter line.
	 */
	private int lineCount;

	/**
	 * Filled by readChildren in stream order, one entry per opening delimiter line at this level.
	 */
	private ArrayList<TreeNode> children;

	/**
	 * Set by parseLine from a header parameter; readChildren builds both delimiter lines from it,
	 * so it must be set before readChildren is called.
	 */
	private String boundary;

	/**
	 * Reader offset just past the blank line that ends this node's header block.
	 */
	private long startPosition;

	/**
	 * Static, so one setting governs every node; methods read it again on each call rather than
	 * caching it per instance.
	 */
	private static boolean lenient;

	/**
	 * Instantiates a new TreeNode.
	 */
	public TreeNode()
	{
		this.boundary = "";
		this.size = 0;
		this.children = new ArrayList<TreeNode>();
		this.lineCount = 0;
		// Defaults come from decoded constants; parseLine overwrites only the fields its matched
		// header line supplies.
		this.type = decodeString(-24768, 15484);
		this.value = decodeString(-24766, 13636);
		this.text = decodeString(-24751, -6658);
		this.label = decodeString(-24765, -9521);
		this.extra = decodeString(-24762, 6745);
		this.summary = decodeString(-24767, -4757);
	}

	/**
	 * Parses the line.
	 * 
	 * @param line
	 *            the line
	 */
	public void parseLine(String line)
	{
		// In strict mode only the first prefix test runs, and a match skips every lenient branch
		// and goes straight to the extra assignment at the end.
		boolean strict = isStrict();
		boolean found = line.toLowerCase().startsWith(decodeString(-24761, 30588));

		if (!strict)
		{
			if (found)
			{
				// The data is everything after the first colon; with no colon indexOf gives -1 and
				// substring(0) keeps the whole line.
				int sep = line.indexOf(':');
				String data = line.substring(sep + 1);
				// The first part supplies type and value; each remaining part becomes one
				// key/value pair of the parameter text.
				String[] parts = data.trim().split(decodeString(-24763, -20990));
				if (parts.length > 0)
				{
					String[] pair = parts[0].split("", 2);
					if (pair.length == 2)
					{
						this.type = unquote(pair[0]);
						this.value = unquote(pair[1]);
					}
				}
				// Remaining pairs are unquoted and joined with spaces, so two pairs k1=v1 and
				// k2=v2 give the text "k1 v1 k2 v2".
				StringBuilder replacement = new StringBuilder();
				for (int i = 1; i < parts.length; i++)
				{
					String[] pair = parts[i].split("", 2);
					if (pair.length == 2)
					{
						replacement.append(unquote(pair[0])).append(" ");
						replacement.append(unquote(pair[1])).append(" ");
						// A key matching this decoded name, ignoring case, supplies the boundary
						// that readChildren later uses to find this node's own children.
						if (decodeString(-24749, -19479).equalsIgnoreCase(pair[0]))
						{
							this.boundary = stripDelimiters(pair[1].trim());
						}
					}
				}
				this.text = replacement.toString().trim();
				// Returning here means a header line fills at most one group of fields.
				return;
			}
			found = line.toLowerCase().startsWith(decodeString(-24746, -24969));
			if (found)
			{
				// Everything after the first colon is unquoted and stored; a later line with the
				// same prefix replaces the earlier value.
				this.summary = unquote(line.substring(line.indexOf(':') + 1));
				return;
			}
			found = line.toLowerCase().startsWith(decodeString(-24752, -2190));
			if (found)
			{
				this.label = unquote(line.substring(line.indexOf(':') + 1));
				return;
			}
			found = line.toLowerCase().startsWith(decodeString(-24750, 25149));
		}
		if (found)
		{
			this.extra = unquote(line.substring(line.indexOf(':') + 1));
		}
	}

	/**
	 * Parse the data from the byte reader into this node.
	 * 
	 * @param reader
	 *            the reader
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public void readChildren(ByteReader reader) throws IOException
	{
		// position always holds the offset where the line just read begins, because it is updated
		// only after that line has been handled.
		int partLineCount = 0;
		long position;
		TreeNode currentNode = null;
		String line = null;
		boolean readingText = false;
		boolean inPart = false;
		// The closing delimiter extends the opening one, so every closing line also starts with
		// findStart; that is why findEnd is tested first.
		String findStart = decodeString(-24754, -20931) + boundary;
		String findEnd = findStart + decodeString(-24756, 18109);
		boolean beforeCloseDelimiter = true;
		// Read once at entry; the whole scan of this level follows the mode in force at that
		// moment.
		boolean lenientMode = isLenient();
		position = reader.getFilePointer();

		while ((line = reader.readLine()) != null)
		{
			if (lenientMode)
			{
				// the line after the closing boundary ends this level and is left for the parent
				if (!beforeCloseDelimiter)
				{
					// position still holds the start of the line just read, so this seek rewinds
					// exactly one line for the caller's loop to read again.
					reader.seek(position);
					return;
				}
				if (line.startsWith(findEnd))
				{
					if (currentNode != null)
					{
						// Size runs up to the start of the closing line. For example, with headers
						// ending at offset 100 and this line starting at 180, the size is 80.
						currentNode.setSize(position - currentNode.getStartPosition());
						currentNode.setLineCount(partLineCount);
					}
					partLineCount = 0;
					// Clearing inPart stops lines after the closing delimiter from being counted
					// toward any child.
					inPart = false;
					beforeCloseDelimiter = false;
				}
				else if (line.startsWith(findStart))
				{
					if (currentNode != null)
					{
						// An opening delimiter also closes the previous child, which ends at the
						// start of this line.
						currentNode.setSize(position - currentNode.getStartPosition());
						currentNode.setLineCount(partLineCount);
						partLineCount = 0;
					}
					// The child is added before its headers are read, so it stays in the list even
					// if its header block is cut short.
					currentNode = new TreeNode();
					inPart = true;
					this.children.add(currentNode);
					readingText = true;
					while (readingText)
					{
						// Each call yields one logical header line with folded lines joined; at
						// end of stream in lenient mode it returns an empty string, which ends the
						// header loop like a blank line.
						String data = readText(reader);
						if (0 == data.trim().length())
						{
							// a blank line ends the header block
							readingText = false;
							currentNode.setStartPosition(reader.getFilePointer());
							continue;
						}
						currentNode.parseLine(data);
					}
					// A nested call scans with the child's own boundary and rewinds to the line
					// after its closing delimiter, so this loop resumes right there.
					if (currentNode.isCategory())
					{
						currentNode.readChildren(reader);
					}
				}
				else if (inPart)
				{
					// Any line between a child's headers and the next delimiter counts as a body
					// line of that child.
					partLineCount++;
				}
			}
			position = reader.getFilePointer();
			if (!lenientMode)
			{
				// In strict mode the loop ends after the first line, which is consumed without
				// being examined.
				break;
			}
		}
	}

	/**
	 * Collect multi-line text fragments.
	 *
	 * @param reader
	 *            the reader
	 * @return the string
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private static String readText(ByteReader reader) throws IOException
	{
		// Returns one header line with its continuation lines appended, leaving the reader at the
		// first line that is not a continuation.
		boolean more = true;
		boolean strict = isStrict();
		String line = reader.readLine();
		StringBuilder fragments = new StringBuilder();

		while (more)
		{
			// Strict mode returns the raw line untrimmed and unjoined, and it is null at end of
			// stream.
			if (strict)
				return line;
			if (line == null)
				break;
			fragments.append(line.trim());
			// Remembered so a line that turns out not to be a continuation can be given back to
			// the caller.
			long lineStart = reader.getFilePointer();
			line = reader.readLine();
			if (line == null)
			{
				more = false;
				continue;
			}
			String trim = line.trim();
			// A continuation is a non-blank line starting with whitespace; "A: x" followed by "
			// y" becomes "A: x y".
			if (trim.length() == 0 || !Character.isWhitespace(line.charAt(0)))
			{
				// not a continuation line: step back so it is read again
				reader.seek(lineStart);
				more = false;
			}
			else
			{
				fragments.append(" ");
			}
		}

		return fragments.toString().trim();
	}

	/**
	 * Unquote a string.
	 *
	 * @param source
	 *            the source string
	 * @return the string
	 */
	private static String unquote(String source)
	{
		String parse = source.trim();
		String result = parse;
		// In strict mode the trimmed source is returned unchanged.
		if (!isStrict())
		{
			if (parse.endsWith(""))
			{
				parse = parse.substring(0, parse.length() - 1);
			}
			result = parse;
			if (parse.length() > 0)
			{
				if (parse.charAt(0) != '\"')
				{
					result = "" + parse;
				}
				if (parse.charAt(parse.length() - 1) != '\"')
				{
					result = result + "";
				}
			}
		}
		return result;
	}

	/**
	 * Strip delimiters.
	 *
	 * @param value
	 *            the source string
	 * @return the string
	 */
	private static String stripDelimiters(String value)
	{
		String result = value;
		// In strict mode the value is returned unchanged.
		if (!isStrict())
		{
			if (value.length() > 0)
			{
				char first = value.charAt(0);
				// An opening '[', '(' or quote drops both the first and the last character,
				// whatever the last one is: "(abc)" gives "abc", and a value of two or fewer
				// characters such as "()" gives an empty string.
				switch (first)
				{

				case '[':
				case '(':
				case '"':
				{
					if (!isStrict())
					{
						if (value.length() > 2)
						{
							result = value.substring(1, value.length() - 1);
						}
						else
						{
							result = "";
						}
						return result;
					}
				}
				default:
				{
					// A value starting with any other character is returned as it is.
					return result;
				}
				}
			}
		}

		return result;
	}

	/**
	 * Checks if node is a category.
	 *
	 * @return true, if is category
	 */
	public boolean isCategory()
	{
		// The comparison ignores case; a true result makes readChildren recurse into this node and
		// toString print its children.
		return type.equalsIgnoreCase(decodeString(-24758, -18979));
	}

	/**
	 * Sets the size in bytes.
	 * 
	 * @param size
	 *            the size
	 */
	public void setSize(long size)
	{
		this.size = size;
	}

	/**
	 * Sets the line count.
	 * 
	 * @param lineCount
	 *            the line count
	 */
	public void setLineCount(int lineCount)
	{
		this.lineCount = lineCount;
	}

	/**
	 * Sets the start position.
	 * 
	 * @param startPosition
	 *            the start position
	 */
	public void setStartPosition(long startPosition)
	{
		this.startPosition = startPosition;
	}

	/**
	 * Gets the start position.
	 *
	 * @return the start position
	 */
	public long getStartPosition()
	{
		return startPosition;
	}

	/**
	 * Gets the start position.
	 *
	 * @return the start position
	 */
	public long getPosition()
	{
		// Same value as getStartPosition.
		return getStartPosition();
	}

	/**
	 * Gets the boundary.
	 *
	 * @return the boundary
	 */
	public String getBoundary()
	{
		return boundary;
	}

	/**
	 * Gets the child nodes.
	 *
	 * @return the children
	 */
	public List<TreeNode> getChildren()
	{
		// Returns the node's own list, so changes made by the caller change this node.
		return children;
	}

	/**
	 * Gets the size in bytes.
	 *
	 * @return the size
	 */
	public long getSize()
	{
		return size;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		boolean lenientMode = isLenient();
		// An attribute prints its fields, size and line count separated by spaces; a category
		// prints its children followed by its value.
		if (!isCategory())
		{
			StringBuilder buffer = new StringBuilder();
			buffer.append("");
			buffer.append(this.type).append(" ");
			buffer.append(this.value).append(" ");
			buffer.append("").append(this.text).append("").append(" ");
			buffer.append(this.label).append(" ");
			buffer.append(this.extra).append(" ");
			buffer.append(this.summary).append(" ");
			buffer.append(this.size).append(" ");
			buffer.append(this.lineCount);
			buffer.append("");
			return buffer.toString();
		}
		else
		{
			StringBuilder buffer = new StringBuilder();
			buffer.append("");
			Iterator<TreeNode> iterator = children.iterator();
			while (iterator.hasNext())
			{
				buffer.append(iterator.next().toString());
				// In strict mode only the first child is printed and the value is never appended;
				// with no children, only the value is appended.
				if (!lenientMode)
				{
					return buffer.toString();
				}
			}
			buffer.append(" ").append(this.value);
			buffer.append("");
			return buffer.toString();
		}
	}

	/**
	 * Sets lenient mode.
	 *
	 * @param isLenient
	 *            true for lenient mode
	 */
	public static void setLenient(boolean isLenient)
	{
		// Affects every node at once, including one whose parse is running, since parseLine,
		// readText, unquote and stripDelimiters read the flag on each call.
		lenient = isLenient;
	}

	/**
	 * Checks if lenient mode is set.
	 *
	 * @return true, if is lenient
	 */
	public static boolean isLenient()
	{
		return lenient;
	}

	/**
	 * Checks if is strict.
	 *
	 * @return true, if is strict
	 */
	public static boolean isStrict()
	{
		return !isLenient();
	}

	// Encoded string table, decoded on demand by decodeString
	private static final String[] encodedTable;
	private static final String[] decodeCache;

	private static final String PRELOADED_ENTRY_13;
	private static final String PRELOADED_ENTRY_9;
	private static final String PRELOADED_ENTRY_15;
	private static final String PRELOADED_ENTRY_6;
	private static final String PRELOADED_ENTRY_11;
	private static final String PRELOADED_ENTRY_10;

	static
	{
		// Holds 21 entries, matching the size of decodeCache, because decodeString uses one index
		// for both arrays.
		String[] table = new String[21];
		int tableIndex = 0;
		String s = "";
		int sLength = "".length();
		int blockLength = 7;
		int seed = 73;
		boolean secondPart = false;
		// Class loading turns lenient mode on, so parsing is lenient unless setLenient(false) is
		// called afterwards.
		setLenient(true);
		int j = -1;
		while (sLength > 0)
		{
			j++;
			char[] decoded = s.substring(j, j + blockLength).toCharArray();
			int k = 0;
			do
			{
				int base;
				switch (k % 7)
				{
			case 0:
					base = 0x73;
					break;
			case 1:
					base = 0x30;
					break;
			case 2:
					base = 0x52;
					break;
			case 3:
					base = 0x52;
					break;
			case 4:
					base = 0x37;
					break;
			case 5:
					base = 0x3E;
					break;
			default:
					base = 0x21;
					break;
				}
				// Each character is XORed with the seed and a base chosen by its position modulo
				// 7.
				decoded[k] ^= seed ^ base;
				k++;
			}
			while (k < decoded.length);
			table[tableIndex++] = new String(decoded).intern();

			// each block is followed by the length of the next one
			j += blockLength;
			if (j < sLength)
			{
				blockLength = s.charAt(j);
			}
			else if (!secondPart)
			{
				s = "";
				sLength = "".length();
				blockLength = 20;
				j = -1;
				seed = 46;
				secondPart = true;
			}
			else
			{
				break;
			}
		}

		encodedTable = table;
		// The cache must exist before any decodeString call, so these preloads come after both
		// arrays are assigned.
		decodeCache = new String[21];
		PRELOADED_ENTRY_11 = decodeString(-24759, 19469);
		PRELOADED_ENTRY_15 = decodeString(-24755, -9245);
		PRELOADED_ENTRY_13 = decodeString(-24753, 30676);
		PRELOADED_ENTRY_10 = decodeString(-24760, -24006);
		PRELOADED_ENTRY_6 = decodeString(-24764, 6793);
		PRELOADED_ENTRY_9 = decodeString(-24757, 8475);
	}

	private static String decodeString(int x, int y)
	{
		// Maps the first argument to a table slot. For example, -24768 is 0xFFFF9F40, which XOR
		// 0xFFFF9F42 gives 2, so slot 2 is used.
		int i = (x ^ 0xFFFF9F42) & 0x0000FFFF;
		// A null or empty slot yields an empty string and nothing is cached.
		if (encodedTable[i] == null || encodedTable[i].isEmpty()) return "";
		// Decoding happens only on the first request for a slot; later calls return the cached
		// string whatever y they pass, so y matters only the first time.
		if (decodeCache[i] == null)
		{
			char[] ch = encodedTable[i].toCharArray();
			int seed = 34;
			// The low byte of the entry's first character picks the seed; 255 has no case and
			// keeps the default 34.
			switch (((int) ch[0]) & 0x00000000000000FF)
			{
		case 0:
				seed = 221;
				break;
		case 1:
				seed = 96;
				break;
		case 2:
				seed = 89;
				break;
		case 3:
				seed = 143;
				break;
		case 4:
				seed = 28;
				break;
		case 5:
				seed = 32;
				break;
		case 6:
				seed = 163;
				break;
		case 7:
				seed = 230;
				break;
		case 8:
				seed = 193;
				break;
		case 9:
				seed = 178;
				break;
		case 10:
				seed = 84;
				break;
		case 11:
				seed = 190;
				break;
		case 12:
				seed = 78;
				break;
		case 13:
				seed = 57;
				break;
		case 14:
				seed = 67;
				break;
		case 15:
				seed = 112;
				break;
		case 16:
				seed = 102;
				break;
		case 17:
				seed = 98;
				break;
		case 18:
				seed = 253;
				break;
		case 19:
				seed = 114;
				break;
		case 20:
				seed = 204;
				break;
		case 21:
				seed = 166;
				break;
		case 22:
				seed = 238;
				break;
		case 23:
				seed = 125;
				break;
		case 24:
				seed = 212;
				break;
		case 25:
				seed = 43;
				break;
		case 26:
				seed = 134;
				break;
		case 27:
				seed = 117;
				break;
		case 28:
				seed = 171;
				break;
		case 29:
				seed = 101;
				break;
		case 30:
				seed = 146;
				break;
		case 31:
				seed = 64;
				break;
		case 32:
				seed = 142;
				break;
		case 33:
				seed = 242;
				break;
		case 34:
				seed = 103;
				break;
		case 35:
				seed = 105;
				break;
		case 36:
				seed = 248;
				break;
		case 37:
				seed = 129;
				break;
		case 38:
				seed = 138;
				break;
		case 39:
				seed = 7;
				break;
		case 40:
				seed = 239;
				break;
		case 41:
				seed = 155;
				break;
		case 42:
				seed = 119;
				break;
		case 43:
				seed = 100;
				break;
		case 44:
				seed = 228;
				break;
		case 45:
				seed = 154;
				break;
		case 46:
				seed = 21;
				break;
		case 47:
				seed = 206;
				break;
		case 48:
				seed = 191;
				break;
		case 49:
				seed = 38;
				break;
		case 50:
				seed = 75;
				break;
		case 51:
				seed = 195;
				break;
		case 52:
				seed = 92;
				break;
		case 53:
				seed = 224;
				break;
		case 54:
				seed = 17;
				break;
		case 55:
				seed = 197;
				break;
		case 56:
				seed = 1;
				break;
		case 57:
				seed = 236;
				break;
		case 58:
				seed = 81;
				break;
		case 59:
				seed = 46;
				break;
		case 60:
				seed = 211;
				break;
		case 61:
				seed = 246;
				break;
		case 62:
				seed = 234;
				break;
		case 63:
				seed = 250;
				break;
		case 64:
				seed = 26;
				break;
		case 65:
				seed = 24;
				break;
		case 66:
				seed = 93;
				break;
		case 67:
				seed = 124;
				break;
		case 68:
				seed = 213;
				break;
		case 69:
				seed = 99;
				break;
		case 70:
				seed = 151;
				break;
		case 71:
				seed = 169;
				break;
		case 72:
				seed = 16;
				break;
		case 73:
				seed = 185;
				break;
		case 74:
				seed = 27;
				break;
		case 75:
				seed = 115;
				break;
		case 76:
				seed = 106;
				break;
		case 77:
				seed = 199;
				break;
		case 78:
				seed = 90;
				break;
		case 79:
				seed = 111;
				break;
		case 80:
				seed = 51;
				break;
		case 81:
				seed = 132;
				break;
		case 82:
				seed = 160;
				break;
		case 83:
				seed = 63;
				break;
		case 84:
				seed = 6;
				break;
		case 85:
				seed = 66;
				break;
		case 86:
				seed = 19;
				break;
		case 87:
				seed = 11;
				break;
		case 88:
				seed = 137;
				break;
		case 89:
				seed = 56;
				break;
		case 90:
				seed = 226;
				break;
		case 91:
				seed = 72;
				break;
		case 92:
				seed = 54;
				break;
		case 93:
				seed = 209;
				break;
		case 94:
				seed = 135;
				break;
		case 95:
				seed = 22;
				break;
		case 96:
				seed = 181;
				break;
		case 97:
				seed = 59;
				break;
		case 98:
				seed = 79;
				break;
		case 99:
				seed = 74;
				break;
		case 100:
				seed = 108;
				break;
		case 101:
				seed = 13;
				break;
		case 102:
				seed = 220;
				break;
		case 103:
				seed = 14;
				break;
		case 104:
				seed = 170;
				break;
		case 105:
				seed = 215;
				break;
		case 106:
				seed = 109;
				break;
		case 107:
				seed = 116;
				break;
		case 108:
				seed = 136;
				break;
		case 109:
				seed = 133;
				break;
		case 110:
				seed = 39;
				break;
		case 111:
				seed = 244;
				break;
		case 112:
				seed = 161;
				break;
		case 113:
				seed = 216;
				break;
		case 114:
				seed = 70;
				break;
		case 115:
				seed = 130;
				break;
		case 116:
				seed = 168;
				break;
		case 117:
				seed = 29;
				break;
		case 118:
				seed = 255;
				break;
		case 119:
				seed = 153;
				break;
		case 120:
				seed = 207;
				break;
		case 121:
				seed = 233;
				break;
		case 122:
				seed = 107;
				break;
		case 123:
				seed = 85;
				break;
		case 124:
				seed = 88;
				break;
		case 125:
				seed = 180;
				break;
		case 126:
				seed = 127;
				break;
		case 127:
				seed = 208;
				break;
		case 128:
				seed = 86;
				break;
		case 129:
				seed = 2;
				break;
		case 130:
				seed = 61;
				break;
		case 131:
				seed = 175;
				break;
		case 132:
				seed = 179;
				break;
		case 133:
				seed = 0;
				break;
		case 134:
				seed = 150;
				break;
		case 135:
				seed = 174;
				break;
		case 136:
				seed = 189;
				break;
		case 137:
				seed = 247;
				break;
		case 138:
				seed = 82;
				break;
		case 139:
				seed = 200;
				break;
		case 140:
				seed = 140;
				break;
		case 141:
				seed = 110;
				break;
		case 142:
				seed = 120;
				break;
		case 143:
				seed = 80;
				break;
		case 144:
				seed = 45;
				break;
		case 145:
				seed = 186;
				break;
		case 146:
				seed = 210;
				break;
		case 147:
				seed = 147;
				break;
		case 148:
				seed = 223;
				break;
		case 149:
				seed = 227;
				break;
		case 150:
				seed = 201;
				break;
		case 151:
				seed = 237;
				break;
		case 152:
				seed = 31;
				break;
		case 153:
				seed = 148;
				break;
		case 154:
				seed = 41;
				break;
		case 155:
				seed = 198;
				break;
		case 156:
				seed = 104;
				break;
		case 157:
				seed = 65;
				break;
		case 158:
				seed = 49;
				break;
		case 159:
				seed = 122;
				break;
		case 160:
				seed = 36;
				break;
		case 161:
				seed = 62;
				break;
		case 162:
				seed = 225;
				break;
		case 163:
				seed = 42;
				break;
		case 164:
				seed = 229;
				break;
		case 165:
				seed = 145;
				break;
		case 166:
				seed = 15;
				break;
		case 167:
				seed = 121;
				break;
		case 168:
				seed = 12;
				break;
		case 169:
				seed = 123;
				break;
		case 170:
				seed = 126;
				break;
		case 171:
				seed = 47;
				break;
		case 172:
				seed = 58;
				break;
		case 173:
				seed = 173;
				break;
		case 174:
				seed = 235;
				break;
		case 175:
				seed = 44;
				break;
		case 176:
				seed = 91;
				break;
		case 177:
				seed = 249;
				break;
		case 178:
				seed = 217;
				break;
		case 179:
				seed = 162;
				break;
		case 180:
				seed = 53;
				break;
		case 181:
				seed = 33;
				break;
		case 182:
				seed = 176;
				break;
		case 183:
				seed = 55;
				break;
		case 184:
				seed = 9;
				break;
		case 185:
				seed = 172;
				break;
		case 186:
				seed = 159;
				break;
		case 187:
				seed = 231;
				break;
		case 188:
				seed = 60;
				break;
		case 189:
				seed = 254;
				break;
		case 190:
				seed = 52;
				break;
		case 191:
				seed = 144;
				break;
		case 192:
				seed = 97;
				break;
		case 193:
				seed = 87;
				break;
		case 194:
				seed = 139;
				break;
		case 195:
				seed = 156;
				break;
		case 196:
				seed = 214;
				break;
		case 197:
				seed = 5;
				break;
		case 198:
				seed = 194;
				break;
		case 199:
				seed = 218;
				break;
		case 200:
				seed = 177;
				break;
		case 201:
				seed = 158;
				break;
		case 202:
				seed = 196;
				break;
		case 203:
				seed = 184;
				break;
		case 204:
				seed = 4;
				break;
		case 205:
				seed = 35;
				break;
		case 206:
				seed = 83;
				break;
		case 207:
				seed = 76;
				break;
		case 208:
				seed = 251;
				break;
		case 209:
				seed = 252;
				break;
		case 210:
				seed = 243;
				break;
		case 211:
				seed = 203;
				break;
		case 212:
				seed = 192;
				break;
		case 213:
				seed = 73;
				break;
		case 214:
				seed = 10;
				break;
		case 215:
				seed = 165;
				break;
		case 216:
				seed = 183;
				break;
		case 217:
				seed = 164;
				break;
		case 218:
				seed = 188;
				break;
		case 219:
				seed = 77;
				break;
		case 220:
				seed = 37;
				break;
		case 221:
				seed = 118;
				break;
		case 222:
				seed = 167;
				break;
		case 223:
				seed = 23;
				break;
		case 224:
				seed = 68;
				break;
		case 225:
				seed = 240;
				break;
		case 226:
				seed = 18;
				break;
		case 227:
				seed = 182;
				break;
		case 228:
				seed = 241;
				break;
		case 229:
				seed = 20;
				break;
		case 230:
				seed = 8;
				break;
		case 231:
				seed = 131;
				break;
		case 232:
				seed = 128;
				break;
		case 233:
				seed = 40;
				break;
		case 234:
				seed = 71;
				break;
		case 235:
				seed = 94;
				break;
		case 236:
				seed = 232;
				break;
		case 237:
				seed = 202;
				break;
		case 238:
				seed = 149;
				break;
		case 239:
				seed = 205;
				break;
		case 240:
				seed = 69;
				break;
		case 241:
				seed = 3;
				break;
		case 242:
				seed = 30;
				break;
		case 243:
				seed = 141;
				break;
		case 244:
				seed = 48;
				break;
		case 245:
				seed = 25;
				break;
		case 246:
				seed = 95;
				break;
		case 247:
				seed = 152;
				break;
		case 248:
				seed = 157;
				break;
		case 249:
				seed = 113;
				break;
		case 250:
				seed = 187;
				break;
		case 251:
				seed = 245;
				break;
		case 252:
				seed = 50;
				break;
		case 253:
				seed = 222;
				break;
		case 254:
				seed = 219;
				break;
			}
			// Two 8-bit keys come from y minus the seed, wrapped into 0..255. With y = 15484
			// (0x3C7C) and seed 34, k = 124 - 34 = 90 and l = 60 - 34 = 26.
			int k = ((y)) & 0x000000FF;
			k -= seed;
			if (k < 0)
			{
				k += 256;
			}
			int l = ((y) & 0x0000FFFF) >>> 8;
			l -= seed;
			if (l < 0)
			{
				l += 256;
			}
			// Even positions use k and odd positions use l; after each character its key is
			// rotated left by 5 bits within a byte and XORed with the decoded character, so each
			// output depends on the earlier ones of the same parity.
			for (int j = 0; j < ch.length; j++)
			{
				if (j % 2 == 0)
				{
					ch[j] ^= k;
					k = (k << 5 | k >>> 3) ^ ch[j];
					k &= 0x000000FF;
				}
				else
				{
					ch[j] ^= l;
					l = (l << 5 | l >>> 3) ^ ch[j];
					l &= 0x000000FF;
				}
			}
			// Interning means every call for this slot returns the same String instance.
			decodeCache[i] = new String(ch).intern();
		}
		return decodeCache[i];
	}
}

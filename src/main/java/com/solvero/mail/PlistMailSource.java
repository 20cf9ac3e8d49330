/*
 * Reads one XML property-list file as a single mail message, turning its keys into a MailMessage
 * and a built MIME body that is then served line by line. The constructor checks the file and
 * finds the attachment folder; open() loads a cleaned copy of the file into an
 * XMLPropertyListConfiguration shared by all later calls. nextMessage() maps subject, date,
 * priority, flags and addresses, builds the body parts and stores the result in the message field.
 * hasMoreLines() and nextLine() then stream that body, and release() closes the reader. Every
 * property key and fixed text comes from decode(), which unpacks entries of STRING_TABLE on first
 * use and keeps them in STRING_CACHE.
 */
package com.solvero.mail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.math.BigInteger;
import java.util.ArrayList;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

import org.apache.commons.configuration2.plist.XMLPropertyListConfiguration;

import com.solvero.es.Log;

/**
 * A reader of property lists. Creates <code>MailMessage</code> instances.
 */
public class PlistMailSource extends BaseReader
{
   /**
    * Filled once by the static initializer through decode; the number in each name equals the
    * table index that its decode id maps to, e.g. TEXT_72 from id 30676 gives index 72. Only
    * TEXT_70, TEXT_49 and TEXT_79 are public.
    */
   public static final String TEXT_70;
   public static final String TEXT_49;
   private static final String TEXT_80;
   private static final String TEXT_18;
   private static final String TEXT_51;
   private static final String TEXT_52;
   private static final String TEXT_61;
   private static final String TEXT_24;
   private static final String TEXT_26;
   private static final String TEXT_4;
   private static final String TEXT_74;
   private static final String TEXT_66;
   private static final String TEXT_45;
   private static final String TEXT_72;
   private static final String TEXT_19;
   private static final String TEXT_95;
   private static final String TEXT_41;
   private static final String TEXT_31;
   private static final String TEXT_47;
   private static final String TEXT_50;
   private static final String TEXT_48;
   private static final String TEXT_90;
   private static final String TEXT_11;
   private static final String TEXT_46;
   private static final String TEXT_69;
   private static final String TEXT_73;
   private static final String TEXT_97;
   private static final String TEXT_34;
   public static final String TEXT_79;
   private static final String TEXT_43;

   /**
    * Set to true by nextMessage, after which hasNextMessage reports false, so each instance yields
    * at most one message.
    */
   private boolean creating = false;
   /**
    * Stays null until open() creates it. nextMessage, getFolderPath and every address helper call
    * methods on it without a null check, so open() must have succeeded first.
    */
   private XMLPropertyListConfiguration config = null;
   /**
    * Assigned only when MimeBuilder.build succeeds in nextMessage; while it is null, hasMoreLines
    * returns false at once.
    */
   private MimeBuilder2 message = null;
   /**
    * Opened lazily by hasMoreLines over the message's input stream, then closed and set back to
    * null when that stream runs out.
    */
   private BufferedReader reader = null;
   /**
    * The line read ahead by the last hasMoreLines call; nextLine only returns it and does no
    * reading itself.
    */
   private String currentLine = null;
   /**
    * Set only when the folder named after the file exists, so attachFiles can treat null as "no
    * folder" and list every attachment as missing.
    */
   private File attachmentDir = null;

   // Encoded string table and the cache of its decoded entries.
   private static final String[] STRING_TABLE;
   /**
    * Same size as STRING_TABLE and indexed the same way. A slot is filled by the first decode call
    * for that index and is then reused whatever seed later calls pass.
    */
   private static final String[] STRING_CACHE;

   /**
    * Builds STRING_TABLE from the data strings. The first chunk has a fixed length and each later
    * chunk is preceded by one char holding its length. Every char of a chunk is XORed with the
    * segment key combined with a mask that repeats every seven positions.
    */
   static
   {
      // Holds 99 slots, so every index that decode derives must lie in 0..98.
      final String[] table = new String[99];
      int count = 0;
      String data = "";
      int dataLength = data.length();
      // The char '#' (value 35) is the length of the first chunk, since no length char precedes
      // it.
      char chunkLength = '#';
      int offset = -1;
      int key = 13;
      boolean secondPart = false;

      while (dataLength > 0)
      {
         // Turns the starting -1 into 0, and on later passes steps over the length char read at
         // the end of the previous pass.
         offset++;
         final char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
         int j = 0;

         do
         {
            final int mask;

            // The mask depends only on the position within the chunk. Position 8, for example,
            // gives 8 % 7 = 1 and so mask 57.
            switch (j % 7)
            {
               case 0: mask = 105; break;
               case 1: mask = 57; break;
               case 2: mask = 103; break;
               case 3: mask = 36; break;
               case 4: mask = 14; break;
               case 5: mask = 100; break;
               default: mask = 56; break;
            }

            // With key 13 and mask 57 the char is XORed with 13 ^ 57 = 52. XOR undoes itself, so
            // the same step both builds and reads the table.
            chars[j] = (char) (chars[j] ^ (key ^ mask));
            j++;
         }
         while (j < chars.length);

         // Entries are stored in chunk order, so count is the table index used later by decode.
         table[count++] = new String(chars).intern();

         // After moving past the chunk, the char found at the new offset, if any, is the length of
         // the next chunk.
         if ((offset += chunkLength) < dataLength)
         {
            chunkLength = data.charAt(offset);
            continue;
         }

         // The second segment has now been read as well, so the loop ends instead of resetting
         // again.
         if (secondPart)
         {
            break;
         }

         // Moves on to the second data segment with its own first-chunk length ('!' = 33) and key
         // 73. Entries keep being appended after those of the first segment.
         data = "";
         dataLength = data.length();
         chunkLength = '!';
         offset = -1;
         key = 73;
         secondPart = true;
      }

      STRING_TABLE = table;
      // Must be assigned before the TEXT_ lines below, because decode reads both arrays and would
      // fail on a null field.
      STRING_CACHE = new String[99];

      TEXT_72 = decode(30676, -27348);
      TEXT_97 = decode(30717, -9215);
      TEXT_69 = decode(30681, 5041);
      TEXT_66 = decode(30686, -32237);
      TEXT_47 = decode(30643, 1603);
      TEXT_80 = decode(30668, -26500);
      TEXT_34 = decode(30654, -21538);
      TEXT_26 = decode(30598, 13995);
      TEXT_49 = decode(30637, -17084);
      TEXT_45 = decode(30641, -25303);
      TEXT_43 = decode(30647, 12315);
      TEXT_31 = decode(30595, -29629);
      TEXT_50 = decode(30638, 21831);
      TEXT_48 = decode(30636, 10384);
      TEXT_18 = decode(30606, -9028);
      TEXT_11 = decode(30615, -32715);
      TEXT_51 = decode(30639, -22898);
      TEXT_73 = decode(30677, 19426);
      TEXT_41 = decode(30645, 11389);
      TEXT_95 = decode(30659, -1671);
      TEXT_19 = decode(30607, -18283);
      TEXT_24 = decode(30596, 4713);
      TEXT_74 = decode(30678, 32239);
      TEXT_90 = decode(30662, 1892);
      TEXT_4 = decode(30616, 31789);
      TEXT_79 = decode(30675, -306);
      TEXT_52 = decode(30632, 7695);
      TEXT_70 = decode(30682, 615);
      TEXT_46 = decode(30642, -28238);
      TEXT_61 = decode(30625, -25635);
   }
   
   /**
    * The format: one XML property-list message per file, its attachments in
    * a folder beside it.
    */
   public static class Format extends Checks
   {
      /**
       * Registers the format name and a description with the Checks base class.
       */
      public Format()
      {
         super("plist", "XML property-list message files, one message each");
      }

      /**
       * Uses the message file's own parent folder as the place where the attachment sub-folder is
       * looked for.
       */
      @Override
      public BaseReader reader(final HashedFile f)
      {
         return new PlistMailSource(f, f.getParentFile());
      }
   }

   /**
    * Constructs an instance for the given file. Attachments are looked up in
    * the sub-directory of <code>dir</code> named after the first part of the file name.
    */
   public PlistMailSource(final HashedFile file, final File dir)
   {
      // The base constructor stores the file that isMailFile and open() use next.
      super(file);
      
      // Only files with a matching suffix that are regular files look for an attachment folder.
      if (this.isMailFile())
      {
         try {
         // split returns at least one element, so parts[0] is the text before the first match of
         // the decoded pattern, or the whole name when nothing matches.
         final String[] parts = file.getName().split(decode(30624, 12025));
         final File dirFile = new File(dir, parts[0]);
         if (dirFile.exists()) {
            this.attachmentDir = dirFile;
         }
         } catch (Exception ex) {
            // Any failure while locating the folder, such as a rejected pattern, leaves the
            // message without attachments rather than stopping construction.
            this.attachmentDir = null;
         }
      }
   }

   
   @Override
   public void open()
   {
      // Failures are logged together with the file and not rethrown, so a reader that cannot be
      // opened simply offers no message through hasNextMessage.
      try
      {
         // InputStreamReader has no charset argument here, so the bytes are decoded with the
         // platform default charset.
         final BufferedReader input =
               new BufferedReader(
                     new InputStreamReader(
                           new FileInputStream(this.file) ) );

         // The whole file is gathered in memory first, so the filtered text rather than the raw
         // file is what the plist parser sees.
         final StringBuffer contents = new StringBuffer();
         int ch;
         
         // characters not allowed in XML are replaced by a space; one past 0xffff is read as a surrogate pair
         while ( (ch = input.read()) != -1 )
         {
            // For example, 0x0B (vertical tab) or 0xFFFE would become a space, while surrogate
            // halves pass through unchanged so that characters above 0xFFFF keep both halves of
            // their pair.
            if ( ch == '\t' || ch == '\n' || ch == '\r' || (ch >= 0x20 && ch <= 0xd7ff) || 
                  (ch >= 0xe000 && ch <= 0xfffd) || Character.isSurrogate( (char) ch ) ) 
            {
               contents.append( (char) ch );
            } 
            else 
            {
               contents.append( ' ' );
            }
         }
         
         input.close();

         this.config = new XMLPropertyListConfiguration();
         // The XMLPropertyListConfiguration parses the cleaned text; keys and values are then read
         // through containsKey and getProperty.
         this.config.read( new StringReader( contents.toString() ));
      }
      catch ( final Exception exception )
      {
         Log.errorWithThrowableTo(this.context, decode(30684, -484) + this.file, exception);
      }
   }

   
   @Override
   public boolean hasNextMessage()
   {
      // True only after open() has created config and before nextMessage has run.
      if (this.creating == false && this.config != null)
      {
         return true;
      }

      return false;
   }

   
   @Override
   public String getFolderPath(final boolean includeSignature)
   {
      // The first of two keys wins. A value from the second key gets a fixed decoded prefix, and
      // with neither key an empty path is encoded.
      String result = "";

      if (this.config.containsKey(decode(30652, -32036)))
      {
         result = this.config.getProperty(decode(30603, 32491)).toString();
      }
      
      else if (this.config.containsKey(decode(30664, -22281)))
      {
         final String value = this.config.getProperty(decode(30618, 22007)).toString();
         result = decode(30650, 20070) + value;
      }

      return 
            HashedFile.encodeNameWithRoot(result, this.context);
   }

   
   private boolean isMailFile()
   {
      // A null file yields false, so the constructor skips the folder search.
      boolean matched = false;

      if (this.file == null)
      {
         return false;
      }

      // The suffix test is case-insensitive, so a name ending in upper-case letters also matches
      // either of the two decoded suffixes.
      if (((this.file.getName().toLowerCase().endsWith(decode(30633, 21640)))
            || (this.file.getName().toLowerCase().endsWith(decode(30657, -8728)))) && (this.file.isFile()))
      {
         matched = true;
      }

      return matched;
   }

   
   @Override
   public MailMessage nextMessage()
   {
      // Set before any parsing, so even when later steps fail, hasNextMessage will not offer this
      // file again.
      this.creating = true;
      final MailMessage result = new MailMessage();

      // subject

      if (this.config.containsKey(decode(30649, 30877)))
      {
         result.setSubject(this.config.getProperty(decode(30608, -9807)).toString());
      }

      if (this.config.containsKey(decode(30600, -6450)))
      {
         result.setRawDate(this.config.getProperty(decode(30619, 9777)).toString());
      }
      
      // Runs after the previous date key, so when both keys are present this value replaces the
      // earlier one.
      if (this.config.containsKey(decode(30612, -16573)))
      {
         result.setRawDate(this.config.getProperty(decode(30623, -15308)).toString());
      }
      
      if (this.config.containsKey(decode(30671, -13970)))
      {
         // XMLPropertyListConfiguration returns plist integers as BigInteger. Only 0, 1 and -1 map
         // to a priority string; any other value, such as 2, leaves the priority unset.
         final int priority = ((BigInteger) this.config.getProperty(decode(30648, 4780))).intValue();
         
         if (priority == 0)
         {
            result.parsePriority(decode(30611, 16738));
         }
         
         else if (priority == 1)
         {
            result.parsePriority(decode(30631, 14371));
         }
         
         else if (priority == -1)
         {
             result.parsePriority(decode(30594, -22726));
         }
      }
      
      if (this.config.containsKey(decode(30656, -22882)))
      {
         // Each of these three keys sets one X-Status letter ('F', 'P', 'A') only when isTrue
         // accepts its value.
         final Object flag_F = this.config.getProperty(decode(30651, 27116));
      
         if (isTrue(flag_F))
         {
            result.addXStatusFlag('F');
         }
      }
      
      if (this.config.containsKey(decode(30646, 8010)))
      {
         final Object flag_P = this.config.getProperty(decode(30629, -15820));
      
         if (isTrue(flag_P))
         {
            result.addXStatusFlag('P');
         }
      }

      if (this.config.containsKey(decode(30683, -23302)))
      {
         final Object flag_A = this.config.getProperty(decode(30621, -11598));
      
         if (isTrue(flag_A))
         {
            result.addXStatusFlag('A');
         }
      }

      if (this.config.containsKey(decode(30661, 5339)))
      {
         final Object unread = this.config.getProperty(decode(30628, 21957));
         
         // A true value clears the status flags to an empty string; a false or non-boolean value
         // adds 'R'.
         if (isTrue(unread))
         {
            result.setStatusFlags("");
         }
         
         else
         {
            result.addStatusFlag('R');
         }
      }

      // addresses
      
      this.addFrom(result);
      this.addReplyTo(result);
      this.addRecipients(result);
      this.addCcRecipients(result);
      this.addBccRecipients(result);

      // create a message

      final ArrayList<MimeBodyPart> messageParts = new ArrayList<MimeBodyPart>();
      
      if (this.config.containsKey(decode(30610, -12361)))
      {
         // The body text becomes the first MIME part, so it comes before any attachments or note
         // added by attachFiles.
         final String text = (String) this.config.getProperty(decode(30640, 4362));
         final MimeBodyPart part = new MimeBodyPart();

         try
         {
            // The two decoded arguments are passed to setText as the charset and the MIME text
            // subtype.
            part.setText(text, decode(30680, 13098), decode(30685, 488));
            messageParts.add(part);
         }
         
         catch (final MessagingException me)
         {
            // A body that cannot be set is logged and left out, so the message may still be built
            // from attachments alone.
            Log.errorStringTo(this.context, decode(30655, 8245) + me);
         }
      }
      
      if (this.config.containsKey(decode(30620, 27480)))
      {
         // Runs only when the attachment key exists, since attachFiles reads that key as a list
         // without a null check.
         this.attachFiles(messageParts);
      }
      
      try
      {
         // The third argument is an empty array; all parts gathered above go in the first array.
         this.message =
               MimeBuilder.build(
                     this.context, 
                     messageParts.toArray(new MimeBodyPart[0]),
                     new MimeBodyPart[0]);
         
         // The content type is copied from the built message, so it matches what hasMoreLines will
         // later stream.
         result.setContentType(this.message.getContentType());
      }
      
      catch (final Exception e)
      {
         // On failure this.message stays null and hasMoreLines returns false, yet the address and
         // flag fields on result are still returned.
         Log.errorStringTo(this.context, decode(30716, 13919) + e);
      }
      
      return result;
   }

   
   private void attachFiles(final ArrayList<MimeBodyPart> messageParts)
   {
      // The list of attachment names from the plist; each entry's toString() is used as a file
      // name relative to attachmentDir.
      final ArrayList attachments = (ArrayList) this.config.getProperty(decode(30614, -17008));
   
      // Created on the first missing attachment, so no note part is added when every file is
      // found.
      StringBuffer buffer = null;
      
      for (int i = 0; i < attachments.size(); i++)
      {
         boolean fileFound = false;
         
         File file = this.attachmentDir;
            
         if (file != null)
         {
            file = new File(this.attachmentDir, attachments.get(i).toString());
            
            // The canonical-path check stops names such as ones containing ".." from reaching
            // files outside the attachment folder; such files are treated as missing.
            if (file.exists() && this.isInAttachmentDir(file))
            {
               try
               {
                  final MimeBodyPart part = new MimeBodyPart();

                  part.attachFile(file);
                  // The content ID is the bare file name, so two attachments with the same name in
                  // different sub-folders get the same ID.
                  part.setContentID(file.getName());
               
                  // Set only after attaching succeeds; a failed attach falls through and is listed
                  // as missing too.
                  fileFound = true;
                  messageParts.add(part);
               }
         
               catch (final Exception me)
               {
                  Log.errorStringTo(this.context, decode(30670, 15391) + me);
               }
            }
         }
         
         if (fileFound == false)
         {
            if (buffer == null)
            {
               buffer = new StringBuffer();
               // The note opens with two blank lines and a decoded heading, then gets one
               // decoded-prefix line per missing name.
               buffer
                  .append(lineSeparator)
                  .append(lineSeparator)
                  .append(decode(30626, 19714))
                  .append(lineSeparator);
            }
               
            buffer
               .append(decode(30672, -8929))
               .append(attachments.get(i).toString())
               .append(lineSeparator);
         }
      }
      
      if (buffer != null)
      {
         final MimeBodyPart part = new MimeBodyPart();
      
         try
         {
            // The note uses the same decoded charset entry that getCharset returns.
            part.setText(buffer.toString(), decode(30627, 23436));
            messageParts.add(part);
         }
         
         catch (final MessagingException me)
         {
            Log.errorStringTo(this.context, decode(30634, -14360) + me);
         }
      }
   }
   
   
   private boolean isInAttachmentDir(final File file)
   {
      try
      {
         // Canonical paths resolve ".." and symbolic links before the prefix test, so the
         // comparison is made on real locations.
         String base = this.attachmentDir.getCanonicalPath();

         // The trailing separator stops sibling folders from matching. Base /a/att becomes
         // /a/att/, so /a/att2/x is rejected, whereas a bare prefix /a/att would accept it.
         if (!base.endsWith(File.separator))
         {
            base = base + File.separator;
         }

         return file.getCanonicalPath().startsWith(base);
      }

      catch (final IOException ioe)
      {
         // A path that cannot be resolved counts as outside the folder, and the file is then
         // listed as missing.
         return false;
      }
   }
   
   
   /**
    * Accepts a Boolean by its value or a BigInteger equal to 1. BigInteger 2, any string and null
    * all yield false, because instanceof is false for null.
    */
   private static boolean isTrue(final Object flag)
   {
      boolean result = false;
      
      if (flag instanceof Boolean)
      {
         result = ((Boolean) flag).booleanValue();
      }
      
      else if (flag instanceof BigInteger)
      {
         result = ((BigInteger) flag).intValue() == 1;
      }
      
      return result;
   }
   
   
   /**
    * Only the first entry of each list is used; a missing key or an empty list leaves an empty
    * name or address in the Address.
    */
   private void addFrom(final MailMessage result)
   {
      // From name

      String fromName = "";
      
      if (this.config.containsKey(decode(30658, 24022)))
      {
         final ArrayList nameList = (ArrayList) this.config.getProperty(decode(30669, -24283));
      
         if (nameList.isEmpty() == false)
         {
            fromName = nameList.get(0).toString();
         }
      }
      
      // From address
      
      String fromEmail = "";
      
      // The second address key is consulted only when the first is absent, not when it is present
      // but empty.
      if (this.config.containsKey(decode(30653, -30138)))
      {
         final ArrayList addressList = (ArrayList) this.config.getProperty(decode(30613, -22878));
         
         if (addressList.isEmpty() == false)
         {
            fromEmail = addressList.get(0).toString();
         }
      }
      
      else if (this.config.containsKey(decode(30630, 20408)))
      {
         final ArrayList addressList = (ArrayList) this.config.getProperty(decode(30602, 26230));
         
         if (addressList.isEmpty() == false)
         {
            fromEmail = addressList.get(0).toString();
         }
      }
      
      result.setFromAddress(new Address(fromName, fromEmail, false));
   }

   
   /**
    * Same pattern as addFrom, but with one address key and no second key to fall back on.
    */
   private void addReplyTo(final MailMessage result)
   {
      String replyToName = "";
      
      if (this.config.containsKey(decode(30679, 14614)))
      {
         final ArrayList nameList = (ArrayList) this.config.getProperty(decode(30601, 28204));
      
         if (nameList.isEmpty() == false)
         {
            replyToName = nameList.get(0).toString();
         }
      }
      
      // Reply-To address.
      
      String replyToEmail = "";
      
      if (this.config.containsKey(decode(30687, 18574)))
      {
         final ArrayList addressList = (ArrayList) this.config.getProperty(decode(30592, 1581));
         
         if (addressList.isEmpty() == false)
         {
            replyToEmail = addressList.get(0).toString();
         }
      }
      
      result.setReplyTo(new Address(replyToName, replyToEmail, false));
   }


   private void addRecipients(final MailMessage result)
   {
      boolean hasToNames = false;
      ArrayList toNames = null;
      boolean hasToAddresses = false;
      ArrayList toAddresses = null;

      // The primary name and address keys are read first; the flags record whether either exists.
      if (this.config.containsKey(decode(30599, 4720)))
      {
         hasToNames = true;
         toNames = (ArrayList) this.config.getProperty(decode(30673, -25288));
      }
      
      if (this.config.containsKey(decode(30667, -17438)))
      {
         hasToAddresses = true;
         toAddresses = (ArrayList) this.config.getProperty(decode(30666, -22570));
      }
      
      // The second set of keys is consulted only when neither primary key exists, so a lone
      // primary name list blocks the address fallback.
      if (hasToAddresses == false && hasToNames == false)
      {
         if (this.config.containsKey(decode(30617, -32291)))
         {
            toNames = (ArrayList) this.config.getProperty(decode(30597, 1373));
         }

         if (this.config.containsKey(decode(30663, 10140)))
         {
            toAddresses = (ArrayList) this.config.getProperty(decode(30674, 12008));
         }

         else if (this.config.containsKey(decode(30609, -18229)))
         {
            toAddresses = (ArrayList) this.config.getProperty(decode(30604, 1934));
         }
      }
      
      // Names and addresses are paired by position only when both lists have the same size. With 2
      // names and 3 addresses, the next branch adds the 3 addresses with empty names and drops the
      // names.
      if (toNames != null && toAddresses != null && 
          toNames.size() == toAddresses.size())
      {
         for (int i = 0; i < toNames.size(); i++)
         {
            result.addToAddress(new Address(toNames.get(i).toString(),
                                            toAddresses.get(i).toString(),
                                            false));
         }
      }
      
      else if (toAddresses != null)
      {
         for (int i = 0; i < toAddresses.size(); i++)
         {
            result.addToAddress(new Address("", toAddresses.get(i).toString(), false));
         }
      }
      
      else if (toNames != null)
      {
         // Reached only when there is no address list, so each recipient carries a name and an
         // empty address.
         for (int i = 0; i < toNames.size(); i++)
         {
            result.addToAddress(new Address(toNames.get(i).toString(), "", false));
         }
      }
   }   
   
   
   private void addCcRecipients(final MailMessage result)
   {
      ArrayList ccNames = null;
      ArrayList ccAddresses = null;
      
      if (this.config.containsKey(decode(30660, -22677)))
      {
         ccNames = (ArrayList) this.config.getProperty(decode(30665, -19545));
      }

      if (this.config.containsKey(decode(30644, 10720)))
      {
         ccAddresses = (ArrayList) this.config.getProperty(decode(30605, -4012));
      }
      
      // Same pairing rules as addRecipients: zip equal-length lists, otherwise prefer addresses,
      // otherwise names only; there are no fallback keys.
      if (ccNames != null && ccAddresses != null && 
          ccNames.size() == ccAddresses.size())
      {
         for (int i = 0; i < ccNames.size(); i++)
         {
            result.addCcAddress(new Address(ccNames.get(i).toString(),
                                            ccAddresses.get(i).toString(),
                                            false));
         }
      }
      
      else if (ccAddresses != null)
      {
         for (int i = 0; i < ccAddresses.size(); i++)
         {
            result.addCcAddress(new Address("", ccAddresses.get(i).toString(), false));
         }
      }
      
      else if (ccNames != null)
      {
         for (int i = 0; i < ccNames.size(); i++)
         {
            result.addCcAddress(new Address(ccNames.get(i).toString(), "", false));
         }
      }
   }
   
   
   private void addBccRecipients(final MailMessage result)
   {
      ArrayList bccNames = null;
      ArrayList bccAddresses = null;
      
      if (this.config.containsKey(decode(30718, 16436)))
      {
         bccNames = (ArrayList) this.config.getProperty(decode(30593, 27188));
      }

      if (this.config.containsKey(decode(30622, 8876)))
      {
         bccAddresses = (ArrayList) this.config.getProperty(decode(30635, -2526));
      }
      
      // Bcc follows the same three cases as the cc helper above, using its own pair of keys.
      if (bccNames != null && bccAddresses != null && 
          bccNames.size() == bccAddresses.size())
      {
         for (int i = 0; i < bccNames.size(); i++)
         {
            result.addBccAddress(new Address(bccNames.get(i).toString(),
                                            bccAddresses.get(i).toString(),
                                            false));
         }
      }
      
      else if (bccAddresses != null)
      {
         for (int i = 0; i < bccAddresses.size(); i++)
         {
            result.addBccAddress(new Address("", bccAddresses.get(i).toString(), false));
         }
      }
      
      else if (bccNames != null)
      {
         for (int i = 0; i < bccNames.size(); i++)
         {
            result.addBccAddress(new Address(bccNames.get(i).toString(), "", false));
         }
      }
   }

   
   @Override
   public String getCharset()
   {
      // Returns the same table entry used for the body part and the missing-attachment note.
      return decode(30627, 23436);
   }
   

   @Override
   public String nextLine()
   {
      // Only valid after hasMoreLines returned true; the line it read is returned with
      // lineSeparator appended.
      final StringBuffer result = new StringBuffer();

      result.append(this.currentLine).append(lineSeparator);

      return result.toString();
   }
   
   
   @Override
   public boolean hasMoreLines()
   {
      // Each call reads one line ahead into currentLine, so calls must alternate with nextLine or
      // lines are skipped.
      boolean hasNext = false;
      
      if (this.message == null)
      {
         return false;
      }
      
      else if ( this.reader == null )
      {
         try
         {
            // The MIME stream is wrapped with the platform default charset, like the input file in
            // open().
            this.reader =
                  new BufferedReader( 
                        new InputStreamReader( 
                              this.message.getInputStream() ));
         }
         
         catch ( final Exception e )
         {
            // If the stream cannot be opened, the next check returns false and no lines are
            // offered.
            this.reader = null;
         }
      }
      
      if ( this.reader == null )
      {
         return hasNext;
      }
      
      if (this.message == null)
      {
         return hasNext;
      }

      try
      {
         this.currentLine = this.reader.readLine();
         hasNext = this.currentLine != null;

         // At end of stream the reader is closed and cleared, so the following call opens a new
         // reader over this.message.
         if ( hasNext == false )
         {
            this.reader.close();
            this.reader = null;
         }
      }
      
      catch ( final IOException ioe )
      {
         // A read error ends the stream; the reader is dropped without being closed.
         hasNext = false;
         this.reader = null;
      }
      
      return hasNext;
   }
   
   
   @Override
   protected void release()
   {
      try
      {
         // Closes a reader left open when lines were not read to the end; it is already null after
         // a full read.
         if ( this.reader != null )
         {
            this.reader.close();
         }
      }
      
      catch ( final IOException ioe )
      {
         this.reader = null;
      }
   }
   
   
   @Override
   public long getPosition()
   {
      // Reports the full file size regardless of how many lines have been read, since the whole
      // file is parsed by open().
      return this.file.length();
   }


   /**
    * Maps id to an index with (id ^ 0x779c) & 0xffff, e.g. 30676 ^ 30620 = 72. It returns "" for
    * an empty slot and otherwise unpacks the entry once, keying it from the seed.
    */
   private static String decode(final int id, final int seed)
   {
      final int index = (id ^ 0x779c) & 0xffff;

      if (STRING_TABLE[index] == null)
      {
         return "";
      }

      if (STRING_CACHE[index] == null)
      {
         final char[] chars = STRING_TABLE[index].toCharArray();
         final int offset;

         // The low byte of the entry's first char, before any change, selects an offset between 0
         // and 255 that is subtracted from both seed bytes.
         switch (chars[0] & 0xff)
         {
            case 0: offset = 202; break;
            case 1: offset = 180; break;
            case 2: offset = 72; break;
            case 3: offset = 59; break;
            case 4: offset = 165; break;
            case 5: offset = 109; break;
            case 6: offset = 222; break;
            case 7: offset = 118; break;
            case 8: offset = 88; break;
            case 9: offset = 28; break;
            case 10: offset = 175; break;
            case 11: offset = 196; break;
            case 12: offset = 32; break;
            case 13: offset = 183; break;
            case 14: offset = 127; break;
            case 15: offset = 85; break;
            case 16: offset = 56; break;
            case 17: offset = 205; break;
            case 18: offset = 163; break;
            case 19: offset = 125; break;
            case 20: offset = 126; break;
            case 21: offset = 18; break;
            case 22: offset = 97; break;
            case 23: offset = 220; break;
            case 24: offset = 178; break;
            case 25: offset = 21; break;
            case 26: offset = 210; break;
            case 27: offset = 122; break;
            case 28: offset = 219; break;
            case 29: offset = 186; break;
            case 30: offset = 104; break;
            case 31: offset = 15; break;
            case 32: offset = 147; break;
            case 33: offset = 209; break;
            case 34: offset = 81; break;
            case 35: offset = 103; break;
            case 36: offset = 95; break;
            case 37: offset = 187; break;
            case 38: offset = 25; break;
            case 39: offset = 243; break;
            case 40: offset = 172; break;
            case 41: offset = 190; break;
            case 42: offset = 13; break;
            case 43: offset = 206; break;
            case 44: offset = 200; break;
            case 45: offset = 141; break;
            case 46: offset = 112; break;
            case 47: offset = 167; break;
            case 48: offset = 146; break;
            case 49: offset = 149; break;
            case 50: offset = 86; break;
            case 51: offset = 30; break;
            case 52: offset = 49; break;
            case 53: offset = 229; break;
            case 54: offset = 248; break;
            case 55: offset = 27; break;
            case 56: offset = 61; break;
            case 57: offset = 237; break;
            case 58: offset = 23; break;
            case 59: offset = 57; break;
            case 60: offset = 239; break;
            case 61: offset = 241; break;
            case 62: offset = 182; break;
            case 63: offset = 41; break;
            case 64: offset = 68; break;
            case 65: offset = 101; break;
            case 66: offset = 137; break;
            case 67: offset = 94; break;
            case 68: offset = 77; break;
            case 69: offset = 192; break;
            case 70: offset = 193; break;
            case 71: offset = 155; break;
            case 72: offset = 111; break;
            case 73: offset = 212; break;
            case 74: offset = 5; break;
            case 75: offset = 70; break;
            case 76: offset = 117; break;
            case 77: offset = 55; break;
            case 78: offset = 10; break;
            case 79: offset = 54; break;
            case 80: offset = 128; break;
            case 81: offset = 60; break;
            case 82: offset = 35; break;
            case 83: offset = 78; break;
            case 84: offset = 188; break;
            case 85: offset = 252; break;
            case 86: offset = 214; break;
            case 87: offset = 73; break;
            case 88: offset = 247; break;
            case 89: offset = 98; break;
            case 90: offset = 251; break;
            case 91: offset = 63; break;
            case 92: offset = 144; break;
            case 93: offset = 44; break;
            case 94: offset = 145; break;
            case 95: offset = 7; break;
            case 96: offset = 52; break;
            case 97: offset = 201; break;
            case 98: offset = 204; break;
            case 99: offset = 197; break;
            case 100: offset = 17; break;
            case 101: offset = 218; break;
            case 102: offset = 154; break;
            case 103: offset = 82; break;
            case 104: offset = 162; break;
            case 105: offset = 90; break;
            case 106: offset = 236; break;
            case 107: offset = 91; break;
            case 108: offset = 211; break;
            case 109: offset = 53; break;
            case 110: offset = 33; break;
            case 111: offset = 9; break;
            case 112: offset = 76; break;
            case 113: offset = 244; break;
            case 114: offset = 114; break;
            case 115: offset = 161; break;
            case 116: offset = 51; break;
            case 117: offset = 227; break;
            case 118: offset = 8; break;
            case 119: offset = 143; break;
            case 120: offset = 250; break;
            case 121: offset = 124; break;
            case 122: offset = 225; break;
            case 123: offset = 29; break;
            case 124: offset = 134; break;
            case 125: offset = 157; break;
            case 126: offset = 203; break;
            case 127: offset = 194; break;
            case 128: offset = 199; break;
            case 129: offset = 130; break;
            case 130: offset = 228; break;
            case 131: offset = 150; break;
            case 132: offset = 174; break;
            case 133: offset = 171; break;
            case 134: offset = 24; break;
            case 135: offset = 231; break;
            case 136: offset = 3; break;
            case 137: offset = 226; break;
            case 138: offset = 221; break;
            case 139: offset = 64; break;
            case 140: offset = 189; break;
            case 141: offset = 89; break;
            case 142: offset = 110; break;
            case 143: offset = 58; break;
            case 144: offset = 185; break;
            case 145: offset = 65; break;
            case 146: offset = 184; break;
            case 147: offset = 48; break;
            case 148: offset = 164; break;
            case 149: offset = 223; break;
            case 150: offset = 140; break;
            case 151: offset = 207; break;
            case 152: offset = 39; break;
            case 153: offset = 242; break;
            case 154: offset = 156; break;
            case 155: offset = 121; break;
            case 156: offset = 26; break;
            case 157: offset = 43; break;
            case 158: offset = 84; break;
            case 159: offset = 181; break;
            case 160: offset = 136; break;
            case 161: offset = 34; break;
            case 162: offset = 45; break;
            case 163: offset = 152; break;
            case 164: offset = 232; break;
            case 165: offset = 179; break;
            case 166: offset = 151; break;
            case 167: offset = 132; break;
            case 168: offset = 120; break;
            case 169: offset = 215; break;
            case 170: offset = 50; break;
            case 171: offset = 159; break;
            case 172: offset = 216; break;
            case 173: offset = 16; break;
            case 174: offset = 69; break;
            case 175: offset = 37; break;
            case 176: offset = 160; break;
            case 177: offset = 153; break;
            case 178: offset = 107; break;
            case 179: offset = 224; break;
            case 180: offset = 148; break;
            case 181: offset = 100; break;
            case 182: offset = 92; break;
            case 183: offset = 66; break;
            case 184: offset = 142; break;
            case 185: offset = 119; break;
            case 186: offset = 11; break;
            case 187: offset = 62; break;
            case 188: offset = 42; break;
            case 189: offset = 139; break;
            case 190: offset = 80; break;
            case 191: offset = 96; break;
            case 192: offset = 105; break;
            case 193: offset = 133; break;
            case 194: offset = 102; break;
            case 195: offset = 240; break;
            case 196: offset = 79; break;
            case 197: offset = 246; break;
            case 198: offset = 198; break;
            case 199: offset = 14; break;
            case 200: offset = 170; break;
            case 201: offset = 108; break;
            case 202: offset = 234; break;
            case 203: offset = 233; break;
            case 204: offset = 19; break;
            case 205: offset = 22; break;
            case 206: offset = 176; break;
            case 207: offset = 113; break;
            case 208: offset = 235; break;
            case 209: offset = 166; break;
            case 210: offset = 254; break;
            case 211: offset = 20; break;
            case 212: offset = 99; break;
            case 213: offset = 67; break;
            case 214: offset = 217; break;
            case 215: offset = 230; break;
            case 216: offset = 71; break;
            case 217: offset = 135; break;
            case 218: offset = 115; break;
            case 219: offset = 93; break;
            case 220: offset = 6; break;
            case 221: offset = 116; break;
            case 222: offset = 47; break;
            case 223: offset = 46; break;
            case 224: offset = 213; break;
            case 225: offset = 83; break;
            case 226: offset = 173; break;
            case 227: offset = 253; break;
            case 228: offset = 36; break;
            case 229: offset = 195; break;
            case 230: offset = 87; break;
            case 231: offset = 74; break;
            case 232: offset = 238; break;
            case 233: offset = 177; break;
            case 234: offset = 123; break;
            case 235: offset = 169; break;
            case 236: offset = 245; break;
            case 237: offset = 168; break;
            case 238: offset = 12; break;
            case 239: offset = 38; break;
            case 240: offset = 40; break;
            case 241: offset = 106; break;
            case 242: offset = 255; break;
            case 243: offset = 0; break;
            case 244: offset = 158; break;
            case 245: offset = 4; break;
            case 246: offset = 249; break;
            case 247: offset = 131; break;
            case 248: offset = 75; break;
            case 249: offset = 2; break;
            case 250: offset = 31; break;
            case 251: offset = 208; break;
            case 252: offset = 138; break;
            case 253: offset = 129; break;
            case 254: offset = 1; break;
            default: offset = 191; break;
         }

         // The key for even positions is the seed's low byte minus offset, wrapped into 0..255.
         // For seed -27348 (0x952C) the low byte is 44, so an offset of 202 gives 44 - 202 + 256 =
         // 98.
         int evenKey = (seed & 0xff) - offset;

         if (evenKey < 0)
         {
            evenKey += 256;
         }

         // The key for odd positions is the second byte of the seed. In the same example, 0x95 =
         // 149 and 149 - 202 + 256 = 203.
         int oddKey = ((seed & 0xffff) >>> 8) - offset;

         if (oddKey < 0)
         {
            oddKey += 256;
         }

         for (int j = 0; j < chars.length; j++)
         {
            if (j % 2 == 0)
            {
               chars[j] = (char) (chars[j] ^ evenKey);
               // The key is rotated right by 3 within 8 bits, e.g. 98 (01100010) becomes 76
               // (01001100), and is then XORed with the char just produced. Each lane therefore
               // depends on earlier chars and has to be processed in order.
               evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[j]) & 0xff;
            }
            else
            {
               chars[j] = (char) (chars[j] ^ oddKey);
               oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[j]) & 0xff;
            }
         }

         // Interned and cached, so each index is unpacked once and every caller gets the same
         // String instance.
         STRING_CACHE[index] = new String(chars).intern();
      }

      return STRING_CACHE[index];
   }
}

/*
 * Reads a binary mail item file and turns it into a MailMessage plus a MIME message whose text can
 * then be read back line by line. parse() opens a ByteReader over the inherited hashedFile, checks
 * a four-character signature after a 32-byte prefix and builds propertyTable, a map from numeric
 * property ids to offset and size entries. buildMessage() then runs small readers that each seek
 * the shared byteReader cursor to one entry and decode it. The message body can instead come from
 * a separate store file through a StoredMessageReader delegate, and attachments come from per-item
 * files located by buildFile. The expected call order is parse, buildMessage, then hasMoreLines
 * and describe; every string constant is produced by decodeString from a static table.
 */
package com.solvero.mail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import com.solvero.util.ByteReader;

/**
 * Subclass of BaseReader over one HashedFile; hashedFile and context come from the base class, and
 * close() on the base is what reaches release() here, which also closes any delegate.
 */
public class MsgParser extends BaseReader
{
   // core primitives used repeatedly during extraction
   private ByteReader byteReader;
   /**
    * Property table of the open file: each PropertyEntry gives the byte offset and size of one
    * value. It stays null when parse does not find the signature, and the read methods called from
    * buildMessage and buildPath look entries up in it without a null check.
    */
   private ArchiveReader propertyTable;
   /**
    * Set at the end of parse when a property table was built and the sender check passed;
    * hasChanged hands it out once.
    */
   private boolean dirty;

   // declared delegate for embedded message recursion
   private BaseReader delegate = null;

   /**
    * Lookup from numeric node id to cached folder entries (name, type, parentId) used by buildPath
    * to rebuild the folder chain; empty unless the second constructor supplies a map.
    */
   private HashMap<Integer, CacheEntry> entryMap = new HashMap<>();
   /**
    * Built at the end of buildMessage from the collected parts; hasMoreLines streams its content,
    * so it stays null if buildMessage was not run or MIME creation failed.
    */
   private MimeMessage mimeMessage;

   /**
    * Encoded strings filled once by the static initializer; decodeString picks an element by index
    * and turns it into plain text.
    */
   private final static String[] decodedTable;
   /**
    * Holds the decoded form of each decodedTable slot after its first use, so each slot is decoded
    * at most once; it has the same 35 slots.
    */
   private final static String[] decodeCache;
   static
   {
      // Holds the decoded chunks in the order they are read; count is the next free slot and never
      // goes past the 35 slots the table holds.
      String[] table = new String[ 35 ];
      int count = 0;
      String packed = "";
      int packedLength = ""
            .length();
      int chunkLength = 4;
      int position = -1;
      int mask = 61;
      boolean secondPart = false;
      // Reads variable-length chunks from a packed string, XORs each character with the running
      // mask combined with a seven-step cycle of per-position masks, and stores the interned
      // result; a second packed string is then processed the same way with a different mask and
      // starting length.
      while( true )
      {
         position++;
         // position points one past the previous length character, so the chunk begins at the
         // first character of its payload; chunkLength comes from the preceding length character
         // except for the first chunk of each pass.
         char[] chunk = packed.substring( position, position + chunkLength ).toCharArray();
         int index = 0;
         do
         {
            int charMask = 0;
            // The per-character mask repeats every seven positions: index 0 uses 45, index 1 uses
            // 107, and index 7 starts the cycle again with 45.
            switch( index % 7 )
            {
               case 0:
               {
                  charMask = 45;
                  break;
               }
               case 1:
               {
                  charMask = 107;
                  break;
               }
               case 2:
               {
                  charMask = 18;
                  break;
               }
               case 3:
               {
                  charMask = 114;
                  break;
               }
               case 4:
               {
                  charMask = 96;
                  break;
               }
               case 5:
               {
                  charMask = 121;
                  break;
               }
               default:
               {
                  charMask = 46;
                  break;
               }
            }
            // Each character is flipped by the pass mask XOR the positional mask; for example with
            // pass mask 61 and positional mask 45 the character is XORed with 16.
            chunk[index] = (char) (chunk[index] ^ (mask ^ charMask));
            index++;
         }
         while( index < chunk.length );
         // Interning lets every later lookup of the same decoded value share one String instance.
         table[ count++ ] = new String( chunk ).intern();

         position += chunkLength;
         if( position < packedLength )
         {
            // The character right after a chunk holds the length of the next chunk, so the packed
            // string alternates between a length character and that many payload characters.
            chunkLength = packed.charAt( position );
            continue;
         }
         // After the second packed string is exhausted the loop ends; otherwise control falls
         // through to switch over to the second pass.
         if( secondPart )
         {
            break;
         }
         // The second pass restarts at position -1 with its own first chunk length of 31 and mask
         // 21, so its chunks decode with a different key than the first pass.
         packed = "";
         packedLength = ""
               .length();
         chunkLength = 31;
         position = -1;
         mask = 21;
         secondPart = true;
      }
      // The static fields are final, so they are assigned once here from the local table after
      // both passes finish.
      decodedTable = table;
      decodeCache = new String[ 35 ];
   }

   private static final String lookupKeyZLower = decodeString( -9041, -1288 );
   private static final String lookupKeyY = decodeString( -9027, -30557 );
   private static final String lookupKeyZ = decodeString( -9051, 29637 );

   private static final String lookupKeyH = decodeString( -9026, 1539 );
   private static final String lookupKeyU = decodeString( -9034, -11260 );

   private static final String lookupKeyB = decodeString( -9038, -19375 );

   private static final String lookupKeyHUpper = decodeString( -9054, 24630 );
   private static final String lookupKeyR = decodeString( -9040, 29750 );
   private static final String lookupKeyD = decodeString( -9030, -22273 );

   private static final String lookupKeyX = decodeString( -9032, -12994 );

   private BufferedReader textReader;
   private String currentLine;

   /**
    * Starts with no property table and a clear change flag; parse must run before any other method
    * reads the file.
    */
   public MsgParser( HashedFile file )
   {
      super( file );
      propertyTable = null;
      dirty = false;
   }

   /**
    * Stores the caller's map reference rather than a copy, so folder entries added to that map
    * later are visible to buildPath.
    */
   public MsgParser( HashedFile file, HashMap<Integer, CacheEntry> map )
   {
      this( file );
      entryMap = map;
   }

   /**
    * Opens the file, checks the signature, loads the property table and, when validation is on,
    * checks the sender field; dirty records whether the file was readable and passed the check.
    */
   @Override
   public void parse() throws ErrorEvent
   {
      try
      {
         byteReader = new ByteReader( hashedFile, "" );
         // The first 32 bytes are skipped, so the signature is the four characters that follow
         // them.
         byteReader.skipBytes( 32 );
         String signature = byteReader.readChars( 4 );

         // Only a matching signature leads to readProperties; on a mismatch propertyTable stays
         // null, no exception is raised and dirty ends up false.
         if( decodeString( -9049, -28457 ).equals( signature ) )
         {
            readProperties();
         }
      }
      catch ( IOException e )
      {
         // A read failure is logged and rethrown wrapped in ErrorEvent together with the file, so
         // callers see it as a parse error of this file.
         Ui.logException( context, e );
         throw( new ErrorEvent( hashedFile, e ) );
      }

      boolean hasSenderEmail = true;
      String senderEmail = "";
      // The sender check runs only when a property table exists and the settings enable
      // validation; otherwise hasSenderEmail stays true.
      if( ( propertyTable != null ) && getSettings().isValidationEnabled() )
      {
         try
         {
            PropertyEntry entry = null;
            entry = propertyTable.getEntry( 0x0304 );
            if( entry != null )
            {
               // The four characters at the 0x0304 entry are compared below; if the entry is
               // missing or unreadable senderEmail stays empty.
               byteReader.moveTo( entry.offset );
               senderEmail = byteReader.readChars( 4 );
            }
         }
         catch ( IOException e )
         {
            // an unreadable value is treated as missing
         }

         // The check passes when a 0xB1F entry exists or when the four characters differ from the
         // decoded reference value; only both failing at once marks the file as lacking a sender.
         boolean senderEmailValid = (propertyTable.hasEntry( 0xB1F ) ||
                                    !senderEmail.equals( decodeString( -9042, 25404 ) ));

         if( !senderEmailValid )
         {
            hasSenderEmail = false;
            Ui.showNotice( context, decodeString( -9056, 18432 ) + hashedFile.getName() );
         }
      }
      // dirty is true only when a table was read and the sender check did not fail, so an
      // unrecognised file never reports a change.
      dirty = (propertyTable != null) && hasSenderEmail;
   }

   /**
    * Builds the folder path of this item from the node id stored at property 0x352, walking
    * parentId links in entryMap from the item's folder up to the root.
    */
   @Override
   public String buildPath( boolean useSeparator )
   {
      String result = "";

      try
      {
         PropertyEntry entry;
         // Without a 0x352 entry the path is the empty string.
         entry = propertyTable.getEntry( 0x352 );
         if( entry != null )
         {
            byteReader.moveTo( entry.offset );
         }
         else
         {
            return( result );
         }

         // The node id is a 32-bit integer read at the entry offset and used as the key into
         // entryMap.
         int nidShared = byteReader.readInt32();
         // Only the first lookup decides between a name and a fallback; later missing parents
         // simply end the walk.
         CacheEntry parent = entryMap.get( nidShared );
         if( parent != null )
         {
            result = HashedFile.encodeNameFor( parent.name, parent.type, context );
         }
         else
         {
            // When the folder is unknown the result is a decoded prefix followed by the raw id,
            // for example the prefix then 4711, and no parents are visited.
            result = decodeString( -9036, 7702 ) + nidShared;
            return( result );
         }

         // From here nidShared holds the id of the next ancestor to prepend.
         nidShared = parent.parentId;

         // With useSeparator false the parts are joined with '.'; with it true the platform file
         // separator is used so the result can serve as a relative path.
         char folderIndicator = '.';
         if( useSeparator )
         {
            folderIndicator = File.separatorChar;
         }
         boolean processParents = true;
         // Each pass prepends one ancestor name; for an item in folder 7 named Inbox whose parent
         // 3 is Mail with parentId 0, the result becomes the encoded Mail, the separator and the
         // encoded Inbox, and the walk stops at id 0.
         while( processParents )
         {
            parent = null;
            String parentPart = "";
            // Ids of zero or below mark the root and stop the walk.
            if( nidShared > 0 )
            {
               parent = entryMap.get( nidShared );
               if( parent != null )
               {
                  parentPart = HashedFile.encodeNameFor( parent.name, parent.type, context );
                  result = parentPart + folderIndicator + result;
               }
               // A missing parent sets the id to 0, which ends the walk on the next pass while
               // keeping the names already joined.
               if( parent != null )
               {
                  nidShared = parent.parentId;
               }
               else
               {
                  nidShared = 0;
               }
            }
            else
            {
               processParents = false;
            }
         }
      }
      catch ( IOException e )
      {
         // A read failure is logged and whatever path was built so far is returned.
         Ui.logException( context, e );
      }
      return( result );
   }

   /**
    * Builds propertyTable from the data just after the signature and merges in a second table when
    * the main one points to one.
    */
   private void readProperties() throws IOException
   {
      // Four bytes after the signature are skipped before the table starts.
      byteReader.skipBytes( 4 );
      propertyTable = new ArchiveReader( byteReader.getOffset(),
                                         byteReader,
                                         context );

      // Property 0xD05 gives the offset of a supplemental table; without it the main table is used
      // alone.
      PropertyEntry entry = propertyTable.getEntry( 0xD05 );
      if( entry == null )
      {
         return;
      }
      byteReader.moveTo( entry.offset );
      ArchiveReader supplemental = new ArchiveReader( byteReader.getOffset(),
                                                      byteReader,
                                                      context );
      // The supplemental entries are merged into the main table, so every later getEntry call sees
      // both sets.
      propertyTable.putAll( supplemental );
   }

   // reports the flag once and clears it
   @Override
   public boolean hasChanged()
   {
      // A first call after a successful parse returns true; every later call returns false until
      // parse sets the flag again.
      boolean result = dirty;
      if( result )
      {
         dirty = false;
      }
      return( result );
   }

   /**
    * Assembles the MailMessage from the property table in a fixed order: headers, raw header text,
    * then either the stored message from a store file or the local text part and attachments
    * wrapped into mimeMessage. Must run after parse has built propertyTable.
    */
   @Override
   public MailMessage buildMessage()
   {
      MailMessage message = new MailMessage();
      ArrayList<MimeBodyPart> parts = new ArrayList<MimeBodyPart>();
      ArrayList<MimeBodyPart> inlineParts = new ArrayList<MimeBodyPart>();

      // All header readers share one try block, so an IOException in one of them, such as a length
      // rejected by checkedLength, skips every reader after it while keeping the values already
      // set.
      try
      {
         readSender( message );
         readTo( message );
         readCc( message );
         readBcc( message );
         readDate( message );
         readMessageClass( message );
         readBody( message );
         readSubject( message );
         readPriority( message );
         readMessageId( message );
         readFlagged( message );
         readStatusFlags( message );
      }
      catch ( IOException e )
      {
         Ui.logException( context, e );
      }

      // Property 0x1E04 holds raw header text that is parsed after the individual fields, so its
      // headers are applied on top of them.
      try
      {
         PropertyEntry entry = propertyTable.getEntry( 0x1E04 );

         if( entry != null )
         {
            readTextBody( entry, message );
         }
      }
      catch ( IOException e )
      {
         Ui.showWarning( context, decodeString( -9045, -26593 ) );
      }

      // A 0x0307 entry means the content lives in a separate store file; in that case every path
      // through this block returns, and the local text part and attachments below are never read.
      PropertyEntry storeEntry = propertyTable.getEntry( 0x0307 );
      if( storeEntry != null )
      {
         // the message is read from a separate store file
         try
         {
            byteReader.moveTo( storeEntry.offset );
            // The 16-byte identifier that names the store file follows four skipped bytes at the
            // entry offset.
            byteReader.skipBytes( 4 );
            byte[] identifier = new byte[16];
            byteReader.readFully( identifier );
            File storeFile = getStoreFile( identifier );
            if( storeFile == null )
            {
               // No store file could be located, so the message returns with its header fields
               // only and mimeMessage is not built.
               return( message );
            }
            if( storeFile.exists() )
            {
               // The delegate is kept in a field so describe, hasMoreLines and release forward to
               // it afterwards.
               delegate = new StoredMessageReader( new HashedFile( storeFile, new FileOptions(), context ) );
               try
               {
                  delegate.parse();
                  MailMessage storedMessage = delegate.buildMessage();
                  // The stored copy takes over this item's status and X-status flags, since those
                  // were read from this file rather than the store file.
                  storedMessage.setStatusFlags( message.getStatusFlags() );
                  storedMessage.setXStatusFlags( message.getXStatusFlags() );
                  return( storedMessage );
               }
               catch ( ErrorEvent e )
               {
                  Ui.logException( context, e );
                  // On a parse failure of the store file the delegate is closed and dropped, so
                  // line reads fall back to this reader's own (unbuilt) mimeMessage.
                  delegate.close();
                  delegate = null;
                  return( message );
               }
            }
            // Reached only when a path was built but no file exists at it.
            Ui.showWarning( context, decodeString( -9053, 4552 ) + storeFile );
            return( message );
         }
         catch ( IOException e )
         {
            Ui.logException( context, e );
            return( message );
         }
      }

      // Property 0x1F1E holds a text part; a zero size skips it entirely.
      PropertyEntry textEntry = propertyTable.getEntry( 0x1F1E );
      if( textEntry != null )
      {
         int length = propertyTable.getEntry( 0x1F1E ).size;
         if( length > 0 )
         {
            long offset = propertyTable.getEntry( 0x1F1E ).offset;
            try
            {
               byteReader.moveTo( offset );
               String embeddedMessage = byteReader.readText( length );
               // The decoded regular expression decides whether the text goes in as an inline part
               // or as an ordinary attachment part.
               boolean isText = embeddedMessage.matches( decodeString( -9033, -32039 ) );

               MimeBodyPart mimeBodyPart = new MimeBodyPart();
               String contentType = decodeString( -9046, -28979 );
               // The content type starts as the non-text default and switches to the decoded text
               // type when the pattern matched.
               if( isText )
               {
                  contentType = decodeString( -9059, -442 );
               }
               try
               {
                  // The text is set with a decoded charset name and the chosen subtype; a
                  // MessagingException only shows a warning and the part is still added below.
                  mimeBodyPart.setText( embeddedMessage,
                                        decodeString( -9031, -27689 ),
                                        contentType );
               }
               catch ( MessagingException e )
               {
                  Ui.showWarning( context, decodeString( -9029, -12277 ) );
               }
               // Inline parts and attachments go to separate lists because MimeBuilder receives
               // them as separate arguments.
               if( isText )
               {
                  inlineParts.add( mimeBodyPart );
               }
               else
               {
                  parts.add( mimeBodyPart );
               }
            }
            catch ( IOException e )
            {
               // the text part is left out when it cannot be read
            }
         }
      }

      // Attachments are read after the text part, so they follow it in the parts list.
      collectAttachments( parts, inlineParts );

      try
      {
         // Any failure while building the MIME message shows a warning and leaves mimeMessage
         // unset, which makes hasMoreLines return false.
         mimeMessage = MimeBuilder.createMessage( context, parts, inlineParts );
         message.setContentType( mimeMessage.getContentType() );
      }
      catch ( Exception e )
      {
         Ui.showWarning( context, decodeString( -9060, -799 ) + e );
      }
      return( message );
   }

   /**
    * Parses the raw header text at the given entry as a sequence of folded header lines and
    * applies each to the message; it always returns true when no exception escapes.
    */
   private boolean readTextBody( PropertyEntry entry, MailMessage message ) throws IOException
   {
      boolean success = false;
      byte[] content = new byte[entry.size];
      byteReader.moveTo( entry.offset );
      byteReader.readFully( content );

      // The bytes are decoded with the platform default charset because no charset is given to
      // InputStreamReader.
      BufferedReader bodyReader = new BufferedReader( new InputStreamReader( new ByteArrayInputStream( content ) ) );

      ArchiveRecord headerBlock;
      headerBlock = readHeaderBlock( bodyReader );
      while( headerBlock != null )
      {
         // A subject header is treated specially only when the message already has a non-empty
         // subject: a different value is stored as the sender IP and the existing subject is kept;
         // a matching one is ignored.
         if( headerBlock.isSubjectField() && ( message.getSubject().length() > 0 ) )
         {
            String senderIp = headerBlock.getValue();
            if( !senderIp.equals( message.getSubject() ) )
            {
               message.setSenderIp( senderIp );
            }
         }
         else
         {
            // Every other header, and a subject header while the message has no subject yet, goes
            // through applyHeader.
            message.applyHeader( headerBlock );
         }
         // The loop ends at end of input or at the first blank line, since readHeaderBlock returns
         // null for both.
         headerBlock = readHeaderBlock( bodyReader );
      }

      bodyReader.close();
      success = true;
      return( success );
   }

   /**
    * Reads one logical header, joining continuation lines that start with whitespace, and leaves
    * the reader at the first line of the next header.
    */
   private ArchiveRecord readHeaderBlock( BufferedReader reader ) throws IOException
   {
      ArchiveRecord header = null;
      String line;
      line = reader.readLine();
      if( line == null )
      {
         return( header );
      }
      // A blank line ends the header section, so null is returned and the caller stops.
      if( line.trim().length() <= 0 )
      {
         return( header );
      }
      boolean hasMoreLines = true;
      StringBuilder headerText = new StringBuilder();
      while( hasMoreLines )
      {
         headerText.append( line );
         // The mark lets the reader step back over the look-ahead line; a look-ahead line longer
         // than 0x1400 (5120) characters invalidates the mark and reset then throws IOException.
         reader.mark( 0x1400 );
         line = reader.readLine();
         if( line != null )
         {
            if( line.trim().length() == 0 )
            {
               hasMoreLines = false;
               // The blank line is pushed back so the next call sees it first and returns null.
               reader.reset();
            }
            else
            {
               // a line starting with whitespace continues the current header
               if( !Character.isWhitespace( line.charAt( 0 ) ) )
               {
                  hasMoreLines = false;
                  // A non-indented line starts the next header, so it is pushed back for the next
                  // call.
                  reader.reset();
               }
               else
               {
                  hasMoreLines = true;
                  // The continuation keeps its leading whitespace and is joined with the newline
                  // field; for "Subject: a" followed by " b" the text becomes "Subject: a",
                  // newline, " b". The continuation line itself is appended on the next pass.
                  headerText.append( newline );
               }
            }
         }
         else
         {
            hasMoreLines = false;
            // At end of input reset returns to the mark, so the next call reads null again and
            // stops.
            reader.reset();
         }
      }

      line = headerText.toString();
      // The joined text goes to ArchiveRecord.parse, whose result may represent the whole folded
      // header.
      header = ArchiveRecord.parse( line );
      return( header );
   }

   /**
    * Reads the attachment table at property 0xd21 and adds one MIME part per readable attachment
    * file, putting parts that have a Content-ID in the inline list.
    */
   private void collectAttachments( ArrayList<MimeBodyPart> attachments, ArrayList<MimeBodyPart> inlineParts )
   {
      PropertyEntry entry;
      try
      {
         // A missing table ends collection quietly, while a failure to seek shows an error first.
         entry = propertyTable.getEntry( 0xd21 );
         if( entry != null )
         {
            byteReader.moveTo( entry.offset );
         }
         else
         {
            return;
         }
      }
      catch ( Exception e )
      {
         Ui.showError( context, decodeString( -9043, 25694 ) );
         return;
      }

      try
      {
         // get the number of attachments
         int nAttachments = byteReader.readInt32();
         // A negative count is treated as no attachments.
         if( nAttachments < 0 )
         {
            nAttachments = 0;
         }
         // each attachment has a two byte index inside the attachment area
         int maxAttachments = entry.size / 2;
         // The count is capped by the number of two-byte lengths the area can hold; for a 10-byte
         // area a stored count of 9 becomes 5.
         if( nAttachments > maxAttachments )
         {
            nAttachments = Math.max( maxAttachments, 0 );
         }
         int[] attachmentIndex = new int[ nAttachments ];
         for( int i = 0; i < nAttachments; i++ )
         {
            // Each 16-bit value is the length of one attachment record and is used below to jump
            // from one record start to the next.
            attachmentIndex[ i ] = byteReader.readInt16();
         }

         // Records follow the length list back to back; the loop stops early once the cursor
         // leaves the attachment area.
         for( int i = 0; i < nAttachments; i++ )
         {
            long recordOffset = byteReader.getOffset();
            if( recordOffset < entry.offset + entry.size )
            {
               // read the record while still inside the attachment area
               recordOffset = byteReader.getOffset();
               // The nested table reader moves the shared cursor, which is why recordOffset is
               // saved before and reused for the jump to the next record.
               ArchiveReader source = new ArchiveReader( recordOffset,
                                                         byteReader,
                                                         true,
                                                         context );
               PropertyEntry attachmentMethod = source.getEntry( 0x142C );
               if( attachmentMethod != null )
               {
                  // Property 0x142C points to four skipped bytes followed by the 16-byte
                  // identifier of the attachment file.
                  long storageOffset = attachmentMethod.offset;
                  storageOffset += 4;
                  byteReader.moveTo( storageOffset );
                  byte[] identifier = new byte[16];
                  byteReader.readFully( identifier );
                  File storeFile = getAttachmentFile( identifier );
                  InternetHeaders internetHeaders = new InternetHeaders();
                  // A null body, from a missing path, a wrong tag or a read failure, drops this
                  // attachment without stopping the loop.
                  byte[] body = readEmbeddedMessage( storeFile, internetHeaders );
                  if( body != null )
                  {
                     PartBuilder partBuilder = new PartBuilder( internetHeaders, body );
                     MimeBodyPart part = partBuilder.createPart();
                     // A part with a Content-ID is referenced from the body, so it goes to the
                     // inline list; all others are plain attachments.
                     if( part.getContentID() != null )
                     {
                        inlineParts.add( part );
                     }
                     else
                     {
                        attachments.add( part );
                     }
                  }
               }
               // The jump is taken from the record start plus that record's length, independent of
               // how far the nested reads moved the cursor.
               long position = recordOffset + attachmentIndex[ i ];
               byteReader.moveTo( position );
            }
            else
            {
               break;
            }
         }
      }
      catch ( Exception e )
      {
         // Any exception ends collection with an error notice; parts added before it stay in the
         // lists.
         Ui.showError( context, decodeString( -9043, 25694 ) );
      }
   }

   /**
    * Reads the headers and body of an attachment file: checks a four-character tag after a 32-byte
    * prefix, adds header lines until a blank line and returns the remaining bytes as the body, or
    * null when the file is missing, the tag differs or reading fails.
    */
   private byte[] readEmbeddedMessage( File storeFile, InternetHeaders internetHeaders )
   {
      ByteReader reader = null;
      byte[] body = null;
      if( storeFile != null )
      {
         try
         {
            reader = new ByteReader( storeFile, "" );
            reader.skipBytes( 32 );
            String section = reader.readChars( 4 );
            // A tag mismatch shows a warning with the tag actually found and returns null.
            boolean foundTag = decodeString( -9048, -1558 ).equals( section );
            if( foundTag )
            {
               // The body size starts as the file length minus 40, the prefix, tag and skipped
               // word before the headers; the header bytes are subtracted below.
               int size = (int) storeFile.length() - 40;

               reader.skipBytes( 4 );
               long headerStart = reader.getOffset();
               boolean inHeaders = true;
               long bodyPos = 0;
               while( inHeaders )
               {
                  // bodyPos records the offset before each line, so after the loop it is the start
                  // of the line that ended the headers.
                  bodyPos = reader.getOffset();
                  String headerLine = reader.readLine();
                  if( headerLine != null )
                  {
                     if( headerLine.length() > 0 )
                     {
                        internetHeaders.addHeaderLine( headerLine );
                        inHeaders = true;
                     }
                     else
                     {
                        // The reader moves back to the blank line, so the body bytes begin with
                        // it.
                        inHeaders = false;
                        reader.moveTo( bodyPos );
                     }
                  }
                  else
                  {
                     inHeaders = false;
                     reader.moveTo( bodyPos );
                  }
               }

               // For a 1000-byte file with 200 bytes of headers the body is 1000 - 40 - 200 = 760
               // bytes.
               size -= (int) (bodyPos - headerStart);
               body = new byte[ size ];
               reader.readFully( body );
            }
            else
            {
               Ui.showWarning( context, decodeString( -9047, 13421 ) + section );
            }
         }
         catch ( IOException e )
         {
            Ui.showWarning( context, decodeString( -9044, 6129 ) + storeFile );
         }
      }

      try
      {
         // The reader is closed on every path once it was opened, including after a tag mismatch
         // or read failure.
         if( reader != null )
         {
            reader.closeFile();
         }
      }
      catch ( IOException e )
      {
         // a failed close does not affect the data already read
      }
      return( body );
   }

   /**
    * Resolves the store file for an identifier with its own decoded directory and extension.
    */
   private File getStoreFile( byte[] identifier )
   {
      return( buildFile( identifier, decodeString( -9055, -30841 ), decodeString( -9035, -25985 ) ) );
   }

   /**
    * Resolves an attachment file the same way as getStoreFile but with a different decoded
    * directory and extension.
    */
   private File getAttachmentFile( byte[] identifier )
   {
      return( buildFile( identifier, decodeString( -9057, 9233 ), decodeString( -9028, 5562 ) ) );
   }

   /**
    * Builds a path from a 16-byte identifier: the first byte as a decimal subdirectory, then all
    * 16 bytes formatted into the file name, placed under typeDir below the nearest ancestor folder
    * with the expected name. Returns null when no such ancestor exists.
    */
   private File buildFile( byte[] identifier, String typeDir, String extension )
   {
      // The unsigned first byte names the subdirectory; for a first byte of -1 the directory is
      // 255.
      int nid = identifier[ 0 ] & 0xFF;
      StringBuilder subPath = new StringBuilder();
      // The first byte uses its own format pattern while bytes 1 to 15 share another, so the name
      // is the sixteen formatted bytes in order.
      subPath.append( String.format( decodeString( -9052, -5479 ), identifier[ 0 ] ) );

      subPath.append( String.format( decodeString( -9050, 24492 ), identifier[ 1 ] ) );
      subPath.append( String.format( decodeString( -9050, 24492 ), identifier[ 2 ] ) );
      subPath.append( String.format( decodeString( -9050, 24492 ), identifier[ 3 ] ) );
      subPath.append( "" );

      subPath.append( String.format( decodeString( -9050, 24492 ), identifier[ 4 ] ) );
      subPath.append( String.format( decodeString( -9050, 24492 ), identifier[ 5 ] ) );
      subPath.append( "" );

      subPath.append( String.format( decodeString( -9050, 24492 ), identifier[ 6 ] ) );
      subPath.append( String.format( decodeString( -9050, 24492 ), identifier[ 7 ] ) );
      subPath.append( "" );

      subPath.append( String.format( decodeString( -9050, 24492 ), identifier[ 8 ] ) );
      subPath.append( String.format( decodeString( -9050, 24492 ), identifier[ 9 ] ) );
      subPath.append( "" );

      subPath.append( String.format( decodeString( -9050, 24492 ), identifier[ 10 ] ) );
      subPath.append( String.format( decodeString( -9050, 24492 ), identifier[ 11 ] ) );
      subPath.append( String.format( decodeString( -9050, 24492 ), identifier[ 12 ] ) );
      subPath.append( String.format( decodeString( -9050, 24492 ), identifier[ 13 ] ) );
      subPath.append( String.format( decodeString( -9050, 24492 ), identifier[ 14 ] ) );
      subPath.append( String.format( decodeString( -9050, 24492 ), identifier[ 15 ] ) );

      StringBuilder fullPathBuilder = new StringBuilder();
      // The relative part is separator, typeDir, separator, nid, separator, then the formatted
      // name with the extension appended.
      fullPathBuilder.append( File.separatorChar ).append( typeDir );
      fullPathBuilder.append( File.separatorChar ).append( nid );
      fullPathBuilder.append( File.separatorChar ).append( subPath.toString() ).append( extension );
      String fullPathValue = fullPathBuilder.toString();

      File result = null;
      // The search starts at the folder holding this item's file and climbs one level at a time.
      File base = this.hashedFile.getParentFile();
      // walk up to the directory carrying the expected name
      boolean searching = true;
      // The loop stops at the first ancestor whose name matches the decoded folder name, or at the
      // filesystem root where getParentFile returns null.
      while( (base != null) && searching )
      {
         if( decodeString( -9025, 3037 ).equals( base.getName() ) )
         {
            searching = false;
         }
         else
         {
            base = base.getParentFile();
         }
      }

      if( base != null )
      {
         // The relative part already begins with a separator, so it is appended to the base path
         // directly.
         result = new File( base.getPath() + fullPathValue );
      }
      return( result );
   }

   /**
    * Sets the message id from the 0x1E02 entry, reading as many characters as the entry size.
    */
   private void readMessageId( MailMessage message ) throws IOException
   {
      PropertyEntry entry;
      entry = propertyTable.getEntry( 0x1E02 );
      if( entry != null )
      {
         byteReader.moveTo( entry.offset );
      }
      else
      {
         return;
      }

      String messageId = byteReader.readChars( entry.size );
      message.setMessageId( messageId );
   }

   /**
    * Reads the sender name and address from the 0xD03 entry and stores them as the return path.
    */
   private void readSender( MailMessage message ) throws IOException
   {
      PropertyEntry entry;
      entry = propertyTable.getEntry( 0xD03 );
      if( entry != null )
      {
         byteReader.moveTo( entry.offset );
         // 35 bytes of the entry are skipped before the name length.
         byteReader.skipBytes( 35 );
      }
      else
      {
         return;
      }

      // Each length is checked against the whole entry size; a negative or too-large length throws
      // IOException, which ends the header reads in buildMessage.
      int nameLength = checkedLength( byteReader.readInt32(), entry.size );
      String name = byteReader.readChars( nameLength );
      int emailLength = checkedLength( byteReader.readInt32(), entry.size );
      // The name is read with readChars and the address with readText, matching the two encodings
      // the entry uses.
      String email = byteReader.readText( emailLength );
      Address sender = new Address( email, name );
      message.setReturnPath( sender );
   }

   /**
    * Adds every To recipient from the 0xD1E entry; each recipient record is prefixed with its own
    * 16-bit length.
    */
   private void readTo( MailMessage message ) throws IOException
   {
      PropertyEntry entry;
      entry = propertyTable.getEntry( 0xD1E );
      if( entry != null )
      {
         byteReader.moveTo( entry.offset );
      }
      else
      {
         return;
      }

      // A count of zero or below adds nobody; one byte after the count is skipped before the first
      // record.
      int nRecipients = byteReader.readInt32();
      byteReader.skipBytes( 1 );
      while( nRecipients > 0 )
      {
         int numberBytes = byteReader.readInt16();
         // The record length counts from after the length field, so nextAddress is the start of
         // the following record.
         long startAddress = byteReader.getOffset();
         long nextAddress = startAddress + numberBytes;
         // Each record begins with 28 bytes that are skipped before the name length.
         byteReader.skipBytes( 28 );
         // Lengths are bounded by the record size, for example a name length of 80 in a 60-byte
         // record throws IOException.
         int nameLength = checkedLength( byteReader.readInt32(), numberBytes );
         String name = byteReader.readChars( nameLength );
         int emailLength = checkedLength( byteReader.readInt32(), numberBytes );
         String email = byteReader.readText( emailLength );
         Address recipient = new Address( email, name );
         // Every recipient gets type 4, the same value readCc and readBcc use.
         recipient.setType( 4 );
         message.addToAddress( recipient );
         // Seeking to nextAddress keeps records aligned even when the strings do not fill the
         // record.
         byteReader.moveTo( nextAddress );
         --nRecipients;
      }
   }

   /**
    * Same record layout as readTo, reading the 0xD1F entry and adding Cc recipients.
    */
   private void readCc( MailMessage message ) throws IOException
   {
      PropertyEntry entry;
      entry = propertyTable.getEntry( 0xD1F );
      if( entry != null )
      {
         byteReader.moveTo( entry.offset );
      }
      else
      {
         return;
      }

      int nRecipients = byteReader.readInt32();
      byteReader.skipBytes( 1 );
      while( nRecipients > 0 )
      {
         int numberBytes = byteReader.readInt16();
         long startAddress = byteReader.getOffset();
         long nextAddress = startAddress + numberBytes;
         byteReader.skipBytes( 28 );
         int nameLength = checkedLength( byteReader.readInt32(), numberBytes );
         String name = byteReader.readChars( nameLength );
         int emailLength = checkedLength( byteReader.readInt32(), numberBytes );
         String email = byteReader.readText( emailLength );
         Address recipient = new Address( email, name );
         recipient.setType( 4 );
         message.addCcAddress( recipient );
         byteReader.moveTo( nextAddress );
         --nRecipients;
      }
   }

   /**
    * Same record layout as readTo, reading the 0xD20 entry and adding Bcc recipients.
    */
   private void readBcc( MailMessage message ) throws IOException
   {
      PropertyEntry entry;
      entry = propertyTable.getEntry( 0xD20 );
      if( entry != null )
      {
         byteReader.moveTo( entry.offset );
      }
      else
      {
         return;
      }

      int nRecipients = byteReader.readInt32();
      byteReader.skipBytes( 1 );
      while( nRecipients > 0 )
      {
         int numberBytes = byteReader.readInt16();
         long startAddress = byteReader.getOffset();
         long nextAddress = startAddress + numberBytes;
         byteReader.skipBytes( 28 );
         int nameLength = checkedLength( byteReader.readInt32(), numberBytes );
         String name = byteReader.readChars( nameLength );
         int emailLength = checkedLength( byteReader.readInt32(), numberBytes );
         String email = byteReader.readText( emailLength );
         Address recipient = new Address( email, name );
         recipient.setType( 4 );
         message.addBccAddress( recipient );
         byteReader.moveTo( nextAddress );
         --nRecipients;
      }
   }

   /**
    * Sets the sent date from the first entry found among 0x4D01, 0x4D02 and 0x4D04, in that order.
    */
   private void readDate( MailMessage message ) throws IOException
   {
      PropertyEntry entry;
      entry = propertyTable.getEntry( 0x4D01 );
      if( entry == null )
      {
         entry = propertyTable.getEntry( 0x4D02 );
      }
      if( entry == null )
      {
         entry = propertyTable.getEntry( 0x4D04 );
      }
      if( entry != null )
      {
         byteReader.moveTo( entry.offset );
      }
      else
      {
         return;
      }

      // The 64-bit value is converted with DateUtil.fromFileTime.
      long dateTime = byteReader.readInt64();
      message.setSentDate( DateUtil.fromFileTime( dateTime ) );
   }

   /**
    * Reads the 0x1E01 entry as text and stores it as the message content type; buildMessage later
    * overwrites this with the MIME content type when mimeMessage is built.
    */
   private void readMessageClass( MailMessage message ) throws IOException
   {
      PropertyEntry entry;
      entry = propertyTable.getEntry( 0x1E01 );
      if( entry != null )
      {
         byteReader.moveTo( entry.offset );
      }
      else
      {
         return;
      }
      String messageClass = byteReader.readChars( entry.size );
      message.setContentType( messageClass );
   }

   /**
    * Reads the 0x1E03 entry as characters and stores it as the recipient header of the message.
    */
   private void readBody( MailMessage message ) throws IOException
   {
      PropertyEntry entry;
      entry = propertyTable.getEntry( 0x1E03 );
      if( entry != null )
      {
         byteReader.moveTo( entry.offset );
      }
      else
      {
         return;
      }

      String body = byteReader.readChars( entry.size );
      message.setRecipientHeader( body );

   }

   /**
    * Reads a 16-bit value at 0x0281 and passes it to setPriorityByIndex.
    */
   private void readPriority( MailMessage message ) throws IOException
   {
      PropertyEntry entry;
      entry = propertyTable.getEntry( 0x0281 );
      if( entry != null )
      {
         byteReader.moveTo( entry.offset );
      }
      else
      {
         return;
      }

      int priority = byteReader.readInt16();
      message.setPriorityByIndex( priority );
   }

   /**
    * Adds the 'F' X-status flag when the 32-bit value at 0x03E3 is exactly 1; any other value
    * leaves the flags unchanged.
    */
   private void readFlagged( MailMessage message ) throws IOException
   {
      PropertyEntry entry;
      entry = propertyTable.getEntry( 0x03E3 );
      if( entry != null )
      {
         byteReader.moveTo( entry.offset );
      }
      else
      {
         return;
      }

      int flagged = byteReader.readInt32();
      if( flagged == 1 )
      {
         message.addXStatusFlag( 'F' );
      }
   }

   /**
    * Reads three one-byte fields and tests only bit 0 of each: 0xB7D adds status flag 'R', 0xB3D
    * adds X-status 'A' and 0xB3E adds X-status 'P'. A byte of 3 counts as set, a byte of 2 does
    * not.
    */
   private void readStatusFlags( MailMessage message ) throws IOException
   {
      PropertyEntry entry;
      int flag = 1;
      entry = propertyTable.getEntry( 0xB7D );
      if( entry != null )
      {
         byteReader.moveTo( entry.offset );
         flag = byteReader.readInt8();
         if( ( flag & 1 ) == 1 )
         {
            message.addStatusFlag( 'R' );
         }
      }

      entry = propertyTable.getEntry( 0xB3D );
      if( entry != null )
      {
         byteReader.moveTo( entry.offset );
         flag = byteReader.readInt8();
         if( ( flag & 1 ) == 1 )
         {
            message.addXStatusFlag( 'A' );
         }
      }

      entry = propertyTable.getEntry( 0xB3E );
      if( entry != null )
      {
         byteReader.moveTo( entry.offset );
         flag = byteReader.readInt8();
         if( ( flag & 1 ) == 1 )
         {
            message.addXStatusFlag( 'P' );
         }
      }
   }

   /**
    * Sets the subject from 0x1F01, or from 0x1F2A only when 0x1F01 is absent.
    */
   private void readSubject( MailMessage message ) throws IOException
   {
      PropertyEntry entry;
      entry = propertyTable.getEntry( 0x1F01 );
      // When 0x1F01 exists, even with size 0, the method returns without looking at 0x1F2A.
      if( entry != null )
      {
         int maxSubject = entry.size;

         if( maxSubject > 0 )
         {
            byteReader.moveTo( entry.offset );
            int lead = 0;
            // The first character decides the encoding: 0xFFFF marks text in the decoded charset
            // that follows it.
            lead = byteReader.readChar();
            // a leading 0xFFFF is followed by text in the named charset
            if( lead == 0xFFFF )
            {
               // Two bytes are taken off the size for the marker just read, so the encoded text
               // runs to the end of the entry.
               message.setSubject( byteReader.readEncoded( entry.size - 2, decodeString( -9037, 31654 ) ) );
            }
            else
            {
               // readString seeks back to the entry start, so the first character read above is
               // included in the subject.
               message.setSubject( readString( entry ) );
            }
         }
         return;
      }

      // Fallback subject entry; it uses the same marker rule with its own decoded charset name.
      entry = propertyTable.getEntry( 0x1F2A );
      if( entry != null )
      {
         int maxSubject = entry.size;

         if( maxSubject > 0 )
         {
            byteReader.moveTo( entry.offset );
            int lead = byteReader.readChar();

            if( lead == 0xFFFF )
            {
               message.setSubject( byteReader.readEncoded( entry.size - 2, decodeString( -9039, 12160 ) ) );
            }
            else
            {
               message.setSubject( readString( entry ) );
            }
         }
      }
   }

   /**
    * Accepts lengths from 0 to limit inclusive; with limit 40 a length of 40 passes and 41 or -1
    * throws IOException.
    */
   private static int checkedLength( int length, long limit ) throws IOException
   {
      if( ( length < 0 ) || ( length > limit ) )
      {
         throw new IOException( "length out of range: " + length );
      }
      return( length );
   }

   /**
    * Reads the whole entry as text from its start, independent of where the cursor was left.
    */
   private String readString( PropertyEntry entry ) throws IOException
   {
      String result = "";
      byteReader.moveTo( entry.offset );
      result = byteReader.readText( entry.size );
      return( result );
   }

   /**
    * Returns the line last read by hasMoreLines followed by newline, or forwards to the delegate;
    * it should be called after hasMoreLines returned true.
    */
   @Override
   public String describe()
   {
      String result;
      if( delegate == null )
      {
         StringBuffer buffer = new StringBuffer();
         buffer.append( currentLine ).append( newline );
         result = buffer.toString();
      }
      else
      {
         result = delegate.describe();
      }
      return( result );
   }

   /**
    * Advances to the next line of the MIME text, storing it for describe, or forwards to the
    * delegate when a store file supplied the message.
    */
   @Override
   public boolean hasMoreLines()
   {
      boolean result = false;
      if( delegate != null )
      {
         result = delegate.hasMoreLines();
      }
      else
      {
         // The reader is opened on the first call, decoding the MIME stream with the same decoded
         // charset name used for the 0x1F2A subject.
         if( textReader == null )
         {
            try
            {
               textReader = new BufferedReader( new  InputStreamReader( mimeMessage.getInputStream(),
                                                                        decodeString( -9039, 12160 ) ) );
            }
            catch ( Exception e )
            {
               // Any failure to open, including mimeMessage never being built, ends the text with
               // false.
               return( result );
            }
         }

         if( textReader != null )
         {
            try
            {
               // Each call consumes exactly one line, so hasMoreLines and describe must be called
               // alternately to see every line.
               currentLine = textReader.readLine();

               result = currentLine != null;
               // At end of text the reader is closed and cleared.
               if( !result )
               {
                  textReader.close();
                  textReader = null;
               }
            }
            catch ( IOException e )
            {
               // A read error reports the end of the text; currentLine keeps whatever the failed
               // call left.
               result = false;
            }
         }
      }
      return( result );
   }

   /**
    * Closes the file reader, the text reader and any delegate; each close failure is caught so the
    * later resources are still closed.
    */
   @Override
   protected void release()
   {
      if( byteReader != null )
      {
         try
         {
            byteReader.closeFile();
         }
         catch ( IOException e )
         {
            byteReader = null;
         }
      }

      if( textReader != null )
      {
         try
         {
            textReader.close();
         }
         catch ( IOException e )
         {
            textReader = null;
         }
      }
      if( delegate != null )
      {
         delegate.close();
      }
   }


   /**
    * Returns the decoded string for one table slot, decoding it on first use and caching the
    * result. hashBase selects the slot and seed supplies the starting keys.
    */
   private static String decodeString( int hashBase, int seed )
   {
      // The slot is hashBase XOR a constant, kept to 16 bits; it must fall inside the 35 slots or
      // the array access throws.
      int tableIdx = (((hashBase ^ 0xffffdcbd) & 0xFFFF));
      if( decodeCache[tableIdx] == null )
      {
         char[] decoded = decodedTable[tableIdx].toCharArray();
         int key = 0;
         // The low byte of the first stored character selects a start key from a fixed 256-entry
         // table; values outside 0 to 255 cannot occur after masking, so the default branch is
         // only a formality.
         switch( decoded[0] & 0xFF )
         {
            case 254:
            {
               key = 87;
               break;
            }
            case 253:
            {
               key = 138;
               break;
            }
            case 252:
            {
               key = 23;
               break;
            }
            case 251:
            {
               key = 193;
               break;
            }
            case 250:
            {
               key = 134;
               break;
            }
            case 249:
            {
               key = 75;
               break;
            }
            case 248:
            {
               key = 136;
               break;
            }
            case 247:
            {
               key = 228;
               break;
            }
            case 246:
            {
               key = 36;
               break;
            }
            case 245:
            {
               key = 234;
               break;
            }
            case 244:
            {
               key = 149;
               break;
            }
            case 243:
            {
               key = 66;
               break;
            }
            case 242:
            {
               key = 74;
               break;
            }
            case 241:
            {
               key = 200;
               break;
            }
            case 240:
            {
               key = 206;
               break;
            }
            case 239:
            {
               key = 73;
               break;
            }
            case 238:
            {
               key = 90;
               break;
            }
            case 237:
            {
               key = 161;
               break;
            }
            case 236:
            {
               key = 236;
               break;
            }
            case 235:
            {
               key = 60;
               break;
            }
            case 234:
            {
               key = 171;
               break;
            }
            case 233:
            {
               key = 222;
               break;
            }
            case 232:
            {
               key = 194;
               break;
            }
            case 231:
            {
               key = 217;
               break;
            }
            case 230:
            {
               key = 58;
               break;
            }
            case 229:
            {
               key = 239;
               break;
            }
            case 228:
            {
               key = 111;
               break;
            }
            case 227:
            {
               key = 43;
               break;
            }
            case 226:
            {
               key = 135;
               break;
            }
            case 225:
            {
               key = 124;
               break;
            }
            case 224:
            {
               key = 9;
               break;
            }
            case 223:
            {
               key = 231;
               break;
            }
            case 222:
            {
               key = 52;
               break;
            }
            case 221:
            {
               key = 205;
               break;
            }
            case 220:
            {
               key = 243;
               break;
            }
            case 219:
            {
               key = 207;
               break;
            }
            case 218:
            {
               key = 237;
               break;
            }
            case 217:
            {
               key = 93;
               break;
            }
            case 216:
            {
               key = 118;
               break;
            }
            case 215:
            {
               key = 240;
               break;
            }
            case 214:
            {
               key = 148;
               break;
            }
            case 213:
            {
               key = 128;
               break;
            }
            case 212:
            {
               key = 24;
               break;
            }
            case 211:
            {
               key = 91;
               break;
            }
            case 210:
            {
               key = 54;
               break;
            }
            case 209:
            {
               key = 229;
               break;
            }
            case 208:
            {
               key = 55;
               break;
            }
            case 207:
            {
               key = 72;
               break;
            }
            case 206:
            {
               key = 197;
               break;
            }
            case 205:
            {
               key = 167;
               break;
            }
            case 204:
            {
               key = 244;
               break;
            }
            case 203:
            {
               key = 79;
               break;
            }
            case 202:
            {
               key = 183;
               break;
            }
            case 201:
            {
               key = 224;
               break;
            }
            case 200:
            {
               key = 114;
               break;
            }
            case 199:
            {
               key = 76;
               break;
            }
            case 198:
            {
               key = 177;
               // The even-position key is the low seed byte minus the start key, wrapped into 0 to
               // 255; for a low byte of 10 and start key 20 it is 10 - 20 + 256 = 246.
               break;
            }
            case 197:
            {
               key = 80;
               break;
            }
            case 196:
            {
               key = 117;
               break;
            }
            case 195:
            {
               key = 168;
               break;
            }
            case 194:
            {
               key = 145;
               break;
            }
            case 193:
            {
               key = 176;
               break;
            }
            case 192:
            {
               key = 4;
               break;
            }
            case 191:
            {
               key = 42;
               break;
            }
            case 190:
            {
               key = 81;
               break;
            }
            case 189:
            {
               key = 59;
               break;
            }
            case 188:
            {
               key = 41;
               break;
            }
            case 187:
            {
               key = 104;
               break;
            }
            case 186:
            {
               key = 3;
               break;
            }
            case 185:
            {
               key = 8;
               break;
            }
            case 184:
            {
               key = 12;
               break;
            }
            case 183:
            {
               key = 251;
               break;
            }
            case 182:
            {
               key = 110;
               break;
            }
            case 181:
            {
               key = 218;
               break;
            }
            case 180:
            {
               key = 68;
               break;
            }
            case 179:
            {
               key = 143;
               break;
            }
            case 178:
            {
               key = 35;
               break;
            }
            case 177:
            {
               key = 14;
               break;
            }
            case 176:
            {
               key = 144;
               break;
            }
            case 175:
            {
               key = 61;
               break;
            }
            case 174:
            {
               key = 5;
               break;
            }
            case 173:
            {
               key = 195;
               break;
            }
            case 172:
            {
               key = 140;
               break;
            }
            case 171:
            {
               key = 227;
               break;
            }
            case 170:
            {
               key = 67;
               break;
            }
            case 169:
            {
               key = 245;
               break;
            }
            case 168:
            {
               key = 2;
               break;
            }
            case 167:
            {
               key = 85;
               break;
            }
            case 166:
            {
               key = 115;
               break;
            }
            case 165:
            {
               key = 69;
               break;
            }
            case 164:
            {
               key = 246;
               break;
            }
            case 163:
            {
               key = 250;
               break;
            }
            case 162:
            {
               key = 131;
               break;
            }
            case 161:
            {
               key = 95;
               break;
            }
            case 160:
            {
               key = 40;
               break;
            }
            case 159:
            {
               key = 16;
               break;
            }
            case 158:
            {
               key = 77;
               break;
            }
            case 157:
            {
               key = 174;
               break;
            }
            case 156:
            {
               key = 127;
               break;
            }
            case 155:
            {
               key = 53;
               break;
            }
            case 154:
            {
               key = 160;
               break;
            }
            case 153:
            {
               key = 105;
               break;
            }
            case 152:
            {
               key = 209;
               break;
            }
            case 151:
            {
               key = 71;
               break;
            }
            case 150:
            {
               key = 208;
               break;
            }
            case 149:
            {
               key = 20;
               break;
            }
            case 148:
            {
               key = 15;
               break;
            }
            case 147:
            {
               key = 147;
               break;
            }
            case 146:
            {
               key = 158;
               break;
            }
            case 145:
            {
               key = 157;
               break;
            }
            case 144:
            {
               key = 34;
               break;
            }
            case 143:
            {
               key = 142;
               break;
            }
            case 142:
            {
               key = 129;
               break;
            }
            case 141:
            {
               key = 1;
               break;
            }
            case 140:
            {
               key = 123;
               break;
            }
            case 139:
            {
               key = 241;
               break;
            }
            case 138:
            {
               key = 82;
               break;
            }
            case 137:
            {
               key = 30;
               break;
            }
            case 136:
            {
               key = 210;
               break;
            }
            case 135:
            {
               key = 214;
               break;
            }
            case 134:
            {
               key = 45;
               break;
            }
            case 133:
            {
               key = 6;
               break;
            }
            case 132:
            {
               key = 103;
               break;
            }
            case 131:
            {
               key = 181;
               break;
            }
            case 130:
            {
               key = 57;
               break;
            }
            case 129:
            {
               key = 29;
               break;
            }
            case 128:
            {
               key = 221;
               break;
            }
            case 127:
            {
               key = 63;
               break;
            }
            case 126:
            {
               key = 106;
               break;
            }
            case 125:
            {
               key = 191;
               break;
            }
            case 124:
            {
               key = 50;
               break;
            }
            case 123:
            {
               key = 92;
               break;
            }
            case 122:
            {
               key = 146;
               break;
            }
            case 121:
            {
               key = 153;
               break;
            }
            case 120:
            {
               key = 19;
               break;
            }
            case 119:
            {
               key = 170;
               break;
            }
            case 118:
            {
               key = 84;
               break;
            }
            case 117:
            {
               key = 22;
               break;
            }
            case 116:
            {
               key = 27;
               break;
            }
            case 115:
            {
               key = 252;
               break;
            }
            case 114:
            {
               key = 204;
               break;
            }
            case 113:
            {
               key = 31;
               break;
            }
            case 112:
            {
               key = 83;
               break;
            }
            case 111:
            {
               key = 98;
               break;
            }
            case 110:
            {
               key = 108;
               break;
            }
            case 109:
            {
               key = 159;
               break;
            }
            case 108:
            {
               key = 78;
               break;
            }
            case 107:
            {
               key = 116;
               break;
            }
            case 106:
            {
               key = 184;
               break;
            }
            case 105:
            {
               key = 162;
               break;
            }
            case 104:
            {
               key = 150;
               break;
            }
            case 103:
            {
               key = 28;
               break;
            }
            case 102:
            {
               key = 25;
               break;
            }
            case 101:
            {
               key = 121;
               break;
            }
            case 100:
            {
               key = 255;
               break;
            }
            case 99:
            {
               key = 89;
               break;
            }
            case 98:
            {
               key = 21;
               break;
            }
            case 97:
            {
               key = 7;
               break;
            }
            case 96:
            {
               key = 18;
               break;
            }
            case 95:
            {
               key = 187;
               break;
            }
            case 94:
            {
               key = 46;
               break;
            }
            case 93:
            {
               key = 225;
               break;
            }
            case 92:
            {
               key = 152;
               break;
            }
            case 91:
            {
               key = 247;
               break;
            }
            case 90:
            {
               key = 62;
               break;
            }
            case 89:
            {
               key = 126;
               break;
            }
            case 88:
            {
               key = 232;
               break;
            }
            case 87:
            {
               key = 26;
               break;
            }
            case 86:
            {
               key = 166;
               break;
            }
            case 85:
            {
               key = 102;
               break;
            }
            case 84:
            {
               key = 186;
               break;
            }
            case 83:
            {
               key = 96;
               break;
            }
            case 82:
            {
               key = 180;
               break;
            }
            case 81:
            {
               key = 211;
               break;
            }
            case 80:
            {
               key = 107;
               break;
            }
            case 79:
            {
               key = 219;
               break;
            }
            case 78:
            {
               key = 10;
               break;
            }
            case 77:
            {
               key = 201;
               break;
            }
            case 76:
            {
               key = 249;
               break;
            }
            case 75:
            {
               key = 238;
               break;
            }
            case 74:
            {
               key = 17;
               break;
            }
            case 73:
            {
               key = 203;
               break;
            }
            case 72:
            {
               key = 188;
               break;
            }
            case 71:
            {
               key = 13;
               break;
            }
            case 70:
            {
               key = 223;
               break;
            }
            case 69:
            {
               key = 47;
               break;
            }
            case 68:
            {
               key = 173;
               break;
            }
            case 67:
            {
               key = 99;
               break;
            }
            case 66:
            {
               key = 141;
               break;
            }
            case 65:
            {
               key = 230;
               break;
            }
            case 64:
            {
               key = 212;
               break;
            }
            case 63:
            {
               key = 48;
               break;
            }
            case 62:
            {
               key = 196;
               break;
            }
            case 61:
            {
               key = 109;
               break;
            }
            case 60:
            {
               key = 220;
               break;
            }
            case 59:
            {
               key = 70;
               break;
            }
            case 58:
            {
               key = 189;
               break;
            }
            case 57:
            {
               key = 233;
               break;
            }
            case 56:
            {
               key = 199;
               break;
            }
            case 55:
            {
               key = 44;
               break;
            }
            case 54:
            {
               key = 175;
               break;
            }
            case 53:
            {
               key = 101;
               break;
            }
            case 52:
            {
               key = 119;
               break;
            }
            case 51:
            {
               key = 64;
               break;
            }
            case 50:
            {
               key = 213;
               break;
            }
            case 49:
            {
               key = 39;
               break;
            }
            case 48:
            {
               key = 133;
               break;
            }
            case 47:
            {
               key = 56;
               break;
            }
            case 46:
            {
               key = 97;
               break;
            }
            case 45:
            {
               key = 32;
               break;
            }
            case 44:
            {
               key = 235;
               break;
            }
            case 43:
            {
               key = 88;
               break;
            }
            case 42:
            {
               key = 163;
               break;
            }
            case 41:
            {
               key = 248;
               break;
            }
            case 40:
            {
               key = 182;
               break;
            }
            case 39:
            {
               key = 254;
               break;
            }
            case 38:
            {
               key = 242;
               break;
            }
            case 37:
            {
               key = 164;
               break;
            }
            case 36:
            {
               key = 37;
               break;
            }
            case 35:
            {
               key = 185;
               break;
            }
            case 34:
            {
               key = 192;
               break;
            }
            case 33:
            {
               key = 190;
               break;
            }
            case 32:
            {
               key = 125;
               break;
            }
            case 31:
            {
               key = 132;
               break;
            }
            case 30:
            {
               key = 156;
               break;
            }
            case 29:
            {
               key = 65;
               break;
            }
            case 28:
            {
               key = 112;
               break;
            }
            case 27:
            {
               key = 215;
               break;
            }
            case 26:
            {
               key = 226;
               break;
            }
            case 25:
            {
               key = 51;
               break;
            }
            case 24:
            {
               key = 0;
               break;
            }
            case 23:
            {
               key = 154;
               break;
            }
            case 22:
            {
               key = 179;
               break;
            }
            case 21:
            {
               key = 139;
               break;
            }
            case 20:
            {
               key = 33;
               break;
            }
            case 19:
            {
               key = 113;
               break;
            }
            case 18:
            {
               key = 216;
               break;
            }
            case 17:
            {
               key = 151;
               break;
            }
            case 16:
            {
               key = 172;
               break;
            }
            case 15:
            {
               key = 169;
               break;
            }
            case 14:
            {
               key = 155;
               break;
            }
            case 13:
            {
               key = 178;
               break;
            }
            case 12:
            {
               key = 130;
               break;
            }
            case 11:
            {
               key = 120;
               break;
            }
            case 10:
            {
               key = 122;
               break;
            }
            case 9:
            {
               key = 38;
               break;
            }
            case 8:
            {
               key = 165;
               break;
            }
            case 7:
            {
               key = 86;
               break;
            }
            case 6:
            {
               key = 198;
               break;
            }
            case 5:
            {
               key = 202;
               break;
            }
            case 4:
            {
               key = 94;
               break;
            }
            case 3:
            {
               key = 11;
               break;
            }
            case 2:
            {
               key = 49;
               break;
            }
            case 1:
            {
               key = 253;
               break;
            }
            case 0:
            {
               key = 137;
               break;
            }
            default:
            {
               key = 100;
               break;
            }
         }
         final int keyStart = key;
         
         int evenKey = (seed & 0xFF) - keyStart;
         if( evenKey < 0 )
         {
            evenKey += 256;
         }

         int oddKey = (((seed & 0xFFFF) >>> 8) - keyStart);
         if( oddKey < 0 )
         {
            oddKey += 256;
         }

         // Characters at even and odd positions are decoded with two independent running keys.
         for( int i = 0; i < decoded.length; i++ )
         {
            if( (i % 2) == 0 )
            {
               decoded[i] = (char) (decoded[i] ^ evenKey);
               // After each character the key is rotated right by 3 within 8 bits and mixed with
               // the decoded character, so every decoded character changes the key for the next
               // one at the same parity.
               evenKey = (((evenKey>>>3) | (evenKey<<5)) ^ decoded[i]) & 0xFF;
            }
            else
            {
               decoded[i] = (char) (decoded[i] ^ oddKey);
               oddKey = (((oddKey>>>3) | (oddKey<<5)) ^ decoded[i]) & 0xFF;
            }
         }
         // The interned result is cached in the slot, so later calls with the same hashBase return
         // it without decoding, whatever seed they pass.
         decodeCache[tableIdx] = new String( decoded ).intern();
      }
      return( decodeCache[tableIdx] );
   }

}

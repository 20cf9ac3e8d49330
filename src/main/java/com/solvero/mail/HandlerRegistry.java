package com.solvero.mail;

/**
 * The formats the program knows, by role. Each format is listed by the
 * short name the command line takes.
 */
public class HandlerRegistry {

  /** Formats of a single input file (single and batch modes). */
  public static Checks[] inputFormats = {
    new MetadataFileReader.Format(),
    new ContextSource(),
    new MsgSettings(),
    new ZipEntryReader.Format(),
    new PlistMailSource.Format(),
  };

  /** Formats of an output file or folder. */
  public static Checks[] outputFormats = {
    new MboxWriter.Format(),
    new EmlWriter.Format(),
  };

  /** Formats of a whole store, walked with its folders (wizard mode). */
  public static Checks[] wizardFormats = {
    new MetadataFileReader.Format(),
    new ContextSource(),
  };
}

package com.solvero.util;

import java.io.File;

/**
 * Extend the {@code File} with a label attached to the file path
 */
public class LabeledFile extends File {

  private static final long serialVersionUID = -6030109107526612385L;

  /**
   * Extend the {@code File} object with the label
   *
   * @param pathName path to file
   * @param theLabel what is the label of the path
   */
  public LabeledFile(String pathName, String theLabel) {
    super(pathName);
    label = theLabel;
  }

  /**
   * Create a {@code LabeledFile} from a {@code File} object and a label
   *
   * @param file File to fetch the path name from
   * @param theLabel label for this resource
   */
  public LabeledFile(File file, String theLabel) {
    this(file.getPath(), theLabel);
  }

  /**
   * Get the label
   *
   * @return content of label
   */
  public String getLabel() {
    return label;
  }

  // Label field
  private String label;

}

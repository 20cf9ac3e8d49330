/*
 * Shows, in a read-only table, the file list last handed to setItems, with each file's path, label
 * and length. The rows are copied into the table model once, in the constructor, so a later
 * setItems call changes only panels built after it.
 */
package com.solvero.mail;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import com.solvero.util.LabeledFile;

/**
 * The input files of the last conversion run from the window, each with its
 * folder or format. Next goes back to the first screen.
 */
public class ListPanel extends ContentPanel {

  private static final long serialVersionUID = 1L;

  /**
   * Static and shared by every panel; setItems stores the given list itself, without copying it.
   */
  private static List<LabeledFile> items = new ArrayList<LabeledFile>();

  public ListPanel(MainFrame frame) {
    super(frame);
    setLayout(new BorderLayout());
    DefaultTableModel model = new DefaultTableModel(new Object[] { "File", "Folder or format", "Size" }, 0) {
      private static final long serialVersionUID = 1L;

      @Override
      public boolean isCellEditable(int row, int column) {
        // Every cell refuses editing, so the table only displays.
        return false;
      }
    };
    for (LabeledFile f : items) {
      model.addRow(new Object[] { f.getPath(), f.getLabel(), f.length() });
    }
    JTable table = new JTable(model);
    // Lets the user sort rows by clicking a column header.
    table.setAutoCreateRowSorter(true);
    add(new JScrollPane(table), BorderLayout.CENTER);
    frame.getNextButton().setVisible(true);
    frame.getStopButton().setVisible(false);
    frame.getStartButton().setVisible(false);
  }

  static void setItems(List<LabeledFile> list) {
    items = list;
  }

  @Override
  public void onNext() {
    frame.showHomeView();
  }
}

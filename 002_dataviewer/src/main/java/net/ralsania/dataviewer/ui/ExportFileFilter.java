/*
 * Filters the files an export chooser shows: the description and name pattern are taken from the
 * FileInfo once, and a file passes if it is a directory or its whole name matches.
 */
package net.ralsania.dataviewer.ui;

import java.io.File;
import java.util.regex.Pattern;

import javax.swing.filechooser.FileFilter;

import lombok.Getter;

import net.ralsania.datatable.io.FileInfo;

/**
 * A {@link javax.swing.filechooser.FileFilter} for export file dialogs.
 */
public class ExportFileFilter extends FileFilter {

  @Getter
  private final FileInfo info;
  private final Pattern pattern;
  private final String description;


  /** @param aInfo a {@link FileInfo} object. */
  public ExportFileFilter(final FileInfo aInfo) {
    this.info = aInfo;
    this.description = aInfo.getDescription();
    // UNICODE_CASE makes the case-insensitive match fold non-ASCII letters too.
    this.pattern = Pattern.compile(aInfo.getFileNamePattern(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
  }

  /** {@inheritDoc} */
  @Override
  public boolean accept(final File aF) {
    // Directories always pass so the user can still browse into them, and matches() tests the
    // entire name, not a part of it.
    return aF.isDirectory() || pattern.matcher(aF.getName()).matches();
  }

  /** {@inheritDoc} */
  @Override
  public String getDescription() {
    return description;
  }

}

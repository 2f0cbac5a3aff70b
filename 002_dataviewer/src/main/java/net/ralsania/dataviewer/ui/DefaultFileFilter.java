package net.ralsania.dataviewer.ui;

import java.io.File;
import java.util.regex.Pattern;

import javax.swing.filechooser.FileFilter;

import lombok.Getter;

import net.ralsania.datatable.io.FileInfo;

import org.jspecify.annotations.Nullable;

/**
 * This class implements a {@link javax.swing.filechooser.FileFilter} for file dialogs.
 */
public class DefaultFileFilter extends FileFilter {

  @Getter
  private @Nullable FileInfo fileInfo;
  private final Pattern pattern;
  private final String description;

  /**
   * a constructor.
   *
   * @param aFileInfo a {@link FileInfo} object, which must have at least one file pattern.
   */
  public DefaultFileFilter(final FileInfo aFileInfo) {
    this(aFileInfo.getFileNamePattern(), aFileInfo.getDescription());
    // The pattern is already compiled by the delegated constructor, and only the info is kept
    // here; the string constructor leaves fileInfo null.
    this.fileInfo = aFileInfo;
  }


  /**
   * constructor.
   *
   * @param aPattern a regular expression to filter the file names with.
   * @param aDescription the decription of the file filter, shown to the user.
   */
  public DefaultFileFilter(final String aPattern, final String aDescription) {
    this.description = aDescription;
    // Matching ignores case, including non-ASCII letters, and must cover the whole file name since
    // matches() is used.
    this.pattern = Pattern.compile(aPattern, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
  }

  /** {@inheritDoc} */
  @Override
  public boolean accept(final File aF) {
    // Directories are always accepted so the user can still navigate in the dialog.
    return aF.isDirectory() || pattern.matcher(aF.getName()).matches();
  }

  /** {@inheritDoc} */
  @Override
  public String getDescription() {
    return description;
  }
}

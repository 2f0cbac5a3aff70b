package net.ralsania.datatable.library;

import java.net.URI;

import net.ralsania.datatable.io.FileInfo;

/**
 * A table of a library. Its URI and FileInfo select the {@code AbstractProviderSupplier} that
 * opens it.
 */
public interface ILibraryMember {

  String getName();

  String getLabel();

  URI getUri();

  /**
   * Compared by uuid only, like every FileInfo.
   */
  FileInfo getFileInfo();
}

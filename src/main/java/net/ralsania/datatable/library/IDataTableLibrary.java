package net.ralsania.datatable.library;

import java.io.Closeable;
import java.net.URI;

import net.ralsania.datatable.io.FileInfo;

/** An open library: a named collection of tables (members) at a URI. Close it when done. */
public interface IDataTableLibrary extends Closeable {

  String getName();

  String getLabel();

  URI getUri();

  /** Short type name of the library, e.g. "OSB". */
  String getType();

  /**
   * FileInfo equality compares only the uuid, so two infos with the same id count as one type.
   */
  FileInfo getFileInfo();
}

package net.ralsania.datatable.provider;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;

import org.jspecify.annotations.Nullable;

/**
 * Opens a URI of a supported type into a table. Obtained per URI from a
 * {@code AbstractProviderSupplier}; progress goes to the listener set before {@code provide}.
 */
public interface IDataTableProvider {

  /**
   * The file types this provider can open.
   */
  List<FileInfo> getSupportedFileInfos();

  /** The options {@link #provide(URI, FileInfo, Map)} accepts for aUri. */
  List<Property> getProviderProperties(URI aUri, @Nullable FileInfo aFileInfo);

  /** Opens aUri with the default options. */
  IDataTable provide(URI aUri, @Nullable FileInfo aFileInfo) throws IOException;

  IDataTable provide(URI aUri, @Nullable FileInfo aFileInfo, Map<Property, String> aProperties)
      throws IOException;

  /**
   * Only the structure and row count. The Databricks provider answers it without reading any rows.
   */
  DataTableMeta provideMetaData(URI aUri, @Nullable FileInfo aFileInfo) throws IOException;

  /**
   * With null, progress is not reported and the load cannot be cancelled through a listener.
   */
  void setLoadingProgressListener(@Nullable ILoadingProgressListener aListener);

  @Nullable ILoadingProgressListener getLoadingProgressListener();
}

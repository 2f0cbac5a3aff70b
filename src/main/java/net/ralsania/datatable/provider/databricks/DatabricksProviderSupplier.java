/*
 * Lets the table lookup open a Delta table of Unity Catalog. canProvideFor accepts a URI with the
 * databricks scheme, provided the caller asked for no particular file type or for this supplier's
 * single table FileInfo. getProvider repeats that check and, when it passes, returns a new
 * DatabricksDataTableProvider.
 */
package net.ralsania.datatable.provider.databricks;

import java.net.URI;
import java.util.List;

import net.ralsania.datatable.impl.provider.AbstractProviderSupplier;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.provider.IDataTableProvider;

import org.jspecify.annotations.Nullable;

/** Opens a Delta table of Unity Catalog ({@code databricks://workspace/catalog/schema/table?...}). */
public class DatabricksProviderSupplier extends AbstractProviderSupplier {
  public static final FileInfo FI_TABLE =
      FileInfo.createFor("", "Databricks Delta table", "5f0c1d2e-8b7a-4c39-9e61-2d4a7b3c9f10");
  public static final List<FileInfo> FIS = List.of(FI_TABLE);

  public DatabricksProviderSupplier() {
    super(FIS);
  }

  @Override
  public boolean canProvideFor(final URI aUri, final @Nullable FileInfo aFileInfo) {
    // A null aFileInfo leaves the decision to the scheme alone. The scheme is matched without
    // regard to case.
    return (aFileInfo == null || FI_TABLE.equals(aFileInfo)) && DatabricksUri.isDatabricks(aUri);
  }

  @Override
  public @Nullable IDataTableProvider getProvider(final URI aUri, final @Nullable FileInfo aFileInfo) {
    // A fresh provider is built on every accepted call; a refused URI yields null.
    return canProvideFor(aUri, aFileInfo) ? new DatabricksDataTableProvider() : null;
  }
}

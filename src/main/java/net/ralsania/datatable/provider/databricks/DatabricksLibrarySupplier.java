/*
 * Lets the library lookup open a Unity Catalog schema. canProvideFor accepts a URI with the
 * databricks scheme, provided the caller asked for no particular file type or for this supplier's
 * single library FileInfo. getProvider repeats that check and, when it passes, returns a new
 * DatabricksLibraryProvider.
 */
package net.ralsania.datatable.provider.databricks;

import java.net.URI;
import java.util.List;

import net.ralsania.datatable.impl.library.AbstractLibrarySupplier;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.library.ILibraryProvider;

import org.jspecify.annotations.Nullable;

/** Opens a Unity Catalog schema ({@code databricks://workspace/catalog/schema}) as a library. */
public class DatabricksLibrarySupplier extends AbstractLibrarySupplier {
  public static final FileInfo FI_LIBRARY =
      FileInfo.createFor("", "Databricks Unity Catalog schema", "acfa3c46-0a19-4acd-a55d-b615b1aa0bed");
  public static final List<FileInfo> FIS = List.of(FI_LIBRARY);

  public DatabricksLibrarySupplier() {
    super(FIS);
  }

  @Override
  public boolean canProvideFor(final URI aUri, final @Nullable FileInfo aFileInfo) {
    // A null aFileInfo means no type was asked for, so only the scheme decides. The scheme is
    // compared without regard to case.
    return (aFileInfo == null || FI_LIBRARY.equals(aFileInfo)) && DatabricksUri.isDatabricks(aUri);
  }

  @Override
  public @Nullable ILibraryProvider getProvider(final URI aUri, final @Nullable FileInfo aFileInfo) {
    // Each call that passes the check builds a fresh provider; nothing is cached between calls,
    // and a refused URI yields null.
    return canProvideFor(aUri, aFileInfo) ? new DatabricksLibraryProvider() : null;
  }
}

package net.ralsania.datatable.impl.library;

import java.net.URI;
import java.util.List;

import net.ralsania.datatable.impl.provider.AbstractProviderSupplier;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.library.ILibraryProvider;

import org.jspecify.annotations.Nullable;

/**
 * Service (found with {@code ServiceLoader.load(AbstractLibrarySupplier.class)}) that hands out
 * library providers for the library types it supports.
 */
public abstract class AbstractLibrarySupplier {
  private final List<FileInfo> supportedFileInfos;

  protected AbstractLibrarySupplier(final List<FileInfo> aSupportedFileInfos) {
    // The list is copied, so later changes to the caller's list do not change what is supported.
    supportedFileInfos = List.copyOf(aSupportedFileInfos);
  }

  public List<FileInfo> getSupportedFileInfos() {
    return supportedFileInfos;
  }

  /** By default: aFileInfo is supported, or without one, the URI's file name matches one. */
  public boolean canProvideFor(final URI aUri, final @Nullable FileInfo aFileInfo) {
    // Uses the same matching rule as table suppliers, so both judge a URI alike.
    return AbstractProviderSupplier.matches(supportedFileInfos, aUri, aFileInfo);
  }

  /** A provider for aUri, or null when this supplier cannot open it. */
  public abstract @Nullable ILibraryProvider getProvider(URI aUri, @Nullable FileInfo aFileInfo);
}

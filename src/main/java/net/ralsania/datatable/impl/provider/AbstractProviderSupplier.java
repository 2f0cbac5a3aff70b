package net.ralsania.datatable.impl.provider;

import java.net.URI;
import java.util.List;

import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.provider.IDataTableProvider;

import org.jspecify.annotations.Nullable;

/**
 * Service (found with {@code ServiceLoader.load(AbstractProviderSupplier.class)}) that hands out
 * table providers for the table types it supports.
 */
public abstract class AbstractProviderSupplier {
  private final List<FileInfo> supportedFileInfos;

  protected AbstractProviderSupplier(final List<FileInfo> aSupportedFileInfos) {
    supportedFileInfos = List.copyOf(aSupportedFileInfos);
  }

  public List<FileInfo> getSupportedFileInfos() {
    return supportedFileInfos;
  }

  /** By default: aFileInfo is supported, or without one, the URI's file name matches one. */
  public boolean canProvideFor(final URI aUri, final @Nullable FileInfo aFileInfo) {
    return matches(supportedFileInfos, aUri, aFileInfo);
  }

  /** A provider for aUri, or null when this supplier cannot open it. */
  public abstract @Nullable IDataTableProvider getProvider(URI aUri, @Nullable FileInfo aFileInfo);

  /** aFileInfo is one of aSupported, or it is null and aUri's file name matches one of them. */
  public static boolean matches(final List<FileInfo> aSupported, final URI aUri,
                                final @Nullable FileInfo aFileInfo)
  {
    if (aFileInfo != null) {
      // A given FileInfo decides alone; the URI's file name is then not looked at.
      return aSupported.contains(aFileInfo);
    }
    // getPath is decoded, and it is null for an opaque URI such as mailto:x, which matches
    // nothing.
    final String path = aUri.getPath();
    // Only the last path segment is matched; with no slash, lastIndexOf gives -1 and the whole
    // path is used.
    return path != null
        && FileInfo.findByFileName(path.substring(path.lastIndexOf('/') + 1), aSupported) != null;
  }
}

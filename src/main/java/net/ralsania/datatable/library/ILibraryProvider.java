package net.ralsania.datatable.library;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;

import org.jspecify.annotations.Nullable;

/**
 * Opens a URI of a supported type into a library and lists its members. Obtained per URI from a
 * {@code AbstractLibrarySupplier}.
 */
public interface ILibraryProvider {

  /** Name of the property that names an opened library. */
  String LIBRARY_NAME = "Library Name";

  List<FileInfo> getSupportedFileInfos();

  List<Property> getProviderProperties(URI aUri, @Nullable FileInfo aFileInfo);

  IDataTableLibrary provide(URI aUri, @Nullable FileInfo aFileInfo) throws IOException;

  IDataTableLibrary provide(URI aUri, @Nullable FileInfo aFileInfo,
                            Map<Property, String> aProperties)
      throws IOException;

  /** The members of aLibrary (which this provider opened), in display order. */
  Stream<? extends ILibraryMember> provideLibraryMembers(IDataTableLibrary aLibrary)
      throws IOException;

  /** The columns of aMember when the library knows them without opening it, else empty. */
  Stream<? extends DataTableColumnMeta> provideLibraryMemberColumns(ILibraryMember aMember)
      throws IOException;

  @Nullable Object getLibraryAttribute(IDataTableLibrary aLibrary, @Nullable String aAttributeKey);

  /** The library-name property, defaulting to the name taken from the URI or aDefault. */
  static Property libraryNameProperty(final URI aUri, final @Nullable FileInfo aFileInfo,
                                      final String aDefault)
  {
    // The default shown is the same name that resolveLibraryName falls back to.
    return Property.forString(LIBRARY_NAME, "The name the library is shown under.",
        defaultLibraryName(aUri, aFileInfo, aDefault));
  }

  /** The non-blank library name set in aProperties, else the default name. */
  static String resolveLibraryName(final URI aUri, final @Nullable FileInfo aFileInfo,
                                   final @Nullable Map<Property, String> aProperties,
                                   final String aDefault)
  {
    if (aProperties != null) {
      // The entry is found by name rather than by map key, because Property equality compares
      // every component. A blank value falls back to the default. With several entries of that
      // name, the map's iteration order picks one.
      for (final Map.Entry<Property, String> e : aProperties.entrySet()) {
        if (LIBRARY_NAME.equals(e.getKey().name()) && e.getValue() != null
            && !e.getValue().isBlank())
        {
          // Surrounding blanks are dropped, so "  Study " gives "Study".
          return e.getValue().strip();
        }
      }
    }
    return defaultLibraryName(aUri, aFileInfo, aDefault);
  }

  /**
   * The last path segment of a file URI without the FileInfo's extension; for other URIs the
   * host; aDefault when neither gives a name.
   */
  private static String defaultLibraryName(final URI aUri, final @Nullable FileInfo aFileInfo,
                                           final String aDefault)
  {
    String name = null;
    // The scheme compares in any case. An opaque file URI has no path and falls through to the
    // host branch.
    if ("file".equalsIgnoreCase(aUri.getScheme()) && aUri.getPath() != null) {
      String path = aUri.getPath();
      // Trailing slashes are dropped so that "file:/data/study/" gives "study", not an empty name.
      while (path.endsWith("/")) {
        path = path.substring(0, path.length() - 1);
      }
      name = path.substring(path.lastIndexOf('/') + 1);
      // The extension is removed only when the FileInfo has a non-empty one, compared in any case:
      // "AE.XPT" with "xpt" gives "AE".
      final String ext = aFileInfo != null ? "." + aFileInfo.getFileExtension() : null;
      if (ext != null && ext.length() > 1 && name.toLowerCase(Locale.ROOT).endsWith(ext.toLowerCase(Locale.ROOT))) {
        name = name.substring(0, name.length() - ext.length());
      }
    }
    else if (aUri.getHost() != null) {
      // A URI with a host gives the host. Opaque URIs and those without a host give aDefault.
      name = aUri.getHost();
    }
    // A name that was only the extension, such as ".xpt", ends up empty and gets aDefault.
    return name == null || name.isBlank() ? aDefault : name;
  }
}

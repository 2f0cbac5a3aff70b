/*
 * Presents a Unity Catalog schema as a library of its tables. provide checks that the URI names a
 * schema, looks up the session and builds a DatabricksLibrary. provideLibraryMembers lists the
 * schema's tables through that session's catalog client and turns each table into a member that
 * carries the table provider's file info.
 */
package net.ralsania.datatable.provider.databricks;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;

import net.ralsania.datatable.impl.library.AbstractDataTableLibrary;
import net.ralsania.datatable.impl.library.AbstractLibraryMember;
import net.ralsania.datatable.impl.library.AbstractLibraryProvider;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.library.IDataTableLibrary;
import net.ralsania.datatable.library.ILibraryMember;

import org.jspecify.annotations.Nullable;

/** A Unity Catalog schema as a library: its tables are the members. */
public class DatabricksLibraryProvider extends AbstractLibraryProvider {

  /** An opened schema. */
  public static class DatabricksLibrary extends AbstractDataTableLibrary {
    DatabricksLibrary(final String aName, final String aLabel, final URI aUri) {
      super(aName, aLabel, aUri);
    }

    @Override
    public String getType() {
      return "Databricks";
    }

    @Override
    public FileInfo getFileInfo() {
      return DatabricksLibrarySupplier.FI_LIBRARY;
    }
  }

  /** A table of an opened schema. */
  @SuperBuilder
  @EqualsAndHashCode(callSuper = true)
  @Getter
  public static class DatabricksLibraryMember extends AbstractLibraryMember {
    /**
     * Lombok builds the members and their getters; equality covers these fields and the
     * superclass's.
     */
    private final DatabricksLibrary library;
    private final String name;
    private final String label;
    private final URI uri;
    private final FileInfo fileInfo;
  }

  @Override
  public List<FileInfo> getSupportedFileInfos() {
    return DatabricksLibrarySupplier.FIS;
  }

  @Override
  public List<Property> getProviderProperties(final URI aUri, final @Nullable FileInfo aFileInfo) {
    // The library name defaults to the schema name.
    return List.of(Property.forString(LIBRARY_NAME, "The name the library is shown under.", schemaOf(aUri).schema()));
  }

  @Override
  public IDataTableLibrary provide(final URI aUri, final @Nullable FileInfo aFileInfo) throws IOException {
    return provide(aUri, aFileInfo, Map.of());
  }

  @Override
  public IDataTableLibrary provide(final URI aUri, final @Nullable FileInfo aFileInfo,
                                   final Map<Property, String> aProperties)
      throws IOException
  {
    final DatabricksUri ref = schemaOf(aUri);
    // The result is not kept: only the lookup matters here, and the session is fetched again when
    // members are listed.
    DatabricksSessions.require(aUri);
    String name = ref.schema();
    // A non-blank LIBRARY_NAME value, stripped, replaces the schema name; when there are several
    // such entries, the last one read wins.
    for (final Map.Entry<Property, String> e : aProperties.entrySet()) {
      if (LIBRARY_NAME.equals(e.getKey().name()) && e.getValue() != null && !e.getValue().isBlank()) {
        name = e.getValue().strip();
      }
    }
    // The label is ref.fullName(), and ref.toUri() rebuilds the schema URI.
    return new DatabricksLibrary(name, ref.fullName(), ref.toUri());
  }

  @Override
  public Stream<? extends ILibraryMember> provideLibraryMembers(final IDataTableLibrary aLibrary)
      throws IOException
  {
    // Libraries from other providers have no members here.
    if (!(aLibrary instanceof final DatabricksLibrary library)) {
      return Stream.empty();
    }
    final DatabricksUri ref = schemaOf(library.getUri());
    // Each table becomes a member with this library, the table's name, its comment as the label
    // when the comment has text (otherwise the name), the table's URI under the schema, and the
    // table provider's file info.
    return DatabricksSessions.require(library.getUri()).getCatalogClient().listTables(ref.catalog(), ref.schema())
        .stream().map(t -> DatabricksLibraryMember.builder()
                                                  .library(library)
                                                  .name(t.name())
                                                  .label(t.comment() == null || t.comment().isBlank()
                                                      ? t.name() : t.comment())
                                                  .uri(ref.member(t.name()).toUri())
                                                  .fileInfo(DatabricksProviderSupplier.FI_TABLE)
                                                  .build());
  }

  /**
   * Rejects table URIs, because only a schema URI can be a library.
   */
  private static DatabricksUri schemaOf(final URI aUri) {
    final DatabricksUri ref = DatabricksUri.parse(aUri);
    if (ref.isMember()) {
      throw new IllegalArgumentException("Not a Databricks schema: " + aUri);
    }
    return ref;
  }
}

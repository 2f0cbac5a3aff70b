/*
 * Gives two library-provider queries fixed default answers that subclasses may override.
 */
package net.ralsania.datatable.impl.library;

import java.io.IOException;
import java.util.stream.Stream;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.library.IDataTableLibrary;
import net.ralsania.datatable.library.ILibraryMember;
import net.ralsania.datatable.library.ILibraryProvider;

import org.jspecify.annotations.Nullable;

/** Base of library providers: by default members have no known columns and no attributes. */
public abstract class AbstractLibraryProvider implements ILibraryProvider {

  @Override
  public Stream<? extends DataTableColumnMeta> provideLibraryMemberColumns(
      final ILibraryMember aMember)
      throws IOException
  {
    // The empty stream means no column layout is known for any member; nothing is read, so no
    // IOException arises here.
    return Stream.empty();
  }

  @Override
  public @Nullable Object getLibraryAttribute(final IDataTableLibrary aLibrary,
                                              final @Nullable String aAttributeKey)
  {
    // Null for every library and key, including a null key.
    return null;
  }
}

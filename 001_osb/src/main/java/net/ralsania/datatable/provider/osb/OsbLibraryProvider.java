/*
 * Turns an http or https URI into an OSB library and lists that library's members as fixed API
 * endpoints. provide builds an OsbLibrary from the URI and a resolved name. provideLibraryMembers
 * then maps a set of OsbMember constants to OsbLibraryMember objects through createFor, which
 * resolves each endpoint against the library URI. Column metadata and library attributes are not
 * supplied here, and both of those methods return empty results.
 */
package net.ralsania.datatable.provider.osb;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.impl.library.AbstractLibraryProvider;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.library.IDataTableLibrary;
import net.ralsania.datatable.library.ILibraryMember;
import net.ralsania.datatable.library.ILibraryProvider;

import org.jspecify.annotations.Nullable;

public class OsbLibraryProvider
    extends AbstractLibraryProvider
{
  public OsbLibraryProvider()
  {}

  public List<FileInfo> getSupportedFileInfos()
  {
    // Shares the library supplier's list, so this provider claims the same "Open Study Builder
    // API" file info that OsbLibrarySupplier accepts.
    return OsbLibrarySupplier.FIS;
  }

  public List<Property> getProviderProperties(final URI aUri, final @Nullable FileInfo aFileInfo)
  {
    return List.of(ILibraryProvider.libraryNameProperty(aUri, aFileInfo, "OSB"));
  }

  @Override
  public IDataTableLibrary provide(final URI aUri, final @Nullable FileInfo aFileInfo)
      throws IOException
  {

    // An empty map means no caller-supplied properties reach resolveLibraryName.
    return provide(aUri, aFileInfo, Map.of());
  }

  public IDataTableLibrary provide(final URI aUri,
                                   final @Nullable FileInfo aFileInfo,
                                   final Map<Property, String> aProperties)
      throws IOException
  {
    final String libName = ILibraryProvider.resolveLibraryName(aUri, aFileInfo, aProperties, "OSB");
    // The host argument is null when the URI has no host part, as URI.getHost returns.
    final IDataTableLibrary library = new OsbLibrary(libName, aUri.getHost(), aUri);
    return library;
  }

  public Stream<? extends ILibraryMember> provideLibraryMembers(final IDataTableLibrary aLibrary)
      throws IOException
  {
    // Members exist only for libraries of the OsbLibrary type; any other library type yields an
    // empty stream rather than an error.
    if (aLibrary instanceof final OsbLibrary osbLibrary)
    {
      // Members are streamed in the order they are added here: analysis listings, then SDTM design
      // datasets, then library code lists and dictionaries.
      final List<ILibraryMember> mems = new ArrayList<>();
      mems.add(createFor(osbLibrary, OsbMember.ASM_MDENDPNT));
      mems.add(createFor(osbLibrary, OsbMember.ASM_MDVISIT));
      mems.add(createFor(osbLibrary, OsbMember.ASM_MDFLOW));

      mems.add(createFor(osbLibrary, OsbMember.SDTM_SD_TA));
      mems.add(createFor(osbLibrary, OsbMember.SDTM_SD_TE));
      mems.add(createFor(osbLibrary, OsbMember.SDTM_SD_TV));
      mems.add(createFor(osbLibrary, OsbMember.SDTM_SD_TI));
      mems.add(createFor(osbLibrary, OsbMember.SDTM_SD_TDM));
      mems.add(createFor(osbLibrary, OsbMember.SDTM_SD_TS));

      mems.add(createFor(osbLibrary, OsbMember.LIB_CDL_CAT));
      mems.add(createFor(osbLibrary, OsbMember.LIB_CDL_TERMS));
      mems.add(createFor(osbLibrary, OsbMember.LIB_DICT_SNOMED));
      mems.add(createFor(osbLibrary, OsbMember.LIB_DICT_MED_RT));
      mems.add(createFor(osbLibrary, OsbMember.LIB_DICT_UCUM));
      mems.add(createFor(osbLibrary, OsbMember.LIB_DICT_UNII));
      return mems.stream();
    }
    return Stream.empty();
  }

  protected OsbLibraryMember createFor(final OsbLibrary aLibrary, final OsbMember aMember)
  {
    // braces mark path/query placeholders -> shall be encoded
    final String endpoint = aMember.getEndpoint()
                                   .replace("{", "%7B")
                                   .replace("}", "%7D");
    final URI uri = aLibrary.getUri()
                            .resolve(endpoint);
    // Members carry the table file info from OsbProviderSupplier rather than the library one, so
    // OsbProviderSupplier.canProvideFor accepts their http URIs.
    return OsbLibraryMember.builder()
                           .library(aLibrary)
                           .name(aMember.getName())
                           .label(aMember.getLabel())
                           .uri(uri)
                           .fileInfo(OsbProviderSupplier.FI_OSB)
                           .build();

  }

  public Stream<? extends DataTableColumnMeta>
      provideLibraryMemberColumns(final ILibraryMember aMember)
          throws IOException
  {
    return Stream.empty();
  }

  public @Nullable Object getLibraryAttribute(final IDataTableLibrary aLibrary,
                                              final @Nullable String aAttributeKey)
  {
    return null;
  }

}

/*
 * Recognises URIs that OsbLibraryProvider can open. The file info must equal FI_OSB and the scheme
 * must be http or https, ignoring case; getProvider then hands out a new provider.
 */
package net.ralsania.datatable.provider.osb;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.impl.library.AbstractLibrarySupplier;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.library.ILibraryProvider;

import org.jspecify.annotations.Nullable;

public class OsbLibrarySupplier
    extends AbstractLibrarySupplier
{
  private static final String ID_FI_OSB = "5db64680-7871-4bdc-afe6-0622dab359d3";
  public static final FileInfo FI_OSB =
      FileInfo.createFor("", "Open Study Builder API", ID_FI_OSB);
  public static final List<FileInfo> FIS =
      Collections.unmodifiableList(Arrays.asList(FI_OSB));

  public OsbLibrarySupplier()
  {
    super(FIS);
  }

  public boolean canProvideFor(final URI aUri, final @Nullable FileInfo aFileInfo)
  {
    // Equality with FI_OSB is required, so a null file info is rejected even for an http URI.
    if (!Objects.equals(aFileInfo, FI_OSB))
    {
      return false;
    }
    return CDT.containsIgnoreCase(aUri.getScheme(), new String[] {"http", "https"});
  }

  @Override
  public @Nullable ILibraryProvider getProvider(final URI aUri, final @Nullable FileInfo aFileInfo)
  {
    if (canProvideFor(aUri, aFileInfo))
    {
      // A fresh provider is created on every successful call; a failed check returns null.
      return new OsbLibraryProvider();
    }
    return null;
  }

}

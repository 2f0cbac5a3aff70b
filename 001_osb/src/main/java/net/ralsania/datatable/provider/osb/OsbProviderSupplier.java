/*
 * Recognises URIs of OSB tables. It accepts only the "Open Study Builder Table" file info with an
 * http or https scheme and returns a new OsbDataTableProvider for them. Library members built by
 * OsbLibraryProvider carry this FI_OSB, so their URIs pass canProvideFor here.
 */
package net.ralsania.datatable.provider.osb;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.impl.provider.AbstractProviderSupplier;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.provider.IDataTableProvider;

import org.jspecify.annotations.Nullable;

public class OsbProviderSupplier
    extends AbstractProviderSupplier
{

  /**
   * This file info is distinct from OsbLibrarySupplier.FI_OSB, with its own identifier and
   * description, so tables and libraries are matched separately.
   */
  private static final String ID_FI_OSB = "1e4f7238-b746-4b70-a72a-76700d96c017";
  public static final FileInfo FI_OSB =
      FileInfo.createFor("", "Open Study Builder Table", ID_FI_OSB);
  public static final List<FileInfo> FIS =
      Collections.unmodifiableList(Arrays.asList(FI_OSB));

  public OsbProviderSupplier()
  {
    super(FIS);
  }

  public boolean canProvideFor(final URI aUri, final @Nullable FileInfo aFileInfo)
  {
    if (!Objects.equals(aFileInfo, FI_OSB))
    {
      return false;
    }
    return CDT.containsIgnoreCase(aUri.getScheme(), new String[] {"http", "https"});
  }

  @Override
  public @Nullable IDataTableProvider getProvider(final URI aUri,
                                                  final @Nullable FileInfo aFileInfo)
  {
    if (canProvideFor(aUri, aFileInfo))
    {
      // A null return signals that the URI scheme or the file info is not supported.
      return new OsbDataTableProvider();
    }
    return null;
  }
}

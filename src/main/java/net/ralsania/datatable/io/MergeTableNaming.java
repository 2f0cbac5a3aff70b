package net.ralsania.datatable.io;

import java.net.URI;
import java.util.Locale;

/** Names the tables merged with a table, which lie beside it (e.g. RELREC, SUPPxx). */
public final class MergeTableNaming {
  private MergeTableNaming() {}

  /**
   * The URI of the table aName beside aTable: same directory and extension, the name in the case
   * of aTable's name ("ae.xpt" gives "relrec.xpt", "AE.XPT" gives "RELREC.XPT").
   */
  public static URI sibling(final URI aTable, final String aName) {
    final String path = aTable.getPath();
    final String file = path.substring(path.lastIndexOf('/') + 1);
    // dot > 0 keeps a name that starts with a dot, such as ".xpt", whole as the stem.
    final int dot = file.lastIndexOf('.');
    final String stem = dot > 0 ? file.substring(0, dot) : file;
    final String ext = dot > 0 ? file.substring(dot) : "";
    // Only an all-lower-case stem keeps lower case, so "Ae.xpt" gives "RELREC.xpt".
    final boolean lower = !stem.isEmpty() && stem.equals(stem.toLowerCase(Locale.ROOT));
    final String name = lower ? aName.toLowerCase(Locale.ROOT) : aName.toUpperCase(Locale.ROOT);
    // Resolving against the table URI replaces its last path segment.
    return aTable.resolve(name + ext);
  }
}

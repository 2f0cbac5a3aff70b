package net.ralsania.datatable.exporter;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Gives the tables written into one file distinct member names within the format's length limit:
 * a name is cut to the limit, and a name already given (ignoring case) gets a number suffix
 * ("LONGNAM1", "LONGNAM2", ...) that still fits.
 */
public final class MemberNameUniquifier {
  private final int limit;
  private final Set<String> given = new HashSet<>();

  /** @param aLimit the longest name the format takes; 0 or less for no limit */
  public MemberNameUniquifier(final int aLimit) {
    // No limit is held as Integer.MAX_VALUE, so cut never shortens a name.
    limit = aLimit > 0 ? aLimit : Integer.MAX_VALUE;
  }

  public String unique(final String aName) {
    String name = cut(aName, limit);
    // Names are compared upper-cased, so "Data" and "DATA" collide. With limit 8, a second
    // "LONGNAME" becomes "LONGNAM1", and the tenth try "LONGNA10".
    for (int n = 1; !given.add(name.toUpperCase(Locale.ROOT)); n++) {
      final String suffix = Integer.toString(n);
      // A suffix as long as the limit would leave no room for any of the name.
      if (suffix.length() >= limit) {
        throw new IllegalStateException("No unique member name left for " + aName);
      }
      name = cut(aName, limit - suffix.length()) + suffix;
    }
    return name;
  }

  private static String cut(final String aName, final int aLength) {
    return aName.length() > aLength ? aName.substring(0, aLength) : aName;
  }
}

/*
 * Null-safe tests for emptiness and blankness, membership tests on ints, enums and strings, a
 * substring helper and a varargs helper, all static and holding no state.
 */
package net.ralsania.datatable.help;

import java.util.Collection;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** Common checks on strings, arrays and collections. */
public final class CDT {
  private CDT() {}

  /**
   * Blank means empty or whitespace only, as String.isBlank judges it, so "  " is blank but not
   * empty.
   */
  public static boolean isBlankOrNull(final @Nullable String aStr) {
    return aStr == null || aStr.isBlank();
  }

  public static boolean isEmptyOrNull(final @Nullable String aStr) {
    return aStr == null || aStr.isEmpty();
  }

  public static boolean isEmptyOrNull(final @Nullable Object @Nullable [] aArray) {
    return aArray == null || aArray.length == 0;
  }

  public static boolean isEmptyOrNull(final int @Nullable [] aArray) {
    return aArray == null || aArray.length == 0;
  }

  public static boolean isEmptyOrNull(final long @Nullable [] aArray) {
    return aArray == null || aArray.length == 0;
  }

  public static boolean isEmptyOrNull(final @Nullable Collection<?> aColl) {
    return aColl == null || aColl.isEmpty();
  }

  public static boolean isEmptyOrNull(final @Nullable Map<?, ?> aMap) {
    return aMap == null || aMap.isEmpty();
  }

  /** Whether aValue is one of aCandidates. */
  public static boolean isIn(final int aValue, final int... aCandidates) {
    for (final int c : aCandidates) {
      if (c == aValue) {
        return true;
      }
    }
    return false;
  }

  /**
   * Compares by identity, which for enum constants is equality; a null value matches only a null
   * candidate.
   */
  @SafeVarargs
  public static <E extends Enum<E>> boolean isIn(final @Nullable E aValue, final E... aCandidates) {
    for (final E c : aCandidates) {
      if (c == aValue) {
        return true;
      }
    }
    return false;
  }

  /** Whether aValue equals one of aCandidates, ignoring case; a null value is in none. */
  public static boolean containsIgnoreCase(final @Nullable String aValue,
                                           final @Nullable String... aCandidates)
  {
    // equalsIgnoreCase returns false for a null candidate, so null entries never match.
    for (final String c : aCandidates) {
      if (aValue != null && aValue.equalsIgnoreCase(c)) {
        return true;
      }
    }
    return false;
  }

  public static boolean containsIgnoreCase(final @Nullable String aValue,
                                           final Collection<String> aCandidates)
  {
    // As in the varargs form, a null value gives false before the stream is started.
    return aValue != null && aCandidates.stream().anyMatch(aValue::equalsIgnoreCase);
  }

  /** The part of aStr after the last aSep, or aStr itself when it holds no aSep. */
  public static String getAfterLast(final String aStr, final char aSep) {
    // lastIndexOf gives -1 when aSep is absent, and -1 + 1 = 0 keeps the whole string; "a/b/c"
    // with '/' finds index 3 and yields "c", while "a/" yields "".
    return aStr.substring(aStr.lastIndexOf(aSep) + 1);
  }

  @SafeVarargs
  public static <T> T[] of(final T... aItems) {
    // Returns the varargs array itself, so passing an existing array hands back that same array.
    return aItems;
  }
}

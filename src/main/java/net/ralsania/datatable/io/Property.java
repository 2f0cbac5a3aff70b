package net.ralsania.datatable.io;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.With;

import org.jspecify.annotations.Nullable;

/**
 * A typed option of an open, export or check operation. Values travel as strings in a
 * {@code Map<Property, String>}.
 *
 * @param allowedValues            the options of ONE_OF/ANY_OF/SOME_OF/SOME_OR_ALL_OF
 * @param editable                 a ONE_OF value may also be typed freely
 * @param ordered                  the order of the chosen values matters
 * @param dependsOn                name of the property this one depends on
 * @param conditionalAllowedValues allowed values by value of {@code dependsOn}
 * @param enabledWhenPattern       this property is enabled while the value of {@code dependsOn}
 *                                 matches this regular expression
 * @param dynamicResolverKey       key by which the program resolves the options at run time
 * @param section                  the tab the property is shown in, null for the general one
 */
@Builder(toBuilder = true)
public record Property(String name, @Nullable String description, @Nullable PropertyType type,
                       @Nullable String defaultValue, @Nullable List<String> allowedValues,
                       boolean editable, boolean ordered, @Nullable Long minValue,
                       @Nullable Long maxValue, @Nullable String dependsOn,
                       @Nullable Map<String, List<String>> conditionalAllowedValues,
                       @Nullable String enabledWhenPattern, @With @Nullable String dynamicResolverKey,
                       @Nullable String section)
{
  /**
   * Record equality compares every component, so a Property used as a map key matches only an
   * equal definition. One that differs only in its default value is another key.
   */
  public static Property forString(final String aName, final String aDescription,
                                   final @Nullable String aDefault)
  {
    // Components the builder does not set stay null, and the flags stay false.
    return builder().name(aName).description(aDescription).type(PropertyType.STRING)
                    .defaultValue(aDefault).build();
  }

  public static Property forInteger(final String aName, final String aDescription,
                                    final long aDefault)
  {
    // The default is stored as decimal text, since values travel as strings; 5 gives "5".
    return builder().name(aName).description(aDescription).type(PropertyType.INTEGER)
                    .defaultValue(Long.toString(aDefault)).build();
  }

  /** Any of aAllowed, chosen in an order that matters; the value is a comma separated list. */
  public static Property forAnyOf(final String aName, final String aDescription,
                                  final @Nullable String aDefault, final List<String> aAllowed)
  {
    // ordered is set, so "B,A" is a different value from "A,B".
    return builder().name(aName).description(aDescription).type(PropertyType.ANY_OF)
                    .defaultValue(aDefault).allowedValues(aAllowed).ordered(true).build();
  }

  /** One of aAllowed or a value typed freely. */
  public static Property forOneOfOrCustom(final String aName, final String aDescription,
                                          final @Nullable String aDefault,
                                          final List<String> aAllowed)
  {
    // editable lets the value fall outside aAllowed.
    return builder().name(aName).description(aDescription).type(PropertyType.ONE_OF)
                    .defaultValue(aDefault).allowedValues(aAllowed).editable(true).build();
  }
}

package net.ralsania.datatable.exporter;

import java.util.List;

import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.io.PropertyType;

import org.jspecify.annotations.Nullable;

/**
 * The export properties by which a format that holds several tables in one file takes them: an
 * append flag and the name of the table (member) to write, whose {@link Property#maxValue()} is
 * the format's limit on the length of member names.
 */
public final class MultiTableExportProperties {
  public static final String APPEND = "Append";
  public static final String MEMBER_NAME = "Member Name";

  private MultiTableExportProperties() {}

  /** "true": add the table to the existing file instead of replacing the file. */
  public static Property appendProperty() {
    // The default "false" means a write replaces the file unless append is asked for.
    return Property.builder().name(APPEND).type(PropertyType.BOOLEAN).defaultValue("false")
                   .description("Add the table to the existing file instead of replacing it.")
                   .build();
  }

  /** @param aLimit the longest member name the format takes, 0 for no limit */
  public static Property memberNameProperty(final int aLimit) {
    // A limit of 0 or less leaves maxValue null, which memberNameLimit reads back as 0.
    return Property.builder().name(MEMBER_NAME).type(PropertyType.STRING)
                   .description("Name of the table inside the file.")
                   .maxValue(aLimit > 0 ? Long.valueOf(aLimit) : null).build();
  }

  /**
   * A format counts as multi-table only by declaring the append property; a member-name property
   * alone is not enough.
   */
  public static boolean supportsMultiTable(final List<Property> aProperties) {
    return findAppendProperty(aProperties) != null;
  }

  public static @Nullable Property findAppendProperty(final List<Property> aProperties) {
    return find(aProperties, APPEND);
  }

  public static @Nullable Property findMemberNameProperty(final List<Property> aProperties) {
    return find(aProperties, MEMBER_NAME);
  }

  public static boolean isMemberNameLimitDeclared(final List<Property> aProperties) {
    final Property p = findMemberNameProperty(aProperties);
    return p != null && p.maxValue() != null;
  }

  /** The member-name length limit, 0 when none is declared. */
  public static int memberNameLimit(final List<Property> aProperties) {
    final Property p = findMemberNameProperty(aProperties);
    // The limit is narrowed to int with intValue.
    return p != null && p.maxValue() != null ? p.maxValue().intValue() : 0;
  }

  private static @Nullable Property find(final List<Property> aProperties, final String aName) {
    for (final Property p : aProperties) {
      // Names match exactly and case-sensitively; if a name occurs twice, the first wins.
      if (aName.equals(p.name())) {
        return p;
      }
    }
    return null;
  }
}

package net.ralsania.dataviewer.ai;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Effective restriction of a chain run: data access level, enabled feature switches and the
 * minimum cell count, usually obtained via {@link #closed()}, {@link #unrestricted()} or
 * {@link #fromConfig(AiConfig)}.
 * <p>
 * The closed policy has level NONE with all features enabled; the unrestricted policy has level ALL
 * with all features enabled. Both have no minimum cell count.
 *
 * @param level           data access level ({@link DataAccessLevel})
 * @param enabledFeatures enabled feature switches
 * @param minCellCount    minimum cell count for statistics disclosure control (0 = off; negative
 *                        values become 0)
 * @see AiConfig
 */
public record AiPolicy(DataAccessLevel level, Set<AiFeature> enabledFeatures, int minCellCount)
{
  /** Open floor: full access, all features enabled, statistics without protective threshold. */
  private static final AiPolicy UNRESTRICTED = new AiPolicy(DataAccessLevel.ALL,
      EnumSet.allOf(AiFeature.class), 0);

  /**
   * Copies the features defensively. The isEmpty branch is needed because EnumSet.copyOf throws on
   * an empty non-EnumSet collection. A null set throws a NullPointerException.
   */
  public AiPolicy
  {
    Set<AiFeature> copy = enabledFeatures.isEmpty()
        ? EnumSet.noneOf(AiFeature.class)
        : EnumSet.copyOf(enabledFeatures);
    enabledFeatures = Collections.unmodifiableSet(copy);
    // Clamps negatives to 0 here, so -5 becomes 0. This differs from AiConfig.minCellCount, where
    // a locked negative becomes Integer.MAX_VALUE before it reaches this point.
    minCellCount = Math.max(0, minCellCount);
  }

  /** Deny floor: level NONE. */
  private static final AiPolicy CLOSED = new AiPolicy(DataAccessLevel.NONE, EnumSet.allOf(AiFeature.class), 0);

  /** Policy with data access level NONE. */
  public static AiPolicy closed()
  {
    return CLOSED;
  }

  /**
   * Returns the open floor: full data access and all features.
   */
  public static AiPolicy unrestricted()
  {
    return UNRESTRICTED;
  }

  /** Policy snapshot from the configuration; level, features and cell count are read at the time of the call. */
  public static AiPolicy fromConfig(final AiConfig aConfig)
  {
    Set<AiFeature> on = EnumSet.noneOf(AiFeature.class);
    for (AiFeature f : AiFeature.values())
    {
      // value() reads the current switch, so the set is a snapshot taken at call time.
      if (aConfig.feature(f).value())
      {
        on.add(f);
      }
    }
    return new AiPolicy(aConfig.dataAccessLevel(), on, aConfig.minCellCount());
  }

  /** Whether the level is below ALL. */
  public boolean restricted()
  {
    return level != DataAccessLevel.ALL;
  }

  /**
   * Whether a feature is enabled.
   */
  public boolean enabled(final AiFeature aFeature)
  {
    return enabledFeatures.contains(aFeature);
  }

  /**
   * Whether a tool may run under this policy - the declaration on the tool decides:
   * <ul>
   *   <li>a tool that does not implement {@link PolicyTagged} is denied;</li>
   *   <li>a missing feature or data class is denied;</li>
   *   <li>a tool tagged with {@link AiFeature#VOICE} is denied;</li>
   *   <li>feature off => deny;</li>
   *   <li>data class not allowed by the level => deny.</li>
   * </ul>
   */
  public boolean permits(final Object aTool)
  {
    // Untagged tools are denied by default, so a new tool must implement PolicyTagged before it
    // can run.
    if (!(aTool instanceof PolicyTagged tagged))
    {
      return false;
    }
    AiFeature feature = tagged.feature();
    DataClass dataClass = tagged.dataClass();
    // Voice has no tools, so a tool claiming VOICE is always denied, even when the switch is on.
    return feature != null && dataClass != null
        && feature != AiFeature.VOICE
        && enabled(feature)
        && level.allows(dataClass);
  }

  /**
   * Operations the assistant can still perform for the user ("navigate, filter and sort"), derived
   * from the enabled execution features; "" when all are off.
   */
  public String canStillClause()
  {
    List<String> verbs = new ArrayList<>();
    if (enabled(AiFeature.NAVIGATE))
    {
      verbs.add("navigate");
    }
    if (enabled(AiFeature.FILTER))
    {
      verbs.add("filter");
    }
    // Sort belongs to the NAVIGATE feature, which is why it is checked a second time and placed
    // after filter.
    if (enabled(AiFeature.NAVIGATE))
    {
      verbs.add("sort");
    }
    if (enabled(AiFeature.SQL))
    {
      verbs.add("run SQL");
    }
    if (enabled(AiFeature.DERIVE))
    {
      verbs.add("join");
    }
    if (enabled(AiFeature.VALIDATION))
    {
      verbs.add("validate");
    }
    if (verbs.isEmpty())
    {
      return "";
    }
    // Joins with commas and "and" before the last verb, for example three verbs give "navigate,
    // filter and sort".
    if (verbs.size() == 1)
    {
      return verbs.get(0);
    }
    return String.join(", ", verbs.subList(0, verbs.size() - 1))
        + " and " + verbs.get(verbs.size() - 1);
  }

  /**
   * Markdown section of the system prompt describing the restrictions: the data access level,
   * the switched-off features (voice excluded) and what the assistant can still do. {@code ""} when
   * the level is ALL and no feature is switched off.
   */
  public String promptParagraph()
  {
    List<String> off = new ArrayList<>();
    for (AiFeature f : AiFeature.values())
    {
      // Voice is never listed as switched off, because it has no tools to withhold.
      if (f != AiFeature.VOICE && !enabled(f))
      {
        off.add(f.toString());
      }
    }
    // An empty result means no policy section is added to the system prompt.
    if (!restricted() && off.isEmpty())
    {
      return "";
    }
    StringBuilder sb = new StringBuilder("## Data access policy\n\n");
    sb.append("The administrator set the data access level to ").append(level.name())
        .append(" (").append(level.label()).append("). ");
    switch (level)
    {
      case ALL:
        sb.append("You may read the data.");
        break;
      case STATISTICS:
        sb.append("You see metadata and the results of frequency tables and descriptive statistics ")
            .append("of ONE variable of an unfiltered data set opened from a library — never ")
            .append("row values, filter conditions, SQL results, or the row count of a filtered ")
            .append("or derived table.");
        break;
      case NONE:
        sb.append("You see metadata only: library and data set names and labels, variable ")
            .append("attributes, and the row count of an unfiltered data set opened from a ")
            .append("library — never a value, a statistic, a filter condition, a SQL result or ")
            .append("the row count of a filtered or derived table.");
        break;
      default:
        break;
    }
    // The "can still" and hidden-tab sentences only apply below ALL; at ALL only the switched-off
    // list is added.
    if (restricted())
    {
      // tell the model what it can still do for the user and how to handle the rest
      String still = canStillClause();
      if (!still.isEmpty())
      {
        sb.append(" You can still ").append(still).append(" for the user: the user sees the ")
            .append("results in the application, you get only whether the action succeeded.");
      }
      sb.append(" Tell the user when a question needs data you cannot see.")
          .append(" Some tabs are not accessible to you; they are counted, not listed.");
    }
    if (!off.isEmpty())
    {
      sb.append(" Switched off: ").append(String.join(", ", off))
          .append(" — the tools of these features are not available.");
    }
    return sb.toString();
  }
}

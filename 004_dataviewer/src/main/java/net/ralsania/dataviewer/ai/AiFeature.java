package net.ralsania.dataviewer.ai;

import java.util.Locale;

/**
 * Execution features of the assistant, the fundament of the feature switches. The path is
 * derivable ({@link #PATH_PREFIX} + key); {@link AiConfig} registers a
 * {@link net.ralsania.config.BooleanConfigElement} for every entry (default {@code true}).
 * The voice feature has no tools.
 *
 * @see AiConfig#feature(AiFeature)
 */
public enum AiFeature
{
  /** Navigation: libraries, tabs, columns, sorting. */
  NAVIGATE("navigate", "Navigate (libraries, tabs, columns, sorting)"),
  /** Filters. */
  FILTER("filter", "Filter"),
  /** Find in a table. */
  FIND("find", "Find in a table"),
  /** Sample rows. */
  SAMPLE("sample", "Sample rows"),
  /** SQL queries. */
  SQL("sql", "SQL"),
  /** Statistics. */
  STATISTICS("statistics", "Statistics"),
  /** Derived tables: merge, transpose, compare. */
  DERIVE("derive", "Derived tables (merge, transpose, compare)"),
  /** Charts. */
  CHARTS("charts", "Charts"),
  /** Validation. */
  VALIDATION("validation", "Validation"),
  /** Voice input; no tool. */
  VOICE("voice", "Voice input");

  /** Prefix of the feature switch paths. */
  public static final String PATH_PREFIX = "ai.features.";

  private final String key;
  private final String label;

  AiFeature(final String aKey, final String aLabel)
  {
    key = aKey;
    label = aLabel;
  }

  /** Relative path below {@code ai.features.}. */
  public String key()
  {
    return key;
  }

  /** Full project-relative path of the switch of this feature. */
  public String path()
  {
    return PATH_PREFIX + key;
  }

  /** Display label of the switch on the settings page. */
  public String label()
  {
    return label;
  }

  /** Lower-case key, used when listing switched-off features. */
  @Override
  public String toString()
  {
    // Keys are already lower case, so this returns the key unchanged; it is the text listed under
    // "Switched off" in promptParagraph.
    return key.toLowerCase(Locale.ROOT);
  }
}

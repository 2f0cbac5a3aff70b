package net.ralsania.dataviewer.ui.tableview;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.dataviewer.ui.UIHelper;

import org.jspecify.annotations.Nullable;

/**
 * Formats the {@code format.*} entries of the dataset metadata for the info strip of the member
 * panel. {@code null} means no strip is shown because there are no {@code format.*} entries.
 */
public final class FormatInfoStrip {

  /**
   * The text for the strip line, its tooltip (HTML) and whether a dictionary entry is present.
   */
  public record FormatInfo(String text, String tip, boolean dictionary) {}

  /** The meta data key suffix of the format label, shown without its prefix first. */
  private static final String LABEL = "format.label".substring("format.".length());

  private FormatInfoStrip() {}

  /**
   * An info strip for the entire dataset format.
   *
   * @param aMeta
   *          the dataset meta data
   * @return the strip or null if there are no format entries
   */
  public static @Nullable FormatInfo of(@Nullable DataTableMeta aMeta) {
    if (aMeta == null) {
      return null;
    }
    Map<String, String> entries = new LinkedHashMap<>();
    for (String key : aMeta.getMetaDataKeys()) {
      // Only keys starting with "format." are kept, stored without that prefix in metadata order.
      if (key != null && key.startsWith("format.")) {
        String value = value(aMeta, key);
        // Blank values count as missing, so a key with only a blank value shows no strip.
        if (value != null) {
          entries.put(key.substring("format.".length()), value);
        }
      }
    }
    // No format entries means no strip is shown.
    if (entries.isEmpty()) {
      return null;
    }
    String name = Objects.requireNonNullElse(aMeta.getName(), "");
    StringBuilder text = new StringBuilder("Format ").append(name);
    String label = entries.get(LABEL);
    if (label != null) {
      // With name "F1" and label "Sex" the text starts "Format F1 — Sex".
      text.append(" — ").append(label);
    }
    appendPart(text, "NCI Code", entries.get("nciCode"));
    appendPart(text, "Standard", standard(entries));
    appendPart(text, "Dictionary", dictionary(entries));
    appendPart(text, "Level", entries.get("dictionaryLevel"));
    appendPart(text, "Status", entries.get("dictionaryStatus"));
    appendPart(text, "Extended Values", entries.get("extendedValues"));
    StringBuilder tip = new StringBuilder("<html><b>Format:</b> ")
        .append(UIHelper.escapeHtml(name, true)).append("<br/>");
    // The tooltip lists every format entry, including those already in the text line.
    entries.forEach((key, value) -> tip.append("<b>").append(UIHelper.escapeHtml(displayName(key), false))
        .append(":</b> ").append(UIHelper.escapeHtml(value, true)).append("<br/>"));
    tip.append("</html>");
    // The dictionary flag is true only when a non-blank dictionary entry exists.
    return new FormatInfo(text.toString(), tip.toString(),
        entries.containsKey("dictionary"));
  }

  /**
   * The status line text beneath the info strip.
   *
   * @param aMeta
   *          the dataset meta data
   * @param aNoDictionaryFormats
   *          a note that takes precedence when given, or {@code null}
   * @return the text or null when nothing applies
   */
  public static @Nullable String storeNote(DataTableMeta aMeta,
      @Nullable String aNoDictionaryFormats) {
    // A given note wins even over a missing dictionary.
    if (aNoDictionaryFormats != null) {
      return aNoDictionaryFormats;
    }
    // Only the exact value "no" asks to install the dictionary.
    return "no".equals(value(aMeta, "format.dictionaryInstalled"))
        ? installHint(aMeta)
        : null;
  }

  /**
   * The note telling to install the dictionary used by the dataset.
   *
   * @param aMeta
   *          the dataset meta data
   * @return the note text
   */
  public static String installHint(DataTableMeta aMeta) {
    String dictionary = value(aMeta, "format.dictionary");
    String version = value(aMeta, "format.dictionaryVersion");
    // A version without a dictionary name is dropped, as it names nothing.
    String name = dictionary == null
        ? "the dictionary"
        : version == null ? dictionary : dictionary + " " + version;
    return "install " + name + " into the dictionary store of the server that opened this library";
  }

  private static @Nullable String standard(Map<String, String> aEntries) {
    String standard = aEntries.get("standard");
    boolean nonStandard = "Yes".equals(aEntries.get("nonStandard"));
    if (standard == null) {
      // With only nonStandard "Yes", the part reads "non-standard".
      return nonStandard ? "non-standard" : null;
    }
    return nonStandard ? standard + " (non-standard)" : standard;
  }

  private static @Nullable String dictionary(Map<String, String> aEntries) {
    String dictionary = aEntries.get("dictionary");
    String version = aEntries.get("dictionaryVersion");
    if (dictionary == null) {
      // Without a dictionary name the part shows just the version, or is left out when both are
      // missing.
      return version;
    }
    return version == null ? dictionary : dictionary + " " + version;
  }

  private static void appendPart(StringBuilder aText, String aName, @Nullable String aValue) {
    if (aValue != null) {
      aText.append(" · ").append(aName).append(' ').append(aValue);
    }
  }

  /**
   * The capitalized display name of a meta data key suffix ({@code nciCode} → {@code NCI Code}).
   *
   * @param aKey
   *          the key suffix
   * @return the display name
   */
  static String displayName(String aKey) {
    // Known keys get fixed names; any other key is split at upper-case letters.
    if (LABEL.equals(aKey)) {
      return "Label";
    }
    if ("oid".equals(aKey)) {
      return "OID";
    }
    if ("nciCode".equals(aKey)) {
      return "NCI Code";
    }
    if ("sasFormatName".equals(aKey)) {
      return "SAS Format Name";
    }
    if ("standardOid".equals(aKey)) {
      return "Standard OID";
    }
    if ("dictionaryType".equals(aKey)) {
      return "Dictionary Type";
    }
    if ("dictionaryLevel".equals(aKey)) {
      return "Level";
    }
    if ("dictionaryLabels".equals(aKey)) {
      return "Labels";
    }
    if ("dictionaryStatus".equals(aKey)) {
      return "Status";
    }
    if ("dictionaryInstalled".equals(aKey)) {
      return "Installed";
    }
    StringBuilder sb = new StringBuilder();
    // For example "extendedValues" becomes "Extended Values"; a run of capitals like "xmlID"
    // becomes "Xml I D".
    for (int i = 0; i < aKey.length(); i++) {
      char c = aKey.charAt(i);
      if (i == 0) {
        sb.append(Character.toUpperCase(c));
      } else if (Character.isUpperCase(c)) {
        sb.append(' ').append(c);
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  private static @Nullable String value(DataTableMeta aMeta, String aKey) {
    Object v = aMeta.getMetaData(aKey);
    if (v == null) {
      return null;
    }
    String s = v.toString();
    // Blank values are treated like missing ones.
    return s.isBlank() ? null : s;
  }
}

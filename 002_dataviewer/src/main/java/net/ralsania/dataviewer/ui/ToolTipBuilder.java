package net.ralsania.dataviewer.ui;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTableColumnMeta;
import net.ralsania.datatable.MetaColumnList;
import net.ralsania.datatable.MetaTable;
import net.ralsania.datatable.condition.ConditionTrue;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.help.URIBuilder;
import net.ralsania.datatable.manager.Feature;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IFormatCatalogRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.report.MemberFindingReport;
import net.ralsania.datatable.report.RowFindingSlab;
import net.ralsania.datatable.report.ValidationFinding;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.dataviewer.ui.tableview.UiTableCellRenderer;
import net.ralsania.dataviewer.ui.tableview.UiTableHeaderCellRenderer;

import org.jspecify.annotations.Nullable;

public class ToolTipBuilder {
	  private static final System.Logger LOGGER = System.getLogger(ToolTipBuilder.class.getName());

	  private static final String MSG_LABEL="Label";
	  static final String MSG_NO_DICTIONARY_FORMATS =
	      "the server that opened this library does not resolve dictionary formats";

	  /**
	   * The indent a format section gets below a column, in non-breaking spaces.
	   */
	  public static final String FORMAT_INDENT = "&nbsp;&nbsp;&nbsp;&nbsp;";

	  private static final String MSG_VALUE="Value";

    /** Size text used when the byte count is not known at display time. */
	  public static final String SIZE_UNKNOWN = "unknown";

    /** bytes per binary-size unit (powers of 1024). */
	  public static final long KB = 1024L;
	  public static final long MB = KB * KB;
	  public static final long GB = MB * KB;
	  public static final long TB = GB * KB;

    /** milliseconds per wall-clock unit. */
	  public static final long SECOND = 1000;
	  public static final long MINUTE = 60 * SECOND;
	  public static final long HOUR = 60 * MINUTE;

	  /**
	   * DecimalFormat keeps mutable state, so each thread gets its own instance rather than
	   * sharing one.
	   */
	  private static final ThreadLocal<DecimalFormat> ROW_NUM_FORMAT = ThreadLocal.withInitial(() -> {
    DecimalFormat df = new DecimalFormat("#,###");
    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
    // A space is used as the grouping separator regardless of the default locale, so 1234567
    // becomes "1 234 567".
    symbols.setGroupingSeparator(' ');
    df.setDecimalFormatSymbols(symbols);
    return df;
  });

	  /**
	   * Both patterns render in the system default time zone, so the same instant can show a
	   * different date on another machine.
	   */
	  private static final DateTimeFormatter ISO8601DT =
	      DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneId.systemDefault());

	  private static final DateTimeFormatter ISO8601D =
	      DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault());

  /**
   * Displayed when a row total is unknown, so the tool tip never presents {@code -1}.
   */
	  public static final String ROWS_NOT_COUNTED = "not yet counted";

  /**
   * Formats a row number with space as group separator, e.g. 1 234 567.
   *
   * @param aRowNumber the row number to format
   * @return the formatted row count
   */

  public static String buildRowNumberString(long aRowNumber) {
    return ROW_NUM_FORMAT.get().format(aRowNumber);
  }

  /**
   * Builds a row-count line that honours the unknown-total contract: a count of
   * {@code < 0} means "not yet counted", never the bogus figure {@code -1}. When
   * the total differs from the shown count it is added behind ("rows of total").
   * The segment is omitted when they coincide or both are unknown.
   *
   * @param aRows  the row count currently shown
   * @param aTotal the full row count, or {@code -1} when unknown
   * @return the row-count line to display
   */
  public static String rowsText(long aRows, long aTotal) {
		    // A negative shown count becomes the "not yet counted" text and never a figure.
		    String rows = (aRows < 0) ? ROWS_NOT_COUNTED : buildRowNumberString(aRows);
    // A single segment is returned when both counts are equal or both are negative. So (5, 5)
    // gives "5" and (-1, -1) gives "not yet counted".
    if (aRows == aTotal || (!(aTotal >= 0 || aRows >= 0))) {
      return rows;
    }
    // A known shown count with an unknown total gives, for example, "5 of not yet counted".
    if (aTotal < 0) {
		      return rows + " of " + ROWS_NOT_COUNTED;
    }
    // (-1, 10) gives "not yet counted of 10", and (1234, 5000) gives "1 234 of 5 000".
    return rows + " of " + buildRowNumberString(aTotal);
  }

  /**
   * Formats a millisecond timestamp as an ISO 8601 date and time or date only.
   *
   * @param aTime    the timestamp in milliseconds
   * @param aAddTime whether to include the time of day
   * @return the formatted timestamp
   */
  public static String formatDateTime(long aTime, boolean aAddTime) {
		    Instant instant = Instant.ofEpochMilli(aTime);
		    return (aAddTime ? ISO8601DT : ISO8601D).format(instant);
  }

  /**
   * Builds a human readable description for a size of byte.
   *
   * @param aSize      the byte count, or {@code -1} when unknown
   * @param aLongVersion whether to append the size in byte
   * @return the human readable size, {@link #SIZE_UNKNOWN} when negative
   */
  public static final String buildSizeString(long aSize, boolean aLongVersion) {
    // Any negative value counts as unknown, not only -1.
    if (aSize < 0) {
      return SIZE_UNKNOWN;
    }
    StringBuilder sb = new StringBuilder();
		    String postFix = null;
		    long divisor = 0;
    // The thresholds are strict, so exactly 1024 bytes stays "1024 Byte" and exactly one MB is
    // shown as "1024.00 KB".
    if (aSize > TB) {
      postFix = "TB";
      divisor = TB;
    } else if (aSize > GB) {
      postFix = "GB";
      divisor = GB;
    } else if (aSize > MB) {
      postFix = "MB";
      divisor = MB;
    } else if (aSize > KB) {
      postFix = "KB";
      divisor = KB;
    }
		    boolean isRounded = false;
    if (divisor != 0) {
		      double size = aSize;
      // This rounds to two decimals in the chosen unit. For example, 1536 bytes gives 153600 /
      // 1024 = 150, which is shown as "1.50 KB".
      size = Math.round((size * 100) / divisor) / 100.0;
      isRounded = true;
      sb.append(new DecimalFormat("0.00").format(size)).append(" ").append(postFix);
    } else {
      sb.append(aSize).append(" Byte");
    }
    // The exact byte count is added only when a unit was applied, so a plain byte figure is never
    // repeated.
    if (isRounded && aLongVersion) {
      sb.append(" (").append(aSize).append(" Byte)");
    }
    return sb.toString();
  }

  /**
   * Builds a time string in hours/minutes/seconds/milliseconds.
   *
   * @param aTime the duration in milliseconds
   * @return the human readable duration
   */
  public static final String buildTimeString(long aTime) {
    StringBuilder sb = new StringBuilder();
    long restTime = aTime;
		    boolean hasHours = false;
		    boolean hasMinutes = false;
    // The duration is split from the largest unit down. Once hours are present, seconds and
    // milliseconds are dropped, so 3 723 000 ms gives "1h 2min".
    if (restTime >= HOUR) {
		      long hours = (restTime / HOUR);
      restTime -= hours * HOUR;
      hasHours = true;
      sb.append(hours).append("h ");
    }
    if (restTime >= MINUTE) {
		      long minutes = (restTime / MINUTE);
      restTime -= minutes * MINUTE;
      sb.append(minutes).append("min ");
      hasMinutes = true;
    }
    // Only two units of precision are kept: hours with minutes, or minutes with seconds.
    if (hasHours) {
      return sb.toString().trim();
    }
    if (restTime >= SECOND) {
		      long seconds = (restTime / SECOND);
      restTime -= seconds * SECOND;
      sb.append(seconds).append("s ");
    }
    // With minutes present, the leftover milliseconds are not shown, so 61 500 ms gives "1min 1s".
    if (hasMinutes) {
      return sb.toString().trim();
    }
    // Zero or a negative duration falls through every branch and yields an empty string.
    if (restTime > 0) {
      sb.append(restTime).append("ms");
    }
    return sb.toString().trim();
  }

  public static String buildUriString(String aUriString) {
    return buildUriString(aUriString, Integer.MAX_VALUE);
  }

  /**
   * Renders a URI string for display, truncated to {@code aMaxLen} characters.
   * A {@code file} URI is still shown as its local path; anything else is shown
   * verbatim. Truncation keeps the start and end of the text around an ellipsis
   * so both the root and the file name stay visible. Short strings are returned
   * unchanged.
   *
   * @param aUriString the URI string, may be {@code null}
   * @param aMaxLen    the maximum length of the result (at least 1)
   * @return the display string, {@code "null"} when the input is {@code null}
   */
  public static String buildUriString(String aUriString, int aMaxLen) {
    if (aUriString == null) {
      return "null";
    }
		    String res = aUriString;
    try {
      URI uri = new URI(aUriString);
      return buildUriString(uri, aMaxLen);
    } catch (Exception e) {
      return shortenSmart(res, aMaxLen);
    }
  }

  public static String buildUriString(URI aUri) {
    return buildUriString(aUri, Integer.MAX_VALUE);
  }

  /**
   * Renders a URI for display, truncated to {@code aMaxLen} characters. A
   * {@code file} URI is shown as its local path — a URI fragment is kept behind the
   * path, since it is navigation within the file, not part of the file's identity —
   * and anything else is shown verbatim. Truncation keeps the start and end
   * of the text around an ellipsis so both the root and the file name stay visible;
   * short strings are returned unchanged.
   *
   * @param aUri    the URI, may be {@code null}
   * @param aMaxLen the maximum length of the result (at least 1)
   * @return the display string, {@code "null"} when the URI is {@code null}
   */
  public static String buildUriString(@Nullable URI aUri, int aMaxLen) {
    if (aUri == null) {
      return "null";
    }
		    String res = aUri.toString();
    File f = localFile(aUri);
    if (f != null) {
        res = f.getPath();
      // The fragment is re-added after the path, because localFile strips it before mapping.
      if (!CDT.isBlankOrNull(aUri.getFragment())) {
        res += "#" + aUri.getFragment();
      }
    }
    return shortenSmart(res, aMaxLen);
  }

  /**
   * Shortens a display string to at most {@code aMaxLen} characters. Keeps the
   * start and end of the text and inserts an ellipsis in the middle, so both the
   * root of a path and the file name survive. The cut is placed on a path
   * separator wherever possible so no segment is broken: the start ends on one
   * and the end begins right after one, so Windows paths get {@code \} and
   * everything else {@code /}.
   *
   * @param aText   the text to shorten
   * @param aMaxLen the maximum length of the result (at least 1)
   * @return the text, possibly shortened
   */
  static String shortenSmart(String aText, int aMaxLen) {
    // Text that already fits is returned as it stands, including short URIs.
    if (aText.length() <= aMaxLen) {
      return aText;
    }
    // With no room for anything else, the result is the ellipsis alone.
    if (aMaxLen <= 1) {
        return "…";
    }
		    // Backslash is the separator only when the text has no slash at all, so mixed text is
		    // cut on '/'.
		    char sep = (aText.indexOf('/') < 0 && aText.indexOf('\\') >= 0) ? '\\' : '/';
		    int schemeEnd = aText.indexOf("://");
		    int prefixEnd = schemeEnd >= 0 ? aText.indexOf(sep, schemeEnd + 3)
        : aText.indexOf(sep, aText.charAt(0) == sep ? 1 : 0);
    // A prefix is used only if at least one character follows its separator; otherwise the text is
    // cut from the right.
    if (prefixEnd >= 0 && prefixEnd < aText.length() - 1) {
          String prefix = aText.substring(0, prefixEnd);
        String[] segments = aText.substring(prefixEnd + 1).split(Pattern.quote(String.valueOf(sep)));
		      // The prefix is tried first. For example, "/home/u/data/file.csv" with a limit of 15
		      // fails here, because "/home/…/file.csv" is 16 characters long.
		      String withPrefix = middleCut(prefix, segments, sep, aMaxLen);
      if (withPrefix != null) {
        return withPrefix;
      }
		      // Without the prefix, the same example yields "…/data/file.csv" (15 characters).
		      String tailOnly = middleCut("", segments, sep, aMaxLen);
      if (tailOnly != null) {
        return tailOnly;
      }
    }
      // As a last resort, the final aMaxLen - 1 characters are kept behind the ellipsis, even if
      // that splits a segment.
      return "…" + aText.substring(aText.length() - (aMaxLen - 1));
  }

  /**
   * Builds the longest "{@code prefix/…/lastSegments}" string that fits into
   * {@code aMaxLen}, growing the tail from the right and cutting only on a
   * separator. Returns {@code null} when even the bare tail does not fit.
   */
  private static @Nullable String middleCut(String aPrefix, String[] aSegments, char aSep, int aMaxLen) {
	    // The base ends in a separator, so the kept tail always starts at a segment boundary.
	    String base = (aPrefix.isEmpty() ? "" : aPrefix + aSep) + "…" + aSep;
	    // The last segment (the file name) must fit whole, or null is returned so the caller can
	    // try a shorter layout.
	    String candidate = base + aSegments[aSegments.length - 1];
    if (candidate.length() > aMaxLen) {
      return null;
    }
    // Segments are added leftwards one at a time. The first one that overflows stops the loop, and
    // the last fitting candidate is kept.
    for (int i = aSegments.length - 2; i >= 0; i--) {
		      StringBuilder longer = new StringBuilder(base);
      for (int j = i; j < aSegments.length; j++) {
        longer.append(aSegments[j]);
        if (j < aSegments.length - 1) {
          longer.append(aSep);
        }
      }
      if (longer.length() > aMaxLen) {
        break;
      }
		      candidate = longer.toString();
    }
    return candidate;
  }

  /**
   * The local file a URI denotes, or {@code null} when the scheme is not
   * {@code file:}, the URI is opaque, or the URI cannot be mapped to a local file.
   * <p>
   * The fragment is stripped first because it is not part of the file's identity;
   * mapping with {@link Path#of(URI)} directly would fail on it instead of
   * resolving the file.
   *
   * @param aUri the URI
   * @return the resolved local file, or {@code null} when not applicable
   */
  private static @Nullable File localFile(URI aUri) {
    // Opaque "file:" URIs and other schemes have no path to map, so they are rejected before
    // Path.of is tried.
    if (!"file".equalsIgnoreCase(aUri.getScheme()) || aUri.isOpaque()) {
      return null;
    }
    try {
		      // The fragment is removed so that Path.of accepts the URI.
		      return Path.of(URIBuilder.from(aUri).fragment(null).buildSilent()).toFile();
    } catch (IllegalArgumentException | FileSystemNotFoundException | IllegalStateException e) {
      return null;
    }
  }

    /**
     * This holds the growing document. It always starts with "<html>", and build() never leaves
     * the closing tag in it.
     */
    private final StringBuilder sb = new StringBuilder();

    public ToolTipBuilder() {
        sb.append("<html>");
    }

  /**
   * Appends raw user supplied text, escaped so it cannot become markup. Use this
   * for values that are shown verbatim in the tool tip; the overloads below escape
   * their labels and values themselves.
   *
   * @param aText the text to append, may be {@code null}
   * @return this builder
   */
  public ToolTipBuilder appendText(@Nullable String aText) {
    if (aText != null) {
      String htmlEscaped = UIHelper.escapeHtml(aText, true);
      sb.append(htmlEscaped);
    }
    return this;
  }

  /**
   * {@code "<b>name:</b> value"} followed by a line break. Name and value are
   * escaped.
   *
   * @param aName the label
   * @param aValue the value, {@code null} renders only the label
   * @return this builder
   */
        public ToolTipBuilder append(String aName, @Nullable Object aValue) {
            // The label is escaped with the second flag false, while values go through appendText
            // with true.
            sb.append("<b>").append(UIHelper.escapeHtml(aName,false)).append(":</b>");
            if (aValue != null) {
                sb.append(" ");
                // The value's toString() is escaped like user text, so values cannot inject
                // markup.
                appendText(aValue.toString());
            }
            sb.append("<br/>");
            return this;
    }

  /**
   * Like {@link #append(String, Object)} but renders nothing when the value is
   * {@code null} or blank, so optional details do not show an empty label.
   *
   * @param aName the label
   * @param aValue the value, may be {@code null} or a blank {@link String}
   * @return this builder
   */
  public ToolTipBuilder appendOpt(String aName, @Nullable Object aValue) {
    if (aValue == null) {
      return this;
    }
    // Only a blank String is skipped. Other objects with blank toString() still render.
    if (aValue instanceof String str && str.isBlank()) {
      return this;
    }
    return append(aName, aValue);
  }

  /**
   * Appends an optionally long URI. File entries are displayed as their local path
   * and, when requested, are checked against their file system for
   * information such as the size and last modification time.
   *
   * @param aName         the label
   * @param aValue        the URI, may be {@code null}
   * @param aAddFileAttribs whether to check a local URI against the file system
   * @return this builder
   */
  public ToolTipBuilder appendUri(String aName, @Nullable URI aValue, boolean aAddFileAttribs) {
    if (aValue == null) {
      // A null URI still shows its label with an empty value, unlike the appendUriOpt variants,
      // which show nothing.
      return append(aName, "");
    }

    String uriString = buildUriString(aValue);
    // The file system is touched only when asked and only for local file URIs.
    File f = aAddFileAttribs ? localFile(aValue) : null;
    if (f != null && f.exists()) {
      // Size is shown only for regular files. Directories still get their modification time.
      if (f.isFile()) {
        append("Size", buildSizeString(f.length(), true));
      }
      append("Last Modified", formatDateTime(f.lastModified(), true));
    }
    // The file attributes come before the URI line itself.
    return append(aName, uriString);
  }

  /**
   * As {@link #appendUri(String, URI, boolean)} for a textual URI: a value that does
   * not parse as a URI leaves the builder untouched instead of throwing.
   *
   * @param aName         the label
   * @param aValue        the URI text, may be {@code null} or malformed
   * @param aAddFileAttribs whether to check a local URI against the file system
   * @return this builder
   */
  public ToolTipBuilder appendUriOpt(String aName, @Nullable String aValue, boolean aAddFileAttribs) {
    if (aValue == null) {
      return this;
    }
    try {
      URI uri = new URI(aValue);
      return appendUri(aName, uri, aAddFileAttribs);
    } catch (URISyntaxException e) {
      return this;
    }
  }

  /**
   * Appends a URI exactly as {@link #appendUri(String, URI, boolean)}, or leaves the
   * builder untouched when it is {@code null}.
   *
   * @param aName         the label
   * @param aValue        the URI, may be {@code null}
   * @param aAddFileAttribs whether to check a local URI against the file system
   * @return this builder
   */
  public ToolTipBuilder appendUriOpt(String aName, @Nullable URI aValue, boolean aAddFileAttribs) {
    if (aValue == null) {
      return this;
    }
    return appendUri(aName, aValue, aAddFileAttribs);
  }

        public ToolTipBuilder append(ValidationFinding aIssue) {
            String ruleId = aIssue.getRuleId();
            // A missing severity is shown as NO_SEVERITY, so the parentheses are never empty.
            String severity = aIssue.getSeverity()!=null? aIssue.getSeverity().getJsonValue():NO_SEVERITY;
            String kind = aIssue.getKind()!=null?aIssue.getKind().getJsonValue():null;

            sb.append("<b>Finding:</b> ");
            if (!CDT.isBlankOrNull(ruleId)) {
                appendText(ruleId);
            }
            sb.append(" (");
            if (!CDT.isBlankOrNull(kind)) {
                // Kind and severity are escaped together as one text, for example "kind - NA".
                appendText(kind + " - " + severity);
            } else {
                appendText(severity);
            }
            sb.append(")");
            if (!CDT.isBlankOrNull(aIssue.getExecutability())) {
                appendText(" - "+aIssue.getExecutability());
            }
            if (!CDT.isBlankOrNull(aIssue.getSource())) {
                appendText(" - "+aIssue.getSource());
            }
            sb.append("<br/>");
            append("Message", aIssue.getMessage());
            RowFindingSlab slab = aIssue.getRows();
            List<String> names = aIssue.getVariableNames();
            // A finding on exactly one row lists its dimensions with their values. Several rows
            // get only a row list, and zero rows get neither.
            if (slab.rowCount() == 1) {
                int rowIdx = slab.rowIndexAt(0);
                // A negative row index means no row, so the Row line is omitted. Stored indices
                // are 0-based and shown 1-based.
                if (rowIdx >= 0) {
                    append("Row", rowIdx + 1);
                }
				for (int i = 0; i < names.size(); i++) {
					String name = names.get(i);
					// the by-key anchor columns identify the row itself, not useful dimensions
					if (!aIssue.getLocation().isHiddenAnchorIdentity(name)) {
						String value = slab.valueAt(0, i);
						if (value == null) {
							// A dimension with a null value is still named, with its position in
							// the variable list.
							appendNameOnly("[" + i + "]=" + name);
						} else {
							append("[" + i + "]=" + name, value);
						}
					}
				}
			} else if (slab.rowCount() > 1) {
				// name the rows as such, so the ranges are not read as columns of a single row
				sb.append("<b>Rows:</b> ").append(formatRowIndices(slab)).append("<br/>");
			}
            // Named columns are always listed without values, whatever the row count.
            for (String column : aIssue.getNamedColumns()) {
                appendNameOnly(column);
            }
            return this;
    }

  /**
   * Appends a dimension whose value the finding does not carry. It is named
   * regardless, marked as having no value.
   */
  private void appendNameOnly(String aName) {
      sb.append("<b>");
      appendText(aName);
      sb.append("</b> ").append("(no value)").append("<br/>");
  }

  /**
   * The affected rows as 1-based line references, with runs of consecutive rows
   * collapsed into a range ("1-3, 5, 7-9") so a contiguous block does not
   * become one line per row. Only the first {@link #MAX_ROW_ENTRIES} entries are
   * listed, so a finding over thousands of rows cannot blow up the tool tip; the
   * remaining rows are counted.
   */
  static String formatRowIndices(RowFindingSlab aSlab) {
    // Negative indices are dropped, and sorting with duplicates removed is required for the run
    // detection below. For example, {4, 0, 2, 1, 1} gives "1-3, 5".
    int[] rows = aSlab.rowIndicesStream()
      .filter(i -> i >= 0)
      .sorted()
      .distinct()
      .toArray();
    // When no valid row remains, a placeholder is shown instead of an empty line.
    if (rows.length==0) {
        return UIHelper.escapeHtml("(none)", true);
    }
	    StringBuilder sb = new StringBuilder();
	    int entries = 0;
		    int listed = 0;
	    // The loop stops after MAX_ROW_ENTRIES entries. A single entry can be a long range, so the
	    // count limits entries, not rows.
	    for (int start = 0; start<rows.length && entries<MAX_ROW_ENTRIES; ) {
		      int end = start;
      // This extends the run while the next index is exactly one higher.
      while (end + 1<rows.length && rows[end + 1]==rows[end] + 1) {
		        end++;
      }
      if (entries>0) {
        // After every ROW_ENTRIES_PER_LINE entries a line break follows the comma. Other entries
        // are joined with a non-breaking space so a range is not wrapped.
        sb.append(entries%ROW_ENTRIES_PER_LINE==0 ? ",<br/>" : ",&nbsp;");
      }
      appendRange(sb, rows[start], rows[end]);
      entries++;
      // The listed count adds up rows covered by ranges, so the "more rows" total is exact.
      listed += end - start + 1;
      start = end + 1;
    }
	    // For example, 25 isolated rows list 20 entries and end with "… and 5 more rows".
	    int more = rows.length - listed;
    if (more>0) {
      sb.append(UIHelper.escapeHtml(", … and " + more + (more==1 ? " more row" : " more rows"), true));
    }
    return sb.toString();
  }

	  private static void appendRange(StringBuilder sb, int aStart, int aEnd) {
    // Both ends are printed 1-based. A single row prints no range.
    sb.append(aStart + 1);
    if (aEnd>aStart) {
		      sb.append('-').append(aEnd + 1);
    }
  }

   public ToolTipBuilder append(DataTableMeta aMeta)
    {
    append("Name", aMeta.getName());
        append(MSG_LABEL, aMeta.getLabel());
        appendLine();
        append("Columns", aMeta.getColumnCount());
        // a negative count means unknown
        append("Rows", rowsText(aMeta.getRowCount(), aMeta.getTotalRowCount()));
        ICondition cond = aMeta.getCondition();
        DataTableOrder order = aMeta.getOrder();
        // The always-true condition and the empty order are shown as absent rather than spelled
        // out.
        if (ConditionTrue.TRUE.equals(cond)) {
            cond = null;
        }
        if (DataTableOrder.NO_ORDER.equals(order)) {
            order = null;
        }
        append("Condition", cond);
        append("Order", order != null ? OrderText.of(order) : null);
        appendLine();
        appendUriOpt("URI", aMeta.getTableURI(), true);
        appendLine();
        if (!CDT.isEmptyOrNull(aMeta.getMetaDataKeys())) {
			for (String key : aMeta.getMetaDataKeys()) {
				// Keys starting with "." are internal and never shown, and null keys are skipped.
				if ((key == null) || key.startsWith(".")) {
					continue;
				}
            Object val = aMeta.getMetaData(key);
            append(key, val);
        }
        }
        return this;
    }

    public ToolTipBuilder append(DataTableColumnMeta aColumn)
    {
        return append(aColumn, (net.ralsania.datatable.manager.IFormatRef) null);
    }

  /**
   * Appends a column, and where it displays in a format, that format's
   * reference data.
   *
   * @param aColumn the column
   * @param aFormat the format the column displays in, or {@code null} when it
   *                cannot be resolved against any catalog
   * @return this builder
   */
  public ToolTipBuilder append(DataTableColumnMeta aColumn, net.ralsania.datatable.manager.@Nullable IFormatRef aFormat) {
        append("Name", aColumn.getName());
        append(MSG_LABEL, aColumn.getLabel());
        String nt = aColumn.getNativeType();
        StringBuilder ts = new StringBuilder();
        ts.append(aColumn.getType());
        if (!CDT.isBlankOrNull(nt)) {
            ts.append(" (").append(nt).append(')');
        }
        append("Type", ts.toString());
        if (aColumn.getLength()>0) {
            append("Length", aColumn.getLength());
        }
        // the format in effect for display, with a notice when it cannot be resolved
        append("Format", formatLine(aColumn));
        // Format reference data is added only when the column actually has a display format set,
        // indented below the column.
        if (aFormat!=null && UiTableHeaderCellRenderer.isDisplayFormatSet(aColumn)) {
            appendFormatInfo(aFormat, FORMAT_INDENT);
        }
		Collection<String> mdKey = aColumn.getMetaDataKeys();
		if (!mdKey.isEmpty()) {
			appendLine();
			for (String key : mdKey) {
				if (key == null) {
					continue;
				}
          Object val = aColumn.getMetaData(key);
          // a key sequence of -1 means none and is not shown
          if (key.startsWith(".") || (key.equals("keySequence") && Integer.valueOf(-1).equals(val))
              || "displayFormatUnavailable".equals(key)) {
            continue;
          }
          // Blank or null metadata values are left out.
          appendOpt(key, val);
        }
      }
        return this;
    }

  /**
   * The Format tool tip line: the display format of the column, plus a "not available"
   * notice when that format could not be resolved. Exposed package-private for direct testing.
   *
   * @param aColumn the column
   * @return the display format, plus any unresolved-format notice
   */
  static @Nullable String formatLine(IDataTableColumnMeta aColumn) {
    String fmt = aColumn.getDisplayFormat();
    String reason = aColumn.getDisplayFormatUnavailableReason();
    // The notice is shown only when a format is set and a reason exists. A "NO_CATALOG" reason
    // gets the wording about missing definitions.
    if (reason != null && UiTableHeaderCellRenderer.isDisplayFormatSet(aColumn)) {
      String why = "NO_CATALOG".equals(reason)
          ? "not a built-in format of the data browser, and no format definitions are loaded for this table"
          : "not a built-in format of the data browser and not in any loaded catalog";
      return fmt + " is not available — " + why;
        }
    return fmt;
      }

  private String periodAsString(UiTableCellRenderer.PeriodEncoded aPeriod) {
		        StringBuilder buf = new StringBuilder();
        buf.append(aPeriod.prefix());
        String period = aPeriod.period();
	    for (int i=0; i<period.length(); i++) {
          // Each digit of the repeating period is followed by a combining overline character
          // (U+0305).
          buf.append(period.charAt(i)).append("\u0305");
        }
        return buf.toString();
    }

    public ToolTipBuilder append(DataTableColumnMeta aColumn, IDataValue aValue)
    {
      // A cleaned value that differs by identity is shown as approximate, with the exact value
      // beside it.
      IDataValue cleaned = DataValueSupport.getCleanedValue(aValue);
		      Object val = aValue.getValue();
      UiTableCellRenderer.PeriodEncoded periodEncoded = null;
      // Only Double values are checked for a repeating decimal period.
      if (val instanceof Double dbl) {
        periodEncoded = UiTableCellRenderer.encodePeriod(dbl);

            }
        // A periodic value is shown in period notation, with the exact double beside it.
        if (periodEncoded!=null) {
            append(MSG_VALUE, periodAsString(periodEncoded));
            append("Exact", aValue.getValue());
        } else if (cleaned != aValue) {
            append(MSG_VALUE, "≈" + cleaned.getValue());
            append("Exact", aValue.getValue());
        } else {
            append(MSG_VALUE, cleaned.getValue());
        }
      if (cleaned instanceof DataValueFormatted dvf) {
        // From here on the native value replaces the formatted one, so the type check below
        // compares against the underlying value.
        aValue = dvf.getNativeValue();
        // The formatted text is shown only when it differs from the native string form.
        if (!Objects.equals(dvf.getNativeValue().getValueAsString(), dvf.getFormattedValue())) {
            append("Formatted", dvf.getFormattedValue());
      }
        }
        // The value type is shown only when it differs from the column type.
        if (aColumn.getType()!=aValue.getType()) {
            append("Value Type", aValue.getType());
      }
        appendLine();
        append(aColumn);
        return this;
    }

    public ToolTipBuilder append(MetaTable aMetaData) {
        if (aMetaData != null) {
			for (String key : aMetaData.getMetaDataKeys()) {
            append(key, aMetaData.getMetaData(key));
        }
        }
        return this;
    }

    public ToolTipBuilder append(IDataTableLibraryRef aLibrary) {
        // Any failure is logged, and the lines appended so far stay in the tool tip.
        try {
            append("Name", aLibrary.getName());
            append(MSG_LABEL, aLibrary.getLabel());
            appendUriOpt("URI", aLibrary.getUri(), true);
            MetaTable mt = aLibrary.getMetaData();
            if (mt !=null) {
                appendLine();
                append(mt);
            }
        } catch (Exception ex) {
            LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
        }
        return this;
    }

    public ToolTipBuilder append(ILibraryMemberRef aMember) {
        append("Name", aMember.getName());
        appendOpt(MSG_LABEL, aMember.getLabel());
        // Failures while reading the manager, metadata or findings are logged at debug level,
        // keeping the partial tool tip.
        try {
			IDataTableManager dtm = aMember.getManager();
            appendUriOpt("URI", aMember.getUri(), true);
            appendLine();
            MetaTable mt = aMember.getMetaData();
            if (mt !=null) {
                append(mt);
                appendLine();
            }
            MemberFindingReport tfr = dtm.getFindings(aMember);
            appendFindingStats(tfr);
            if (tfr!=null) {
				// Findings without any variable in the member's columns are listed below, with a
				// horizontal rule before each one. At most 10 are shown, so the tool tip stays
				// bounded.
				MetaColumnList mcl = new MetaColumnList(false, dtm.getColumns(aMember).toList());
				tfr.getNoneRowFindings()
                    .filter(vf -> noVariableAvailable(vf, mcl))
                    .limit(10)
                    .forEach(vf -> appendLine().append(vf));
            }
        } catch (Exception ex) {
            LOGGER.log(System.Logger.Level.DEBUG, ex.getMessage(), ex);
        }
        return this;
    }

    /**
     * A finding with no variable names counts as having none available.
     */
    private boolean noVariableAvailable(ValidationFinding aValFinding, MetaColumnList aList) {
		for (String name : aValFinding.getLocation().getVariableNames()) {
			if (aList.indexForName(name) >= 0) {
				return false;
			}
		}
		return true;
    }

    public ToolTipBuilder appendFindingStats(@Nullable MemberFindingReport aFindings) {
        if (aFindings == null) {
            return this;
        }
		int rowFindings = aFindings.getRowFindingCount();
		int varFindings = aFindings.getVarFindingCount();
        append("Validation Findings", aFindings.getFindingCount());
        // Zero counts are not listed, only the overall total.
        if (rowFindings>0) {
            append("    on Rows", rowFindings);
        }
        if (varFindings>0) {
            append("    on Variable", varFindings);
        }
        return this;
    }

    public ToolTipBuilder append(IFormatCatalogRef aCatalog) {
        append("Name", "FORMATS");
        return this;
    }

  /**
   * Appends a format's descriptive reference data and, for formats carrying a value
   * mapping, the mapping summary. NCI-sourced fields (code, standard, dictionary and
   * its version) are appended when present. A format that is neither categorical nor
   * has mappings shows none of the mapping lines. Exposed for testing.
   *
   * @param aFormat the format to describe
   * @return this builder
   */
  public ToolTipBuilder append(net.ralsania.datatable.manager.IFormatRef aFormat) {
    // A categorical format shows the mapping lines even when its mapping count is 0.
    boolean mapped = aFormat.isCategorical() || aFormat.getMappingsCount() > 0;
    if (mapped) {
      append("Values", aFormat.getMappingsCount());
    }
    appendFormatInfo(aFormat, "");
    if (mapped) {
      boolean realMapping = aFormat.isRealMapping();
      append("Real Mapping", realMapping ? "Yes" : "No");
    }
    return this;
  }

  /**
   * Appends a format's descriptive reference data, each line prefixed by
   * {@code aIndent} (the column tool tip uses {@link #FORMAT_INDENT}, a format's
   * own tool tip uses none). Nothing is appended for a line whose data is missing,
   * so a format without a definition shows no empty line. Escaping is left to
   * {@link #append(String, Object)}.
   *
   * @param aFormat the format to describe
   * @param aIndent the prefix of every line
   */
  private void appendFormatInfo(net.ralsania.datatable.manager.IFormatRef aFormat, String aIndent) {
    appendOptIndented(aIndent, "Display Name", aFormat.getMetaData("displayName"));
    appendOptIndented(aIndent, MSG_LABEL, aFormat.getLabel());
    appendOptIndented(aIndent, "NCI Code", aFormat.getMetaData("nciCode"));
    appendOptIndented(aIndent, "Standard", standardLine(aFormat));
    appendOptIndented(aIndent, "Dictionary", dictionaryLine(aFormat));
    appendOptIndented(aIndent, "Level", aFormat.getMetaData("dictionaryLevel"));
    appendOptIndented(aIndent, "Labels", aFormat.getMetaData("dictionaryLabels"));
    appendOptIndented(aIndent, "Status", dictionaryStatusLine(aFormat));
  }

  /**
   * The dictionary status line of a format: an explicit {@code dictionaryStatus} is
   * shown as it stands, a dictionary format on a server without dictionary format
   * support reports that limitation, and anything else shows nothing.
   */
  static @Nullable String dictionaryStatusLine(net.ralsania.datatable.manager.IFormatRef aFormat) {
    String status = aFormat.getMetaData("dictionaryStatus");
    // An explicit status takes precedence. Otherwise only dictionary formats can get the server
    // note.
    if (status != null) {
      return status;
    }
    if (aFormat.getMetaData("dictionary") == null) {
      return null;
    }
    return noDictionaryFormatsNote(aFormat.getManager());
}


  /**
   * The note for a server whose dictionary definitions cannot be resolved.
   */
  public static @Nullable String noDictionaryFormatsNote(
			      net.ralsania.datatable.manager.@Nullable IDataTableManager aManager) {
    // A null manager gives no note, so an unresolved server is not reported as lacking support.
    if (aManager != null && !FeatureGate.isSupported(aManager, Feature.DICTIONARY_FORMATS)) {
      return MSG_NO_DICTIONARY_FORMATS;
}
    return null;
}

  /**
   * The standard line: the {@code standard} metadata, plus a non-standard marker
   * when the {@code nonStandard} metadata is {@code "Yes"}. Shows the marker
   * alone when a non-standard format carries no standard name. Exposed for testing.
   */
  static @Nullable String standardLine(net.ralsania.datatable.manager.IFormatRef aFormat) {
    String standard = aFormat.getMetaData("standard");
    boolean nonStandard = "Yes".equals(aFormat.getMetaData("nonStandard"));
    // Without a standard name, a non-standard format shows the marker alone.
    if (standard == null) {
      return nonStandard ? "non-standard" : null;
		    }
    return nonStandard ? standard + " (non-standard)" : standard;
  }

  /**
   * The dictionary line: the dictionary name and its version ("CDISC 3.2" from the
   * two separate metadata rows "CDISC" + "3.2"); a version without a dictionary is
   * shown as stated. Exposed for testing.
   */
  static @Nullable String dictionaryLine(net.ralsania.datatable.manager.IFormatRef aFormat) {
    String dictionary = aFormat.getMetaData("dictionary");
    String version = aFormat.getMetaData("dictionaryVersion");
    // A version without a dictionary name is shown on its own, and both null give no line.
    if (dictionary == null) {
      return version;
    }
    return version == null ? dictionary : dictionary + " " + version;
  }

  private void appendOptIndented(String aIndent, String aName, @Nullable String aValue) {
    // Null or blank values add neither the indent nor the label.
    if (aValue == null || aValue.isBlank()) {
      return;
    }
    sb.append(aIndent);
    append(aName, aValue);
  }

  /**
   * Appends a horizontal rule, separating two logical parts of the tool tip.
   *
   * @return this builder
   */
        public ToolTipBuilder appendLine() {
            sb.append("<hr/>");
            return this;
    }

  /**
   * Appends already escaped HTML verbatim. Callers are responsible for the
   * content being markup they constructed themselves.
   *
   * @param aHtmlText HTML fragment to append
   * @return this builder
   */
  public ToolTipBuilder appendHtmlText(String aHtmlText) {
  // This text is not escaped.
  sb.append(aHtmlText);
  return this;
    }

  /**
   * Returns the accumulated fragments as the final HTML document; the builder
   * stays usable for further appends.
   *
   * @return the complete tool tip HTML, wrapped in {@code <html>}
   */
  public String build() {
  // The closing tag is appended only for the returned string and then cut off again, so repeated
  // build() calls and later appends both work.
  int oldLen = sb.length();
  String res = sb.append("</html>").toString();
  sb.setLength(oldLen);
  return res;
  }

  /**
   * How many row entries (single rows or ranges) a finding tool tip lists before
   * truncating with &hellip;.
   */
  static final int MAX_ROW_ENTRIES = 20;

  /**
   * How many row entries go on one line before a line break.
   */
  static final int ROW_ENTRIES_PER_LINE = 10;

  /**
   * The severity label shown in the finding tool tip when none was attached.
   */
  static final String NO_SEVERITY = "NA";
}

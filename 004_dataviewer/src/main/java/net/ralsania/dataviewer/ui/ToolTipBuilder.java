/*
 * Builds HTML tooltip markup for the data viewer, together with static helpers that format row
 * counts, byte sizes, durations, timestamps and URI or path strings. The path strings can be
 * shortened to a maximum length. An instance collects markup in one StringBuilder that starts with
 * "<html>", and every append method returns the builder so calls can be chained. The overloads for
 * table meta, column meta, cell values, libraries, members, findings and formats are all built
 * from the generic label/value append, appendOpt, appendUri and appendLine. build() adds the
 * closing tag to a copy only, so more content can still be appended afterwards.
 */
package net.ralsania.dataviewer.ui;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.MetaColumnList;
import net.ralsania.datatable.MetaTable;
import net.ralsania.datatable.condition.ConditionTrue;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.help.URIBuilder;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IFormatCatalogRef;
import net.ralsania.datatable.manager.IFormatRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.report.MemberFindingReport;
import net.ralsania.datatable.report.RowFindingSlab;
import net.ralsania.datatable.report.ValidationFinding;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.dataviewer.ui.tableview.UiTableCellRenderer;

import org.jspecify.annotations.Nullable;

public class ToolTipBuilder {

    /**
     * Used only by the library and member overloads, which log an exception and keep whatever was
     * appended before it.
     */
    private static final System.Logger LOGGER = System.getLogger(ToolTipBuilder.class.getName());


    /************************************************************
     * Messages *
     ************************************************************/
    private static final String MSG_LABEL = "Label";
    private static final String MSG_VALUE = "Value";

    /************************************************************
     * Attributes *
     ************************************************************/
    public static final long KB = 1024;
    /**
     * Binary units (multiples of 1024) that act as the thresholds and divisors in buildSizeString.
     */
    public static final long MB = 1024 * KB;
    public static final long GB = 1024 * MB;
    public static final long TB = 1024 * GB;

    /**
     * Millisecond units used by buildTimeString to split a duration into hours, minutes and
     * seconds.
     */
    public static final long SECOND = 1000;
    public static final long MINUTE = 60 * SECOND;
    public static final long HOUR = 60 * MINUTE;

    /**
     * Kept per thread because DecimalFormat holds mutable state and is not safe for concurrent
     * use. The grouping separator is a plain space, so 1234567 is written as "1 234 567".
     */
    private static final ThreadLocal<DecimalFormat> ROW_NUM_FORMAT = ThreadLocal.withInitial(() -> {
        var df = new DecimalFormat("#,###");
        var symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');
        df.setDecimalFormatSymbols(symbols);
        return df;
    });

    /**
     * Uses the system default time zone and prints no offset, so the text shows local wall-clock
     * time.
     */
    private static final java.time.format.DateTimeFormatter ISO8601DT =
            java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
            .withZone(java.time.ZoneId.systemDefault());

    private static final java.time.format.DateTimeFormatter ISO8601D =
            java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd")
            .withZone(java.time.ZoneId.systemDefault());

    /**
     * Formats with the thread-local grouping format, for example 2000 gives "2 000".
     */
    public static String buildRowNumberString(long aRowNumber) {
        return ROW_NUM_FORMAT.get().format(aRowNumber);
    }

    /**
     * aTime is epoch milliseconds. aAddTime chooses between date plus time and date only.
     */
    public static String formatDateTime(long aTime, boolean aAddTime) {
        java.time.Instant instant = java.time.Instant.ofEpochMilli(aTime);
        return (aAddTime ? ISO8601DT : ISO8601D).format(instant);
    }

    /**
     * The comparisons are strictly greater, so exactly 1024 stays "1024 Byte". 1536 picks KB, and
     * 1536*100/1024 = 150 rounds to 1.50, which gives "1.50 KB", or "1.50 KB (1536 Byte)" in the
     * long version. Zero and negative sizes fall through to plain bytes. The decimal separator
     * follows the default locale of DecimalFormat.
     */
    public static final String buildSizeString(long aSize, boolean aLongVersion) {
        var sb = new StringBuilder();
        String postFix = null;
        long divisor = 0;

        if( aSize > TB ) {
            postFix = "TB";
            divisor = TB;
        }
        else if( aSize > GB ) {
            postFix = "GB";
            divisor = GB;
        }
        else if( aSize > MB ) {
            postFix = "MB";
            divisor = MB;
        }
        else if( aSize > KB ) {
            postFix = "KB";
            divisor = KB;
        }

        boolean isRounded = false;
        if( divisor != 0 ) {
            double size = aSize;
            // Rounds to two decimals by rounding the value scaled by 100 to a whole number and
            // then dividing by 100.
            size = (Math.round(size * 100.0 / divisor)) / 100.0;
            isRounded = true;
            sb.append(new DecimalFormat("0.00").format(size)).append(" ").append(postFix);
        }
        else {
            sb.append(aSize).append(" Byte");
        }
        // The exact byte count is appended only when a unit was chosen, because the plain byte
        // form already shows it.
        if( isRounded && aLongVersion ) {
            sb.append(" (").append(aSize).append(" Byte)");
        }
        return sb.toString();
    }

    /**
     * aTime is in milliseconds, and only the two largest non-zero units are kept. 3723500 gives
     * "1h 2min" (the 3.5 s are dropped), 65000 gives "1min 5s" and 1500 gives "1s 500ms". The
     * comparisons are strict, so exactly 1000 gives "1000ms", exactly 3600000 gives "60min", and 0
     * gives an empty string.
     */
    public static final String buildTimeString(long aTime) {
        var sb = new StringBuilder();
        var restTime = aTime;
        var hasHours = false;
        var hasMinutes = false;

        // Get Hour
        if( restTime > HOUR ) {
            // Integer division takes the whole hours, and the remainder is carried on to the
            // smaller units.
            long hours = restTime / HOUR;
            restTime = restTime - hours * HOUR;
            hasHours = true;
            sb.append(hours).append("h ");
        }

        // Get Minutes
        if( restTime > MINUTE ) {
            long minutes = restTime / MINUTE;
            restTime = restTime - minutes * MINUTE;
            sb.append(minutes).append("min ");
            hasMinutes = true;
        }

        // Check for result
        if( hasHours ) {
            // Once hours are shown, seconds and milliseconds are left out.
            return sb.toString().trim();
        }

        // Get Seconds
        if( restTime > SECOND ) {
            long seconds = restTime / SECOND;
            restTime = restTime - seconds * SECOND;
            sb.append(seconds).append("s ");
        }

        // Check for result
        if( hasMinutes ) {
            // Once minutes are shown, milliseconds are left out.
            return sb.toString().trim();
        }

        // Rest
        if( restTime > 0 ) {
            sb.append(restTime).append("ms");
        }
        return sb.toString().trim();
    }

    public static String buildUriString(String aUriString) {
        return buildUriString(aUriString, Integer.MAX_VALUE);
    }

    /**
     * Tries to parse the text as a URI first. Any exception during parsing or conversion, such as
     * a syntax error or a file URI that File cannot accept, falls back to shortening the raw text.
     */
    public static String buildUriString(String aUriString, int aMaxLen) {
        if( aUriString == null ) {
            return "null";
        }
        String res = aUriString;
        try {
            URI uri = new URI(aUriString);
            return buildUriString(uri, aMaxLen);
        }
        catch( Exception e ) {
            return shortenSmart(res, aMaxLen);
        }
    }

    public static String buildUriString(URI aUri) {
        return buildUriString(aUri, Integer.MAX_VALUE);
    }

    /**
     * File URIs are shown as a local path, other schemes through their URI string. The scheme
     * check here ignores case.
     */
    public static String buildUriString(@Nullable URI aUri, int aMaxLen) {
        if( aUri == null ) {
            return "null";
        }
        String res;
        if( "file".equalsIgnoreCase(aUri.getScheme()) ) {
            // The fragment is removed before the File(URI) constructor because that constructor
            // rejects URIs that carry a fragment. The fragment is then added back after '#'.
            URI fileUri = URIBuilder.from(aUri).fragment(null).buildSilent();
            File f = new File(fileUri);
            res = f.getPath();
            if( !CDT.isBlankOrNull(aUri.getFragment()) ) {
                res += "#" + aUri.getFragment();
            }
        }
        else {
            res = aUri.toString();
        }
        return shortenSmart(res, aMaxLen);
    }

    /**
     * Shortens a path/URI string so that it fits in {@code aMaxLen} characters.
     *
     * <p>The separator char ({@code /} for URIs, {@code \ } for Windows paths) is detected from the
     * string itself. The part up to and including the root (scheme authority for URIs, drive letter
     * or leading separator for paths) is kept in full if possible. After the root, as many of the
     * deepest (rightmost) path segments as fit are kept - filename first, then proceeding
     * backwards 1 parent per step. Everything before the kept tail is replaced by a single
     * {@code …} (U+2026). If the root plus the filename would exceed the limit, the root is dropped
     * as well; as last resort only the end of the text is kept.</p>
     *
     * <p>Examples (separator {@code /}):
     * <ul>
     *   <li>{@code file:/tmp/foo.java} -> fits as-is</li>
     *   <li>{@code https://www.google.de/...../2026/06/x.ja} -> {@code https://www.google.de/…/06/x.ja}</li>
     *   <li>{@code smb://nas.example/share/.../a/b/file.csv} -> {@code smb://nas.example/…/a/b/file.csv}</li>
     *   <li>{@code C:\abcdef..\xyz} -> {@code C:\…\xyz}</li>
     * </ul></p>
     *
     * @param aText  the full text, never null
     * @param aMaxLen the target max. length, negative values possible
     * @return the shortened text
     */
    static String shortenSmart(String aText, int aMaxLen) {
        // With the Integer.MAX_VALUE limit of the one-argument overloads, every text comes back
        // unchanged.
        if( aText.length() <= aMaxLen ) {
            return aText;
        }
        // A limit of 0 or 1 leaves room for nothing but the ellipsis.
        if( aMaxLen <= 1 ) {
            return "…";
        }
        // determine separator char: follow the present one, default '/'
        char sep = (aText.indexOf('/') < 0 && aText.indexOf('\\') >= 0) ? '\\' : '/';

        // find the end of the root part (everything up to and including the root separator)
        var schemeEnd = aText.indexOf("://");
        var prefixEnd = (schemeEnd >= 0)
                ? aText.indexOf(sep, schemeEnd + 3)
                : aText.indexOf(sep, aText.charAt(0) == sep ? 1 : 0);
        // With no separator after the root, or only a final one, the result is the ellipsis plus
        // the last aMaxLen-1 characters, which totals exactly aMaxLen.
        if( prefixEnd < 0 || prefixEnd >= aText.length() - 1 ) {
            // no usable structure (e.g. single token or trailing separator only) - keep only the end
            return "…" + aText.substring(aText.length() - (aMaxLen - 1));
        }
        var prefix = aText.substring(0, prefixEnd);
        // String.split drops trailing empty strings, so "a/b/" gives [a, b]. Repeated separators
        // give empty segments in the middle.
        var segments = aText.substring(prefixEnd + 1).split(Pattern.quote(String.valueOf(sep)));

        // keep the prefix and as many trailing segments as fit
        var withPrefix = middleCut(prefix, segments, sep, aMaxLen);
        // The first try keeps the root, such as the scheme and host or the drive.
        if( withPrefix != null ) {
            return withPrefix;
        }
        // fall back: drop the root prefix as well and just cut in the middle (result starts with ...)
        var tailOnly = middleCut("", segments, sep, aMaxLen);
        // The second try drops the root but keeps as many trailing segments as fit, behind a
        // leading ellipsis.
        if( tailOnly != null ) {
            return tailOnly;
        }
        // last resort: keep only the end of the text
        return "…" + aText.substring(aText.length() - (aMaxLen - 1));
    }

    /**
     * Builds {@code aPrefix + "…" + last segments}. Starts with only the filename in the tail and adds
     * segments from the right as long as they fit into {@code aMaxLen}.
     *
     * @param aPrefix the already computed start part (e.g. {@code https://www.google.de} or {@code C:})
     * @param aSegments the path segments, filename last
     * @param aSep the separator char
     * @param aMaxLen the target max. length
     * @return the best fitting variant, or {@code null} if not even filename + ellipsis fit
     */
    private static @Nullable String middleCut(String aPrefix, String[] aSegments, char aSep, int aMaxLen) {
        // in the middle, put in the ... only
        var base = ((aPrefix.isEmpty() ? "" : aPrefix + aSep) + "…" + aSep);
        // Even the filename alone must fit after the base. If it does not, null sends the caller
        // on to the next fallback.
        var candidate = base + aSegments[ aSegments.length - 1 ];
        if( candidate.length() > aMaxLen ) {
            return null;
        }
        for( var i = aSegments.length - 2; i >= 0; i-- ) {
            var longer = new StringBuilder(base);
            for( var j = i; j < aSegments.length; j++ ) {
                longer.append(aSegments[j]);
                if( j < aSegments.length - 1 ) {
                    longer.append(aSep);
                }
            }
            if( longer.length() > aMaxLen ) {
                // Each step only adds characters, so the first tail that is too long ends the
                // search.
                break;
            }
            candidate = longer.toString();
        }
        return candidate;
    }

    /************************************************************
     * Build classes *
     ************************************************************/
    private final StringBuilder sb;

    /**
     * Opens the html element that build() closes. Everything appended in between becomes the
     * tooltip body.
     */
    public ToolTipBuilder() {
        this.sb = new StringBuilder();
        this.sb.append("<html>");
    }

    /**
     * Null text is ignored. All value text goes through UIHelper.escapeHtml, so callers can pass
     * raw strings.
     */
    public ToolTipBuilder appendText(@Nullable String aText) {
        if( aText != null ) {
            String htmlEscaped = UIHelper.escapeHtml(aText, true);
            this.sb.append(htmlEscaped);
        }
        return this;
    }

    /**
     * The name goes in as raw markup and is not escaped, so names must already be valid HTML. A
     * null value still writes the bold label, followed by the line break.
     */
    public ToolTipBuilder append(String aName, @Nullable Object aValue) {
        this.sb.append("<b>").append(aName).append(":</b>");
        if( aValue != null ) {
            this.sb.append(" ");
            appendText(aValue.toString());
        }
        this.sb.append("<br/>");
        return this;
    }

    /**
     * Skips null values and blank strings. Other objects are passed to append even when their
     * toString is empty.
     */
    public ToolTipBuilder appendOpt(String aName, @Nullable Object aValue) {
        if( aValue == null ) {
            return this;
        }
        if( aValue instanceof String str ) {
            if( str.isBlank() ) {
                return this;
            }
        }
        return append(aName, aValue);
    }

    /**
     * A null URI still shows the label with an empty value. For file URIs the size (regular files
     * only) and the last modified time come before the URI line. This scheme check is
     * case-sensitive, unlike the one in buildUriString.
     */
    public ToolTipBuilder appendUri(String aName, @Nullable URI aValue, boolean aAddFileAttribs) {
        if( aValue == null ) {
            return append(aName, "");
        }
        var uriString = ToolTipBuilder.buildUriString(aValue);
        String scheme = aValue.getScheme();
        if( "file".equals(scheme) ) {
            File f = new File(URIBuilder.from(aValue).fragment(null).buildSilent());
            if( aAddFileAttribs && f.exists() ) {
                if( f.isFile() ) {
                    append("Size", ToolTipBuilder.buildSizeString(f.length(), true));
                }
                append("Last Modified", ToolTipBuilder.formatDateTime(f.lastModified(), true));
            }
            return append(aName, uriString);
        }
        return append(aName, uriString);
    }

    /**
     * Text that does not parse as a URI adds nothing.
     */
    public ToolTipBuilder appendUriOpt(String aName, @Nullable String aValue, boolean aAddFileAttribs) {
        if( aValue == null ) {
            return this;
        }
        else {
            try {
                URI uri = new URI(aValue);
                return appendUri(aName, uri, aAddFileAttribs);
            }
            catch( URISyntaxException e ) {
                return this;
            }
        }
    }

    public ToolTipBuilder appendUriOpt(String aName, @Nullable URI aValue, boolean aAddFileAttribs) {
        if( aValue == null ) {
            return this;
        }
        return appendUri(aName, aValue, aAddFileAttribs);
    }

    /**
     * Writes a header of the form "Finding: <rule> (<kind> - <severity>) - <executability> -
     * <source>", where each blank part and its punctuation is left out. If only the severity is
     * present, it goes alone in the parentheses. A message line follows, and then the row details.
     */
    public ToolTipBuilder append(ValidationFinding aIssue) {
        var ruleId = aIssue.getRuleId();
        var severity = (aIssue.getSeverity() != null) ? aIssue.getSeverity().getJsonValue() : null;
        var kind = (aIssue.getKind() != null) ? aIssue.getKind().getJsonValue() : null;
        this.sb.append("<b>Finding:</b> ");
        if( !CDT.isBlankOrNull(ruleId) ) {
            appendText(ruleId);
        }
        if( !CDT.isBlankOrNull(severity) || !CDT.isBlankOrNull(kind) ) {
            this.sb.append(" (");
            if( !CDT.isBlankOrNull(kind) ) {
                appendText(kind);
                if( !CDT.isBlankOrNull(severity) ) {
                    appendText(" - " + severity);
                }
            }
            else {
                if( !CDT.isBlankOrNull(severity) ) {
                    appendText(severity);
                }
            }
            this.sb.append(")");
        }
        if( !CDT.isBlankOrNull(aIssue.getExecutability()) ) {
            appendText(" - " + aIssue.getExecutability());
        }
        if( !CDT.isBlankOrNull(aIssue.getSource()) ) {
            appendText(" - " + aIssue.getSource());
        }
        this.sb.append("<br/>");
        append("Message", aIssue.getMessage());

        // Rows part
        RowFindingSlab slab = aIssue.getRows();
        List<String> names = aIssue.getVariableNames();
        // With exactly one row, the row is shown 1-based (only when its index is not negative) and
        // each variable name is shown with the slab value in the matching column. With several
        // rows the indices are compressed into ranges. With no rows nothing is added.
        if( slab.rowCount() == 1 ) {
            // 1 row
            var rowIdx = slab.rowIndexAt(0);
            if( rowIdx >= 0 ) {
                append("Row", Integer.valueOf(rowIdx + 1));
            }
            for( int i = 0; i < names.size(); i++ ) {
                append("[" + i + "]=" + names.get(i), slab.valueAt(0, i));
            }
        }
        else if( slab.rowCount() > 1 ) {
            // >1 row
            append("Rows", formatRowIndices(slab));
        }
        return this;
    }

    /**
     * Negative indices are removed, and the rest are sorted, deduplicated and merged into runs of
     * consecutive numbers. For example [4, 0, 1, 2, 2, -1] becomes [0, 1, 2, 4], which prints as
     * "1-3, 5".
     */
    private static String formatRowIndices(RowFindingSlab aSlab) {
        var rows = aSlab.rowIndicesStream()
                .filter(rowIndex -> rowIndex >= 0)
                .sorted()
                .distinct()
                .toArray();
        // Reached when every index was negative.
        if( rows.length == 0 ) {
            return "(none)";
        }
        var sb = new StringBuilder();
        int rangeStart = rows[0];
        int rangeEnd = rows[0];
        for( int i = 1; i < rows.length; i++ ) {
            if( rows[i] == rangeEnd + 1 ) {
                rangeEnd = rows[i];
                continue;
            }
            appendRange(sb, rangeStart, rangeEnd);
            sb.append(", ");
            rangeStart = rows[i];
            rangeEnd = rows[i];
        }
        appendRange(sb, rangeStart, rangeEnd);
        return sb.toString();
    }

    /**
     * Converts 0-based indices to 1-based, and writes a single number when the run has length one.
     */
    private static void appendRange(StringBuilder sb, int aStart, int aEnd) {
        sb.append(aStart + 1);
        if( aEnd > aStart ) {
            sb.append('-').append(aEnd + 1);
        }
    }

    public ToolTipBuilder append(DataTableMeta aMeta) {
        append("Name", aMeta.getName());
        append(MSG_LABEL, aMeta.getLabel());
        appendLine();
        append("Columns", Integer.valueOf(aMeta.getColumnCount()));
        // When the two counts differ, both are shown, for example 1500 and 2000 give "1 500 of 2
        // 000".
        if( aMeta.getRowCount() != aMeta.getTotalRowCount() ) {
            var val = "%s of %s".formatted(ToolTipBuilder.buildRowNumberString(aMeta.getRowCount()),
                    ToolTipBuilder.buildRowNumberString(aMeta.getTotalRowCount()));
            append("Rows", val);
        }
        else {
            append("Rows", ToolTipBuilder.buildRowNumberString(aMeta.getRowCount()));
        }
        ICondition cond = aMeta.getCondition();
        DataTableOrder order = aMeta.getOrder();
        // The match-all condition and the no-order value are turned into null, so their lines show
        // the label without a value.
        if( ConditionTrue.TRUE.equals(cond) ) {
            cond = null;
        }
        if( DataTableOrder.NO_ORDER.equals(order) ) {
            order = null;
        }
        append("Condition", cond);
        append("Order", order);

        // URI
        appendLine();
        appendUriOpt("URI", aMeta.getTableURI(), true);

        // Dynamic meta data
        appendLine();
        // Keys that are null or start with "." are skipped. The key collection itself may be null
        // or empty.
        if( !CDT.isEmptyOrNull(aMeta.getMetaDataKeys()) ) {
            for( String key : aMeta.getMetaDataKeys() ) {
                if( key == null ) {
                    continue;
                }
                if( key.startsWith(".") ) {
                    continue;
                }
                append(key, aMeta.getMetaData(key));
            }
        }
        return this;
    }

    /**
     * The Type line holds the type, followed by the native type in parentheses when that is not
     * blank. Length is shown only when it is positive. The metadata key list is dereferenced
     * directly, so it must not be null.
     */
    public ToolTipBuilder append(DataTableColumnMeta aColumn) {
        append("Name", aColumn.getName());
        append(MSG_LABEL, aColumn.getLabel());
        var nt = aColumn.getNativeType();
        var ts = new StringBuilder();
        ts.append(aColumn.getType());
        if( !CDT.isBlankOrNull(nt) ) {
            ts.append(" (").append(nt).append(')');
        }
        append("Type", ts.toString());
        if( aColumn.getLength() > 0 ) {
            append("Length", Integer.valueOf(aColumn.getLength()));
        }
        append("Format", aColumn.getDisplayFormat());

        var mdKey = aColumn.getMetaDataKeys();
        if( !mdKey.isEmpty() ) {
            appendLine();

            for( String key : mdKey ) {
                if( key == null ) {
                    continue;
                }
                Object val = aColumn.getMetaData(key);
                if( key.startsWith(".") ) {
                    continue;
                }
                // Integer.valueOf(-1).equals only matches an Integer -1, so a Long -1 would still
                // be shown.
                if( key.equals("keySequence") && Integer.valueOf(-1).equals(val) ) {
                    continue;
                }
                // appendOpt also drops null and blank values.
                appendOpt(key, val);
            }
        }
        return this;
    }

    /**
     * Writes the prefix and then each repeating digit followed by the combining overline. For
     * example, the prefix "0." and the period "3" give 0.3 with a bar over the 3.
     */
    private String periodAsString(UiTableCellRenderer.PeriodEncoded aPeriod) {
        var buf = new StringBuilder();
        buf.append(aPeriod.prefix());
        String period = aPeriod.period();
        for( int i = 0; i < period.length(); i++ ) {
            // U+0305 is a combining overline placed after each repeating digit.
            buf.append(period.charAt(i)).append("\u0305");
        }
        return buf.toString();
    }

    /**
     * A Double with a detected repeating period is shown in overline notation next to the exact
     * value. Otherwise a cleaned value is shown as "≈value" next to the exact value. The column
     * details follow after a separator.
     */
    public ToolTipBuilder append(DataTableColumnMeta aColumn, IDataValue aValue) {
        IDataValue cleaned = DataValueSupport.getCleanedValue(aValue);
        Object val = aValue.getValue();
        UiTableCellRenderer.PeriodEncoded periodEncoded = null;
        if( val instanceof Double dbl ) {
            periodEncoded = UiTableCellRenderer.encodePeriod(dbl);
        }
        if( periodEncoded != null ) {
            append(MSG_VALUE, periodAsString(periodEncoded));
            append("Exact", aValue.getValue());
        }
        else {
            // This is a reference comparison, so a change counts only when getCleanedValue
            // returned a different instance.
            if( cleaned != aValue ) {
                append("Value", "\u2248" + String.valueOf(cleaned.getValue()));
                append("Exact", aValue.getValue());
            }
            else {
                append(MSG_VALUE, cleaned.getValue());
            }
        }
        if( cleaned instanceof DataValueFormatted dvf ) {
            // After this, the type comparison below uses the native value behind the formatted one
            // rather than the original argument.
            aValue = dvf.getNativeValue();
            // The formatted text is shown only when it differs from the native value's string
            // form.
            if( !Objects.equals(dvf.getNativeValue().getValueAsString(), dvf.getFormattedValue()) ) {
                append("Formatted", dvf.getFormattedValue());
            }
        }
        if( aColumn.getType() != aValue.getType() ) {
            append("Value Type", aValue.getType());
        }

        appendLine();
        append(aColumn);
        return this;
    }

    /**
     * Accepts null. Unlike the table and column overloads, it shows every key, including keys that
     * start with ".".
     */
    public ToolTipBuilder append(MetaTable aMetaData) {
        if( aMetaData != null ) {
            for( String key : aMetaData.getMetaDataKeys() ) {
                append(key, aMetaData.getMetaData(key));
            }
        }
        return this;
    }

    /**
     * Any exception is logged at ERROR level. Entries appended before the failure stay in the
     * tooltip.
     */
    public ToolTipBuilder append(IDataTableLibraryRef aLibrary) {
        try {
            append("Name", aLibrary.getName());
            append(MSG_LABEL, aLibrary.getLabel());

            var uri = aLibrary.getUri();
            appendUriOpt("URI", uri, true);

            MetaTable mt = aLibrary.getMetaData();
            if( mt != null ) {
                appendLine();
                append(mt);
            }
        }
        catch( Exception ex ) {
            LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
        }
        return this;
    }

    /**
     * Shows the name, an optional label, the URI, the metadata, and the finding counts. After
     * those come up to 10 non-row findings that match none of the member's columns, each after a
     * separator. Exceptions are logged only at DEBUG level and keep the partial content.
     */
    public ToolTipBuilder append(ILibraryMemberRef aMember) {
        append("Name", aMember.getName());
        appendOpt(MSG_LABEL, aMember.getLabel());
        try {
            IDataTableManager dtm = aMember.getManager();
            appendUriOpt("URI", aMember.getUri(), true);
            appendLine();

            MetaTable mt = aMember.getMetaData();
            if( mt != null ) {
                append(mt);
                appendLine();
            }

            MemberFindingReport tfr = dtm.getFindings(aMember);
            appendFindingStats(tfr);
            if( tfr != null ) {
                MetaColumnList mcl = new MetaColumnList(false, dtm.getColumns(aMember).toList());
                tfr.getNoneRowFindings()
                        .filter(vf -> noVariableAvailable(vf, mcl))
                        .limit(10)
                        .forEach(vf -> appendLine().append(vf));
            }
        }
        catch( Exception ex ) {
            LOGGER.log(System.Logger.Level.DEBUG, ex.getMessage(), ex);
        }
        return this;
    }

    /**
     * Returns false as soon as any variable name of the finding resolves to a column index. A
     * finding with no variable names therefore returns true.
     */
    private boolean noVariableAvailable(ValidationFinding aValFinding, MetaColumnList aList) {
        for( String name : aValFinding.getLocation().getVariableNames() ) {
            if( aList.indexForName(name) >= 0 ) {
                return false;
            }
        }
        return true;
    }

    /**
     * The sub-counts for rows and variables are added only when they are positive.
     */
    public ToolTipBuilder appendFindingStats(@Nullable MemberFindingReport aFindings) {
        if( aFindings == null ) {
            return this;
        }
        var rowFindings = aFindings.getRowFindingCount();
        var varFindings = aFindings.getVarFindingCount();
        append("Validation Findings", Integer.valueOf(aFindings.getFindingCount()));
        if( rowFindings > 0 ) {
            append("    on Rows", Integer.valueOf(rowFindings));
        }
        if( varFindings > 0 ) {
            append("    on Variable", Integer.valueOf(varFindings));
        }
        return this;
    }


    public ToolTipBuilder append(IFormatCatalogRef aCatalog) {
        append("Name", "FORMATS");
        return this;
    }

    /**
     * Shows the mapping count, the label if it is present, and the real-mapping flag as Yes or No.
     */
    public ToolTipBuilder append(IFormatRef aFormat) {
        append("Values", Integer.valueOf(aFormat.getMappingsCount()));
        appendOpt(MSG_LABEL, aFormat.getLabel());
        boolean realMapping = aFormat.isRealMapping();
        append("Real Mapping", realMapping ? "Yes" : "No");
        return this;
    }

    /**
     * Adds a horizontal rule as a section separator. It returns the builder, so
     * appendLine().append(...) can start a new section in one chain.
     */
    public ToolTipBuilder appendLine() {
        sb.append("<hr/>");
        return this;
    }

    /**
     * Appends the markup unescaped, so the caller must pass valid HTML.
     */
    public ToolTipBuilder appendHtmlText(String aHtmlText) {
        sb.append(aHtmlText);
        return this;
    }

    /**
     * Adds the closing tag, takes a snapshot, and truncates back to the old length. The builder
     * therefore stays open, and repeated calls return the content gathered so far.
     */
    public String build() {
        int oldLen = sb.length();
        String res = sb.append("</html>").toString();
        sb.setLength(oldLen);
        return res;
    }

}

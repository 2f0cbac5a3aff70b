/*
 * Copies the selected cells of an IUiTable to the clipboard in three formats. createTransferable
 * sorts the selection, maps view indices to model indices and loads one page of records covering
 * the selected model rows. It then reads each cell's formatted value and real row number. The
 * plain-text, HTML and RTF renderers all take the header and value display modes of the enclosing
 * TableView. The three strings are packed into a RichTableTransferable, which hands out the format
 * the receiver asks for.
 */
package net.ralsania.dataviewer.ui.tableview;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serial;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.values.DataValueFormatted;

import org.jspecify.annotations.Nullable;

/**
 * A TransferHandler for {@code IUiTable} that puts selected cells
 * on the clipboard with three representations: HTML, RTF, and plain text.
 * The receiving application picks the representation it supports.
 */
public class RichTableTransferHandler extends TransferHandler {

	@Serial private static final long serialVersionUID = -6716363560140160468L;
	private static final System.Logger LOGGER = System.getLogger(RichTableTransferHandler.class.getName());

	/**
	 * Every RTF cell starts with RTF_PARD_INTBL, which resets the paragraph and marks it as inside
	 * a table, and ends with RTF_CELL_NL.
	 */
	private static final String RTF_CELL_NL       = "\\cell\n";
	private static final String RTF_PARD_INTBL    = "\\pard\\intbl";

	private static final DataFlavor HTML_FLAVOR;
	private static final DataFlavor RTF_FLAVOR;

	static {
		// The DataFlavor(String) constructor throws a checked ClassNotFoundException, so the
		// static finals are assigned from locals after the try. A failure here aborts class
		// initialisation with IllegalStateException.
		DataFlavor htmlFlavor = null;
		DataFlavor rtfFlavor  = null;
		try {
			// The HTML flavor declares utf-8 to match the UTF_8 bytes in getTransferData. The RTF
			// flavor has no charset because its bytes are US_ASCII; escapeRtf turns all non-ASCII
			// characters into escapes.
			htmlFlavor = new DataFlavor("text/html;class=java.io.InputStream;charset=utf-8");
			rtfFlavor  = new DataFlavor("text/rtf;class=java.io.InputStream");
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("Failed to create DataFlavors", e);
		}

		HTML_FLAVOR = htmlFlavor;
		RTF_FLAVOR  = rtfFlavor;
	}

	@Override
	public int getSourceActions(JComponent c) {
		// Only COPY is reported, so a drag or clipboard export never offers to move the cells out
		// of the table.
		return COPY;
	}

	@Override
	protected @Nullable Transferable createTransferable(JComponent c) {
		// Any component that is not an IUiTable, or an empty selection below, returns null, so
		// there is nothing to export.
		if (c instanceof final IUiTable table) {
			var selectedRows = table.getSelectedRows();
			var selectedCols = table.getSelectedColumns();

			if (selectedRows.length == 0 || selectedCols.length == 0) {
				return null;
			}

			// Sorting the view indices puts the output in on-screen order. Row and column order
			// stay in view order even after the conversion to model indices below.
			Arrays.sort(selectedRows);
			Arrays.sort(selectedCols);

			// Fails with a NullPointerException carrying this message when the model has no
			// backing table.
			var dtbl = Objects.requireNonNull(table.getModel().getTable(), "table has no backing data-table ref");
			var dtm  = table.getModel().getMetaData();

			// Model indices are needed because the view may be sorted or have reordered columns;
			// the records are fetched by model position.
			var mrows = Arrays.stream(selectedRows).map(table::convertRowIndexToModel).toArray();
			var mcols = Arrays.stream(selectedCols).map(table::convertColumnIndexToModel).toArray();
			var headers = Arrays.stream(mcols).mapToObj(dtm::getColumn).toArray(DataTableColumnMeta[]::new);

			// orElseThrow cannot fire because the selection was checked to be non-empty. The fetch
			// spans every row between the extremes. For example, model rows 3, 7 and 5 give minRow
			// 3, maxRow 7 and count 5, so unselected rows 4 and 6 are loaded too. Only the
			// selected columns are requested.
			var minRow = IntStream.of(mrows).min().orElseThrow();
			var maxRow = IntStream.of(mrows).max().orElseThrow();
			var count  = maxRow - minRow + 1;

			IDataTablePage page;
			try {
				page = dtbl.getManager().getRecords(dtbl, minRow, count, mcols);
			} catch (IOException ex) {
				// An I/O failure is logged and aborts the copy, leaving the clipboard unchanged.
				LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
				return null;
			}

			// data[r][col] follows the sorted selection. The page is read through the Abs
			// accessors with absolute model indices, not offsets into the page.
			var data = new DataValueFormatted[mrows.length][mcols.length];
			var rowNames = new String[mrows.length];
			for (var r = 0; r < mrows.length; r++) {
				var mrow = mrows[r];
				rowNames[r] = Long.toString(page.getRealRowIndexAbs(mrow));
				for (var col = 0; col < mcols.length; col++) {
					var mcol = mcols[col];
					data[r][col] = page.getFormattedDataValueAbs(mrow, mcol);
				}
			}

			// Outside a TableView the copy falls back to showing both name and label in headers
			// and both native and formatted values in cells.
			var tv = (TableView) SwingUtilities.getAncestorOfClass(TableView.class, table.asComponent());
			final var hdm = (tv != null) ? tv.getHeaderDisplayMode()
					: TableView.HeaderDisplayMode.NAME_AND_LABEL;
			final var vdm = (tv != null) ? tv.getValueDisplayMode()
					: TableView.ValueDisplayMode.BOTH;

			// The plain-text version has no row-number column; the HTML and RTF versions do.
			var plainText = buildPlainText(headers, data, hdm, vdm);
			var html      = buildHtml(headers, rowNames, data, hdm, vdm);
			var rtf       = buildRtf(headers, rowNames, data, hdm, vdm);

			return new RichTableTransferable(plainText, html, rtf);
		}
		return null;
	}

	// -------------------------------------------------------------------------
	// Plain text
	// -------------------------------------------------------------------------

	private String buildPlainText(DataTableColumnMeta[] headers, DataValueFormatted[][] data,
										  final TableView.HeaderDisplayMode aHeaderMode,
										  final TableView.ValueDisplayMode aValueMode) {
		// The result is tab-separated, with a header line and then one line per row and no
		// trailing newline. For example, columns a and b with one row 1, 2 give "a\tb\n1\t2".
		var colNames = Arrays.stream(headers)
				.map(c -> mapToPlainText(c, aHeaderMode))
				.toList();

		var sb = new StringBuilder();
		sb.append(String.join("\t", colNames));

		for (var row : data) {
			sb.append('\n');
			var rowValues = Arrays.stream(row)
					.map(v -> mapToPlainText(v, aValueMode))
					.toList();
			sb.append(String.join("\t", rowValues));
		}

		return sb.toString();
	}

	private @Nullable String mapToPlainText(
			final DataTableColumnMeta aColumn,
			final TableView.HeaderDisplayMode aHeaderMode) {
		// In plain text only NAME shows the bare name. LABEL and NAME_AND_LABEL both show the
		// label, falling back to the name when the label is blank or null.
		if (aHeaderMode == TableView.HeaderDisplayMode.NAME) {
			return aColumn.getName();
		}
		final var label = aColumn.getLabel();
		return CDT.isBlankOrNull(label) ? aColumn.getName() : label;
	}

	private String mapToPlainText(
			final DataValueFormatted aValue,
			final TableView.ValueDisplayMode aValueMode) {
		// Only NATIVE gives the raw value; FORMATTED and BOTH both give the formatted string.
		if (aValueMode == TableView.ValueDisplayMode.NATIVE) {
			return aValue.getValueAsString();
		}
		return aValue.getFormattedValue();
	}

	// -------------------------------------------------------------------------
	// HTML
	// -------------------------------------------------------------------------

	private String buildHtml(DataTableColumnMeta[] headers, String[] rowNames,
							 DataValueFormatted[][] data,
							 final TableView.HeaderDisplayMode aHeaderMode,
							 final TableView.ValueDisplayMode aValueMode) {
		var sb = new StringBuilder();
		sb.append("<html><body><table border=\"1\" cellpadding=\"2\" cellspacing=\"0\">");

		sb.append("<tr>");
		// When rowNames is null, the "#" column is left out of both the header row and the body
		// rows.
		if (rowNames != null) {
			sb.append("<th>#</th>"); // row numbers
		}
		for (var cm : headers) {
			sb.append("<th>").append(mapToHtmlText(cm, aHeaderMode)).append("</th>"); // column header
		}
		sb.append("</tr>");

		for (var ridx = 0; ridx < data.length; ridx++) {
			final var row = data[ridx];
			sb.append("<tr>");
			if (rowNames != null) {
				sb.append("<td>").append(escapeHtml(rowNames[ridx])).append("</td>");
			}
			for (var cell : row) {
				// white-space:pre keeps runs of spaces and line breaks inside values as they are.
				sb.append("<td style=\"white-space:pre\">").append(mapToHtmlText(cell, aValueMode)).append("</td>"); // cell value
			}
			sb.append("</tr>");
		}

		sb.append("</table></body></html>");
		return sb.toString();
	}

	private String mapToHtmlText(
			final DataTableColumnMeta aColumn,
			final TableView.HeaderDisplayMode aHeaderMode) {
		final var name = aColumn.getName();
		final var label = aColumn.getLabel();

		return switch (aHeaderMode) {
			// LABEL falls back to the name when the label is blank or null. NAME_AND_LABEL puts
			// the label, in blue, under the name only when a label exists.
			case LABEL -> (CDT.isBlankOrNull(label)) ? escapeHtml(name) : escapeHtml(label);
			case NAME_AND_LABEL -> {
				final var sb = new StringBuilder();
				sb.append(escapeHtml(name));
				if (!CDT.isBlankOrNull(label)) {
					sb.append("<br/><font color=\"blue\">").append(escapeHtml(label)).append("</font>");
				}
				yield sb.toString();
			}
			default -> escapeHtml(name);
		};
	}

	private String mapToHtmlText(
			final DataValueFormatted aValue,
			final TableView.ValueDisplayMode aValueMode) {
		return switch (aValueMode) {
			case NATIVE -> escapeHtml(aValue.getValueAsString());
			case BOTH -> {
				final var natVal = aValue.getValueAsString();
				final var fmtVal = aValue.getFormattedValue();
				// Equal strings are shown once. Otherwise the result reads "native - formatted"
				// with the formatted part in blue, e.g. 1234.5 - 1,234.50.
				if (natVal.equals(fmtVal)) {
					yield escapeHtml(fmtVal);
				}
				final var sb = new StringBuilder();
				sb.append(escapeHtml(natVal));
				sb.append(" - <font color=\"blue\">").append(escapeHtml(fmtVal)).append("</font>");
				yield sb.toString();
			}
			default -> escapeHtml(aValue.getFormattedValue());
		};
	}

	private String escapeHtml(@Nullable String text) {
		if ((text == null) || text.isEmpty()) {
			return "";
		}

		// "&" must be replaced first, or the ampersands of the entities added afterwards would be
		// escaped again. For example, "a<b & c" becomes "a&lt;b &amp; c".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// -------------------------------------------------------------------------
	// RTF
	// -------------------------------------------------------------------------

	private String buildRtf(DataTableColumnMeta[] headers, String[] rowNames,
							DataValueFormatted[][] data,
							final TableView.HeaderDisplayMode aHeaderMode,
							final TableView.ValueDisplayMode aValueMode) {
		// RTF measures in twips, 1440 per inch, so 2160 twips is 1.5 inches.
		final var colWidthTwips = 2160; // 1.5 inch per column
		var sb = new StringBuilder();
		sb.append("{\\rtf1\\ansi\\deff0\n");
		sb.append("{\\fonttbl{\\f0 Calibri;}}\n");
		// The leading ";" leaves entry 0 as the default colour, so \cf1 selects blue and \cf0
		// restores the default. \fs20 is in half-points and means 10 pt.
		sb.append("{\\colortbl ;\\red0\\green0\\blue255;}"); // color 1 = blue for header labels & formatted values
		sb.append("\\f0\\fs20\n");

		appendRtfHeaderRow(sb, headers, rowNames != null, colWidthTwips, aHeaderMode);
		for (var ridx = 0; ridx < data.length; ridx++) {
			final var row = data[ridx];
			final var rowName = (rowNames != null) ? rowNames[ridx] : null;
			appendRtfRow(sb, row, rowName, colWidthTwips, aValueMode);
		}

		sb.append("}");
		return sb.toString();
	}

	private void appendRtfHeaderRow(StringBuilder sb, DataTableColumnMeta[] cells,
									boolean aHasRowNames, final int colWidthTwips,
									final TableView.HeaderDisplayMode aHeaderMode) {
		// \trowd opens the row definition. Each cell then gets single thin borders on all four
		// sides and its right edge at the running total, e.g. 2160, 4320 and 6480 for three cells.
		// The number of \cellx entries must match the \cell markers written below, which is why
		// cnt includes the index column.
		sb.append("\\trowd\\trgaph108\\trleft0\n");
		var cnt = cells.length;
		if (aHasRowNames) {
			cnt++; // index column
		}
		for (var i = 0; i < cnt; i++) {
			sb.append("\\clbrdrt\\brdrth\\brdrs\\clbrdrl\\brdrth\\brdrs")
					.append("\\clbrdrb\\brdrth\\brdrs\\clbrdrr\\brdrth\\brdrs\n");
			sb.append("\\cellx").append((i + 1) * colWidthTwips).append('\n');
		}
		if (aHasRowNames) {
			sb.append(RTF_PARD_INTBL).append("\\b #\\b0").append(RTF_CELL_NL); // index header
		}
		for (var cell : cells) {
			sb.append(RTF_PARD_INTBL).append(' ').append(mapToRtfText(cell, aHeaderMode)).append(RTF_CELL_NL); // column header
		}
		sb.append("\\row\n");
	}

	private void appendRtfRow(StringBuilder sb, DataValueFormatted[] cells,
							  @Nullable String aRowName, final int colWidthTwips,
							  final TableView.ValueDisplayMode aValueMode) {
		sb.append("\\trowd\\trgaph108\\trleft0\n");
		var cnt = cells.length;
		// The index cell is defined and written only when a row name is given, keeping this row's
		// cell count equal to the header row's when both agree on row names.
		if (aRowName != null) {
			cnt++; // index column
		}
		for (var i = 0; i < cnt; i++) {
			sb.append("\\clbrdrt\\brdrth\\brdrs\\clbrdrl\\brdrth\\brdrs")
					.append("\\clbrdrb\\brdrth\\brdrs\\clbrdrr\\brdrth\\brdrs\n");
			sb.append("\\cellx").append((i + 1) * colWidthTwips).append('\n');
		}
		if (aRowName != null) {
			sb.append(RTF_PARD_INTBL);
			sb.append(' ').append(escapeRtf(aRowName)).append(RTF_CELL_NL); // index value
		}
		for (var cell : cells) {
			sb.append(RTF_PARD_INTBL);
			sb.append(' ').append(mapToRtfText(cell, aValueMode)).append(RTF_CELL_NL); // cell value
		}
		sb.append("\\row\n");
	}

	private String mapToRtfText(
			final DataTableColumnMeta aColumn,
			final TableView.HeaderDisplayMode aHeaderMode) {
		final var name = aColumn.getName();
		final var label = aColumn.getLabel();

		return switch (aHeaderMode) {
			// Unlike the HTML version, LABEL has no fallback to the name here, so a missing label
			// gives an empty header cell.
			case LABEL -> escapeRtf(label);
			case NAME_AND_LABEL -> {
				final var sb = new StringBuilder();
				sb.append("\\b ").append(escapeRtf(name)).append("\\b0");
				if (!CDT.isBlankOrNull(label)) {
					// \line breaks the line inside the cell. The label is bold and blue, and \cf0
					// switches back to the default colour for whatever follows.
					sb.append("\\line\\cf1\\b ").append(escapeRtf(label)).append("\\b0\\cf0");
				}
				yield sb.toString();
			}
			default -> escapeRtf(name);
		};
	}

	private String mapToRtfText(
			final DataValueFormatted aValue,
			final TableView.ValueDisplayMode aValueMode) {
		return switch (aValueMode) {
			case NATIVE -> escapeRtf(aValue.getValueAsString());
			case BOTH -> {
				final var natVal = aValue.getValueAsString();
				final var fmtVal = aValue.getFormattedValue();
				if (natVal.equals(fmtVal)) {
					yield escapeRtf(fmtVal);
				}
				final var sb = new StringBuilder();
				// When the two values differ, the native value is bold, followed by " - " and the
				// formatted value in bold blue. Equal values are written once, plainly.
				sb.append("\\b ").append(escapeRtf(natVal)).append("\\b0");
				sb.append(" - \\cf1\\b ").append(escapeRtf(fmtVal)).append("\\b0\\cf0");
				yield sb.toString();
			}
			default -> escapeRtf(aValue.getFormattedValue());
		};
	}

	private String escapeRtf(@Nullable String text) {
		if ((text == null) || text.isEmpty()) {
			return "";
		}

		var sb = new StringBuilder(text.length() + 16);
		for (var i = 0; i < text.length(); i++) {
			var ch = text.charAt(i);
			// Backslash and braces are RTF control characters and must be escaped.
			if (ch == '\\') {
				sb.append("\\\\");
			} else if (ch == '{') {
				sb.append("\\{");
			} else if (ch == '}') {
				sb.append("\\}");
			} else if (ch > 127) {
				sb.append("\\u").append((int) ch).append('?');
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	// -------------------------------------------------------------------------
	// Transferable
	// -------------------------------------------------------------------------

	private static class RichTableTransferable implements Transferable {

		private final String plainText;
		private final String html;
		private final String rtf;

		/**
		 * The array order RTF, HTML, plain text is the preference order offered to receivers.
		 */
		private static final DataFlavor[] FLAVORS = {
				RTF_FLAVOR,
				HTML_FLAVOR,
				DataFlavor.stringFlavor
		};

		RichTableTransferable(String plainText, String html, String rtf) {
			this.plainText = plainText;
			this.html      = html;
			this.rtf       = rtf;
		}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			// A copy is returned so that callers cannot change the shared static array.
			return FLAVORS.clone();
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			for (var f : FLAVORS) {
				if (f.equals(flavor)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
			if (flavor.equals(DataFlavor.stringFlavor)) {
				return plainText;
			}
			if (flavor.equals(HTML_FLAVOR)) {
				// A new stream is created on each request, so every reader starts at the first
				// byte.
				return new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8));
			}
			if (flavor.equals(RTF_FLAVOR)) {
				return new ByteArrayInputStream(rtf.getBytes(StandardCharsets.US_ASCII));
			}
			throw new UnsupportedFlavorException(flavor);
		}
	}
}

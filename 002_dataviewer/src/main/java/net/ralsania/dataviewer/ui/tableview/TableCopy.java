package net.ralsania.dataviewer.ui.tableview;

import java.awt.Color;
import java.io.IOException;
import java.util.BitSet;
import java.util.Objects;

import net.ralsania.datatable.edit.EditLayer;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.dataviewer.ui.tableview.TableView.HeaderDisplayMode;
import net.ralsania.dataviewer.ui.tableview.TableView.RowNumberDisplayMode;
import net.ralsania.dataviewer.ui.tableview.TableView.ValueDisplayMode;

import org.jspecify.annotations.Nullable;

/**
 * The rendered content of a selection copy, written as TSV, HTML or RTF. Every rule that governs how a cell is
 * written -- the accent suffix, the formula-injection guard, the typed (text-versus-number) column, the TSV quoting,
 * the RTF escaping -- lives here.
 */
final class TableCopy {

	/** The most cells that still receive the rich HTML and RTF flavours. */
	static final int RICH_MAX_CELLS = 100_000;

	/** The separator between a value and its formatted form, in every copy format alike. */
	static final String BOTH_SEPARATOR = " - ";

	/** The spreadsheet text number format, as a CSS declaration. */
	private static final String TEXT_FORMAT = ";mso-number-format:\"\\@\"";

	/** Twentieths of a point per display pixel. */
	private static final int TWIPS_PER_PX = 15;

	/** The RTF cell padding: half of the cell's left and right margins, in twentieths of a point. */
	private static final int RTF_GAP = 70;

	/** One single-width border, in colour 2 of the colour table (the grid colour). */
	private static final String RTF_BORDER = "\\brdrs\\brdrw10\\brdrcf2";

	private static final String CELL_END = "\\cell\n";

	/** The shared empty row for accents and natives that are not kept, so such a copy allocates nothing per row. */
	private static final String[] NO_ACCENTS = new String[0];

	/** One copied column: its stored name, its label, and what decides how its cells are written. */
	record Column(String name, @Nullable String label, boolean text, boolean right, int widthPx) {

		/** The column's heading, resolved by the view's header mode. */
		String header(HeaderDisplayMode aMode) {
			boolean hasLabel = !CDT.isBlankOrNull(label);

			return switch (aMode) {
				case NAME -> name;
				case LABEL -> hasLabel ? Objects.requireNonNull(label) : name;
				case NAME_AND_LABEL -> hasLabel ? name + BOTH_SEPARATOR + label : name;
			};
		}
	}

	/** Supplies the values a copy is rendered from, and a row's stored number. */
	interface RowSource {

		/** The value of one cell, by row and model column, as the table decodes it. */
		DataValueFormatted value(long aRow, int aModelColumn) throws IOException;

		/** The real, stored number of a row, or a synthetic id while it is added and unsaved. */
		long realRow(long aRow) throws IOException;
	}

	private final Column[] columns;
	/** The header mode the copy was made under. */
	private final HeaderDisplayMode headerMode;
	/** True for a copy that keeps no row numbers and no header. */
	private final boolean plain;
	/** The leading row numbers, in the copy's row-number mode -- empty for a plain copy. */
	private final String[] rowNumbers;
	/** The value of every cell, in the copy's value mode. */
	private final String[][] cells;
	/** The formatted form of a cell whose display is not its native form (to the right of the separator). */
	private final String[][] accents;
	/** The native value of each non-text column's cell, kept when the cells may not hold it. */
	private final String[][] natives;
	/** The rows the table paints with its alternate background colour. */
	private final BitSet alternate;

	TableCopy(Column[] aColumns, HeaderDisplayMode aHeaderMode, boolean aPlain, String[] aRowNumbers, String[][] aCells,
			String[][] aAccents, BitSet aAlternate) {
		this(aColumns, aHeaderMode, aPlain, aRowNumbers, aCells, aAccents, new String[0][], aAlternate);
	}

	TableCopy(Column[] aColumns, HeaderDisplayMode aHeaderMode, boolean aPlain, String[] aRowNumbers, String[][] aCells,
			String[][] aAccents, String[][] aNatives, BitSet aAlternate) {
		columns = aColumns.clone();
		headerMode = aHeaderMode;
		plain = aPlain;
		rowNumbers = aRowNumbers;
		cells = aCells;
		accents = aAccents;
		natives = aNatives;
		alternate = aAlternate;
	}

	/** Renders a selection: each row's value, column by column, by the view's column and display modes. */
	static TableCopy read(Column[] aColumns, int[] aModelColumns, long[] aRows, BitSet aAlternate,
			HeaderDisplayMode aHeaderMode, ValueDisplayMode aValueMode, RowNumberDisplayMode aRowMode, boolean aPlain,
			RowSource aSource) throws IOException {
		int nr = aRows.length;
		int nc = aModelColumns.length;
		String[] rowNumbers = aPlain ? new String[0] : new String[nr];
		String[][] cells = new String[nr][];
		String[][] accents = aValueMode == ValueDisplayMode.BOTH ? new String[nr][] : new String[0][];
		/* Native values are kept only when some column is not a text column and the cells do not already hold the
		 * native values. */
		boolean numbers = false;
		for (Column col : aColumns) {
			numbers |= !col.text();
		}
		// Natives are needed only outside NATIVE mode, where the cells may hold formatted text; in
		// NATIVE mode the cells already are the natives and nativeValue falls back to them.
		String[][] natives = aValueMode != ValueDisplayMode.NATIVE && numbers ? new String[nr][] : new String[0][];

		for (int r = 0; r < nr; r++) {
			long abs = aRows[r];

			if (!aPlain) {
				rowNumbers[r] = rowNumber(aRowMode, abs, aSource.realRow(abs));
			}

			String[] row = new String[nc];
			// An empty array marks "not kept", so these rows share NO_ACCENTS and the length
			// checks below stand in for the value mode.
			String[] acc = accents.length > 0 ? new String[nc] : NO_ACCENTS;
			String[] nats = natives.length > 0 ? new String[nc] : NO_ACCENTS;

			for (int c = 0; c < nc; c++) {
				DataValueFormatted dvf = aSource.value(abs, aModelColumns[c]);
				String nat = Objects.toString(dvf.getValueAsString(), "");

				if (nats.length > 0 && !aColumns[c].text()) {
					nats[c] = nat;
				}

				switch (aValueMode) {
					case NATIVE -> row[c] = nat;

					case FORMATTED -> row[c] = Objects.toString(dvf.getFormattedValue(), "");

					case BOTH -> {
						row[c] = nat;
						String fmt = Objects.toString(dvf.getFormattedValue(), "");
						// An accent is stored only where the formatted form differs, so a null
						// accent means the cell shows just its native value and no separator is
						// written.
						if (acc.length > 0 && !fmt.equals(nat)) {
							acc[c] = fmt;
						}
					}
				}
			}

			cells[r] = row;
			if (acc.length > 0) {
				accents[r] = acc;
			}
			if (nats.length > 0) {
				natives[r] = nats;
			}
		}

		return new TableCopy(aColumns, aHeaderMode, aPlain, rowNumbers, cells, accents, natives, aAlternate);
	}

	/** The row-number string one row contributes, in the view's row-number mode. */
	static String rowNumber(RowNumberDisplayMode aMode, long aAbsolute, long aRealRow) {
		String real = EditLayer.isSyntheticAddedRowId(aRealRow)
				? "+" + (Long.MAX_VALUE - aRealRow + 1)
				: Long.toString(aRealRow + 1);

		return switch (aMode) {
			case REAL -> real;
			case DISPLAY -> Long.toString(aAbsolute + 1);
			case REAL_AND_DISPLAY -> (aAbsolute + 1) + " (" + real + ")";
		};
	}

	/** The number of cells in the copy. */
	long cellCount() {
		// Widened to long before multiplying so a large selection cannot overflow int before it is
		// compared with RICH_MAX_CELLS.
		return (long) cells.length * columns.length;
	}

	/** Whether a selection this large still gets the rich flavours. */
	boolean isRich() {
		return cellCount() <= RICH_MAX_CELLS;
	}

	/** Whether this copy keeps no row numbers and no header. */
	boolean isPlain() {
		return plain;
	}

	/** The number of rows in the copy. */
	int rowCount() {
		return cells.length;
	}

	/** The TSV flavour -- plain text, no styles. */
	String tsv() {
		// Presized at about eight characters a cell, at least 16 and at most 16M characters; the
		// builder still grows past that if needed.
		final StringBuilder sb = new StringBuilder(Math.max(16, (int) Math.min(1 << 24, cellCount() * 8L)));

		boolean first = true;
		// The header row starts with "#" over the row-number column, so the header cells line up
		// with the data cells below.
		if (!plain) {
			sb.append('#');
			for (Column col : columns) {
				sb.append('\t');
				appendTsv(sb, guardFormula(withoutControls(col.header(headerMode))));
			}
			first = false;
		}

		for (int r = 0; r < cells.length; r++) {
			// Line breaks go between rows only, so the text never ends with a newline; the header
			// row, when present, counts as the first line.
			if (!first) {
				sb.append('\n');
			}
			first = false;

			boolean firstCell = true;
			if (!plain) {
				// Row numbers of added rows start with "+", which the guard quotes so a
				// spreadsheet does not read them as a formula.
				appendTsv(sb, guardFormula(rowNumbers[r]));
				firstCell = false;
			}

			for (int c = 0; c < columns.length; c++) {
				if (!firstCell) {
					sb.append('\t');
				}
				firstCell = false;

				String v = text(r, c);
				// Number cells are written as they are, so a negative number such as "-5" stays a
				// number and is not quoted by the formula guard.
				if (isText(r, c)) {
					v = guardFormula(withoutControls(v));
				}

				appendTsv(sb, v);
			}
		}

		return sb.toString();
	}

	/** Keeps text a spreadsheet would otherwise take for a formula from being one. */
	static String guardFormula(String aText) {
		if (aText.isEmpty()) {
			return aText;
		}

		char ch = aText.charAt(0);

		// A leading apostrophe makes a spreadsheet store the rest as text; empty text needs no
		// guard.
		return (ch == '=') || (ch == '+') || (ch == '-') || (ch == '@') ? "'" + aText : aText;
	}

	/** Appends one value, quoted where it holds a tab, a line break or a quote. */
	static void appendTsv(StringBuilder aSb, String aValue) {
		// Control characters are stripped again here, so every caller gets the same cleaned text,
		// guarded or not.
		String value = withoutControls(aValue);
		boolean quote = false;

		for (int i = 0; (i < value.length()) && !quote; i++) {
			char ch = value.charAt(i);
			quote = (ch == '\t') || (ch == '\n') || (ch == '\r') || (ch == '"');
		}
		if (!quote) {
			aSb.append(value);
			return;
		}

		// Quoted as in CSV: the whole value in quotes, each inner quote doubled, so a tab or line
		// break stays inside one cell.
		aSb.append('"').append(value.replace("\"", "\"\"")).append('"');
	}

	/** True for a character that can not survive into a copied clipboard text untouched. */
	static boolean isDropped(char aCh) {
		// Tab, line feed and carriage return are kept because the formats encode them; every other
		// C0 control and DEL is dropped.
		return aCh < 0x20 ? (aCh != '\t') && (aCh != '\n') && (aCh != '\r') : aCh == 0x7F;
	}

	/** The text with its dropped control characters removed. */
	static String withoutControls(String aText) {
		int i = 0;

		// The first scan finds the first dropped character, so text without one is returned as the
		// same instance with no copy.
		while ((i < aText.length()) && !isDropped(aText.charAt(i))) {
			i++;
		}
		if (i == aText.length()) {
			return aText;
		}

		StringBuilder sb = new StringBuilder(aText.length());
		sb.append(aText, 0, i);
		for (; i < aText.length(); i++) {
			char ch = aText.charAt(i);
			if (!isDropped(ch)) {
				sb.append(ch);
			}
		}

		return sb.toString();
	}

	/** True if this text reads as a plain ASCII number. */
	static boolean isPlainNumber(String aText) {
		int n = aText.length();
		int i = 0;

		if ((i < n) && ((aText.charAt(i) == '-') || (aText.charAt(i) == '+'))) {
			i++;
		}

		int digits = 0;
		// Only ASCII digits count, since Character.isDigit also accepts other scripts' digits that
		// a spreadsheet would not parse; "+1.5e-3" passes, while ".", "1e" and "1.2.3" do not.
		while ((i < n) && Character.isDigit(aText.charAt(i)) && (aText.charAt(i) < 0x80)) {
			i++;
			digits++;
		}

		if ((i < n) && (aText.charAt(i) == '.')) {
			i++;
			while ((i < n) && Character.isDigit(aText.charAt(i)) && (aText.charAt(i) < 0x80)) {
				i++;
				digits++;
			}
		}

		if (digits == 0) {
			return false;
		}

		if ((i < n) && ((aText.charAt(i) == 'E') || (aText.charAt(i) == 'e'))) {
			if (++i < n && ((aText.charAt(i) == '-') || (aText.charAt(i) == '+'))) {
				i++;
			}
			int exp = 0;
			while ((i < n) && Character.isDigit(aText.charAt(i)) && (aText.charAt(i) < 0x80)) {
				i++;
				exp++;
			}
			if (exp == 0) {
				return false;
			}
		}

		// Anything left over, such as a thousands separator or a unit, makes the text not a plain
		// number.
		return i == n;
	}

	/** True if every row number consists of digits only, so can be left numerical to a spreadsheet. */
	private boolean rowNumbersAreNumbers() {
		// Added-row numbers like "+3" or the "5 (7)" form fail this, and then the whole row-number
		// column gets the text format.
		for (String rn : rowNumbers) {
			for (int i = 0; i < rn.length(); i++) {
				char ch = rn.charAt(i);
				if ((ch < '0') || (ch > '9')) {
					return false;
				}
			}
		}

		return true;
	}

	/** The HTML flavour -- each cell's text painted in the table's own colours, the accent behind the separator. */
	String html(CopyStyle aStyle) {
		boolean shown = aStyle.asShown();
		String accent = CopyStyle.hex(aStyle.accent());
		StringBuilder sb = new StringBuilder(Math.max(512, (int) Math.min(1 << 26, cellCount() * 24L + 1_024)));

		sb.append("<html xmlns:o=\"urn:schemas-microsoft-com:office:office\" "
				+ "xmlns:x=\"urn:schemas-microsoft-com:office:excel\" "
				+ "xmlns=\"http://www.w3.org/TR/REC-html40\">\n");
		sb.append("<head>\n<meta charset=\"utf-8\">\n");
		sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n");
		sb.append("<style>\n");

		sb.append("table{border-collapse:collapse}\n");
		sb.append("td,th{font-family:").append(aStyle.cssFamily()).append(";font-size:").append(aStyle.cssSizePx())
				.append("px;border:1px solid ").append(CopyStyle.hex(aStyle.grid())).append(";padding:1px 4px;vertical-align:top")
				.append(colours(aStyle.text(), aStyle.background())).append("}\n");
		sb.append("td{white-space:pre}\n");
		sb.append("th{font-weight:bold;text-align:left").append(colours(aStyle.headerText(), aStyle.headerBackground()))
				.append("}\n");

		// TEXT_FORMAT starts with ';' for appending to other declarations; the substring drops it
		// where it opens a rule.
		sb.append(".t{").append(TEXT_FORMAT.substring(1)).append("}\n");
		sb.append(".n{text-align:right}\n");
		sb.append(".rn{text-align:right")
				.append(rowNumbersAreNumbers() ? "" : TEXT_FORMAT)
				.append(colours(aStyle.headerText(), aStyle.headerBackground())).append("}\n");

		// The alternate rows get their own variant of each cell class.
		Color alt = aStyle.alternate();
		// Alternate shading and its class variants exist only in a copy as shown with an alternate
		// colour; cls + "a" below yields "ta" or "na" to match them.
		if (shown && (alt != null)) {
			String bg = ";background:" + CopyStyle.hex(alt);
			sb.append(".a{").append(bg.substring(1)).append("}\n");
			sb.append(".ta{").append(TEXT_FORMAT.substring(1)).append(bg).append("}\n");
			sb.append(".na{text-align:right").append(bg).append("}\n");
		}

		// Keeps a cell that holds a line break in one cell when pasted.
		sb.append("br{mso-data-placement:same-cell}\n");

		sb.append("</style>\n</head>\n<body>\n");
		sb.append("<table border=\"1\" cellspacing=\"0\" cellpadding=\"2\">\n");

		if (!plain) {
			sb.append("<tr><th class=\"rn\">#</th>");
			for (Column col : columns) {
				sb.append("<th>");
				appendHtmlHeader(sb, col, accent);
				sb.append("</th>");
			}
			sb.append("</tr>\n");
		}

		for (int r = 0; r < cells.length; r++) {
			boolean alternateRow = shown && (alt != null) && alternate.get(r);
			sb.append("<tr>");

			if (!plain) {
				sb.append("<td class=\"rn\">");
				appendHtml(sb, rowNumbers[r]);
				sb.append("</td>");
			}

			for (int c = 0; c < columns.length; c++) {
				Column col = columns[c];
				boolean text = isText(r, c);
				String cls = text ? "t" : (col.right() ? "n" : "");
				if (alternateRow) {
					cls = cls.isEmpty() ? "a" : cls + "a";
				}

				sb.append(cls.isEmpty() ? "<td" : "<td class=\"" + cls + "\"");
				if (!text) {
					String nat = cells[r][c];
					// x:num gives a spreadsheet the numeric value explicitly; only plain ASCII
					// numbers get it, so a locale-formatted value is not mistaken for a different
					// number.
					if (isPlainNumber(nat)) {
						sb.append(" x:num=\"").append(nat).append('"');
					}
				}
				sb.append('>');

				appendHtml(sb, cells[r][c]);
				String a = accent(r, c);
				if (a != null) {
					sb.append(BOTH_SEPARATOR).append("<font color=\"").append(accent).append("\">");
					appendHtml(sb, a);
					sb.append("</font>");
				}

				sb.append("</td>");
			}
			sb.append("</tr>\n");
		}
		sb.append("</table>\n</body>\n</html>\n");

		return sb.toString();
	}

	/** Declarations styling one cell's text -- for the text and for the background both. */
	private static String colours(@Nullable Color aText, @Nullable Color aBackground) {
		StringBuilder sb = new StringBuilder();
		if (aText != null) {
			sb.append(";color:").append(CopyStyle.hex(aText));
		}
		if (aBackground != null) {
			sb.append(";background:").append(CopyStyle.hex(aBackground));
		}

		return sb.toString();
	}

	/** The heading of one HTML column, escaped, the accented label behind a break. */
	private void appendHtmlHeader(StringBuilder aSb, Column aCol, String aAccent) {
		boolean hasLabel = !CDT.isBlankOrNull(aCol.label());

		switch (headerMode) {
			case NAME -> appendHtml(aSb, aCol.name());

			case LABEL -> appendHtml(aSb, hasLabel ? Objects.requireNonNull(aCol.label()) : aCol.name());

			case NAME_AND_LABEL -> {
				appendHtml(aSb, aCol.name());
				if (hasLabel) {
					aSb.append("<br><font color=\"").append(aAccent).append("\">");
					appendHtml(aSb, Objects.requireNonNull(aCol.label()));
					aSb.append("</font>");
				}
			}
		}
	}

	/** Appends text HTML escaped, a line break as a break element, dropped characters left out. */
	static void appendHtml(StringBuilder aSb, String aText) {
		for (int i = 0; i < aText.length(); i++) {
			char ch = aText.charAt(i);
			if (isDropped(ch)) {
				continue;
			}

			switch (ch) {
				case '&' -> aSb.append("&amp;");
				case '<' -> aSb.append("&lt;");
				case '>' -> aSb.append("&gt;");
				case '"' -> aSb.append("&quot;");
				case '\n' -> aSb.append("<br>");
				// A CR LF pair becomes one break, not two.
				case '\r' -> {
					aSb.append("<br>");
					if ((i + 1 < aText.length()) && (aText.charAt(i + 1) == '\n')) {
						i++;
					}
				}
				default -> aSb.append(ch);
			}
		}
	}

	/** The RTF flavour -- each cell on its shaded row, the accent behind the separator. */
	String rtf(CopyStyle aStyle) {
		boolean shown = aStyle.asShown();
		StringBuilder sb = new StringBuilder(Math.max(512, (int) Math.min(1 << 26, cellCount() * 40L + 1_024)));

		// Colour index 0 in \cf0 is the reader's default colour, which is why the unshaded copy
		// uses index 0 and the colour table opens with an empty entry.
		sb.append("{\\rtf1\\ansi\\ansicpg1252\\deff0\\uc1\n");
		sb.append("{\\fonttbl{\\f0").append(aStyle.rtfFont()).append(";}}\n");

		/* Colour 1 is the accent and colour 2 the grid; the table colours 3 to 7 follow only for a copy as shown. */
		sb.append("{\\colortbl ;").append(CopyStyle.rtf(aStyle.accent())).append(CopyStyle.rtf(aStyle.grid()));
		if (shown) {
			// A copy as shown is expected to supply every table colour; only the alternate may be
			// missing, and then the plain background stands in, so index 5 always exists.
			Color bg = Objects.requireNonNull(aStyle.background());
			Color alt = aStyle.alternate();
			sb.append(CopyStyle.rtf(Objects.requireNonNull(aStyle.text())))
					.append(CopyStyle.rtf(bg))
					.append(CopyStyle.rtf(alt != null ? alt : bg))
					.append(CopyStyle.rtf(Objects.requireNonNull(aStyle.headerText())))
					.append(CopyStyle.rtf(Objects.requireNonNull(aStyle.headerBackground())));
		}
		sb.append("}\n\\f0\\fs").append(aStyle.rtfHalfPoints()).append('\n');

		int[] widths = rtfWidths(aStyle);

		// Indices follow the colour table: 3 text, 4 background, 5 alternate, 6 header text, 7
		// header background.
		final String textColour = shown ? "\\cf3 " : "\\cf0 ";
		final String headerColour = shown ? "\\cf6 " : "\\cf0 ";

		if (!plain) {
			rtfRowStart(sb, widths, true, shown ? 7 : 0, shown ? 7 : 0);

			sb.append("\\pard\\intbl\\qr").append(headerColour).append("{\\b #}").append(CELL_END);
			for (Column col : columns) {
				sb.append("\\pard\\intbl\\ql").append(headerColour);
				appendRtfHeader(sb, col);
				sb.append(CELL_END);
			}

			sb.append("\\row\n");
		}

		for (int r = 0; r < cells.length; r++) {
			// Rows are shaded only in a copy as shown.
			int shade = shown ? (alternate.get(r) ? 5 : 4) : 0;
			rtfRowStart(sb, widths, false, shown ? 7 : 0, shade);

			if (!plain) {
				sb.append("\\pard\\intbl\\qr").append(headerColour);
				appendRtf(sb, rowNumbers[r]);
				sb.append(CELL_END);
			}

			for (int c = 0; c < columns.length; c++) {
				sb.append("\\pard\\intbl").append(columns[c].right() ? "\\qr" : "\\ql").append(textColour);
				appendRtf(sb, cells[r][c]);

				String a = accent(r, c);
				if (a != null) {
					sb.append(BOTH_SEPARATOR).append("{\\cf1 ");
					appendRtf(sb, a);
					sb.append('}');
				}

				sb.append(CELL_END);
			}

			sb.append("\\row\n");
		}

		sb.append("\\pard\n}");

		return sb.toString();
	}

	/** Starts one RTF row: each cell's borders, shading and accumulated right edge. */
	private void rtfRowStart(StringBuilder aSb, int[] aWidths, boolean aHeader, int aNumberShade, int aShade) {
		aSb.append("\\trowd").append("\\trgaph").append(RTF_GAP).append("\\trleft0");
		if (aHeader) {
			aSb.append("\\trhdr");
		}
		aSb.append('\n');

		int x = 0;
		for (int i = 0; i < aWidths.length; i++) {
			aSb.append("\\clbrdrt").append(RTF_BORDER)
					.append("\\clbrdrl").append(RTF_BORDER)
					.append("\\clbrdrb").append(RTF_BORDER)
					.append("\\clbrdrr").append(RTF_BORDER);

			// The row-number column, when present, is the first cell and keeps the header
			// background on every row.
			int shade = (!plain && (i == 0)) ? aNumberShade : aShade;
			if (shade > 0) {
				aSb.append("\\clcbpat").append(shade);
			}

			// \cellx takes each cell's right edge, not its width, so the widths are summed from
			// the left margin.
			x += aWidths[i];
			aSb.append("\\cellx").append(x).append('\n');
		}
	}

	/** The widths of the row-number column (none where there are no row numbers) and each column, in twentieths. */
	private int[] rtfWidths(CopyStyle aStyle) {
		int offset = plain ? 0 : 1;
		int[] widths = new int[columns.length + offset];

		if (!plain) {
			int len = 1;
			for (String rn : rowNumbers) {
				len = Math.max(len, rn.length());
			}
			widths[0] = contentWidth(len, aStyle);
		}

		for (int c = 0; c < columns.length; c++) {
			Column col = columns[c];
			if (col.widthPx() > 0) {
				widths[c + offset] = col.widthPx() * TWIPS_PER_PX;
			} else {
				// Sized to the longest text, the header included unless plain, at most 60 characters.
				int len = plain ? 1 : col.header(headerMode).length();
				for (int r = 0; r < cells.length; r++) {
					len = Math.max(len, text(r, c).length());
				}
				widths[c + offset] = contentWidth(Math.min(len, 60), aStyle);
			}
		}

		return widths;
	}

	/** The width of a column of this many characters at this style, in twentieths of a point. */
	private static int contentWidth(int aChars, CopyStyle aStyle) {
		// About 0.6 of the font size per character plus 8 px of slack; at 12 px, 10 characters
		// give 80 px, 1200 twips, plus 140 for the cell gaps, 1340.
		float px = aChars * aStyle.sizePx() * 0.6f + 8f;
		return Math.round(px * TWIPS_PER_PX) + RTF_GAP * 2;
	}

	/** The heading of one RTF column, the accented label behind a line break. */
	private void appendRtfHeader(StringBuilder aSb, Column aCol) {
		boolean hasLabel = !CDT.isBlankOrNull(aCol.label());

		switch (headerMode) {
			case NAME -> {
				aSb.append("{\\b ");
				appendRtf(aSb, aCol.name());
				aSb.append('}');
			}

			case LABEL -> {
				aSb.append("{\\b ");
				appendRtf(aSb, hasLabel ? Objects.requireNonNull(aCol.label()) : aCol.name());
				aSb.append('}');
			}

			case NAME_AND_LABEL -> {
				aSb.append("{\\b ");
				appendRtf(aSb, aCol.name());
				aSb.append('}');
				if (hasLabel) {
					aSb.append("\\line{\\cf1 ");
					appendRtf(aSb, Objects.requireNonNull(aCol.label()));
					aSb.append('}');
				}
			}
		}
	}

	/** Appends text RTF escaped. */
	static void appendRtf(StringBuilder aSb, String aText) {
		for (int i = 0; i < aText.length(); i++) {
			char ch = aText.charAt(i);

			switch (ch) {
				case '\\', '{', '}' -> aSb.append('\\').append(ch);
				case '\t' -> aSb.append("\\tab ");
				case '\r', '\n' -> {
					aSb.append("\\line ");
					if ((ch == '\r') && (i + 1 < aText.length()) && (aText.charAt(i + 1) == '\n')) {
						i++;
					}
				}
				default -> {
					if (ch < 0x80) {
						if (!isDropped(ch)) {
							aSb.append(ch);
						}
					} else {
						// Unicode escape as a signed 16-bit value, with '?' for readers that cannot show it.
						aSb.append("\\u").append((short) ch).append('?');
					}
				}
			}
		}
	}

	/** The native value of one cell, or its value where no native values are kept. */
	private String nativeValue(int aRow, int aCol) {
		return (natives.length > 0) ? natives[aRow][aCol] : cells[aRow][aCol];
	}

	/** True where the cell is written as text rather than as a number. */
	boolean isText(int aRow, int aCol) {
		// A cell counts as text when its column is text, when it carries an accent, or when the
		// kept native differs from the shown value (the formatted form); only then is it guarded
		// and written with the text number format, so a number column showing "1.234,5" is never
		// reparsed as a number.
		return columns[aCol].text() || (accent(aRow, aCol) != null) || !nativeValue(aRow, aCol).equals(cells[aRow][aCol]);
	}

	private @Nullable String accent(int aRow, int aCol) {
		return (accents.length > 0) ? accents[aRow][aCol] : null;
	}

	/** The text one cell is written as, the formatted value behind the separator where it differs from the native. */
	private String text(int aRow, int aCol) {
		String a = accent(aRow, aCol);

		return (a == null) ? cells[aRow][aCol] : (cells[aRow][aCol] + BOTH_SEPARATOR + a);
	}
}

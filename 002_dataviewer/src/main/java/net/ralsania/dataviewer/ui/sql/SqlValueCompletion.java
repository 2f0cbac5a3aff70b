package net.ralsania.dataviewer.ui.sql;

import javax.swing.Icon;

import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.dataviewer.ui.IconRegistry;

import org.fife.ui.autocomplete.BasicCompletion;
import org.fife.ui.autocomplete.CompletionProvider;
import org.jspecify.annotations.Nullable;

/**
 * One autocomplete entry for the value picker — a sample cell rendered as
 * a SQL literal in {@link #getReplacementText()}, with the human-readable
 * counterpart shown in the popup list next to the literal.
 *
 * <p>The raw string is reachable via {@link #getInputText()} for prefix
 * matching against what the user has typed.
 */
public final class SqlValueCompletion extends BasicCompletion {
	/**
	 * Separator between the raw and decoded values in {@link #toString()}. It is
	 * pure display; the inserted literal comes from {@link #getReplacementText()},
	 * never this string.
	 */
	private static final String RAW_DECODED_SEP = "  —  ";

	/** Raw cell string — used for prefix matching and stored as the value. */
	private final String rawString;
	/** Decoded string (or {@code ""}) — shown next to the literal. */
	private final String decoded;

	/**
	 * @param aProvider    completion provider that owns this entry
	 * @param aRawValue    raw cell value; its SQL literal is inserted at the
	 *                     caret when the user accepts the entry.
	 * @param aDecoded     human-readable decoded label, or {@code null} when
	 *                     no decoder applies. Shown next to the literal in the
	 *                     popup.
	 * @param aCount       row count for the value; {@code 0} suppresses the
	 *                     count tail.
	 */
	public SqlValueCompletion(CompletionProvider aProvider, IDataValue aRawValue,
			@Nullable String aDecoded, long aCount) {
		this(aProvider, aRawValue, aDecoded, aCount, false);
	}

	/**
	 * @param aInsideStringLiteral {@code true} when the user is already inside a
	 *                     {@code '...'} literal, so strings insert without the
	 *                     enclosing quotes.
	 */
	public SqlValueCompletion(CompletionProvider aProvider, IDataValue aRawValue,
			@Nullable String aDecoded, long aCount, boolean aInsideStringLiteral) {
		super(aProvider,
				formatLiteral(aRawValue, aInsideStringLiteral),
				aCount > 0 ? "×" + aCount : null,
				buildSummary(aRawValue, aDecoded, aCount));
		// Matching uses the raw value string, not the SQL literal, so typed text need not include
		// quotes.
		this.rawString = aRawValue.getValueAsString();
		this.decoded = (aDecoded == null) ? "" : aDecoded;
		// Glyph hints the value's type — char for text, num for numeric and
		// boolean values.
		Icon icon = iconFor(aRawValue.getType());
		if (icon != null) {
			setIcon(icon);
		}
	}

	/** Picks the column-primitive glyph; {@code null} for types without one. */
	private static @Nullable Icon iconFor(DataValueType aType) {
		// A null type gets no icon rather than failing in the switch below.
		if (aType == null) {
			return null;
		}
		return switch (aType) {
			case STRING -> IconRegistry.getInstance().getIconForName("column-char");
			case LONG, DOUBLE, BOOLEAN -> IconRegistry.getInstance().getIconForName("column-num");
			default -> null;
		};
	}

	@Override
	public String getInputText() {
		return rawString;
	}

	@Override
	public String toString() {
		// Display "raw  —  decoded" when a decoded value is present (a short gap
		// keeps them from running together).
		if (decoded.isEmpty()) {
			return rawString;
		}
		return rawString + RAW_DECODED_SEP + decoded;
	}

	/**
	 * Renders the input piece as a SQL literal:
	 *
	 * <ul>
	 *   <li>LONG / DOUBLE — bare numeric</li>
	 *   <li>BOOLEAN — {@code TRUE} / {@code FALSE}</li>
	 *   <li>anything else — single-quoted, internal single quotes doubled</li>
	 * </ul>
	 */
	static String formatLiteral(IDataValue aValue) {
		return formatLiteral(aValue, false);
	}

	/**
	 * @param aInsideStringLiteral when {@code true}, the caret is inside an open
	 *                     {@code '...'} literal, so a string value is inserted
	 *                     <b>without</b> the enclosing quotes (the user already
	 *                     opened one). Numerics and booleans are unaffected.
	 */
	static String formatLiteral(IDataValue aValue, boolean aInsideStringLiteral) {
		return switch (aValue.getType()) {
			case LONG -> aValue.getValueAsString();
			case DOUBLE -> aValue.getValueAsString();
			// Any value string other than a case-insensitive "true" is rendered as FALSE.
			case BOOLEAN -> Boolean.parseBoolean(aValue.getValueAsString()) ? "TRUE" : "FALSE";
			default -> {
				// Quotes are doubled even when the caller's own quote is open, so the inserted
				// text cannot end that literal early.
				String escaped = aValue.getValueAsString().replace("'", "''");
				yield aInsideStringLiteral ? escaped : "'" + escaped + "'";
			}
		};
	}

	private static String buildSummary(IDataValue aRaw, @Nullable String aDecoded, long aCount) {
		StringBuilder sb = new StringBuilder("<html>");
		// Both raw and decoded text are HTML-escaped because the summary is rendered as HTML; a
		// "<" in a cell would otherwise be read as markup.
		sb.append("<b>").append(SqlIdentifierCompletion.escapeHtml(aRaw.getValueAsString())).append("</b>");
		// The decoded text is left out when it equals the raw value, so the same text is not shown
		// twice.
		if (aDecoded != null && !aDecoded.isEmpty() && !aDecoded.equals(aRaw.getValueAsString())) {
			sb.append(" — ").append(SqlIdentifierCompletion.escapeHtml(aDecoded));
		}
		if (aCount > 0) {
			sb.append("<br/><i>").append(aCount).append(" row")
					.append(aCount == 1 ? "" : "s").append("</i>");
		}
		sb.append("</html>");
		return sb.toString();
	}
}

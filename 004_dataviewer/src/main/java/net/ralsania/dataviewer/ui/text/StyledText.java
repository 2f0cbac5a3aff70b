package net.ralsania.dataviewer.ui.text;

import lombok.Builder;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * StyledText is a complex text object with lines and styles.
 * This is the main object used for UI rendering with
 * {@link StyledTextLayout} and {@link StyledTextPainter}.
 *
 * A StyledText is composed of {@link StyledTextLine lines}.
 * A {@link StyledTextLine LineText} is composed of {@link StyledTextSpan spans} with specific styles.
 */
@RequiredArgsConstructor
@Builder(toBuilder = true)
public class StyledText {

	/** The text lines of this StyledText */
	@Getter
	private final StyledTextLine[] textLines;

	/**
	 * Shared empty array used by the no-argument constructor; it has length zero, so sharing it is
	 * harmless.
	 */
	public static final StyledTextLine[] NO_LINES = new StyledTextLine[0];


	/**
	 * Create a StyledText with styled text spans.
	 * These spans are automatically wrapped inside a new StyledTextLine.
	 * The created text is not handled as a separate paragraph.
	 *
	 * @param aSpans one or many {@link StyledTextSpan} items
	 * @return the created StyledText
	 */
	public static StyledText create(StyledTextSpan ... aSpans) {
		// Wraps all spans into exactly one line, so getLineCount returns 1.
		StyledTextLine[] lines = new StyledTextLine[] { new StyledTextLine(aSpans) };
		return new StyledText(lines);
	}


	/**
	 * Create a StyledText as a paragraph from styled text spans.
	 * These spans are automatically wrapped inside a new StyledTextParagraph.
	 *
	 * @param aSpans one or many {@link StyledTextSpan} items
	 * @return the created StyledText
	 */
	public static StyledText createAsParagraph(StyledTextSpan ... aSpans) {
		// Same as create, but the single line is a StyledTextParagraph, which the layout can
		// handle as a paragraph.
		StyledTextLine[] lines = new StyledTextLine[] { new StyledTextParagraph(aSpans) };
		return new StyledText(lines);
	}


	/**
	 * Create a StyledText with styled text lines.
	 *
	 * @param aLines one or many {@link StyledTextLine} items
	 * @return the created StyledText
	 */
	public static StyledText create(StyledTextLine ... aLines) {
		// The passed array is used as is, without copying.
		return new StyledText(aLines);
	}


	/**
	 * StyledText constructor without lines
	 */
	public StyledText() {
		this.textLines = NO_LINES;
	}


	/**
	 * @return the number of lines in this text
	 */
	public int getLineCount() {
		return textLines.length;
	}

}

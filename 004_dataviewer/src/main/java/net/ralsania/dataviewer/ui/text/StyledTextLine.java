package net.ralsania.dataviewer.ui.text;

import lombok.Builder;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * StyledTextLine is a line of a styled text.
 * It is a more or less exactly a line in the text area.
 *
 * It consists of many {@link IPaintableElement text elements},
 * which can paint the elements on their own (e.g. with a different color).
 */
@RequiredArgsConstructor
@Builder(toBuilder = true)
public class StyledTextLine {

	/** Array of elements in this line */
	@Getter
	private final IPaintableElement[] elements;

	/**
	 * Shared empty array for lines without elements.
	 */
	public static final IPaintableElement[] NO_ELEMENTS = new IPaintableElement[0];


	/**
	 * StyledTextLine constructor without span
	 */
	public StyledTextLine() {
		this.elements = NO_ELEMENTS;
	}

}

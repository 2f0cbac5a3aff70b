package net.ralsania.dataviewer.ui.text;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple and default {@link ISpanSplitter}.
 *
 * Basically, split a text at whitespace, so that text of the span can wrap at
 * boundaries. Whitespace is appended to the former part.
 */
public class DefaultSpanSplitter implements ISpanSplitter {

	@Override
	public IPaintableElement[] split(IPaintableElement aElement) {
		if (aElement instanceof StyledTextSpan textSpan) {
			CharSequence aText = textSpan.getText();
			// Empty or single char text cannot be split and is returned as the original span.
			if (aText.length() < 2) {
				return new StyledTextSpan[] { textSpan };
			}

			int len = aText.length();
			List<StyledTextSpan> spans = new ArrayList<>();
			int start = 0;
			int offset = 1;
			char preChar = aText.charAt(0);
			while (offset < len) {
				char chr = aText.charAt(offset);
				// Splitting when the previous char is whitespace keeps the trailing blank with the
				// former part, e.g. "ab cd" gives "ab " and "cd".
				if (canSplitAt(aText, offset, chr, preChar)) {
					StyledTextSpan span = textSpan.toBuilder().text(aText.subSequence(start, offset)).build();
					spans.add(span);
					start = offset;
				}
				preChar = chr;
				offset++;
			}

			// Remember remaining text
			StyledTextSpan span = textSpan.toBuilder().text(aText.subSequence(start, aText.length())).build();
			spans.add(span);

			return spans.toArray(StyledTextSpan[]::new);
		}

		// Elements other than text spans are never split.
		return new IPaintableElement[] { aElement };
	}


	protected boolean canSplitAt(CharSequence aText, int aOffset, char aChar, char aPreChar) {
		return aPreChar == ' ' || aPreChar == '\t';
	}

}

package net.ralsania.dataviewer.ai;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * Chooses where a rolling Markdown render buffer may be safely split into complete blocks (paragraphs, fences,
 * list runs, HTML type 1 blocks) and the still-open remainder that must stay in the buffer until the next
 * chunk arrives. The scanner is a line-oriented approximation of CommonMark's block structure; only the core
 * block forms are handled, and anything undecidable falls back to keeping text buffered.
 */
final class MarkdownStreamSplitter {

	private MarkdownStreamSplitter() {
	}

	/**
	 * @param aBuffer the rolling buffer of raw model text so far
	 * @return the longest prefix length (UTF-16 code units) that contains only complete blocks — the caller
	 *     flushes {@code buffer[0..cut)} and keeps the rest; {@code 0} means nothing can be finished yet
	 */
	static int safeCut(final String aBuffer) {
		if (aBuffer == null || aBuffer.isEmpty()) {
			return 0;
		}
		// One scan answers the whole buffer: each blank line whose next non-blank line starts a new top-level
		// block is a boundary together with its own length; the last such boundary wins. The final line is
		// still growing and is never used to decide a boundary.
		final String[] lines = aBuffer.split("\n", -1);
		final int[] endOffset = new int[lines.length];
		int at = 0;
		for (int i = 0; i < lines.length; i++) {
			at += lines[i].length() + 1; // + the '\n' separator (the final lines item is '\n'-less growth)
			// Clamped because the last item has no '\n' after it; for "a\nb" the offsets are 2 and
			// 3, not 2 and 4.
			endOffset[i] = Math.min(at, aBuffer.length());
		}
		boolean inFence = false;
		char fenceChar = 0;
		int fenceLen = 0;
		String htmlCloser = null;
		boolean inList = false; // a list opened and no boundary has been cut since
		boolean prevIndentedCode = false; // last non-blank top-level line at indent >= 4
		int cut = 0;
		// The last item is skipped: it may still grow into a fence, list marker or HTML opener
		// once more text arrives.
		for (int i = 0; i < lines.length - 1; i++) {
			final String line = lines[i];
			// Inside a fence or HTML block no blank line is a boundary, so a cut never splits an
			// open code block.
			if (inFence) {
				if (isClosingFence(line, fenceChar, fenceLen)) {
					inFence = false;
				}
				continue;
			}
			if (htmlCloser != null) {
				// The closer may appear anywhere on a line, matching case-insensitively as the
				// opener does.
				if (line.toLowerCase(java.util.Locale.ROOT).contains(htmlCloser)) {
					htmlCloser = null;
				}
				continue;
			}
			final int runLen = fenceRunLength(line);
			if (runLen >= 3) {
				inFence = true;
				// Taken from the first non-space char, which for a run of 3 or more is the fence
				// char itself.
				fenceChar = firstNonSpace(line);
				fenceLen = runLen;
			} else if (htmlType1Closer(line) instanceof String opener) {
				htmlCloser = opener;
			} else if (isListMarker(line)) {
				inList = true;
				prevIndentedCode = false;
			} else if (isBlank(line)) {
				// Cut after this blank only when the next non-blank line is complete (not the last, still
				// growing line) and cannot belong to the block before the blank.
				final int next = nextNonBlank(lines, i + 1);
				// A next line equal to the last, still-growing item means the boundary is
				// undecided, so the earlier cut stays.
				if (next < lines.length - 1 && !continuesPreviousBlock(lines[next], inList, prevIndentedCode)) {
					cut = endOffset[i];
					// After a cut the flushed list is gone; later indented lines no longer attach
					// to it.
					inList = false;
					prevIndentedCode = false;
				}
			} else {
				// Only ordinary content lines update this; fence openers and list markers leave or
				// reset it.
				prevIndentedCode = indentWidth(line) >= 4;
			}
		}
		return cut;
	}

	/**
	 * Whether a line following a blank run may still belong to the block before the blank, so no cut may be
	 * placed in front of it.
	 */
	private static boolean continuesPreviousBlock(final String aLine, final boolean aInList, final boolean aPrevIndentedCode) {
		final int indent = indentWidth(aLine);
		// Blank lines inside indented code do not end it, so a cut here would split the block.
		if (indent >= 4 && aPrevIndentedCode) {
			return true; // indented code continues an indented code block
		}
		// Any single leading space counts, which keeps loosely indented items buffered rather than
		// risk a wrong split.
		if (aInList && indent >= 1) {
			return true; // a loose item continuation or nested item stays with the list
		}
		// list items and link reference definitions may still attach to what came before
		return isListMarker(aLine) || isLinkReferenceDefinition(aLine);
	}

	/** Index of the first line at {@code aFrom} or later that is not blank; {@code aLines.length} if none. */
	private static int nextNonBlank(final String[] aLines, final int aFrom) {
		for (int i = aFrom; i < aLines.length; i++) {
			if (!isBlank(aLines[i])) {
				return i;
			}
		}
		return aLines.length;
	}

	private static boolean isListMarker(final String aLine) {
		final int i = indentWidth(aLine);
		// Four or more spaces of indent make the line indented code, never a list item.
		if (i >= 4 || i >= aLine.length()) {
			return false;
		}
		final char c = aLine.charAt(i);
		if (c == '-' || c == '+' || c == '*') {
			// A bare "-" with nothing after is not treated as a marker, since the line may still
			// be growing.
			return i + 1 < aLine.length() && (aLine.charAt(i + 1) == ' ' || aLine.charAt(i + 1) == '\t');
		}
		int d = i;
		while (d < aLine.length() && Character.isDigit(aLine.charAt(d))) {
			d++;
		}
		// At most 9 digits are accepted as an ordered list number; "1234567890." is not a marker.
		if (d == i || d - i > 9 || d >= aLine.length()) {
			return false;
		}
		final char delim = aLine.charAt(d);
		return (delim == '.' || delim == ')') && d + 1 < aLine.length()
				&& (aLine.charAt(d + 1) == ' ' || aLine.charAt(d + 1) == '\t');
	}

	/** Whether a line starts like a link reference definition ({@code [label]:}). */
	private static boolean isLinkReferenceDefinition(final String aLine) {
		final int i = indentWidth(aLine);
		if (i < 4 && i < aLine.length() && aLine.charAt(i) == '[') {
			final int close = aLine.indexOf(']', i);
			return close > i && close + 1 < aLine.length() && aLine.charAt(close + 1) == ':';
		}
		return false;
	}

	//@formatter:off
	/** HTML block type 1 opener/closer pairs; only type 1 blocks are tracked. */
	private static final String[][] HTML_TYPE1 = {
			{"<script", "</script>"}, {"<pre", "</pre>"}, {"<style", "</style>"}, {"<textarea", "</textarea>"}
	};
	//@formatter:on

	/** The closer tag if {@code aLine} opens an HTML type 1 block that does not close itself on the line. */
	private static @Nullable String htmlType1Closer(final String aLine) {
		final int i = indentWidth(aLine);
		if (i >= 4 || i >= aLine.length() || aLine.charAt(i) != '<') {
			return null;
		}
		final String lower = aLine.substring(i).toLowerCase(java.util.Locale.ROOT);
		for (final String[] pair : HTML_TYPE1) {
			// An opener that closes on the same line, e.g. "<pre>x</pre>", is a complete block and
			// starts no tracking.
			if (lower.startsWith(pair[0]) && !lower.contains(pair[1])) {
				return pair[1];
			}
		}
		return null;
	}

	/** Length of the backtick or tilde run that starts {@code aLine} after its indent; 0 if there is none. */
	private static int fenceRunLength(final String aLine) {
		final int i = indentWidth(aLine);
		if (i >= 4 || i >= aLine.length()) {
			return 0;
		}
		final char c = aLine.charAt(i);
		if (c != '`' && c != '~') {
			return 0;
		}
		int j = 0;
		// Counts only the run of the first char, so "``~" gives 2 and opens no fence.
		while (i + j < aLine.length() && aLine.charAt(i + j) == c) {
			j++;
		}
		return j;
	}

	/** A closing fence: same marker char, at least the opening length, and nothing but whitespace after. */
	private static boolean isClosingFence(final String aLine, final char aFenceChar, final int aFenceLen) {
		final int run = fenceRunLength(aLine);
		// A longer run also closes, e.g. "````" closes a "```" fence, but "~~~" never closes a
		// backtick fence.
		if (run < aFenceLen || firstNonSpace(aLine) != aFenceChar) {
			return false;
		}
		final int i = indentWidth(aLine) + run;
		// Text after the run, like an info string, means the line is content, not a closing fence.
		return isBlank(aLine.substring(Math.min(i, aLine.length())));
	}

	/** Number of leading spaces, capped at 4; tabs are not counted. */
	private static int indentWidth(final String aLine) {
		int i = 0;
		// Capped at 4 because callers only need to tell indented code (>= 4) from the rest.
		while (i < aLine.length() && aLine.charAt(i) == ' ' && i < 4) {
			i++;
		}
		return i;
	}

	private static char firstNonSpace(final String aLine) {
		for (int i = 0; i < aLine.length(); i++) {
			if (aLine.charAt(i) != ' ') {
				return aLine.charAt(i);
			}
		}
		// Returns 0 for an all-space line; callers only use it where a fence run was found.
		return 0;
	}

	private static boolean isBlank(final String aLine) {
		for (int i = 0; i < aLine.length(); i++) {
			final char c = aLine.charAt(i);
			// '\r' counts as blank so CRLF text splits the same as LF text.
			if (c != ' ' && c != '\t' && c != '\r') {
				return false;
			}
		}
		return true;
	}
}

package net.ralsania.dataviewer.ui.find;

import java.awt.Component;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.NonNull;

import org.jspecify.annotations.Nullable;

/**
 * Base class for Find processors with the related Swing component. It provides some default handling of the
 * communication with Find&Replace related UI  and creates a Pattern for simpler handling of the
 * Find&Replace implementation.
 *
 * @param <C> The type of the Swing component the processor works with
 */
public abstract class AbstractFindProcessor<C extends Component> implements GenericSwingFindWorker.IFindProcessor {

	@Getter
	private final GenericSwingFindWorker worker;

	@Getter
	private final C searchComponent;

	/**
	 * constructs the finder for the given {@link GenericSwingFindWorker} with the UI component to operate on.
	 *
	 * @param aWorker the instance of the {@link GenericSwingFindWorker}, which invoked the finder, must not be null
	 * @param aComponent The component the Finder works on, must not be null
	 */
	protected AbstractFindProcessor(final @NonNull GenericSwingFindWorker aWorker, final @NonNull C aComponent) {
		this.worker = aWorker;
		this.searchComponent = aComponent;
	}

	public IFindAndReplaceUI getFindUI() {
		return worker.getFindUI();
	}

	/**
	 * Forwards the retrieve feature from the {@link #worker} view to the {@link IFindAndReplaceUI} owner.
	 *
	 * @param aFeature the feature to be retrieved
	 * @return the current feature value
	 */
	protected @Nullable Object getFeature(final Object aFeature) {
		return getWorker().getFindUI().getFeature(aFeature);
	}

	/**
	 * Forwards the set feature from the {@link #worker} view to the {@link IFindAndReplaceUI} owner.
	 *
	 * @param aFeature the feature to be set
	 * @param aValue the new value for the feature
	 */
	protected void setFeature(final Object aFeature, final @Nullable Object aValue) {
		getWorker().getFindUI().setFeature(aFeature, aValue);
	}

	/**
	 * Forwards the set feature from the {@link #worker} view to the {@link IFindAndReplaceUI} owner.
	 *
	 * @param aFeature the feature to be set
	 * @param aValue the new value for the feature
	 * @param aLocked the lock state for the feature
	 */
	protected void setFeatureLocked(final Object aFeature, final @Nullable Object aValue, final boolean aLocked) {
		getWorker().getFindUI().setFeatureLocked(aFeature, aValue, aLocked);
	}

	/**
	 * Creates a pattern instance from the given Find request settings.
	 *
	 * @param aRequest the Find request to create the pattern for
	 * @return the constructed {@link java.util.regex.Pattern} reflecting the request params
	 */
	protected Pattern getFindPattern(final FindRequest aRequest) {
		final String find = aRequest.getFindText();
		// Regular expression requests pass the text unchanged, so a malformed expression makes
		// Pattern.compile throw PatternSyntaxException; plain text is quoted so characters like
		// "." or "(" match literally.
		String rx = aRequest.isRegExp() ? find : Pattern.quote(find);

		if (aRequest.isWholeWords()) {
			// Word boundaries wrap the whole expression, so with regular expressions "a|b" becomes
			// "\ba|b\b" and the boundaries bind only to the outer alternatives. A quoted text
			// starting or ending with a non-word character, like "(x", needs a word character next
			// to it to match.
			rx = "\\b" + rx + "\\b";
		}

		// MULTILINE lets "^" and "$" match at every line break, not just at the ends of the whole
		// text.
		int flags = Pattern.MULTILINE;

		if (!aRequest.isCaseSensitive()) {
			// UNICODE_CASE makes case folding work beyond ASCII, so "Ä" matches "ä";
			// CASE_INSENSITIVE alone only folds US-ASCII.
			flags |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
		}

		return Pattern.compile(rx, flags);
	}

	@Override
	public void close() {
	}

}

package net.ralsania.dataviewer.ui.find;

import java.awt.Component;
import java.io.Closeable;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.NonNull;

import org.jspecify.annotations.Nullable;

/**
 * Abstract processor class, helps to implement processors for JComponent's.
 */
@Getter
public abstract class AbstractFindProcessor<C extends Component> implements GenericSwingFindWorker.IFindProcessor, Closeable {
	/**
	 * The find worker that manages this find processor.
	 */
	private final GenericSwingFindWorker worker;
	
	public IFindAndReplaceUI getFindUI() {
		return worker.getFindUI();
	}
	
	/** The swing component processed by this find processor. */
	@Getter(onMethod_ = @Override)
	private final C searchComponent;

	protected AbstractFindProcessor(@NonNull GenericSwingFindWorker aWorker, @NonNull C aComponent) {
		worker = aWorker;
		searchComponent = aComponent;
	}

	/**
	 * Gets the specified feature of the UI.
	 *
	 * @param aFeature    The feature to be obtained.
	 * @return    The feature value or null if no feature is set in the UI.
	 */
	protected @Nullable Object getFeature(Object aFeature) {
		// Features are kept by the find UI, not by the processor, so every read goes through the
		// worker to the current UI.
		return getWorker().getFindUI().getFeature(aFeature);
	}

	/**
	 * Sets the specified feature of the UI to the given value.
	 *
	 * @param aFeature      The feature to be set.
	 * @param aValue        The value to be set for the feature.
	 */
	protected void setFeature(Object aFeature, @Nullable Object aValue) {
		getWorker().getFindUI().setFeature(aFeature, aValue);
	}

	/**
	 * Sets the specified feature of the UI is locked and sets it to the given value if it is not yet set.
	 *
	 * @param aFeature      The feature to be set.
	 * @param aValue        The value to be set for the feature.
	 * @param aLocked       true, if the feature shall be locked.
	 */
	protected void setFeatureLocked(Object aFeature, @Nullable Object aValue, boolean aLocked) {
		getWorker().getFindUI().setFeatureLocked(aFeature, aValue, aLocked);
	}
	
	/**
	 * Gets the pattern to be used to search.
	 * The pattern will be be build as follows:
	 * <ul>
	 * <li>the find text is used as pattern, if the request is a regular expression search, otherwise the text will be quoted.
	 * <li>to search whole words only the pattern will be enclosed between <code>\\b</code> and <code>\\b</code>
	 * <li>case insensitive (unicode aware) matching is used if the request is not case sensitive.
	 * </ul>
	 * @param aRequest    the find request
	 * @return    the compiled pattern, always in multiline mode
	 */
	protected Pattern getFindPattern(FindRequest aRequest) {
		final var text = aRequest.getFindText();
		// Pattern.quote makes every character of a plain search literal, so text like "a.b"
		// matches only "a.b" and not "axb".
		var rx = aRequest.isRegExp() ? text : Pattern.quote(text);
		if (aRequest.isWholeWords()) {
			// The \b anchors sit outside the quoted block; a whole-word search for "foo" then
			// misses "food" but finds "foo.bar".
			rx = "\\b" + rx + "\\b";
		}
		// MULTILINE lets ^ and $ in a regular expression match at each line break inside the
		// searched text, not only at its ends.
		var flags = Pattern.MULTILINE;
		if (!aRequest.isCaseSensitive()) {
			// UNICODE_CASE is only honoured together with CASE_INSENSITIVE; without it only ASCII
			// letters fold, so "Ä" would not match "ä".
			flags |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
		}
		return Pattern.compile(rx, flags);
	}
	
	/**
	 * Nothing to release here; subclasses that register listeners on the search component override
	 * this.
	 */
	@Override
	public void close() {
	}
}

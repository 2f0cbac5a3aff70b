/*
 * Event carrying a change of one find UI feature: the feature key and its values before and after
 * the change.
 */
package net.ralsania.dataviewer.ui.find;

import java.util.EventObject;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

@Getter
public class FeatureChangedEvent extends EventObject {
	private static final long serialVersionUID = 1866854619146300320L;

	private final transient Object feature;
	private final transient @Nullable Object oldValue;
	private final transient @Nullable Object newValue;

	public FeatureChangedEvent(IFindAndReplaceUI aSource, Object aFeature, @Nullable Object aOldValue, @Nullable Object aNewValue) {
		super(aSource);
		feature = aFeature;
		oldValue = aOldValue;
		newValue = aNewValue;
	}

	@Override
	public IFindAndReplaceUI getSource() {
		return (IFindAndReplaceUI) super.getSource();
	}
}

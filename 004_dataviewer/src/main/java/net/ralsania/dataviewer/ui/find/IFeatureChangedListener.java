/*
 * Callback for FeatureChangedEvent; GenericSwingFindWorker registers one on its find UI.
 */
package net.ralsania.dataviewer.ui.find;

import java.util.EventListener;

public interface IFeatureChangedListener extends EventListener {
	void featureChanged(FeatureChangedEvent aEvent);
}

/*
 * Defines one editor per property: its Swing component, current string value (nullable) and
 * property. The default methods hand that component to PropertyEditorSupport helpers.
 */
package net.ralsania.dataviewer.ui.propertypanel;

import javax.swing.JComponent;

import net.ralsania.datatable.io.Property;

import org.jspecify.annotations.Nullable;

public interface PropertyEditor {
	
	JComponent getComponent();
	
	@Nullable String getValue();
	
	Property getProperty();

	default void setEnabled(boolean aEnabled) {
		PropertyEditorSupport.setEnabledRecursively(getComponent(), aEnabled);
	}

	default void addValueChangeListener(Runnable aListener) {
		PropertyEditorSupport.addValueChangeListener(getComponent(), aListener);
	}
}

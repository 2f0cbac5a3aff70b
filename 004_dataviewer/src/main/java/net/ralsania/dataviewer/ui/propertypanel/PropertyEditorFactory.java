/*
 * Turns a property's declared type into one concrete editor. Each case passes the initial value,
 * plus only the context pieces that editor uses: the option resolver and current-values supplier
 * for choice types, and the file system for path types.
 */
package net.ralsania.dataviewer.ui.propertypanel;

import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.io.PropertyType;
import net.ralsania.dataviewer.ui.filechooser.NioFileChooserPanel;
import net.ralsania.dataviewer.ui.propertypanel.editors.BooleanEditor;
import net.ralsania.dataviewer.ui.propertypanel.editors.FilesEditor;
import net.ralsania.dataviewer.ui.propertypanel.editors.MultiSelectEditor;
import net.ralsania.dataviewer.ui.propertypanel.editors.OneOfEditor;
import net.ralsania.dataviewer.ui.propertypanel.editors.PasswordEditor;
import net.ralsania.dataviewer.ui.propertypanel.editors.PathEditor;
import net.ralsania.dataviewer.ui.propertypanel.editors.SomeOrAllOfEditor;
import net.ralsania.dataviewer.ui.propertypanel.editors.TextEditor;

/**
 * Creates the {@link PropertyEditor} appropriate for a given
 * {@link PropertyType}. A property without a type is edited as a
 * {@code STRING}.
 */
public final class PropertyEditorFactory {
	
	private PropertyEditorFactory() {}
	
	public static PropertyEditor create(Property aProperty, String aInitialValue, PropertyEditorContext aContext) {
		PropertyType type = aProperty.type();
		
		// The switch expression has no default branch, so a new PropertyType constant without a
		// case here stops compilation.
		return switch (type != null ? type : PropertyType.STRING) {
			case BOOLEAN -> new BooleanEditor(aProperty, aInitialValue);
			case ONE_OF -> new OneOfEditor(aProperty, aInitialValue, aContext.optionResolver(), aContext.currentValuesSupplier());
			// SOME_OF and ANY_OF share one multi-select editor and differ only through the
			// property passed in.
			case SOME_OF, ANY_OF -> new MultiSelectEditor(aProperty, aInitialValue, aContext.optionResolver(), aContext.currentValuesSupplier());
			// FILE and DIRECTORY share PathEditor and differ only in the chooser's selection mode.
			case FILE -> new PathEditor(aProperty, aInitialValue, aContext.fileSystem(), NioFileChooserPanel.SelectionMode.FILES_ONLY);
			case DIRECTORY -> new PathEditor(aProperty, aInitialValue, aContext.fileSystem(), NioFileChooserPanel.SelectionMode.DIRECTORIES_ONLY);
			case FILES -> new FilesEditor(aProperty, aInitialValue, aContext.fileSystem());
			case PASSWORD -> new PasswordEditor(aProperty, aInitialValue);
			// INTEGER and NUMBER get the plain text editor, so nothing here checks that the text
			// is numeric.
			case STRING, INTEGER, NUMBER -> new TextEditor(aProperty, aInitialValue);
			// The resolver handed over here may be null, since the context record declares it
			// nullable.
			case SOME_OR_ALL_OF -> new SomeOrAllOfEditor(
					aProperty,
					aInitialValue,
					aContext.optionResolver(),
					aContext.currentValuesSupplier());
		};
	}
}

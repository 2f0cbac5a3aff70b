package net.ralsania.dataviewer.ui.filechooser;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * List cell renderer for FileEntry objects with icons in LIST mode.
 */
public class FileEntryListCellRenderer extends DefaultListCellRenderer {

	// ########################################
	// ## Fields
	// ########################################

	private static final long serialVersionUID = 1L;
	/**
	 * Transient because the icon provider is not serializable with the renderer.
	 */
	private final transient FileIconProvider iconProvider;

	// ########################################
	// ## Constructors
	// ########################################

	/**
	 * Create with specified icon provider.
	 *
	 * @param aIconProvider The icon provider.
	 */
	public FileEntryListCellRenderer(FileIconProvider aIconProvider) {		
		iconProvider = aIconProvider;		
	}

	// ########################################
	// ## Public
	// ########################################

	@Override
	public Component getListCellRendererComponent(JList<?> aList, Object aValue, int aIndex, boolean aIsSelected, boolean aCellHasFocus) {
		// The superclass sets colours, font and border for the selection and focus state first;
		// only text and icon are replaced here.
		super.getListCellRendererComponent(aList, aValue, aIndex, aIsSelected, aCellHasFocus);

		// Values that are not a FileEntry keep the default toString text from the superclass.
		if (aValue instanceof FileEntry entry) {
			setText(entry.name());
			setIcon(iconProvider.getIcon(entry.path(), entry.directory()));
		}

		return this;
	}
}

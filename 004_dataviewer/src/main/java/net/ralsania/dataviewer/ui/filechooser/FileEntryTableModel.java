/*
 * Exposes FileEntry records as table rows for a details view with four named columns plus a fifth
 * integer column that is 0 for directories and 1 for files. Each constructor passes the column
 * names and classes to the base bean model, and getColumnCount adds the extra column. Static
 * helpers turn byte sizes and file times into display text.
 */
package net.ralsania.dataviewer.ui.filechooser;

import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Locale;

import net.ralsania.dataviewer.ui.tables.AbstractBeanTableModel;

import org.jspecify.annotations.Nullable;

/**
 * TableModel for file chooser Details mode.
 * Columns: Name, Size, Type, Date Modified
 */
public class FileEntryTableModel extends AbstractBeanTableModel<FileEntry> {

	// ########################################
	// ## Fields
	// ########################################

	private static final long serialVersionUID = 1L;

	public static final int COL_NAME = 0;
	public static final int COL_SIZE = 1;
	public static final int COL_TYPE = 2;
	public static final int COL_DATE = 3;
	/**
	 * Has no entry in COLUMN_NAMES or COLUMN_CLASSES, so getColumnClass answers for it directly.
	 */
	public static final int COL_IS_DIR = 4; // Hidden column for sorting

	private static final String[] COLUMN_NAMES = { "Name", "Size", "Type", "Date Modified" };
	private static final Class<?>[] COLUMN_CLASSES = { String.class, Long.class, String.class, FileTime.class };

	/**
	 * The zone is read once when the class loads, and Locale.ROOT keeps the digits independent of
	 * the user's locale.
	 */
	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter
			.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
			.withZone(ZoneId.systemDefault());

	private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB", "TB" };

	// ########################################
	// ## Constructor
	// ########################################

	public FileEntryTableModel() {
		super();
		setColumnNames(COLUMN_NAMES);
		setColumnClasses(COLUMN_CLASSES);		
	}
	
	public FileEntryTableModel(Collection<FileEntry> aEntries) {
		super(aEntries);
		setColumnNames(COLUMN_NAMES);
		setColumnClasses(COLUMN_CLASSES);
	}

	// ########################################
	// ## AbstractTableModel Implementation
	// ########################################

	@Override
	public int getColumnCount() {
		// The four named columns plus COL_IS_DIR give five columns.
		return COL_IS_DIR + 1;
	}
	
	@Override
	public Class<?> getColumnClass(int aColumnIndex) {
		// Handled here because the column class array ends at COL_DATE.
		if (aColumnIndex == COL_IS_DIR)
			return Integer.class;
		return super.getColumnClass(aColumnIndex);
	}

	@Override
	public @Nullable Object getValueAt(FileEntry aElement, int aRowIndex, int aColumnIndex) {		
		
		return switch (aColumnIndex) {
			case COL_NAME -> aElement.name();
			// Directories give null instead of their -1 size, so their size cell stays empty.
			case COL_SIZE -> aElement.directory() ? null : aElement.size();
			case COL_TYPE -> getTypeName(aElement);
			case COL_DATE -> aElement.lastModified();
			// Because 0 sorts before 1, an ascending sort on this column puts directories first.
			case COL_IS_DIR -> (aElement.directory() ? 0 : 1);
			default -> null;
		};
	}

	public FileEntry getEntryAt(int aRow) {
		return getElementAt(aRow);
	}
	
	// ########################################
	// ## Private Methods
	// ########################################

	private static String getTypeName(FileEntry aEntry) {
		if (aEntry.directory()) {
			return "Directory";
		}

		String name = aEntry.name();
		int dot = name.lastIndexOf('.');
		// With no dot, or a dot at the end, the type is empty; "data.csv" gives "CSV", and
		// ".bashrc" gives "BASHRC" because its dot is at index 0.
		if (dot >= 0 && dot < name.length() - 1) {
			return name.substring(dot + 1).toUpperCase(Locale.ROOT);
		}
		return "";
	}

	static String formatSize(long aSize) {
		if (aSize < 0) {
			return "";
		}

		double size = aSize;
		int unitIdx = 0;

		// Divides by 1024 until the value is below 1024 or the unit is TB, so 1536 becomes 1.5
		// with unitIdx 1 and sizes beyond TB stay in TB.
		while (size >= 1024 && unitIdx < SIZE_UNITS.length - 1) {
			size /= 1024;
			unitIdx++;
		}

		// Plain bytes print the exact integer, such as "512 B", with no decimal.
		if (unitIdx == 0) {
			return String.valueOf(aSize) + " " + SIZE_UNITS[0];
		}

		// String.format uses the default locale, so the decimal separator can be a comma.
		return String.format("%.1f %s", size, SIZE_UNITS[unitIdx]);
	}

	static String formatDate(FileTime aTime) {
		if (aTime == null) {
			return "";
		}

		Instant instant = aTime.toInstant();
		return DATE_FORMAT.format(instant);
	}
}

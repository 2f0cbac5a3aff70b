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
 * Bean-backed table model for the Details view of the file chooser.
 *
 * <p>The model exposes five columns:</p>
 * <ol>
 *   <li><b>Name</b> – {@link String} (column 0)</li>
 *   <li><b>Size</b> – {@link Long} in bytes; {@code null} for directories;
 *       use {@link #formatSize(long)} for display (column 1)</li>
 *   <li><b>Type</b> – {@link String}, derived from the file extension; directories
 *       show "Directory" (column 2)</li>
 *   <li><b>Date Modified</b> – {@link FileTime} (column 3)</li>
 *   <li><b>IsDir</b> – {@link Integer} sort-key (0 = directory, 1 = file); <em>not</em>
 *       displayed in the view – it is removed from the column model by
 *       {@link DetailsFileDisplayView}. Used as the primary sort column so that
 *       directories always appear first.</li>
 * </ol>
 */
public final class FileEntryTableModel extends AbstractBeanTableModel<FileEntry> {

	private static final long serialVersionUID = 1L;

	// ----- Column indices (0..3 visible; 4 hidden, internal only) -----
	public static final int COL_NAME = 0;
	public static final int COL_SIZE = 1;
	public static final int COL_TYPE = 2;
	public static final int COL_DATE = 3;

	/**
	 * Internal hidden column carrying a sort-priority value (0 = directory,
	 * 1 = file). Used by the row sorter of {@link DetailsFileDisplayView} to keep
	 * directories above files. It is removed from the {@link javax.swing.JTable}'s
	 * column model, so it never appears in the UI.
	 */
	public static final int COL_IS_DIR = 4;

	private static final String[] COLUMN_NAMES = {"Name", "Size", "Type", "Date Modified"};
	private static final Class<?>[] COLUMN_CLASSES = {String.class, Long.class, String.class, FileTime.class};

	/**
	 * Locale.ROOT keeps the digits fixed, and the zone is read once, when the class loads.
	 */
	private static final DateTimeFormatter DATE_FORMAT =
			DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
					.withZone(ZoneId.systemDefault());

	private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	public FileEntryTableModel() {
		setColumnNames(COLUMN_NAMES);
		setColumnClasses(COLUMN_CLASSES);
	}

	public FileEntryTableModel(Collection<FileEntry> aEntries) {
		super(aEntries);
		setColumnNames(COLUMN_NAMES);
		setColumnClasses(COLUMN_CLASSES);
	}

	// -------------------------------------------------------------------------
	// AbstractBeanTableModel contract
	// -------------------------------------------------------------------------

	/**
	 * Returns {@code 5} so that the hidden {@link #COL_IS_DIR} sort-key column
	 * is always present in the model (but excluded from the table column model).
	 *
	 * @return 5
	 */
	@Override
	public int getColumnCount() {
		// The column count is fixed at 5 so COL_IS_DIR stays valid for sorting even though it has
		// no column name or class.
		return 5;
	}

	/**
	 * Returns the declared type for every column.
	 * The hidden {@link #COL_IS_DIR} column returns {@link Integer}.
	 */
	@Override
	public Class<?> getColumnClass(int aColumnIndex) {
		// COL_IS_DIR has no entry in COLUMN_CLASSES, so it is handled here before the superclass
		// lookup.
		if (aColumnIndex == COL_IS_DIR) return Integer.class;
		return super.getColumnClass(aColumnIndex);
	}

	@Override
	public @Nullable Object getValueAt(FileEntry aElement, int aRowIndex, int aColumnIndex) {
		return switch (aColumnIndex) {
			case COL_NAME -> aElement.name();
			// Null rather than 0 for directories leaves their size cells blank instead of showing
			// "0 B".
			case COL_SIZE -> aElement.directory() ? null : aElement.size();
			case COL_TYPE -> getTypeName(aElement);
			case COL_DATE -> aElement.lastModified();
			// Directories map to 0 and files to 1, so the sorter's ascending order places
			// directories first.
			case COL_IS_DIR -> aElement.directory() ? 0 : 1; // sort key: dirs before files
			default -> null;
		};
	}

	// -------------------------------------------------------------------------
	// Convenience accessors
	// -------------------------------------------------------------------------

	public FileEntry getEntryAt(int aRow) {
		return getElementAt(aRow);
	}

	// -------------------------------------------------------------------------
	// File type derivation
	// -------------------------------------------------------------------------

	private static String getTypeName(FileEntry aEntry) {
		if (aEntry.directory()) return "Directory";
		String name = aEntry.name();
		int dot = name.lastIndexOf('.');
		// A leading dot still yields a type (".bashrc" gives "BASHRC"), while a trailing dot such
		// as "file." gives no type.
		if (dot >= 0 && dot < name.length() - 1) {
			return name.substring(dot + 1).toUpperCase(Locale.ROOT);
		}
		return "";
	}

	// -------------------------------------------------------------------------
	// Display formatting helpers (package-private so the view can use them)
	// -------------------------------------------------------------------------

	/**
	 * Formats a byte count as a human-readable string with a unit suffix
	 * (B, KB, MB, GB, TB). Values below 1 KB are shown as whole bytes, larger
	 * values with one decimal place.
	 *
	 * @param aSize byte count (>= 0)
	 * @return formatted string, e.g. {@code "1.5 MB"}; empty for negative values
	 */
	static String formatSize(long aSize) {
		if (aSize < 0) return "";
		double size = aSize;
		int unitIdx = 0;
		// The unit index stops at TB, so larger sizes read as a TB count above 1024; 1,572,864
		// bytes gives 1.5 MB.
		while (size >= 1024.0 && unitIdx < SIZE_UNITS.length - 1) {
			size /= 1024.0;
			unitIdx++;
		}
		if (unitIdx == 0) {
			// Values under 1024 are printed as the exact long, without a decimal place.
			return aSize + " " + SIZE_UNITS[0];
		}
		// String.format uses the default locale here, so the decimal separator may be a comma.
		return String.format("%.1f %s", size, SIZE_UNITS[unitIdx]);
	}

	/**
	 * Formats a {@link FileTime} as {@code "yyyy-MM-dd HH:mm:ss"} in the
	 * default time zone.
	 *
	 * @param aTime the file time; may be null
	 * @return formatted date string, or an empty string for {@code null}
	 */
	static String formatDate(FileTime aTime) {
		if (aTime == null) return "";
		Instant instant = aTime.toInstant();
		return DATE_FORMAT.format(instant);
	}
}

package net.ralsania.dataviewer.ui.dictionary;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

import net.ralsania.datatable.dictionary.DictionaryType;
import net.ralsania.datatable.dictionary.InstallOutcome;
import net.ralsania.datatable.dictionary.InstallRequest;
import net.ralsania.datatable.dictionary.Tier;

import org.jspecify.annotations.Nullable;

/**
 * Table model of the dictionary manager: the dictionaries that may be installed, each with its source, the installed version, and the chosen distribution datum (a local folder or "(download)").
 *
 * <p>The {@link InstallRequest}s are derived on demand via {@link #requests(boolean)}.
 */
public final class DictionaryTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;

	public static final int COL_INCLUDE = 0;
	public static final int COL_DICTIONARY = 1;
	public static final int COL_INSTALLED = 2;
	public static final int COL_SOURCE = 3;
	public static final int COL_DISTRIBUTION = 4;
	public static final int COL_STATUS = 5;

	private static final String[] COLUMNS = { "", "Dictionary", "Installed", "Source", "Distribution", "Status" };
	static final String NONE = "—";
	static final String DOWNLOAD_CELL = "(download)";

	private final transient List<DictionaryType> types;
	/**
	 * Indexed by row in catalog order; the copied type list never changes, so the two stay
	 * aligned.
	 */
	private final boolean[] include;
	private transient Map<String, String> installed;
	private final transient Map<String, Path> localPath = new LinkedHashMap<>();
	private final transient Map<String, InstallOutcome> outcome = new LinkedHashMap<>();

	public DictionaryTableModel(final List<DictionaryType> types, final Map<String, String> installed) {
		this.types = List.copyOf(types);
		// Copied so later changes to the caller's map do not show; Map.copyOf rejects null keys or
		// values.
		this.installed = Map.copyOf(installed);
		this.include = new boolean[this.types.size()];
	}

	@Override
	public int getRowCount() {
		return types.size();
	}

	@Override
	public int getColumnCount() {
		return COLUMNS.length;
	}

	@Override
	public String getColumnName(final int column) {
		return COLUMNS[column];
	}

	@Override
	public Class<?> getColumnClass(final int column) {
		return column == COL_INCLUDE ? Boolean.class : String.class;
	}

	@Override
	public boolean isCellEditable(final int row, final int column) {
		return column == COL_INCLUDE;
	}

	@Override
	public Object getValueAt(final int row, final int column) {
		final DictionaryType type = types.get(row);
		return switch (column) {
		case COL_INCLUDE -> include[row];
		case COL_DICTIONARY -> type.label();
		case COL_INSTALLED -> installed.getOrDefault(type.id(), NONE);
		case COL_SOURCE -> type.sourceDescription() + " · " + type.sizeHint();
		case COL_DISTRIBUTION -> distributionCell(type);
		case COL_STATUS -> statusCell(type);
		default -> "";
		};
	}

	@Override
	public void setValueAt(final Object value, final int row, final int column) {
		if (column == COL_INCLUDE && value instanceof Boolean selected) {
			include[row] = selected;
			fireTableRowsUpdated(row, row);
		}
	}

	/** Replaces the installed-version mapping after a location re-scan. */
	public void setInstalled(final Map<String, String> installed) {
		this.installed = Map.copyOf(installed);
		// A full change notification, since any row's installed cell may differ at the new
		// location.
		fireTableDataChanged();
	}

	public DictionaryType getType(final int row) {
		return types.get(row);
	}

	public boolean isIncluded(final int row) {
		return include[row];
	}

	public @Nullable Path getLocalPath(final int row) {
		// Folders and outcomes are keyed by dictionary id, not row, so they survive re-sorting of
		// the view.
		return localPath.get(types.get(row).id());
	}

	/**
	 * Sets (or clears, for a null path) the folder a dictionary is installed from. Setting a folder also ticks the row.
	 */
	public void setLocalPath(final int row, final @Nullable Path path) {
		final String id = types.get(row).id();
		if (path == null) {
			localPath.remove(id);
		} else {
			// Stored on the default provider so the request carries a path usable outside the
			// chooser's file system.
			localPath.put(id, DictionaryStoreSelection.onDefaultProvider(path));
			// Choosing a folder is an explicit request to install from it.
			include[row] = true;
		}
		fireTableRowsUpdated(row, row);
	}

	/** Records a dictionary's outcome and re-renders its row. */
	public void applyOutcome(final InstallOutcome result) {
		for (int row = 0; row < types.size(); row++) {
			// Only the first row with the outcome's id is updated; an unknown id records nothing.
			if (types.get(row).id().equals(result.type())) {
				outcome.put(result.type(), result);
				fireTableRowsUpdated(row, row);
				return;
			}
		}
	}

	public void clearOutcomes() {
		outcome.clear();
		// With no rows this fires an update for row 0, a range that is not present.
		fireTableRowsUpdated(0, Math.max(0, types.size() - 1));
	}

	/** Whether a dictionary has any distribution datum set (a folder or - for a downloadable one - the download itself). */
	public boolean canInstall(final int row) {
		// A folder makes any row installable, so a download-tier dictionary given a folder
		// installs from it.
		return getLocalPath(row) != null || types.get(row).tier() == Tier.DOWNLOAD;
	}

	/**
	 * Whether any ticked row could actually be installed - i.e. whether confirming the dialog would do anything at all.
	 */
	public boolean hasInstallableSelection() {
		for (int row = 0; row < types.size(); row++) {
			if (include[row] && canInstall(row)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The confirmed selection as install requests: every included row that has a distribution datum, carrying that datum (null for a download). With {@code skipInstalled}, a download row whose
	 * dictionary is already installed is left out; rows with a folder are always requested.
	 */
	public List<InstallRequest> requests(final boolean skipInstalled) {
		final List<InstallRequest> result = new ArrayList<>();
		for (int row = 0; row < types.size(); row++) {
			if (include[row] && canInstall(row)) {
				final DictionaryType type = types.get(row);
				final Path path = localPath.get(type.id());
				// Only downloads are skipped here; a folder install is always requested and its
				// per-version skip is left to the installer.
				if (skipInstalled && path == null && installed.containsKey(type.id())) {
					continue;
				}
				result.add(new InstallRequest(type.id(), path));
			}
		}
		return List.copyOf(result);
	}

	/** For example "3 of 7 installed". */
	public String installedSummary() {
		final long count = types.stream().filter(type -> installed.containsKey(type.id())).count();
		return count + " of " + types.size() + " installed";
	}

	private String distributionCell(final DictionaryType type) {
		final Path path = localPath.get(type.id());
		if (path != null) {
			return path.toString();
		}
		return type.tier() == Tier.DOWNLOAD ? DOWNLOAD_CELL : NONE;
	}

	private String statusCell(final DictionaryType type) {
		final InstallOutcome last = outcome.get(type.id());
		if (last == null) {
			return "";
		}
		// Example: status "INSTALLED", version "2024a", detail "ok" render as "INSTALLED 2024a —
		// ok"; a blank detail adds nothing.
		final StringBuilder sb = new StringBuilder(last.status().name());
		if (last.version() != null) {
			sb.append(' ').append(last.version());
		}
		if (last.detail() != null && !last.detail().isBlank()) {
			sb.append(" — ").append(last.detail());
		}
		return sb.toString();
	}
}

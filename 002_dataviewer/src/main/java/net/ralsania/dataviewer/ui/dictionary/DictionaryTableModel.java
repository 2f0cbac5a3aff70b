package net.ralsania.dataviewer.ui.dictionary;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

import net.ralsania.datatable.dictionary.DictionaryInstallation;
import net.ralsania.datatable.dictionary.DictionaryType;
import net.ralsania.datatable.dictionary.InstallOutcome;
import net.ralsania.datatable.dictionary.InstallRequest;
import net.ralsania.datatable.dictionary.Tier;

import org.jspecify.annotations.Nullable;

/**
 * Backs the dictionary dialog's table: one row per {@link DictionaryType}, an include checkbox
 * (setting a local distribution includes the row) and a <em>Distribution</em> column showing
 * the row's local path, the {@code (download)} sentinel for download-tier rows, or {@code "—"}.
 */
public final class DictionaryTableModel extends AbstractTableModel {
    private static final long serialVersionUID = 1L;

    /** Column 0: the include checkbox. */
    public static final int COL_INCLUDE = 0;

    /** Column 1: the dictionary label. */
    public static final int COL_DICTIONARY = 1;

    /** Column 2: what is installed now. */
    public static final int COL_INSTALLED = 2;

    /** Column 3: the source description and distribution-size hint. */
    public static final int COL_SOURCE = 3;

    /** Column 4: the local-distribution path. */
    public static final int COL_DISTRIBUTION = 4;

    /** Column 5: the last install outcome for this row. */
    public static final int COL_STATUS = 5;

    private static final String[] COLUMNS = {
        "", "Dictionary", "Installed", "Source", "Distribution", "Status"
    };

    /** Cell text for "nothing installed" and "no distribution". */
    static final String NONE = "—";

    /** Distribution sentinel for download-tier rows. */
    static final String DOWNLOAD_CELL = "(download)";

    /**
     * The dictionaries whose house-format-1 installs must be re-installed to show decoded
     * labels.
     */
    public static final Set<String> LABELS_NEED_HOUSE_FORMAT_2 = Set.of("meddra", "whodrug");

    private final transient List<DictionaryType> types;

    private final boolean[] include;

    private transient Map<String, String> installed;

    /** Every recorded installation by dictionary id. */
    private transient Map<String, List<DictionaryInstallation>> installations = Map.of();

    /** Local distributions by dictionary id. */
    private final transient Map<String, Path> localPath = new LinkedHashMap<>();

    /** Last install outcome per dictionary id. */
    private final transient Map<String, InstallOutcome> outcome = new LinkedHashMap<>();

    /** Re-install sources pre-filled from the installation history, by dictionary id. */
    private final transient Map<String, Path> prefilled = new LinkedHashMap<>();

    /** The installed version each pre-filled source replaces, by dictionary id. */
    private final transient Map<String, String> prefilledVersion = new LinkedHashMap<>();

    /**
     * Creates the model.
     *
     * @param aTypes the fixed, ordered list of known dictionaries.
     * @param aInstalled id to version for what is installed right now.
     */
    public DictionaryTableModel(List<DictionaryType> aTypes, Map<String, String> aInstalled) {
        types = List.copyOf(aTypes);
        installed = Map.copyOf(aInstalled);
        // One flag per row, indexed like types; the row count never changes, so the array is never
        // resized.
        include = new boolean[types.size()];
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
    public String getColumnName(int aColumn) {
        return COLUMNS[aColumn];
    }

    @Override
    public Class<?> getColumnClass(int aColumn) {
        return aColumn == COL_INCLUDE ? Boolean.class : String.class;
    }

    @Override
    public boolean isCellEditable(int aRow, int aColumn) {
        return aColumn == COL_INCLUDE;
    }

    @Override
    public Object getValueAt(int aRow, int aColumn) {
        DictionaryType type = types.get(aRow);
        return switch (aColumn) {
            case COL_INCLUDE -> include[aRow];
            case COL_DICTIONARY -> type.label();
            case COL_INSTALLED -> installed.getOrDefault(type.id(), NONE);
            case COL_SOURCE -> type.sourceDescription() + " · " + type.sizeHint();
            case COL_DISTRIBUTION -> distributionCell(type);
            case COL_STATUS -> statusCell(type);
            default -> "";
        };
    }

    @Override
    public void setValueAt(Object aValue, int aRow, int aColumn) {
        if (aColumn == COL_INCLUDE && aValue instanceof Boolean b) {
            include[aRow] = b;
            fireTableRowsUpdated(aRow, aRow);
        }
    }

    /**
     * Replaces the installed-version overlay.
     *
     * @param aInstalled the new map.
     */
    public void setInstalled(Map<String, String> aInstalled) {
        installed = Map.copyOf(aInstalled);
        fireTableDataChanged();
    }

    /**
     * Replaces the installation history and pre-fills the local distribution of every row that
     * needs a re-install and has none yet, from the parsed source of its eligible
     * house-format-1 installations. Only paths set by a previous pre-fill are removed first, so
     * a distribution set by the user survives.
     *
     * @param aInstallations recorded installations by dictionary id.
     */
    public void setInstallations(Map<String, List<DictionaryInstallation>> aInstallations) {
        installations = Map.copyOf(aInstallations);
        // Two-argument remove drops an entry only while it still maps to the pre-filled path, so a
        // path the user picked since then is kept.
        for (var stale : prefilled.entrySet()) {
            localPath.remove(stale.getKey(), stale.getValue());
        }
        prefilled.clear();
        prefilledVersion.clear();
        for (DictionaryType type : types) {
            // A row that already has a distribution, whether set by the user or kept from before,
            // is never overwritten by history.
            if (localPath.containsKey(type.id()) || !needsReinstall(type)) {
                continue;
            }
            // Every eligible installation is visited and each parsable one overwrites the
            // previous, so the last one in list order wins for both path and version.
            for (DictionaryInstallation i : installations.getOrDefault(type.id(), List.of())) {
                String source = i.source();
                // Only house-format-1 installations marked eligible and with a recorded source can
                // seed a re-install.
                if (!i.predatesDecodes() || !i.reinstallEligible() || source == null) {
                    continue;
                }
                // A source that does not parse to a path leaves the row without a distribution.
                Path path = DictionaryStoreSelection.parse(source);
                if (path != null) {
                    localPath.put(type.id(), path);
                    prefilled.put(type.id(), path);
                    prefilledVersion.put(type.id(), i.version());
                }
            }
        }
        fireTableDataChanged();
    }

    /** Whether the dictionary has an installation that predates the decoded columns. */
    private boolean needsReinstall(DictionaryType aType) {
        // Only ids in LABELS_NEED_HOUSE_FORMAT_2 can ever need a re-install, whatever their
        // history says.
        return LABELS_NEED_HOUSE_FORMAT_2.contains(aType.id())
                && installations.getOrDefault(aType.id(), List.of()).stream()
                        .anyMatch(DictionaryInstallation::predatesDecodes);
    }

    /**
     * The included rows with a distribution whose install is a re-install: installed
     * dictionaries that still predate the decoded columns.
     *
     * @return the set of dictionary ids.
     */
    public Set<String> reinstallTypes() {
        Set<String> out = new LinkedHashSet<>();
        for (int row = 0; row < types.size(); row++) {
            DictionaryType type = types.get(row);
            // An included row with no distribution is not a re-install, even when its history
            // predates the decoded columns.
            if (include[row] && localPath.containsKey(type.id()) && needsReinstall(type)) {
                out.add(type.id());
            }
        }

        return Set.copyOf(out);
    }

    /**
     * The source pre-filled for this row from the installation history.
     *
     * @param aRow the row index.
     * @return the source, or null if the row was not pre-filled.
     */
    public @Nullable Path getPrefilledSource(int aRow) {
        return prefilled.get(types.get(aRow).id());
    }

    public DictionaryType getType(int aRow) {
        return types.get(aRow);
    }

    public boolean isIncluded(int aRow) {
        return include[aRow];
    }

    /**
     * @param aRow the row index.
     * @return the local distribution, or null.
     */
    public @Nullable Path getLocalPath(int aRow) {
        return localPath.get(types.get(aRow).id());
    }

    /**
     * Records a distribution picked or typed for a row (canonicalised to the default provider)
     * and includes the row.
     *
     * @param aRow the row index.
     * @param aPath the file or container folder, or null to clear.
     */
    public void setLocalPath(int aRow, @Nullable Path aPath) {
        String id = types.get(aRow).id();
        if (aPath == null) {
            localPath.remove(id);
        } else {
            // Setting a path ticks the include box, but clearing it leaves the box as it was.
            localPath.put(id, DictionaryStoreSelection.onDefaultProvider(aPath));
            include[aRow] = true;
        }
        fireTableRowsUpdated(aRow, aRow);
    }

    /**
     * Records one install outcome.
     *
     * @param aOutcome the outcome to adopt.
     */
    public void applyOutcome(InstallOutcome aOutcome) {
        for (int row = 0; row < types.size(); row++) {
            // An outcome for an id that has no row is dropped and fires no event.
            if (types.get(row).id().equals(aOutcome.type())) {
                outcome.put(aOutcome.type(), aOutcome);
                fireTableRowsUpdated(row, row);
                return;
            }
        }
    }

    /** Clears recorded outcomes (start a fresh pass). */
    public void clearOutcomes() {
        outcome.clear();
        // With no rows this still fires an update for row 0, which Math.max keeps from going
        // negative.
        fireTableRowsUpdated(0, Math.max(0, types.size() - 1));
    }

    /**
     * Whether a row can install right now — has a distribution, or is download-tier.
     *
     * @param aRow the row index.
     * @return true if the row is installable.
     */
    public boolean canInstall(int aRow) {
        return getLocalPath(aRow) != null || types.get(aRow).tier() == Tier.DOWNLOAD;
    }

    /**
     * Whether at least one included row can install right now.
     *
     * @return true if an install pass is possible.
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
     * Builds the install requests for the included, installable rows; a row still on its
     * pre-filled source becomes a re-install of the version it replaces.
     *
     * @param aSkipInstalled true to skip already-installed dictionaries that have no local
     *        distribution; false to replace them.
     * @return the request batch, in table order.
     */
    public List<InstallRequest> requests(boolean aSkipInstalled) {
        List<InstallRequest> out = new ArrayList<>();
        for (int row = 0; row < types.size(); row++) {
            if (include[row] && canInstall(row)) {
                DictionaryType type = types.get(row);
                Path path = localPath.get(type.id());
                // Skipping applies only to download-style rows without a path; a row with a
                // distribution is always requested.
                if (aSkipInstalled && path == null && installed.containsKey(type.id())) {
                    continue;
                }
                // Only a path equal to the pre-filled one carries the expected version; once the
                // user picks another path the request becomes a plain install.
                String expected = path != null && path.equals(prefilled.get(type.id()))
                        ? prefilledVersion.get(type.id()) : null;
                // A null path means a download-tier row, since canInstall passed without a
                // distribution.
                out.add(path == null || expected == null
                        ? new InstallRequest(type.id(), path)
                        : InstallRequest.reinstall(type.id(), path, expected));
            }
        }

        return List.copyOf(out);
    }

    /**
     * @return "N of M installed" for the dialog footer.
     */
    public String installedSummary() {
        // Installed ids that match no row are not counted, so N never exceeds M.
        long count = types.stream().filter(t -> installed.containsKey(t.id())).count();
        return count + " of " + types.size() + " installed";
    }

    private String reinstallNote(DictionaryType aType) {
        if (!needsReinstall(aType)) {
            return "";
        }
        List<String> versions = installations.getOrDefault(aType.id(), List.of()).stream()
                .filter(DictionaryInstallation::predatesDecodes)
                .map(DictionaryInstallation::version)
                .toList();
        Path from = prefilled.get(aType.id());
        // Example: versions "25.0" and "26.1" give "house format 1 (25.0, 26.1) — re-install to
        // show labels: choose its distribution folder" when nothing was pre-filled.
        return "house format 1 (" + String.join(", ", versions) + ") — re-install to show"
                + " labels" + (from != null ? ": tick to re-install from " + from
                        : ": choose its distribution folder");
    }

    private String distributionCell(DictionaryType aType) {
        Path path = localPath.get(aType.id());
        if (path != null) {
            return path.toString();
        }

        return aType.tier() == Tier.DOWNLOAD ? DOWNLOAD_CELL : NONE;
    }

    private String statusCell(DictionaryType aType) {
        InstallOutcome last = outcome.get(aType.id());
        if (last == null) {
            // The re-install hint shows only until the row records an outcome, which clearOutcomes
            // resets.
            return reinstallNote(aType);
        }
        StringBuilder sb = new StringBuilder(last.status().name());
        if (last.version() != null) {
            sb.append(' ').append(last.version());
        }
        if (last.detail() != null && !last.detail().isBlank()) {
            sb.append(" — ").append(last.detail());
        }

        return sb.toString();
    }
}

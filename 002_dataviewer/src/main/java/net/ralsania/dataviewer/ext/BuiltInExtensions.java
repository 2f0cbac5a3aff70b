package net.ralsania.dataviewer.ext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.manager.Feature;
import net.ralsania.datatable.manager.IDataTableManager;

import org.jspecify.annotations.Nullable;

/**
 * The optional modules known to the viewer, with their scheme, capability phrase, config key
 * and a probe deciding whether a connection offers their capability.
 */
public enum BuiltInExtensions {

    /** The Databricks catalog module. */
    DATABRICKS("ralsania-databrowser-databricks", "databricks", "Databricks catalog", "databricks", "the Databricks library type") {
        // Any runtime failure while listing library types reads as not wanted, so a probe never
        // breaks the caller.
        @Override
        public boolean wantedBy(IDataTableManager aManager) {
            try {
                return offersDatabricksLibraries(aManager.getSupportedDataLibraryInfos());
            } catch (RuntimeException ex) {
                LOGGER.log(System.Logger.Level.DEBUG, "The manager cannot list its library types.", ex);
                return false;
            }
        }
    },

    /** The database connections module; wanted by managers supporting
     * {@link Feature#DATABASE_CONNECT}. */
    DATABASE("ralsania-databrowser-database", "database", "Database connections", "jdbc-db", "database connections") {
        // A manager that throws on the feature probe is treated as not supporting it.
        @Override
        public boolean wantedBy(IDataTableManager aManager) {
            try {
                return aManager.isSupported(Feature.DATABASE_CONNECT);
            } catch (RuntimeException ex) {
                LOGGER.log(System.Logger.Level.DEBUG, "The manager cannot answer the feature probe.", ex);
                return false;
            }
        }
    };

    private static final System.Logger LOGGER = System.getLogger(BuiltInExtensions.class.getName());

    /** The UUID of the Databricks library type. */
    public static final String DATABRICKS_LIBRARY_TYPE_UUID = "acfa3c46-0a19-4acd-a55d-b615b1aa0bed";

    private final String id;

    /**
     * Order of these fields differs from the constructor's parameter order; constructor arguments
     * map as id, key, name, scheme, capability.
     */
    private final String configKey;
    private final String displayName;
    private final String scheme;
    private final String capability;

    BuiltInExtensions(String aId, String aKey, String aName, String aScheme, String aCapability) {
        id = aId;
        configKey = aKey;
        displayName = aName;
        scheme = aScheme;
        capability = aCapability;
    }

    /** The module id, e.g. {@code ralsania-databrowser-database}. */
    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    /** The config key of this module, e.g. {@code "database"}. */
    public String configKey() {
        return configKey;
    }

    /** The URI schemes of this module. */
    public Set<String> schemes() {
        // Each module currently has exactly one scheme, stored in lower case so forScheme can
        // compare after lower-casing its input.
        return Set.of(scheme);
    }

    /** The capability this module provides, as a phrase. */
    public String capability() {
        return capability;
    }

    /**
     * Does the given connection offer this module's capability? Answers {@code false} when
     * the manager cannot be asked.
     */
    public abstract boolean wantedBy(IDataTableManager aManager);

    /**
     * The module whose scheme equals the given one, ignoring case; empty for {@code null}
     * or unknown schemes.
     */
    public static Optional<BuiltInExtensions> forScheme(@Nullable String aScheme) {
        if (aScheme == null) {
            return Optional.empty();
        }
        // Only the argument is lower-cased, so the stored schemes must stay lower case for
        // matching to work.
        String s = aScheme.toLowerCase(Locale.ROOT);
        for (BuiltInExtensions b : values()) {
            if (b.scheme.equals(s)) {
                return Optional.of(b);
            }
        }
        return Optional.empty();
    }

    /** The constant behind a module id. */
    public static Optional<BuiltInExtensions> forId(String aId) {
        // Case-sensitive exact match, unlike forScheme.
        for (BuiltInExtensions b : values()) {
            if (b.id.equals(aId)) {
                return Optional.of(b);
            }
        }
        return Optional.empty();
    }

    /** The modules that are not installed in the given registry. Not filtered by what the
     * connection offers ({@link #wantedBy}). */
    public static List<BuiltInExtensions> absentIn(ExtensionRegistry aRegistry) {
        List<BuiltInExtensions> res = new ArrayList<>();
        for (BuiltInExtensions b : values()) {
            // A module recorded but not INSTALLED, for example DISABLED or FAILED, counts as
            // absent here.
            if (!aRegistry.isInstalled(b.id)) {
                res.add(b);
            }
        }
        return res;
    }

    /** Does the library list contain the Databricks library type? A null list answers
     * {@code false}. */
    public static boolean offersDatabricksLibraries(@Nullable Collection<FileInfo> aLibraryInfos) {
        if (aLibraryInfos == null) {
            return false;
        }
        for (FileInfo fi : aLibraryInfos) {
            // Null entries are skipped; Objects.equals also tolerates a null UUID.
            if (fi != null && Objects.equals(DATABRICKS_LIBRARY_TYPE_UUID, fi.getUuid())) {
                return true;
            }
        }
        return false;
    }
}

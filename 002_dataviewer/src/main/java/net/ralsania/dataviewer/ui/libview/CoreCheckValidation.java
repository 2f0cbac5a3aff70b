package net.ralsania.dataviewer.ui.libview;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.manager.Feature;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.dataviewer.ui.FeatureGate;

import org.jspecify.annotations.Nullable;

/**
 * Checks on the coreJ rule selection that the UI can decide before a run.
 * <p>
 * Everything here is keyed by the {@link Property#name()} coreJ offers. A check
 * whose property is not offered by the panel is skipped.
 */
public final class CoreCheckValidation {

    /* The property names this UI looks at, as coreJ spells them. */
    public static final String RULE_PACKAGES = "Rule Packages";
    static final String RULES_FILES = "Extra Rule Files";
    static final String METADATA_PRODUCTS = "Metadata Products";
    static final String USE_RULES = "Use Rules";
    static final String EXCLUDE_RULES = "Exclude Rules";
    static final String DICTIONARIES_DIR = "Dictionaries Directory";
    public static final String RULES_DIR = "Rules Directory";

    private CoreCheckValidation() {
    }

    /**
     * Whether running this selection would test anything, i.e. a rule package or a
     * standalone rule file is chosen. When the rule package field is not offered,
     * this answers {@code true}.
     */
    public static boolean hasSomethingToRun(@Nullable Map<String, String> aValues,
            @Nullable Set<String> aOffered) {
        // If rule packages are not offered the UI cannot judge the selection, so the run is
        // allowed.
        if (!offers(aOffered, RULE_PACKAGES))
            return true;
        return !tokens(aValues, RULE_PACKAGES).isEmpty()
                || !tokens(aValues, RULES_FILES).isEmpty();
    }

    /**
     * Whether OK must be refused over this selection, and why.
     *
     * @return the message explaining the problem, or {@code null} when OK may proceed
     */
    public static @Nullable String validateOnOk(@Nullable Map<String, String> aValues,
            @Nullable Set<String> aOffered, boolean aStoreIsOnThisMachine) {
        // Both checks use tokens, so a value made only of commas or blanks counts as empty.
        boolean hasPackages = !tokens(aValues, RULE_PACKAGES).isEmpty();
        boolean hasFiles = !tokens(aValues, RULES_FILES).isEmpty();

        /* Rule files alone carry no declaration, so the metadata products must
           be named explicitly when no rule package is selected. */
        if (offers(aOffered, RULE_PACKAGES) && offers(aOffered, METADATA_PRODUCTS)
                && hasFiles && !hasPackages
                && tokens(aValues, METADATA_PRODUCTS).isEmpty())
            return "Extra rule files carry no standards declaration, so the"
                    + " metadata to validate against cannot be derived from them. Either"
                    + " select a rule package as well, or name the metadata products"
                    + " explicitly on the Metadata tab.";

        /* Include and exclude cannot both be given. */
        if (offers(aOffered, EXCLUDE_RULES)
                && !tokens(aValues, USE_RULES).isEmpty()
                && !tokens(aValues, EXCLUDE_RULES).isEmpty())
            return "\"" + USE_RULES + "\" and \"" + EXCLUDE_RULES + "\" are mutually"
                    + " exclusive \u2014 the engine runs either a chosen subset or"
                    + " everything except a chosen subset, not both. Clear one of"
                    + " them.";

        /* A named dictionary store on this machine must exist. */
        String missingStore = missingDictionaryStore(aValues, aOffered,
                aStoreIsOnThisMachine);
        if (missingStore != null)
            return "The dictionary store \"" + missingStore + "\" does not exist.\n\n"
                    + "A store that is named but missing does not just skip the"
                    + " dictionary rules \u2014 it fails the whole validation run. Clear the"
                    + " field to use the store this application maintains, or point it at"
                    + " a directory that is there.";

        return null;
    }

    /**
     * The trimmed {@code Dictionaries Directory} value when the store is on this
     * machine and the value does not resolve to an existing directory;
     * {@code null} when there is nothing to report.
     */
    static @Nullable String missingDictionaryStore(@Nullable Map<String, String> aValues,
            @Nullable Set<String> aOffered, boolean aStoreIsOnThisMachine) {
        // A store on another machine cannot be checked here, so no error is reported for it.
        if (!aStoreIsOnThisMachine || !offers(aOffered, DICTIONARIES_DIR))
            return null;
        String raw = aValues != null ? aValues.get(DICTIONARIES_DIR) : null;
        if (raw == null || raw.isBlank())
            return null;
        String path = raw.trim();
        // A value such as file:/data/dict resolves through the URI form; a plain path is taken as
        // it stands.
        Path resolved = localPathOrNull(path);
        // A value that cannot be read as a path counts as missing as well.
        if (resolved != null && Files.isDirectory(resolved))
            return null;
        return path;
    }

    /**
     * Reads the submitted value as a local path, accepting either a plain path or
     * a {@code file:} URI. {@code null}: blank or not a valid path.
     */
    static @Nullable Path localPathOrNull(@Nullable String aValue) {
        if (aValue == null || aValue.isBlank())
            return null;
        String trimmed = aValue.trim();
        try {
            // The prefix check ignores case, so FILE: is taken as a URI too.
            return trimmed.regionMatches(true, 0, "file:", 0, 5) ? Path.of(URI.create(trimmed))
                    : Path.of(trimmed);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Whether the manager in question maintains a dictionary store on this
     * machine, as declared by its {@link Feature#DICTIONARIES} capability.
     * {@code null} counts as not supported.
     */
    public static boolean storeIsOnThisMachine(@Nullable IDataTableManager aManager) {
        return aManager != null
                && FeatureGate.isSupported(aManager, Feature.DICTIONARIES);
    }

    /** Whether coreJ offered the property; a {@code null} set counts as offering everything. */
    private static boolean offers(@Nullable Set<String> aOffered, String aName) {
        // A null offered set counts as offering everything, so every check then applies.
        return aOffered == null || aOffered.contains(aName);
    }

    /** The names the panel is actually offering. */
    public static Set<String> offeredNames(@Nullable List<Property> aProperties) {
        if (aProperties == null)
            return Set.of();
        // Insertion order is kept, so names come out in property order with duplicates dropped.
        Set<String> out = new LinkedHashSet<>();
        for (Property p : aProperties) {
            out.add(p.name());
        }
        return out;
    }

    /**
     * The distinct, trimmed, non-empty values behind one property, split on
     * commas and line breaks.
     */
    static List<String> tokens(@Nullable Map<String, String> aValues, String aKey) {
        String raw = aValues != null ? aValues.get(aKey) : null;
        if (raw == null || raw.isBlank())
            return List.of();
        LinkedHashSet<String> out = new LinkedHashSet<>();
        // For example "a, b\nA,,a" gives [a, b, A]: duplicates are dropped only when they match
        // exactly, case included.
        for (String token : raw.split("[\\r\\n,]")) {
            String trimmed = token.trim();
            if (!trimmed.isEmpty())
                out.add(trimmed);
        }
        // The result is immutable, so callers cannot change it.
        return List.copyOf(new ArrayList<>(out));
    }
}

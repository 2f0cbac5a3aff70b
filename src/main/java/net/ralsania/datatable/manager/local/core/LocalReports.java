/*
 * Holds, per library, the validation report currently attached, and answers findings, report
 * tables and summaries from it. A report is attached in one of three ways. It is read from a file.
 * The CORE check loads the chosen member tables, runs CoreJStandIn.run into a temporary JSON file
 * and attaches that. The Define-XML check builds its findings in memory. Report and
 * column-metadata tables are built as in-memory tables registered with the manager. The CORE
 * check's properties and option lists are read from a rules directory and a metadata store, each
 * falling back to a configured location when none is entered.
 */
package net.ralsania.datatable.manager.local.core;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import com.fasterxml.jackson.databind.JsonNode;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.dictionary.DictionaryInstaller;
import net.ralsania.datatable.dictionary.DictionaryType;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.LabeledOption;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.io.PropertyType;
import net.ralsania.datatable.manager.DefineExportPlan;
import net.ralsania.datatable.manager.DefineWriteResult;
import net.ralsania.datatable.manager.Feature;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.manager.local.core.DefineLibrarySupplier.DefineLibrary;
import net.ralsania.datatable.manager.local.core.DefineLibrarySupplier.DefineMember;
import net.ralsania.datatable.metadatacache.MetadataCacheLocator;
import net.ralsania.datatable.metadatacache.MetadataStoreSeeder;
import net.ralsania.datatable.provider.ILoadingProgressListener;
import net.ralsania.datatable.report.MemberFindingReport;
import net.ralsania.datatable.report.ReportPart;
import net.ralsania.datatable.report.RowFindingSlab;
import net.ralsania.datatable.report.ValidationFinding;
import net.ralsania.datatable.report.ValidationFindingLocation;
import net.ralsania.datatable.report.ValidationReport;
import net.ralsania.datatable.report.ValidationReportMember;
import net.ralsania.datatable.report.ValidationReportProviderFactory;
import net.ralsania.datatable.report.ValidationRunInfo;
import net.ralsania.datatable.report.ValidationRunSummary;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Validation reports, CDISC CORE and Define-XML checks, Define-XML export, library metadata,
 * dictionaries and the metadata store of the local engine. Until a report is attached no member
 * has findings. The CORE check runs the {@link CoreJStandIn}.
 */
class LocalReports {
    /**
     * The CORE check property names. value() looks entered values up by Property.name(), so these
     * strings decide which entered value is read.
     */
    static final String RULES_DIR = "Rules Directory";
    static final String RULE_PACKAGES = "Rule Packages";
    static final String RULE_FILES = "Extra Rule Files";
    static final String DATA_SETS = "Use Data Sets";
    static final String USE_RULES = "Use Rules";
    static final String EXCLUDE_RULES = "Exclude Rules";
    static final String METADATA_STORE = "Metadata Store";
    static final String METADATA_PRODUCTS = "Metadata Products";
    static final String CT_PACKAGES = "CT Packages";
    static final String DICTIONARIES_DIR = "Dictionaries Directory";

    final CoreLocalDataTableManager manager;
    /**
     * The keys are weak, so an entry goes once its library is no longer referenced elsewhere. The
     * map is wrapped because WeakHashMap itself is not synchronized. LocalLibraryRef does not
     * override equals, so the key is the library instance itself.
     */
    private final Map<IDataTableLibraryRef, ValidationReport> attached = Collections.synchronizedMap(new WeakHashMap<>());

    LocalReports(CoreLocalDataTableManager aManager) {
        manager = aManager;
    }

    boolean isSupported(Feature aFeature) {
        // Only these six features are reported as supported; every other Feature gets false.
        return switch (aFeature) {
            case VALIDATION_REPORTS, VALIDATION_REPORT_DETAILS, CORE_CHECK, DEFINE_CHECK, DICTIONARIES,
                    METADATA_CACHE_SEED -> true;
            default -> false;
        };
    }

    /**
     * Used by the table getters, which need a report: a library without one is an IOException
     * here, whereas getReportSummary returns null.
     */
    private ValidationReport report(IDataTableLibraryRef aLibrary) throws IOException {
        ValidationReport r = attached.get(aLibrary);
        if (r == null) {
            throw new IOException("No report is attached to " + aLibrary.getName() + ".");
        }
        return r;
    }

    private @Nullable ValidationReportMember reportMember(ILibraryMemberRef aMember) {
        // Only this engine's members can be traced to their library; any other ILibraryMemberRef
        // gets null. The report's member is then found by the member's name.
        ValidationReport r = aMember instanceof LocalMemberRef m ? attached.get(m.library()) : null;
        return r != null ? r.getMember(aMember.getName()) : null;
    }

    @Nullable MemberFindingReport getFindings(ILibraryMemberRef aMember) throws IOException {
        ValidationReportMember m = reportMember(aMember);
        return m != null ? new MemberFindingReport(m) : null;
    }

    boolean hasFinding(ILibraryMemberRef aMember) {
        // True exactly when reportMember finds a report member, which is a map lookup plus a name
        // lookup with no file reading.
        return reportMember(aMember) != null;
    }

    void attachReport(IDataTableLibraryRef aLibrary, URI aReport, @Nullable FileInfo aFileInfo) throws IOException {
        // The report file is read and parsed now, and it replaces any report already attached to
        // the library. Path.of(URI) needs a URI of an installed file system provider, such as a
        // file URI.
        attached.put(aLibrary, ValidationReportProviderFactory.getFactory().read(Path.of(aReport), aFileInfo));
    }

    IDataTableRef getReportAsTable(IDataTableLibraryRef aLibrary) throws IOException {
        return table("FINDINGS", "Findings of " + aLibrary.getName(), report(aLibrary).findingsTable());
    }

    IDataTableRef getReportPartAsTable(IDataTableLibraryRef aLibrary, ReportPart aPart) throws IOException {
        ValidationReport.ReportTable t = report(aLibrary).part(aPart);
        if (t == null) {
            // For example, a part named SUMMARY gives the message "has no summary".
            throw new IOException("The report of " + aLibrary.getName() + " has no " + aPart.name().toLowerCase(Locale.ROOT) + ".");
        }
        return table(aPart.name(), null, t);
    }

    @Nullable ValidationRunSummary getReportSummary(IDataTableLibraryRef aLibrary) throws IOException {
        ValidationReport r = attached.get(aLibrary);
        return r != null ? r.getSummary() : null;
    }

    /** A table of report values: a column whose values are all numbers is LONG, any other STRING. */
    private IDataTableRef table(String aName, @Nullable String aLabel, ValidationReport.ReportTable aTable) {
        List<DataTableColumnMeta> cols = new ArrayList<>();
        for (int c = 0; c < aTable.columns().size(); c++) {
            int col = c;
            // A column with no rows, or with only nulls, counts as numeric because allMatch is
            // true on an empty stream.
            boolean num = aTable.rows().stream().allMatch(r -> r[col] == null || r[col] instanceof Number);
            // This is the length of the longest rendered value; for example, the values "AE" and
            // "DM01" give 4.
            int len = aTable.rows().stream().mapToInt(r -> r[col] == null ? 0 : r[col].toString().length()).max().orElse(0);
            // Numeric columns get length 8. String columns get at least 1, so a column holding
            // only empty strings still has length 1.
            cols.add(ToolTable.column(aTable.columns().get(c), null, num ? DataValueType.LONG : DataValueType.STRING,
                    num ? 8 : Math.max(1, len)));
        }
        List<IDataValue[]> rows = new ArrayList<>();
        for (Object[] r : aTable.rows()) {
            IDataValue[] v = new IDataValue[r.length];
            for (int c = 0; c < r.length; c++) {
                // Numbers are narrowed with longValue, so 2.5 becomes 2. Everything else becomes
                // its string, and a null cell stays a null string.
                v[c] = r[c] instanceof Number n ? ToolTable.num(n.longValue())
                        : ToolTable.str(r[c] == null ? null : r[c].toString());
            }
            rows.add(v);
        }
        // Registering with the manager turns the in-memory rows into a table reference the caller
        // can open.
        return manager.register(new LocalTableData(aName, aLabel, cols, rows));
    }

    // --- CORE check ---

    private static @Nullable String value(Map<Property, String> aValues, String aName) {
        // Matches by property name rather than by Property identity, so any Property with that
        // name matches. Blank values count as absent, and the first non-blank value in map order
        // wins.
        for (Map.Entry<Property, String> e : aValues.entrySet()) {
            if (e.getKey() != null && aName.equals(e.getKey().name()) && e.getValue() != null && !e.getValue().isBlank()) {
                return e.getValue().trim();
            }
        }
        return null;
    }

    private static List<String> tokens(Map<Property, String> aValues, String aName) {
        String v = value(aValues, aName);
        Set<String> out = new LinkedHashSet<>();
        // Splits on commas and line breaks and drops duplicates while keeping the order of first
        // appearance; for example, "a, b\nb" yields [a, b]. A missing value yields an empty list.
        for (String t : v == null ? new String[0] : v.split("[\\r\\n,]")) {
            if (!t.isBlank()) {
                out.add(t.trim());
            }
        }
        return List.copyOf(out);
    }

    private static @Nullable Path rulesDir(Map<Property, String> aValues) {
        String v = value(aValues, RULES_DIR);
        // An entered directory wins over the configured one, and the result is null when neither
        // is set.
        return v != null ? Path.of(v) : CoreJStandIn.configuredRulesDir();
    }

    private static List<CoreJStandIn.RulePackage> packages(@Nullable Path aRulesDir) throws IOException {
        // A folder without packages.json offers no packages, rather than raising an error.
        return aRulesDir != null && Files.isRegularFile(aRulesDir.resolve("packages.json"))
                ? CoreJStandIn.packages(aRulesDir) : List.of();
    }

    private Path store(Map<Property, String> aValues) {
        String v = value(aValues, METADATA_STORE);
        // getMetadataStoreFile already falls back to the default store; requireNonNull throws only
        // if that is null too.
        return v != null ? Path.of(v) : Objects.requireNonNull(getMetadataStoreFile());
    }

    List<Property> getCoreCheckProperties(IDataTableLibraryRef aLibrary) throws IOException {
        Path rules = CoreJStandIn.configuredRulesDir();
        List<String> ids = packages(rules).stream().map(CoreJStandIn.RulePackage::id).toList();
        Path store = Objects.requireNonNull(getMetadataStoreFile());
        List<String> ct = List.of();
        // storeNote starts as the missing-file message and is overwritten by whichever case below
        // applies. It is shown only when no CT packages are found.
        String storeNote = "No usable metadata store: " + store + " does not exist.";
        int format = -1;
        try {
            // -1 means there is no usable store. A read error keeps -1 and only changes the note.
            format = Files.isRegularFile(store) ? MetadataStoreSeeder.format(store) : -1;
        } catch (IOException ex) {
            storeNote = "The metadata store " + store + " cannot be read: " + ex.getMessage();
        }
        if (format >= 0) {
            // CT packages are listed only from a store in the format this code reads; any other
            // format leaves the list empty.
            ct = format == MetadataStoreSeeder.FORMAT ? MetadataStoreSeeder.ctPackages(store) : List.of();
            // A wrong format explains the mismatch. A matching format with an empty ct says the
            // store holds no terminology. When ct is not empty, the note is unused.
            storeNote = format != MetadataStoreSeeder.FORMAT
                    ? "The configured metadata store is format " + format + "; this application reads format "
                            + MetadataStoreSeeder.FORMAT + ". Seed it again to replace it."
                    : "The metadata store " + store + " holds no controlled terminology.";
        }
        // The selectable lists start empty or from the configured state and carry dynamic resolver
        // keys, so their options can be resolved later from entered values. CT_PACKAGES becomes a
        // plain string property whose description is storeNote when there are no CT packages to
        // choose.
        List<Property> out = new ArrayList<>(List.of(
                Property.builder().name(RULES_DIR).type(PropertyType.DIRECTORY)
                        .description("Folder with packages.json and the rule files (CORE rules, JSON).")
                        .defaultValue(rules != null ? rules.toString() : null).build(),
                Property.forAnyOf(RULE_PACKAGES, "The rule packages to run.", null, ids)
                        .withDynamicResolverKey("core-check.packages"),
                Property.builder().name(RULE_FILES).type(PropertyType.FILES)
                        .description("Rule files (JSON) to run besides the packages.").build(),
                Property.forAnyOf(DATA_SETS, "The data sets to check; blank checks all.", null, List.of())
                        .withDynamicResolverKey("core-check.tables"),
                Property.forAnyOf(USE_RULES, "Run only these rules; blank runs all.", null, List.of())
                        .withDynamicResolverKey("core-check.rules"),
                Property.forAnyOf(EXCLUDE_RULES, "Skip these rules.", null, List.of())
                        .withDynamicResolverKey("core-check.rules"),
                Property.builder().name(METADATA_STORE).type(PropertyType.FILE)
                        .description("The metadata store (zip) with the standards and controlled terminology.")
                        .defaultValue(store.toString()).build(),
                Property.forAnyOf(METADATA_PRODUCTS, "The standards to validate against; blank takes them from the packages.",
                        null, List.of()).withDynamicResolverKey("core-check.metadata-products"),
                ct.isEmpty() ? Property.forString(CT_PACKAGES, storeNote, null)
                        : Property.forAnyOf(CT_PACKAGES, "Controlled terminology packages; blank takes the default.", null, ct)
                                .withDynamicResolverKey("core-check.ct-packages"),
                Property.builder().name(DICTIONARIES_DIR).type(PropertyType.DIRECTORY)
                        .description("The dictionary store; blank uses the configured one.").build()));
        // One version property per dictionary type; for example, a type labelled X gets "X
        // Version" and a resolver key ending in that type's id.
        for (DictionaryType t : getDictionaryTypes()) {
            out.add(Property.forOneOfOrCustom(t.label() + " Version", "The " + t.label() + " version to check against.",
                    null, List.of()).withDynamicResolverKey("core-check.dictionary-versions." + t.id()));
        }
        return out;
    }

    /** The options of the CORE check property {@code aKind} (rules, packages, tables, CT packages, metadata products). */
    List<LabeledOption> getCoreCheckOptions(String aKind, IDataTableLibraryRef aLibrary, Map<Property, String> aValues)
            throws IOException {
        List<LabeledOption> out = new ArrayList<>();
        switch (aKind) {
            // Packages come from the entered rules directory, or from the configured one when none
            // is entered.
            case "packages" -> packages(rulesDir(aValues)).forEach(p -> out.add(new LabeledOption(p.id(), p.description())));
            case "rules" -> {
                // The rules are those of the chosen packages, or of all packages when none is
                // chosen, plus the extra files. Each option shows the rule id and its
                // Outcome.Message, which is empty when absent because path() yields a missing
                // node.
                for (JsonNode r : CoreJStandIn.rules(ruleFiles(aValues, false))) {
                    out.add(new LabeledOption(CoreJStandIn.id(r),
                            CoreJStandIn.id(r) + " \u2014 " + r.path("Outcome").path("Message").asText()));
                }
            }
            // Offers every member of the library by name.
            case "tables" -> manager.getLibraryMembers(aLibrary).forEach(m -> out.add(LabeledOption.of(m.getName())));
            case "ctPackages", "metadataProducts" -> {
                Path store = store(aValues);
                // Both lists come from the store only when it exists in the readable format;
                // otherwise the kind yields no options, not an error.
                if (Files.isRegularFile(store) && MetadataStoreSeeder.format(store) == MetadataStoreSeeder.FORMAT) {
                    ("ctPackages".equals(aKind) ? MetadataStoreSeeder.ctPackages(store) : MetadataStoreSeeder.products(store))
                            .forEach(v -> out.add(LabeledOption.of(v)));
                }
            }
            // aKind must match one of these strings exactly; any other kind throws.
            default -> throw new IllegalArgumentException(aKind);
        }
        return out;
    }

    /** The rule files of the chosen packages (all packages when none is chosen and not strict) and the extra files. */
    private static List<Path> ruleFiles(Map<Property, String> aValues, boolean aStrict) throws IOException {
        List<String> chosen = tokens(aValues, RULE_PACKAGES);
        List<CoreJStandIn.RulePackage> all = packages(rulesDir(aValues));
        List<Path> files = new ArrayList<>();
        for (String id : chosen) {
            // Package ids match ignoring case, and an id the rules directory does not offer fails
            // the whole call.
            CoreJStandIn.RulePackage p = all.stream().filter(x -> x.id().equalsIgnoreCase(id)).findFirst()
                    .orElseThrow(() -> new IOException("The rules directory offers no rule package " + id + "."));
            files.addAll(p.ruleFiles());
        }
        // Strict mode, used by runCoreCheck, takes no packages when none is chosen, so only the
        // extra files remain. Non-strict mode, used for listing rules, falls back to every
        // package.
        if (chosen.isEmpty() && !aStrict) {
            all.forEach(p -> files.addAll(p.ruleFiles()));
        }
        // Extra files are appended after the package files, in the order entered.
        tokens(aValues, RULE_FILES).forEach(f -> files.add(Path.of(f)));
        return files;
    }

    void runCoreCheck(IDataTableLibraryRef aLibrary, Map<Property, String> aValues,
            @Nullable ILoadingProgressListener aListener) throws IOException {
        List<String> use = tokens(aValues, USE_RULES);
        List<String> exclude = tokens(aValues, EXCLUDE_RULES);
        // Both filters use the rule id. An empty use list keeps every rule, and exclude wins when
        // a rule appears in both lists.
        List<JsonNode> rules = CoreJStandIn.rules(ruleFiles(aValues, true)).stream()
                .filter(r -> use.isEmpty() || use.contains(CoreJStandIn.id(r)))
                .filter(r -> !exclude.contains(CoreJStandIn.id(r))).toList();
        // This is also reached when no package is chosen and no extra file is given, because
        // strict ruleFiles then returns no files.
        if (rules.isEmpty()) {
            throw new IOException("There are no rules to run: choose a rule package or an extra rule file.");
        }
        // Names are compared upper-cased on both sides, so dm and DM match. An empty list checks
        // every member.
        List<String> sets = tokens(aValues, DATA_SETS).stream().map(s -> s.toUpperCase(Locale.ROOT)).toList();
        Map<String, IDataTable> tables = new LinkedHashMap<>();
        for (ILibraryMemberRef m : manager.getLibraryMembers(aLibrary).toList()) {
            if (sets.isEmpty() || sets.contains(m.getName().toUpperCase(Locale.ROOT))) {
                // Each chosen member is opened only long enough to take its view into tables, and
                // the reference is released right away.
                IDataTableRef ref = manager.getDataTableRef(m, null, null);
                tables.put(m.getName(), manager.view(ref));
                manager.releaseDataTableRef(ref);
            }
        }
        Map<String, Object> conformance = new LinkedHashMap<>();
        List<String> chosen = tokens(aValues, RULE_PACKAGES);
        // The first chosen package id is split on "-" into at most three parts. For example,
        // "core-sdtmig-3.4" gives Standard SDTMIG and Version 3.4. An id with fewer than three
        // parts sets neither.
        String[] id = chosen.isEmpty() ? new String[0] : chosen.get(0).split("-", 3);
        if (id.length == 3) {
            conformance.put("Standard", id[1].toUpperCase(Locale.ROOT));
            conformance.put("Version", id[2]);
        }
        // CT_Version is always set, possibly to an empty list.
        conformance.put("CT_Version", tokens(aValues, CT_PACKAGES));
        // The run writes its report to a new temporary file, which is then read back as CORE JSON
        // and replaces any earlier report of the library.
        Path report = Files.createTempFile("corej-report-", ".json");
        CoreJStandIn.run(rules, tables, conformance, report, aListener);
        attachReport(aLibrary, report.toUri(), ValidationReportProviderFactory.CORE_JSON);
    }

    // --- Define-XML ---

    private static @Nullable DefineLibrary define(IDataTableLibraryRef aLibrary) {
        // Only a LocalLibraryRef whose underlying library is a DefineLibrary qualifies; every
        // other library yields null.
        return aLibrary instanceof LocalLibraryRef l && l.library() instanceof DefineLibrary d ? d : null;
    }

    boolean supportsDefineCheck(IDataTableLibraryRef aLibrary) {
        return define(aLibrary) != null;
    }

    List<Property> getDefineCheckProperties(IDataTableLibraryRef aLibrary) throws IOException {
        // The Define-XML check takes no properties, and runDefineCheck reads nothing from aValues.
        return List.of();
    }

    /** Checks that the define's data sets and variables, with their labels, match the data files. */
    void runDefineCheck(IDataTableLibraryRef aLibrary, Map<Property, String> aValues) throws IOException {
        DefineLibrary d = define(aLibrary);
        if (d == null) {
            throw new IOException(aLibrary.getName() + " is not a define.xml library.");
        }
        List<ValidationFinding> findings = new ArrayList<>();
        for (ILibraryMemberRef m : manager.getLibraryMembers(aLibrary).toList()) {
            // Every member of a define library is expected to carry a DefineMember; the cast or
            // requireNonNull throws otherwise.
            DefineMember dm = (DefineMember) Objects.requireNonNull(((LocalMemberRef) m).external());
            DefineXml.Dataset ds = dm.dataset();
            DataTableMeta meta;
            // An unreadable data file becomes a DS-FILE error for that data set, and its other
            // checks are skipped while the remaining data sets are still checked.
            try {
                meta = manager.getDataTableRef(m, null, null).getMetaData();
            } catch (IOException | RuntimeException ex) {
                findings.add(defineFinding("DS-FILE", ValidationFinding.Severity.ERROR, ds.name(), null,
                        "The data file " + dm.dataFile().getFileName() + " of " + ds.name() + " cannot be read: " + ex.getMessage()));
                continue;
            }
            // Labels are compared only when both sides have one. The data label is stripped but
            // the define label is not, and case matters.
            if (ds.label() != null && meta.getLabel() != null && !ds.label().equals(meta.getLabel().strip())) {
                findings.add(defineFinding("DS-LABEL", ValidationFinding.Severity.WARNING, ds.name(), null,
                        "The label of " + ds.name() + " is \"" + ds.label() + "\" in the define.xml, \"" + meta.getLabel() + "\" in the data."));
            }
            for (DefineXml.Variable v : ds.variables()) {
                // A define variable with no column in the data gives a VAR-NOT-IN-DATA error;
                // otherwise, the labels are compared as for the data set.
                DataTableColumnMeta c = meta.getOptionalColumn(v.name());
                if (c == null) {
                    findings.add(defineFinding("VAR-NOT-IN-DATA", ValidationFinding.Severity.ERROR, ds.name(), v.name(),
                            v.name() + " is in the define.xml but not in the data."));
                } else if (v.label() != null && c.getLabel() != null && !v.label().equals(c.getLabel().strip())) {
                    findings.add(defineFinding("VAR-LABEL", ValidationFinding.Severity.WARNING, ds.name(), v.name(),
                            "The label of " + v.name() + " is \"" + v.label() + "\" in the define.xml, \"" + c.getLabel() + "\" in the data."));
                }
            }
            // The reverse check ignores case, so a column counts as defined when any define
            // variable has the same name in any case.
            meta.getAllColumns().filter(c -> ds.variables().stream().noneMatch(v -> v.name().equalsIgnoreCase(c.getName())))
                    .forEach(c -> findings.add(defineFinding("VAR-NOT-IN-DEFINE", ValidationFinding.Severity.ERROR, ds.name(),
                            c.getName(), c.getName() + " is in the data but not in the define.xml.")));
        }
        ValidationRunInfo info = ValidationRunInfo.builder().format("Define-XML check").source(d.file.getFileName().toString())
                .engineName(CoreJStandIn.ENGINE).generatedAt(java.time.ZonedDateTime.now().toString()).build();
        // Replaces any report attached to the library. Its run info names this check, the define
        // file and the current time.
        attached.put(aLibrary, new ValidationReport(new ValidationRunSummary(info, Set.of("REPORTS_RUN_INFO")), findings, Map.of()));
    }

    private static ValidationFinding defineFinding(String aRule, ValidationFinding.Severity aSeverity, String aDataset,
            @Nullable String aVariable, String aMessage) {
        // Rule ids get a DEFINE- prefix, so VAR-LABEL becomes DEFINE-VAR-LABEL. The finding
        // carries no rows.
        return new ValidationFinding("DEFINE-" + aRule, aSeverity, ValidationFinding.Kind.ISSUE, aMessage, null,
                "Define-XML check", new ValidationFindingLocation(aDataset, aVariable == null ? List.of() : List.of(aVariable),
                        Set.of()), List.of(), new RowFindingSlab(new int[0], new String[0][]));
    }

    /** The local engine's exports take no properties, so the plan only marks the define as wanted. */
    DefineExportPlan planDefineExport(IDataTableLibraryRef aLibrary, FileInfo aFormat) throws IOException {
        // The plan is the same empty one for every library and format.
        return DefineExportPlan.of(Map.of());
    }

    /** Copies the library's own define.xml, or writes one from the metadata of the named data sets. */
    DefineWriteResult writeDefine(IDataTableLibraryRef aLibrary, List<String> aDatasetNames, Path aOutputDir,
            FileInfo aFormat, String aTimestamp) throws IOException {
        // The output is always named define.xml in aOutputDir; a copied file replaces any existing
        // one.
        Path target = aOutputDir.resolve("define.xml");
        try {
            DefineLibrary d = define(aLibrary);
            // A define library is copied as it is, and aDatasetNames is not used.
            if (d != null) {
                Files.copy(d.file, target, StandardCopyOption.REPLACE_EXISTING);
                return new DefineWriteResult(DefineWriteResult.Outcome.COPIED, null);
            }
            List<DefineXml.Dataset> datasets = new ArrayList<>();
            for (ILibraryMemberRef m : manager.getLibraryMembers(aLibrary).toList()) {
                // Members are picked by name ignoring case, and names that match no member add
                // nothing.
                if (aDatasetNames.stream().anyMatch(m.getName()::equalsIgnoreCase)) {
                    DataTableMeta meta = manager.getDataTableRef(m, null, null).getMetaData();
                    List<DefineXml.Variable> vars = meta.getAllColumns().map(c -> new DefineXml.Variable(c.getName(),
                            c.getLabel(), switch (c.getType()) {
                                case LONG -> "integer";
                                case DOUBLE -> "float";
                                default -> "text";
                            }, c.getType() == DataValueType.STRING ? c.getLength() : 0, 0, null)).toList();
                    datasets.add(new DefineXml.Dataset(m.getName(), meta.getLabel(), null, vars));
                }
            }
            DefineXml.write(target, aLibrary.getName(), datasets, aFormat.getFileExtension(), aTimestamp);
            return new DefineWriteResult(DefineWriteResult.Outcome.GENERATED, null);
        } catch (IOException | RuntimeException ex) {
            return new DefineWriteResult(DefineWriteResult.Outcome.FAILED, ex.getMessage() != null ? ex.getMessage() : ex.toString());
        }
    }

    /** The column metadata of every member of a library, one row per column. */
    IDataTableRef getMetadataAsTable(IDataTableLibraryRef aLibrary) throws IOException {
        List<DataTableColumnMeta> cols = new ArrayList<>();
        // Eight columns in a fixed order. VARNUM and LENGTH are LONG and the rest are STRING, all
        // with length 0.
        for (String c : List.of("DATASET", "DSLABEL", "VARNUM", "NAME", "LABEL", "TYPE", "LENGTH", "FORMAT")) {
            DataValueType type = c.equals("VARNUM") || c.equals("LENGTH") ? DataValueType.LONG : DataValueType.STRING;
            cols.add(ToolTable.column(c, null, type, 0));
        }
        List<IDataValue[]> rows = new ArrayList<>();
        for (ILibraryMemberRef m : manager.getLibraryMembers(aLibrary).toList()) {
            // VARNUM restarts at 1 for each member and counts its columns in order.
            int num = 0;
            for (DataTableColumnMeta c : manager.getColumns(m).toList()) {
                rows.add(new IDataValue[] {ToolTable.str(m.getName()), ToolTable.str(m.getLabel()), ToolTable.num(++num),
                        ToolTable.str(c.getName()), ToolTable.str(c.getLabel()), ToolTable.str(c.getType().name()),
                        ToolTable.num(c.getLength()), ToolTable.str(c.getDisplayFormat())});
            }
        }
        return manager.register(new LocalTableData("METADATA", "Column metadata", cols, rows));
    }

    // --- metadata store and dictionaries ---

    @Nullable Path getMetadataStoreFile() {
        // A configured store wins over the default. Callers here guard the result with
        // requireNonNull.
        Path p = MetadataCacheLocator.configuredStore();
        return p != null ? p : MetadataCacheLocator.defaultStore();
    }

    List<DictionaryType> getDictionaryTypes() {
        // Passes the installer's list of known dictionary types through unchanged.
        return DictionaryInstaller.TYPES;
    }

    Map<String, String> getDictionarySelectedVersions(Path aStore) {
        // Delegates to DictionaryInstaller for the given store path.
        return DictionaryInstaller.selectedVersions(aStore);
    }

    List<String> getDictionaryInstalledVersions(Path aStore, String aTypeId) {
        return DictionaryInstaller.installedVersions(aStore, aTypeId);
    }
}

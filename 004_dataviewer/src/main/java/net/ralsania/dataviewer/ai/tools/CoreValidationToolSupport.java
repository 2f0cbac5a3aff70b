package net.ralsania.dataviewer.ai.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import net.ralsania.ai.tool.Tool;
import net.ralsania.ai.tool.ToolDefinition;
import net.ralsania.ai.tool.ToolException;
import net.ralsania.ai.util.JsonSchemas;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.io.PropertyType;
import net.ralsania.datatable.manager.Feature;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.dataviewer.ai.AgentUiBridge;
import net.ralsania.dataviewer.ai.AiFeature;
import net.ralsania.dataviewer.ai.DataClass;
import net.ralsania.dataviewer.ai.ViewerAgentContext;
import net.ralsania.dataviewer.ai.spi.AiToolContext;
import net.ralsania.dataviewer.ai.spi.AiToolContributor;
import net.ralsania.dataviewer.ai.spi.ContributedTool;
import net.ralsania.dataviewer.connections.IConnection;
import net.ralsania.dataviewer.ui.AWTExecutor;
import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.EdtInvocationException;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.beans.CoreCheckHistoryMigration;
import net.ralsania.dataviewer.ui.libview.CoreCheckDialog;
import net.ralsania.dataviewer.ui.libview.CoreCheckValidation;
import net.ralsania.dataviewer.ui.libview.LibraryViewController;
import net.ralsania.dataviewer.ui.propertypanel.PropertyOptionResolver;
import net.ralsania.dataviewer.ui.propertypanel.PropertyPanel;
import net.ralsania.dataviewer.ui.widgets.SimpleDialog;

import org.jspecify.annotations.Nullable;

/**
 * coreJ metadata validation (CDISC CORE rule check) exposed as the {@code runCoreValidation} tool, a
 * {@link net.ralsania.dataviewer.ai.spi.AiToolContributor}.
 */
public final class CoreValidationToolSupport {

    public static final String CONTRIBUTOR_ID = "core-validation";

    /** Tool name. */
    public static final String TOOL_NAME = "runCoreValidation";

    /**
     * Null when headless; only the interactive path needs it, and that path then fails with a
     * ToolException instead of a null dereference on the EDT.
     */
    private final @Nullable ViewerRootPane rootPane;

    /**
     * @param aRootPane the viewer root pane (the dialog window), or {@code null} when headless; an
     * interactive run then fails, since the dialog cannot be shown.
     */
    public CoreValidationToolSupport(@Nullable ViewerRootPane aRootPane) {
        rootPane = aRootPane;
    }

    /** Creates the contributor advertising this tool. */
    public static AiToolContributor contributor() {
        return new AiToolContributor() {
            @Override
            public String id() {
                return CONTRIBUTOR_ID;
            }

            @Override
            public List<Tool<ViewerAgentContext>> tools(AiToolContext aContext) {
                // A fresh support object per tool list, bound to the context's pane, so each
                // contributed tool opens its dialog on its own window.
                CoreValidationToolSupport support = new CoreValidationToolSupport(aContext.pane());
                return List.of(new RunCoreValidationTool(support::runCoreCheck));
            }
        };
    }

    /** Runs a coreJ check; backs {@link CoreValidationToolSupport.RunCoreValidationTool}. */
    @FunctionalInterface
    public interface CoreCheckRunner {

        /**
         * @param aInteractive whether to offer the dialog so the user can review and adjust (Cancel returns
         * with a cancelled result and no side effects); {@code false} runs with the given values unattended
         */
        AgentUiBridge.ValidationReportResult run(ViewerAgentContext aContext, IDataTableLibraryRef aLibrary,
                Map<String, String> aPresets, boolean aInteractive) throws ToolException;
    }

    /**
     * Runs coreJ against a library, for libraries offering {@code Feature.CORE_CHECK}.
     *
     * <p>Parameters are a pre-fill of the check's properties, applied on top of the library's remembered
     * selection.
     */
    public static final class RunCoreValidationTool extends ContributedTool {

        /**
         * Tool parameter names are part of the JSON schema the model sees; renaming one changes
         * the tool's contract and breaks existing calls.
         */
        private static final String PARAM_LIBRARY = "library";
        private static final String PARAM_RULE_PACKAGES = "rulePackages";
        private static final String PARAM_DATASETS = "datasets";
        private static final String PARAM_INCLUDE_RULES = "includeRules";
        private static final String PARAM_EXCLUDE_RULES = "excludeRules";
        private static final String PARAM_SEVERITY = "severityThreshold";
        private static final String PARAM_INTERACTIVE = "interactive";

        /** Tool parameter → the dialog's property-panel label. */
        private static final Map<String, String> PARAM_TO_PROPERTY = buildParamToProperty();

        private final CoreCheckRunner runner;

        public RunCoreValidationTool(CoreCheckRunner aRunner) {
            runner = aRunner;
        }

        private static Map<String, String> buildParamToProperty() {
            Map<String, String> map = new LinkedHashMap<>();
            map.put(PARAM_RULE_PACKAGES, "Rule Packages");
            map.put(PARAM_DATASETS, "Use Data Sets");
            map.put(PARAM_INCLUDE_RULES, "Use Rules");
            map.put(PARAM_EXCLUDE_RULES, "Exclude Rules");
            map.put(PARAM_SEVERITY, "Severity Threshold");
            return Collections.unmodifiableMap(map);
        }

        @Override
        public AiFeature feature() {
            return AiFeature.VALIDATION;
        }

        @Override
        public DataClass dataClass() {
            return DataClass.META;
        }

        @Override
        public Set<Feature> requiredFeatures() {
            return Set.of(Feature.CORE_CHECK);
        }

        @Override
        public ToolDefinition getDefinition() {
            ObjectNode schema = JsonSchemas.object();
            JsonSchemas.property(schema, PARAM_LIBRARY, JsonSchemas.stringSchema(),
                    "Library name. Omit to target the focused tab's library.");
            JsonSchemas.property(schema, PARAM_RULE_PACKAGES, JsonSchemas.stringSchema(),
                    "Comma-separated rule package short names, e.g. 'cdisc-sdtmig-3-4, fda-sdtmig-3-4'. These select the standard: each package declares what it validates against. Omit to keep the last selection for this library. Duplicates exist — select one family: a corej package covers the same standard and version as a CDISC, FDA or PMDA package, and corej packages are never preselected.");
            JsonSchemas.property(schema, PARAM_DATASETS, JsonSchemas.stringSchema(),
                    "Comma-separated data set names to validate. Omit to keep the last selection; to validate every data set, clear the field in the dialog.");
            JsonSchemas.property(schema, PARAM_INCLUDE_RULES, JsonSchemas.stringSchema(),
                    "Comma-separated coreJ rule ids to run. Omit for all. Mutually exclusive with excludeRules.");
            JsonSchemas.property(schema, PARAM_EXCLUDE_RULES, JsonSchemas.stringSchema(),
                    "Comma-separated coreJ rule ids to skip. Mutually exclusive with includeRules.");
            JsonSchemas.property(schema, PARAM_SEVERITY, JsonSchemas.stringSchema(),
                    "Lowest severity still reported: Reject, Error, Warning or Info.");
            JsonSchemas.property(schema, PARAM_INTERACTIVE, JsonSchemas.booleanSchema(),
                    "Set true to open the coreJ dialog so the user can review and adjust before the run. Default false: the harness already asked for confirmation. Retry with true if the run is rejected for a configuration problem.");
            return new ToolDefinition(TOOL_NAME,
                    "Run coreJ (this application's engine for the CDISC CORE rules) against a library. Parameters pre-fill the check on top of the library's remembered selection and the run starts immediately — the user has already approved this call at the confirmation prompt. It runs asynchronously and attaches the report to the library. Set 'interactive' true to open the coreJ dialog first so the user can review and adjust; on Cancel that returns without side effects. Omit 'library' to target the focused tab's library. 'notes' names the configuration the run actually used — remembered and detected values included, not just the ones passed here — plus anything that could not be applied. Read it before reporting the run as configured.",
                    schema, true);
        }

        @Override
        public String execute(JsonNode aArguments, ViewerAgentContext aContext) throws ToolException {
            String libName = optionalString(aArguments, PARAM_LIBRARY, null);
            IDataTableLibraryRef lib = requireLibraryDc4(aContext, libName);
            Map<String, String> presets = new LinkedHashMap<>();
            // Blank or missing parameters are left out entirely, so the remembered selection for
            // that property survives instead of being overwritten with an empty value. The
            // interactive flag and library are not part of this map.
            PARAM_TO_PROPERTY.forEach((param, property) -> {
                String value = optionalString(aArguments, param, null);
                if (value != null && !value.isBlank()) {
                    presets.put(property, value);
                }
            });
            boolean interactive = optionalBoolean(aArguments, PARAM_INTERACTIVE, false);
            AgentUiBridge.ValidationReportResult res = runner.run(aContext, lib, presets, interactive);

            ObjectNode out = newObj();
            out.put("cancelled", res.cancelled());
            out.put("library", res.library());
            // The notes array is written only when there is something to say, so a response
            // without "notes" means nothing was ignored, repaired or migrated away.
            if (!res.notes().isEmpty()) {
                ArrayNode notes = out.putArray("notes");
                for (String note : res.notes()) {
                    notes.add(note);
                }
            }
            // A cancelled run has no report and zero findings, so no summary is added; the model
            // sees only "cancelled": true.
            if (!res.cancelled()) {
                putValidationSummary(aContext, out, res.totalFindingCount(),
                        res.memberFindings());
            }
            return toJson(out);
        }
    }

    /** A task for {@link #runOnEdt(EdtRunnable)} that may throw. */
    @FunctionalInterface
    private interface EdtRunnable {
        void run() throws Exception;
    }

    /**
     * Runs coreJ against a library and returns the report attached to it.
     *
     * <p>The initial values are the library's remembered selection overlaid with {@code aPresets}. When
     * {@code aInteractive} is set, the coreJ dialog shows them for review and the values confirmed there
     * are remembered for the library; otherwise the run uses them directly after validation.
     */
    public AgentUiBridge.ValidationReportResult runCoreCheck(ViewerAgentContext aContext, IDataTableLibraryRef aLibrary,
            @Nullable Map<String, String> aPresets, boolean aInteractive) throws ToolException {
        List<Property> props;
        try {
            props = aLibrary.getManager().getCoreCheckProperties(aLibrary);
        } catch (IOException ex) {
            throw new ToolException("Failed to query the coreJ check properties: " + ex.getMessage(), ex);
        }
        // An empty or null property list is how a manager says it cannot run the check at all, so
        // the run is refused before any history is read.
        if (props == null || props.isEmpty()) {
            throw new ToolException("The coreJ check is not supported by this library's manager.");
        }
        String libraryUri = aLibrary.getUri();

        // Initial values: the remembered last selection, overlaid with the caller's presets.
        List<String> notes = new ArrayList<>();
        Map<String, String> initial = coreCheckInitialValues(libraryUri, props, aPresets, notes);
        // Only a note, not a failure: the run may still proceed, but the notes tell the model why
        // no rule packages were listable, for example when the rules directory is wrong.
        if (LibraryViewController.noRulePackagesListable(props, initial,
                values -> aLibrary.getManager().getCoreCheckPackageOptions(aLibrary, values))) {
            notes.add(LibraryViewController.noRulePackagesMessage(
                    LibraryViewController.dialogValue(props, initial, "Rules Directory"),
                    CoreCheckValidation.storeIsOnThisMachine(aLibrary.getManager())));
        }
        // Filled only when the user confirms the dialog with OK; stays null otherwise, and
        // recordCoreCheckHistory then records nothing.
        AtomicReference<Map<String, String>> remembered = new AtomicReference<>();
        Map<Property, String> chosen;
        if (aInteractive) {
            // ---- show the dialog, pre-filled; capture the confirmed values ----
            chosen = confirmCoreCheckInDialog(aLibrary, props, initial, remembered);
            if (chosen == null) {
                // The user dismissed the dialog: nothing ran, nothing to remember.
                return new AgentUiBridge.ValidationReportResult(true, aLibrary.getName(), 0L, List.of(), notes);
            }
        } else {
            // ---- no dialog: run with the initial values, falling back to each property's default ----
            chosen = new LinkedHashMap<>();
            for (Property p : props) {
                String value = initial.get(p.name());
                // Neither a remembered value, a preset nor a default gives the empty string, which
                // coerceToAllowed passes through unchanged.
                String effective = value != null ? value : p.defaultValue();
                // Repair values that are not among a fixed combo's options.
                chosen.put(p, coerceToAllowed(p, effective != null ? effective : "", notes));
            }
            // The same check the dialog's OK button applies, so an unattended run is refused in
            // exactly the cases where the user could not press OK.
            String problem = CoreCheckValidation.validateOnOk(nameKeyed(chosen), CoreCheckValidation.offeredNames(props),
                    CoreCheckValidation.storeIsOnThisMachine(aLibrary.getManager()));
            // The message goes back to the model as is; the tool description tells it to retry
            // with interactive true for configuration problems.
            if (problem != null) {
                // Decline with a reason the model can act on.
                throw new ToolException(problem);
            }
            // Report the whole configuration used, not just the presets.
            notes.add(describeEffectiveConfiguration(chosen));
        }

        // ---- remember the values confirmed in the dialog ----
        // Only a run the user confirmed in the dialog is remembered.
        if (aInteractive) {
            // Unattended runs never change the remembered selection, so presets passed by the
            // model do not leak into the next dialog.
            recordCoreCheckHistory(libraryUri, remembered.get());
        }

        // ---- run the check with the Property-keyed values ----
        try {
            // Keys are the Property objects from getCoreCheckProperties, not names; the report is
            // attached to the library asynchronously by the manager.
            aLibrary.getManager().runCoreCheck(aLibrary, chosen, null);
        } catch (IOException ex) {
            throw new ToolException("The coreJ check failed: " + ex.getMessage(), ex);
        }

        // The library name, count and findings come from the attached report, but the notes come
        // from this call, which is why the result is rebuilt.
        AgentUiBridge.ValidationReportResult attached = aContext.ui().describeAttachedReport(aLibrary);
        return new AgentUiBridge.ValidationReportResult(false, attached.library(),
                attached.totalFindingCount(), attached.memberFindings(), notes);
    }

    /** The remembered selection migrated against the current properties, overlaid with the caller's presets. */
    private static Map<String, String> coreCheckInitialValues(@Nullable String aLibraryUri, List<Property> aProps,
            @Nullable Map<String, String> aPresets, List<String> aNotes) {
        // Entries that cannot be resolved against the current properties are reported in the notes.
        CoreCheckHistoryMigration.Result migrated = CoreCheckHistoryMigration.migrate(
                AppConfig.get().getCoreCheckValues(aLibraryUri), aProps);
        // A null note means every remembered entry resolved against the current properties.
        String migrationNote = CoreCheckHistoryMigration.describeUnresolved(migrated);
        if (migrationNote != null) {
            aNotes.add(migrationNote);
        }
        // A copy, so the presets overlay never writes back into the migration result.
        Map<String, String> initial = new LinkedHashMap<>(migrated.values());
        if (aPresets == null) {
            return initial;
        }
        Set<String> known = new HashSet<>();
        for (Property p : aProps) {
            known.add(p.name());
        }
        aPresets.forEach((name, value) -> {
            // A null preset keeps the remembered value, like an omitted parameter.
            if (value == null) {
                return;
            }
            // Presets must use exact property names; a case or spelling mismatch lands here rather
            // than being matched loosely.
            if (!known.contains(name)) {
                // Report an unknown setting rather than dropping it silently.
                aNotes.add("Ignored '" + name + "': this library's manager does not offer that setting.");
                return;
            }
            initial.put(name, value);
        });
        return initial;
    }

    /**
     * What the run actually used — not just what was passed in. Property names appear as written.
     */
    private static String describeEffectiveConfiguration(Map<Property, String> aChosen) {
        StringBuilder sb = new StringBuilder("The run used: ");
        boolean any = false;
        for (Map.Entry<Property, String> entry : aChosen.entrySet()) {
            String value = entry.getValue();
            // Blank values are left out, so a run with only blank settings reports "every setting
            // at its default".
            if (value == null || value.isBlank()) {
                continue;
            }
            if (any) {
                sb.append("; ");
            }
            any = true;
            // The note is returned to the model, so secrets and full paths are not repeated.
            sb.append(entry.getKey().name()).append(" = ").append(reportableValue(entry.getKey(), value));
        }
        if (!any) {
            return "The run used every setting at its default.";
        }
        return sb.append('.').toString();
    }

    /** A value safe to repeat: secrets elided, file settings reduced to their names. */
    private static String reportableValue(Property aProperty, String aValue) {
        return switch (aProperty.type()) {
            // Passwords never appear in notes, whatever their value.
            case PASSWORD -> "***";
            case FILE, DIRECTORY -> fileNameOf(aValue);
            case FILES -> fileNamesOf(aValue);
            default -> aValue;
        };
    }

    private static String fileNameOf(String aValue) {
        String trimmed = aValue.trim();
        // Skip trailing separators, so "/data/sdtm/" names "sdtm" like "/data/sdtm" does.
        int end = trimmed.length();
        // For example, "C:\data\sdtm\" gives end 12 and start 8, so the name is "sdtm".
        while (end > 0 && isPathSeparator(trimmed.charAt(end - 1))) {
            end--;
        }
        int start = end;
        while (start > 0 && !isPathSeparator(trimmed.charAt(start - 1))) {
            start--;
        }
        String name = trimmed.substring(start, end);
        // For example, "///" would give an empty name, so "///" itself is returned.
        return name.isEmpty() ? trimmed : name; // all separators: better the raw value than an empty one
    }

    private static String fileNamesOf(String aValue) {
        StringBuilder sb = new StringBuilder();
        // Lists may be split by commas or newlines; for example, "/a/x.xpt,\n/b/y.xpt" becomes
        // "x.xpt, y.xpt". Empty elements are skipped.
        for (String element : aValue.split("[,\n]")) {
            String trimmed = element.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            if (!sb.isEmpty()) {
                sb.append(", ");
            }
            sb.append(fileNameOf(trimmed));
        }
        // The raw value is returned only when every element was blank.
        return sb.isEmpty() ? aValue : sb.toString();
    }

    private static boolean isPathSeparator(char aChar) {
        return aChar == '/' || aChar == '\\';
    }

    /** {@code Property}-keyed values keyed by name; the pure validation layer takes names. */
    private static Map<String, String> nameKeyed(Map<Property, String> aChosen) {
        Map<String, String> out = new LinkedHashMap<>();
        aChosen.forEach((p, v) -> {
            // Null values are left out, so validation sees a missing key rather than a null.
            if (v != null) {
                out.put(p.name(), v);
            }
        });
        return out;
    }

    /**
     * Repairs a value the run cannot start from: for a non-editable {@code ONE_OF} property, a value not
     * among its options falls back to the default or the first offered value. Blanks and editable
     * properties pass through unchanged.
     */
    private static String coerceToAllowed(Property aProperty, String aValue, List<String> aNotes) {
        List<String> allowed = aProperty.allowedValues();
        // Only fixed, non-editable ONE_OF lists are repaired; an editable combo accepts free text,
        // so any value there is left to validation.
        if (aValue == null || aValue.isEmpty() || aProperty.editable() || allowed == null || allowed.isEmpty()
                || aProperty.type() != PropertyType.ONE_OF) {
            return aValue;
        }
        // A case-insensitive match maps to the offered spelling.
        for (String candidate : allowed) {
            if (candidate.equalsIgnoreCase(aValue)) {
                return candidate;
            }
        }
        String fallback = aProperty.defaultValue();
        // If the default is not among the options, the first option is used, for example default
        // "X" with options [Error, Warning] gives "Error".
        String used = fallback != null && allowed.contains(fallback) ? fallback : allowed.get(0);
        aNotes.add("Ignored '" + aProperty.name() + "' value '" + aValue + "': not one of " + allowed
                + "; used '" + used + "' instead.");
        return used;
    }

    /**
     * Shows the coreJ dialog pre-filled with {@code aInitial} and returns the values the user confirmed
     * with OK, or {@code null} on Cancel. Runs the dialog on the EDT; fails when there is no application
     * window.
     *
     * @param aRemembered out — the same values keyed by name, for the history store; set only when the
     * user confirms with OK
     */
    private @Nullable Map<Property, String> confirmCoreCheckInDialog(IDataTableLibraryRef aLibrary, List<Property> aProps,
            Map<String, String> aInitial, AtomicReference<Map<String, String>> aRemembered) throws ToolException {
        // Read once into a local, so the lambda below uses the same non-null pane that was
        // checked.
        ViewerRootPane pane = rootPane;
        if (pane == null) {
            throw new ToolException("The coreJ dialog needs the application window.");
        }
        AtomicReference<Map<Property, String>> chosen = new AtomicReference<>();
        // All Swing work happens inside this block; askUser blocks until the dialog closes, and
        // runOnEdt waits for that, so chosen is set before the get below.
        runOnEdt(() -> {
            IConnection con = ViewerRootPane.getConnection();
            PropertyOptionResolver resolver = LibraryViewController.coreCheckOptionResolver(aLibrary);
            PropertyPanel panel = new PropertyPanel(aProps, con.getPrimrayFileSystem(), aInitial, resolver);

            Set<String> offered = CoreCheckValidation.offeredNames(aProps);
            SimpleDialog dlg = new CoreCheckDialog(pane, panel, offered,
                    CoreCheckValidation.storeIsOnThisMachine(aLibrary.getManager()),
                    LibraryViewController.coreCheckPackageNote(aProps, aInitial));
            dlg.setTitle("Check Using coreJ");
            // Restore the last selected tab.
            panel.setSelectedTabIndex(AppConfig.get().coreCheckLastTab.value());
            // OK is enabled only while the values have something to run.
            Runnable gate = () -> dlg.setOkEnabled(
                    CoreCheckValidation.hasSomethingToRun(panel.getPropertyValuesByName(), offered));
            panel.addValuesChangeListener(gate);
            gate.run();
            dlg.lockAsMinimumSize();
            SimpleDialog.ResultOption res = dlg.askUser();
            // The tab is saved on both OK and Cancel.
            AppConfig.get().coreCheckLastTab.set(panel.getSelectedTabIndex());
            if (res == SimpleDialog.ResultOption.OK) {
                // Property-keyed values for the run and name-keyed values for history are taken
                // from the same panel state, so they describe the same selection.
                chosen.set(panel.getPropertyValues());
                // The same values keyed by name, for the history store.
                aRemembered.set(panel.getPropertyValuesByName());
            }
        });
        return chosen.get();
    }

    /** Persists what the user confirmed, so the next dialog for this library starts from it. */
    private static void recordCoreCheckHistory(@Nullable String aLibraryUri, @Nullable Map<String, String> aRemembered) {
        // Without a URI there is no key to store under, and null values mean the dialog was not
        // confirmed.
        if (aLibraryUri == null || aLibraryUri.isBlank() || aRemembered == null) {
            return;
        }
        // Keyed by library URI.
        AppConfig.get().recordCoreCheckValues(aLibraryUri, aRemembered);
    }

    /** Runs {@code aRun} on the EDT and waits for it to finish. */
    private static void runOnEdt(EdtRunnable aRun) throws ToolException {
        try {
            AWTExecutor.callAndWait(() -> {
                aRun.run();
                return null;
            });
        } catch (EdtInvocationException ex) {
            // The cause carries the real UI failure; the wrapper itself is used only when there is
            // no cause.
            Throwable c = ex.getCause() != null ? ex.getCause() : ex;
            throw new ToolException("UI operation failed: " + c.getMessage(), ex);
        }
    }
}

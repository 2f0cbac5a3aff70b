/*
 * STAND-IN for coreJ, the CDISC CORE rules engine the program runs in-process for "Check Using
 * coreJ". The real engine is an outside product and is not rebuilt here. This plain stand-in reads
 * the rules it is given in CDISC CORE's rule schema (JSON form: Core.Id, Scope.Domains, Rule Type
 * "Record Data", Check with all/any/not and the operators of test(), Outcome.Message and Output
 * Variables), checks each row of the library's tables against them, and writes a report in the CDISC
 * CORE JSON report format, which the manager then attaches like any report file.
 */
package net.ralsania.datatable.manager.local.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.provider.ILoadingProgressListener;
import net.ralsania.datatable.provider.LoadingProgressEvent;

import org.jspecify.annotations.Nullable;

/**
 * The coreJ stand-in. A rules directory holds {@code packages.json}: an array of
 * {@code {"id", "description", "rules": [files or folders of rule JSON, relative to the directory]}}.
 */
final class CoreJStandIn {
    /**
     * Written as Engine_Name in the report's Conformance_Details.
     */
    static final String ENGINE = "coreJ stand-in";
    /**
     * One mapper reads packages.json and the rule files and writes the report.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * A package from packages.json with the rule files its entries expand to.
     */
    record RulePackage(String id, @Nullable String description, List<Path> ruleFiles) {
    }

    private CoreJStandIn() {
    }

    /** The rules directory of {@code COREJ_RULES_DIR}, else of the system property {@code corej.rules.dir}. */
    static @Nullable Path configuredRulesDir() {
        // A non-blank environment variable wins; otherwise the system property is used, and a
        // blank or absent value gives null. The chosen text is trimmed before it becomes a path.
        String env = System.getenv("COREJ_RULES_DIR");
        String v = env != null && !env.isBlank() ? env : System.getProperty("corej.rules.dir");
        return v == null || v.isBlank() ? null : Path.of(v.trim());
    }

    static List<RulePackage> packages(Path aRulesDir) throws IOException {
        List<RulePackage> out = new ArrayList<>();
        // Each element of the top-level JSON becomes one package, in file order.
        for (JsonNode p : JSON.readTree(aRulesDir.resolve("packages.json").toFile())) {
            List<Path> files = new ArrayList<>();
            for (JsonNode r : p.path("rules")) {
                // Rule entries resolve against the rules directory. A folder contributes its own
                // .json files in sorted path order, with the ending checked case-insensitively and
                // subfolders not searched. Any other path is kept as is and only read later by
                // rules.
                Path f = aRulesDir.resolve(r.asText());
                if (Files.isDirectory(f)) {
                    try (Stream<Path> s = Files.list(f)) {
                        s.filter(x -> x.toString().toLowerCase(Locale.ROOT).endsWith(".json")).sorted().forEach(files::add);
                    }
                } else {
                    files.add(f);
                }
            }
            // A missing id becomes an empty string; the description is null when absent or JSON
            // null.
            out.add(new RulePackage(p.path("id").asText(), p.hasNonNull("description") ? p.get("description").asText() : null,
                    files));
        }
        return out;
    }

    /** The rules of the files; a file holds one rule or an array of rules. */
    static List<JsonNode> rules(List<Path> aFiles) throws IOException {
        List<JsonNode> out = new ArrayList<>();
        for (Path f : aFiles) {
            JsonNode n = JSON.readTree(f.toFile());
            if (n.isArray()) {
                n.forEach(out::add);
            } else {
                out.add(n);
            }
        }
        return out;
    }

    /**
     * Returns an empty string when Core.Id is missing, so such rules share one entry in run's
     * status map.
     */
    static String id(JsonNode aRule) {
        return aRule.path("Core").path("Id").asText();
    }

    /**
     * Checks the tables (by data set name) against the rules and writes the report.
     *
     * @param aConformance entries of the report's {@code Conformance_Details}
     */
    static void run(List<JsonNode> aRules, Map<String, IDataTable> aTables, Map<String, Object> aConformance,
            Path aReport, @Nullable ILoadingProgressListener aListener) throws IOException {
        // Start time for Total_Runtime, printed with two decimals: 1234000000 ns elapsed gives
        // 1.23 seconds.
        long start = System.nanoTime();
        ObjectNode report = JSON.createObjectNode();
        ArrayNode issues = JSON.createArrayNode();
        ArrayNode datasets = JSON.createArrayNode();
        // Every rule starts as SKIPPED and keeps it unless check reports that the rule applied to
        // some table.
        Map<String, String> status = new java.util.LinkedHashMap<>();
        aRules.forEach(r -> status.put(id(r), "SKIPPED"));
        int done = 0;
        ILoadingProgressListener.fireOrAbort(aListener, new LoadingProgressEvent(null,
                LoadingProgressEvent.EventType.LOADING_STARTED, 0, aTables.size(), 0, 0));
        for (Map.Entry<String, IDataTable> t : aTables.entrySet()) {
            IDataTable table = t.getValue();
            // Each table is listed under its data set name with its label and row count, whether
            // or not any rule applies to it.
            datasets.addObject().put("filename", t.getKey()).put("label", table.getMetaData().getLabel())
                    .put("length", table.getRowCount());
            for (JsonNode rule : aRules) {
                try {
                    if (check(rule, t.getKey(), table, issues)) {
                        // Only a SKIPPED status moves to SUCCESS, so an EXECUTION ERROR from an
                        // earlier table is kept; SUCCESS means the rule ran, even if it raised
                        // issues.
                        status.computeIfPresent(id(rule), (k, s) -> "SKIPPED".equals(s) ? "SUCCESS" : s);
                    }
                } catch (IllegalArgumentException ex) {
                    // Reached for an unknown operator from test and, since PatternSyntaxException
                    // is an IllegalArgumentException, for an invalid regular expression; issues
                    // already added for earlier rows of this table stay in the report.
                    status.put(id(rule), "EXECUTION ERROR");
                    issues.addObject().put("core_id", id(rule)).put("message", "rule execution error")
                            .put("error", ex.getMessage()).put("dataset", t.getKey());
                }
            }
            ILoadingProgressListener.fireOrAbort(aListener, new LoadingProgressEvent(table,
                    LoadingProgressEvent.EventType.ROW_LOADED, ++done, aTables.size(), 0, 0));
        }
        ObjectNode cd = report.putObject("Conformance_Details");
        cd.put("Engine_Name", ENGINE).put("CORE_Engine_Version", "stand-in")
                .put("Report_Generation", ZonedDateTime.now().toString())
                .put("Total_Runtime", String.format(Locale.ROOT, "%.2f seconds", (System.nanoTime() - start) / 1e9));
        // Caller entries are set after the fixed ones, so a key such as Engine_Name given by the
        // caller replaces the fixed value.
        aConformance.forEach((k, v) -> cd.set(k, JSON.valueToTree(v)));
        report.set("Dataset_Details", datasets);
        report.set("Issue_Details", issues);
        ArrayNode rules = report.putArray("Rules_Report");
        for (JsonNode r : aRules) {
            // Version is empty when Core.Version is missing; the two rule id fields are always
            // written empty.
            rules.addObject().put("core_id", id(r)).put("version", r.path("Core").path("Version").asText())
                    .put("cdisc_rule_id", "").put("fda_rule_id", "")
                    .put("message", r.path("Outcome").path("Message").asText()).put("status", status.get(id(r)));
        }
        JSON.writerWithDefaultPrettyPrinter().writeValue(aReport.toFile(), report);
        ILoadingProgressListener.fireOrAbort(aListener, new LoadingProgressEvent(null,
                LoadingProgressEvent.EventType.LOADING_DONE, done, aTables.size(), 0, 0));
    }

    /** Runs a rule on one table; {@code false} when it does not apply to the table. */
    private static boolean check(JsonNode aRule, String aDataset, IDataTable aTable, ArrayNode aIssues) {
        // Domains are matched in upper case, so an ae data set is checked against AE.
        String domain = aDataset.toUpperCase(Locale.ROOT);
        JsonNode domains = aRule.path("Scope").path("Domains");
        List<String> include = texts(domains.path("Include"));
        // Since && binds tighter than ||, the rule is skipped when an Include list exists without
        // ALL or the domain, when Exclude names the domain, or when Rule Type is not Record Data;
        // a missing Rule Type counts as Record Data.
        if (!include.isEmpty() && !include.contains("ALL") && !include.contains(domain)
                || texts(domains.path("Exclude")).contains(domain)
                || !"Record Data".equalsIgnoreCase(aRule.path("Rule Type").asText("Record Data"))) {
            return false;
        }
        Set<String> used = new LinkedHashSet<>();
        names(aRule.path("Check"), domain, used);
        // Every column the check names, after -- expansion, must exist in the table, else the rule
        // counts as not applying.
        for (String n : used) {
            if (aTable.getColumnIndex(n) < 0) {
                return false;
            }
        }
        List<String> out = new ArrayList<>();
        aRule.path("Outcome").path("Output Variables").forEach(v -> out.add(sub(v.asText(), domain)));
        // Without Output Variables, the checked columns are reported in first-use order; with
        // them, only those the table has are kept.
        List<String> vars = out.isEmpty() ? List.copyOf(used) : out.stream().filter(n -> aTable.getColumnIndex(n) >= 0).toList();
        for (long r = 0; r < aTable.getRowCount(); r++) {
            // A final copy of the loop index for the cell lambda.
            long row = r;
            Function<String, @Nullable String> cell = n -> {
                int c = aTable.getColumnIndex(n);
                return c < 0 ? null : ToolTable.text(aTable.getDataValue(row, c));
            };
            // A true test is a finding: the reported row is 1-based and SEQ reads the domain's
            // sequence column, e.g. AESEQ for AE; missing columns give null.
            if (test(aRule.path("Check"), domain, cell)) {
                ObjectNode i = aIssues.addObject().put("core_id", id(aRule))
                        .put("message", aRule.path("Outcome").path("Message").asText())
                        .put("executability", aRule.path("Executability").asText(null))
                        .put("dataset", aDataset).put("row", r + 1)
                        .put("USUBJID", cell.apply("USUBJID")).put("SEQ", cell.apply(domain + "SEQ"));
                ArrayNode vn = i.putArray("variables");
                ArrayNode vv = i.putArray("values");
                vars.forEach(v -> {
                    vn.add(v);
                    vv.add(cell.apply(v));
                });
            }
        }
        return true;
    }

    /**
     * Replaces a leading -- with the domain and upper-cases the result: --TERM in AE gives AETERM.
     */
    private static String sub(String aName, String aDomain) {
        return (aName.startsWith("--") ? aDomain + aName.substring(2) : aName).toUpperCase(Locale.ROOT);
    }

    /**
     * Returns the upper-cased texts of an array; a non-array node gives an empty list.
     */
    private static List<String> texts(JsonNode aArray) {
        List<String> out = new ArrayList<>();
        aArray.forEach(n -> out.add(n.asText().toUpperCase(Locale.ROOT)));
        return out;
    }

    /**
     * Collects every name in the check tree, descending into all, any and not.
     */
    private static void names(JsonNode aCheck, String aDomain, Set<String> aOut) {
        for (String k : List.of("all", "any")) {
            aCheck.path(k).forEach(c -> names(c, aDomain, aOut));
        }
        if (aCheck.has("not")) {
            names(aCheck.get("not"), aDomain, aOut);
        }
        if (aCheck.has("name")) {
            aOut.add(sub(aCheck.get("name").asText(), aDomain));
        }
    }

    /** Whether the row meets the check (an issue); an unknown operator is an execution error. */
    private static boolean test(JsonNode aCheck, String aDomain, Function<String, @Nullable String> aCell) {
        // all acts as an AND and any as an OR, both stopping early; an empty all is true and an
        // empty any false. Only the first of all, any and not found in a node is used.
        if (aCheck.has("all")) {
            for (JsonNode c : aCheck.get("all")) {
                if (!test(c, aDomain, aCell)) {
                    return false;
                }
            }
            return true;
        }
        if (aCheck.has("any")) {
            for (JsonNode c : aCheck.get("any")) {
                if (test(c, aDomain, aCell)) {
                    return true;
                }
            }
            return false;
        }
        if (aCheck.has("not")) {
            return !test(aCheck.get("not"), aDomain, aCell);
        }
        String cell = aCell.apply(sub(aCheck.path("name").asText(), aDomain));
        JsonNode value = aCheck.path("value");
        // A textual value not marked value_is_literal is first read as a column name. If that
        // column exists with a non-null cell, its text is the target, e.g. --STDTC in AE reads
        // AESTDTC. Otherwise the value's own text is used, and a missing or null value gives null.
        String target = value.isTextual() && !aCheck.path("value_is_literal").asBoolean()
                && aCell.apply(sub(value.asText(), aDomain)) != null ? aCell.apply(sub(value.asText(), aDomain))
                        : value.isMissingNode() || value.isNull() ? null : value.asText();
        String op = aCheck.path("operator").asText();
        return switch (op) {
            case "empty" -> cell == null;
            case "non_empty" -> cell != null;
            // A null cell never equals and always differs; with a null target compare returns 1,
            // so greater_than holds and equal_to does not.
            case "equal_to" -> cell != null && compare(cell, target) == 0;
            case "not_equal_to" -> cell == null || compare(cell, target) != 0;
            case "greater_than" -> cell != null && compare(cell, target) > 0;
            case "greater_than_or_equal_to" -> cell != null && compare(cell, target) >= 0;
            case "less_than" -> cell != null && compare(cell, target) < 0;
            case "less_than_or_equal_to" -> cell != null && compare(cell, target) <= 0;
            case "matches_regex" -> cell != null && target != null && cell.matches(target);
            case "not_matches_regex" -> cell != null && target != null && !cell.matches(target);
            // value is expected as an array; any other node gives an empty list, so
            // is_contained_by is false and is_not_contained_by true for any non-null cell.
            case "is_contained_by" -> cell != null && texts(value).contains(cell.toUpperCase(Locale.ROOT));
            case "is_not_contained_by" -> cell != null && !texts(value).contains(cell.toUpperCase(Locale.ROOT));
            // The length limit is value read as an int, 0 when it is missing or not numeric.
            case "longer_than" -> cell != null && cell.length() > value.asInt();
            default -> throw new IllegalArgumentException("operator \"" + op + "\" is not supported");
        };
    }

    /** Numbers compare as numbers, other text as text. */
    private static int compare(String aCell, @Nullable String aTarget) {
        if (aTarget == null) {
            return 1;
        }
        try {
            // When both texts parse as doubles they compare numerically, so 10 is above 9;
            // otherwise plain String order applies, so 10 sorts before 9a.
            return Double.compare(Double.parseDouble(aCell), Double.parseDouble(aTarget));
        } catch (NumberFormatException ex) {
            return aCell.compareTo(aTarget);
        }
    }
}

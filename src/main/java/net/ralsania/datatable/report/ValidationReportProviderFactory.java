/*
 * Reads validation report files in two formats and builds a ValidationReport of findings, run
 * summary and optional table parts. read picks the format; readCore walks the JSON tree and
 * readP21 the CSV records. Both pass each issue through finding, which merges anchor values such
 * as USUBJID into the variables and builds the row slab. Data set names are normalized by
 * datasetName so that findings, the data set table and member lookup use the same key. The factory
 * keeps no state, and getFactory hands out its single instance.
 */
package net.ralsania.datatable.report;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.report.ValidationReport.ReportTable;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.jspecify.annotations.Nullable;

/**
 * Reads validation report files: CDISC CORE JSON reports and Pinnacle 21 CSV reports.
 */
public final class ValidationReportProviderFactory {

  /**
   * Format descriptors returned by getFileInfos; read compares a given file info against them with
   * equals.
   */
  public static final FileInfo CORE_JSON = FileInfo.createFor("json", "CDISC CORE report (*.json)",
      "report.core.json");
  public static final FileInfo P21_CSV = FileInfo.createFor("csv", "Pinnacle 21 report (*.csv)", "report.p21.csv");

  /**
   * Stored as each finding's source.
   */
  static final String CORE_SOURCE = "CDISC CORE";
  static final String P21_SOURCE = "Pinnacle 21";

  private static final ValidationReportProviderFactory FACTORY = new ValidationReportProviderFactory();

  private ValidationReportProviderFactory() {
  }

  public static ValidationReportProviderFactory getFactory() {
    return FACTORY;
  }

  public List<FileInfo> getFileInfos() {
    return List.of(CORE_JSON, P21_CSV);
  }

  /** Reads the report file; the format follows the file info given, else the file's content. */
  public ValidationReport read(Path aFile, @Nullable FileInfo aFileInfo) throws IOException {
    // A given file info decides alone: CORE_JSON means JSON and anything else CSV. Without one, a
    // name that findByFileName maps to P21_CSV means CSV. Otherwise the whole file is read as
    // text, and JSON is chosen when its first non-blank character is {.
    boolean json = aFileInfo != null ? CORE_JSON.equals(aFileInfo)
        : !P21_CSV.equals(FileInfo.findByFileName(aFile.getFileName().toString(), getFileInfos()))
            && Files.readString(aFile, StandardCharsets.UTF_8).stripLeading().startsWith("{");
    return json ? readCore(aFile) : readP21(aFile);
  }

  /** The member name of a report's data set name: the file name without its extension. */
  static String datasetName(@Nullable String aDataset) {
    // Strips directories and the last extension, then upper-cases. /data/ae.xpt gives AE, a dot at
    // index 0 as in .x is kept, and null gives an empty string.
    String d = aDataset == null ? "" : aDataset.trim();
    int slash = Math.max(d.lastIndexOf('/'), d.lastIndexOf('\\'));
    d = d.substring(slash + 1);
    int dot = d.lastIndexOf('.');
    return (dot > 0 ? d.substring(0, dot) : d).toUpperCase(Locale.ROOT);
  }

  private static @Nullable String text(JsonNode aNode, String aField) {
    JsonNode n = aNode.get(aField);
    if (n == null || n.isNull()) {
      return null;
    }
    // Arrays are joined: ["A","B"] gives "A, B". Blank results count as absent.
    String s = n.isArray() ? String.join(", ", strings(n)) : n.asText();
    return s.isBlank() ? null : s;
  }

  private static List<String> strings(JsonNode aNode) {
    List<String> out = new ArrayList<>();
    if (aNode.isArray()) {
      // JSON nulls become null entries so positions stay aligned between the variables and values
      // lists; a non-array gives an empty list.
      aNode.forEach(n -> out.add(n.isNull() ? null : n.asText()));
    }
    return out;
  }

  /** 0-based row of a 1-based record number, {@code -1} when there is none. */
  private static int row(@Nullable String aRecord) {
    try {
      // Record numbers are 1-based and may be written as decimals: "12" or "12.0" gives row 11.
      // "0" gives -1, and text that is not a number also gives -1.
      return aRecord == null ? -1 : (int) Double.parseDouble(aRecord.trim()) - 1;
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  private static ValidationFinding finding(String aSource, @Nullable String aRuleId,
      ValidationFinding.@Nullable Severity aSeverity, ValidationFinding.Kind aKind, @Nullable String aMessage,
      @Nullable String aExecutability, String aDataset, int aRow, List<String> aVariables,
      List<String> aValues, Map<String, String> aAnchors) {
    // located keeps every variable for the location. valued and values are cut to the shorter list
    // so each value pairs with its variable: variables A, B, C with values 1, 2 keep A=1 and B=2,
    // while C is only located.
    List<String> located = new ArrayList<>(aVariables);
    List<String> valued = new ArrayList<>(aVariables.subList(0, Math.min(aVariables.size(), aValues.size())));
    List<String> values = new ArrayList<>(aValues.subList(0, valued.size()));
    Set<String> anchors = new HashSet<>();
    // Anchors the finding does not already name are appended to all three lists and recorded upper
    // case as hidden. They then identify the row without counting as variables the finding is
    // about. An anchor the finding already names stays visible.
    aAnchors.forEach((name, value) -> {
      if (located.stream().noneMatch(name::equalsIgnoreCase)) {
        located.add(name);
        valued.add(name);
        values.add(value);
        anchors.add(name.toUpperCase(Locale.ROOT));
      }
    });
    // A one-entry slab is made when there is a real row or any value, so row -1 with values stands
    // for a value set without a known row. Otherwise the shared empty slab is used.
    RowFindingSlab rows = aRow >= 0 || !values.isEmpty()
        ? new RowFindingSlab(new int[] { aRow }, new String[][] { values.toArray(String[]::new) })
        : RowFindingSlab.EMPTY;
    return new ValidationFinding(aRuleId, aSeverity, aKind, aMessage, aExecutability, aSource,
        new ValidationFindingLocation(aDataset, located, anchors), valued, rows);
  }

  private static ValidationReport readCore(Path aFile) throws IOException {
    JsonNode root = new ObjectMapper().readTree(aFile.toFile());
    // Only reports with a top-level Issue_Details field are accepted.
    if (!root.isObject() || !root.has("Issue_Details")) {
      throw new IOException(aFile + " is not a CDISC CORE JSON report (no Issue_Details).");
    }
    List<ValidationFinding> findings = new ArrayList<>();
    for (JsonNode d : root.path("Issue_Details")) {
      String ds = datasetName(text(d, "dataset"));
      // Insertion order puts USUBJID before the sequence anchor in the appended variables.
      Map<String, String> anchors = new java.util.LinkedHashMap<>();
      String usubjid = text(d, "USUBJID");
      String seq = text(d, "SEQ");
      if (usubjid != null) {
        anchors.put("USUBJID", usubjid);
      }
      if (seq != null) {
        // The sequence anchor is named after the data set: data set AE gives AESEQ.
        anchors.put(ds + "SEQ", seq);
      }
      String message = text(d, "message");
      // An issue counts as an execution error when it has a non-blank error field or its message
      // is "rule execution error" in any case.
      boolean error = text(d, "error") != null || "rule execution error".equalsIgnoreCase(message);
      // The JSON report gives no severity per issue, so severity is null.
      findings.add(finding(CORE_SOURCE, text(d, "core_id"), null,
          error ? ValidationFinding.Kind.EXECUTION_ERROR : ValidationFinding.Kind.ISSUE, message,
          text(d, "executability"), ds, row(text(d, "row")), strings(d.path("variables")),
          strings(d.path("values")), anchors));
    }
    Set<String> caps = new LinkedHashSet<>();
    Map<ReportPart, ReportTable> parts = new EnumMap<>(ReportPart.class);
    JsonNode rules = root.get("Rules_Report");
    if (rules != null && rules.isArray()) {
      // A rules report adds these flags to the summary's capability set.
      caps.addAll(List.of("REPORTS_RULES", "RULE_UNIVERSE_COMPLETE", "REPORTS_SKIPS", "REPORTS_ERRORS"));
      List<Object[]> rows = new ArrayList<>();
      for (JsonNode r : rules) {
        String id = text(r, "core_id");
        // The last cell counts the findings with this rule's id; a rule without an id counts zero.
        rows.add(new Object[] { id, text(r, "version"), text(r, "cdisc_rule_id"), text(r, "fda_rule_id"),
            text(r, "message"), text(r, "status"),
            (long) findings.stream().filter(f -> id != null && id.equals(f.getRuleId())).count() });
      }
      parts.put(ReportPart.RULES, new ReportTable(
          List.of("rule_id", "version", "cdisc_rule_id", "fda_rule_id", "message", "status", "findings"), rows));
    }
    JsonNode datasets = root.get("Dataset_Details");
    if (datasets != null && datasets.isArray()) {
      caps.add("REPORTS_DATASETS");
      List<Object[]> rows = new ArrayList<>();
      for (JsonNode d : datasets) {
        // The key comes from filename, else name, normalized like finding data sets so the count
        // below matches datasetKey.
        String name = datasetName(text(d, "filename") != null ? text(d, "filename") : text(d, "name"));
        rows.add(new Object[] { name, text(d, "label"), text(d, "filename"), text(d, "path"),
            text(d, "modification_date"), text(d, "size_kb"), text(d, "length"),
            (long) findings.stream().filter(f -> f.datasetKey().equals(name)).count() });
      }
      parts.put(ReportPart.DATASETS, new ReportTable(
          List.of("domain", "label", "filename", "path", "modification_date", "size_kb", "records", "findings"), rows));
    }
    ValidationRunInfo info = null;
    JsonNode cd = root.get("Conformance_Details");
    if (cd != null && cd.isObject()) {
      caps.add("REPORTS_RUN_INFO");
      String runtime = text(cd, "Total_Runtime");
      List<ReportProperty> props = new ArrayList<>();
      for (Iterator<String> it = cd.fieldNames(); it.hasNext();) {
        String k = it.next();
        // Other *_Version fields become generic properties, labelled with spaces for underscores.
        // CORE_, CT_ and Define_ versions are skipped because they are set in the builder below.
        if (k.endsWith("_Version") && !k.startsWith("CORE_") && !k.startsWith("CT_") && !k.startsWith("Define_")) {
          props.add(new ReportProperty(k, k.replace('_', ' '), text(cd, k)));
        }
      }
      info = ValidationRunInfo.builder().format("CDISC CORE JSON").source(aFile.getFileName().toString())
          .engineName(cd.has("Engine_Name") ? text(cd, "Engine_Name") : CORE_SOURCE)
          .engineVersion(text(cd, "CORE_Engine_Version")).generatedAt(text(cd, "Report_Generation"))
          .runtimeText(runtime).runtimeSeconds(seconds(runtime)).standard(text(cd, "Standard"))
          .version(text(cd, "Version")).subStandard(text(cd, "Substandard"))
          .ctPackages(cd.path("CT_Version").isArray() ? strings(cd.path("CT_Version"))
              : text(cd, "CT_Version") == null ? List.of() : List.of(text(cd, "CT_Version").split("\\s*,\\s*")))
          .defineXmlVersion(text(cd, "Define_XML_Version")).useCase(text(cd, "Use_Case"))
          .issueLimitPerRule(text(cd, "Issue_Limit_Per_Rule")).issueLimitPerDataset(text(cd, "Issue_Limit_Per_Dataset"))
          .properties(props).notes(strings(cd.path("Notes"))).build();
    }
    // info stays null when Conformance_Details is missing, and caps then holds only the flags set
    // above.
    return new ValidationReport(new ValidationRunSummary(info, caps), findings, parts);
  }

  private static @Nullable Double seconds(@Nullable String aRuntime) {
    try {
      // Takes the first whitespace-separated token: "12.5 seconds" gives 12.5, and a non-number
      // gives null.
      return aRuntime == null ? null : Double.valueOf(aRuntime.trim().split("\\s+")[0]);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  private static ValidationReport readP21(Path aFile) throws IOException {
    List<ValidationFinding> findings = new ArrayList<>();
    try (Reader r = Files.newBufferedReader(aFile, StandardCharsets.UTF_8)) {
      // Spaces around cell values are dropped while parsing.
      Iterator<CSVRecord> it = CSVFormat.DEFAULT.builder().setIgnoreSurroundingSpaces(true).get().parse(r).iterator();
      if (!it.hasNext()) {
        throw new IOException(aFile + " is empty.");
      }
      // Header names are trimmed and lower-cased, with any U+FEFF byte-order mark removed, so the
      // first column still matches its alias.
      List<String> header = it.next().toList().stream().map(h -> h.replace("\uFEFF", "").trim().toLowerCase(Locale.ROOT)).toList();
      // col returns the first alias present, so source wins over dataset, and dataset over domain.
      int ds = col(header, "source", "dataset", "domain");
      int msg = col(header, "message", "description");
      // Only the data set and message columns are required; the others may be missing and then
      // yield null cells.
      if (ds < 0 || msg < 0) {
        throw new IOException(aFile + " is not a Pinnacle 21 report: it has no Source/Dataset and Message columns.");
      }
      int rec = col(header, "record", "row");
      int vars = col(header, "variables", "variable");
      int vals = col(header, "values", "value");
      int rule = col(header, "pinnacle 21 id", "validator id", "rule id", "rule");
      // type is accepted as an alias for severity; unknown severity text becomes null.
      int sev = col(header, "severity", "type");
      while (it.hasNext()) {
        CSVRecord c = it.next();
        // Every CSV finding is an issue with no executability and no anchors.
        findings.add(finding(P21_SOURCE, cell(c, rule), ValidationFinding.Severity.fromJson(cell(c, sev)),
            ValidationFinding.Kind.ISSUE, cell(c, msg), null, datasetName(cell(c, ds)), row(cell(c, rec)),
            split(cell(c, vars)), split(cell(c, vals)), Map.of()));
      }
    }
    // A CSV report has no run info and no rule or data set tables, only this capability flag.
    return new ValidationReport(new ValidationRunSummary(null, Set.of("REPORTS_RULE_SEVERITY")), findings, Map.of());
  }

  private static int col(List<String> aHeader, String... aNames) {
    for (String n : aNames) {
      if (aHeader.contains(n)) {
        return aHeader.indexOf(n);
      }
    }
    return -1;
  }

  private static @Nullable String cell(CSVRecord aRecord, int aColumn) {
    // Column -1, a record shorter than the header and a blank cell all give null.
    String s = aColumn >= 0 && aColumn < aRecord.size() ? aRecord.get(aColumn) : null;
    return s == null || s.isBlank() ? null : s;
  }

  private static List<String> split(@Nullable String aText) {
    // Splits on commas with optional surrounding spaces: "A, B" gives A and B.
    return aText == null ? List.of() : List.of(aText.trim().split("\\s*,\\s*"));
  }
}

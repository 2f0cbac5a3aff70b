package net.ralsania.datatable.provider.osb;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.NonNull;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.help.URIBuilder;
import net.ralsania.datatable.impl.CachedDataTableColumn;
import net.ralsania.datatable.impl.provider.AbstractDataTableProvider;
import net.ralsania.datatable.impl.provider.AbstractTableDataParser;
import net.ralsania.datatable.impl.provider.DataTableMetaSupport;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.provider.IDataTableProvider;
import net.ralsania.datatable.provider.LoadingProgressEvent;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.MissingValue;
import net.ralsania.osb.fullapi.model.CustomPage;
import net.ralsania.web.api.ApiResource;
import net.ralsania.web.api.http.JdkHttpTransport;
import net.ralsania.web.api.json.JsonApiClient;

import org.jspecify.annotations.Nullable;

/**
 * {@code ApiResource}-based {@code IDataTableProvider} for the OSB REST API. Uses a
 * {@link JsonApiClient} to turn every page/study response into a {@code Stream<ApiResource>}
 * that is fed into the inherited {@link AbstractTableDataParser#addDataRow} loop.
 *
 * <ul>
 *   <li>{@code ApiResource.getFieldNames()} returns the field names of a row →
 *       {@code colNames}</li>
 *   <li>{@code ApiResource.isObject(name)} + {@code getObject(name)} → nested {@code "parent.child"}
 *       columns</li>
 *   <li>{@code ApiResource.isNumber(name) / getNumber(name) / getString(name)} → typed values for
 *       {@code DataValueType} inference</li>
 *   <li>{@code JsonApiClient.get(path, ApiClass)} → typed JSON POJO (e.g. {@link CustomPage})</li>
 * </ul>
 */
public class OsbDataTableProvider extends AbstractDataTableProvider {
    private static final System.Logger LOGGER = System.getLogger(OsbDataTableProvider.class.getName());

    /**
     * Default page size, which is also the maximum accepted by {@link #resolvePageSize(Map)}.
     */
    public static final long DEFAULT_PAGE_SIZE = 1000L;

    /**
     * User-editable upper bound for records per HTTP page.
     */
    public static final Property PAGE_SIZE = Property.forInteger("Page Size",
            "Records per HTTP page (max 1000).", DEFAULT_PAGE_SIZE);

    private static final List<Property> PROPERTIES = List.of(PAGE_SIZE);

    private final @Nullable OsbLibrary library;

    public OsbDataTableProvider() {
        library = null;
    }

    public OsbDataTableProvider(OsbLibrary aLibrary) {
        library = aLibrary;
    }

    @Override public List<FileInfo> getSupportedFileInfos() {
        return Collections.emptyList();
    }

    @Override public List<Property> getProviderProperties(URI aUri, @Nullable FileInfo aFileInfo) {
        return PROPERTIES;
    }

    /**
     * Page size is resolved to 1..1000, so the cast to int cannot overflow.
     */
    @Override public IDataTable provide(URI aUri, @Nullable FileInfo aFileInfo, Map<Property, String> aProperties) throws IOException {
        return doProvide(aUri, aFileInfo, (int) resolvePageSize(aProperties));
    }

    /**
     * Resolves the effective page size for this provide() call. Prefers the user-supplied
     * {@link Property} value if present and within 1..1000; falls back to the default if the map is
     * {@code null}, the property is missing, the value is non-numeric or out of range.
     */
    static long resolvePageSize(Map<Property, String> aProperties) {
        // A null map is accepted so callers that pass no properties still get the default of 1000.
        if (aProperties == null) {
            return DEFAULT_PAGE_SIZE;
        }
        String raw = aProperties.get(PAGE_SIZE);
        if (raw == null || raw.isBlank()) {
            return DEFAULT_PAGE_SIZE;
        }
        try {
            // Surrounding whitespace is tolerated, so " 250 " resolves to 250; "0", "-5" and
            // "1001" all fall back to 1000.
            long v = Long.parseLong(raw.trim());
            if (v <= 0 || v > 1000) {
                return DEFAULT_PAGE_SIZE;
            }
            return v;
        } catch (NumberFormatException e) {
            return DEFAULT_PAGE_SIZE;
        }
    }

    /**
     * Cache of compiled URI-matching patterns for {@link #getTableNameFor(URI)}, keyed by
     * the endpoint template. Populated lazily on first match per endpoint template. Bounded by the
     * number of {@link OsbMember} endpoints.
     */
    private static final Map<String, Pattern> ENDPOINT_PATTERN_CACHE = new ConcurrentHashMap<>();

    @Override public DataTableMeta provideMetaData(URI aUri, @Nullable FileInfo aFileInfo) throws IOException {
        // Metadata is produced by building the whole table, so this downloads every page, not just
        // the schema.
        return provide(aUri, aFileInfo).getMetaData();
    }

    @Override
    public IDataTable provide(URI aUri, @Nullable FileInfo aFileInfo) throws IOException {
        return doProvide(aUri, aFileInfo, (int) DEFAULT_PAGE_SIZE);
    }

    /**
     * Builds an {@link IDataTable}. Samples up to the first 1000 rows to discover the column
     * schema, then streams all rows through {@link OsbTableDataParser}.
     *
     * @param aUri      OSB endpoint (may contain {@code {study_uid}} or
     *                  {@code library_name=} tokens for special flows)
     * @param aPageSize records per HTTP page
     */
    private IDataTable doProvide(URI aUri, @Nullable FileInfo aFileInfo, int aPageSize) throws IOException {
        // The table name is derived from the original URI, before any codelist rewrite, so the
        // name reflects the endpoint the user asked for.
        String tableName = getTableNameFor(aUri);
        Stream<ApiResource> rowStream;
        String uriPath = aUri.getPath();
        // The literal, unexpanded "{study_uid}" token in the path selects the fan-out over all
        // studies.
        if (uriPath != null && uriPath.contains("{study_uid}")) {
            rowStream = providePerStudy(aUri, aFileInfo, aPageSize);
        } else if (aUri.toString().contains("api/dictionaries/codelists?library_name=")) {
            // The library_name form cannot be paged directly; it is first rewritten to the terms
            // endpoint for the first codelist found.
            URI updatedUri = updateForCodelistFromLib(aUri);
            rowStream = providePerPage(updatedUri, aPageSize);
        } else {
            rowStream = providePerPage(aUri, aPageSize);
        }
        try {
            // The OSB API is schema-less → naive column discovery from the first rows.
            List<ApiResource> firstRows = new ArrayList<>();
            // A single iterator is shared by the sampling loop and the streaming loop, so rows
            // taken for the sample are never fetched or added twice.
            Iterator<ApiResource> rowIter = rowStream.iterator();
            List<String> colNames = new ArrayList<>();
            Set<String> colNameSet = new HashSet<>();

            // The sample size also becomes the parser's row slice size, so the first slice holds
            // exactly the sampled rows.
            final int sampleRows = 1000;
            while (rowIter.hasNext() && firstRows.size() < sampleRows) {
                ApiResource row = rowIter.next();
                firstRows.add(row);

                for (String rawKey : row.getFieldNames()) {
                    String key = rawKey;
                    if (key == null) {
                        // A nameless field is named after its position in the column list, e.g.
                        // the fourth column becomes "V4".
                        key = "V" + (colNames.size() + 1);
                        LOGGER.log(System.Logger.Level.WARNING,
                                "OSB column %d has no name; using fallback '%s' (uri=%s)"
                                        .formatted(colNames.size(), key, redactUri(aUri)));
                    }
                    // Only one level of nesting is flattened; an object inside a child object
                    // becomes a single "parent.child" column that is read as a string or number.
                    if (row.isObject(key)) {
                        String parentKey = key;
                        ApiResource child = row.getObject(key).orElseThrow(() -> new IllegalStateException(
                                "Object field " + parentKey + " missing despite isObject() == true"));
                        for (String rawSubKey : child.getFieldNames()) {
                            String subKey = rawSubKey;
                            if (subKey == null) {
                                subKey = "V" + (colNames.size() + 1);
                                LOGGER.log(System.Logger.Level.WARNING,
                                        "OSB nested column %d under '%s' has no name; using fallback '%s' (uri=%s)"
                                                .formatted(colNames.size(), key, subKey, redactUri(aUri)));
                            }
                            String childKey = key + "." + subKey;
                            // The set gives constant-time duplicate checks, while the list keeps
                            // first-seen column order for the metadata.
                            if (!colNameSet.contains(childKey)) {
                                colNameSet.add(childKey);
                                colNames.add(childKey);
                            }
                        }
                    } else if (!colNameSet.contains(key)) {
                        colNameSet.add(key);
                        colNames.add(key);
                    }
                }
            }

            // Zero-row response: build a single-column "no_data" stub table instead of a
            // table without any columns.
            if (firstRows.isEmpty()) {
                LOGGER.log(System.Logger.Level.INFO,
                        "OSB query returned no rows; producing an empty table (uri={0}).", redactUri(aUri));
                // With no rows at all, a one-column table is returned so consumers never see a
                // table without columns.
                DataTableMetaSupport emptyDtms = new DataTableMetaSupport(null);
                emptyDtms.setTable(aUri, tableName);
                emptyDtms.addColumn("no_data", DataValueType.STRING);
                DataTableMeta emptyMeta = emptyDtms.getTableMeta().build();
                // The METADATA_LOADED event is fired before the stub table is completed, matching
                // the order used by the normal path.
                fireProgressEventOrAbort(null, LoadingProgressEvent.EventType.METADATA_LOADED, -1,
                        emptyDtms.getTableColumnCount());
                OsbTableDataParser emptyParser = new OsbTableDataParser(this, emptyMeta);
                emptyParser.setLoadingProgressListener(getLoadingProgressListener());
                return emptyParser.completeTable();
            }

            DataTableMetaSupport dtms = new DataTableMetaSupport(null);
            dtms.setTable(aUri, tableName);

            // Build metadata columns based on the discovered names and determined types
            for (String name : colNames) {
                // The type is inferred from the sampled rows only; later rows that disagree are
                // handled per value by the parser.
                DataValueType type = getType(name, firstRows);
                dtms.addColumn(name, type);
            }

            DataTableMeta meta = dtms.getTableMeta().build();
            fireProgressEventOrAbort(null, LoadingProgressEvent.EventType.METADATA_LOADED, -1,
                    dtms.getTableColumnCount());

            // Rows present but no usable columns: fall back to the "no_data" stub table.
            if (meta.getColumnCount() == 0) {
                LOGGER.log(System.Logger.Level.INFO,
                        "OSB query returned rows without any usable columns; producing an empty table (uri={0}).",
                        redactUri(aUri));
                DataTableMetaSupport emptyDtms = new DataTableMetaSupport(null);
                emptyDtms.setTable(aUri, tableName);
                emptyDtms.addColumn("no_data", DataValueType.STRING);
                DataTableMeta emptyMeta = emptyDtms.getTableMeta().build();
                OsbTableDataParser emptyParser = new OsbTableDataParser(this, emptyMeta);
                emptyParser.setLoadingProgressListener(getLoadingProgressListener());
                return emptyParser.completeTable();
            }

            // Create the parser and finally add the data
            OsbTableDataParser tableParser = new OsbTableDataParser(this, meta);
            tableParser.setLoadingProgressListener(getLoadingProgressListener());
            tableParser.setRowSliceSize(sampleRows);

            // Process first rows
            for (ApiResource row : firstRows) {
                tableParser.addDataRow(row);
            }
            // Stream remaining rows into the parser. Compute the union of any field names the
            // later rows surfaced that the sample did not — the column set is frozen once metadata
            // is published, so their values cannot be projected. Warn once at the end so the user
            // can re-load with a larger sample if the dropped fields look meaningful.
            Set<String> unexpectedColumns = new HashSet<>();
            while (rowIter.hasNext()) {
                ApiResource row = rowIter.next();
                // Unknown fields are collected before the row is added; their values are dropped
                // because the column set is already fixed.
                collectUnexpectedColumns(row, colNameSet, unexpectedColumns);
                tableParser.addDataRow(row);
            }
            if (!unexpectedColumns.isEmpty()) {
                logUnexpectedColumns(aUri, firstRows.size(), unexpectedColumns);
            }

            return tableParser.completeTable();
        } catch (UncheckedIOException uioe) {
            // IO failures raised lazily inside the paging and per-study streams are unwrapped
            // here, so callers see the original IOException.
            throw uioe.getCause();
        }
    }

    /**
     * Walks one row's field names and records any that are not present in
     * {@code aKnownSchema} into {@code aOutUnexpected}. Nested-object columns from
     * the sample are stored as {@code "parent.child"} entries inside
     * {@code aKnownSchema}; nested children on the current row that were not previously
     * seen are recorded under the same {@code "parent.child"} name. Cheap — one
     * {@code contains()} per field — so safe to call inside the streaming loop.
     */
    private static void collectUnexpectedColumns(ApiResource aRow, Set<String> aKnownSchema,
            Set<String> aOutUnexpected) {
        for (String rawKey : aRow.getFieldNames()) {
            // Nameless fields are skipped here because the sample gave them positional names that
            // cannot be matched on later rows.
            if (rawKey == null) {
                continue;
            }
            if (aRow.isObject(rawKey)) {
                String parentKey = rawKey;
                aRow.getObject(rawKey).ifPresent(child -> {
                    for (String rawSubKey : child.getFieldNames()) {
                        if (rawSubKey == null) {
                            continue;
                        }
                        String childKey = parentKey + "." + rawSubKey;
                        if (!aKnownSchema.contains(childKey)) {
                            aOutUnexpected.add(childKey);
                        }
                    }
                });
            } else if (!aKnownSchema.contains(rawKey)) {
                aOutUnexpected.add(rawKey);
            }
        }
    }

    private static void logUnexpectedColumns(URI aUri, int aSampleSize, Set<String> aUnexpectedColumns) {
        List<String> sorted = new ArrayList<>(aUnexpectedColumns);
        Collections.sort(sorted);
        // Only the first 20 sorted names are listed, so a response with 25 new fields logs 20
        // names followed by "and 5 more".
        String preview = sorted.size() <= 20
                ? sorted.toString()
                : sorted.subList(0, 20).toString() + " and " + (sorted.size() - 20) + " more";
        LOGGER.log(System.Logger.Level.WARNING,
                "OSB response (uri={0}) contained {1} field(s) not seen in the first {2} rows; "
                        + "their values were dropped. Re-load with a larger sample if needed. Fields: {3}",
                redactUri(aUri), aUnexpectedColumns.size(), aSampleSize, preview);
    }

    protected String getTableNameFor(URI aUri) {
        String uriStr = aUri.toString();
        // First pass: try direct endpoint match (for non-parameterized endpoints)
        for (OsbMember m : OsbMember.values()) {
            if (uriStr.endsWith(m.getEndpoint())) {
                return m.getName();
            }
        }
        // Second pass: try parameterized endpoints with memoized regex patterns
        for (OsbMember m : OsbMember.values()) {
            String endpoint = m.getEndpoint();
            if (endpoint.indexOf('{') >= 0) {
                // Get or compile the pattern for this endpoint (memoized)
                Pattern p = ENDPOINT_PATTERN_CACHE.computeIfAbsent(endpoint, ep -> {
                    // Each "{...}" placeholder becomes ".*", and literal parts are quoted; for
                    // example "/a/{x}/b" compiles to ".*\Q/a/\E.*\Q/b\E".
                    String[] parts = ep.split("\\{[^\\}]+\\}");
                    StringBuilder sb = new StringBuilder();
                    for (String part : parts) {
                        sb.append(".*");
                        sb.append(Pattern.quote(part));
                    }
                    return Pattern.compile(sb.toString());
                });
                // matches() must cover the whole URI string, but the leading ".*" absorbs scheme
                // and host.
                if (p.matcher(uriStr).matches()) {
                    return m.getName();
                }
            }
        }
        // This is the fallback name when no endpoint template matches the URI.
        return "OSB Table";
    }

    protected net.ralsania.datatable.values.DataValueType getType(String aName, List<ApiResource> aRows) {
        boolean nonNull = false;
        for (int i = 0; i < aRows.size(); i++) {
            ApiResource row = aRows.get(i);
            // Rows that lack the field are ignored; one non-numeric present value makes the column
            // a STRING.
            if (aRows.get(i).containsFieldName(aName)) {
                if (!row.isNumber(aName)) {
                    return DataValueType.STRING;
                }
                nonNull = true;
            }
        }
        // A column with no numeric occurrences at all, such as one that appears only in nested
        // rows, defaults to STRING.
        return nonNull ? DataValueType.DOUBLE : DataValueType.STRING;
    }

    /**
     * Streams all rows for every study under the configured endpoint. Study UIDs are resolved from
     * {@code <api base>/studies/list}, one {@code uid} per study. For each uid the
     * {@code {study_uid}} URI template is materialised and paged via
     * {@link #providePerPage(URI, int)}.
     */
    protected Stream<ApiResource> providePerStudy(URI aUri, @Nullable FileInfo aFileInfo) throws IOException {
        return providePerStudy(aUri, aFileInfo, 1000);
    }

    /**
     * Variant of {@link #providePerStudy(URI, FileInfo)} that passes an explicit
     * {@code aPageSize} to every per-study {@link #providePerPage(URI, int)} call.
     */
    protected Stream<ApiResource> providePerStudy(URI aUri, @Nullable FileInfo aFileInfo,
            int aPageSize) throws IOException {
        String uriPath = aUri.getPath();
        if (uriPath == null) {
            throw new IOException("URI path is null: " + aUri);
        }
        int idx = uriPath.indexOf("/api/");
        if (idx < 0) {
            throw new IOException("URI does not contain '/api/' path segment: " + aUri);
        }
        // The path is kept up to and including "/api" (idx + 4), so "/x/api/studies/{study_uid}/v"
        // becomes "/x/api/studies/list".
        String studiesPath = uriPath.substring(0, idx + 4) + "/studies/list";

        URI getStudiesUri = new URIBuilder(aUri).path(studiesPath).query(null).fragment(null).buildSilent();
        JsonApiClient client = getClientFor(aUri);

        // Get study list as raw JSON node
        JsonNode studiesNode = client.getRawJson(getRequestPath(getStudiesUri));
        List<String> studyUids = new ArrayList<>();
        if (studiesNode.isArray()) {
            // An empty array is a legitimate response; log it so the operator can distinguish
            // “no studies” from “wrong URL returned the wrong shape”.
            if (studiesNode.isEmpty()) {
                LOGGER.log(System.Logger.Level.INFO,
                        "OSB studies endpoint returned an empty list (uri={0}); no per-study downloads will run.",
                        redactUri(getStudiesUri));
            }
            for (JsonNode node : studiesNode) {
                JsonNode uidNode = node.get("uid");
                // Entries without a textual "uid" are skipped without a log message.
                if (uidNode != null && uidNode.isTextual()) {
                    studyUids.add(uidNode.asText());
                }
            }
        } else {
            // Degrade to an empty stream so a misconfigured endpoint does not fail the whole
            // download, but log WARNING so the cause is visible.
            LOGGER.log(System.Logger.Level.WARNING,
                    "OSB studies endpoint returned a non-array JSON node (kind={0}, uri={1}); expected an array of study descriptors. Treating as no studies — per-study download will be skipped.",
                    studiesNode.getNodeType(), redactUri(getStudiesUri));
        }

        // For each study, construct the URI with {study_uid} replaced, then call providePerPage
        return studyUids.stream().flatMap(studyUid -> {
            LOGGER.log(System.Logger.Level.DEBUG, "Will download for study {0}.", studyUid);
            // Every "{study_uid}" occurrence in the path is replaced, and the original query is
            // dropped for each study request.
            String studyPath = uriPath.replace("{study_uid}", studyUid);
            URI studyQuery = new URIBuilder(aUri).path(studyPath).query(null).fragment(null).buildSilent();
            try {
                return providePerPage(studyQuery, aPageSize);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        });
    }

    protected Stream<ApiResource> providePerPage(URI aUri) throws IOException {
        return providePerPage(aUri, 1000);
    }

    /**
     * Streams all pages for {@code aUri} using the supplied {@code aPageSize} as the
     * {@code page_size} query parameter. The first page is fetched eagerly to learn the
     * total count; the remaining pages are fetched lazily, one at a time, in page-number order.
     * <p>{@link #providePerStudy(URI, FileInfo)} also builds on top of this method.</p>
     */
    protected Stream<ApiResource> providePerPage(URI aUri, int aPageSize) throws IOException {
        int effectivePageSize = aPageSize;
        // Append paging parameters (page_number, page_size) and request the total count.
        String orgQuery = aUri.getRawQuery();
        String queryPattern = (orgQuery != null
                ? orgQuery.replace("%", "%%") + "&page_number=%d&page_size=%d&total_count=true"
                : "page_number=%d&page_size=%d&total_count=true");

        JsonApiClient client = getClientFor(aUri);
        String basePath = aUri.getRawPath();

        // 1. First page: use typed CustomPage (for easy access to total/size/items)
        String firstQuery = queryPattern.formatted(1, effectivePageSize);
        String firstRequestPath = basePath + "?" + firstQuery;
        CustomPage p1 = client.get(firstRequestPath, CustomPage.class);
        // If the server sends no total, the item count of the first page stands in for it, which
        // ends paging after page 1.
        int total = p1.total().orElse(p1.items().size());
        // The page size reported by the server decides only whether paging stops; page count and
        // later requests use the requested size.
        int size = p1.size().orElse(effectivePageSize);

        // Total 0 or a single-page result returns without making any further request.
        if (total <= size) {
            // Done — return the items directly
            return p1.items().stream();
        }

        // Calculate total pages
        int totalPages = (int) Math.ceil((double) total / effectivePageSize);

        // 2. Stream remaining pages one at a time using client.get()
        Stream<ApiResource> remaining = IntStream.rangeClosed(2, totalPages).mapToObj(page -> {
            String pageQuery = queryPattern.formatted(page, effectivePageSize);
            String requestPath = basePath + "?" + pageQuery;
            try {
                CustomPage p = client.get(requestPath, CustomPage.class);
                return p.items();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }).flatMap(List::stream);

        // 3. Concatenate: first page items + remaining pages' items
        return Stream.concat(p1.items().stream(), remaining);
    }

    /**
     * Resolves the OSB codelist endpoint for {@code library_name=}-style URIs
     * (e.g. {@code /api/dictionaries/codelists?library_name=CDASHCT}): fetches the
     * URI to extract the {@code codelist_uid} of the first item, then returns the
     * equivalent {@code /api/dictionaries/terms?codelist_uid=<uid>} URI.
     *
     * @return the updated URI pointing at {@code /api/dictionaries/terms}
     */
    protected URI updateForCodelistFromLib(URI aUri) throws IOException {
        // Get codelists from library (first item provides codelist_uid)
        JsonApiClient client = getClientFor(aUri);
        String requestPath = getRequestPath(aUri);
        CustomPage p = client.get(requestPath, CustomPage.class);

        List<ApiResource> items = p.items();
        if (items == null || items.isEmpty()) {
            throw new IOException("No codelist items returned from: " + aUri);
        }

        // Only the first codelist in the library is used, even if the library holds several.
        Optional<String> codelistUid = items.get(0).getString("codelist_uid");
        if (codelistUid.isEmpty()) {
            throw new IOException("codelist_uid not found in response from: " + aUri);
        }

        String uid = codelistUid.get();

        // Get the path and replace with /api/dictionaries/terms?codelist_uid=<uid>
        String path = aUri.getPath();
        int idx = path.indexOf("/api/");
        if (idx < 0) {
            throw new IOException("URI does not contain '/api/' path segment: " + aUri);
        }
        // Build new path by replacing everything from /api/ onwards
        path = path.substring(0, idx) + "/api/dictionaries/terms?codelist_uid=" + uid;
        return aUri.resolve(path);
    }

    /** Returns the library's client if a library is present — otherwise (no-arg constructor)
     *  builds a new one from {@code aUri}'s scheme and authority. */
    private JsonApiClient getClientFor(URI aUri) {
        if (library != null) {
            // A library-owned client is shared and closed by the library; the fallback path below
            // creates a new transport on every call.
            return library.getApiClient();
        }
        // Library-less flow: build a client from the URI.
        String baseUrl = aUri.getScheme() + "://" + aUri.getAuthority();
        JdkHttpTransport transport = new JdkHttpTransport();
        return JsonApiClient.builder()
                .transport(transport)
                .baseUrl(baseUrl)
                .defaultHeader("Accept", "application/json")
                .build();
    }

    /**
     * Assembles the raw path+query string from a URI for use in client requests, which are
     * relative to the client's baseUrl.
     */
    private static String getRequestPath(URI aUri) {
        // Raw forms are used so percent-encoding in the path and query reaches the client
        // unchanged.
        String path = aUri.getRawPath();
        String query = aUri.getRawQuery();
        if (query != null && !query.isEmpty()) {
            return path + "?" + query;
        }
        return path;
    }

    /**
     * Returns a display-safe form of {@code aUri} for use in log lines. Keeps only
     * scheme + host + raw path — drops userinfo, port, query string and fragment, so
     * parameters in the URL do not leak into logs. A {@code null} URI yields the empty string.
     */
    static String redactUri(URI aUri) {
        if (aUri == null) {
            return "";
        }
        // Port and userinfo are dropped because only the host is taken, not the authority.
        String scheme = aUri.getScheme();
        String host = aUri.getHost();
        String path = aUri.getRawPath();
        StringBuilder sb = new StringBuilder();
        if (scheme != null && !scheme.isEmpty()) {
            sb.append(scheme).append("://");
        }
        if (host != null) {
            sb.append(host);
        }
        if (path != null) {
            sb.append(path);
        }
        return sb.toString();
    }

    // CHECKSTYLE_OFF: DesignForExtension
    private static class OsbTableDataParser extends AbstractTableDataParser<ApiResource> {

        OsbTableDataParser(@NonNull IDataTableProvider aProvider, @NonNull DataTableMeta aMeta) {
            super(aProvider, aMeta);
        }

        @Nullable Object getValue(ApiResource aRow, String aColumnName, @Nullable String aSubName) {
            // A null sub-name means a top-level field; numbers are returned as Number and
            // everything else through getString.
            if (aSubName == null) {
                Optional<?> res = aRow.isNumber(aColumnName) ? aRow.getNumber(aColumnName) : aRow.getString(aColumnName);
                return res.orElse(null);
            }
            // Use ApiResource object navigation instead of JsonNode
            ApiResource child = aRow.getObject(aColumnName).orElse(null);
            if (child != null) {
                return getValue(child, aSubName, null);
            }
            return null;
        }

        @Override
        protected void addData2Column(List<ApiResource> aRowSlice, int aColumnIndex,
                DataTableColumnMeta aMetaColumn, CachedDataTableColumn aDataColumn) {
            int rowCount = aRowSlice.size();
            String colName = aMetaColumn.getName();
            // The name is split at the first dot only, so "a.b.c" reads field "b.c" of object "a".
            int sepIdx = colName.indexOf('.');
            String n1 = colName;
            String n2 = null;
            if (sepIdx >= 0) {
                n1 = colName.substring(0, sepIdx);
                n2 = colName.substring(sepIdx + 1);
            }
            final String f1 = n1;
            final String f2 = n2;

            // Iterate through rows and add values to the data column
            DataValueType colType = aDataColumn.getType();
            for (int ridx = 0; ridx < rowCount; ridx++) {
                ApiResource row = aRowSlice.get(ridx);
                Object val = getValue(row, f1, f2);
                switch (colType) {
                    case DOUBLE:
                        if (val == null) {
                            aDataColumn.addElement(MissingValue.MIS);
                            continue;
                        }
                        if (val instanceof Number num) {
                            double dbl = num.doubleValue();
                            // A NaN number is stored as a missing value and not as a double.
                            if (Double.isNaN(dbl)) {
                                aDataColumn.addElement(MissingValue.forValue(dbl, MissingValue.MIS_UNKNOWN));
                            } else {
                                aDataColumn.addElement(dbl);
                            }
                        } else {
                            try {
                                // Non-numeric values in a DOUBLE column are parsed from their
                                // text, and unparsable text becomes MIS_ERROR instead of failing
                                // the load.
                                aDataColumn.addElement(Double.parseDouble(val.toString()));
                            } catch (NumberFormatException e) {
                                aDataColumn.addElement(MissingValue.MIS_ERROR);
                            }
                        }
                        break;
                    default:
                        if (val == null) {
                            aDataColumn.addElement(MissingValue.MIS);
                            continue;
                        }
                        String oidVal = val.toString();
                        // Every non-DOUBLE column stores the value's string form after passing it
                        // through tri.
                        aDataColumn.addElement(tri(oidVal));
                        break;
                }
            }
        }
    }
    // CHECKSTYLE_ON: DesignForExtension

}

/*
 * Declares what the program asks of a manager, grouped into libraries, tables, formats, export,
 * table tools, validation reports, dictionaries and the database side. Most work goes through
 * handles. getLibraryRef and getDataTableRef return refs that later calls take, and
 * releaseLibraryRef and releaseDataTableRef end their use. Tools such as updateDataTable,
 * frequencyTable, mergeKeyTable or compareTables return a table ref that later calls take like any
 * other. Options travel as Property-to-string maps, and their properties come from the matching
 * get...Properties method.
 */
package net.ralsania.datatable.manager;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.condition.ConditionTrue;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.dictionary.DictionaryType;
import net.ralsania.datatable.edit.EditLayer;
import net.ralsania.datatable.expand.ExpandOptions;
import net.ralsania.datatable.exporter.IExportProgressListener;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.LabeledOption;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.manager.database.IDatabaseConnectSupport;
import net.ralsania.datatable.merge.MergeStandard;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.provider.ILoadingProgressListener;
import net.ralsania.datatable.report.MemberFindingReport;
import net.ralsania.datatable.report.ReportPart;
import net.ralsania.datatable.report.ValidationRunSummary;
import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/**
 * The single entry point of the program to libraries and tables: opening, paging, filtering,
 * sorting, formats, export, the table tools, validation reports and the database side.
 */
public interface IDataTableManager {

    /** The condition of an unfiltered table. */
    ICondition NO_CONDITION = ConditionTrue.TRUE;

    /** Type name of the manager, e.g. {@code "local"}. */
    String getType();

    /**
     * Whether this manager offers the capability aFeature, one of the constants of the Feature
     * enum.
     */
    boolean isSupported(Feature aFeature);

    // --- types and properties ---

    List<FileInfo> getSupportedDataTableInfos();

    /**
     * File types this manager opens as libraries, as opposed to getSupportedDataTableInfos, whose
     * types open as single tables.
     */
    List<FileInfo> getSupportedDataLibraryInfos();

    /**
     * Formats exportDataTable can write; each FileInfo's extension and name pattern describe the
     * target file.
     */
    List<FileInfo> getSupportedExportFormats();

    /**
     * The properties whose values, as a Property-to-string map, go into the matching URI overload
     * of getDataTableRef.
     */
    List<Property> getProviderProperties(URI aUri, @Nullable FileInfo aFileInfo);

    /**
     * The same for a table that is a member of an open library, for the member overloads of
     * getDataTableRef.
     */
    List<Property> getProviderProperties(ILibraryMemberRef aMember, @Nullable FileInfo aFileInfo);

    /**
     * Options for opening aUri as a library, to be filled in and passed as aProperties of
     * getLibraryRef.
     */
    List<Property> getLibraryProviderProperties(URI aUri, @Nullable FileInfo aFileInfo);

    /**
     * Options of an export to aFileName in the format aFileInfo, for the aProperties of
     * exportDataTable.
     */
    List<Property> getExportProperties(String aFileName, FileInfo aFileInfo);

    /**
     * Whether aUri, of type aFileInfo, can be opened by getLibraryRef.
     */
    boolean isSupportedAsLibrary(URI aUri, @Nullable FileInfo aFileInfo);

    // --- libraries ---

    IDataTableLibraryRef getLibraryRef(URI aUri, @Nullable FileInfo aFileInfo) throws IOException;

    /**
     * The three overloads differ in whether properties and a progress listener are passed; both
     * may be null.
     */
    IDataTableLibraryRef getLibraryRef(URI aUri, @Nullable FileInfo aFileInfo,
            @Nullable Map<Property, String> aProperties) throws IOException;

    /**
     * aListener, when given, is told of the loading progress.
     */
    IDataTableLibraryRef getLibraryRef(URI aUri, @Nullable FileInfo aFileInfo,
            @Nullable Map<Property, String> aProperties, @Nullable ILoadingProgressListener aListener)
            throws IOException;

    /** The open library that holds {@code aMember}, or {@code null}. */
    @Nullable IDataTableLibraryRef getLibraryRef(ILibraryMemberRef aMember) throws IOException;

    /**
     * Ends the use of a library ref that getLibraryRef returned.
     */
    void releaseLibraryRef(IDataTableLibraryRef aLibrary) throws IOException;

    /**
     * The library refs open in this manager, each a handle as getLibraryRef returns it.
     */
    Stream<? extends IDataTableLibraryRef> getOpenLibraries();

    /**
     * The members of aLibrary as refs, which the member overloads of getDataTableRef, getColumns
     * and getFileInfo take.
     */
    Stream<ILibraryMemberRef> getLibraryMembers(IDataTableLibraryRef aLibrary) throws IOException;

    /**
     * Column metadata of aMember, available without a table ref.
     */
    Stream<DataTableColumnMeta> getColumns(ILibraryMemberRef aMember) throws IOException;

    /**
     * The type of aMember, null when none is known; it can be passed as aFileInfo when the member
     * is opened.
     */
    @Nullable FileInfo getFileInfo(ILibraryMemberRef aMember) throws IOException;

    /**
     * Texts describing problems met while aLibrary was loaded.
     */
    List<String> getLibraryLoadProblems(IDataTableLibraryRef aLibrary) throws IOException;

    boolean isLibraryRenameSupported();

    /**
     * Changes the name of an open library, and its label where aLabel is given;
     * isLibraryRenameSupported tells whether this is offered.
     */
    void renameLibrary(IDataTableLibraryRef aLibrary, String aName, @Nullable String aLabel) throws IOException;

    /**
     * Keeps the library's data in memory while aListener is told of the reading progress;
     * unlockLibraryInMemory undoes this and isLibraryMemoryLocked tells the state.
     */
    void lockLibraryInMemory(IDataTableLibraryRef aLibrary, @Nullable ILoadingProgressListener aListener)
            throws IOException;

    void unlockLibraryInMemory(IDataTableLibraryRef aLibrary) throws IOException;

    boolean isLibraryMemoryLocked(IDataTableLibraryRef aLibrary) throws IOException;

    // --- tables ---

    IDataTableRef getDataTableRef(URI aUri, @Nullable FileInfo aFileInfo) throws IOException;

    /**
     * These overloads differ like those of getLibraryRef; their properties come from
     * getProviderProperties(URI, FileInfo).
     */
    IDataTableRef getDataTableRef(URI aUri, @Nullable FileInfo aFileInfo,
            @Nullable Map<Property, String> aProperties) throws IOException;

    IDataTableRef getDataTableRef(URI aUri, @Nullable FileInfo aFileInfo,
            @Nullable Map<Property, String> aProperties, @Nullable ILoadingProgressListener aListener)
            throws IOException;

    /**
     * Opens a member of an open library; its properties come from
     * getProviderProperties(ILibraryMemberRef, FileInfo).
     */
    IDataTableRef getDataTableRef(ILibraryMemberRef aMember, @Nullable FileInfo aFileInfo,
            @Nullable Map<Property, String> aProperties) throws IOException;

    IDataTableRef getDataTableRef(ILibraryMemberRef aMember, @Nullable FileInfo aFileInfo,
            @Nullable Map<Property, String> aProperties, @Nullable ILoadingProgressListener aListener)
            throws IOException;

    /** The mapping entries of a format as a table. */
    IDataTableRef getDataTableRef(IFormatRef aFormat) throws IOException;

    /** All mapping entries of a catalog as a table. */
    IDataTableRef getDataTableRef(IFormatCatalogRef aCatalog) throws IOException;

    /**
     * Ends the use of a table ref; unlike releaseLibraryRef it declares no IOException.
     */
    void releaseDataTableRef(IDataTableRef aTable);

    /**
     * The meta data of the table, such as its columns and row count.
     */
    DataTableMeta getMetaData(IDataTableRef aTable) throws IOException;

    /** All rows of the view; subject to the large-read threshold. */
    IDataTable getDataTable(IDataTableRef aTable) throws IOException;

    /**
     * Reads {@code aCount} rows ({@code -1} = all) from {@code aFirstRow} of the view; no column
     * index reads every column.
     */
    IDataTablePage getRecords(IDataTableRef aTable, long aFirstRow, int aCount, int... aColumns) throws IOException;

    /**
     * Same as the int overload, but selects columns by name.
     */
    IDataTablePage getRecords(IDataTableRef aTable, long aFirstRow, int aCount, String[] aColumns)
            throws IOException;

    /** A view of the same source with the given condition and order. */
    IDataTableRef updateDataTable(IDataTableRef aTable, @Nullable ICondition aCondition,
            @Nullable DataTableOrder aOrder) throws IOException;

    /**
     * Returns at once; the counts become available when the future completes.
     */
    CompletableFuture<RowCounts> getRowCounts(IDataTableRef aTable);

    /** The view row of source row {@code aRealRowIndex}, {@code -1} when filtered out. */
    long getDisplayRowIndex(IDataTableRef aTable, long aRealRowIndex) throws IOException;

    /** Whether the source changed since the table was read. */
    boolean isSourceChanged(IDataTableRef aTable) throws IOException;

    /** Rows a full read may return without confirmation; {@link Long#MAX_VALUE} = unlimited. */
    long getLargeReadThreshold();

    /** A ref of the same view whose full reads are confirmed. */
    IDataTableRef confirmLargeRead(IDataTableRef aTable);

    // --- formats ---

    @Nullable IFormatCatalogRef getFormatCatalog(IDataTableLibraryRef aLibrary) throws IOException;

    /**
     * The formats of one catalog, as getFormatCatalog gives it for a library.
     */
    Stream<IFormatRef> getFormats(IFormatCatalogRef aCatalog) throws IOException;

    /** One entry per column, {@code null} where a column has no format. */
    Stream<@Nullable IFormatRef> getFormats(IDataTableRef aTable) throws IOException;

    /**
     * The format of one column by index, or by name in the next overload; null when the column has
     * none.
     */
    @Nullable IFormatRef getFormat(IDataTableRef aTable, int aColumn) throws IOException;

    @Nullable IFormatRef getFormat(IDataTableRef aTable, String aColumn) throws IOException;

    /**
     * Looks up a format of aCatalog by name and value type, null when there is none.
     */
    @Nullable IFormatRef getFormat(IFormatCatalogRef aCatalog, String aName, DataValueType aType) throws IOException;

    /**
     * The keys of the format's mapping entries.
     */
    Stream<String> getFormatKeys(IFormatRef aFormat) throws IOException;

    /**
     * Values of column aColumn that its format does not map, at most aLimit of them.
     */
    UnmappedValues getUnmappedFormatValues(IDataTableRef aTable, int aColumn, int aLimit) throws IOException;

    // --- export ---

    /** Writes the given columns (all when none) in the given order. */
    void exportDataTable(IDataTableRef aTable, FileInfo aFileInfo, Map<Property, String> aProperties, Path aFile,
            @Nullable IExportProgressListener aListener, int... aColumns) throws IOException;

    /**
     * Like the column overload, but shaped by aExpandOptions, which may be null.
     */
    void exportDataTable(IDataTableRef aTable, FileInfo aFileInfo, Map<Property, String> aProperties, Path aFile,
            @Nullable IExportProgressListener aListener, @Nullable ExpandOptions aExpandOptions) throws IOException;

    // --- table tools ---

    IDataTableRef frequencyTable(IDataTableRef aTable, String @Nullable [] aByColumns, String[] aColumns)
            throws IOException;

    /**
     * Builds a table describing aColumns, split by aByColumns, which may be null.
     */
    IDataTableRef descriptiveTable(IDataTableRef aTable, String @Nullable [] aByColumns, String[] aColumns)
            throws IOException;

    /**
     * The same with a progress listener.
     */
    IDataTableRef descriptiveTable(IDataTableRef aTable, String @Nullable [] aByColumns,
            @Nullable ILoadingProgressListener aListener, String[] aColumns) throws IOException;

    /**
     * Transposes aTable by aTransposeKey within groups of aByColumns; aLabel and aSecondaryValues
     * may be null.
     */
    IDataTableRef transposeDataTable(IDataTableRef aTable, String[] aByColumns, String aTransposeKey,
            @Nullable String aLabel, String aPrimaryValue, String @Nullable [] aSecondaryValues) throws IOException;

    /**
     * Merges aKeyTable into aTable on aByColumns, with aListener told of the progress.
     */
    IDataTableRef mergeKeyTable(IDataTableRef aTable, IDataTableRef aKeyTable, String[] aByColumns,
            @Nullable ILoadingProgressListener aListener) throws IOException;

    /**
     * Tables merged with a table lie beside it, named as MergeTableNaming gives them, such as
     * SUPPxx or RELREC.
     */
    IDataTableRef mergeSupplementalVariables(IDataTableRef aTable) throws IOException;

    IDataTableRef mergeSupplementalDmVariables(IDataTableRef aTable) throws IOException;

    IDataTableRef mergeRelrecRelationships(IDataTableRef aTable, RelrecMergeSpec aSpec) throws IOException;

    /**
     * The MergeStandard of aTable, as the merges above take it into account.
     */
    MergeStandard getMergeStandardOfTable(IDataTableRef aTable) throws IOException;

    /**
     * Compares rows matched on aKeyColumns, with numeric differences judged against
     * aNumericTolerance.
     */
    IDataTableRef compareTables(IDataTableRef aTable, IDataTableRef aOther, String[] aKeyColumns,
            double aNumericTolerance) throws IOException;

    /** An editable table over all rows of {@code aTable}; see {@link #getEditLayer(IDataTableRef)}. */
    IDataTableRef makeEditable(IDataTableRef aTable);

    /** The edit layer of an editable table, {@code null} when the table cannot be edited. */
    @Nullable EditLayer getEditLayer(IDataTableRef aTable);

    /**
     * Runs aSql against aLibrary and returns the result as a table.
     */
    IDataTableRef executeSql(IDataTableLibraryRef aLibrary, String aSql) throws IOException;

    // --- validation reports ---

    @Nullable MemberFindingReport getFindings(ILibraryMemberRef aMember) throws IOException;

    /**
     * Whether aMember has findings; unlike getFindings it declares no IOException.
     */
    boolean hasFinding(ILibraryMemberRef aMember);

    /**
     * Attaches a validation report file to aLibrary, whose content the report methods below show.
     */
    void attachReport(IDataTableLibraryRef aLibrary, URI aReport, @Nullable FileInfo aFileInfo) throws IOException;

    IDataTableRef getReportAsTable(IDataTableLibraryRef aLibrary) throws IOException;

    /**
     * One part of the report, chosen by aPart.
     */
    IDataTableRef getReportPartAsTable(IDataTableLibraryRef aLibrary, ReportPart aPart) throws IOException;

    /**
     * null when no summary is available.
     */
    @Nullable ValidationRunSummary getReportSummary(IDataTableLibraryRef aLibrary) throws IOException;

    /**
     * The options of a CORE check run; the option lists below take the values chosen so far, so
     * each list can depend on earlier choices.
     */
    List<Property> getCoreCheckProperties(IDataTableLibraryRef aLibrary) throws IOException;

    List<LabeledOption> getCoreCheckRuleOptions(IDataTableLibraryRef aLibrary, Map<Property, String> aValues)
            throws IOException;

    List<LabeledOption> getCoreCheckPackageOptions(IDataTableLibraryRef aLibrary, Map<Property, String> aValues)
            throws IOException;

    List<LabeledOption> getCoreCheckTableOptions(IDataTableLibraryRef aLibrary, Map<Property, String> aValues)
            throws IOException;

    List<LabeledOption> getCoreCheckCtPackageOptions(IDataTableLibraryRef aLibrary, Map<Property, String> aValues)
            throws IOException;

    List<LabeledOption> getCoreCheckMetadataProductOptions(IDataTableLibraryRef aLibrary,
            Map<Property, String> aValues) throws IOException;

    /**
     * Runs the check with the chosen aValues; aListener is told of its progress.
     */
    void runCoreCheck(IDataTableLibraryRef aLibrary, Map<Property, String> aValues,
            @Nullable ILoadingProgressListener aListener) throws IOException;

    /**
     * supportsDefineCheck tells whether aLibrary allows a define check, getDefineCheckProperties
     * gives its options and runDefineCheck runs it.
     */
    boolean supportsDefineCheck(IDataTableLibraryRef aLibrary);

    List<Property> getDefineCheckProperties(IDataTableLibraryRef aLibrary) throws IOException;

    void runDefineCheck(IDataTableLibraryRef aLibrary, Map<Property, String> aValues) throws IOException;

    /**
     * The plan's applicable() tells whether it applies; exportPropertiesFor looks up a data set by
     * name in any case and gives an empty map when the set is unknown.
     */
    DefineExportPlan planDefineExport(IDataTableLibraryRef aLibrary, FileInfo aFormat) throws IOException;

    /**
     * Writes a define.xml into aOutputDir for aDatasetNames; the outcome tells whether it was
     * copied, generated, failed or not supported, and aTimestamp is passed as text.
     */
    DefineWriteResult writeDefine(IDataTableLibraryRef aLibrary, List<String> aDatasetNames, Path aOutputDir,
            FileInfo aFormat, String aTimestamp) throws IOException;

    /** The column metadata of the library's members as a table. */
    IDataTableRef getMetadataAsTable(IDataTableLibraryRef aLibrary) throws IOException;

    // --- dictionaries and metadata store ---

    @Nullable Path getMetadataStoreFile();

    /**
     * The dictionary types known to this manager.
     */
    List<DictionaryType> getDictionaryTypes();

    /**
     * The version selected for each dictionary in the store aStore.
     */
    Map<String, String> getDictionarySelectedVersions(Path aStore);

    /**
     * The versions of dictionary type aTypeId installed in aStore.
     */
    List<String> getDictionaryInstalledVersions(Path aStore, String aTypeId);

    // --- database ---

    Optional<IDatabaseConnectSupport> getDatabaseConnectSupport();
}

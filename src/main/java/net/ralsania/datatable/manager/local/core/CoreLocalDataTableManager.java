/*
 * Loads tables into memory and serves them through the data table manager interface. A table comes
 * from one of three sources: the built-in CSV and XPT codecs, a database URI, or a provider found
 * with ServiceLoader. Each table is copied into a LocalTable held by a LocalTableRef. Libraries
 * are folders, multi-member XPT files or libraries from a supplier, kept in a shared list. Their
 * members open through the same path, reuse the held copies while the library is locked, and pick
 * up format catalogs and define code lists. Filtering and sorting build index views over the
 * source rows, and pages, format lookups and exports read from those views.
 */
package net.ralsania.datatable.manager.local.core;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.dictionary.DictionaryType;
import net.ralsania.datatable.edit.EditLayer;
import net.ralsania.datatable.expand.ExpandOptions;
import net.ralsania.datatable.exporter.ExportProgressEvent;
import net.ralsania.datatable.exporter.IExportProgressListener;
import net.ralsania.datatable.exporter.MultiTableExportProperties;
import net.ralsania.datatable.impl.library.AbstractLibrarySupplier;
import net.ralsania.datatable.impl.provider.AbstractProviderSupplier;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.LabeledOption;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.library.IDataTableLibrary;
import net.ralsania.datatable.library.ILibraryProvider;
import net.ralsania.datatable.manager.DefineExportPlan;
import net.ralsania.datatable.manager.DefineWriteResult;
import net.ralsania.datatable.manager.Feature;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.IFormatCatalogRef;
import net.ralsania.datatable.manager.IFormatRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.manager.LargeReadException;
import net.ralsania.datatable.manager.RelrecMergeSpec;
import net.ralsania.datatable.manager.RowCounts;
import net.ralsania.datatable.manager.UnmappedValues;
import net.ralsania.datatable.manager.database.IDatabaseConnectSupport;
import net.ralsania.datatable.merge.MergeStandard;
import net.ralsania.datatable.order.DataTableColumnOrder;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.order.OrderDirection;
import net.ralsania.datatable.provider.IDataTableProvider;
import net.ralsania.datatable.provider.ILoadingProgressListener;
import net.ralsania.datatable.provider.LoadingProgressEvent;
import net.ralsania.datatable.report.MemberFindingReport;
import net.ralsania.datatable.report.ReportPart;
import net.ralsania.datatable.report.ValidationRunSummary;
import net.ralsania.datatable.values.DataValueString;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * The local engine: reads CSV and SAS transport files (local or by http(s) URL), folders of them
 * and transport files of several members (and whatever the library and provider suppliers found
 * with {@link ServiceLoader} open) into memory, and serves views of them with conditions and
 * orders, formats and exports. The table tools are in {@link LocalTools}, reports, checks,
 * metadata and dictionaries in {@link LocalReports}.
 */
public class CoreLocalDataTableManager implements IDataTableManager {
    private static final System.Logger LOGGER = System.getLogger(CoreLocalDataTableManager.class.getName());

    public static final FileInfo FI_CSV = FileInfo.createFor("csv", "CSV File", "6a4f3c52-8d0e-4c61-9a57-0c1b2e7d9f31");
    public static final FileInfo FI_XPT =
            FileInfo.createFor("xpt", "SAS Transport File (XPORT v5)", "b2e95d17-3f6a-4f0b-8c44-71d2a9e6c058");
    /**
     * The folder type has an empty extension. Folders are recognized by isFolder, through this
     * type or a directory check, not by file name.
     */
    public static final FileInfo FI_FOLDER = FileInfo.createFor("", "Folder", "0d7c1e8a-5b94-4e2f-a3d6-9f8b6c4e2a71");

    /** System property: rows a full read may return without confirmation (default unlimited). */
    public static final String PROPERTY_LARGE_READ_THRESHOLD =
            CoreLocalDataTableManager.class.getName() + ".largeReadThreshold";

    /**
     * Metadata key under which open stores the byte size of a file it read; only tables read from
     * a file get it.
     */
    private static final String META_DATASET_SIZE = "dataset_size";

    /** A SAS transport file holds several members (data sets), named with at most 8 characters. */
    private static final Property XPT_APPEND = MultiTableExportProperties.appendProperty();
    /**
     * getExportProperties offers both properties only for XPT, and export reads them back; a blank
     * member name falls back to the table name.
     */
    private static final Property XPT_MEMBER_NAME = MultiTableExportProperties.memberNameProperty(8);

    /**
     * Held as its own field because members of transport files are listed and read with readAll,
     * beyond the read and write calls made through the codec map; the map shares this same
     * instance.
     */
    private final XptCodec xpt = new XptCodec();
    /**
     * Built-in codecs by file type. A type missing here can only be opened by a provider supplier
     * and cannot be exported.
     */
    private final Map<FileInfo, TableCodec> codecs = Map.of(FI_CSV, new CsvCodec(), FI_XPT, xpt);
    /**
     * Suppliers are loaded once, at construction, into immutable lists, so suppliers added
     * afterwards are not picked up by this manager.
     */
    private final List<AbstractLibrarySupplier> librarySuppliers = load(AbstractLibrarySupplier.class);
    private final List<AbstractProviderSupplier> providerSuppliers = load(AbstractProviderSupplier.class);
    /**
     * Every library opened and not yet released. It is copy-on-write, so getOpenLibraries streams
     * a snapshot while other calls add or remove entries.
     */
    private final List<LocalLibraryRef> libraries = new CopyOnWriteArrayList<>();
    /**
     * Read once. A missing or non-numeric property leaves the limit at Long.MAX_VALUE, which no
     * row count exceeds, so the large-read check then never fires.
     */
    private final long largeReadThreshold = Long.getLong(PROPERTY_LARGE_READ_THRESHOLD, Long.MAX_VALUE);
    /**
     * The helpers receive this manager while it is still being constructed: fields declared above
     * them are already set, while the database field below is not yet.
     */
    final LocalTools tools = new LocalTools(this);
    final LocalReports reports = new LocalReports(this);
    final DatabaseSupport database = new DatabaseSupport();

    public CoreLocalDataTableManager() {
        // Only logs how many suppliers were found; every field initializer has run before this
        // body.
        LOGGER.log(System.Logger.Level.DEBUG, "{0} library and {1} provider suppliers found.", librarySuppliers.size(),
                providerSuppliers.size());
    }

    /**
     * Collects every implementation the ServiceLoader finds and logs a warning for each one that
     * fails to load. The loop ends at the end of the iterator or after the tenth
     * ServiceConfigurationError, so an iterator that keeps failing cannot loop forever. For
     * example, three broken providers and two good ones yield a list of the two good ones and
     * three warnings.
     */
    private static <T> List<T> load(Class<T> aType) {
        List<T> res = new ArrayList<>();
        int errors = 0;
        // the iterator recovers from a broken provider on a best-effort basis only
        for (Iterator<T> it = ServiceLoader.load(aType).iterator(); errors < 10;) {
            try {
                // hasNext sits inside the try because it can also throw ServiceConfigurationError
                // while it looks up the next provider.
                if (!it.hasNext()) {
                    break;
                }
                res.add(it.next());
            } catch (ServiceConfigurationError ex) {
                errors++;
                LOGGER.log(System.Logger.Level.WARNING, "A " + aType.getSimpleName() + " could not be loaded.", ex);
            }
        }
        return List.copyOf(res);
    }

    @Override
    public String getType() {
        return "local";
    }

    @Override
    public boolean isSupported(Feature aFeature) {
        // The listed features are handled by this class itself; any other feature counts as
        // supported when either helper supports it.
        return switch (aFeature) {
            case OPEN_FILES, EXPORT, FORMAT_CATALOGS, UNMAPPED_VALUES, LIBRARY_RENAME, LIBRARY_MEMORY_LOCK, DATABASE_CONNECT,
                    USER_TABLE_KEY -> true;
            default -> tools.isSupported(aFeature) || reports.isSupported(aFeature);
        };
    }

    // --- types and properties ---

    @Override
    public List<FileInfo> getSupportedDataTableInfos() {
        // A LinkedHashSet keeps the built-in types first and drops a supplier's copy of a type
        // that is already listed.
        Set<FileInfo> res = new LinkedHashSet<>(List.of(FI_CSV, FI_XPT));
        providerSuppliers.forEach(s -> res.addAll(s.getSupportedFileInfos()));
        return List.copyOf(res);
    }

    @Override
    public List<FileInfo> getSupportedDataLibraryInfos() {
        // Folders and XPT files come first, then any types the library suppliers add, without
        // duplicates.
        Set<FileInfo> res = new LinkedHashSet<>(List.of(FI_FOLDER, FI_XPT));
        librarySuppliers.forEach(s -> res.addAll(s.getSupportedFileInfos()));
        return List.copyOf(res);
    }

    @Override
    public List<FileInfo> getSupportedExportFormats() {
        // Only the types in the codec map can be written; export rejects any other type.
        return List.of(FI_CSV, FI_XPT);
    }

    @Override
    public List<Property> getProviderProperties(URI aUri, @Nullable FileInfo aFileInfo) {
        // Built-in types take no provider properties. Other types ask the first matching provider,
        // and get none when no provider matches.
        if (builtIn(aUri, aFileInfo) != null) {
            return List.of();
        }
        IDataTableProvider p = provider(aUri, aFileInfo);
        return p != null ? p.getProviderProperties(aUri, aFileInfo) : List.of();
    }

    @Override
    public List<Property> getProviderProperties(ILibraryMemberRef aMember, @Nullable FileInfo aFileInfo) {
        LocalMemberRef m = member(aMember);
        // The member's own file type is used unless the caller names another one.
        return getProviderProperties(m.uri(), aFileInfo != null ? aFileInfo : m.fileInfo());
    }

    @Override
    public List<Property> getLibraryProviderProperties(URI aUri, @Nullable FileInfo aFileInfo) {
        // Folders and XPT files take only the library name property, built with the fallback text
        // Folder.
        if (isFolder(aUri, aFileInfo) || FI_XPT.equals(aFileInfo)) {
            return List.of(ILibraryProvider.libraryNameProperty(aUri, aFileInfo, "Folder"));
        }
        AbstractLibrarySupplier s = librarySupplier(aUri, aFileInfo);
        ILibraryProvider p = s != null ? s.getProvider(aUri, aFileInfo) : null;
        return p != null ? p.getProviderProperties(aUri, aFileInfo) : List.of();
    }

    @Override
    public List<Property> getExportProperties(String aFileName, FileInfo aFileInfo) {
        // Only XPT export takes properties: appending to an existing file, and the member name of
        // at most 8 characters.
        return FI_XPT.equals(aFileInfo) ? List.of(XPT_APPEND, XPT_MEMBER_NAME) : List.of();
    }

    @Override
    public boolean isSupportedAsLibrary(URI aUri, @Nullable FileInfo aFileInfo) {
        // True for folders, XPT files, and any URI that a database or service library supplier
        // claims.
        return isFolder(aUri, aFileInfo) || FI_XPT.equals(aFileInfo) || librarySupplier(aUri, aFileInfo) != null;
    }

    /**
     * An explicit folder type wins. Without a type, only a file URI naming an existing directory
     * counts. The scheme test comes first because Path.of fails on URIs whose scheme has no
     * installed file system.
     */
    private static boolean isFolder(URI aUri, @Nullable FileInfo aFileInfo) {
        return FI_FOLDER.equals(aFileInfo)
                || aFileInfo == null && "file".equalsIgnoreCase(aUri.getScheme()) && Files.isDirectory(Path.of(aUri));
    }

    /** The built-in type of a file table, {@code null} when it is none. */
    private @Nullable FileInfo builtIn(URI aUri, @Nullable FileInfo aFileInfo) {
        // A given type decides alone: a type without a codec yields null even for a name ending in
        // .csv.
        if (aFileInfo != null) {
            return codecs.containsKey(aFileInfo) ? aFileInfo : null;
        }
        String path = aUri.getPath();
        // Without a type, only file, http and https URIs are matched, by their last path segment.
        // For file:/data/dm.xpt#AE the path ends in dm.xpt, because the fragment is not part of
        // the path, so the type is XPT.
        return aUri.getScheme() != null && List.of("file", "http", "https").contains(aUri.getScheme().toLowerCase(Locale.ROOT))
                && path != null ? FileInfo.findByFileName(path.substring(path.lastIndexOf('/') + 1), List.of(FI_CSV, FI_XPT))
                : null;
    }

    private @Nullable AbstractLibrarySupplier librarySupplier(URI aUri, @Nullable FileInfo aFileInfo) {
        // Database libraries are tried before the service-loaded suppliers. The first supplier
        // that claims the URI is used even if its getProvider then returns null, in which case
        // getLibraryRef fails.
        return Stream.concat(Stream.of(database.libraries), librarySuppliers.stream())
                .filter(s -> s.canProvideFor(aUri, aFileInfo)).findFirst().orElse(null);
    }

    private @Nullable IDataTableProvider provider(URI aUri, @Nullable FileInfo aFileInfo) {
        // Unlike librarySupplier, a supplier that claims the URI but gives no provider is skipped
        // and the next one is tried.
        for (AbstractProviderSupplier s : providerSuppliers) {
            IDataTableProvider p = s.canProvideFor(aUri, aFileInfo) ? s.getProvider(aUri, aFileInfo) : null;
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    // --- libraries ---

    @Override
    public IDataTableLibraryRef getLibraryRef(URI aUri, @Nullable FileInfo aFileInfo) throws IOException {
        return getLibraryRef(aUri, aFileInfo, null, null);
    }

    @Override
    public IDataTableLibraryRef getLibraryRef(URI aUri, @Nullable FileInfo aFileInfo,
            @Nullable Map<Property, String> aProperties) throws IOException {
        return getLibraryRef(aUri, aFileInfo, aProperties, null);
    }

    @Override
    public IDataTableLibraryRef getLibraryRef(URI aUri, @Nullable FileInfo aFileInfo,
            @Nullable Map<Property, String> aProperties, @Nullable ILoadingProgressListener aListener)
            throws IOException {
        LocalLibraryRef lib;
        // Folders and XPT files become libraries read directly from disk, with the path as folder
        // and no provider. All other URIs go to a library supplier, which yields the provider and
        // the opened library that listMembers and releaseLibraryRef use later.
        boolean xptFile = FI_XPT.equals(aFileInfo);
        if (xptFile || isFolder(aUri, aFileInfo)) {
            // Path.of accepts only URIs with an installed file system, so folder and XPT libraries
            // must be local file URIs.
            Path folder = Path.of(aUri);
            // The type is checked against the disk: an XPT library must be a regular file and a
            // folder library must be a directory. For example, a directory passed as XPT fails
            // with "is no file.".
            if (xptFile ? !Files.isRegularFile(folder) : !Files.isDirectory(folder)) {
                throw new IOException(folder + (xptFile ? " is no file." : " is no folder."));
            }
            FileInfo fi = xptFile ? FI_XPT : FI_FOLDER;
            lib = new LocalLibraryRef(this, ILibraryProvider.resolveLibraryName(aUri, fi, aProperties, "Folder"),
                    null, aUri, fi, folder, null, null);
        } else {
            AbstractLibrarySupplier s = librarySupplier(aUri, aFileInfo);
            ILibraryProvider p = s != null ? s.getProvider(aUri, aFileInfo) : null;
            if (p == null) {
                throw new IOException("No library type can open " + aUri + ".");
            }
            // A null property map is passed on as an empty map.
            IDataTableLibrary l = p.provide(aUri, aFileInfo, aProperties != null ? aProperties : Map.of());
            lib = new LocalLibraryRef(this, l.getName(), l.getLabel(), aUri, l.getFileInfo(), null, p, l);
        }
        // Only libraries that opened without error are registered. Each call adds a new ref, so
        // opening the same URI twice gives two entries.
        libraries.add(lib);
        return lib;
    }

    @Override
    public @Nullable IDataTableLibraryRef getLibraryRef(ILibraryMemberRef aMember) {
        return member(aMember).library();
    }

    @Override
    public void releaseLibraryRef(IDataTableLibraryRef aLibrary) throws IOException {
        // Unregisters the library, drops any in-memory copy, then closes the supplier library if
        // there is one; folder and XPT libraries have nothing to close. A ref from another engine
        // throws IllegalArgumentException before anything changes.
        LocalLibraryRef l = library(aLibrary);
        libraries.remove(l);
        l.setLocked(null);
        if (l.library() != null) {
            l.library().close();
        }
    }

    @Override
    public Stream<? extends IDataTableLibraryRef> getOpenLibraries() {
        // Streams the copy-on-write list, so a library opened or released while the stream runs
        // does not show up in it.
        return libraries.stream();
    }

    @Override
    public Stream<ILibraryMemberRef> getLibraryMembers(IDataTableLibraryRef aLibrary) throws IOException {
        LocalLibraryRef l = library(aLibrary);
        // While locked, the members are the ones read at lock time, even if files were added or
        // removed since. Otherwise the folder, file or provider is listed anew on each call.
        List<LocalLibraryRef.Locked> locked = l.locked();
        return locked != null ? locked.stream().map(LocalLibraryRef.Locked::member)
                : listMembers(l).stream().map(ILibraryMemberRef.class::cast);
    }

    /** The members as the folder or the library provider lists them now. */
    private List<LocalMemberRef> listMembers(LocalLibraryRef aLibrary) throws IOException {
        // Provider libraries turn each provided member into a ref that keeps the member as
        // external, which getColumns and attach read later; these refs have no local file.
        if (aLibrary.folder() == null) {
            return Objects.requireNonNull(aLibrary.provider()).provideLibraryMembers(Objects.requireNonNull(aLibrary.library()))
                    .map(m -> new LocalMemberRef(aLibrary, m.getName(), m.getLabel(), m.getUri(), m.getFileInfo(), null, m))
                    .toList();
        }
        // Every data set of the transport file is read in full just to list names and labels. Each
        // member gets the file URI with its name as fragment, such as file:/t/all.xpt#DM, which
        // open splits again.
        if (FI_XPT.equals(aLibrary.fileInfo())) {
            Path file = Objects.requireNonNull(aLibrary.folder());
            return xpt.readAll(file).stream().map(d -> new LocalMemberRef(aLibrary, d.name(), d.label(),
                    URI.create(file.toUri() + "#" + d.name()), FI_XPT, file, null)).toList();
        }
        // Folder members are the regular files, sorted by path, whose names match a supported
        // table type, provider types included; subfolders and other files are left out.
        List<FileInfo> infos = getSupportedDataTableInfos();
        try (Stream<Path> files = Files.list(aLibrary.folder())) {
            return files.filter(Files::isRegularFile).sorted().<LocalMemberRef>mapMulti((f, sink) -> {
                String name = f.getFileName().toString();
                FileInfo fi = FileInfo.findByFileName(name, infos);
                if (fi != null) {
                    // The name drops the last extension: dm.csv becomes dm and a.b.xpt becomes
                    // a.b. A name whose only dot comes first, such as .csv, keeps the whole name
                    // because dot is 0.
                    int dot = name.lastIndexOf('.');
                    sink.accept(new LocalMemberRef(aLibrary, dot > 0 ? name.substring(0, dot) : name, null, f.toUri(), fi,
                            f, null));
                }
            }).toList();
        }
    }

    @Override
    public Stream<DataTableColumnMeta> getColumns(ILibraryMemberRef aMember) throws IOException {
        // Columns come from the provider's member metadata when it lists any. Otherwise, and
        // always for local files, the whole member is opened just to read its column metadata.
        LocalMemberRef m = member(aMember);
        if (m.external() != null) {
            List<DataTableColumnMeta> cols = Objects.requireNonNull(m.library().provider())
                    .provideLibraryMemberColumns(m.external()).map(DataTableColumnMeta.class::cast).toList();
            if (!cols.isEmpty()) {
                return cols.stream();
            }
        }
        return open(m, null, null, null).getMetaData().getAllColumns();
    }

    @Override
    public @Nullable FileInfo getFileInfo(ILibraryMemberRef aMember) {
        return member(aMember).fileInfo();
    }

    @Override
    public List<String> getLibraryLoadProblems(IDataTableLibraryRef aLibrary) {
        // A copy, so problems recorded later do not change a list already handed out.
        return List.copyOf(library(aLibrary).problems);
    }

    @Override
    public boolean isLibraryRenameSupported() {
        return true;
    }

    @Override
    public void renameLibrary(IDataTableLibraryRef aLibrary, String aName, @Nullable String aLabel) {
        // A name is required. Name and label are stripped, and a blank label becomes null: " LIB1
        // " with label "  " becomes LIB1 without a label.
        if (aName == null || aName.isBlank()) {
            throw new IllegalArgumentException("A library needs a name.");
        }
        library(aLibrary).rename(aName.strip(), aLabel == null || aLabel.isBlank() ? null : aLabel.strip());
    }

    /** Reads every member into memory; members that cannot be read become load problems. */
    @Override
    public void lockLibraryInMemory(IDataTableLibraryRef aLibrary, @Nullable ILoadingProgressListener aListener)
            throws IOException {
        // Members are read one by one through open. An interruption aborts the whole lock and
        // leaves the previous lock state as it was; any other failure is recorded and that member
        // is left out of the held list.
        LocalLibraryRef l = library(aLibrary);
        List<LocalLibraryRef.Locked> held = new ArrayList<>();
        for (LocalMemberRef m : listMembers(l)) {
            try {
                LocalTableRef t = open(m, null, null, aListener);
                // The stamp taken when the file was read is kept, so a locked table reports source
                // changes against that read.
                held.add(new LocalLibraryRef.Locked(m, t.view(), Objects.requireNonNull(t.origin()).stamp()));
            } catch (InterruptedIOException ex) {
                throw ex;
            } catch (IOException | RuntimeException ex) {
                // Problems accumulate over calls; this method never clears them.
                l.problems.add(m.name() + " could not be read: " + ex.getMessage());
            }
        }
        // The whole list is set at once, so readers see either the earlier state or the complete
        // set of members that were read.
        l.setLocked(List.copyOf(held));
    }

    @Override
    public void unlockLibraryInMemory(IDataTableLibraryRef aLibrary) {
        library(aLibrary).setLocked(null);
    }

    @Override
    public boolean isLibraryMemoryLocked(IDataTableLibraryRef aLibrary) {
        // A held list counts as locked even when every member failed to read and the list is
        // empty.
        return library(aLibrary).locked() != null;
    }

    // --- tables ---

    @Override
    public IDataTableRef getDataTableRef(URI aUri, @Nullable FileInfo aFileInfo) throws IOException {
        return getDataTableRef(aUri, aFileInfo, null, null);
    }

    @Override
    public IDataTableRef getDataTableRef(URI aUri, @Nullable FileInfo aFileInfo,
            @Nullable Map<Property, String> aProperties) throws IOException {
        return getDataTableRef(aUri, aFileInfo, aProperties, null);
    }

    @Override
    public IDataTableRef getDataTableRef(URI aUri, @Nullable FileInfo aFileInfo,
            @Nullable Map<Property, String> aProperties, @Nullable ILoadingProgressListener aListener)
            throws IOException {
        // A URI open is tied to no library member, so no member additions such as formats or key
        // order are applied.
        return open(aUri, aFileInfo, aProperties, aListener, null);
    }

    @Override
    public IDataTableRef getDataTableRef(ILibraryMemberRef aMember, @Nullable FileInfo aFileInfo,
            @Nullable Map<Property, String> aProperties) throws IOException {
        return getDataTableRef(aMember, aFileInfo, aProperties, null);
    }

    @Override
    public IDataTableRef getDataTableRef(ILibraryMemberRef aMember, @Nullable FileInfo aFileInfo,
            @Nullable Map<Property, String> aProperties, @Nullable ILoadingProgressListener aListener)
            throws IOException {
        return open(member(aMember), aFileInfo, aProperties, aListener);
    }

    private LocalTableRef open(LocalMemberRef aMember, @Nullable FileInfo aFileInfo,
            @Nullable Map<Property, String> aProperties, @Nullable ILoadingProgressListener aListener)
            throws IOException {
        // A locked library serves its held table: the new ref shares that table and the stamp from
        // the lock, so no file is read again.
        List<LocalLibraryRef.Locked> locked = aMember.library().locked();
        if (locked != null) {
            for (LocalLibraryRef.Locked l : locked) {
                if (l.member().equals(aMember)) {
                    return new LocalTableRef(this, l.table(), new LocalTableRef.Origin(aMember.uri(), aMember.file(),
                            l.stamp(), aMember), false);
                }
            }
        }
        // Otherwise the member's URI is opened, with its own type unless the caller names one.
        return open(aMember.uri(), aFileInfo != null ? aFileInfo : aMember.fileInfo(), aProperties, aListener, aMember);
    }

    private LocalTableRef open(URI aUri, @Nullable FileInfo aFileInfo, @Nullable Map<Property, String> aProperties,
            @Nullable ILoadingProgressListener aListener, @Nullable LocalMemberRef aMember) throws IOException {
        // The start is reported before any work, so a listener sees LOADING_STARTED even when the
        // open fails.
        fire(aListener, null, LoadingProgressEvent.EventType.LOADING_STARTED, 0);
        try {
            // Three sources are tried in order: a built-in codec, a database URI, then the first
            // provider supplier that gives a provider.
            FileInfo fi = builtIn(aUri, aFileInfo);
            LocalTableRef.Origin origin;
            LocalTableData data;
            Map<String, Object> meta = Map.of();
            DataTableOrder proposed = null;
            if (fi != null) {
                // a member of a SAS transport file is named by the fragment
                String part = aUri.getFragment();
                // The fragment is cut off by rebuilding the URI from its scheme and raw
                // scheme-specific part, which keeps any percent escapes: file:/t/all.xpt#DM
                // becomes file:/t/all.xpt.
                URI source = part == null ? aUri : URI.create(aUri.getScheme() + ":" + aUri.getRawSchemeSpecificPart());
                boolean local = "file".equalsIgnoreCase(aUri.getScheme());
                // Remote tables are downloaded into a fresh temporary folder. Only local ones keep
                // a path and modification stamp, so isSourceChanged is always false for downloads.
                Path file = local ? Path.of(source) : download(source);
                try {
                    origin = new LocalTableRef.Origin(aUri, local ? file : null, local ? stamp(file) : 0, aMember);
                    meta = Map.of(META_DATASET_SIZE, Files.size(file));
                    // Without a fragment the whole file is read by the type's codec. With one,
                    // every member is read and the first whose name matches, ignoring case, is
                    // kept, so #dm finds member DM; a name with no match fails.
                    data = part == null ? codecs.get(fi).read(file) : xpt.readAll(file).stream()
                            .filter(d -> d.name().equalsIgnoreCase(part)).findFirst()
                            .orElseThrow(() -> new IOException(source + " holds no member " + part + "."));
                } finally {
                    // The download and its temporary folder are deleted whether or not reading
                    // succeeded, since by then the data is either in memory or the open fails.
                    if (!local) {
                        Files.delete(file);
                        Files.delete(file.getParent());
                    }
                }
            } else if (DatabaseSupport.isDatabaseUri(aUri)) {
                origin = new LocalTableRef.Origin(aUri, null, 0, aMember);
                // Database tables bring their own metadata and a proposed order from the
                // connection.
                DatabaseSupport.Opened o = database.open(aUri);
                data = o.data();
                meta = o.meta();
                proposed = o.proposedOrder();
            } else {
                IDataTableProvider p = provider(aUri, aFileInfo);
                if (p == null) {
                    throw new IOException("No table type can open " + aUri + ".");
                }
                // The listener is handed to the provider, so progress from inside provide reaches
                // the caller.
                p.setLoadingProgressListener(aListener);
                origin = new LocalTableRef.Origin(aUri, null, 0, aMember);
                // The provider's table is copied into memory at once, so later views no longer
                // depend on the provider.
                data = copy(p.provide(aUri, aFileInfo, aProperties != null ? aProperties : Map.of()));
            }
            // A member's table always takes the member name, and takes the member label only when
            // the data has no label of its own.
            if (aMember != null) {
                data = new LocalTableData(aMember.name(), data.label() != null ? data.label() : aMember.label(),
                        data.columns(), data.rows());
            }
            LocalTable table = table(data, aUri, meta, proposed);
            if (aMember != null) {
                // Library additions (formats, code lists, key order) are applied only to members.
                table = attach(table, aMember);
            }
            // Both events carry the final row count, since loading is complete at this point.
            fire(aListener, table, LoadingProgressEvent.EventType.METADATA_LOADED, table.getRowCount());
            fire(aListener, table, LoadingProgressEvent.EventType.LOADING_DONE, table.getRowCount());
            return new LocalTableRef(this, table, origin, false);
        } catch (IOException | RuntimeException ex) {
            // Failure is reported to the listener except on interruption, when the caller aborted;
            // the exception is rethrown either way.
            if (aListener != null && !(ex instanceof InterruptedIOException)) {
                aListener.progressUpdate(new LoadingProgressEvent(null, LoadingProgressEvent.EventType.LOADING_FAILED, 0, 0, 0, 0));
            }
            throw ex;
        }
    }

    /**
     * Downloads a table from an http(s) URL into a temporary folder, under the URL's file name; the
     * program's TLS trust applies as the default.
     */
    private static Path download(URI aUri) throws IOException {
        // The file name is the last path segment; a URL ending in "/" or without a path gives the
        // name table. Each download gets its own temporary directory, so two tables of the same
        // name cannot collide, and callers delete the file and then that directory.
        String name = aUri.getPath() == null ? "" : aUri.getPath().substring(aUri.getPath().lastIndexOf('/') + 1);
        Path file = Files.createTempDirectory("table").resolve(name.isEmpty() ? "table" : name);
        try {
            // Redirect.NORMAL follows redirects except from https to http; the response body is
            // streamed straight into the file.
            try (HttpClient c = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()) {
                HttpResponse<Path> r = c.send(HttpRequest.newBuilder(aUri).build(), HttpResponse.BodyHandlers.ofFile(file));
                // Any status outside 2xx fails: 404 / 100 is 4, so an error page is never read as
                // a table.
                if (r.statusCode() / 100 != 2) {
                    throw new IOException(aUri + " answered HTTP " + r.statusCode() + ".");
                }
                return file;
            } catch (InterruptedException ex) {
                // The interrupt flag is restored and the interruption becomes an
                // InterruptedIOException, which open and lockLibraryInMemory rethrow without
                // reporting a failure.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("The download of " + aUri + " was interrupted.");
            }
        } catch (IOException | RuntimeException ex) {
            // On any failure the partial file and its folder are removed before rethrowing;
            // deleteIfExists covers a send that failed before the file was created.
            Files.deleteIfExists(file);
            Files.delete(file.getParent());
            throw ex;
        }
    }

    /**
     * The table of a library member with what the library adds: the CodeLists and key order of a
     * define.xml, and the flag of each column with a format that does not map all its values.
     */
    private LocalTable attach(LocalTable aTable, LocalMemberRef aMember) throws IOException {
        // Define members supply a code list name for a column that has no display format; the
        // column's own format always wins.
        DefineXml.Dataset ds = aMember.external() instanceof DefineLibrarySupplier.DefineMember d ? d.dataset() : null;
        DataTableMeta m = aTable.getMetaData();
        // The format catalog member itself gets no catalog: catalogOf opens that member, which
        // would call attach and catalogOf again.
        LocalFormatCatalog c = LocalFormatCatalog.MEMBER.equalsIgnoreCase(m.getName()) ? null : catalogOf(aMember.library());
        List<DataTableColumnMeta> cols = new ArrayList<>();
        for (DataTableColumnMeta col : m.getColumns()) {
            String format = col.getDisplayFormat() == null && ds != null ? ds.codeList(col.getName()) : col.getDisplayFormat();
            LocalFormat f = c != null ? c.find(format, col.getType() == DataValueType.STRING) : null;
            // A column is flagged when at least one non-missing source value has no label in its
            // format; a column without a format is never flagged. The scan stops at the first such
            // value.
            boolean unmapped = f != null && aTable.getSourceRows().stream().map(r -> r[col.getIndex()])
                    .anyMatch(v -> !v.isMissingOrInvalid() && f.label(v) == null);
            cols.add(col.toBuilder().displayFormat(format).unmappedFormatValues(unmapped).build());
        }
        // Define members take their key order as the proposed order; others keep the order already
        // proposed.
        return new LocalTable(m.toBuilder().setColumns(cols).proposedOrder(ds != null ? ds.keyOrder(m) : m.getProposedOrder())
                .build(), aTable.getSourceRows());
    }

    private static void fire(@Nullable ILoadingProgressListener aListener, @Nullable LocalTable aTable,
            LoadingProgressEvent.EventType aType, long aRows) throws InterruptedIOException {
        // The column count is 0 for events without a table; rows and columns are each passed as
        // both the loaded and the total value.
        int cols = aTable != null ? aTable.getMetaData().getColumnCount() : 0;
        ILoadingProgressListener.fireOrAbort(aListener, new LoadingProgressEvent(aTable, aType, aRows, aRows, cols, cols));
    }

    /**
     * -1 marks a file whose time could not be read, such as a deleted one, so isSourceChanged sees
     * it differ from any stamp that was read.
     */
    private static long stamp(Path aFile) {
        try {
            return Files.getLastModifiedTime(aFile).toMillis();
        } catch (IOException ex) {
            return -1;
        }
    }

    /** The values of a table a provider opened. */
    private static LocalTableData copy(IDataTable aTable) {
        // Copies cell by cell through getDataValue, so every value is read into memory here; a
        // table without a name is called TABLE.
        DataTableMeta m = aTable.getMetaData();
        List<IDataValue[]> rows = new ArrayList<>();
        for (long r = 0; r < aTable.getRowCount(); r++) {
            IDataValue[] row = new IDataValue[m.getColumnCount()];
            for (int c = 0; c < row.length; c++) {
                row[c] = aTable.getDataValue(r, c);
            }
            rows.add(row);
        }
        return new LocalTableData(m.getName() != null ? m.getName() : "TABLE", m.getLabel(), Arrays.asList(m.getColumns()),
                rows);
    }

    /**
     * Column indexes are reset to positions 0 to n-1 so they match the row arrays. Row and total
     * counts are both the row count, and there is no condition or order yet.
     */
    private static LocalTable table(LocalTableData aData, @Nullable URI aUri, Map<String, Object> aMeta,
            @Nullable DataTableOrder aProposedOrder) {
        List<DataTableColumnMeta> cols = IntStream.range(0, aData.columns().size())
                .mapToObj(i -> DataTableColumnMeta.builderFrom(aData.columns().get(i)).index(i).build()).toList();
        int n = aData.rows().size();
        return new LocalTable(DataTableMeta.builder().name(aData.name()).label(aData.label()).tableURI(aUri)
                .setColumns(cols).rowCount(n).totalRowCount(n).order(DataTableOrder.NO_ORDER).proposedOrder(aProposedOrder).metaData(aMeta).build(),
                aData.rows());
    }

    /** A new table of the engine, e.g. the result of a tool. */
    LocalTableRef register(LocalTableData aData) {
        // Tool results have no URI and no origin, so they never report a changed source.
        return new LocalTableRef(this, table(aData, null, Map.of(), null), null, false);
    }

    /** The view behind a table of this manager. */
    LocalTable view(IDataTableRef aTable) {
        return ref(aTable).view();
    }

    private static LocalTableRef ref(IDataTableRef aTable) {
        // An editable table is served through its current LocalTableRef; any other kind of ref is
        // rejected.
        if (aTable instanceof EditableTableRef e) {
            return e.current();
        }
        if (aTable instanceof LocalTableRef r) {
            return r;
        }
        throw new IllegalArgumentException(aTable + " is no table of the local engine.");
    }

    private static LocalLibraryRef library(IDataTableLibraryRef aLibrary) {
        if (aLibrary instanceof LocalLibraryRef l) {
            return l;
        }
        throw new IllegalArgumentException(aLibrary + " is no library of the local engine.");
    }

    private static LocalMemberRef member(ILibraryMemberRef aMember) {
        if (aMember instanceof LocalMemberRef m) {
            return m;
        }
        throw new IllegalArgumentException(aMember + " is no library member of the local engine.");
    }

    @Override
    public IDataTableRef getDataTableRef(IFormatRef aFormat) {
        LocalFormat f = format(aFormat);
        // Format metadata is copied under keys prefixed format., so a key type becomes
        // format.type; the LinkedHashMap keeps the format's key order.
        Map<String, Object> meta = new LinkedHashMap<>();
        f.meta().forEach((k, v) -> meta.put("format." + k, v));
        // The table is named after the format and has no URI or origin.
        return new LocalTableRef(this, table(formatTable(f.name(), List.of(f), false), null, meta, null), null, false);
    }

    @Override
    public IDataTableRef getDataTableRef(IFormatCatalogRef aCatalog) {
        // The catalog view is registered like a tool result and named LocalFormatCatalog.MEMBER.
        return register(formatTable(LocalFormatCatalog.MEMBER, catalog(aCatalog).formats(), true));
    }

    /**
     * Builds one text row per format entry. The catalog view adds a leading FMTNAME column, while
     * a single format's view omits it by skipping the first value. A catalog with formats SEX (2
     * entries) and RACE (3) gives five rows.
     */
    private static LocalTableData formatTable(String aName, List<LocalFormat> aFormats, boolean aWithName) {
        List<DataTableColumnMeta> cols = new ArrayList<>();
        for (String c : aWithName ? List.of("FMTNAME", "START", "END", "LABEL") : List.of("START", "END", "LABEL")) {
            cols.add(DataTableColumnMeta.builder().name(c).type(DataValueType.STRING).build());
        }
        List<IDataValue[]> rows = new ArrayList<>();
        for (LocalFormat f : aFormats) {
            for (LocalFormat.Entry e : f.entries()) {
                Stream<String> values = Stream.of(f.name(), e.start(), e.end(), e.label()).skip(aWithName ? 0 : 1);
                rows.add(values.map(DataValueString::new).toArray(IDataValue[]::new));
            }
        }
        return new LocalTableData(aName, null, cols, rows);
    }

    @Override
    public void releaseDataTableRef(IDataTableRef aTable) {
        // the rows are held by the references only
    }

    @Override
    public DataTableMeta getMetaData(IDataTableRef aTable) {
        // Metadata comes straight from the ref, editable refs included.
        return aTable.getMetaData();
    }

    @Override
    public IDataTable getDataTable(IDataTableRef aTable) throws IOException {
        // The full view is returned only within the large-read limit, or once the read has been
        // confirmed.
        LocalTableRef r = ref(aTable);
        checkLargeRead(r, r.view().getRowCount());
        return r.view();
    }

    private void checkLargeRead(LocalTableRef aTable, long aRows) throws LargeReadException {
        // With a threshold of 1000, a 5000-row view throws until confirmLargeRead gives a ref with
        // the flag set; exactly 1000 rows pass.
        if (aRows > largeReadThreshold && !aTable.isLargeReadConfirmed()) {
            throw new LargeReadException(aTable.getName(), aRows, largeReadThreshold);
        }
    }

    @Override
    public IDataTablePage getRecords(IDataTableRef aTable, long aFirstRow, int aCount, int... aColumns)
            throws IOException {
        // Editable tables build the page from their current state, passing a function that
        // re-enters this method.
        if (aTable instanceof EditableTableRef e) {
            return e.page(t -> getRecords(t, aFirstRow, aCount, aColumns));
        }
        LocalTableRef r = ref(aTable);
        long total = r.view().getRowCount();
        if (aFirstRow < 0) {
            throw new IndexOutOfBoundsException("Negative first row " + aFirstRow);
        }
        // The count is clamped to the rows left, and a negative count means all remaining rows.
        // With 100 rows, first row 90 and count 20 give 10; count -1 also gives 10; first row 150
        // gives 0 rather than a negative size.
        long n = Math.max(0, aCount < 0 ? total - aFirstRow : Math.min(aCount, total - aFirstRow));
        // Only open-ended requests are checked against the large-read limit; a bounded page is
        // not.
        if (aCount < 0) {
            checkLargeRead(r, n);
        }
        // No columns means all columns; a given array is cloned, so the caller can reuse it.
        int[] cols = aColumns == null || aColumns.length == 0
                ? IntStream.range(0, r.getMetaData().getColumnCount()).toArray() : aColumns.clone();
        // The rows are read here, on the loading thread, so that a database table's lost connection
        // fails the page load and not a later paint of its cells.
        try {
            for (long i = aFirstRow; i < aFirstRow + n; i++) {
                r.view().getRow(i);
            }
        } catch (UncheckedIOException ex) {
            // The wrapped IOException is rethrown, so callers see a checked failure.
            throw ex.getCause();
        }
        // Formats are resolved, and cached on the ref, before the page is built.
        return new LocalPage(r.view(), aFirstRow, (int) n, cols, formatsOf(r));
    }

    @Override
    public IDataTablePage getRecords(IDataTableRef aTable, long aFirstRow, int aCount, String[] aColumns)
            throws IOException {
        DataTableMeta m = aTable.getMetaData();
        // Column names are mapped to their metadata indexes, and the int overload does the rest.
        return getRecords(aTable, aFirstRow, aCount, Arrays.stream(aColumns).mapToInt(c -> m.getColumn(c).getIndex()).toArray());
    }

    @Override
    public IDataTableRef updateDataTable(IDataTableRef aTable, @Nullable ICondition aCondition,
            @Nullable DataTableOrder aOrder) {
        // Editable tables get a new editable ref on the same session with the new condition and
        // order, instead of a filtered copy.
        if (aTable instanceof EditableTableRef e) {
            return new EditableTableRef(e.session, aCondition, aOrder);
        }
        LocalTableRef r = ref(aTable);
        DataTableMeta m = r.getMetaData();
        // Rows are taken from getSourceRows, and the kept positions are indexes into that list,
        // which view() turns into a new view.
        List<IDataValue[]> rows = r.view().getSourceRows();
        Map<String, Integer> cols = new HashMap<>();
        List<Integer> index = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            IDataValue[] row = rows.get(i);
            // The condition reads values by column name. Each name's index is looked up once and
            // cached, and an unknown name (index below 0) reads as null.
            if (aCondition == null || aCondition.applies(i, c -> {
                int ci = cols.computeIfAbsent(c, m::getColumnIndex);
                return ci < 0 ? null : row[ci];
            })) {
                index.add(i);
            }
        }
        if (DataTableOrder.isRealOrder(aOrder)) {
            // List.sort is stable, so rows that tie on every order column keep their source order.
            index.sort(comparator(m, aOrder, rows));
        }
        // rowCount is the number of rows kept and totalRowCount the number of source rows: 40 of
        // 250 rows matching gives 40 and 250. A null order is stored as NO_ORDER.
        DataTableMeta vm = m.toBuilder().rowCount(index.size()).totalRowCount(rows.size()).condition(aCondition)
                .order(aOrder != null ? aOrder : DataTableOrder.NO_ORDER).build();
        LocalTable view = r.view().view(vm, index.stream().mapToInt(Integer::intValue).toArray());
        // The new view keeps the origin and the large-read confirmation of the ref it came from.
        return new LocalTableRef(this, view, r.origin(), r.isLargeReadConfirmed());
    }

    private static Comparator<Integer> comparator(DataTableMeta aMeta, DataTableOrder aOrder, List<IDataValue[]> aRows) {
        // Starts with a comparator that finds all rows equal and chains one comparison per order
        // column, so the first column decides and later ones break ties; a descending column
        // reverses only its own comparison.
        Comparator<Integer> res = (a, b) -> 0;
        for (DataTableColumnOrder o : aOrder.getOrders()) {
            int c = aMeta.getColumn(o.getColumn()).getIndex();
            Comparator<Integer> cmp = (a, b) -> DataValueSupport.compare(aRows.get(a)[c], aRows.get(b)[c], o.isCaseSensitive());
            res = res.thenComparing(o.getDirection() == OrderDirection.DESCENDING ? cmp.reversed() : cmp);
        }
        return res;
    }

    @Override
    public CompletableFuture<RowCounts> getRowCounts(IDataTableRef aTable) {
        DataTableMeta m = aTable.getMetaData();
        // The counts are known from the metadata, so the future is already complete.
        return CompletableFuture.completedFuture(new RowCounts(m.getRowCount(), m.getTotalRowCount()));
    }

    @Override
    public long getDisplayRowIndex(IDataTableRef aTable, long aRealRowIndex) {
        if (aTable instanceof EditableTableRef e) {
            return e.displayRow(aRealRowIndex);
        }
        // Editable refs answer from their current edit state; other refs ask their view.
        return ref(aTable).view().getDisplayRowIndex(aRealRowIndex);
    }

    @Override
    public boolean isSourceChanged(IDataTableRef aTable) {
        LocalTableRef.Origin o = ref(aTable).origin();
        // Only tables read from a local file can change. A stamp that differs in either direction
        // counts, so an older file copied back also reports a change.
        return o != null && o.file() != null && stamp(o.file()) != o.stamp();
    }

    @Override
    public long getLargeReadThreshold() {
        return largeReadThreshold;
    }

    @Override
    public IDataTableRef confirmLargeRead(IDataTableRef aTable) {
        LocalTableRef r = ref(aTable);
        // A new ref over the same view with the confirmation set; the ref passed in stays
        // unconfirmed.
        return new LocalTableRef(this, r.view(), r.origin(), true);
    }

    // --- formats ---

    @Override
    public @Nullable IFormatCatalogRef getFormatCatalog(IDataTableLibraryRef aLibrary) throws IOException {
        return catalogOf(library(aLibrary));
    }

    private @Nullable LocalFormatCatalog catalogOf(LocalLibraryRef aLibrary) throws IOException {
        // Define libraries build the catalog from their code lists. Other libraries use the member
        // named LocalFormatCatalog.MEMBER, matched ignoring case, or have no catalog.
        if (aLibrary.library() instanceof DefineLibrarySupplier.DefineLibrary d) {
            return LocalFormatCatalog.of(aLibrary, d.codeLists);
        }
        Optional<ILibraryMemberRef> m = getLibraryMembers(aLibrary)
                .filter(x -> x.getName().equalsIgnoreCase(LocalFormatCatalog.MEMBER)).findFirst();
        // The catalog member is read anew on each call unless the library is locked.
        return m.isPresent() ? LocalFormatCatalog.of(aLibrary, open(member(m.get()), null, null, null).view()) : null;
    }

    private static LocalFormatCatalog catalog(IFormatCatalogRef aCatalog) {
        if (aCatalog instanceof LocalFormatCatalog c) {
            return c;
        }
        throw new IllegalArgumentException(aCatalog + " is no format catalog of the local engine.");
    }

    private static LocalFormat format(IFormatRef aFormat) {
        if (aFormat instanceof LocalFormat f) {
            return f;
        }
        throw new IllegalArgumentException(aFormat + " is no format of the local engine.");
    }

    /** The format of each column of the table, from the catalog of its library. */
    private @Nullable LocalFormat[] formatsOf(LocalTableRef aTable) throws IOException {
        // Formats are looked up once per ref and cached in its formats field; later calls return
        // the same array.
        @Nullable LocalFormat[] known = aTable.formats;
        if (known != null) {
            return known;
        }
        DataTableMeta m = aTable.getMetaData();
        LocalFormat[] res = new LocalFormat[m.getColumnCount()];
        LocalLibraryRef lib = aTable.library();
        // A table without a library, and the catalog member itself, get an array of nulls because
        // the loop does not run.
        LocalFormatCatalog c = lib != null && !LocalFormatCatalog.MEMBER.equalsIgnoreCase(aTable.getName()) ? catalogOf(lib) : null;
        for (int i = 0; c != null && i < res.length; i++) {
            DataTableColumnMeta col = m.getColumn(i);
            // Text columns look up character formats and all other columns numeric ones, by the
            // column's display format.
            res[i] = c.find(col.getDisplayFormat(), col.getType() == DataValueType.STRING);
        }
        aTable.formats = res;
        return res;
    }

    @Override
    public Stream<IFormatRef> getFormats(IFormatCatalogRef aCatalog) {
        return catalog(aCatalog).formats().stream().map(IFormatRef.class::cast);
    }

    @Override
    public Stream<@Nullable IFormatRef> getFormats(IDataTableRef aTable) throws IOException {
        return Arrays.stream(formatsOf(ref(aTable)));
    }

    @Override
    public @Nullable IFormatRef getFormat(IDataTableRef aTable, int aColumn) throws IOException {
        // An index outside the columns throws ArrayIndexOutOfBoundsException.
        return formatsOf(ref(aTable))[aColumn];
    }

    @Override
    public @Nullable IFormatRef getFormat(IDataTableRef aTable, String aColumn) throws IOException {
        int c = aTable.getMetaData().getColumnIndex(aColumn);
        // An unknown column name gives no format instead of an error.
        return c < 0 ? null : getFormat(aTable, c);
    }

    @Override
    public @Nullable IFormatRef getFormat(IFormatCatalogRef aCatalog, String aName, DataValueType aType) {
        // Text values look up character formats; every other type looks up numeric ones.
        return catalog(aCatalog).find(aName, aType == DataValueType.STRING);
    }

    @Override
    public Stream<String> getFormatKeys(IFormatRef aFormat) {
        // The keys are the start values of the entries, each once; a range entry contributes only
        // its start.
        return format(aFormat).entries().stream().map(LocalFormat.Entry::start).distinct();
    }

    @Override
    public UnmappedValues getUnmappedFormatValues(IDataTableRef aTable, int aColumn, int aLimit) throws IOException {
        LocalTableRef r = ref(aTable);
        // Collects distinct non-missing values without a label, as strings in sorted order;
        // without a format, every such value is unmapped. Collection stops at aLimit + 1 values
        // and returns the first aLimit with the truncated flag: with limit 2 and values C, A, B
        // the set reaches A, B, C, and A, B is returned as truncated.
        LocalFormat f = formatsOf(r)[aColumn];
        TreeSet<String> res = new TreeSet<>();
        LocalTable v = r.view();
        for (long i = 0; i < v.getRowCount(); i++) {
            IDataValue val = v.getDataValue(i, aColumn);
            if (!val.isMissingOrInvalid() && (f == null || f.label(val) == null)) {
                res.add(val.getValueAsString());
                if (res.size() > aLimit) {
                    return new UnmappedValues(List.copyOf(res.headSet(res.last())), true);
                }
            }
        }
        return new UnmappedValues(List.copyOf(res), false);
    }

    // --- export ---

    @Override
    public void exportDataTable(IDataTableRef aTable, FileInfo aFileInfo, Map<Property, String> aProperties, Path aFile,
            @Nullable IExportProgressListener aListener, int... aColumns) throws IOException {
        // Editable tables export the state given by forExport; other tables export their current
        // view.
        export(aTable instanceof EditableTableRef e ? e.forExport() : ref(aTable), aFileInfo, aProperties, aFile, aListener,
                aColumns, null);
    }

    @Override
    public void exportDataTable(IDataTableRef aTable, FileInfo aFileInfo, Map<Property, String> aProperties, Path aFile,
            @Nullable IExportProgressListener aListener, @Nullable ExpandOptions aExpandOptions) throws IOException {
        export(aTable instanceof EditableTableRef e ? e.forExport() : ref(aTable), aFileInfo, aProperties, aFile, aListener,
                null, aExpandOptions);
    }

    /** Writes the view's rows, the given columns in the given order, each row once per copy to expand to. */
    private void export(LocalTableRef aTable, FileInfo aFileInfo, Map<Property, String> aProperties, Path aFile,
            @Nullable IExportProgressListener aListener, int @Nullable [] aColumns, @Nullable ExpandOptions aExpand)
            throws IOException {
        // Only the built-in codecs can write; a provider type fails before any event is fired.
        TableCodec codec = codecs.get(aFileInfo);
        if (codec == null) {
            throw new IOException("The local engine cannot write " + aFileInfo.getDescription() + ".");
        }
        LocalTable v = aTable.view();
        DataTableMeta m = v.getMetaData();
        int[] cols = aColumns == null || aColumns.length == 0 ? IntStream.range(0, m.getColumnCount()).toArray() : aColumns;
        // Each copy writes every row again, and total counts all copies: 50 rows with factor 3
        // give 150.
        int copies = aExpand != null ? aExpand.factor() : 1;
        long total = v.getRowCount() * copies;
        exportEvent(aListener, ExportProgressEvent.EventType.EXPORT_STARTED, 0, total);
        try {
            int id = -1;
            if (aExpand != null) {
                // The ID column must be among the exported columns and be text, since copies
                // append to its value. id is its position in the exported row, not in the table.
                int c = m.getColumnIndex(aExpand.idColumnName());
                id = IntStream.range(0, cols.length).filter(i -> cols[i] == c).findFirst().orElse(-1);
                if (id < 0 || m.getColumn(c).getType() != DataValueType.STRING) {
                    throw new IOException("The ID column " + aExpand.idColumnName() + " is no exported text column.");
                }
            }
            List<DataTableColumnMeta> metas = new ArrayList<>();
            for (int c : cols) {
                metas.add(m.getColumn(c));
            }
            exportEvent(aListener, ExportProgressEvent.EventType.METADATA_EXPORTED, 0, total);
            // All rows, every copy included, are built in memory before the codec writes anything.
            List<IDataValue[]> rows = new ArrayList<>();
            for (int k = 0; k < copies; k++) {
                for (long r = 0; r < v.getRowCount(); r++) {
                    IDataValue[] row = new IDataValue[cols.length];
                    for (int i = 0; i < cols.length; i++) {
                        row[i] = v.getDataValue(r, cols[i]);
                    }
                    // The first copy keeps its IDs; copy k appends -k, so with factor 3, S01 is
                    // followed by S01-1 and S01-2.
                    if (k > 0) {
                        row[id] = new DataValueString(row[id].getValueAsString() + "-" + k);
                    }
                    rows.add(row);
                }
            }
            // A blank member name falls back to the table's name. Append is off unless the
            // property reads true, ignoring case, since Boolean.parseBoolean gives false for null.
            String member = aProperties.get(XPT_MEMBER_NAME);
            codec.write(new LocalTableData(member == null || member.isBlank() ? aTable.getName() : member.strip(), m.getLabel(),
                    metas, rows), aFile, Boolean.parseBoolean(aProperties.get(XPT_APPEND)));
            // Rows are reported once, after the write, as all done.
            exportEvent(aListener, ExportProgressEvent.EventType.ROW_EXPORTED, total, total);
            exportEvent(aListener, ExportProgressEvent.EventType.EXPORT_DONE, total, total);
        } catch (IOException | RuntimeException ex) {
            if (aListener != null && !(ex instanceof InterruptedIOException)) {
                // The failure event reports 0 rows; an interruption is rethrown without it.
                aListener.progressUpdate(new ExportProgressEvent(ExportProgressEvent.EventType.EXPORT_FAILED, 0, total));
            }
            throw ex;
        }
    }

    private static void exportEvent(@Nullable IExportProgressListener aListener, ExportProgressEvent.EventType aType,
            long aRows, long aTotal) throws InterruptedIOException {
        IExportProgressListener.fireOrAbort(aListener, new ExportProgressEvent(aType, aRows, aTotal));
    }

    // --- table tools (LocalTools) ---

    @Override
    public IDataTableRef frequencyTable(IDataTableRef aTable, String @Nullable [] aByColumns, String[] aColumns)
            throws IOException {
        return tools.frequencyTable(aTable, aByColumns, aColumns);
    }

    @Override
    public IDataTableRef descriptiveTable(IDataTableRef aTable, String @Nullable [] aByColumns, String[] aColumns)
            throws IOException {
        // The overload without a listener passes null.
        return tools.descriptiveTable(aTable, aByColumns, null, aColumns);
    }

    @Override
    public IDataTableRef descriptiveTable(IDataTableRef aTable, String @Nullable [] aByColumns,
            @Nullable ILoadingProgressListener aListener, String[] aColumns) throws IOException {
        return tools.descriptiveTable(aTable, aByColumns, aListener, aColumns);
    }

    @Override
    public IDataTableRef transposeDataTable(IDataTableRef aTable, String[] aByColumns, String aTransposeKey,
            @Nullable String aLabel, String aPrimaryValue, String @Nullable [] aSecondaryValues) throws IOException {
        return tools.transposeDataTable(aTable, aByColumns, aTransposeKey, aLabel, aPrimaryValue, aSecondaryValues);
    }

    @Override
    public IDataTableRef mergeKeyTable(IDataTableRef aTable, IDataTableRef aKeyTable, String[] aByColumns,
            @Nullable ILoadingProgressListener aListener) throws IOException {
        return tools.mergeKeyTable(aTable, aKeyTable, aByColumns, aListener);
    }

    @Override
    public IDataTableRef mergeSupplementalVariables(IDataTableRef aTable) throws IOException {
        return tools.mergeSupplementalVariables(aTable, false);
    }

    @Override
    public IDataTableRef mergeSupplementalDmVariables(IDataTableRef aTable) throws IOException {
        // The flag selects the DM variant of the same merge.
        return tools.mergeSupplementalVariables(aTable, true);
    }

    @Override
    public IDataTableRef mergeRelrecRelationships(IDataTableRef aTable, RelrecMergeSpec aSpec) throws IOException {
        return tools.mergeRelrecRelationships(aTable, aSpec);
    }

    @Override
    public MergeStandard getMergeStandardOfTable(IDataTableRef aTable) throws IOException {
        return tools.getMergeStandardOfTable(aTable);
    }

    @Override
    public IDataTableRef compareTables(IDataTableRef aTable, IDataTableRef aOther, String[] aKeyColumns,
            double aNumericTolerance) throws IOException {
        return tools.compareTables(aTable, aOther, aKeyColumns, aNumericTolerance);
    }

    @Override
    public @Nullable EditLayer getEditLayer(IDataTableRef aTable) {
        return tools.getEditLayer(aTable);
    }

    /** An editable table over all rows of {@code aTable}, with an empty edit layer. */
    @Override
    public IDataTableRef makeEditable(IDataTableRef aTable) {
        return tools.makeEditable(aTable);
    }

    @Override
    public IDataTableRef executeSql(IDataTableLibraryRef aLibrary, String aSql) throws IOException {
        return tools.executeSql(aLibrary, aSql);
    }

    // --- validation reports, checks, metadata, dictionaries (LocalReports) ---

    @Override
    public @Nullable MemberFindingReport getFindings(ILibraryMemberRef aMember) throws IOException {
        return reports.getFindings(aMember);
    }

    @Override
    public boolean hasFinding(ILibraryMemberRef aMember) {
        return reports.hasFinding(aMember);
    }

    @Override
    public void attachReport(IDataTableLibraryRef aLibrary, URI aReport, @Nullable FileInfo aFileInfo)
            throws IOException {
        reports.attachReport(aLibrary, aReport, aFileInfo);
    }

    @Override
    public IDataTableRef getReportAsTable(IDataTableLibraryRef aLibrary) throws IOException {
        return reports.getReportAsTable(aLibrary);
    }

    @Override
    public IDataTableRef getReportPartAsTable(IDataTableLibraryRef aLibrary, ReportPart aPart) throws IOException {
        return reports.getReportPartAsTable(aLibrary, aPart);
    }

    @Override
    public @Nullable ValidationRunSummary getReportSummary(IDataTableLibraryRef aLibrary) throws IOException {
        return reports.getReportSummary(aLibrary);
    }

    @Override
    public List<Property> getCoreCheckProperties(IDataTableLibraryRef aLibrary) throws IOException {
        return reports.getCoreCheckProperties(aLibrary);
    }

    @Override
    public List<LabeledOption> getCoreCheckRuleOptions(IDataTableLibraryRef aLibrary, Map<Property, String> aValues)
            throws IOException {
        // Each option list is requested from LocalReports by its key, such as rules or packages.
        return reports.getCoreCheckOptions("rules", aLibrary, aValues);
    }

    @Override
    public List<LabeledOption> getCoreCheckPackageOptions(IDataTableLibraryRef aLibrary, Map<Property, String> aValues)
            throws IOException {
        return reports.getCoreCheckOptions("packages", aLibrary, aValues);
    }

    @Override
    public List<LabeledOption> getCoreCheckTableOptions(IDataTableLibraryRef aLibrary, Map<Property, String> aValues)
            throws IOException {
        return reports.getCoreCheckOptions("tables", aLibrary, aValues);
    }

    @Override
    public List<LabeledOption> getCoreCheckCtPackageOptions(IDataTableLibraryRef aLibrary,
            Map<Property, String> aValues) throws IOException {
        return reports.getCoreCheckOptions("ctPackages", aLibrary, aValues);
    }

    @Override
    public List<LabeledOption> getCoreCheckMetadataProductOptions(IDataTableLibraryRef aLibrary,
            Map<Property, String> aValues) throws IOException {
        return reports.getCoreCheckOptions("metadataProducts", aLibrary, aValues);
    }

    @Override
    public void runCoreCheck(IDataTableLibraryRef aLibrary, Map<Property, String> aValues,
            @Nullable ILoadingProgressListener aListener) throws IOException {
        reports.runCoreCheck(aLibrary, aValues, aListener);
    }

    @Override
    public boolean supportsDefineCheck(IDataTableLibraryRef aLibrary) {
        return reports.supportsDefineCheck(aLibrary);
    }

    @Override
    public List<Property> getDefineCheckProperties(IDataTableLibraryRef aLibrary) throws IOException {
        return reports.getDefineCheckProperties(aLibrary);
    }

    @Override
    public void runDefineCheck(IDataTableLibraryRef aLibrary, Map<Property, String> aValues) throws IOException {
        reports.runDefineCheck(aLibrary, aValues);
    }

    @Override
    public DefineExportPlan planDefineExport(IDataTableLibraryRef aLibrary, FileInfo aFormat) throws IOException {
        return reports.planDefineExport(aLibrary, aFormat);
    }

    @Override
    public DefineWriteResult writeDefine(IDataTableLibraryRef aLibrary, List<String> aDatasetNames, Path aOutputDir,
            FileInfo aFormat, String aTimestamp) throws IOException {
        return reports.writeDefine(aLibrary, aDatasetNames, aOutputDir, aFormat, aTimestamp);
    }

    @Override
    public IDataTableRef getMetadataAsTable(IDataTableLibraryRef aLibrary) throws IOException {
        return reports.getMetadataAsTable(aLibrary);
    }

    @Override
    public @Nullable Path getMetadataStoreFile() {
        return reports.getMetadataStoreFile();
    }

    @Override
    public List<DictionaryType> getDictionaryTypes() {
        return reports.getDictionaryTypes();
    }

    @Override
    public Map<String, String> getDictionarySelectedVersions(Path aStore) {
        return reports.getDictionarySelectedVersions(aStore);
    }

    @Override
    public List<String> getDictionaryInstalledVersions(Path aStore, String aTypeId) {
        return reports.getDictionaryInstalledVersions(aStore, aTypeId);
    }

    // --- database ---

    @Override
    public Optional<IDatabaseConnectSupport> getDatabaseConnectSupport() {
        // The same database support that opens database URIs and supplies database libraries is
        // offered to callers.
        return Optional.of(database);
    }
}

/*
 * Exposes a define.xml file as a data table library. The provider parses the file once into a
 * DefineLibrary that holds its path, data sets and code lists; each data set then becomes a
 * DefineMember whose columns come from the parsed define and whose data file lies in the same
 * directory as the define.xml. The shared PROVIDER handles every URI, and member and column
 * requests cast back to these two types, so they only accept objects it created.
 */
package net.ralsania.datatable.manager.local.core;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.impl.library.AbstractDataTableLibrary;
import net.ralsania.datatable.impl.library.AbstractLibraryProvider;
import net.ralsania.datatable.impl.library.AbstractLibrarySupplier;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.library.IDataTableLibrary;
import net.ralsania.datatable.library.ILibraryMember;
import net.ralsania.datatable.library.ILibraryProvider;

import org.jspecify.annotations.Nullable;

/**
 * Opens a define.xml as a library: one member per data set, with the define's labels and
 * variables; a member's rows come from its {@code def:leaf} file next to the define.xml. Its
 * CodeLists are the library's formats.
 */
public final class DefineLibrarySupplier extends AbstractLibrarySupplier {
    /**
     * Matches file names starting with "define" and ending in ".xml", ignoring case, such as
     * "Define.XML".
     */
    public static final FileInfo FI_DEFINE =
            new FileInfo("3f0c8a51-7d2e-4b96-a1c4-5e8d9b2f6a07", "Define-XML", "xml", "(?i)define.*\\.xml");

    public DefineLibrarySupplier() {
        super(List.of(FI_DEFINE));
    }

    @Override
    public ILibraryProvider getProvider(URI aUri, @Nullable FileInfo aFileInfo) {
        return PROVIDER;
    }

    /** An opened define.xml. */
    static final class DefineLibrary extends AbstractDataTableLibrary {
        final Path file;
        final List<DefineXml.Dataset> datasets;
        final List<DefineXml.CodeList> codeLists;

        DefineLibrary(String aName, URI aUri, Path aFile, DefineXml.Define aDefine) {
            super(aName, "Define-XML", aUri);
            file = aFile;
            datasets = aDefine.datasets();
            codeLists = aDefine.codeLists();
        }

        @Override
        public String getType() {
            return "Define-XML";
        }

        @Override
        public FileInfo getFileInfo() {
            return FI_DEFINE;
        }
    }

    record DefineMember(DefineLibrary library, DefineXml.Dataset dataset) implements ILibraryMember {
        @Override
        public String getName() {
            return dataset.name();
        }

        @Override
        public String getLabel() {
            return dataset.label();
        }

        @Override
        public URI getUri() {
            return dataFile().toUri();
        }

        Path dataFile() {
            // Without a leaf the file name comes from the data set name: "DM" becomes "dm.xpt",
            // resolved in the define.xml's directory.
            String leaf = dataset.leaf() != null ? dataset.leaf() : dataset.name().toLowerCase() + ".xpt";
            return library.file.resolveSibling(leaf);
        }

        @Override
        public FileInfo getFileInfo() {
            // The format is picked from the data file's name among transport and CSV files; any
            // other name is treated as transport.
            FileInfo fi = FileInfo.findByFileName(dataFile().getFileName().toString(),
                    List.of(CoreLocalDataTableManager.FI_XPT, CoreLocalDataTableManager.FI_CSV));
            return fi != null ? fi : CoreLocalDataTableManager.FI_XPT;
        }
    }

    /**
     * Holds no state of its own, so the one instance serves every URI and library.
     */
    private static final ILibraryProvider PROVIDER = new AbstractLibraryProvider() {
        @Override
        public List<FileInfo> getSupportedFileInfos() {
            return List.of(FI_DEFINE);
        }

        @Override
        public List<Property> getProviderProperties(URI aUri, @Nullable FileInfo aFileInfo) {
            return List.of(ILibraryProvider.libraryNameProperty(aUri, aFileInfo, "Define"));
        }

        @Override
        public IDataTableLibrary provide(URI aUri, @Nullable FileInfo aFileInfo) throws IOException {
            // Same as the three-argument form with no properties, so the library name falls back
            // to what the URI and default give.
            return provide(aUri, aFileInfo, Map.of());
        }

        @Override
        public IDataTableLibrary provide(URI aUri, @Nullable FileInfo aFileInfo, Map<Property, String> aProperties)
                throws IOException {
            // Path.of needs a URI whose file system is installed, such as a file URI; the whole
            // define is parsed here, before the library exists.
            Path file = Path.of(aUri);
            return new DefineLibrary(ILibraryProvider.resolveLibraryName(aUri, FI_DEFINE, aProperties, "Define"), aUri,
                    file, DefineXml.read(file));
        }

        @Override
        public Stream<? extends ILibraryMember> provideLibraryMembers(IDataTableLibrary aLibrary) {
            // Only libraries made by this provider are accepted; any other library fails the cast.
            DefineLibrary l = (DefineLibrary) aLibrary;
            return l.datasets.stream().map(ds -> new DefineMember(l, ds));
        }

        @Override
        public Stream<? extends DataTableColumnMeta> provideLibraryMemberColumns(ILibraryMember aMember) {
            // Columns are built from the define's variable list, so listing them does not open the
            // data file.
            return DefineXml.columns(((DefineMember) aMember).dataset()).stream();
        }
    };
}

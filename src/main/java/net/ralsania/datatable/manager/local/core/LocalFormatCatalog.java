package net.ralsania.datatable.manager.local.core;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.dictionary.DictionaryInstaller;
import net.ralsania.datatable.dictionary.DictionaryType;
import net.ralsania.datatable.dictionary.DictionaryStoreLocator;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IFormatCatalogRef;

import org.jspecify.annotations.Nullable;

/**
 * The formats of a library, read from its {@value #MEMBER} member: a table shaped like the output
 * of SAS {@code PROC FORMAT CNTLOUT=} with the columns FMTNAME, START, LABEL and optionally END
 * and TYPE ({@code C} marks a character format, named with a leading {@code $}); or the CodeLists
 * of a Define-XML library.
 */
final class LocalFormatCatalog implements IFormatCatalogRef {
    static final String MEMBER = "FORMATS";

    private final LocalLibraryRef library;
    private final Map<String, LocalFormat> formats = new LinkedHashMap<>();

    private LocalFormatCatalog(LocalLibraryRef aLibrary) {
        library = aLibrary;
    }

    /** The catalog in {@code aTable}, {@code null} when the table has not the shape of one. */
    static @Nullable LocalFormatCatalog of(LocalLibraryRef aLibrary, IDataTable aTable) {
        DataTableMeta m = aTable.getMetaData();
        int name = m.getColumnIndex("FMTNAME");
        int start = m.getColumnIndex("START");
        int label = m.getColumnIndex("LABEL");
        int end = m.getColumnIndex("END");
        int type = m.getColumnIndex("TYPE");
        // FMTNAME, START and LABEL are required. END and TYPE are optional and stay -1 when
        // absent.
        if (name < 0 || start < 0 || label < 0) {
            return null;
        }
        LocalFormatCatalog c = new LocalFormatCatalog(aLibrary);
        Map<String, List<LocalFormat.Entry>> entries = new LinkedHashMap<>();
        for (long r = 0; r < aTable.getRowCount(); r++) {
            // Names are upper-cased so that they match the keys formatName produces for display
            // formats.
            String n = aTable.getDataValue(r, name).getValueAsString().strip().toUpperCase(Locale.ROOT);
            // With TYPE "C", a row named "SEX" is stored as "$SEX". A name that already starts
            // with "$" is left as it is.
            if (type >= 0 && aTable.getDataValue(r, type).getValueAsString().strip().equalsIgnoreCase("C")
                    && !n.startsWith("$")) {
                n = "$" + n;
            }
            String s = aTable.getDataValue(r, start).getValueAsString().strip();
            // With no END column, or a blank END, the entry is a single value with end equal to
            // start.
            String e = end >= 0 ? aTable.getDataValue(r, end).getValueAsString().strip() : s;
            // Rows are grouped by format name in order of first appearance. Row order is kept
            // inside each format, and label() relies on that order for first match.
            entries.computeIfAbsent(n, k -> new ArrayList<>())
                    .add(new LocalFormat.Entry(s, e.isEmpty() ? s : e, aTable.getDataValue(r, label).getValueAsString()));
        }
        // Table formats carry no meta, so their getLabel() is null.
        entries.forEach((n, es) -> c.formats.put(n, new LocalFormat(c, n, List.copyOf(es), Map.of())));
        return c;
    }

    /** The catalog of a Define-XML library: a format per CodeList, named by its OID; a dictionary's tells whether the store holds it. */
    static LocalFormatCatalog of(LocalLibraryRef aLibrary, List<DefineXml.CodeList> aCodeLists) {
        LocalFormatCatalog c = new LocalFormatCatalog(aLibrary);
        // When no dictionary store is configured, every recognised dictionary is marked "no".
        Path store = DictionaryStoreLocator.configuredStore();
        for (DefineXml.CodeList cl : aCodeLists) {
            Map<String, String> meta = new LinkedHashMap<>(cl.meta());
            String dictionary = meta.get("dictionary");
            String version = meta.get("dictionaryVersion");
            // A CodeList with no dictionary matches no type and gets no "dictionaryInstalled" key.
            for (DictionaryType t : DictionaryInstaller.TYPES) {
                if (t.id().equalsIgnoreCase(dictionary) || t.label().equalsIgnoreCase(dictionary)) {
                    boolean installed = store != null && DictionaryInstaller.installedVersions(store, t.id()).stream()
                            .anyMatch(v -> version == null || v.equals(version));
                    meta.put("dictionaryInstalled", installed ? "yes" : "no");
                }
            }
            // The key is normalised with formatName while the format keeps the raw OID as its
            // name. A later CodeList with the same key replaces the earlier one.
            c.formats.put(LocalFormat.formatName(cl.oid()), new LocalFormat(c, cl.oid(), cl.entries(), meta));
        }
        return c;
    }

    /** The format a display format names; a character column also finds it without the {@code $}. */
    @Nullable LocalFormat find(@Nullable String aDisplayFormat, boolean aCharacter) {
        if (aDisplayFormat == null || aDisplayFormat.isBlank()) {
            return null;
        }
        String n = LocalFormat.formatName(aDisplayFormat);
        LocalFormat f = formats.get(n);
        // The "$" retry is only for character columns and only when the name has no "$" already.
        // An exact hit always wins.
        return f == null && aCharacter && !n.startsWith("$") ? formats.get("$" + n) : f;
    }

    List<LocalFormat> formats() {
        // Returns a snapshot, so later puts do not show in a list already handed out.
        return List.copyOf(formats.values());
    }

    @Override
    public IDataTableManager getManager() {
        return library.getManager();
    }

    @Override
    public String getName() {
        return MEMBER;
    }

    @Override
    public String toString() {
        return MEMBER;
    }
}

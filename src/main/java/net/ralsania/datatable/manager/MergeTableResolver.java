package net.ralsania.datatable.manager;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.io.MergeTableNaming;

import org.jspecify.annotations.Nullable;

/**
 * Finds the table to merge into a table by subject: ADSL for an ADaM table, DM for an SDTM table.
 * The merge table is looked up in the table's library, else beside the table's file.
 */
public final class MergeTableResolver {

    private static final List<String> BY_COLUMNS = List.of("STUDYID", "USUBJID");

    private final DataTableMeta meta;
    private final @Nullable ILibraryMemberRef member;

    public MergeTableResolver(DataTableMeta aMeta, @Nullable ILibraryMemberRef aMember) {
        meta = aMeta;
        member = aMember;
    }

    /** Whether the table has the subject columns to merge by. */
    public boolean hasMergeColumns() {
        // Both columns must exist; a table with only USUBJID yields one name and cannot be merged.
        return getDefaultByColumns().size() == BY_COLUMNS.size();
    }

    /** The subject columns of the table, in the table's spelling. */
    public List<String> getDefaultByColumns() {
        // Order follows BY_COLUMNS; columns the table lacks are dropped without error.
        return BY_COLUMNS.stream().map(meta::getOptionalColumn)
                .flatMap(c -> c == null ? Stream.empty() : Stream.of(c))
                .map(DataTableColumnMeta::getName).toList();
    }

    /** ADSL for an ADaM table (name AD..), DM otherwise. */
    public String determineMergeTableName() {
        // A null table name counts as empty and so resolves to DM.
        String name = meta.getName() == null ? "" : meta.getName().toUpperCase(Locale.ROOT);
        // ADSL is itself an AD table but must not merge with itself: ADAE gives ADSL, ADSL gives
        // DM, AE gives DM.
        return name.startsWith("AD") && !name.equals("ADSL") ? "ADSL" : "DM";
    }

    /** The library of the table, or null if the table is not a library member. */
    public @Nullable IDataTableLibraryRef getLibraryRef() throws IOException {
        return member == null ? null : member.getManager().getLibraryRef(member);
    }

    /** The member of the table's library with the given name (case ignored), or null. */
    public @Nullable ILibraryMemberRef resolveLibraryMember(String aName) throws IOException {
        IDataTableLibraryRef lib = getLibraryRef();
        if (lib == null) {
            return null;
        }
        // With names differing only by case, the first member listed wins.
        return lib.getManager().getLibraryMembers(lib).filter(m -> aName.equalsIgnoreCase(m.getName()))
                .findFirst().orElse(null);
    }

    /** The URI of the merge table: the library member's, else the sibling file's; null if neither. */
    public @Nullable URI resolveUri(String aName) throws IOException {
        ILibraryMemberRef m = resolveLibraryMember(aName);
        if (m != null) {
            // A library member takes precedence over a sibling file of the same name.
            return URI.create(m.getUri());
        }
        URI tableUri = meta.getTableURI();
        // Null when the table is neither a library member with that name nor has a file URI.
        return tableUri == null ? null : MergeTableNaming.sibling(tableUri, aName);
    }
}

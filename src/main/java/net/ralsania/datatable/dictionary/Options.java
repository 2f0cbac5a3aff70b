package net.ralsania.datatable.dictionary;

/**
 * Options of an install run.
 *
 * @param setDefault    make each newly installed version the one runs select
 * @param skipInstalled leave installed versions (folder) or dictionaries (download) untouched
 * @param dryRun        check and report only, write nothing
 */
public record Options(boolean setDefault, boolean skipInstalled, boolean dryRun) {
}

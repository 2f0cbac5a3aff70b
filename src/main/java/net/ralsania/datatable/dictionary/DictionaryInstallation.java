package net.ralsania.datatable.dictionary;

import org.jspecify.annotations.Nullable;

/**
 * One installed version of a dictionary, from its install record.
 *
 * @param source            where it was installed from, {@code null} when not recorded
 * @param predatesDecodes   installed in house format 1, which has no decoded label columns
 * @param reinstallEligible the recorded source still exists, so it can be installed again from it
 */
public record DictionaryInstallation(String version, @Nullable String source, boolean predatesDecodes,
    boolean reinstallEligible) {
}

/*
 * Names the capabilities a manager may offer and answers for through isSupported. The constants
 * carry no data, so a caller can test one before using the manager methods of that capability.
 */
package net.ralsania.datatable.manager;

/**
 * Capabilities a manager may offer; see {@link IDataTableManager#isSupported(Feature)}.
 */
public enum Feature {
    OPEN_FILES,
    EXPORT,
    FORMAT_CATALOGS,
    UNMAPPED_VALUES,
    LIBRARY_RENAME,
    LIBRARY_MEMORY_LOCK,
    INTERRUPTIBLE_READS,
    SEQUENTIAL_READS,
    FREQUENCY_TABLE,
    DESCRIPTIVE_TABLE,
    TRANSPOSE,
    MERGE,
    COMPARE,
    EDIT,
    SQL,
    VALIDATION_REPORTS,
    VALIDATION_REPORT_DETAILS,
    CORE_CHECK,
    DEFINE_CHECK,
    DICTIONARIES,
    DICTIONARY_FORMATS,
    METADATA_CACHE_SEED,
    DATABASE_CONNECT,
    USER_TABLE_KEY
}

package net.ralsania.datatable.manager.database;

/**
 * A JDBC driver of the download catalogue.
 */
public record JdbcDriverEntry(String id, String dialect, String displayName, String version, String licenceName,
        String licenceUrl, long sizeBytes) {
}

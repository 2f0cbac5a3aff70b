package net.ralsania.datatable.manager.database;

import java.nio.file.Path;

/**
 * A JDBC driver installed in the driver store.
 */
public record InstalledJdbcDriver(String id, String dialect, String version, String driverClass, Path directory,
        boolean fromCatalogue) {
}

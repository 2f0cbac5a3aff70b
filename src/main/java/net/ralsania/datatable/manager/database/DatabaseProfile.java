package net.ralsania.datatable.manager.database;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * A saved database connection: JDBC URL, dialect, user and driver choice.
 */
public record DatabaseProfile(String id, String name, String dialect, String url, @Nullable String user,
        Map<String, String> driverProperties, @Nullable String driverId, boolean consistentSnapshot) {
}

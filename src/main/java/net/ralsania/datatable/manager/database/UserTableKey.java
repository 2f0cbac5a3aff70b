package net.ralsania.datatable.manager.database;

import java.time.Instant;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Key columns a user marked for a database table, and when they were last verified unique.
 */
public record UserTableKey(List<String> columns, boolean isVerifiedUnique, @Nullable Instant checkedAt) {
}

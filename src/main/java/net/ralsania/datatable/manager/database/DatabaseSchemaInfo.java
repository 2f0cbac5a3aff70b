package net.ralsania.datatable.manager.database;

import java.net.URI;

/**
 * A schema the database user sees; {@code uri} opens it as a library.
 */
public record DatabaseSchemaInfo(String name, URI uri) {
}

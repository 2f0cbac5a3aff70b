/*
 * Reads a reduced activity record: uid, name and library name as optional strings, and the
 * is_data_collected and is_request_final flags as Optional<Boolean> via getBoolean.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface CompactActivityForSelection extends ApiResource {

  default Optional<String> uid() {
    return getString("uid");
  }

  default Optional<String> name() {
    return getString("name");
  }

  default Optional<String> libraryName() {
    return getString("library_name");
  }

  default Optional<Boolean> isDataCollected() {
    return getBoolean("is_data_collected");
  }

  default Optional<Boolean> isRequestFinal() {
    return getBoolean("is_request_final");
  }
}

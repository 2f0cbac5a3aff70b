/*
 * Reads the pkg_scope and pkg_nm keys of a package record as optional strings from the underlying
 * ApiResource.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface CDISCCTPkg extends ApiResource {

  default Optional<String> pkgScope() {
    return getString("pkg_scope");
  }

  default Optional<String> pkgNm() {
    return getString("pkg_nm");
  }
}

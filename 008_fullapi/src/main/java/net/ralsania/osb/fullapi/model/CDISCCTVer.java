/*
 * Reads a version record's ct_scope, ct_ver and pkg_nm keys as optional strings; all three keys
 * also appear on CDISCCTList and CDISCCTVal.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface CDISCCTVer extends ApiResource {

  default Optional<String> ctScope() {
    return getString("ct_scope");
  }

  default Optional<String> ctVer() {
    return getString("ct_ver");
  }

  default Optional<String> pkgNm() {
    return getString("pkg_nm");
  }
}

/*
 * Reads a value record with every field as an optional string. It shares the ct_cd_list_submval
 * key with CDISCCTList, and ct_scope, ct_ver and pkg_nm with CDISCCTVer.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface CDISCCTVal extends ApiResource {

  default Optional<String> ctCd() {
    return getString("ct_cd");
  }

  default Optional<String> ctCdListSubmval() {
    return getString("ct_cd_list_submval");
  }

  default Optional<String> ctScope() {
    return getString("ct_scope");
  }

  default Optional<String> ctSubmval() {
    return getString("ct_submval");
  }

  default Optional<String> ctVer() {
    return getString("ct_ver");
  }

  default Optional<String> definition() {
    return getString("definition");
  }

  default Optional<String> nciPrefTerm() {
    return getString("nci_pref_term");
  }

  default Optional<String> pkgNm() {
    return getString("pkg_nm");
  }

  default Optional<String> synonyms() {
    return getString("synonyms");
  }
}

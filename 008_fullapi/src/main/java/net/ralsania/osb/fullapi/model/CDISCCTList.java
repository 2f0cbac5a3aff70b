/*
 * Reads a list record whose fields all come back as optional strings under abbreviated snake_case
 * keys. It shares ct_scope, ct_ver and pkg_nm with CDISCCTVer, and ct_cd_list_submval with
 * CDISCCTVal.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface CDISCCTList extends ApiResource {

  default Optional<String> ctCdListCd() {
    return getString("ct_cd_list_cd");
  }

  /**
   * Returned as a string rather than a Boolean, unlike extensible() in CTCodelistAttributes, so
   * callers must interpret the text themselves.
   */
  default Optional<String> ctCdListExtensible() {
    return getString("ct_cd_list_extensible");
  }

  default Optional<String> ctCdListNm() {
    return getString("ct_cd_list_nm");
  }

  default Optional<String> ctCdListSubmval() {
    return getString("ct_cd_list_submval");
  }

  default Optional<String> ctScope() {
    return getString("ct_scope");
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

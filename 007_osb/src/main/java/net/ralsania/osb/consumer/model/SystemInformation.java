/*
 * Reads the backend's build and deployment metadata from an ApiResource as optional strings: API
 * version, database version and name, build id, commit id and branch name.
 */
package net.ralsania.osb.consumer.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface SystemInformation extends ApiResource {

    default Optional<String> apiVersion() {
        return getString("api_version");
    }

    default Optional<String> dbVersion() {
        return getString("db_version");
    }

    default Optional<String> dbName() {
        return getString("db_name");
    }

    default Optional<String> buildId() {
        return getString("build_id");
    }

    default Optional<String> commitId() {
        return getString("commit_id");
    }

    default Optional<String> branchName() {
        return getString("branch_name");
    }
}

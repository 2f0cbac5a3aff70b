/*
 * Lighter version view returned by OsbPaginatedResponse.studyVersion(). It shares four keys with
 * StudyVersion, drops author and description, and adds retrieved_at.
 */
package net.ralsania.osb.consumer.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface StudyVersionSimple extends ApiResource {
    default Optional<String> versionStatus() {
        return getString("version_status");
    }

    default Optional<String> versionNumber() {
        return getString("version_number");
    }

    default Optional<String> versionStartedAt() {
        return getString("version_started_at");
    }

    default Optional<String> versionEndedAt() {
        return getString("version_ended_at");
    }

    /**
     * retrieved_at is a raw string, and no parsing happens here.
     */
    default Optional<String> retrievedAt() {
        return getString("retrieved_at");
    }
}

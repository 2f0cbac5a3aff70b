/*
 * View of one entry in Study.versions(): status, number, author and description, plus start and
 * end timestamps kept as raw strings.
 */
package net.ralsania.osb.consumer.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface StudyVersion extends ApiResource {
    default Optional<String> versionStatus() {
        return getString("version_status");
    }

    /**
     * version_number is read as a string, not as a number.
     */
    default Optional<String> versionNumber() {
        return getString("version_number");
    }

    default Optional<String> versionStartedAt() {
        return getString("version_started_at");
    }

    default Optional<String> versionEndedAt() {
        return getString("version_ended_at");
    }

    default Optional<String> versionAuthor() {
        return getString("version_author");
    }

    default Optional<String> versionDescription() {
        return getString("version_description");
    }
}

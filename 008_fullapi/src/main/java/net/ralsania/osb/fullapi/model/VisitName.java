/*
 * Presents a visit name resource as typed accessors. Each accessor passes one fixed snake_case key
 * to an inherited ApiResource getter and returns its result, with no state kept between calls.
 * Versioning metadata (start and end date, status, version, change description and author) comes
 * first. The naming fields and a template parameter flag follow.
 */
package net.ralsania.osb.fullapi.model;

import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface VisitName extends ApiResource {

    public default Optional<String> startDate() {
        return getString("start_date");
    }

    public default Optional<String> endDate() {
        return getString("end_date");
    }

    public default Optional<String> status() {
        return getString("status");
    }

    public default Optional<String> version() {
        return getString("version");
    }

    public default Optional<String> changeDescription() {
        return getString("change_description");
    }

    public default Optional<String> authorUsername() {
        return getString("author_username");
    }

    public default Optional<String> uid() {
        return getString("uid");
    }

    public default Optional<String> name() {
        return getString("name");
    }

    /**
     * Reads the separate name_sentence_case key rather than deriving it from name, so the two
     * values can differ.
     */
    public default Optional<String> nameSentenceCase() {
        return getString("name_sentence_case");
    }

    public default Optional<String> definition() {
        return getString("definition");
    }

    public default Optional<String> abbreviation() {
        return getString("abbreviation");
    }

    public default Optional<String> libraryName() {
        return getString("library_name");
    }

    public default Optional<Boolean> templateParameter() {
        return getBoolean("template_parameter");
    }

}

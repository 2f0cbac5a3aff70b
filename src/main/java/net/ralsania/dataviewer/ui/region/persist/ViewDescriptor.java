package net.ralsania.dataviewer.ui.region.persist;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

import org.jspecify.annotations.Nullable;

/**
 * A persisted tab of a region: the view's registered {@code kind} and its id.
 */
@Value
@Builder
@Jacksonized
@JsonIgnoreProperties(ignoreUnknown = true)
public class ViewDescriptor {

    /**
     * Both fields may be null, and unknown JSON properties are ignored.
     */
    @Nullable
    String kind;

    @Nullable
    String id;
}

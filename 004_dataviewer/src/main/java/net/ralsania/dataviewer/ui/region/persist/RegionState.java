package net.ralsania.dataviewer.ui.region.persist;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Builder;
import lombok.Data;
import lombok.extern.jackson.Jacksonized;

/**
 * The persisted state of a region's view stack.
 *
 * <p>This record captures the view descriptors of the region together with the index of the
 * selected view. It is a passive DTO: it stores data but performs no operations on it.
 */
@Data
@Builder
@Jacksonized
@JsonIgnoreProperties(ignoreUnknown = true)
public final class RegionState {

    /**
     * The view descriptors of the region, in order.
     *
     * @return the view descriptors.
     */
    private final List<ViewDescriptor> views;
    /**
     * The persisted index of the selected view.
     *
     * @return the selected index.
     */
    private final int selected;
}

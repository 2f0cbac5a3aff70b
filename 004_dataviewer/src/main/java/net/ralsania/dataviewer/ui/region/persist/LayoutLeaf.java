package net.ralsania.dataviewer.ui.region.persist;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

import net.ralsania.dataviewer.ui.region.RegionRole;

import org.jspecify.annotations.Nullable;

/**
 * Leaf node in a window layout tree. References a container by its
 * stable {@link #getName() name}; the container's hosted tabs are
 * captured separately as a {@link RegionState} keyed by the same name
 * on the {@code WindowLayout}.
 *
 * <p>{@link #getWeight()} is the fraction this leaf occupies within
 * its enclosing split.
 *
 * <p>{@link #getRole()} is the optional {@link RegionRole} this
 * container claims. {@code null} means the container is a free region
 * with no fixed role.
 */
@Value
@Builder
@Jacksonized
@JsonIgnoreProperties(ignoreUnknown = true)
public class LayoutLeaf extends LayoutNode {

    private final String name;

    /**
     * Omitted from JSON when null, so a free region produces no role key at all.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final @Nullable RegionRole role;

    /**
     * Written as a plain double; buildMslNode copies a leaf's weight into the layout model
     * unclamped, unlike a split's weight.
     */
    private final double weight;


    @Override
    public double getWeight() {
        return weight;
    }
}

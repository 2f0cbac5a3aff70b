package net.ralsania.dataviewer.ui.region.persist;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.extern.jackson.Jacksonized;

/**
 * A split node of the persisted layout tree: it holds an ordered list of {@link LayoutNode
 * children} and carries its own {@link LayoutNode#getWeight() relative weight}. A split may itself
 * contain further splits.
 */
@Data
@Builder
@EqualsAndHashCode(callSuper = false)
@Jacksonized
@JsonIgnoreProperties(ignoreUnknown = true)
public final class LayoutSplit extends LayoutNode {

    /**
     * @return the orientation flag of this split.
     */
    private final boolean row;
    /** Relative weight of this node. */
    private final double weight;
    /**
     * The children of this split, in order.
     *
     * @return the child nodes.
     */
    private final List<LayoutNode> children;

    /** {@inheritDoc} */
    @Override
    public double getWeight() {
        // The field shadows nothing in the base type, so this override is what exposes the
        // persisted weight through the base type's getter.
        return weight;
    }
}

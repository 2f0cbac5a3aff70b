package net.ralsania.dataviewer.ui.region.persist;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A node of the persisted window layout tree: a {@link LayoutSplit} or a {@link LayoutLeaf}, told apart in JSON by
 * its {@code type}.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    // These names are the type values written to JSON, so renaming one breaks reading saved
    // layouts.
    @JsonSubTypes.Type(value = LayoutSplit.class, name = "split"),
    @JsonSubTypes.Type(value = LayoutLeaf.class, name = "leaf")
})
public abstract class LayoutNode {

    /** @return the fraction of the enclosing split this node takes */
    public abstract double getWeight();
}

package net.ralsania.datatable.manager;

import java.util.List;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * The RELREC relationships to merge into a table.
 */
@Value
@Builder
public class RelrecMergeSpec {

    /** The relationships to merge. */
    @Singular
    List<Item> relationships;

    /** One relationship: a related domain, optionally limited to one RELID. */
    @Value
    @Builder
    public static class Item {
        /** The related domain (RELREC's RDOMAIN). */
        String rdomain;
        /** The RELID to merge; null for every relationship of the domain. */
        @Nullable String relid;
    }
}

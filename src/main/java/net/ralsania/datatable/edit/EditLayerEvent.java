package net.ralsania.datatable.edit;

/**
 * A change of an {@link EditLayer}.
 *
 * @param type what changed.
 * @param row  the real row index (or synthetic id) concerned; -1 if no single row.
 */
public record EditLayerEvent(Type type, long row) {

    /**
     * Each kind that adds or sets has its own removal kind; CLEARED_ALL has no pair.
     */
    public enum Type {
        CELL_EDIT_SET,
        CELL_EDIT_CLEARED,
        ROW_DELETED,
        ROW_UNDELETED,
        ROW_ADDED,
        ROW_ADD_REMOVED,
        COLUMN_ADDED,
        COLUMN_ADD_REMOVED,
        COLUMN_META_CHANGED,
        CLEARED_ALL
    }
}

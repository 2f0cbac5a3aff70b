package net.ralsania.datatable.edit;

/**
 * Listener for changes of an {@link EditLayer}.
 */
@FunctionalInterface
public interface EditLayerListener {

    /**
     * aEvent.row() is -1 when no single row is concerned, so check it before using it as an index.
     */
    void editLayerChanged(EditLayerEvent aEvent);
}

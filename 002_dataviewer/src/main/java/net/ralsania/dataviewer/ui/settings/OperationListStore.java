package net.ralsania.dataviewer.ui.settings;

/**
 * A store for a LIST-valued setting edited as a BATCH of key-based {@link ListOperation}s:
 * {@link #apply} commits the batch and reports the operations it refused.
 *
 * @param <E> the entry type
 */
public interface OperationListStore<E> {

    /** A refused operation with the store's reason. */
    record Refusal(ListOperation operation, String reason) {}

    /** A current snapshot of the entries. */
    java.util.List<E> read();

    /** The stable key of an entry. */
    String keyOf(final E aEntry);

    /**
     * Applies the batch; the refused operations are returned with their reasons.
     *
     * @throws FieldWriteException when the batch could not be applied
     */
    java.util.List<Refusal> apply(final java.util.List<ListOperation> aOperations) throws FieldWriteException;

    /** The editability of the whole list. */
    default FieldState state() {
        // Unless overridden, the whole list is always editable.
        return FieldState.EDITABLE;
    }

    /**
     * Listens for changes to the list made elsewhere. The default provides no events.
     */
    default void addChangeListener(final Runnable aListener) {
        // no events
    }
}

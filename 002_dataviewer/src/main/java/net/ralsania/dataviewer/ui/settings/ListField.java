package net.ralsania.dataviewer.ui.settings;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;

import org.jspecify.annotations.Nullable;

/**
 * A settings row edited as an operation batch by an {@link OperationListStore}: it SHOWS the
 * stored entries; key-based OPERATIONS ({@link ListOperation}) accumulate in a buffer and are
 * applied on Save. Revert and Undo discard buffered operations; Reset to defaults BUFFERS
 * removal of every stored entry.
 */
public final class ListField<E> extends SettingsField<java.util.List<E>> {

    /**
     * All operation routing (keys, reads, the batch apply) goes through this store; the field
     * keeps no second source of truth beyond the cached snapshot and the buffer.
     */
    private final OperationListStore<E> store;
    private final String entryNoun;

    /** The stored entries, snapshot-cached; refreshed from the store on its change event. */
    private java.util.List<E> current;
    /** The pending batch, applied on Save. */
    private final java.util.List<ListOperation> operations = new ArrayList<>();

    /** Builds the field; it LISTENS to the store so a change made elsewhere is reflected live. */
    public ListField(final String aId, final String aLabel, final FieldKind aKind, final String aEntryNoun,
            final OperationListStore<E> aStore, final Executor aEdt) {
        super(aId, aLabel, aKind);
        store = Objects.requireNonNull(aStore, "store");
        entryNoun = Objects.requireNonNull(aEntryNoun, "entryNoun");
        // Copied so a later mutation of the store's returned list cannot change what this field
        // shows between refreshes.
        current = java.util.List.copyOf(aStore.read());
        // The store may fire from any thread; the refresh is handed to the executor so the
        // snapshot, the buffer and the listeners are touched on the EDT.
        aStore.addChangeListener(() -> aEdt.execute(this::refreshFromStore));
    }

    /** The store backing this field. */
    public OperationListStore<E> store() {
        return store;
    }

    /** The stored entries as last read (unfiltered by the operation buffer). */
    public java.util.List<E> current() {
        return current;
    }

    /** The pending batch (read-only view). */
    public java.util.List<ListOperation> operations() {
        return java.util.Collections.unmodifiableList(operations);
    }

    /** The stable key of an entry of THIS list. */
    public String keyOf(final E aEntry) {
        return store.keyOf(aEntry);
    }

    /** Whether the entry is buffered for removal. */
    public boolean isRemoved(final E aEntry) {
        final String key = keyOf(aEntry);
        // A linear scan per call; shown() calls this once per entry, so showing n entries with m
        // buffered operations costs n times m comparisons.
        return operations.stream().anyMatch(o -> o instanceof ListOperation.Remove r && r.key().equals(key));
    }

    /** The BUFFERED rename for the entry, or {@code null}. */
    public @Nullable String pendingName(final E aEntry) {
        final String key = keyOf(aEntry);
        String name = null;
        // The loop keeps the last match rather than the first; rename() allows only one pending
        // rename per key, so in practice at most one matches.
        for (final ListOperation o : operations) {
            if (o instanceof ListOperation.Rename r && r.key().equals(key)) {
                name = r.newName();
            }
        }
        return name;
    }

    /** The BUFFERED property value for the entry, or {@code null}. */
    public @Nullable Object pendingProperty(final E aEntry, final String aProperty) {
        final String key = keyOf(aEntry);
        Object value = null;
        for (final ListOperation o : operations) {
            if (o instanceof ListOperation.SetProperty s && s.key().equals(key) && s.property().equals(aProperty)) {
                value = s.value();
            }
        }
        return value;
    }

    /** The entries to SHOW: the stored list minus what is buffered for removal. */
    public java.util.List<E> shown() {
        final java.util.List<E> res = new ArrayList<>();
        for (final E e : current) {
            if (!isRemoved(e)) {
                res.add(e);
            }
        }
        return res;
    }

    /** Buffers the removal of the entry, dropping any other buffered operation for it. */
    public void remove(final E aEntry) {
        final String key = keyOf(aEntry);
        // A Remove supersedes renames and property sets for the same key, so after Save the store
        // never sees an edit to an entry it is also removing.
        operations.removeIf(o -> !(o instanceof ListOperation.Remove) && o.key().equals(key));
        add(new ListOperation.Remove(key));
    }

    /** Buffers a rename (one pending rename per entry). */
    public void rename(final E aEntry, final String aNewName) {
        final String key = keyOf(aEntry);
        // Replacing rather than appending keeps one Rename per key; renaming "a" to "b" and then
        // to "c" leaves only the rename to "c".
        operations.removeIf(o -> o instanceof ListOperation.Rename r && r.key().equals(key));
        add(new ListOperation.Rename(key, aNewName));
    }

    /** Buffers a property value (one pending op per entry and property). */
    public void setProperty(final E aEntry, final String aProperty, final Object aValue) {
        final String key = keyOf(aEntry);
        operations.removeIf(o -> o instanceof ListOperation.SetProperty s
                && s.key().equals(key) && s.property().equals(aProperty));
        add(new ListOperation.SetProperty(key, aProperty, aValue));
    }

    /** Drops every buffered operation for the entry without touching the store (the Undo). */
    public void undo(final E aEntry) {
        final String key = keyOf(aEntry);
        // Undo covers every operation kind, including a Remove, so an entry hidden from shown()
        // reappears.
        if (operations.removeIf(o -> o.key().equals(key))) {
            fireChanged();
        }
    }

    private void add(final ListOperation aOperation) {
        // Records compare by value, so buffering an identical operation twice is a no-op and fires
        // no change.
        if (!operations.contains(aOperation)) {
            operations.add(aOperation);
            fireChanged();
        }
    }

    @Override
    public boolean isDirty() {
        return !operations.isEmpty();
    }

    @Override
    public FieldState state() {
        return store.state();
    }

    @Override
    public void revert() {
        operations.clear();
        // Revert also re-reads the store, so a change that arrived without a change event still
        // becomes visible.
        current = java.util.List.copyOf(store.read());
        fireChanged();
    }

    /**
     * BUFFERS the removal of every stored entry (applies on Save); returns the reason when the
     * store is not writable.
     */
    @Override
    public @Nullable String resetToDefault() {
        // A locked, overridden or blocked list buffers nothing; the reason is returned for the
        // caller to show.
        final @Nullable String reason = notWritableReason(state());
        if (reason != null) {
            return reason;
        }
        boolean changed = false;
        // Only entries in the last snapshot are covered; an entry added to the store after that
        // snapshot is not removed by this reset.
        for (final E e : current) {
            final String key = keyOf(e);
            final ListOperation op = new ListOperation.Remove(key);
            // Same rule as remove(): other pending operations for the key are dropped before its
            // Remove is added.
            changed |= operations.removeIf(o -> !(o instanceof ListOperation.Remove)
                    && o.key().equals(key));
            if (!operations.contains(op)) {
                operations.add(op);
                changed = true;
            }
        }
        if (changed) {
            fireChanged();
        }
        return null;
    }

    @Override
    public @Nullable String describeReset() {
        // Counts the entries still shown, so entries already buffered for removal are not counted
        // again; with none left the reset has nothing to describe.
        final int n = shown().size();
        if (n == 0) {
            return null;
        }
        return "removes " + (n == 1 ? "the one " + entryNoun : "all " + n + " " + plural())
                + " listed here when you Save";
    }

    private String plural() {
        // "entry" becomes "entries" but "key" becomes "keys"; any other noun just gets an "s".
        return entryNoun.endsWith("y") && !entryNoun.endsWith("ey")
                ? entryNoun.substring(0, entryNoun.length() - 1) + "ies"
                : entryNoun + "s";
    }

    /** Reloads from the store, pruning buffered operations whose entry has disappeared. */
    @Override
    public void refreshFromStore() {
        final java.util.List<E> live = java.util.List.copyOf(store.read());
        final Set<String> keys = new java.util.HashSet<>();
        for (final E e : live) {
            keys.add(keyOf(e));
        }
        // Record and list equality decide whether anything visible changed, so an identical
        // re-read fires no change.
        boolean changed = !live.equals(current);
        current = live;
        // An operation for a key that no longer exists in the store is dropped, so Save never
        // sends edits for vanished entries.
        if (operations.removeIf(o -> !keys.contains(o.key()))) {
            changed = true;
        }
        if (changed) {
            fireChanged();
        }
    }

    /**
     * Applies the pending batch and keeps only the refused operations buffered (so a Save
     * retries only those). Returns the refused operations with their reasons; an empty list is
     * full success.
     *
     * @throws FieldWriteException if the store fails to apply the batch
     */
    public java.util.List<OperationListStore.Refusal> apply() throws FieldWriteException {
        if (operations.isEmpty()) {
            // With nothing buffered the store is not called at all.
            return java.util.List.of();
        }
        final java.util.List<OperationListStore.Refusal> refused =
                store.apply(java.util.List.copyOf(operations));
        final Set<ListOperation> keep = new java.util.HashSet<>();
        for (final OperationListStore.Refusal r : refused) {
            keep.add(r.operation());
        }
        // Refusals are matched to buffered operations by record equality; a refusal carrying an
        // operation not in the batch keeps nothing.
        operations.removeIf(o -> !keep.contains(o));
        // Re-read after apply, because applied operations change the stored entries.
        current = java.util.List.copyOf(store.read());
        fireChanged();
        return refused;
    }

    /**
     * The {@link SettingsField#write()} adapter: applies the batch and fails when ANY operation
     * was refused, summarizing the reasons.
     */
    @Override
    public void write() throws FieldWriteException {
        final java.util.List<OperationListStore.Refusal> refused = apply();
        if (!refused.isEmpty()) {
            final StringBuilder sb = new StringBuilder();
            for (final OperationListStore.Refusal r : refused) {
                if (!sb.isEmpty()) {
                    sb.append("; ");
                }
                sb.append(r.reason());
            }
            // The reasons are joined with "; ", so two refusals "x" and "y" give the message "x;
            // y".
            throw new FieldWriteException(sb.toString());
        }
    }
}

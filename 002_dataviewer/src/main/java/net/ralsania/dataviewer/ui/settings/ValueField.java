package net.ralsania.dataviewer.ui.settings;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Executor;

import org.jspecify.annotations.Nullable;

/**
 * The {@link SettingsField} of a bound field: pending value over saved value, committed through its
 * {@link FieldStore}.
 *
 * <p>
 * Equality is by value, not by reference: re-selecting the stored value is not an edit.
 *
 * @param <T> the value type
 */
public final class ValueField<T> extends SettingsField<T> {

    private final FieldStore<T> store;
    private T saved;
    private Optional<T> pending = Optional.empty();

    /**
     * @param aId see {@link #id()}
     * @param aLabel see {@link #label()}
     * @param aKind the kind of setting
     * @param aStore the destination of the value
     * @param aEdt the executor on which store changes are picked up
     */
    public ValueField(String aId, String aLabel, FieldKind aKind, FieldStore<T> aStore, Executor aEdt) {
        super(aId, aLabel, aKind);
        store = Objects.requireNonNull(aStore, "store");
        // A null read fails construction at once, naming the field id, so value() never returns
        // null later.
        saved = Objects.requireNonNull(store.read(), "a store never reads null: " + aId);
        // Store changes may arrive on any thread; they are handed to the executor so the refresh
        // runs there.
        aStore.addChangeListener(() -> aEdt.execute(this::refreshFromStore));
    }

    /**
     * The destination of this field.
     */
    public FieldStore<T> store() {
        return store;
    }

    /**
     * The value the session started from (or last committed) - the baseline of the dirty check.
     */
    public T saved() {
        return saved;
    }

    /**
     * The staged change, empty while saved and current agree.
     */
    public Optional<T> pending() {
        return pending;
    }

    /**
     * The value the control shows: the staged change if there is one, the saved value otherwise.
     */
    public T value() {
        return pending.orElse(saved);
    }

    /**
     * The store's default for this field.
     */
    public T defaultValue() {
        return store.defaultValue();
    }

    /**
     * Stage a change; an edit back to the saved value unstages instead of staging a no-op.
     */
    public void edit(T aValue) {
        // Editing back to the saved value clears the pending change; a null edit fails unless
        // saved is also null, which the constructor rules out.
        Optional<T> next = Objects.equals(aValue, saved) ? Optional.empty() : Optional.of(Objects.requireNonNull(aValue, "value"));
        // Listeners fire only when the staged state actually changes, so repeated identical edits
        // are silent.
        if (!next.equals(pending)) {
            pending = next;
            fireChanged();
        }
    }

    @Override
    public boolean isDirty() {
        // The equality check is redundant with edit(), but keeps the dirty test correct if saved
        // moves under a pending value.
        return pending.isPresent() && !Objects.equals(pending.get(), saved);
    }

    @Override
    public FieldState state() {
        return store.state();
    }

    @Override
    public void revert() {
        pending = Optional.empty();
        // Re-reads the store so a revert also picks up outside changes made during the session.
        saved = store.read();
        fireChanged();
    }

    @Override
    public @Nullable String resetToDefault() {
        // A locked or overridden field returns its reason instead of staging a default that could
        // never be written.
        String reason = notWritableReason(state());
        if (reason != null) {
            return reason;
        }
        // Staged rather than written: it commits together with the other edits of the session.
        edit(store.defaultValue());
        return null;
    }

    @Override
    public void refreshFromStore() {
        T live = store.read();
        // Compared before saved is overwritten; otherwise the change would always look empty.
        boolean changed = !Objects.equals(live, saved);
        // Adopt the stored value; a staged change that now matches it is no longer pending.
        saved = live;
        if (pending.isPresent() && Objects.equals(pending.get(), live)) {
            pending = Optional.empty();
            changed = true;
        }
        if (changed) {
            fireChanged();
        }
    }

    @Override
    public void write() throws FieldWriteException {
        if (!isDirty()) {
            return;
        }
        // If the write throws, pending and saved stay as they were, so the edit remains staged for
        // another try.
        store.write(pending.get());
        // Re-read rather than adopting the pending value: the store may have normalised it.
        saved = store.read();
        pending = Optional.empty();
        fireChanged();
    }
}

package net.ralsania.dataviewer.ui.settings;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

/**
 * One setting: identity plus its edit state, with change listeners.
 *
 * @param <T> value type
 */
public abstract class SettingsField<T> {

    private final String id;
    private final String label;
    private final FieldKind kind;
    /**
     * Copy-on-write lets a listener add or remove listeners during fireChanged without a
     * ConcurrentModificationException, and iteration sees a snapshot.
     */
    private final List<Consumer<SettingsField<?>>> listeners = new CopyOnWriteArrayList<>();

    /** @param aId field id; @param aLabel visible label; @param aKind structural kind */
    protected SettingsField(final String aId, final String aLabel, final FieldKind aKind) {
        id = Objects.requireNonNull(aId, "id");
        label = Objects.requireNonNull(aLabel, "label");
        kind = Objects.requireNonNull(aKind, "kind");
    }

    /** The stable id. */
    public String id() {
        return id;
    }

    /** The visible label. */
    public String label() {
        return label;
    }

    /** The structural kind. */
    public FieldKind kind() {
        return kind;
    }

    /** Whether there is an unsaved edit. */
    public abstract boolean isDirty();

    /** The editability of this field right now. */
    public abstract FieldState state();

    /** Discards the edit and re-reads the store. */
    public abstract void revert();

    /**
     * Resets the field to its default; returns the reason when that is not possible, or
     * {@code null}.
     */
    public abstract @Nullable String resetToDefault();

    /** Re-reads the store, firing a change when something visible changed. */
    public abstract void refreshFromStore();

    /**
     * Writes the edit to the store.
     *
     * @throws FieldWriteException if the write failed
     */
    public abstract void write() throws FieldWriteException;

    /** A description of what a reset would do, or {@code null} when there is none. */
    public @Nullable String describeReset() {
        return null;
    }

    /** Registers a listener for this field's changes. */
    public void addListener(final Consumer<SettingsField<?>> aListener) {
        listeners.add(aListener);
    }

    /** Drops a {@linkplain #addListener registered} listener. */
    public void removeListener(final Consumer<SettingsField<?>> aListener) {
        listeners.remove(aListener);
    }

    /** Notifies the listeners that the field changed. */
    protected void fireChanged() {
        for (final Consumer<SettingsField<?>> l : listeners) {
            // Listeners run synchronously on the calling thread, in registration order; an
            // exception thrown by one stops the others.
            l.accept(this);
        }
    }

    /**
     * Maps a state to {@code null} when the field is writable, otherwise to the reason it is
     * not.
     */
    static @Nullable String notWritableReason(final FieldState aState) {
        String s;
        switch (aState.kind()) {
        case EDITABLE:
        // A change that takes effect at the next start still counts as writable.
        case NEXT_START:
            s = null;
            break;
        case LOCKED:
            // An empty reason is replaced with a generic text, so a non-writable state never
            // yields an empty or null reason.
            s = aState.reason().isEmpty() ? "locked by the administrator" : aState.reason();
            break;
        case OVERRIDDEN:
            s = aState.reason().isEmpty() ? "overridden" : aState.reason();
            break;
        case BLOCKED:
            s = aState.reason().isEmpty() ? "not editable right now" : aState.reason();
            break;
        default:
            // Reached only by a kind not listed above.
            throw new MatchException(null, null);
        }
        return s;
    }

    @Override
    public String toString() {
        // The asterisk marks an unsaved edit; this calls isDirty(), so it depends on the subclass.
        return getClass().getSimpleName() + "[" + id + (isDirty() ? " *" : "") + "]";
    }
}

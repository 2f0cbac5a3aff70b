package net.ralsania.dataviewer.ui.settings;

import java.util.Objects;

/**
 * One edit of a list entry, addressed by the entry's {@link #key()}: {@link Remove},
 * {@link Rename}, or {@link SetProperty}. Buffered by {@link ListField}.
 */
public sealed interface ListOperation permits ListOperation.Remove, ListOperation.Rename, ListOperation.SetProperty {

    /** The stable key of the entry this operation addresses. */
    String key();

    /** Removes the entry with this key. */
    record Remove(String key) implements ListOperation {

        public Remove {
            // Every operation must have a key; the matching in ListField calls key().equals
            // without a null check.
            Objects.requireNonNull(key, "key");
        }
    }

    /** Renames the entry with this key. */
    record Rename(String key, String newName) implements ListOperation {

        public Rename {
            Objects.requireNonNull(key, "key");
            Objects.requireNonNull(newName, "newName");
        }
    }

    /** Sets a property value on the entry with this key. */
    record SetProperty(String key, String property, Object value) implements ListOperation {

        public SetProperty {
            Objects.requireNonNull(key, "key");
            Objects.requireNonNull(property, "property");
            // A null value is rejected, so pendingProperty returning null always means that
            // nothing is buffered.
            Objects.requireNonNull(value, "value");
        }
    }
}

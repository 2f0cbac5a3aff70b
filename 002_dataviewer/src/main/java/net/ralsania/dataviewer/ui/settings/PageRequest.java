package net.ralsania.dataviewer.ui.settings;

import org.jspecify.annotations.Nullable;

/**
 * A request carrying an optional target and an optional callback to run on success. Both
 * halves are optional.
 *
 * @param target the requested target, or {@code null} for none
 * @param afterSuccess runs on success, or {@code null} for nothing
 */
public record PageRequest(@Nullable Object target, @Nullable Runnable afterSuccess) {

    /** A request with both halves. */
    public static PageRequest of(final @Nullable Object aTarget, final @Nullable Runnable aAfterSuccess) {
        // Either half may be null; nothing here checks that at least one is set.
        return new PageRequest(aTarget, aAfterSuccess);
    }

    /** A request without a target, only the success callback. */
    public static PageRequest after(final @Nullable Runnable aAfterSuccess) {
        // Same as of(null, aAfterSuccess).
        return new PageRequest(null, aAfterSuccess);
    }
}

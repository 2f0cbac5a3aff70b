package net.ralsania.dataviewer.ext;

import net.ralsania.dataviewer.ui.ViewerRootPane;

import org.jspecify.annotations.Nullable;

/**
 * Extension hook that takes over open-errors. Whoever handles the error takes complete
 * ownership, including running the completion.
 *
 * @see ExtensionRegistry#handleOpenError
 */
@FunctionalInterface
public interface OpenErrorHandler {

    /**
     * Try to handle the given open-error.
     *
     * @param aRetry replays the open attempt
     * @param aOnFinal the completion; the handler has to run it when it handles the error
     * @return {@code true} when the error is handled — the caller then does nothing more
     */
    boolean handle(@Nullable ViewerRootPane aPane, @Nullable String aTitle, Throwable aError,
            @Nullable String aUri, @Nullable Runnable aRetry, @Nullable Runnable aOnFinal);
}

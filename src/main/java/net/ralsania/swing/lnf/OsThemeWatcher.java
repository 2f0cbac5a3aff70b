package net.ralsania.swing.lnf;

import java.util.function.Consumer;

/** Observes the operating system's light/dark appearance. */
public interface OsThemeWatcher extends AutoCloseable {
    /** Whether this platform's appearance can be observed at all. */
    boolean isLive();

    /**
     * The last theme observed; UNKNOWN when the platform gives no answer.
     */
    OsTheme currentTheme();

    /** Tells the listener of each change, on the watcher's thread; closing the result unsubscribes. */
    AutoCloseable addListener(Consumer<OsTheme> aListener);

    @Override
    void close();
}

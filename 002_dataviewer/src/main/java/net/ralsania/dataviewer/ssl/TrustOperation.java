package net.ralsania.dataviewer.ssl;

/**
 * A scoped span of server trust.
 *
 * <p>
 * {@link TlsTrust#beginOperation} opens a span and {@link #close()} ends it. Closing throws
 * no checked exceptions, so a span fits a {@code try}-with-resources block.
 * </p>
 */
public interface TrustOperation extends AutoCloseable {

    /** The null object callers keep when no trust operation could be opened. */
    TrustOperation NONE = () -> {
    };

    /**
     * Redeclared without throws Exception, so callers need no catch around close.
     */
    @Override
    void close();

    /**
     * Runs {@code aFirst} while the span is still open, then closes it, even when
     * {@code aFirst} throws.
     *
     * @param aFirst the work to run before closing
     */
    default void closeAfter(Runnable aFirst) {
        // Running the work before close keeps the trust span covering it; finally ends the span
        // even on failure.
        try {
            aFirst.run();
        } finally {
            close();
        }
    }
}

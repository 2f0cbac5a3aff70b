package net.ralsania.dataviewer.ui;

/**
 * Runtime wrapper for an exception raised while running work on the Event Dispatch Thread.
 * The message of the cause, if any, is taken over.
 */
public class EdtInvocationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * A null cause yields a null message and null cause.
     */
    public EdtInvocationException(Throwable aCause) {
        super((aCause != null) ? aCause.getMessage() : null, aCause);
    }
}

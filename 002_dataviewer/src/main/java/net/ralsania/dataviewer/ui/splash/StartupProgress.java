package net.ralsania.dataviewer.ui.splash;

/** Receives the progress of the start-up. */
public interface StartupProgress {

    /** Reports a status text and the progress reached so far. */
    void step(String status, double progress);

    /** The start-up is over. */
    void finish();

    /** The start-up failed. */
    void abort();

    /** Ignores all progress. */
    StartupProgress NONE = new StartupProgress() {
        // Every method of NONE does nothing, so callers can report progress without checking for
        // null.
        @Override
        public void step(String status, double progress) {}

        @Override
        public void finish() {}

        @Override
        public void abort() {}
    };
}

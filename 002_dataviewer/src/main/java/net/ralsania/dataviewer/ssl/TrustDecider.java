package net.ralsania.dataviewer.ssl;

/**
 * Decides — or refuses to decide — whether an untrusted certificate should be trusted.
 */
public interface TrustDecider {

    /**
     * Whether a human could be asked at all.
     *
     * @return {@code true}, when {@link #decide} will ask someone present
     */
    boolean isInteractive();

    /**
     * Runs {@code aDecision} in the way this decider requires.
     *
     * @param aDecision the task to run
     */
    void execute(Runnable aDecision);

    /**
     * Decides about an untrusted certificate.
     *
     * @param aRequest the untrusted certificate and its details
     * @return the decision
     */
    Decision decide(TrustRequest aRequest);

    /**
     * The user's trust decision.
     */
    enum Decision {
        /** Trust this connection only, for this one certificate. */
        ACCEPT_ONCE,
        /** Trust this certificate until the application exits. */
        ACCEPT_SESSION,
        /** Trust this certificate permanently. */
        ACCEPT_ALWAYS,
        /** Reject this connection only, for this one certificate. */
        REJECT_ONCE,
        /** Reject this certificate until the application exits. */
        REJECT_SESSION,
        /** Reject this certificate permanently. */
        REJECT_ALWAYS,
        /** No decision was made. */
        NO_DECISION;

        /**
         * Whether this is one of the accepting decisions.
         *
         * @return {@code true} for {@code ACCEPT_ONCE}, {@code ACCEPT_SESSION} and
         *         {@code ACCEPT_ALWAYS}; {@code false} for everything else
         */
        public boolean isAcceptance() {
            // NO_DECISION and all rejections count as not accepted, so a missing answer never
            // grants trust.
            return this == ACCEPT_ONCE || this == ACCEPT_SESSION || this == ACCEPT_ALWAYS;
        }
    }
}

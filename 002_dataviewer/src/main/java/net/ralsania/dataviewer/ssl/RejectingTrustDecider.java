package net.ralsania.dataviewer.ssl;

/**
 * The non-interactive implementation: unresolved confirmations reject.
 */
public final class RejectingTrustDecider implements TrustDecider {

	public static final RejectingTrustDecider INSTANCE = new RejectingTrustDecider();

	private RejectingTrustDecider() {
	}

	@Override
	public boolean isInteractive() {
		return false;
	}

	@Override
	public void execute(final Runnable aTask) {
		// Runs synchronously, since there is no UI thread to hand the task to.
		aTask.run(); // runs on the caller's thread
	}

	@Override
	public Decision decide(final TrustRequest aRequest) {
		// Never answers for longer than one open, so nothing is recorded without a user.
		return Decision.REJECT_ONCE;
	}
}

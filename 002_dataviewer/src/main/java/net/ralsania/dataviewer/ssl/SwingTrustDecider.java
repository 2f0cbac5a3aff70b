package net.ralsania.dataviewer.ssl;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import net.ralsania.dataviewer.ui.widgets.MenuButton;

import org.jspecify.annotations.Nullable;

/**
 * The interactive confirmation: a modal dialog on the EDT with two menu buttons, trust and reject, each offering <i>once</i>,
 * <i>for this session</i> or <i>always</i>; the main action of each is <i>once</i>, and rejecting is the default button.
 */
public final class SwingTrustDecider implements TrustDecider {

	static final String TRUST_ONCE = "Trust once";
	static final String TRUST_SESSION = "Trust for this session";
	static final String TRUST_ALWAYS = "Trust always";
	static final String REJECT_ONCE = "Reject once";
	static final String REJECT_SESSION = "Reject for this session";
	static final String REJECT_ALWAYS = "Reject always";
	/** Tooltip of the accepting menu button. */
	static final String MORE_TRUST = "Trust: once, for this session or always";

	/** Tooltip of the rejecting menu button — see {@link #MORE_TRUST}; this button is the dialog's focused default. */
	static final String MORE_REJECT = "Reject: once, for this session or always";

	private final Supplier<? extends @Nullable Component> mainWindow;

	public SwingTrustDecider(final Supplier<? extends @Nullable Component> aMainWindow) {
		mainWindow = Objects.requireNonNull(aMainWindow, "mainWindow");
	}

	@Override
	public boolean isInteractive() {
		return true;
	}

	@Override
	public void execute(final Runnable aTask) {
		EventQueue.invokeLater(aTask);
	}

	@Override
	public Decision decide(final TrustRequest aRequest) {
		final var prompt = createPrompt(aRequest);
		final JDialog dialog = prompt.dialog();
		// tie the dialog's life to the request: a cancelled request closes it
		aRequest.whenCancelled(() -> EventQueue.invokeLater(dialog::dispose));
		try {
			// A request cancelled before showing never opens the dialog; the pane's value is then
			// unset and maps to NO_DECISION.
			if (!aRequest.isCancelled()) {
				dialog.setVisible(true);
			}
		} finally {
			// Disposing in finally releases the dialog even if showing it throws.
			dialog.dispose();
		}
		// The pane's value is read after the modal dialog returns, so it holds the answer chosen,
		// or no decision if the window was closed.
		return decisionOf(prompt.pane().getValue());
	}

	/**
	 * The assembled confirmation, for {@link #decide(TrustRequest)} and the tests: the modal dialog, its option pane and the two menu
	 * buttons whose tooltips are {@link #MORE_TRUST} and {@link #MORE_REJECT}.
	 */
	record Prompt(JDialog dialog, JOptionPane pane, MenuButton trust, MenuButton reject) {
	}

	Prompt createPrompt(final TrustRequest aRequest) {
		final var pane = new JOptionPane(
			CertificateDetails.createPanel(aRequest.chain(), headlineOf(aRequest), sublineOf(aRequest), notesOf(aRequest),
				aRequest.problems()),
			JOptionPane.WARNING_MESSAGE, JOptionPane.DEFAULT_OPTION);
		// each answer sets its decision as the pane's value; the main button of each menu answers once
		final var trustOnce = answer(pane, TRUST_ONCE, Decision.ACCEPT_ONCE, "Trust this certificate for " + aRequest.server()
			+ " for this open only.");
		final var trust = new MenuButton(trustOnce,
			List.of(trustOnce,
				answer(pane, TRUST_SESSION, Decision.ACCEPT_SESSION,
					"Trust it for " + aRequest.server() + " until the application exits."),
				answer(pane, TRUST_ALWAYS, Decision.ACCEPT_ALWAYS, "Trust it for " + aRequest.server() + " now and in later sessions.")),
			MORE_TRUST);
		// Enter must not trust: it goes to the dialog's default button, the rejecting one
		trust.setEnterFiresDefault(false);
		final var rejectOnce = answer(pane, REJECT_ONCE, Decision.REJECT_ONCE, "Refuse this connection; the next one asks again.");
		final var reject = new MenuButton(rejectOnce,
			List.of(rejectOnce, answer(pane, REJECT_SESSION, Decision.REJECT_SESSION,
				"Refuse it for " + aRequest.server() + " until the application exits."),
				answer(pane, REJECT_ALWAYS, Decision.REJECT_ALWAYS, "Refuse it for " + aRequest.server() + " now and in later sessions.")),
			MORE_REJECT);
		pane.setOptions(new Object[] { trust, reject });
		// Initial value and default button both point at reject so keyboard confirmation never
		// trusts.
		pane.setInitialValue(reject);
		// a window closed without an answer leaves no decision as the value, which decisionOf maps to NO_DECISION
		final var dialog = pane.createDialog(parent(), "Untrusted certificate — " + aRequest.server());
		dialog.setModal(true);
		// Enter on the dialog goes to the rejecting button; the trust button opts out of firing
		// the default.
		dialog.getRootPane().setDefaultButton(reject.getButton());
		dialog.addWindowListener(new WindowAdapter() {

			@Override
			public void windowOpened(final WindowEvent aEvent) {
				// Focus is requested once the window is open, since requesting it before the
				// dialog is shown has no effect.
				reject.getButton().requestFocusInWindow(); // start with the rejecting button focused
			}
		});
		return new Prompt(dialog, pane, trust, reject);
	}

	private static Action answer(final JOptionPane aPane, final String aText, final Decision aDecision, final String aDescription) {
		final Action action = new AbstractAction(aText) {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(final ActionEvent aEvent) {
				aPane.setValue(aDecision);
			}
		};
		// tooltip explaining the scope of the answer
		action.putValue(Action.SHORT_DESCRIPTION, aDescription);
		return action;
	}

	/**
	 * The dialog's one-liner: the problem it confirms ({@link #sublineOf} says what to do next, {@link #notesOf} adds the details).
	 */
	static String headlineOf(final TrustRequest aRequest) {
		return "The server " + aRequest.server() + " presented a certificate that cannot be trusted automatically.";
	}

	/** The explainer under the headline: trusting anyway overrules the reasons for this server only. */
	static String sublineOf(final TrustRequest aRequest) {
		return "Review the reasons and the certificate below. If you trust it anyway, that overrules these reasons for "
			+ aRequest.server() + " only.";
	}

	/**
	 * The dialog's short notes: the revalidation note if any, the other servers the certificate is already trusted for, and — only when
	 * no problems are listed — the system's own reason.
	 */
	static List<String> notesOf(final TrustRequest aRequest) {
		final List<String> notes = new ArrayList<>();
		final String revalidation = aRequest.revalidation();
		if (revalidation != null) {
			notes.add(revalidation);
		}
		if (!aRequest.alsoTrustedFor().isEmpty()) {
			notes.add("This certificate is already trusted for " + String.join(", ", aRequest.alsoTrustedFor())
				+ " — not for " + aRequest.server() + ".");
		}
		// The system's reason is shown only when no problems are listed, so the same cause is not
		// given twice.
		if (aRequest.problems().isEmpty() && !aRequest.reason().isEmpty()) {
			notes.add("Why the system does not trust it: " + aRequest.reason());
		}
		return notes;
	}

	/**
	 * The pane's value mapped to the decision: anything that is not a decision — e.g. {@code null} after the window was closed — is
	 * {@link Decision#NO_DECISION}.
	 */
	static Decision decisionOf(final @Nullable Object aValue) {
		return aValue instanceof Decision d ? d : Decision.NO_DECISION;
	}

	private @Nullable Component parent() {
		final Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		// The active window is preferred so the dialog opens over whichever window has focus; with
		// none active, the main window supplier is used and may yield null.
		return active != null ? active : mainWindow.get();
	}
}

/*
 * Shows a modal form for name, email, subject and message, checks the input when OK is pressed,
 * and sends the result as a JSON POST in the background. show builds the form and overrides doOk
 * so that validate can keep the dialog open on bad input. After OK it stores name and email in
 * AppConfig and passes the trimmed values to submitAsync. submitAsync serializes the fields and
 * sends the request asynchronously, and handleResponse runs on AWTExecutor.E once it finishes,
 * turning the outcome into a log entry and a notification.
 */
package net.ralsania.dataviewer.ui.feedback;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jgoodies.forms.builder.FormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.io.IOException;
import java.lang.System.Logger.Level;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.ralsania.datatable.help.AsyncSupport;
import net.ralsania.dataviewer.ui.AWTExecutor;
import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.notification.NotificationManager;
import net.ralsania.dataviewer.ui.notification.NotificationSeverity;
import net.ralsania.dataviewer.ui.widgets.SimpleDialog;

import org.jspecify.annotations.Nullable;

/**
 * Modal feedback dialog.
 *
 * <p>
 * Collects name, email, subject and message, then POSTs them as JSON to the feedback endpoint via
 * the JDK built-in {@link java.net.http.HttpClient}. Display Name and Email are persisted in
 * {@link AppConfig} and pre-filled on next open; Subject and Message are always entered fresh. On
 * completion an {@link NotificationSeverity#INFO INFO} toast is fired on success, or a descriptive
 * toast on failure via {@link NotificationManager}.
 *
 * <p>
 * Open the dialog via {@link #show(Component)}.
 */
public final class FeedbackDialog {

	private static final System.Logger LOGGER = System.getLogger(FeedbackDialog.class.getName());

	/**
	 * Read once when the class is initialized, from a system property named after this class plus
	 * ".endpoint", with a built-in default. Setting the property later has no effect, and a
	 * malformed value makes URI.create throw during class initialization.
	 */
	private static final URI ENDPOINT = URI.create(System.getProperty(FeedbackDialog.class.getName() + ".endpoint", "https://feedback-service.example/api/feedback"));

	/**
	 * Limits apply to the trimmed text and count String.length() characters, so a 101-character
	 * name is rejected.
	 */
	private static final int MAX_NAME = 100;
	private static final int MAX_EMAIL = 200;
	private static final int MAX_SUBJECT = 100;
	private static final int MAX_MESSAGE = 5000;

	private static final String MSG_COULD_NOT_SEND_FEEDBACK = "Could not send feedback";

	/** Pragmatic email check — not RFC 5322 complete, but good enough for client-side hints. */
	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$");

	private FeedbackDialog() {
	}

	/**
	 * Shows the feedback dialog modally over {@code aParent}. If the user confirms, the message is
	 * sent to the feedback endpoint.
	 *
	 * @param aParent
	 *            owner / center component (may be {@code null})
	 */
	public static void show(Component aParent) {
		AppConfig cfg = AppConfig.get();

		JTextField nameField = new JTextField(cfg.feedbackName.value(), 30);
		JTextField emailField = new JTextField(cfg.feedbackEmail.value(), 30);
		JTextField subjectField = new JTextField(30);
		JTextArea messageArea = new JTextArea(10, 40);
		messageArea.setLineWrap(true);
		messageArea.setWrapStyleWord(true);
		JScrollPane messageScroll = new JScrollPane(messageArea);
		messageScroll.setPreferredSize(new Dimension(420, 180));

		FormLayout layout = new FormLayout(
				"2dlu, right:pref, 4dlu, pref:grow, 2dlu",
				"2dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, fill:pref:grow, 2dlu");
		JPanel panel = new JPanel();
		FormBuilder fb = FormBuilder.create().layout(layout).panel(panel);
		fb.add(new JLabel("Name:")).xy(2, 2);
		fb.add(nameField).xy(4, 2);
		fb.add(new JLabel("Email:")).xy(2, 4);
		fb.add(emailField).xy(4, 4);
		fb.add(new JLabel("Subject:")).xy(2, 6);
		fb.add(subjectField).xy(4, 6);
		fb.add(new JLabel("Message:", SwingConstants.LEFT)).xyw(2, 8, 3);
		fb.add(messageScroll).xyw(2, 10, 3);

		SimpleDialog dlg = new SimpleDialog(aParent, panel, SimpleDialog.DialogOption.OK_CANCEL) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void doOk() {
				// validate receives the raw field text and trims it itself. Returning before
				// super.doOk keeps the dialog open so the user can correct the input.
				String err = FeedbackDialog.validate(nameField.getText(), emailField.getText(),
						subjectField.getText(), messageArea.getText());
				if (err != null) {
					JOptionPane.showMessageDialog(this, err, "Invalid Input", JOptionPane.WARNING_MESSAGE);
					return;
				}
				super.doOk();
			}
		};
		dlg.setTitle("Send Feedback");
		dlg.pack();
		dlg.setLocationRelativeTo(aParent);
		dlg.lockAsMinimumSize();

		SimpleDialog.ResultOption res = dlg.askUser();
		// Cancel or any other non-OK result leaves the stored config unchanged and sends nothing.
		if (res != SimpleDialog.ResultOption.OK) {
			return;
		}

		// The fields still hold untrimmed text, so they are trimmed again. The values saved and
		// sent are therefore the same ones validate accepted.
		String name = nameField.getText().trim();
		String email = emailField.getText().trim();
		String subject = subjectField.getText().trim();
		String message = messageArea.getText().trim();

		// Remember name + email for next time.
		cfg.feedbackName.set(name);
		cfg.feedbackEmail.set(email);
		// Saving happens before sending, so name and email are kept even if the request later
		// fails.
		cfg.save();

		// show returns right after this call; the outcome is reported only through notifications.
		submitAsync(name, email, subject, message);
	}

	private static void submitAsync(String aName, String aEmail, String aSubject, String aMessage) {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode body = mapper.createObjectNode();
		body.put("name", aName);
		body.put("email", aEmail);
		body.put("subject", aSubject);
		body.put("message", aMessage);

		// The catch reports a serialization failure as a notification instead of letting it escape
		// show.
		final String json;
		try {
			json = mapper.writeValueAsString(body);
		} catch (Exception ex) {
			// Report serialization failures instead of throwing.
			NotificationManager.reportError(MSG_COULD_NOT_SEND_FEEDBACK, ex);
			return;
		}

		// A new client is built for each submission. Exceeding the 15-second connect timeout or
		// the 30-second request timeout completes the future exceptionally, and handleResponse
		// then sees it as aError.
		HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build();
		HttpRequest req = HttpRequest.newBuilder(ENDPOINT)
				.timeout(Duration.ofSeconds(30))
				.header("Content-Type", "application/json")
				.header("Accept", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json))
				.build();

		// whenCompleteAsync runs handleResponse on AWTExecutor.E for both success and failure. The
		// future is handed to fireAndForget, and nothing waits on it.
		CompletableFuture<HttpResponse<String>> fut = client.sendAsync(req, HttpResponse.BodyHandlers.ofString())
				.whenCompleteAsync(FeedbackDialog::handleResponse, AWTExecutor.E);
		AsyncSupport.fireAndForget(fut);
	}

	private static void handleResponse(HttpResponse<String> aResp, Throwable aError) {
		// A transport failure or timeout ends here, so aResp is used only when aError is null.
		if (aError != null) {
			LOGGER.log(Level.ERROR, "Failed to send feedback", aError);
			NotificationManager.reportError(MSG_COULD_NOT_SEND_FEEDBACK, aError);
			return;
		}
		// Integer division groups status codes into classes: 204/100 is 2 and counts as success,
		// while 301/100 is 3 and 404/100 is 4 and count as failures.
		if (aResp.statusCode() / 100 == 2) {
			LOGGER.log(Level.INFO, "Feedback submitted successfully (HTTP {0})", aResp.statusCode());
			NotificationManager.getInstance().show(NotificationSeverity.INFO,
					"Feedback Sent", "Thanks \u2014 your feedback has been received.");
		} else {
			// An empty or null body adds no preview. For a 500 response with a 250-character body,
			// the message becomes "Server returned HTTP 500 — " plus the first 200 characters and
			// an ellipsis.
			String preview = aResp.body() == null || aResp.body().isEmpty() ? ""
					: " \u2014 " + truncate(aResp.body(), 200);
			IOException ex = new IOException("Server returned HTTP " + aResp.statusCode() + preview);
			LOGGER.log(Level.ERROR, "Feedback submission rejected", ex);
			NotificationManager.reportError(MSG_COULD_NOT_SEND_FEEDBACK, ex);
		}
	}

	/**
	 * Text no longer than aMax comes back unchanged. Longer text is cut to aMax characters with an
	 * ellipsis appended, so the result can be aMax + 1 characters long.
	 */
	private static String truncate(String aText, int aMax) {
		return aText.length() <= aMax ? aText : aText.substring(0, aMax) + "\u2026";
	}

	/**
	 * Checks name, email, subject and message in that fixed order and returns the first error
	 * message, or null when everything passes. A null input is treated as empty, so it gets the
	 * "Please enter" message.
	 */
	static @Nullable String validate(@Nullable String aName, @Nullable String aEmail,
			@Nullable String aSubject, @Nullable String aMessage) {
		String name = aName == null ? "" : aName.trim();
		String email = aEmail == null ? "" : aEmail.trim();
		String subject = aSubject == null ? "" : aSubject.trim();
		String message = aMessage == null ? "" : aMessage.trim();
		if (name.isEmpty()) {
			return "Please enter your name.";
		}
		if (name.length() > MAX_NAME) {
			return "Name must not exceed " + MAX_NAME + " characters.";
		}
		if (email.isEmpty()) {
			return "Please enter your email address.";
		}
		if (email.length() > MAX_EMAIL) {
			return "Email must not exceed " + MAX_EMAIL + " characters.";
		}
		if (!EMAIL.matcher(email).matches()) {
			return "Please enter a valid email address.";
		}
		if (subject.isEmpty()) {
			return "Please enter a subject.";
		}
		if (subject.length() > MAX_SUBJECT) {
			return "Subject must not exceed " + MAX_SUBJECT + " characters.";
		}
		if (message.isEmpty()) {
			return "Please enter a message.";
		}
		if (message.length() > MAX_MESSAGE) {
			return "Message must not exceed " + MAX_MESSAGE + " characters.";
		}
		return null;
	}
}

package net.ralsania.dataviewer.ui;

import java.awt.Component;
import java.nio.file.Path;

import javax.swing.JFrame;

import lombok.Getter;
import lombok.NonNull;

import net.ralsania.dataviewer.ui.notification.NotificationManager;

import org.jspecify.annotations.Nullable;

/**
 * Base class for the controllers of an {@link AbstractView} inside a {@link ViewerRootPane}.
 */
public abstract class AbstractViewController<V extends AbstractView> {

	/** the view we manage. */
	@Getter
	protected final @NonNull V view;

	protected AbstractViewController(@NonNull V aView) {
		this.view = aView;
	}

	/**
	 * This method getFrame.
	 *
	 * @return the {@link javax.swing.JFrame} containing the view, or {@code null} if there is none.
	 */
	public @Nullable JFrame getFrame() {
		// The search starts at the view itself, so a view that is a frame is returned directly.
		Component p = view;
		for(;;){
			if(p instanceof JFrame){
				return (JFrame) p;
			}
			// The loop climbs parents until it finds a frame or runs out, returning null for an
			// undocked view or one inside a non-frame window such as a dialog.
			p = p.getParent();
			if(p == null){
				return null;
			}
		}
	}

	/**
	 * Returns current instance of {@link ViewerRootPane} (or throws a runtime error if none was found).
	 *
	 * @return a viewer instance; never {@code null}.
	 *
	 * @throws IllegalStateException if no viewer instance can be found for this instance. Which should <b>not</b> happen!
	 */
	public ViewerRootPane getViewerRootPane() {
		return ViewerRootPane.getForOrFirst(view)
				.orElseThrow(() -> new IllegalStateException("No ViewerRootPane found for " + view.getClass().getSimpleName()));
	}

	/**
	 * This method getAppController.
	 *
	 * @return a {@link ViewerRootPaneController} object.
	 */
	public ViewerRootPaneController getAppController() {
		return getViewerRootPane().getController();
	}

	/**
	 * This method getCurrentDirectory; <code>null</code> means there is no directory open.
	 *
	 * @return a {@link java.nio.file.Path} object.
	 */
	public @Nullable Path getCurrentDirectory() {
		return getAppController().getCurrentDirectory();
	}

	/**
	 * This method setStatusText.
	 * <p>Delegates to the viewer owning this view.
	 *
	 * @param aText a {@link String} object
	 */
	public void setStatusText(@Nullable String aText) {
		getViewerRootPane().setStatusText(aText);
	}

	/**
	 * Reports an error unless one of the viewer's extensions handles it, and mirrors its (unwrapped)
	 * message into <i>THIS</i> view's viewer status bar.
	 *
	 * @param aTitle the popup title.
	 * @param aException the exception.
	 */
	public void reportError(String aTitle, Throwable aException) {
		// When an extension claims the error, neither the popup nor the status text is produced.
		if (getViewerRootPane().getExtensions().handleOpenError(getViewerRootPane(), aTitle, aException, null, null, null)) {
			return;
		}
		NotificationManager.reportError(aTitle, aException);
		setStatusText(unwrapMessage(aException));
	}

	/**
	 * Reports a warning and mirrors its (unwrapped) message into <i>THIS</i> view's viewer status
	 * bar.
	 *
	 * @param aTitle the popup title.
	 * @param aException the exception.
	 */
	public void reportWarning(String aTitle, Throwable aException) {
		NotificationManager.reportWarning(aTitle, aException);
		setStatusText(unwrapMessage(aException));
	}

	/**
	 * @param aException the exception; may be {@code null}.
	 *
	 * @return the direct cause's message, or the exception's own message if it has no cause, and
	 *     a placeholder if that message is missing. Never returns {@code null}.
	 */
	private static String unwrapMessage(@Nullable Throwable aException) {
		if (aException == null) {
			return "(no message)";
		}
		// Only one level is unwrapped; a cause nested deeper reports the direct cause's message.
		Throwable cause = aException.getCause() != null ? aException.getCause() : aException;
		return cause.getMessage() != null ? cause.getMessage() : "(no message)";
	}

}

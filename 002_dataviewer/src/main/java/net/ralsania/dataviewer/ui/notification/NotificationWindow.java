package net.ralsania.dataviewer.ui.notification;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsDevice;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.Duration;

import javax.swing.JWindow;
import javax.swing.Timer;

import lombok.Generated;
import lombok.Getter;

import org.jspecify.annotations.Nullable;

final class NotificationWindow extends JWindow {

	@Generated
	private static final System.Logger LOGGER = System.getLogger(NotificationWindow.class.getName());

	private static final long serialVersionUID = -451451343395582945L;

	private static final int FADE_STEP_MS = 16;
	private static final float FADE_DURATION_MS = 250;

	@Getter
	private final transient Notification notification;
	private final NotificationPanel panel;
	private @Nullable Timer fadeTimer;
	private @Nullable Timer dismissTimer;
	private float currentOpacity = 0f;
	private boolean fades;
	private boolean closing = false;
	private transient @Nullable Runnable dismissCallback;

	/** Whether the cursor is currently over the panel. */
	private boolean hovered = false;
	/**
	 * Set once user activity has supplied a dismiss delay for a notification
	 * without a fixed timeout.
	 */
	private boolean engaged = false;
	private Duration engagementDelay = Duration.ZERO;

	NotificationWindow(@Nullable Window aOwner, Notification aNotification) {
		this(aOwner, aNotification, true);
	}

	NotificationWindow(@Nullable Window aOwner, Notification aNotification, boolean aFade) {
		super(aOwner);
		notification = aNotification;
		panel = new NotificationPanel(aNotification);
		panel.setCloseCallback(this::dismiss);

		setAlwaysOnTop(aOwner == null);
		// A notification popping up must not take keyboard focus from the main window.
		setAutoRequestFocus(false);
		getContentPane().add(panel);
		pack();
		installHoverTracker();

		// Fading needs translucency support; otherwise the window is shown at full opacity.
		fades = aFade
			&& getGraphicsConfiguration().getDevice()
				.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT)
			&& applyOpacity(0f);
	}

	/** Returns whether this notification fades, or pops in at full opacity. */
	boolean fades() {
		return fades;
	}

	private boolean applyOpacity(float aOpacity) {
		try {
			setOpacity(aOpacity);
			return true;
		} catch (UnsupportedOperationException | IllegalComponentStateException e) {
			// The windowing system rejected the opacity; show the window opaque rather
			// than leave it invisible.
			LOGGER.log(System.Logger.Level.DEBUG, "Notification shown without a fade: {0}", e.toString());
			fades = false;
			makeOpaque();
			return false;
		}
	}

	private void makeOpaque() {
		if (getOpacity() >= 1f) {
			return;
		}
		try {
			setOpacity(1f);
		} catch (UnsupportedOperationException | IllegalComponentStateException e) {
			LOGGER.log(System.Logger.Level.DEBUG, "Notification left at opacity {0}: {1}", getOpacity(),
				e.toString());
		}
	}

	void setDismissCallback(Runnable aCallback) {
		dismissCallback = aCallback;
	}

	void fadeIn() {
		setVisible(true);
		if (!fades) {
			currentOpacity = 1f;
			restartDismissTimer();
			return;
		}
		currentOpacity = 0f;
		float step = FADE_STEP_MS / FADE_DURATION_MS;
		fadeTimer = new Timer(FADE_STEP_MS, e -> {
			currentOpacity = Math.min(1f, currentOpacity + step);
			if (!applyOpacity(currentOpacity)) {
				// The window cannot be brought below opaque. Leaving it at 0 would keep the
				// dismissal timer from starting, and the notification would never go away.
				currentOpacity = 1f;
			}
			if (currentOpacity >= 1f) {
				((Timer)e.getSource()).stop();
				fadeTimer = null;
				restartDismissTimer();
			}
		});
		fadeTimer.setRepeats(true);
		fadeTimer.start();
	}

	void fadeOut() {
		if (closing) {
			return;
		}
		closing = true;
		stopTimers();
		if (!fades) {
			dispose();
			return;
		}
		float step = FADE_STEP_MS / FADE_DURATION_MS;
		fadeTimer = new Timer(FADE_STEP_MS, e -> {
			currentOpacity = Math.max(0f, currentOpacity - step);
			// If the window is gone or cannot be faded, dispose it right away.
			if (!isDisplayable() || !applyOpacity(currentOpacity)) {
				((Timer)e.getSource()).stop();
				fadeTimer = null;
				dispose();
				return;
			}
			if (currentOpacity <= 0f) {
				((Timer)e.getSource()).stop();
				fadeTimer = null;
				dispose();
			}
		});
		fadeTimer.setRepeats(true);
		fadeTimer.start();
	}

	void dismiss() {
		if (closing) {
			return;
		}
		fadeOut();
		if (dismissCallback != null) {
			dismissCallback.run();
		}
	}

	/**
	 * Starts the given dismiss delay after user activity, for notifications without
	 * a fixed timeout.
	 */
	void onUserActivity(Duration aDelay) {
		if (closing) {
			return;
		}
		Duration effective = notification.getEffectiveTimeout();
		if (!effective.isZero() && !effective.isNegative()) {
			// A fixed timeout is not affected by user activity.
			return;
		}
		engaged = true;
		engagementDelay = aDelay;
		restartDismissTimer();
	}

	private void restartDismissTimer() {
		if (closing || hovered) {
			return;
		}
		Duration delay = computeDismissDelay();
		if (delay == null) {
			return;
		}
		if (dismissTimer != null) {
			dismissTimer.stop();
		}
		dismissTimer = new Timer((int)delay.toMillis(), event -> dismiss());
		dismissTimer.setRepeats(false);
		dismissTimer.start();
	}

	private @Nullable Duration computeDismissDelay() {
		Duration effective = notification.getEffectiveTimeout();
		if (!effective.isZero() && !effective.isNegative()) {
			// A positive timeout always applies.
			return effective;
		}
		if (engaged && !engagementDelay.isZero() && !engagementDelay.isNegative()) {
			return engagementDelay;
		}
		return null;
	}

	private void installHoverTracker() {
		// The panel and every descendant with its own mouse listeners are tracked;
		// exits into child components are filtered out by isCursorInsidePanel.
		MouseAdapter tracker = new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				setHovered(true);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				// Only release when the mouse really leaves the panel,
				// not when it simply crosses a child.
				if (!isCursorInsidePanel(e)) {
					setHovered(false);
				}
			}
		};
		panel.addMouseListener(tracker);
		trackListeningDescendants(panel, tracker);
	}

	private static void trackListeningDescendants(Container aContainer, MouseAdapter aTracker) {
		for (Component child : aContainer.getComponents()) {
			if (child.getMouseListeners().length > 0) {
				child.addMouseListener(aTracker);
			}
			if (child instanceof Container) {
				trackListeningDescendants((Container)child, aTracker);
			}
		}
	}

	private boolean isCursorInsidePanel(MouseEvent aEvent) {
		try {
			Point onScreen = aEvent.getLocationOnScreen();
			Point panelOnScreen = panel.getLocationOnScreen();
			Rectangle bounds = new Rectangle(panelOnScreen.x, panelOnScreen.y,
				panel.getWidth(), panel.getHeight());
			return bounds.contains(onScreen);
		} catch (IllegalStateException e) {
			return false;
		}
	}

	private void setHovered(boolean aHovered) {
		if (hovered == aHovered) {
			return;
		}
		hovered = aHovered;
		if (hovered) {
			if (dismissTimer != null) {
				dismissTimer.stop();
				dismissTimer = null;
			}
		} else {
			restartDismissTimer();
		}
	}

	private void stopTimers() {
		if (fadeTimer != null) {
			fadeTimer.stop();
			fadeTimer = null;
		}
		if (dismissTimer != null) {
			dismissTimer.stop();
			dismissTimer = null;
		}
	}

	@Override
	public void dispose() {
		stopTimers();
		super.dispose();
	}
}

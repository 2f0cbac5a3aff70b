package net.ralsania.dataviewer.ui.notification;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

import lombok.Generated;

import net.ralsania.dataviewer.ui.IconRegistry;
import net.ralsania.dataviewer.ui.UIHelper;

import org.jspecify.annotations.Nullable;

final class NotificationPanel extends JPanel {

	@Generated
	private static final System.Logger LOGGER = System.getLogger(NotificationPanel.class.getName());

	private static final long serialVersionUID = -2332743994424797123L;

	private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private static final int PANEL_WIDTH = 350;
	private static final int ARC_SIZE = 10;
	private static final int BORDER_LEFT_ACCENT_WIDTH = 4;

	private final transient Notification notification;
	private transient @Nullable Runnable closeCallback;

	NotificationPanel(Notification aNotification) {
		notification = aNotification;

		setOpaque(false);
		setLayout(new BorderLayout(0, 4));
		setBorder(BorderFactory.createEmptyBorder(10, 2 * BORDER_LEFT_ACCENT_WIDTH + 6, 8, 10));

		buildContent();
		setMaximumSize(new Dimension(scaleWidth(PANEL_WIDTH), Short.MAX_VALUE));
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension layoutPref = super.getPreferredSize();
		return new Dimension(scaleWidth(PANEL_WIDTH), layoutPref.height);
	}

	void setCloseCallback(Runnable aCallback) {
		closeCallback = aCallback;
	}

	private void buildContent() {
		Color textColor = notification.getSeverity().getTextColor();
		Font baseFont = UIManager.getFont("Label.font");

		// --- Header: status icon + title + close button ---
		JPanel header = new JPanel(new BorderLayout(6, 0));
		header.setOpaque(false);

		// Severity status icon
		Icon icon = resolveIcon();
		if (icon != null) {
			JLabel iconLabel = new JLabel(icon);
			header.add(iconLabel, BorderLayout.WEST);
		}

		JLabel titleLabel = new JLabel(notification.getTitle());
		titleLabel.setFont(baseFont.deriveFont(Font.BOLD, baseFont.getSize2D() + 1));
		titleLabel.setForeground(textColor);
		header.add(titleLabel, BorderLayout.CENTER);

		JButton closeBtn = createCloseButton(textColor);
		header.add(closeBtn, BorderLayout.EAST);
		add(header, BorderLayout.NORTH);

		// --- Center: body text ---
		JPanel centerPanel = new JPanel();
		centerPanel.setOpaque(false);
		centerPanel.setLayout(new BorderLayout(0, 4));

		JTextArea bodyArea = new JTextArea(notification.getText()) {
			private static final long serialVersionUID = 1L;

			@Override
			public Dimension getPreferredSize() {
				if (getWidth() == 0) {
					setSize(scaleWidth(PANEL_WIDTH) - 14 - 10, Integer.MAX_VALUE);
				}
				return super.getPreferredSize();
			}
		};
		bodyArea.setEditable(false);
		bodyArea.setOpaque(false);
		bodyArea.setBorder(null);
		bodyArea.setLineWrap(true);
		bodyArea.setWrapStyleWord(true);
		bodyArea.setFont(baseFont);
		bodyArea.setForeground(textColor);
		bodyArea.getCaret().setBlinkRate(0); // Disable blinking caret
		centerPanel.add(bodyArea, BorderLayout.NORTH);

		// --- Stack trace (collapsible) ---
		JScrollPane stackTraceScroll = null;
		if (notification.getException() != null) {
			stackTraceScroll = buildStackTraceScroll(textColor, baseFont);
			centerPanel.add(stackTraceScroll, BorderLayout.CENTER);
		}

		// --- Footer: action links (left) + timestamp (right) ---
		JPanel footer = new JPanel(new BorderLayout(8, 0));
		footer.setOpaque(false);

		// Left side: action links
		JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
		actions.setOpaque(false);

		if (stackTraceScroll != null) {
			actions.add(buildDetailsToggle(stackTraceScroll, baseFont));
		}
		actions.add(buildCopyLabel(baseFont));
		for (NotificationAction action : notification.getActions()) {
			actions.add(buildActionButton(action, baseFont));
		}
		footer.add(actions, BorderLayout.WEST);

		// Right side: timestamp
		JLabel timestampLabel = new JLabel(notification.getTimestamp().format(TIMESTAMP_FORMAT));
		timestampLabel.setFont(baseFont.deriveFont(baseFont.getSize2D() - 2));
		timestampLabel.setForeground(
			new Color(textColor.getRed(), textColor.getGreen(), textColor.getBlue(), 160));
		footer.add(timestampLabel, BorderLayout.EAST);

		centerPanel.add(footer, BorderLayout.SOUTH);
		add(centerPanel, BorderLayout.CENTER);

		// --- Click handling: only if visually indicated ---
		if (notification.getOnClick() != null) {
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					Runnable onClick = notification.getOnClick();
					if (onClick == null) {
						return;
					}
					try {
						onClick.run();
					} catch (Exception ex) {
						LOGGER.log(System.Logger.Level.WARNING, "Notification click callback failed", ex);
					}
					if (closeCallback != null) {
						closeCallback.run();
					}
				}
			});
		}
	}

	private JScrollPane buildStackTraceScroll(Color aTextColor, Font aBaseFont) {
		String stackTrace = getStackTraceText(notification.getException());
		JTextArea textArea = new JTextArea(stackTrace);
		textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, (int) (aBaseFont.getSize2D() - 2)));
		textArea.setForeground(aTextColor);
		textArea.setBackground(new Color(
			notification.getSeverity().getBackgroundColor().getRed(),
			notification.getSeverity().getBackgroundColor().getGreen(),
			notification.getSeverity().getBackgroundColor().getBlue(),
			180));
		textArea.setEditable(false);
		textArea.setLineWrap(false);
		textArea.getCaret().setBlinkRate(0); // Disable blinking caret
		int scrollHeight = scaleWidth(120);
		JScrollPane scrollPane = new JScrollPane(textArea);
		scrollPane.setPreferredSize(new Dimension(0, scrollHeight));
		scrollPane.setVisible(false);
		return scrollPane;
	}

	private JLabel buildDetailsToggle(JScrollPane aStackTraceScroll, Font aBaseFont) {
		JLabel toggle = new JLabel("\u25B6 Details");
		toggle.setFont(aBaseFont.deriveFont(aBaseFont.getSize2D() - 1));
		toggle.setForeground(notification.getSeverity().getAccentColor());
		toggle.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		toggle.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				boolean visible = !aStackTraceScroll.isVisible();
				aStackTraceScroll.setVisible(visible);
				toggle.setText(visible ? "\u25BC Details" : "\u25B6 Details");
				// Resize the notification window to fit new content
				Window window = SwingUtilities.getWindowAncestor(toggle);
				if (window != null) {
					window.pack();
				}
				NotificationManager.getInstance().repositionAll();
			}
		});
		return toggle;
	}

	private JLabel buildCopyLabel(Font aBaseFont) {
		JLabel copy = new JLabel("\u29C9 Copy");
		copy.setFont(aBaseFont.deriveFont(aBaseFont.getSize2D() - 1));
		copy.setForeground(notification.getSeverity().getAccentColor());
		copy.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		copy.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				try {
					Toolkit.getDefaultToolkit().getSystemClipboard()
						.setContents(new StringSelection(buildCopyPayload()), null);
					showCopyConfirmation(copy);
				} catch (Exception ex) {
					LOGGER.log(System.Logger.Level.WARNING, "Notification copy to clipboard failed", ex);
				}
			}
		});
		return copy;
	}

	private String buildCopyPayload() {
		StringBuilder sb = new StringBuilder();
		sb.append('[').append(notification.getTimestamp().format(TIMESTAMP_FORMAT)).append("] ");
		sb.append(notification.getSeverity().name()).append(": ");
		sb.append(notification.getTitle());
		sb.append("\n\n").append(notification.getText());
		if (notification.getException() != null) {
			sb.append("\n\n").append(getStackTraceText(notification.getException()));
		}
		return sb.toString();
	}

	private static void showCopyConfirmation(JLabel aCopyLabel) {
		// Brief "Copied" label confirmation
		String original = aCopyLabel.getText();
		aCopyLabel.setText("\u2713 Copied");
		Timer timer = new Timer(1500, event -> aCopyLabel.setText(original));
		timer.setRepeats(false);
		timer.start();
	}

	private static String getStackTraceText(@Nullable Throwable aException) {
		if (aException == null) {
			return "";
		}
		StringWriter sw = new StringWriter();
		aException.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	private @Nullable Icon resolveIcon() {
		Icon explicit = notification.getIcon();
		if (explicit != null) {
			return explicit;
		}
		int height = UIHelper.getToolBarIconHeight();
		String iconName = switch (notification.getSeverity()) {
			case ERROR -> "emblem-error";
			case WARNING -> "emblem-warning";
			case INFO -> "emblem-information";
		};
		Icon ico = IconRegistry.getInstance().getIconForName(iconName, height);
		if (ico instanceof IconRegistry.EmptyIcon) {
			return null;
		}
		return ico;
	}

	private final transient List<Runnable> actionRefreshers = new ArrayList<>();
	private transient @Nullable Timer actionRefreshTimer;

	private static final int ACTION_REFRESH_MS = 400;

	private JButton buildActionButton(NotificationAction aAction, Font aBaseFont) {
		JButton btn = new JButton(aAction.label());
		btn.setName("notification.action." + aAction.label());
		btn.setFont(aBaseFont.deriveFont(aBaseFont.getSize2D() - 1));
		btn.setMargin(new Insets(1, 6, 1, 6));
		btn.setFocusable(false);
		Runnable refresh = () -> {
			String reason = aAction.reasonDisabled().get();
			btn.setEnabled(reason == null);
			btn.setToolTipText(reason);
		};
		refresh.run();
		actionRefreshers.add(refresh);
		btn.addActionListener(event -> {
			if (aAction.reasonDisabled().get() != null) {
				refresh.run();
				return;
			}
			try {
				aAction.run().run();
			} catch (RuntimeException ex) {
				LOGGER.log(System.Logger.Level.WARNING, "Notification action failed", ex);
			}
			if (aAction.closesNotification() && closeCallback != null) {
				closeCallback.run();
			} else {
				refresh.run();
			}
		});
		return btn;
	}

	@Override
	public void addNotify() {
		super.addNotify();
		if (!actionRefreshers.isEmpty() && actionRefreshTimer == null) {
			Timer t = new Timer(ACTION_REFRESH_MS, event -> refreshActions());
			t.setRepeats(true);
			t.start();
			actionRefreshTimer = t;
		}
	}

	@Override
	public void removeNotify() {
		Timer t = actionRefreshTimer;
		if (t != null) {
			t.stop();
			actionRefreshTimer = null;
		}
		super.removeNotify();
	}

	// Re-evaluates every action's enablement once.
	void refreshActions() {
		for (Runnable r : actionRefreshers) {
			r.run();
		}
	}

	private JButton createCloseButton(Color aTextColor) {
		JButton btn = new JButton("\u00D7");
		btn.setFont(btn.getFont().deriveFont(Font.BOLD, btn.getFont().getSize2D() + 4));
		btn.setForeground(aTextColor);
		btn.setBorderPainted(false);
		btn.setContentAreaFilled(false);
		btn.setFocusPainted(false);
		btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		btn.setPreferredSize(new Dimension(24, 24));
		btn.addActionListener(event -> {
			if (closeCallback != null) {
				closeCallback.run();
			}
		});
		return btn;
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		int w = getWidth();
		int h = getHeight();

		// Background
		g2.setColor(notification.getSeverity().getBackgroundColor());
		g2.fillRoundRect(0, 0, w, h, ARC_SIZE, ARC_SIZE);

		// Left accent bar (severity indicator)
		g2.setColor(notification.getSeverity().getAccentColor());
		g2.fillRoundRect(0, 0, BORDER_LEFT_ACCENT_WIDTH * 2 + 1, h, ARC_SIZE, ARC_SIZE);
		// Fill the right half of rounded corners to make it a flat-left edge
		g2.fillRect(BORDER_LEFT_ACCENT_WIDTH, 0, BORDER_LEFT_ACCENT_WIDTH + 1, h);

		// Subtle border
		g2.setColor(new Color(notification.getSeverity().getAccentColor().getRed(),
				notification.getSeverity().getAccentColor().getGreen(),
				notification.getSeverity().getAccentColor().getBlue(), 80));
		g2.drawRoundRect(0, 0, w - 1, h - 1, ARC_SIZE, ARC_SIZE);

		g2.dispose();
		super.paintComponent(g);
	}

	// --- Font scaling helpers ---

	private int scaleWidth(int aBaseWidth) {
		float fontSize = UIManager.getFont("Label.font").getSize2D();
		float scale = fontSize / 11f; // scale relative to an 11 pt base font
		return (int) (aBaseWidth * scale);
	}
}

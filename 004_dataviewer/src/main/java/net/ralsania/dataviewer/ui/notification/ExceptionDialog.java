/*
 * Builds and shows a modal Swing dialog with a severity icon, an HTML-wrapped message and, when an
 * exception is given, a hidden monospaced stack-trace panel behind a Details toggle button. The
 * static show method builds the panel, wraps it in a JDialog and stores that dialog in the panel.
 * It records the packed collapsed size and blocks until the user closes the dialog. Toggling
 * details and closing through OK or Escape both act on that stored dialog and collapsed size, so
 * they only resize or close anything once show has set them.
 */
package net.ralsania.dataviewer.ui.notification;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import lombok.NonNull;

import net.ralsania.dataviewer.ui.IconRegistry;
import net.ralsania.dataviewer.ui.UIHelper;
import net.ralsania.dataviewer.ui.actions.SimpleAction;
import net.ralsania.dataviewer.ui.support.ActionSupport;

import org.jspecify.annotations.Nullable;

/**
 * Modal dialog that shows a notification's details including an optional
 * expandable stack trace. Blocks the caller until the user dismisses it.
 */
public class ExceptionDialog extends JPanel {

  private static final long serialVersionUID = 4729318562047185923L;

  private final NotificationSeverity severity;
  private final @Nullable Throwable exception;
  /**
   * Both of these stay null when no exception was given, because the details controls are built
   * only then.
   */
  private @Nullable JPanel detailsPanel;
  private @Nullable JButton detailsButton;
  private @Nullable JDialog dialog;
  /**
   * Size of the packed dialog with details hidden; it is restored as size and minimum size when
   * details are collapsed again.
   */
  private @Nullable Dimension collapsedSize;

  /** 
   * Creates a dialog panel for a notification.
   * 
   * @param aSeverity severity indicated in the icon 
   * @param aMessage main text message of the panel
   * @param aException exception to show if the user clicks on the details button
   */
  public ExceptionDialog(
    @NonNull NotificationSeverity aSeverity,
    String aMessage,
    @Nullable Throwable aException
  ) {
    super(new BorderLayout());
    this.severity = aSeverity;
    this.exception = aException;
    buildUi(aMessage);
  }

  /** 
   * Shows a modal dialog and returns once it has been closed.
   * 
   * @param aParent parent component whose window is used as the dialog owner
   * @param aSeverity severity indicated in the icon 
   * @param aTitle title of the dialog
   * @param aMessage main text message of the panel
   * @param aException exception to show if the user clicks on the details button
   */
  public static void show(
    Component aParent,
    @NonNull NotificationSeverity aSeverity,
    String aTitle,
    String aMessage,
    Throwable aException
  ) {
    ExceptionDialog panel = new ExceptionDialog(aSeverity, aMessage, aException);
    Window owner = getWindowFor(aParent);
    JDialog dlg = new JDialog(owner);
    panel.dialog = dlg;
    dlg.setTitle(aTitle);
    dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    dlg.setModal(true);
    dlg.setResizable(true);
    dlg.setContentPane(panel);
    dlg.pack();
    // The details panel is still hidden here, so this pack measures the collapsed layout.
    panel.collapsedSize = dlg.getSize();
    dlg.setMinimumSize(panel.collapsedSize);
    if (owner != null) {
      dlg.setLocationRelativeTo(owner);
    } else {
      dlg.setLocationByPlatform(true);
    }
    // The dialog is modal, so this call blocks until it is hidden by doClose or closed by the
    // window decoration.
    dlg.setVisible(true);
    dlg.dispose();
  }

  private void buildUi(String aMessage) {
    JPanel content = new JPanel(new BorderLayout(10, 8));
    content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

    Icon icon = resolveIcon();
    if (icon != null) {
      JLabel iconLabel = new JLabel(icon);
      iconLabel.setVerticalAlignment(JLabel.TOP);
      content.add(iconLabel, BorderLayout.WEST);
    }

    Font baseFont = UIManager.getFont("Label.font");
    // The text is escaped before wrapping, so markup in the message shows literally; the CSS width
    // makes long messages wrap at about 350 px instead of widening the dialog.
    JLabel messageLabel = new JLabel("<html><body style='width:350px'>"
      + escapeHtml(aMessage) + "</body></html>");
    messageLabel.setFont(baseFont);
    content.add(messageLabel, BorderLayout.CENTER);

    if (exception != null) {
      detailsPanel = buildDetailsPanel(baseFont);
      // Starts hidden so the first pack in show yields the compact size.
      detailsPanel.setVisible(false);
      content.add(detailsPanel, BorderLayout.SOUTH);
    }

    add(content, BorderLayout.CENTER);

    JPanel buttonBar = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 0));
    buttonBar.setBorder(BorderFactory.createEmptyBorder(8, 0, 8, 0));

    // Escape is bound as accelerator and the action is registered on the window, so Escape closes
    // the dialog like the OK button.
    SimpleAction okAction = new SimpleAction()
      .setActionCommandKey("OK")
      .setName("OK")
      .setToolTip("Close this dialog")
      .setAcceleratorKey(KeyEvent.VK_ESCAPE, 0)
      .setRunnable(this::doClose);

    JButton okButton = new JButton(okAction);
    buttonBar.add(okButton);

    if (exception != null) {
      detailsButton = new JButton("\u25B6 Details");
      detailsButton.addActionListener(ev -> toggleDetails());
      buttonBar.add(detailsButton);
    }

    ActionSupport actionSupport = new ActionSupport(this);
    actionSupport.registerInWindow(okAction);

    add(buttonBar, BorderLayout.SOUTH);
  }

  private JPanel buildDetailsPanel(Font aBaseFont) {
    JPanel panel = new JPanel(new BorderLayout());
    panel.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));

    String stackTrace = getStackTraceText(exception);
    JTextArea textArea = new JTextArea(stackTrace);
    // One point smaller than the label font; for example a 13.0 label font gives a 12 pt
    // monospaced font, since the cast truncates.
    textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, (int)(aBaseFont.getSize2D() - 1)));
    textArea.setEditable(false);
    textArea.setLineWrap(false);
    // Keeps the view scrolled to the top of the trace, where the exception message is.
    textArea.setCaretPosition(0);

    JScrollPane scrollPane = new JScrollPane(textArea);
    scrollPane.setPreferredSize(new Dimension(500, 200));
    panel.add(scrollPane, BorderLayout.CENTER);

    return panel;
  }

  /**
   * Only reachable through the Details button, which exists only together with detailsPanel.
   * Expanding repacks and raises the minimum size so the dialog cannot be shrunk below the trace
   * area; collapsing lowers the minimum first, then resets the size to the collapsed one.
   */
  private void toggleDetails() {
    JPanel panel = Objects.requireNonNull(detailsPanel, "detailsPanel");
    JButton button = Objects.requireNonNull(detailsButton, "detailsButton");
    boolean show = !panel.isVisible();
    panel.setVisible(show);
    button.setText(show ? "\u25BC Details" : "\u25B6 Details");
    if (dialog != null) {
      if (show) {
        dialog.pack();
        dialog.setMinimumSize(dialog.getSize());
      } else {
        dialog.setMinimumSize(this.collapsedSize);
        dialog.setSize(this.collapsedSize);
      }
    }
  }

  private void doClose() {
    if (this.dialog != null) {
      this.dialog.setVisible(false);
      this.dialog.dispose();
    }
  }

  /**
   * Tries the notification-specific icon first, then the generic one at the same toolbar height.
   * It returns null when both lookups give an EmptyIcon, and buildUi then leaves out the icon
   * label.
   */
  private @Nullable Icon resolveIcon() {
    int height = UIHelper.getToolBarIconHeight();
    String iconBaseName = switch (this.severity) {
      case ERROR -> "notification-error";
      case WARNING -> "notification-warning";
      case INFO -> "notification-info";
    };
    Icon icon = IconRegistry.getInstance().getIconForName(iconBaseName, height);
    // Fallback to non-notification icons if the notification-specific ones are not available
    if (icon instanceof IconRegistry.EmptyIcon) {
      iconBaseName = switch (this.severity) {
        case ERROR -> "error";
        case WARNING -> "warning";
        case INFO -> "info";
      };
      icon = IconRegistry.getInstance().getIconForName(iconBaseName, height);
    }
    if (icon instanceof IconRegistry.EmptyIcon) {
      return null;
    }
    return icon;
  }

  /**
   * A null exception yields an empty string.
   */
  private static String getStackTraceText(@Nullable Throwable aException) {
    if (aException == null) {
      return "";
    }
    StringWriter sw = new StringWriter();
    aException.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }

  /**
   * The ampersand is replaced first so entities added later are not escaped twice. For example,
   * "a<b\nc" becomes "a&lt;b<br>c", not "a&amp;lt;b".
   */
  private static String escapeHtml(String aText) {
    return aText
      .replace("&", "&amp;")
      .replace("<", "&lt;")
      .replace(">", "&gt;")
      .replace("\"", "&quot;")
      .replace("\n", "<br>");
  }

  /**
   * Walks up the parent chain. A null or unparented component gives null, and show then lets the
   * platform place the dialog.
   */
  private static @Nullable Window getWindowFor(@Nullable Component aComponent) {
    for (Component c = aComponent; c != null; c = c.getParent()) {
      if (c instanceof Window wnd) return wnd;
    }
    return null;
  }
}

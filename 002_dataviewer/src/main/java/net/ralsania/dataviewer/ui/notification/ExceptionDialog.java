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
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import lombok.NonNull;

import net.ralsania.dataviewer.ui.IconRegistry;
import net.ralsania.dataviewer.ui.UIHelper;
import net.ralsania.dataviewer.ui.actions.SimpleAction;
import net.ralsania.dataviewer.ui.support.ActionSupport;

import org.jspecify.annotations.Nullable;

/**
 * Modal exception-details dialog with an expandable stack-trace panel.
 *
 * <p>Clicking the Details button reveals the full stack trace below the
 * message. When the panel is hidden it occupies zero space, so the dialog
 * renders as a compact message box by default.
 */
public final class ExceptionDialog extends JPanel
{
    private static final long serialVersionUID = 4729318562047185923L;

    private final NotificationSeverity severity;

    private final @Nullable Throwable exception;

    private @Nullable JPanel detailsPanel;

    private @Nullable JButton detailsButton;

    private @Nullable JDialog dialog;

    private @Nullable Dimension collapsedSize;

    public ExceptionDialog(final @NonNull NotificationSeverity aSeverity, final String aMessage,
            final @Nullable Throwable aException)
    {
        severity = aSeverity;
        exception = aException;
        setLayout(new BorderLayout());
        buildUi(aMessage);
    }

    /**
     * Show a modal exception-details dialog and block until closed.
     *
     * @param aParent  the component whose ancestor window owns the dialog
     * @param aSeverity the severity level determining the icon
     * @param aTitle   the dialog title bar text
     * @param aMessage the human-readable message to display
     * @param aException optional exception to show in the expandable stack-trace panel
     */
    public static void show(final Component aParent, final @NonNull NotificationSeverity aSeverity, final String aTitle,
            final String aMessage, final @Nullable Throwable aException)
    {
        final var panel = new ExceptionDialog(aSeverity, aMessage, aException);

        final var owner = getWindowFor(aParent);
        final var dlg = new JDialog(owner);

        panel.dialog = dlg;
        dlg.setTitle(aTitle);
        dlg.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dlg.setModal(true);
        dlg.setResizable(true);
        dlg.setContentPane(panel);
        dlg.pack();

        // After pack() the dialog reflects the compact message-only size — freeze it as the minimum
        // so that collapsing the details panel always returns to exactly this footprint.
        panel.collapsedSize = dlg.getSize();
        // Setting the minimum to the packed size keeps the user from shrinking the dialog below
        // the message box; toggleDetails lowers it back to this same value on collapse.
        dlg.setMinimumSize(panel.collapsedSize);

        if (owner != null)
            dlg.setLocationRelativeTo(owner);
        else
            dlg.setLocationByPlatform(true);

        // Because the dialog is modal, this call returns only after doClose or the window close
        // button hides it, so the dispose below runs once the user is done.
        dlg.setVisible(true);  // blocks until the modal dialog is hidden
        dlg.dispose();
    }

    // =========================================================================
    // UI construction
    // =========================================================================

    private void buildUi(final String aMessage)
    {
        // Message row: severity icon + message text
        final var content = new JPanel(new BorderLayout(10, 8));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        final var icon = resolveIcon();
        if (icon != null)
        {
            final var iconLabel = new JLabel(icon);
            iconLabel.setVerticalAlignment(SwingConstants.TOP);
            content.add(iconLabel, BorderLayout.WEST);
        }

        Font baseFont = UIManager.getFont("Label.font");

        // The fixed 350px body width makes the HTML label wrap long messages instead of widening
        // the dialog; the text is escaped first so markup characters in the message show
        // literally.
        final var messageLabel = new JLabel("<html><body style='width:350px'>" + escapeHtml(aMessage) + "</body></html>");
        messageLabel.setFont(baseFont);
        content.add(messageLabel, BorderLayout.CENTER);

        // Collapsible stack-trace panel (starts hidden — only added when there is an exception)
        if (exception != null)
        {
            // The details panel and its button exist only when there is an exception, so
            // toggleDetails can rely on both being non-null.
            detailsPanel = buildDetailsPanel(baseFont);
            detailsPanel.setVisible(false);
            content.add(detailsPanel, BorderLayout.SOUTH);
        }

        add(content, BorderLayout.CENTER);

        // Button row appended after (below) the details panel; always visible
        final var buttonBar = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 0));
        buttonBar.setBorder(BorderFactory.createEmptyBorder(8, 0, 8, 0));

        final var okAction = new SimpleAction().setActionCommandKey("OK").setName("OK")
                .setToolTip("Close this dialog").setAcceleratorKey(KeyEvent.VK_ESCAPE, 0)
                .setRunnable(this::doClose);
        buttonBar.add(new JButton(okAction));

        if (exception != null)
        {
            detailsButton = new JButton("\u25B6 Details");
            detailsButton.addActionListener(event -> toggleDetails());
            buttonBar.add(detailsButton);
        }

        // Register the OK action (and its Escape accelerator) in the window
        final var actionSupport = new ActionSupport(this);
        // Registering in the window makes Escape close the dialog wherever the focus is, not only
        // when the OK button has focus.
        actionSupport.registerInWindow(okAction);

        add(buttonBar, BorderLayout.SOUTH);
    }

    private JPanel buildDetailsPanel(final Font aBaseFont)
    {
        final var panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));

        final var stackTrace = getStackTraceText(exception);
        final var textArea = new JTextArea(stackTrace);
        textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN,
                (int) (aBaseFont.getSize2D() - 1f)));
        textArea.setEditable(false);
        textArea.setLineWrap(false);
        textArea.setCaretPosition(0);

        final var scrollPane = new JScrollPane(textArea);
        // The preferred size fixes the expanded area at 500 by 200 so a long trace scrolls instead
        // of growing the dialog on pack().
        scrollPane.setPreferredSize(new Dimension(500, 200));
        panel.add(scrollPane, BorderLayout.CENTER);

        return panel;
    }

    // =========================================================================
    // Toggle logic
    // =========================================================================

    private void toggleDetails()
    {
        final var panel = Objects.requireNonNull(detailsPanel, "detailsPanel");
        final var button = Objects.requireNonNull(detailsButton, "detailsButton");

        // The panel's visibility is the only toggle state, so the button arrow and the dialog size
        // are both derived from it and cannot drift apart.
        final var show = !panel.isVisible();
        panel.setVisible(show);
        button.setText(show ? "\u25BC Details" : "\u25B6 Details");

        if (dialog != null)
        {
            if (show)
            {
                // Expand: let pack() compute the new size and lift the minimum bound.
                dialog.pack();
                // Raising the minimum to the expanded size stops a later resize from cutting off
                // the stack-trace panel while it is shown.
                dialog.setMinimumSize(dialog.getSize());
            }
            else
            {
                // Collapse: lower the minimum bound first, then force-shrink to the stored size
                // so the window does not linger at the expanded size left by the previous pack().
                dialog.setMinimumSize(collapsedSize);
                dialog.setSize(collapsedSize);
            }
        }
    }

    // =========================================================================
    // Actions
    // =========================================================================

    private void doClose()
    {
        // dialog is set only by show(), so a panel built directly with the constructor does
        // nothing on close.
        if (dialog != null)
        {
            dialog.setVisible(false);
            dialog.dispose();
        }
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    private @Nullable Icon resolveIcon()
    {
        final var height = UIHelper.getToolBarIconHeight();
        final var iconName = switch (severity)
        {
            case ERROR -> "emblem-error";
            case WARNING -> "emblem-warning";
            case INFO -> "emblem-information";
        };
        final var ico = IconRegistry.getInstance().getIconForName(iconName, height);
        // An EmptyIcon result is turned into null so that buildUi leaves out the icon label
        // entirely rather than reserving space for a blank icon.
        return ico instanceof IconRegistry.EmptyIcon ? null : ico;
    }

    private static String getStackTraceText(final @Nullable Throwable aException)
    {
        // Returns an empty string for a null exception so the caller never has to check.
        if (aException == null)
            return "";
        final var sw = new StringWriter();
        aException.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    private static String escapeHtml(final String aText)
    {
        // The ampersand must be replaced first, otherwise the entities produced by the later
        // replacements would be escaped a second time.
        return aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("\n", "<br>");
    }

    private static @Nullable Window getWindowFor(final @Nullable Component aComponent)
    {
        // Walks up the parent chain to the first enclosing Window; a null component or one that is
        // not in a window yields null, and show() then lets the platform choose the position.
        for (var c = aComponent; c != null; c = c.getParent())
        {
            if (c instanceof final Window wnd)
                return wnd;
        }
        return null;
    }
}

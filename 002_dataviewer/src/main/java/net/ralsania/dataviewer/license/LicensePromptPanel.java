/*
 * Builds the dialog body shown when the licence is not active: an HTML explanation chosen by
 * licence state, an import button and a quit button. The caller reads the result once the window
 * closes. It stays QUIT unless an import reloads a licence whose state is ACTIVE. Clicked links go
 * to the system browser, with a copyable text fallback when that fails.
 */
package net.ralsania.dataviewer.license;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;

import lombok.Getter;

import net.ralsania.dataviewer.ui.support.SystemBrowser;
import net.ralsania.license.LicenseState;
import net.ralsania.license.LicenseStatus;

/**
 * Dialog content shown when no active licence is available: explains the problem, links to the
 * support address, and offers an import of a licence file and a quit.
 */
public final class LicensePromptPanel extends JPanel {

    /** What the user chose in the dialog. */
    public enum Result {
        /** The dialog was dismissed/quit; the application must not start. */
        QUIT,
        /** A licence was imported and is active; the application may start. */
        IMPORTED
    }

    private static final System.Logger LOGGER = System.getLogger(LicensePromptPanel.class.getName());

    private static final long serialVersionUID = 1L;

    /**
     * Starts as QUIT, so if neither button handler runs before the window goes away, the caller
     * still sees a quit.
     */
    @Getter
    private Result result = Result.QUIT;

    public LicensePromptPanel(LicenseStatus aStatus) {
        setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        setLayout(new BorderLayout(10, 10));

        // The pane is made read-only because Swing's editor pane fires hyperlink events only when
        // it is not editable.
        JEditorPane text = new JEditorPane("text/html", buildHtml(aStatus));
        text.setEditable(false);
        // Look-and-feel colour and font make the HTML read like an ordinary label on the panel.
        text.setBackground(UIManager.getColor("Panel.background"));
        text.setFont(UIManager.getFont("Label.font"));
        text.addHyperlinkListener(this::onHyperlink);
        add(new JScrollPane(text), BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        JButton btnImport = new JButton("Import licence…");
        btnImport.addActionListener(this::onImport);
        JButton btnQuit = new JButton("Quit");
        btnQuit.addActionListener(this::onQuit);
        buttons.add(btnImport);
        buttons.add(btnQuit);
        add(buttons, BorderLayout.SOUTH);
    }

    private static String buildHtml(LicenseStatus aStatus) {
        StringBuilder sb = new StringBuilder("<html><body style='font-family:sans-serif;'>");
        sb.append("<h2>Ralsania Data Viewer — licence required</h2>");
        // Only OUTDATED and INVALID show the status reason. Every other state, ACTIVE and MISSING
        // included, gets the generic "no licence file" sentence.
        switch (aStatus.getState()) {
            case OUTDATED -> {
                sb.append("<p>Your ").append(aStatus.isTrial() ? "trial" : "licence")
                        .append(" has expired: <b>").append(aStatus.getReason()).append("</b>.</p>");
            }
            case INVALID -> {
                sb.append("<p>The licence file could not be verified:</p>")
                        .append("<p><code>").append(aStatus.getReason()).append("</code></p>");
            }
            default -> sb.append("<p>No licence file was found.</p>");
        }
        sb.append("<p>Place a valid licence at <code>~/.ralsaniaDataBrowser/license.json</code>, or ")
                .append("contact support at <a href=\"mailto:support@licensing.example\">support@licensing.example</a>.</p>");
        sb.append("</body></html>");
        return sb.toString();
    }

    private void onHyperlink(HyperlinkEvent aE) {
        // Hover enter and exit events are ignored; only a click opens the link.
        if (aE.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
            return;
        }
        try {
            // A null URL means the href could not become a URL, so the raw href text is parsed
            // instead. If that fails too, the warning is only logged and the user sees nothing.
            URI target = (aE.getURL() != null)
                    ? aE.getURL().toURI()
                    // href that is not a valid URL
                    : new URI(aE.getDescription());
            // When the browser cannot be opened, the address goes in a read-only text area so the
            // user can select and copy it.
            if (!SystemBrowser.browse(target)) {
                // Could not be opened: show the address so it can be copied
                JTextArea address = new JTextArea(
                        SystemBrowser.fallbackText(target, "The address could not be opened. Open it by hand"));
                address.setEditable(false);
                address.setOpaque(false);
                JOptionPane.showMessageDialog(this, address, "Open the link",
                        JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (URISyntaxException ex) {
            LOGGER.log(System.Logger.Level.WARNING, "Failed opening licence-prompt hyperlink", ex);
        }
    }

    private void onImport(ActionEvent aE) {
        // A null result (cancel, invalid file, save failure) or a non-active reload leaves the
        // dialog open, so the user can try another file or quit.
        LicenseStatus reloaded = LicenceImport.importFromChooser(this);
        if ((reloaded != null) && (reloaded.getState() == LicenseState.ACTIVE)) {
            result = Result.IMPORTED;
            disposeWindow();
        }
    }

    private void onQuit(ActionEvent aE) {
        result = Result.QUIT;
        disposeWindow();
    }

    private void disposeWindow() {
        // If the panel has no window ancestor, nothing is closed. Hiding before disposing lets a
        // blocking modal show call return.
        Window w = SwingUtilities.getWindowAncestor(this);
        if (w != null) {
            w.setVisible(false);
            w.dispose();
        }
    }
}

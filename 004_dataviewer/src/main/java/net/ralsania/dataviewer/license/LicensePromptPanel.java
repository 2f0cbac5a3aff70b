/*
 * Builds the content of the licence dialog: an HTML explanation picked by the licence state, plus
 * Import and Quit buttons. Import reads the chosen file and verifies its bytes. It then copies the
 * file over the default licence location and reloads the licence service. Only if the reloaded
 * state is active does it record IMPORTED and dispose the enclosing window. Quit records QUIT and
 * disposes the window. The result field is the only state the caller reads after the window
 * closes, and it starts as QUIT, so closing the window any other way counts as quitting.
 */
package net.ralsania.dataviewer.license;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.filechooser.FileNameExtensionFilter;

import lombok.Getter;

import net.ralsania.license.LicenseLoader;
import net.ralsania.license.LicenseService;
import net.ralsania.license.LicenseState;
import net.ralsania.license.LicenseStatus;
import net.ralsania.license.LicenseVerifier;

/**
 * Modal dialog content shown when no valid licence is available. Offers “Import licence…” and
 * “Quit” buttons. On successful import, the new licence is copied to the default licence
 * location, {@link LicenseService#reload()} is called and the surrounding Window is disposed so
 * the caller can continue.
 */
public class LicensePromptPanel extends JPanel {

    private static final System.Logger LOGGER = System.getLogger(LicensePromptPanel.class.getName());

    private static final long serialVersionUID = 1L;

    public enum Result {
        QUIT,
        IMPORTED
    }

    @Getter
    private Result result = Result.QUIT;

    public LicensePromptPanel(LicenseStatus status) {
        setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        setLayout(new BorderLayout(10, 10));

        JEditorPane text = new JEditorPane("text/html", buildHtml(status));
        // Swing delivers hyperlink events only while the pane is not editable, so this must stay
        // false for onHyperlink to fire.
        text.setEditable(false);
        // Takes the panel background and label font so the HTML reads like ordinary dialog text
        // rather than a white text box.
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

    private static String buildHtml(LicenseStatus status) {
        StringBuilder sb = new StringBuilder("<html><body style='font-family:sans-serif;'>");
        sb.append("<h2>Ralsania Data Viewer — licence required</h2>");
        // Any state other than OUTDATED or INVALID falls to the default branch and is shown as a
        // missing file, ACTIVE included if it is ever passed.
        switch (status.getState()) {
            case OUTDATED:
                sb.append("<p>Your ")
                        .append(status.isTrial() ? "trial" : "licence")
                        .append(" has expired: <b>")
                        .append(status.getReason())
                        .append("</b>.</p>");
                break;
            case INVALID:
                sb.append("<p>The licence file could not be verified:</p>")
                        .append("<p><code>")
                        .append(status.getReason())
                        .append("</code></p>");
                break;
            default:
                sb.append("<p>No licence file was found.</p>");
                break;
        }
        sb.append("<p>Place a valid licence at <code>~/.ralsaniaDataBrowser/license.json</code>, or ")
                .append("contact support at ")
                .append("<a href=\"mailto:support@vendor.example\">support@vendor.example</a>.</p>");
        sb.append("</body></html>");
        return sb.toString();
    }

    private void onHyperlink(HyperlinkEvent e) {
        if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
            return;
        }
        try {
            // getURL returns null when the href cannot be turned into a URL, so the raw href text
            // from the event description is parsed instead.
            URI uri = e.getURL() != null ? e.getURL().toURI() : new URI(e.getDescription());
            if (Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();
                // A mailto link opens the mail client when the desktop supports it, and any other
                // link falls back to the browser. If neither action is supported, the click does
                // nothing and logs nothing.
                if ("mailto".equalsIgnoreCase(uri.getScheme()) && desktop.isSupported(Desktop.Action.MAIL)) {
                    desktop.mail(uri);
                } else if (desktop.isSupported(Desktop.Action.BROWSE)) {
                    desktop.browse(uri);
                }
            }
        } catch (URISyntaxException | IOException ex) {
            LOGGER.log(System.Logger.Level.WARNING, "Failed opening licence-prompt hyperlink", ex);
        }
    }

    private void onImport(ActionEvent e) {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter("Ralsania licence (*.json)", "json"));
        // Cancelling or a chooser error returns here, leaving the dialog open and the result
        // unchanged.
        int rc = chooser.showOpenDialog(this);
        if (rc != JFileChooser.APPROVE_OPTION) {
            return;
        }
        Path chosen = chooser.getSelectedFile().toPath();
        // Verify before writing so we fail fast and the user gets feedback.
        try {
            byte[] bytes = Files.readAllBytes(chosen);
            // Any exception from reading or verifying is caught, so a bad file only shows a
            // message and nothing is written to the licence location.
            new LicenseVerifier().verify(bytes); // throws if invalid
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(
                    this,
                    "The selected file is not a valid Ralsania licence:\n" + ex.getMessage(),
                    "Import failed",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Copy into the canonical location.
        try {
            Path target = LicenseLoader.defaultLocation();
            Path parent = target.getParent();
            // getParent is null for a target path with no directory part, and then there is
            // nothing to create.
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // REPLACE_EXISTING overwrites an earlier licence file instead of failing because the
            // target already exists.
            Files.copy(chosen, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            LOGGER.log(System.Logger.Level.ERROR, "Failed writing licence to default location", ex);
            JOptionPane.showMessageDialog(
                    this,
                    "Could not save the licence to ~/.ralsaniaDataBrowser/license.json:\n" + ex.getMessage(),
                    "Import failed",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The reload must come after the copy so the service reads the new file. If the file
        // verified but is still not active, the copied file stays in place, the warning is shown
        // and the dialog stays open.
        LicenseStatus reloaded = LicenseService.get().reload();
        if (reloaded.getState() == LicenseState.ACTIVE) {
            result = Result.IMPORTED;
            disposeWindow();
        } else {
            JOptionPane.showMessageDialog(
                    this,
                    "Imported, but the licence is still not active:\n" + reloaded.getReason(),
                    "Licence not active",
                    JOptionPane.WARNING_MESSAGE);
        }
    }

    private void onQuit(ActionEvent e) {
        result = Result.QUIT;
        disposeWindow();
    }

    private void disposeWindow() {
        // Hiding the window ends the blocking setVisible call of a modal dialog. If the panel has
        // no window ancestor, the result still changes but nothing closes.
        Window w = SwingUtilities.getWindowAncestor(this);
        if (w != null) {
            w.setVisible(false);
            w.dispose();
        }
    }
}

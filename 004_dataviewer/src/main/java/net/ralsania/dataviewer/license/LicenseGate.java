package net.ralsania.dataviewer.license;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import net.ralsania.license.LicenseService;
import net.ralsania.license.LicenseState;
import net.ralsania.license.LicenseStatus;

import org.jspecify.annotations.Nullable;

/**
 * Synchronous licence gate. If the licence is missing, invalid, or expired the import dialog is
 * shown and the calling thread blocks (via a modal {@link JDialog}) until the user actions
 * something. The user either imports a valid licence and we return, or quits and
 * {@link System#exit(int)} is called.
 */
public final class LicenseGate {

    private LicenseGate() {
        // utility
    }

    /**
     * Evaluate the licence and, if it is not active, show the import dialog. Blocks until the
     * licence is active or the user quits.
     */
    public static void evaluateOrExit(@Nullable Component parent) {
        // Each pass re-reads the status, so a licence imported by the dialog is checked again
        // before returning; the loop ends only on ACTIVE or process exit.
        while (true) {
            LicenseStatus status = LicenseService.get().status();
            if (status.getState() == LicenseState.ACTIVE) {
                return;
            }
            // Any outcome other than IMPORTED, including closing the window, counts as quit
            // because the panel's result defaults to QUIT.
            final LicensePromptPanel.Result outcome = prompt(parent, status);
            if (outcome == LicensePromptPanel.Result.IMPORTED) {
                continue; // re-evaluate after reloading
            }
            // Quit
            System.exit(0);
        }
    }

    private static LicensePromptPanel.Result prompt(@Nullable Component parent, LicenseStatus status) {
        final JDialog dialog;
        if (parent != null) {
            // With a parent the dialog is owned by its window; getWindowAncestor may return null,
            // which gives an unowned dialog.
            dialog = new JDialog(SwingUtilities.getWindowAncestor(parent));
        } else {
            dialog = new JDialog();
        }
        dialog.setTitle("Ralsania Data Viewer — licence");
        // Modality is what makes setVisible block below; without it prompt would return the
        // default QUIT at once and the process would exit.
        dialog.setModal(true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        LicensePromptPanel panel = new LicensePromptPanel(status);
        dialog.setContentPane(panel);
        dialog.setPreferredSize(new Dimension(600, 340));
        dialog.pack();
        dialog.setLocationByPlatform(true);
        // Closing from the title bar only disposes the window and leaves the panel result
        // untouched, so it is read as QUIT.
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                dialog.dispose();
            }
        });
        dialog.setVisible(true); // blocks until dispose / hide
        // Read after setVisible returns, by which point the panel's button handlers have set the
        // final value.
        return panel.getResult();
    }
}

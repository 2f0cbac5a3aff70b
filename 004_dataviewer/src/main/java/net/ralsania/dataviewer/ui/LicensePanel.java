/*
 * Builds a panel that shows the bundled license text with an agreement checkbox and OK and Cancel
 * buttons. OK starts disabled and follows the checkbox. Pressing OK or Cancel sets result and then
 * hides and disposes the enclosing Window, so the panel must sit inside one, and callers read
 * getResult after it closes. result stays 0 unless OK is pressed with the box ticked.
 */
package net.ralsania.dataviewer.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * Display and confirm the license.
 *
 * Shows the license, and a button to confirm reading, as well as a button to not agree.
 */
public class LicensePanel extends JPanel {

    private static final System.Logger LOGGER = System.getLogger(LicensePanel.class.getName());

    private static final long serialVersionUID = -7933962613831230522L;

    private final JTextPane licensePane;

    private JButton btnOk;

    private JButton btnCancel;

    private JCheckBox cbxAgree;

    /** 1 if the license was agreed to, 0 otherwise. */
    @Getter
    private int result = 0;

    public LicensePanel() {
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        setLayout(new BorderLayout(5, 5));

        licensePane = new JTextPane();
        licensePane.setEditable(false);
        licensePane.setText(loadLicense());
        try {
            // Matches the read-only pane to the look and feel's text field background; any failure
            // is logged and the default is kept.
            licensePane.setBackground(UIManager.getColor("TextField.background"));
        }
        catch (Exception ex) {
            LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
        }

        cbxAgree = new JCheckBox("I agree to the terms of this license");
        cbxAgree.setSelected(false);

        btnOk = new JButton("Ok");
        // Disabled until the checkbox is ticked, so the license can't be accepted without it.
        btnOk.setEnabled(false);

        btnCancel = new JButton("Cancel");

        btnCancel.addActionListener(this::btnCancelPressed);
        btnOk.addActionListener(this::btnOkPressed);
        // A ChangeListener fires on every model change, such as rollover, but it only re-syncs OK
        // with the selection, so repeated calls are harmless.
        cbxAgree.addChangeListener(this::cbxAgreeChanged);

        JScrollPane scp = new JScrollPane(licensePane);
        // With no horizontal scrolling, the text pane wraps long license lines to the viewport
        // width.
        scp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        add(scp, BorderLayout.CENTER);
        JPanel southPanel = new JPanel(new BorderLayout());
        add(southPanel, BorderLayout.SOUTH);
        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
        btnPanel.add(btnOk);
        btnPanel.add(btnCancel);

        southPanel.add(cbxAgree, BorderLayout.CENTER);
        southPanel.add(btnPanel, BorderLayout.SOUTH);
    }

    private @Nullable String loadLicense() {
        URL license = LicensePanel.class.getResource("/net/ralsania/dataviewer/ui/license.txt");
        // Reads the whole resource as UTF-8; any failure, including a missing resource, records a
        // refusal and closes the enclosing window.
        try (InputStream in = license.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        catch (Exception ex) {
            LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
            result = 0;
            Window w = getWindow();
            w.setVisible(false);
            w.dispose();
            return null;
        }
    }

    /**
     * Walks up the parent chain to the first Window; throws IllegalStateException if there is
     * none.
     */
    private Window getWindow() {
        Component cmp = this;
        while (cmp != null) {
            if (cmp instanceof Window w) { return w; }
            cmp = cmp.getParent();
        }
        throw new IllegalStateException("LicensePanel is not attached to a Window \u2014 cannot close it.");
    }

    private void cbxAgreeChanged(ChangeEvent aE) {
        btnOk.setEnabled(cbxAgree.isSelected());
    }

    private void btnOkPressed(ActionEvent aE) {
        // Re-checks the box, so result is 1 only if it is still ticked.
        result = cbxAgree.isSelected() ? 1 : 0;
        Window w = getWindow();
        // Hiding then disposing closes the window and frees its native resources; a modal dialog's
        // setVisible call returns to its caller at this point.
        w.setVisible(false);
        w.dispose();
    }

    private void btnCancelPressed(ActionEvent aE) {
        result = 0;
        Window w = getWindow();
        w.setVisible(false);
        w.dispose();
    }
}

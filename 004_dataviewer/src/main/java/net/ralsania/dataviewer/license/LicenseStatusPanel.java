/*
 * Shows a two-column grid of labels and values built from the licence service's status, read once
 * in the constructor and never refreshed. With a licence it lists licensee, expiry with a day
 * count and features. Without one it shows the reason.
 */
package net.ralsania.dataviewer.license;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.ralsania.license.License;
import net.ralsania.license.LicenseService;
import net.ralsania.license.LicenseStatus;

/**
 * Read-only panel that shows the current licence status and, when a licence is present, the
 * licence details (licensee, expiry, features, days remaining).
 */
public class LicenseStatusPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    public LicenseStatusPanel() {
        setBorder(BorderFactory.createTitledBorder("Licence"));
        setLayout(new GridBagLayout());

        LicenseStatus status = LicenseService.get().status();
        License license = status.getLicense();

        int row = 0;
        addRow(row++, "Status:", statusLabel(status));
        if (license != null) {
            addRow(row++, "Licensee:", license.getLicensee() + (status.isTrial() ? " (trial)" : ""));
            // A null expiry is printed as "null", and daysRemaining then adds nothing.
            addRow(row++, "Expires:", String.valueOf(license.getExpiresAt()) + daysRemaining(license.getExpiresAt()));
            addRow(row++, "Features:", license.getFeatures() == null ? "(none)" : String.join(", ", license.getFeatures()));
        } else {
            addRow(row++, "Reason:", status.getReason());
        }
    }

    private void addRow(int row, String label, String value) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = row;
        c.insets = new Insets(2, 8, 2, 8);
        c.anchor = GridBagConstraints.WEST;
        JLabel key = new JLabel(label);
        add(key, c);
        c.gridx = 1;
        // Only the value column gets horizontal weight, so extra width goes to the values while
        // the key labels keep their natural size.
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(new JLabel(value), c);
    }

    private static String statusLabel(LicenseStatus status) {
        // Every state other than ACTIVE, OUTDATED and INVALID is reported as missing.
        switch (status.getState()) {
            case ACTIVE:
                return "Active";
            case OUTDATED:
                return "Expired — " + status.getReason();
            case INVALID:
                return "Invalid — " + status.getReason();
            default:
                return "Missing — " + status.getReason();
        }
    }

    private static String daysRemaining(LocalDate expiry) {
        if (expiry == null) {
            return "";
        }
        // The count uses the system time zone's current date. An expiry three days ahead gives 3
        // and " (3 days remaining)". One day past gives -1 and " (expired 1 day ago)". The expiry
        // date itself gives " (0 days remaining)".
        long days = ChronoUnit.DAYS.between(LocalDate.now(ZoneId.systemDefault()), expiry);
        if (days < 0) {
            return " (expired " + (-days) + " day" + (-days == 1 ? "" : "s") + " ago)";
        }
        return " (" + days + " day" + (days == 1 ? "" : "s") + " remaining)";
    }
}

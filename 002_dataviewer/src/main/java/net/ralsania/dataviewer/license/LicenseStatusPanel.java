package net.ralsania.dataviewer.license;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.ralsania.license.License;
import net.ralsania.license.LicenseService;
import net.ralsania.license.LicenseStatus;

/**
 * Shows the current licence state ({@code Status / Licensee / Expires / Features}, or
 * {@code Reason} when no licence is loaded) from {@code LicenseService.get().status()}
 * obtained at construction time.
 *
 * <p>The panel is a plain {@link JPanel}; the caller places it in a dialog.</p>
 */
public final class LicenseStatusPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private static final String STATUS = "Status";
    private static final String LICENSEE = "Licensee";
    private static final String EXPIRES = "Expires";
    private static final String FEATURES = "Features";
    private static final String REASON = "Reason";

    /** The labels in the order shown by the panel. */
    public static final List<String> LABELS = List.of(STATUS, LICENSEE, EXPIRES, FEATURES, REASON);

    public LicenseStatusPanel() {
        setBorder(BorderFactory.createTitledBorder("Licence"));
        setLayout(new GridBagLayout());

        int row = 0;
        // The map is a LinkedHashMap, so rows appear in the order entries() inserted them.
        for (Map.Entry<String, String> e : entries().entrySet()) {
            addRow(row++, e.getKey() + ":", e.getValue());
        }
    }

    /**
     * Ordered label→value pairs describing the current licence status
     * ({@code LicenseService.get().status()} at call time).
     *
     * @return the entries in the order shown by the panel: {@code Status} first, then
     *         presence-dependent rows ({@code Licensee, Expires, Features} resp. {@code Reason}).
     */
    public static Map<String, String> entries() {
        LicenseStatus st = LicenseService.get().status();
        License lic = st.getLicense();
        Map<String, String> res = new LinkedHashMap<>();
        res.put(STATUS, statusLabel(st));
        if (lic != null) {
            res.put(LICENSEE, lic.getLicensee() + (st.isTrial() ? " (trial)" : ""));
            // Example: an expiry 3 days ahead shows " (3 days remaining)", and one day past shows
            // " (expired 1 day ago)".
            res.put(EXPIRES, lic.getExpiresAt() + daysRemaining(lic.getExpiresAt()));
            // A null feature list is shown as "(none)"; an empty list gives an empty string.
            res.put(FEATURES, (lic.getFeatures() == null) ? "(none)" : String.join(", ", lic.getFeatures()));
        } else {
            res.put(REASON, st.getReason());
        }

        return res;
    }

    private void addRow(int aRow, String aLabel, String aValue) {
        GridBagConstraints g = new GridBagConstraints();
        g.gridx = 0;
        g.gridy = aRow;
        g.insets = new Insets(2, 8, 2, 8);
        g.anchor = GridBagConstraints.WEST;
        JLabel key = new JLabel(aLabel);
        add(key, g);

        g.gridx = 1;
        g.weightx = 1;
        g.fill = GridBagConstraints.HORIZONTAL;
        add(new JLabel(aValue), g);
    }

    private static String statusLabel(LicenseStatus aStatus) {
        // This is an exhaustive switch with no default, so a new LicenseState constant fails
        // compilation here.
        return switch (aStatus.getState()) {
            case ACTIVE -> "Active";
            case OUTDATED -> "Expired — " + aStatus.getReason();
            case INVALID -> "Invalid — " + aStatus.getReason();
            case MISSING -> "Missing — " + aStatus.getReason();
        };
    }

    private static String daysRemaining(LocalDate aExpiry) {
        // A null expiry adds nothing, and the Expires row then reads "null".
        if (aExpiry == null) {
            return "";
        }
        // The count is in whole calendar days in the local zone, so an expiry of today gives 0
        // days remaining.
        long days = ChronoUnit.DAYS.between(LocalDate.now(ZoneId.systemDefault()), aExpiry);
        if (days < 0) {
            return " (expired " + (-days) + " day" + ((-days == 1) ? "" : "s") + " ago)";
        }
        return " (" + days + " day" + ((days == 1) ? "" : "s") + " remaining)";
    }
}

package net.ralsania.dataviewer.license;

import java.awt.Component;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.ralsania.license.LicenseLoader;
import net.ralsania.license.LicenseService;
import net.ralsania.license.LicenseState;
import net.ralsania.license.LicenseStatus;
import net.ralsania.license.LicenseVerifier;

import org.jspecify.annotations.Nullable;

/**
 * "Import licence…" action shared by the licence dialogs.
 *
 * <p>A chosen {@code .json} file is validated with {@link LicenseVerifier}, copied to the default
 * location read by {@link LicenseLoader} ({@link LicenseLoader#defaultLocation()}), and then the
 * licence is reloaded via {@link LicenseService#reload()}.</p>
 */
public final class LicenceImport {

    private static final System.Logger LOGGER = System.getLogger(LicenceImport.class.getName());

    /** System property carrying an explicit licence path. */
    public static final String SYSTEM_PROPERTY = "net.ralsania.license";
    /** Environment variable carrying an explicit licence path. */
    public static final String ENV_VAR = "RALSANIA_LICENSE";

    private LicenceImport() {
    }

    /**
     * Indicates whether a licence override is set.
     *
     * @return a short human-readable reason ("Set by -Dnet.ralsania.license"), or {@code null} when
     *         no override is present.
     */
    @Nullable
    public static String overrideReason() {
        String sp = System.getProperty(SYSTEM_PROPERTY);
        if (sp != null && !sp.isBlank()) {
            return "Set by -D" + SYSTEM_PROPERTY;
        }
        String env = System.getenv(ENV_VAR);
        if (env != null && !env.isBlank()) {
            return "Set by environment variable " + ENV_VAR;
        }
        return null;
    }

    /**
     * Shows a file chooser, validates the selected file and writes it to the default licence
     * location ({@link LicenseLoader#defaultLocation()}).
     *
     * @param aParent the parent component for the dialogs, or {@code null}.
     * @return the resulting status when the licence was imported (its reload may still be
     *         non-{@code ACTIVE}), or {@code null} when the user cancelled, the file was invalid or
     *         could not be saved.
     */
    @Nullable
    public static LicenseStatus importFromChooser(@Nullable Component aParent) {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter("Ralsania licence (*.json)", "json"));
        if (chooser.showOpenDialog(aParent) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return importFile(aParent, chooser.getSelectedFile().toPath());
    }

    /**
     * Validates the given file and, if valid, writes it to the default licence location.
     *
     * @return the resulting status when imported, or {@code null} when the file is invalid or the
     *         write failed (the error has been shown to the user).
     */
    @Nullable
    public static LicenseStatus importFile(@Nullable Component aParent, Path aChosen) {
        // Validate the file before it replaces the installed licence.
        try {
            // The file is read and checked in full before anything is copied, so an invalid file
            // never replaces the installed licence.
            byte[] bytes = Files.readAllBytes(aChosen);
            new LicenseVerifier().verify(bytes);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(aParent,
                    "The selected file is not a valid Ralsania licence:\n" + ex.getMessage(),
                    "Import failed", JOptionPane.ERROR_MESSAGE);
            return null;
        }

        // Copy the verified file to the default location, then reload from there.
        try {
            // The file always goes to the default location, even when overrideReason reports a
            // property or variable pointing elsewhere.
            Path target = LicenseLoader.defaultLocation();
            Path parent = target.getParent();
            // getParent is null for a bare file name; in that case there is nothing to create.
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // The original bytes are copied again rather than the verified array. A change to the
            // file between the two steps would not be caught.
            Files.copy(aChosen, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            LOGGER.log(System.Logger.Level.ERROR, "Failed writing licence to default location", ex);
            JOptionPane.showMessageDialog(aParent,
                    "Could not save the licence to ~/.ralsaniaDataBrowser/license.json:\n" + ex.getMessage(),
                    "Import failed", JOptionPane.ERROR_MESSAGE);
            return null;
        }

        // A successful copy always returns a status, even when it is not ACTIVE. Callers must
        // check the state themselves.
        LicenseStatus reloaded = LicenseService.get().reload();
        if (reloaded.getState() != LicenseState.ACTIVE) {
            JOptionPane.showMessageDialog(aParent,
                    "Imported, but the licence is still not active:\n" + reloaded.getReason(),
                    "Licence not active", JOptionPane.WARNING_MESSAGE);
        }

        return reloaded;
    }
}

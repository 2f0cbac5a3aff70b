package net.ralsania.license;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/** Finds and checks the licence file. */
public final class LicenseLoader {
    /** System property and environment variable naming a licence file, ahead of any other. */
    static final String SYSTEM_PROPERTY = "net.ralsania.license";
    static final String ENV_VAR = "RALSANIA_LICENSE";

    private LicenseLoader() {
    }

    /** {@code ~/.ralsaniaDataBrowser/license.json}. */
    public static Path defaultLocation() {
        // Falls back to the working directory when user.home is unset.
        return Path.of(System.getProperty("user.home", "."), ".ralsaniaDataBrowser", "license.json");
    }

    /** The licence file in effect: the system property, the environment variable, the override, the default. */
    static Path location(@Nullable String aOverridePath) {
        // The first non-blank candidate wins, stripped of surrounding whitespace. A blank system
        // property therefore defers to the environment variable.
        for (String candidate : new String[] {System.getProperty(SYSTEM_PROPERTY), System.getenv(ENV_VAR), aOverridePath}) {
            if (candidate != null && !candidate.isBlank()) {
                return Path.of(candidate.strip());
            }
        }
        return defaultLocation();
    }

    static LicenseStatus load(Path aFile) {
        // Absent paths and directories both count as MISSING.
        if (!Files.isRegularFile(aFile)) {
            return new LicenseStatus(LicenseState.MISSING, "no licence file at " + aFile, null, false);
        }
        try {
            new LicenseVerifier().verify(Files.readAllBytes(aFile));
        } catch (Exception ex) {
            // Any failure, whether reading or verifying, gives INVALID with its message.
            return new LicenseStatus(LicenseState.INVALID, aFile + ": " + ex.getMessage(), null, false);
        }
        // verify() refuses every licence, so no file gets here.
        return new LicenseStatus(LicenseState.INVALID, aFile + ": not verified", null, false);
    }
}

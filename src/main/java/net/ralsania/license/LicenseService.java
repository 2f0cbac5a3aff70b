package net.ralsania.license;

import org.jspecify.annotations.Nullable;

/** The application's licence status, checked on first use and on {@link #reload()}. */
public final class LicenseService {
    private static final LicenseService INSTANCE = new LicenseService();

    private @Nullable String overridePath;
    private @Nullable LicenseStatus status;

    private LicenseService() {
    }

    public static LicenseService get() {
        return INSTANCE;
    }

    /** The licence file configured in the settings, used when no system property or environment variable names one. */
    public synchronized void setOverridePath(@Nullable String aPath) {
        overridePath = aPath;
        // Clears the cached status so the next status() call checks the new location.
        status = null;
    }

    public synchronized LicenseStatus status() {
        LicenseStatus current = status;
        // The first check is cached, and synchronized makes concurrent callers share it.
        return current != null ? current : reload();
    }

    public synchronized LicenseStatus reload() {
        // Reads the file on every call, even when a status is already cached.
        LicenseStatus current = LicenseLoader.load(LicenseLoader.location(overridePath));
        status = current;
        return current;
    }
}

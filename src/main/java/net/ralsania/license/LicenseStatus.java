package net.ralsania.license;

import lombok.Value;
import org.jspecify.annotations.Nullable;

/** The outcome of checking the licence file; {@link #getLicense()} only for a verified licence. */
@Value
public class LicenseStatus {
    LicenseState state;
    String reason;
    /**
     * Always null in the statuses built by LicenseLoader.
     */
    @Nullable License license;
    boolean trial;
}

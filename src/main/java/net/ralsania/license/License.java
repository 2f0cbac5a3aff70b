package net.ralsania.license;

import java.time.LocalDate;
import java.util.List;

import lombok.Value;
import org.jspecify.annotations.Nullable;

/** The content of a verified licence. */
@Value
public class License {
    String licensee;
    /**
     * The expiry date and feature list may each be null.
     */
    @Nullable LocalDate expiresAt;
    @Nullable List<String> features;
}

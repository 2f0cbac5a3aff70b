package net.ralsania.config;

import java.io.IOException;
import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/** The administrator config file cannot be used; the application must not start. */
public class AdminConfigException extends IOException {
    private static final long serialVersionUID = 1L;

    public AdminConfigException(@Nullable Path aFile, String aReason) {
        // Example message: "cfg.json: not an object"; without a file, only the reason.
        super(aFile == null ? aReason : aFile + ": " + aReason);
    }
}

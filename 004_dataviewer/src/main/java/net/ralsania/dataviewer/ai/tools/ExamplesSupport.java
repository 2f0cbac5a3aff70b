package net.ralsania.dataviewer.ai.tools;

import java.io.File;
import java.io.IOException;

import net.ralsania.dataviewer.ui.ViewerMain;
import net.ralsania.dataviewer.ui.beans.Examples;

import org.jspecify.annotations.Nullable;

/**
 * Shared helpers for the {@code examples.json} tools. There is one such file
 * per application directory.
 */
final class ExamplesSupport {

    private ExamplesSupport() {
    }

    /** The {@code examples.json} file in the app's directory. */
    static File file() {
        return new File(ViewerMain.getApplicationDirectory(), "examples.json");
    }

    /**
     * Loads the file as {@link Examples}, or {@code null} when it does not
     * exist.
     */
    static @Nullable Examples loadOrNull() throws IOException {
        File f = file();
        // Checks for a regular file, so a directory with this name also yields null instead of a
        // load error.
        if (!f.isFile()) {
            return null;
        }
        return Examples.loadFrom(f.toURI());
    }
}

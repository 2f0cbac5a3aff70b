package net.ralsania.dataviewer.ui;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.UnaryOperator;

/**
 * The {@code ralsania.single.instance} setting: whether a second start of the application joins the
 * running instance (the default) or runs a process of its own.
 *
 * <p>The setting is read as a JVM system property and written to the user settings file located
 * from the bootstrap properties, through the {@link UserConfFile} editor.</p>
 */
public final class SingleInstanceSetting {

    /** The JVM system property naming the setting. */
    public static final String PROPERTY = "ralsania.single.instance";

    private final UnaryOperator<String> sysProps;
    private final Path file;

    public SingleInstanceSetting(final UnaryOperator<String> pSysProps, final Path pFile) {
        sysProps = pSysProps;
        file = pFile;
    }

    /** The setting wired to this process: its own system properties, its own bootstrap files. */
    public static SingleInstanceSetting ofThisProcess() {
        // Both bootstrap properties may be unset; UserConfFile.locate receives them as they are,
        // alongside the user directory.
        return new SingleInstanceSetting(System::getProperty,
                UserConfFile.locate(System.getProperty("bootstrap.user.config.applied"),
                System.getProperty("bootstrap.user.config.candidates"), AppConfig.userDirectory()));
    }

    /** Whether the application joins the running instance on a second start (the default). */
    public boolean isOn() {
        final String v = sysProps.apply(PROPERTY);
        // Boolean.parseBoolean ignores case, so "TRUE" keeps it on, while "yes" or "1" turn it
        // off.
        return v == null || Boolean.parseBoolean(v); // unset: on; any value other than true: off
    }

    /** The user settings file the setting is written to. */
    public Path file() {
        return file;
    }

    /** Records the setting in the user settings file. */
    public void write(final boolean pOn) throws IOException {
        UserConfFile.setProperty(file, PROPERTY, value(pOn));
    }

    /** The stored value: a placeholder that a {@code ralsania.single.instance} system property overrides, defaulting to {@code pOn}. */
    public static String value(final boolean pOn) {
        // The stored text is a placeholder rather than a bare boolean, so a system property still
        // wins at the next start; e.g. false gives "${sys:ralsania.single.instance:-false}".
        return "${sys:" + PROPERTY + ":-" + pOn + "}";
    }
}

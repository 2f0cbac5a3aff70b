package net.ralsania.dataviewer.ui.settings;

import java.io.IOException;
import java.util.Objects;

import net.ralsania.dataviewer.ui.SingleInstanceSetting;
import net.ralsania.dataviewer.ui.UserConfFile;

/**
 * {@link FieldStore} for the single-instance flag kept in the user {@code databrowser.conf}.
 *
 * <p>
 * The value is {@link SingleInstanceSetting}'s and only takes effect at the next start, hence
 * {@link FieldState#nextStart(String)}.
 */
public final class UserConfFileStore implements FieldStore<Boolean> {

    private static final System.Logger LOGGER = System.getLogger(UserConfFileStore.class.getName());

    /** The note shown under the switch. */
    public static final String NOTE = "Applies at the next start; a -D on the command line still wins.";

    private final SingleInstanceSetting setting;

    /**
     * @param aSetting the reader and writer of the user databrowser.conf selecting the single-instance mode
     */
    public UserConfFileStore(SingleInstanceSetting aSetting) {
        setting = Objects.requireNonNull(aSetting, "setting");
    }

    @Override
    public Boolean read() {
        try {
            String v = UserConfFile.getProperty(setting.file(), "ralsania.single.instance");
            if (v != null) {
                // Any value containing "false" reads as off; everything else, including an empty
                // value, reads as on.
                return !v.contains("false");
            }
        } catch (IOException ex) {
            // Logged at debug only: an unreadable file falls through to the setting's own value
            // instead of failing the page.
            LOGGER.log(System.Logger.Level.DEBUG, "The user databrowser.conf cannot be read", ex);
        }
        // The defaulting rule lives in the type it defaults, not here.
        return setting.isOn();
    }

    @Override
    public void write(Boolean aValue) throws FieldWriteException {
        try {
            // Failures are rethrown with the file path so the message shows which file could not
            // be written.
            setting.write(aValue);
        } catch (IOException ex) {
            throw new FieldWriteException("The user databrowser.conf at " + setting.file() + " could not be written: "
                    + ex.getMessage(), ex);
        }
    }

    @Override
    public Boolean defaultValue() {
        // The default is on, independent of what the file or setting currently says.
        return Boolean.TRUE;
    }

    @Override
    public FieldState state() {
        return FieldState.nextStart(NOTE);
    }
}

package net.ralsania.swing.lnf;

/** The operating system's appearance. */
public enum OsTheme {
    /**
     * The polling watcher passes only LIGHT and DARK to its listeners.
     */
    LIGHT,
    DARK,
    /** Not observable on this platform. */
    UNKNOWN
}

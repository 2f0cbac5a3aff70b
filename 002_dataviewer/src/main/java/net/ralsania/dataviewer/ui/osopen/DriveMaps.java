package net.ralsania.dataviewer.ui.osopen;

/**
 * This machine's drive map — the drive mappings hold for the whole application, so one map is shared.
 */
public final class DriveMaps {

    private DriveMaps() {
    }

    /** The application-wide map. */
    public static DriveMap application() {
        return iApplication;
    }

    /** Installs {@code aMap} as the application map. */
    public static void setApplication(DriveMap aMap) {
        iApplication = aMap;
    }

    /**
     * The default map binds the platform resolver; on a non-Windows system every drive resolves to
     * empty.
     */
    private static volatile DriveMap iApplication = new DriveMap(
        UncResolver.forPlatform(System.getProperty("os.name", "")), DriveMap.background());
}

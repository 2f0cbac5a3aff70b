package net.ralsania.dataviewer.ext;

import java.util.Objects;

/**
 * Whether an extension is installed and usable, with the reason when it is not.
 *
 * @param reason why it is unavailable; blank when available
 */
public record Availability(boolean present, String reason) {

    /**
     * Shared instance so every available answer is the same object with an empty reason.
     */
    private static final Availability AVAILABLE = new Availability(true, "");

    /**
     * A null reason is rejected; use the empty string for available.
     */
    public Availability {
        Objects.requireNonNull(reason, "reason");
    }

    /** Present and usable. */
    public static Availability available() {
        return AVAILABLE;
    }

    /** Not usable, with the reason to show to the user. */
    public static Availability unavailable(String aReason) {
        return new Availability(false, aReason);
    }

    /** Available when the given class can be found by the given loader without initializing it. */
    public static Availability ofClass(String aClassName, ClassLoader aLoader) {
        try {
            // Passing false avoids running static initializers, so probing cannot trigger the
            // feature's side effects.
            Class.forName(aClassName, false, aLoader);
            return AVAILABLE;
        } catch (ClassNotFoundException | LinkageError ex) {
            return unavailable("The class " + aClassName + " is not on the class path ("
                    + ex.getClass().getSimpleName() + "): the feature's jar is not installed.");
        }
    }
}
